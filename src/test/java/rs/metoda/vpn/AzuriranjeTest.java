/*
 * Exercises the in-app update flow end to end. apk() drops a random file named KOD-VERZIJA.apk
 * into a fresh folder, and the local HTTPS server's verzija handler builds the offer from it. The
 * tests then drive Glavna through the Osnova helpers, waiting with cekaj while background work
 * finishes. Robolectric records started activities instead of launching them, so each test ends by
 * reading those intents, the shared preferences or the update folder. The cases cover offer
 * validation, download with hash check, the install-permission round trip, cleanup after a bad
 * download, the APK content provider's limits, and reconnecting after an update.
 */
package rs.metoda.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;

public class AzuriranjeTest extends Osnova {

    private static final String SPREMNA = "Nova verzija 1.5 je spremna.";

    /**
     * The peek in the loop waits without consuming; getNextStartedActivity then removes the
     * intent, so consecutive calls return consecutive starts in order, as the two settings intents
     * and the installer intent in bezDozvoleZaInstalacijuPrvoPodesavanja rely on.
     */
    private Intent sledeca() throws InterruptedException {
        cekaj(() -> shadowOf(ekran).peekNextStartedActivity() != null);
        return shadowOf(ekran).getNextStartedActivity();
    }

    @Test
    public void novaVerzijaNaObaEkrana() throws Exception {
        // The name gives code 6 and version 1.5, which is why SPREMNA names 1.5; the 1000 random
        // bytes are only there so the file exists and has a hash.
        apk("6-1.5.apk", 1000);
        pokreni();
        cekaj(() -> nadji(SPREMNA) != null);
        assertNotNull(nadji("Ažuriraj"));
        // Logging in switches to the main screen, and the offer found before login must still be
        // shown there too.
        prijaviSe();
        assertNotNull(nadji(SPREMNA));
        assertNotNull(nadji("Ažuriraj"));
    }

    @Test
    public void neispravnaPonudaNijeAzuriranje() throws Exception {
        File ponuda = File.createTempFile("verzija", ".json");
        // Its file: URI is handed to the app, so Azuriranje.proveri reads the JSON written below
        // rather than asking the server.
        app.postaviProveruProba(ponuda.toURI().toString());
        // 64 hex characters, the length of a SHA-256 digest; the content itself is arbitrary.
        String sha = "ab".repeat(32);
        // Each offer breaks exactly one rule: a code not above the installed one, a host with an
        // extra suffix, plain http, a 62-character hash, a size of zero, and a size one byte over
        // MAX_VELICINA.
        JSONObject[] lose = {
                ponuda(5, "https://www.vpn-update.example/5-1.4.apk", sha, 1000),
                ponuda(6, "https://www.vpn-update.example.evil/6-1.5.apk", sha, 1000),
                ponuda(6, "http://www.vpn-update.example/6-1.5.apk", sha, 1000),
                ponuda(6, "https://www.vpn-update.example/6-1.5.apk", "ab".repeat(31), 1000),
                ponuda(6, "https://www.vpn-update.example/6-1.5.apk", sha, 0),
                ponuda(6, "https://www.vpn-update.example/6-1.5.apk", sha, Azuriranje.MAX_VELICINA + 1)};
        for (JSONObject j : lose) {
            Files.writeString(ponuda.toPath(), j.toString());
            // The offer's JSON is the assertion message, so a failure names the offer that was
            // wrongly accepted.
            assertNull(j.toString(), Azuriranje.proveri(app));
        }
        // An upper-case hash and a size exactly at MAX_VELICINA are both accepted; the lower-case
        // comparison below shows that proveri normalizes the hash, and that the size limit is
        // inclusive.
        Files.writeString(ponuda.toPath(), ponuda(6, "https://www.vpn-update.example/6-1.5.apk",
                sha.toUpperCase(), Azuriranje.MAX_VELICINA).toString());
        assertEquals(sha, Azuriranje.proveri(app).sha256);
    }

    private static JSONObject ponuda(int kod, String url, String sha, long velicina) throws Exception {
        return new JSONObject().put("kod", kod).put("verzija", "1.5").put("url", url)
                .put("sha256", sha).put("velicina", velicina);
    }

    @Test
    public void azuriranjePreuzimaProveravaIPokreceInstaler() throws Exception {
        byte[] sadrzaj = Files.readAllBytes(apk("6-1.5.apk", 300_000).toPath());
        // With install permission already granted, the Ažuriraj click goes straight to downloading
        // instead of opening settings first.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        prijaviSe();
        cekaj(() -> nadji(SPREMNA) != null);
        nadji("Ažuriraj").performClick();
        assertNotNull(nadji("Preuzimanje nove verzije… 0 %"));

        Intent instaler = sledeca();
        assertEquals(Intent.ACTION_VIEW, instaler.getAction());
        assertEquals(Azuriranje.MIME, instaler.getType());
        // The installer gets a content URI rather than a file path; reading it through the app's
        // resolver must give back the same bytes the server served, so the file that was checked
        // is the one installed.
        try (InputStream in = app.getContentResolver().openInputStream(instaler.getData())) {
            assertArrayEquals(sadrzaj, in.readAllBytes());
        }
        // veza je bila uključena: posle instalacije se ponovo povezuje
        assertEquals(6, app.getSharedPreferences("metoda_vpn", 0).getInt("povezi_posle", 0));
    }

    @Test
    public void bezDozvoleZaInstalacijuPrvoPodesavanja() throws Exception {
        apk("6-1.5.apk", 1000);
        // Without this permission, the click must open the system screen for unknown sources for
        // this package before any download starts.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        pokreni();
        cekaj(() -> nadji(SPREMNA) != null);
        klikni("Ažuriraj");
        Intent podesavanja = sledeca();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, podesavanja.getAction());
        assertEquals(Uri.parse("package:rs.metoda.vpn"), podesavanja.getData());

        kontroler.pause().resume();   // vratio se bez dozvole
        // Matched by prefix because the rest of the hint text is not fixed by this test.
        assertNotNull(nadji(v -> v instanceof TextView t && t.getText().toString().startsWith("Za ažuriranje uključite")));
        klikni("Ponovo");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, sledeca().getAction());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        kontroler.pause().resume();   // vratio se sa dozvolom
        // After returning with the permission, the app continues to the installer on its own, with
        // no further click.
        assertEquals(Intent.ACTION_VIEW, sledeca().getAction());
    }

    @Test
    public void pokvarenoPreuzimanjeSeBrise() throws Exception {
        File f = apk("6-1.5.apk", 300_000);
        pokreni();
        cekaj(() -> nadji(SPREMNA) != null);
        // The server computed the offer's hash from the old bytes, so the download completes but
        // fails verification.
        byte[] drugi = new byte[300_000];   // na serveru se fajl promenio posle provere: heš više ne odgovara
        new Random().nextBytes(drugi);
        Files.write(f.toPath(), drugi);
        klikni("Ažuriraj");
        // azurPoruka being set marks the end of the background download attempt; the UI checks
        // come after it.
        cekaj(() -> app.azurPoruka != null);
        assertNotNull(nadji("Preuzimanje nove verzije nije uspelo. Proverite internet i pokušajte ponovo."));
        assertNotNull(nadji("Ponovo"));
        // The bad download must not stay in the update folder, so a retry starts from nothing.
        assertEquals(0, Azuriranje.folder(app).listFiles().length);
    }

    @Test
    public void apkProviderDajeSamoApkNaCitanje() throws Exception {
        ContentResolver cr = app.getContentResolver();
        File folder = Azuriranje.folder(app);
        // One file with the expected name inside the provider's folder, one with another name in
        // the same folder, and one beside the folder, reachable only through a parent path.
        for (File f : new File[]{new File(folder, "MetodaVPN-1.5.apk"), new File(folder, "drugo.apk"),
                new File(folder.getParentFile(), "MetodaVPN-1.4.apk")}) {
            Files.write(f.toPath(), new byte[]{1});
        }
        Uri dobar = Uri.parse("content://rs.metoda.vpn.apk/MetodaVPN-1.5.apk");
        try (InputStream in = cr.openInputStream(dobar)) {
            assertEquals(1, in.read());
        }
        // Another name, an encoded ../ climb out of the folder, and a well-formed name with no
        // file behind it must all fail as if absent.
        for (String los : new String[]{"drugo.apk", Uri.encode("../MetodaVPN-1.4.apk"), "MetodaVPN-1.6.apk"}) {
            assertThrows(los, FileNotFoundException.class,
                    () -> cr.openInputStream(Uri.parse("content://rs.metoda.vpn.apk/" + los)));
        }
        // Even the one readable APK refuses every mode that could write or truncate it.
        for (String mod : new String[]{"w", "rw", "rwt"}) {
            assertThrows(mod, FileNotFoundException.class, () -> cr.openFileDescriptor(dobar, mod));
        }
    }

    @Test
    public void posleAzuriranjaPovezujeSamoSvezuStaruVerziju() throws Exception {
        prijaviSe();
        // Disconnecting first means the only thing that can bring the tunnel back later is the
        // povezi_posle record.
        dugme().performClick();
        cekaj(() -> app.veza == Aplikacija.Veza.ISKLJUCENO);
        SharedPreferences prefs = app.getSharedPreferences("metoda_vpn", 0);
        long sada = System.currentTimeMillis();

        // Code 6 is newer than the running build, so on resume the app treats the update as not
        // yet installed and keeps the record.
        prefs.edit().putInt("povezi_posle", 6).putLong("povezi_posle_ms", sada).commit();
        kontroler.pause().resume();   // nova verzija još nije instalirana: čeka se
        assertTrue(prefs.contains("povezi_posle"));
        // Setting the timestamp 31 minutes in the past makes the record stale; it is dropped
        // without connecting.
        prefs.edit().putLong("povezi_posle_ms", sada - 31 * 60_000).commit();
        kontroler.pause().resume();   // zastarelo: briše se
        assertFalse(prefs.contains("povezi_posle"));
        assertEquals(Aplikacija.Veza.ISKLJUCENO, app.veza);

        // Code 5 counts as installed here, so a fresh record triggers a reconnect and is then
        // removed.
        prefs.edit().putInt("povezi_posle", 5).putLong("povezi_posle_ms", sada).commit();
        kontroler.pause().resume();   // instalirana je: veza se vraća
        cekaj(() -> app.veza == Aplikacija.Veza.POVEZANO);
        assertFalse(prefs.contains("povezi_posle"));
    }
}
