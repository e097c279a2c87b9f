/*
 * Checks a JSON endpoint for a newer build, downloads its APK into a cache folder while hashing
 * it, and builds an intent that opens the file in the system installer. proveri returns a Nova
 * only when the status, version code, URL prefix, digest format and size all pass. preuzmi takes
 * that Nova and either reuses a matching cached file or streams a fresh copy to a temporary file,
 * which it renames only after size and SHA-256 match. instaler then points a content URI at the
 * resulting file name. Both network methods do their I/O on the calling thread.
 */
package rs.metoda.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * In-app ažuriranje: proveri → preuzmi u keš uz SHA-256 proveru →
 * namera za sistemski instaler.
 */
final class Azuriranje {

    /**
     * Default check address; adresaProvere returns it unless the "provera_proba" preference holds
     * another one.
     */
    static final String PROVERA =
            "https://www.vpn-update.example/vpn-api/verzija?platforma=android";

    /** Jedini odobren izvor APK-a. */
    private static boolean dozvoljenaAdresa(String adresa) {
        // The prefix includes the slash after the host, so a longer host name that only starts
        // with the same text fails; null fails too.
        return adresa != null
                && adresa.startsWith("https://www.vpn-update.example/");
    }
    static final String MIME = "application/vnd.android.package-archive";

    /** Najveća dozvoljena veličina APK-a. */
    static final long MAX_VELICINA = 200L * 1024 * 1024;

    /**
     * Accepted description of a newer build: version code, display version, APK URL, lowercase hex
     * SHA-256 and exact byte size.
     */
    static final class Nova {
        final int kod;
        final String verzija;
        final String url;
        final String sha256;
        final long velicina;
        Nova(int kod, String verzija, String url, String sha256,
             long velicina) {
            this.kod = kod;
            this.verzija = verzija;
            this.url = url;
            this.sha256 = sha256;
            this.velicina = velicina;
        }
    }

    /** Napredak preuzimanja, 0–100. */
    interface Napredak {
        /**
         * Receives whole percentages on the downloading thread; preuzmi reports at most 99 until
         * the file is verified, then 100.
         */
        void procenat(int p);
    }

    /**
     * Provera verzije. {@code null} = nema ažuriranja ILI nedostupno.
     * Svaka neispravnost polja ponaša se kao „nema ažuriranja".
     */
    static Nova proveri(Context app) {
        String adresa = adresaProvere(app);
        try {
            URLConnection veza = new URL(adresa).openConnection();
            veza.setConnectTimeout(10_000);
            veza.setReadTimeout(15_000);
            veza.setUseCaches(false);
            veza.setRequestProperty("User-Agent",
                    "ExampleVPN/" + BuildConfig.VERSION_NAME + " (android)");
            // A connection that is not HTTP skips the status check.
            if (veza instanceof HttpURLConnection hc
                    && hc.getResponseCode() != 200) {
                return null;
            }
            JSONObject j;
            try (InputStream in = veza.getInputStream()) {
                j = new JSONObject(procitaj(in));
            }
            // Missing fields default to 0 or an empty string, which the checks below reject, so a
            // reply like {"kod":6} counts as no update.
            int kod = j.optInt("kod", 0);
            String url = j.optString("url", "");
            // Lowercasing lets an uppercase digest pass the pattern and later compare equal to
            // hex() output.
            String sha = j.optString("sha256", "").toLowerCase();
            long velicina = j.optLong("velicina", 0);
            // With VERSION_CODE 5, kod 6 plus an allowed URL, 64 hex digits and a size from 1 byte
            // to 200 MiB yields a Nova; kod 5 yields null.
            if (kod <= BuildConfig.VERSION_CODE
                    || !dozvoljenaAdresa(url)
                    || !sha.matches("[0-9a-f]{64}")
                    || velicina <= 0 || velicina > MAX_VELICINA) {
                return null;
            }
            // The display version falls back to the code as text, for example "6".
            return new Nova(kod, j.optString("verzija", String.valueOf(kod)), url,
                    sha, velicina);
        } catch (Exception ignored) {
            return null;
        }
    }

    static String adresaProvere(Context app) {
        return app.getSharedPreferences("metoda_vpn", Context.MODE_PRIVATE)
                .getString("provera_proba", PROVERA);
    }

    /** Keš-folder preuzimanja u {@code cacheDir}. */
    static File folder(Context app) {
        File f = new File(app.getCacheDir(), "azuriranje");
        if (!f.isDirectory()) f.mkdirs();
        return f;
    }

    /** Ime fajla po verziji. */
    static String imeFajla(Nova n) {
        // Keeps only letters, digits and dots, so "1.5/beta 2" gives MetodaVPN-1.5beta2.apk and
        // no path separator can get in. ApkProvider accepts only this form.
        return "MetodaVPN-" + n.verzija.replaceAll("[^0-9A-Za-z.]", "") + ".apk";
    }

    /**
     * Preuzima APK i proverava SHA-256 PRE vraćanja puta. Keš koji već ima
     * ispravnu veličinu I heš samo se javlja kao 100%. Preuzimanje koje ne prođe
     * proveru se briše.
     *
     * @throws Exception uzrok ("veliko"/"provera"/"http"/"upis")
     */
    static File preuzmi(Context app, Nova n, Napredak napredak)
            throws Exception {
        File odrediste = new File(folder(app), imeFajla(n));
        // Size is compared first, so a cached file of the wrong length is not hashed.
        if (odrediste.isFile() && odrediste.length() == n.velicina
                && n.sha256.equals(sha256(odrediste))) {
            napredak.procenat(100);
            return odrediste;
        }
        // Empties the folder, removing other versions' APKs and any leftover temporary file,
        // before a fresh download.
        for (File f : folder(app).listFiles())
            f.delete(); // stare verzije + nedovršena preuzimanja

        File tmp = new File(folder(app), "preuzimanje.tmp");
        byte[] bafer = new byte[65536];
        long pisano = 0;
        int zadnji = -1;
        MessageDigest sha = MessageDigest.getInstance("SHA-256");

        URLConnection veza = new URL(n.url).openConnection();
        veza.setConnectTimeout(15_000);
        veza.setReadTimeout(30_000);
        veza.setRequestProperty("User-Agent",
                "ExampleVPN/" + BuildConfig.VERSION_NAME + " (android)");
        if (veza instanceof HttpURLConnection hc
                && hc.getResponseCode() != 200) {
            throw new Exception("http");
        }
        try (InputStream in = veza.getInputStream();
             FileOutputStream izlaz = new FileOutputStream(tmp)) {
            for (int k; (k = in.read(bafer)) > 0; ) {
                pisano += k;
                // Fails as soon as the stream passes the announced size, before the extra bytes
                // are hashed or written.
                if (pisano > n.velicina) throw new Exception("veliko");
                sha.update(bafer, 0, k);
                izlaz.write(bafer, 0, k);
                // Example: 50 MiB of 200 MiB gives 25; only changed values are reported, and the
                // cap keeps 100 for after verification.
                int p = (int) (pisano * 100 / n.velicina);
                if (p != zadnji) {
                    zadnji = p;
                    napredak.procenat(Math.min(p, 99));
                }
            }
        }
        // A short stream or a wrong digest discards the temporary file.
        if (pisano != n.velicina || !n.sha256.equals(hex(sha.digest()))) {
            tmp.delete();
            throw new Exception("provera");
        }
        // The final name is given only after verification, which is what lets the cache check
        // above trust a file of matching size and hash.
        if (!tmp.renameTo(odrediste)) throw new Exception("upis");
        napredak.procenat(100);
        return odrediste;
    }

    /** Namera za sistemski instaler sa preuzetim APK-om. */
    static Intent instaler(Context ctx, File fajl) {
        // The URI carries only the encoded file name under ApkProvider.AUTORITET, not a filesystem
        // path.
        Uri uri = Uri.parse("content://" + ApkProvider.AUTORITET + "/"
                + Uri.encode(fajl.getName()));
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, MIME);
        // NEW_TASK allows starting from a non-activity context; the read grant lets the installer
        // open the content URI.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, false);
        i.putExtra(Intent.EXTRA_RETURN_RESULT, false);
        return i;
    }

    /**
     * Reads in 64 KiB chunks and returns lowercase hex in the same form as Nova.sha256.
     */
    static String sha256(File f) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] bafer = new byte[65536];
            for (int k; (k = in.read(bafer)) > 0; ) sha.update(bafer, 0, k);
        }
        return hex(sha.digest());
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters.
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Čita odgovor, najviše oko 16 KiB. */
    private static String procitaj(InputStream in) throws IOException {
        ByteArrayOutputStream baf = new ByteArrayOutputStream();
        byte[] k = new byte[4096];
        // The limit is tested before each write, so one more chunk of up to 4096 bytes can follow
        // after reaching 16 KiB; the rest of the stream is left unread.
        for (int n; (n = in.read(k)) > 0 && baf.size() < 16384; )
            baf.write(k, 0, n);
        return baf.toString("UTF-8");
    }
}
