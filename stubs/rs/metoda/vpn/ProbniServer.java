package rs.metoda.vpn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in, not the real service: one HTTPS server on 127.0.0.1:443 for the VPN service
 * (www.x.example/vpn-api/: prijava, odjava, verzija), its update files (www.vpn-update.example)
 * and the public-address service (api.ipify.org). Accounts come from stubs/nalozi.txt, update
 * APKs from the folder in the setting stub.azuriranja, named KOD-VERZIJA.apk (e.g. 6-1.5.apk).
 * Start alone: mvn test-compile exec:java
 */
public final class ProbniServer {

    static final String ENDPOINT = "www.x.example:51820";
    private static final Pattern APK = Pattern.compile("([0-9]+)-([0-9A-Za-z.]+)\\.apk");
    private static final SecureRandom SLUCAJ = new SecureRandom();

    /** serverov par ključeva, napravljen pri pokretanju */
    static final KeyPair KLJUC = new KeyPair();
    /** važeći tokeni → e-adresa */
    static final Map<String, String> TOKENI = new ConcurrentHashMap<>();
    /** id uređaja → redni broj adrese u tunelu */
    static final Map<String, Integer> ADRESE = new ConcurrentHashMap<>();
    /** id uređaja → poslednji javni ključ */
    static final Map<String, String> KLJUCEVI = new ConcurrentHashMap<>();
    static volatile int prijave;
    static HttpsServer server;

    public static void main(String[] a) throws Exception {
        pokreni();
        System.out.println("Stand-in server na https://127.0.0.1:443, ključ " + KLJUC.getPublicKey().toBase64());
    }

    static synchronized void pokreni() throws Exception {
        if (server != null) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] lozinka = System.getProperty("stub.lozinka").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.kljucevi"))) {
            ks.load(in, lozinka);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, lozinka);
        // JDK-ov TLS se pokreće bez Conscrypt-a (Robolectric ga stavlja na prvo mesto), inače server ne radi
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) Security.removeProvider("Conscrypt");
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            tls.createSSLEngine();
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } finally {
            if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
        }
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", ProbniServer::obradi);
        server.start();
    }

    private static void obradi(HttpExchange x) {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).split(":")[0];
            String put = x.getRequestURI().getPath();
            if (host.equals("api.ipify.org")) {
                // Replies with the connection's remote address, which for a local client is a
                // loopback address, unlike api.ipify.org, which reports the caller's public
                // address.
                posalji(x, 200, x.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8));
            } else if (put.equals("/vpn-api/prijava")) {
                prijava(x);
            } else if (put.equals("/vpn-api/odjava")) {
                String token = new JSONObject(telo(x)).optString("token");
                posalji(x, 200, new JSONObject().put("ok", TOKENI.remove(token) != null));
            } else if (put.equals("/vpn-api/verzija")) {
                verzija(x);
            } else {
                File f = apk(put.substring(1));
                if (host.equals("www.vpn-update.example") && f != null) posalji(x, 200, Files.readAllBytes(f.toPath()));
                else posalji(x, 404, new JSONObject().put("ok", false).put("poruka", "Nema te stranice."));
            }
        } catch (Exception e) {
            try { greska(x, 500, "Greška na serveru."); } catch (Exception ignored) {}
        } finally {
            x.close();
        }
    }

    private static void prijava(HttpExchange x) throws Exception {
        prijave++;
        JSONObject z;
        try {
            z = new JSONObject(telo(x));
        } catch (Exception e) {
            greska(x, 400, "Neispravan zahtev.");
            return;
        }
        String email = z.optString("email"), lozinka = z.optString("lozinka");
        JSONObject uredjaj = z.optJSONObject("uredjaj");
        String id = uredjaj == null ? "" : uredjaj.optString("id");
        String javni;
        try {
            javni = Key.fromBase64(z.optString("javni_kljuc")).toBase64();
        } catch (Exception e) {
            greska(x, 400, "Neispravan javni ključ uređaja.");
            return;
        }
        if (email.isEmpty() || id.isEmpty()) {
            greska(x, 400, "Neispravan zahtev.");
            return;
        }
        String[] nalog = nalog(email);
        if (nalog == null || !nalog[1].equals(lozinka)) {
            greska(x, 401, "Pogrešna e-adresa ili šifra.");
            return;
        }
        if (!nalog[2].equals("da")) {
            greska(x, 403, "Vaš nalog nema uključen VPN.");
            return;
        }
        KLJUCEVI.put(id, javni);
        int n = ADRESE.computeIfAbsent(id, k -> ADRESE.size() + 2);
        byte[] b = new byte[24];
        SLUCAJ.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        TOKENI.put(token, email);
        posalji(x, 200, new JSONObject()
                .put("ok", true)
                .put("token", token)
                .put("istice", System.currentTimeMillis() / 1000 + 30L * 24 * 3600)
                .put("wireguard", new JSONObject()
                        .put("adresa", "10.66." + n / 256 + "." + n % 256 + "/32")
                        .put("dns", "10.66.0.1")
                        .put("mtu", 1380)
                        .put("server_kljuc", KLJUC.getPublicKey().toBase64())
                        .put("endpoint", ENDPOINT)
                        .put("dozvoljeno", "0.0.0.0/0, ::/0")));
    }

    /** {e-adresa, šifra, vpn} iz stubs/nalozi.txt, ili null */
    private static String[] nalog(String email) throws Exception {
        for (String red : Files.readAllLines(Path.of(System.getProperty("stub.nalozi", "stubs/nalozi.txt")))) {
            String[] d = red.trim().split("\\s+");
            if (d.length == 3 && !red.startsWith("#") && d[0].equalsIgnoreCase(email)) return d;
        }
        return null;
    }

    private static void verzija(HttpExchange x) throws Exception {
        File najnovija = null;
        File[] fajlovi = new File(System.getProperty("stub.azuriranja", "")).listFiles();
        for (File f : fajlovi == null ? new File[0] : fajlovi) {
            if (apk(f.getName()) != null && (najnovija == null || kod(f) > kod(najnovija))) najnovija = f;
        }
        if (najnovija == null) {
            greska(x, 404, "Nema nove verzije.");
            return;
        }
        Matcher m = APK.matcher(najnovija.getName());
        m.matches();
        posalji(x, 200, new JSONObject()
                .put("kod", Integer.parseInt(m.group(1)))
                .put("verzija", m.group(2))
                .put("url", "https://www.vpn-update.example/" + najnovija.getName())
                .put("sha256", Azuriranje.sha256(najnovija))
                .put("velicina", najnovija.length()));
    }

    private static int kod(File f) {
        Matcher m = APK.matcher(f.getName());
        return m.matches() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** APK sa datim imenom u folderu ažuriranja, ili null */
    private static File apk(String ime) {
        File f = new File(System.getProperty("stub.azuriranja", ""), ime);
        return APK.matcher(ime).matches() && f.isFile() ? f : null;
    }

    private static String telo(HttpExchange x) throws Exception {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void greska(HttpExchange x, int kod, String poruka) throws Exception {
        posalji(x, kod, new JSONObject().put("ok", false).put("poruka", poruka));
    }

    private static void posalji(HttpExchange x, int kod, JSONObject j) throws Exception {
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        posalji(x, kod, j.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void posalji(HttpExchange x, int kod, byte[] telo) throws Exception {
        x.sendResponseHeaders(kod, telo.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(telo);
        }
    }
}
