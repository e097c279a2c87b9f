/*
 * Tests the connection toggle and everything that can start or stop the tunnel. This covers the
 * VPN consent dialog, refreshing settings that are too old, following the tunnel's real state,
 * start by the system's Always-on VPN, and the auto-connect dialog and sign-up link. Connection
 * state is read from app.veza and ShadowGoBackend, and server-side effects from ProbniServer's
 * counters and maps.
 */
package rs.metoda.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.provider.Settings;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

public class VezaTest extends Osnova {

    /**
     * With the tunnel up, the toggle disconnects.
     */
    private void prekini() throws InterruptedException {
        dugme().performClick();
        cekaj(() -> app.veza == Aplikacija.Veza.ISKLJUCENO);
    }

    @Test
    public void dozvolaZaVpn() throws Exception {
        // A non-null prepare result means the system still wants consent, so the app must start
        // that intent and wait for its result.
        ShadowVpnService.setPrepareResult(new Intent("dozvola"));
        prijaviSe("pera@x.example", "tajna123");
        ShadowActivity.IntentForResult zahtev = shadowOf(ekran).getNextStartedActivityForResult();
        assertEquals(51, zahtev.requestCode);
        // Cleared before delivering OK so the app's repeated prepare call now succeeds.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(ekran).receiveResult(zahtev.intent, Activity.RESULT_OK, null);
        cekaj(() -> app.veza == Aplikacija.Veza.POVEZANO);

        prekini();
        ShadowVpnService.setPrepareResult(new Intent("dozvola"));
        dugme().performClick();
        cekaj(() -> !app.radi);
        zahtev = shadowOf(ekran).getNextStartedActivityForResult();
        // A refused consent leaves the app disconnected and shows the DOZVOLI text.
        shadowOf(ekran).receiveResult(zahtev.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(nadji(Aplikacija.DOZVOLI));
        assertEquals(Aplikacija.Veza.ISKLJUCENO, app.veza);
    }

    @Test
    public void prekidPokazujeDaNisteVezani() throws Exception {
        prijaviSe();
        prekini();
        assertNotNull(nadji("Niste povezani"));
        assertEquals(Tunnel.State.DOWN, ShadowGoBackend.stanje);
    }

    @Test
    public void zastareloPodesavanjeSeOsvezavaIstimKljucem() throws Exception {
        prijaviSe();
        // The server records the last public key sent per device ID.
        String id = app.uredjajId(), kljuc = ProbniServer.KLJUCEVI.get(id);
        SharedPreferences prefs = app.getSharedPreferences("metoda_vpn", 0);
        prekini();
        // Set just past OSVEZI_MS, so the next connect logs in again before starting the tunnel.
        prefs.edit().putLong("osvezeno", System.currentTimeMillis() - Aplikacija.OSVEZI_MS - 1000).commit();
        int pre = ProbniServer.prijave;
        dugme().performClick();
        cekaj(() -> app.veza == Aplikacija.Veza.POVEZANO);
        assertEquals(pre + 1, ProbniServer.prijave);
        // The refresh sends the same public key, so the device's key pair is not replaced.
        assertEquals(kljuc, ProbniServer.KLJUCEVI.get(id));

        // bez veze sa serverom ostaje staro podešavanje
        prekini();
        prefs.edit().putLong("osvezeno", 0).commit();
        ProbniServer.server.stop(0);
        // Nulling the field lets pokreni start a new server later, since it returns early while
        // one is set.
        ProbniServer.server = null;
        dugme().performClick();
        cekaj(() -> app.veza == Aplikacija.Veza.POVEZANO);
        ProbniServer.pokreni();
        assertEquals(ProbniServer.KLJUC.getPublicKey(), ShadowGoBackend.config.getPeers().get(0).getPublicKey());
        // A failed refresh leaves the timestamp at 0, so the next connect tries again.
        assertEquals(0, prefs.getLong("osvezeno", -1));

        // server odbija osvežavanje: odjava, poruka ostaje
        prekini();
        // The stored password no longer matches the account, so the refresh gets a 401.
        new Sef(app).sacuvaj("lozinka", "promenjena");
        prefs.edit().putLong("osvezeno", 0).commit();
        dugme().performClick();
        cekaj(() -> !app.prijavljen && !app.radi);
        assertNotNull(nadji("Pogrešna e-adresa ili šifra."));
        assertNotNull(nadji("Prijava i povezivanje"));
    }

    @Test
    public void ekranPratiStvarnoStanjeTunela() throws Exception {
        prijaviSe();
        // The backend shadow reports the drop on its own; the screen has to follow it.
        ShadowGoBackend.padni();   // tunel pada sam od sebe
        cekaj(() -> nadji("Niste povezani") != null);

        dugme().performClick();
        cekaj(() -> app.veza == Aplikacija.Veza.POVEZANO);
        kontroler.pause();
        // The state changes while the activity is paused, so only a check on resume can notice it.
        ShadowGoBackend.stanje = Tunnel.State.DOWN;   // tunela više nema, a aplikacija to nije čula
        kontroler.resume();
        cekaj(() -> nadji("Niste povezani") != null);
    }

    /** sistem pokreće servis biblioteke tunela (Always-on VPN): namera nije iz ove aplikacije */
    private static void sistemPokreceVpnServis() {
        // A component outside this package marks the intent as coming from the system.
        Intent sistem = new Intent(VpnService.SERVICE_INTERFACE).setComponent(new ComponentName("android", "Vpn"));
        // startCommand with flags 0 and start ID 1 delivers the system intent to the service.
        Robolectric.buildService(GoBackend.VpnService.class, sistem).create().startCommand(0, 1);
    }

    @Test
    public void uvekUkljucenVpnPovezujePrijavljenog() throws Exception {
        prijaviSe();
        prekini();
        sistemPokreceVpnServis();
        // A logged-in user is reconnected, and the public address is looked up again.
        cekaj(() -> app.veza == Aplikacija.Veza.POVEZANO && app.javnaAdresa != null);
        assertNotNull(nadji("127.0.0.1"));
    }

    @Test
    public void uvekUkljucenVpnBezPrijaveNePovezuje() throws Exception {
        pokreni();
        sistemPokreceVpnServis();
        // Drains the looper so any wrongly started work would show before the asserts.
        cekaj(() -> true);
        assertEquals(Aplikacija.Veza.ISKLJUCENO, app.veza);
        assertFalse(app.radi);
        assertNotNull(nadji("Prijava i povezivanje"));
    }

    @Test
    public void automatskoPovezivanjeOtvaraPodesavanjaINalogSajt() throws Exception {
        pokreni();
        klikni("Nemate nalog? Otvorite ga na www.primer.example");
        Intent sajt = shadowOf(ekran).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sajt.getAction());
        assertEquals(Uri.parse("https://www.primer.example/"), sajt.getData());

        prijaviSe();
        klikni("Automatsko povezivanje");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        cekaj(() -> true);
        // Confirming the dialog opens the system VPN settings, where Always-on is set.
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(ekran).getNextStartedActivity().getAction());
    }
}
