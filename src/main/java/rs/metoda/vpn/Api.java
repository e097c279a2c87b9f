/*
 * Calls the VPN HTTP API with HttpURLConnection. prijava posts the credentials, a device
 * description and a public key as JSON, and turns the reply into a tunnel Podesavanje plus token
 * and expiry. odjava posts the token back, and javnaAdresa asks an address echo service through
 * the VPN network for the exit address. Each call blocks, and Aplikacija runs them on its worker
 * thread. prijava turns any network failure into a Greska with code 0, and any rejected or
 * malformed reply into a Greska carrying the HTTP status, which callers check for 401 and 403.
 * procitaj drains and closes each response stream, and korisnik supplies the User-Agent for both
 * POST calls.
 */
package rs.metoda.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Tanak klijent za VPN API: prijava, odjava i provera javne adrese.
 */
final class Api {

    /**
     * Endpoint names such as prijava and odjava are appended directly, so the base must keep its
     * trailing slash.
     */
    static final String OSNOVA = "https://www.x.example/vpn-api/";

    /** greška prijave sa porukom za korisnika i HTTP kodom (0 kad nema veze) */
    static final class Greska extends Exception {
        /**
         * HTTP status of the failed reply, or 0 when no status was received; callers treat 401 and
         * 403 as a login that is no longer valid.
         */
        final int kod;
        Greska(String poruka, int kod) { super(poruka); this.kod = kod; }
    }

    /** uspešna prijava: podešavanje za tunel + vreme kad token ističe + token zbog odjave */
    static final class Prijava {
        final Podesavanje podesavanje;
        /**
         * Taken from the reply's istice field, 0 when the reply omits it.
         */
        final long istice;
        /**
         * Kept so odjava can later revoke this login on the server.
         */
        final String token;
        Prijava(Podesavanje p, long i, String t) { podesavanje = p; istice = i; token = t; }
    }

    /**
     * Only javniKljuc is sent; privatniKljuc never leaves the device and is only copied into the
     * returned Podesavanje so the tunnel config is complete.
     */
    static Prijava prijava(String email, String lozinka, String uredjajId,
                           String uredjajIme, String privatniKljuc, String javniKljuc) throws Greska {
        String odgovorTelo;
        int kod;
        try {
            JSONObject uredjaj = new JSONObject()
                    .put("id", uredjajId)
                    .put("ime", uredjajIme)
                    .put("platforma", "android");
            JSONObject telo = new JSONObject()
                    .put("email", email)
                    .put("lozinka", lozinka)
                    .put("javni_kljuc", javniKljuc)
                    .put("uredjaj", uredjaj);

            URL url = new URL(OSNOVA + "prijava");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", korisnik());
            try (OutputStream os = conn.getOutputStream()) {
                os.write(telo.toString().getBytes(StandardCharsets.UTF_8));
            }
            kod = conn.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, so the server's
            // poruka can still reach the user; a null error stream becomes an empty string in
            // procitaj.
            odgovorTelo = procitaj(kod >= 400 ? conn.getErrorStream() : conn.getInputStream());
            conn.disconnect();
        } catch (Exception e) {
            // Any failure before a status and body arrive, including timeouts, becomes code 0 with
            // the connectivity message.
            throw new Greska("Nema veze sa internetom. Proverite mrežu i pokušajte ponovo.", 0);
        }

        JSONObject odg = null;
        // A body that is not JSON leaves odg null instead of throwing, so the check below can
        // still report the HTTP code.
        try { odg = new JSONObject(odgovorTelo); } catch (Exception ignored) {}
        String poruka = odg != null ? odg.optString("poruka", null) : null;
        JSONObject wg = odg != null ? odg.optJSONObject("wireguard") : null;
        String token = odg != null ? odg.optString("token", null) : null;

        // Success needs status 200, ok true, a wireguard object and a non-empty token; for
        // example, a 200 with ok false and a poruka throws that poruka with code 200.
        if (kod != 200 || odg == null || !odg.optBoolean("ok") || wg == null
                || token == null || token.isEmpty()) {
            throw new Greska((poruka != null && !poruka.isEmpty())
                    ? poruka
                    : "Prijava trenutno ne radi. Pokušajte ponovo za minut.", kod);
        }

        // Missing wireguard fields become empty strings, except mtu, which falls back to 1380.
        Podesavanje p = new Podesavanje(
                privatniKljuc,
                wg.optString("adresa"),
                wg.optString("dns"),
                wg.optInt("mtu", 1380),
                wg.optString("server_kljuc"),
                wg.optString("endpoint"),
                wg.optString("dozvoljeno")
        );
        return new Prijava(p, odg.optLong("istice", 0), token);
    }

    /**
     * Javna adresa izlaza: zahtev ide preko VPN mreže, pa servis vidi adresu tunela.
     * Vraća null kad VPN mreže nema ili provera ne uspe.
     */
    static String javnaAdresa(Context app) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Polls up to 40 times with 250 ms pauses, about 10 s in all, and takes the first
            // network whose capabilities report the VPN transport.
            Network vpn = null;
            // čeka se do 10 s da se VPN mreža pojavi
            for (int i = 0; i < 40 && vpn == null; i++) {
                for (Network n : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        vpn = n;
                        break;
                    }
                }
                if (vpn == null) Thread.sleep(250);
            }
            if (vpn == null) return null;

            // ipify vraća samo IP adresu kao tekst
            HttpURLConnection conn = (HttpURLConnection) vpn.openConnection(new URL("https://api.ipify.org"));
            // The connection was opened on the VPN Network, so the echoed address is the tunnel
            // exit rather than the physical network's.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setUseCaches(false);
            if (conn.getResponseCode() != 200) { conn.disconnect(); return null; }
            String a = procitaj(conn.getInputStream()).trim();
            conn.disconnect();
            // 45 characters fits the longest textual IPv6 form; an empty or longer reply counts as
            // a failed check.
            return a.length() <= 45 && !a.isEmpty() ? a : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** čita do oko 64 KB i zatvara strim */
    private static String procitaj(InputStream in) throws IOException {
        // A null stream yields an empty string, which prijava's JSON parse then rejects.
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // The size is checked before each write, so the result can exceed 64 KB by up to one
        // 4096-byte buffer.
        while ((n = in.read(buf)) > 0 && bo.size() < 65536) {
            bo.write(buf, 0, n);
        }
        in.close();
        return bo.toString("UTF-8");
    }

    private static String korisnik() {
        // Sent as User-Agent by both POST calls.
        return "MetodaVPN/" + BuildConfig.VERSION_NAME + " (android)";
    }

    /**
     * Revoking is best effort: the status is read only to complete the request, and any failure is
     * swallowed so logout continues.
     */
    static void odjava(String token) {
        try {
            URL url = new URL(OSNOVA + "odjava");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", korisnik());
            JSONObject telo = new JSONObject().put("token", token);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(telo.toString().getBytes(StandardCharsets.UTF_8));
            }
            conn.getResponseCode();
            conn.disconnect();
        } catch (Exception ignored) {
            // greška pri odjavi se ignoriše
        }
    }
}
