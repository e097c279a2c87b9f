/*
 * Shared base for the Robolectric tests. Before each test it installs the keystore provider,
 * starts the local HTTPS server, resets the tunnel backend shadow and the update-folder setting,
 * and fetches the Aplikacija instance. The helpers launch Glavna, pump the main looper until a
 * condition holds, and search the visible view tree by text or predicate. They also create random
 * update APKs and log in through the real UI. The fields app, kontroler and ekran are shared by
 * all of these; nadji reads ekran's window, so a test must call pokreni or prijaviSe before
 * looking for views.
 */
package rs.metoda.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

/** Zajedničko za testove: stand-in-ovi, pokretanje Glavne i pomoćne metode za ekran. */
@RunWith(RobolectricTestRunner.class)
public abstract class Osnova {

    /**
     * Set in pripremi; kontroler and ekran stay null until pokreni.
     */
    Aplikacija app;
    ActivityController<Glavna> kontroler;
    Glavna ekran;

    @Before
    public void pripremi() throws Exception {
        ProbniKeystore.ugradi();
        ProbniServer.pokreni();
        ShadowGoBackend.reset();
        // Without apk() in the current test, the property is unset and the server's verzija
        // handler lists no files, so no offer appears and no folder from an earlier test leaks in.
        System.clearProperty("stub.azuriranja");
        app = (Aplikacija) RuntimeEnvironment.getApplication();
        ShadowVpnService.setPrepareResult(null);   // korisnik je već dozvolio VPN
    }

    Glavna pokreni(Intent i) {
        // setup() takes the activity through create, start and resume, so its views exist as soon
        // as this returns.
        kontroler = Robolectric.buildActivity(Glavna.class, i).setup();
        ekran = kontroler.get();
        return ekran;
    }

    /** namera kojom pokretač otvara aplikaciju */
    static Intent pokretanje() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    Glavna pokreni() {
        return pokreni(pokretanje());
    }

    /** vrti glavnu nit dok uslov ne važi (posao aplikacije ide u pozadini) */
    static void cekaj(BooleanSupplier uslov) throws InterruptedException {
        // Polls every 20 ms for at most 20 s, idling the main looper each round so results posted
        // from background threads reach the UI; cekaj(() -> true) therefore just drains pending
        // main-thread work once.
        for (long kraj = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < kraj; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (uslov.getAsBoolean()) return;
        }
        // Checks once more after the deadline so a timeout fails with a message instead of
        // returning silently.
        assertTrue("uslov nije ispunjen na vreme", uslov.getAsBoolean());
    }

    /** vidljiv TextView sa tačno tim tekstom (ili hintom), ili null */
    <T extends View> T nadji(String tekst) {
        return nadji(v -> v instanceof TextView t && (tekst.equals(t.getText().toString())
                || t.getHint() != null && tekst.equals(t.getHint().toString())));
    }

    /** prvi vidljiv pogled koji ispunjava uslov, ili null */
    <T extends View> T nadji(Predicate<View> uslov) {
        return nadji(ekran.getWindow().getDecorView(), uslov);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T nadji(View v, Predicate<View> uslov) {
        // A view that is gone or invisible is skipped along with its whole subtree, so hidden
        // screens in the same layout never match.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (uslov.test(v)) return (T) v;
        // Depth-first in child order; the first match wins, so the order of the layout decides
        // which view is returned when several match.
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                T n = nadji(g.getChildAt(i), uslov);
                if (n != null) return n;
            }
        }
        return null;
    }

    /** APK za stand-in server ažuriranja (ime KOD-VERZIJA.apk), nasumičnog sadržaja */
    static File apk(String ime, int velicina) throws IOException {
        // A new folder per call keeps files from earlier calls out; the server offers the highest
        // code it finds in the folder.
        File folder = new File(System.getProperty("java.io.tmpdir"), "azuriranja-" + System.nanoTime());
        folder.mkdirs();
        System.setProperty("stub.azuriranja", folder.getPath());
        byte[] b = new byte[velicina];
        new Random().nextBytes(b);
        File f = new File(folder, ime);
        Files.write(f.toPath(), b);
        return f;
    }

    Dugme dugme() {
        return nadji(v -> v instanceof Dugme);
    }

    void klikni(String tekst) {
        View v = nadji(tekst);
        // dugme prijave je red sa krugom i tekstom: klik ide na red
        (v.hasOnClickListeners() ? v : (View) v.getParent()).performClick();
        // Runs what the click posted to the main thread before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** prijava kroz ekran prijave; čeka da se veza podigne */
    void prijaviSe(String email, String lozinka) throws InterruptedException {
        // Uses the launcher intent only if no activity is running yet, so a test can first start
        // Glavna with its own extras.
        if (ekran == null) pokreni();
        ((EditText) nadji("ime@primer.example")).setText(email);
        ((EditText) nadji("Šifra naloga")).setText(lozinka);
        klikni("Prijava i povezivanje");
        // Waits only for the attempt to finish, success or not, which lets error tests inspect the
        // message; the no-argument form below also waits for a connected tunnel and a known public
        // address.
        cekaj(() -> !app.radi);
    }

    void prijaviSe() throws InterruptedException {
        prijaviSe("pera@x.example", "tajna123");
        cekaj(() -> app.veza == Aplikacija.Veza.POVEZANO && app.javnaAdresa != null);
    }
}
