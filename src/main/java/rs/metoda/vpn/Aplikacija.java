/*
 * Holds the app-wide state the screen draws from and drives three flows: login, the WireGuard
 * tunnel and self-update. Screen fields are changed on the main thread, through glavna posts or
 * naGlavnoj, and each change ends with javi so the Slusalac can redraw. Login, connect,
 * disconnect, backend sync and logout run one at a time on the single-thread posao executor, while
 * update checks and downloads use their own threads. The password, tunnel settings and token live
 * in Sef; the email, device id and the refresh and reconnect timestamps live in SharedPreferences.
 * radi marks a blocking job in progress, and while prikaz is true the user actions return early.
 */
package rs.metoda.vpn;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stanje aplikacije: prijava, WireGuard tunel i ažuriranje.
 */
public final class Aplikacija extends Application {

    /**
     * Non-secret values: email, device id, version code, refresh time and the pending-reconnect
     * record.
     */
    private SharedPreferences prefs;
    /**
     * Holds the secrets lozinka, podesavanje and token.
     */
    private Sef sef;

    private final Handler glavna = new Handler(Looper.getMainLooper());
    /**
     * Jobs queue here in submission order, so a disconnect submitted after a connect runs after
     * it.
     */
    private final ExecutorService posao = Executors.newSingleThreadExecutor();

    /**
     * Created lazily by backend().
     */
    private GoBackend backend;

    /**
     * POVEZIVANJE and PREKIDANJE are transient states shown while a job waits or runs on posao.
     */
    enum Veza { ISKLJUCENO, POVEZIVANJE, POVEZANO, PREKIDANJE }

    // ---- stanje ekrana ----
    String email = "";
    /**
     * True only when an email, a saved lozinka and a saved podesavanje all exist; set after login
     * and cleared by logout.
     */
    boolean prijavljen;
    /**
     * Set while login, connect or logout work is in flight; prijava, osveziIzBackenda,
     * posleAzuriranja and the always-on callback skip their work while it is set.
     */
    boolean radi;
    Veza veza = Veza.ISKLJUCENO;
    String poruka;
    String javnaAdresa;
    boolean prikaz;

    // ---- ažuriranje ----
    /** nova verzija, kad je pronađena */
    Azuriranje.Nova nova;
    /** napredak preuzimanja; -1 kad ne traje */
    int preuzimanje = -1;
    /** poruka o grešci ažuriranja */
    String azurPoruka;
    /**
     * Start time of the last update check; 0 at startup, so the first check is not throttled.
     */
    private long proveraMs;
    /** čeka se dozvola „Allow from this source“; proverava se pri povratku u aplikaciju */
    private boolean cekaDozvolu;
    /**
     * Downloaded package kept so nastaviAzuriranje can start the installer again after the
     * permission screen.
     */
    private File spremanApk;

    /**
     * Single listener; when null, changes are not reported.
     */
    Slusalac slusalac;

    interface Slusalac {
        void promena();   // poziva se kad se stanje promeni i ekran treba osvežiti
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("metoda_vpn", MODE_PRIVATE);
        sef = new Sef(this);
        email = prefs.getString("email", "");
        // A missing secret makes the user log in again even if the email is remembered.
        prijavljen = !email.isEmpty()
                && sef.procitaj("lozinka") != null
                && sef.procitaj("podesavanje") != null;

        // sistem (Always-on VPN) traži podizanje tunela: poveži ako je korisnik prijavljen
        GoBackend.setAlwaysOnCallback(() -> glavna.post(() -> {
            // Runs on the main thread and is skipped while connecting or busy; povezi gets null
            // because there is no Activity, so a needed VPN consent ends as the DOZVOLI message.
            if (prijavljen && veza == Veza.ISKLJUCENO && !radi) povezi(null);
        }));

        // pri promeni verzije brišu se zaostali fajlovi iz foldera za ažuriranje
        if (prefs.getInt("kod", 0) != BuildConfig.VERSION_CODE) {
            // The stored kod differs from VERSION_CODE on first run and after a different version
            // is installed, so leftover packages are deleted once per version; listFiles returns
            // null when the folder is missing.
            File[] zaostalo = Azuriranje.folder(this).listFiles();
            if (zaostalo != null) for (File f : zaostalo) f.delete();
            prefs.edit().putInt("kod", BuildConfig.VERSION_CODE).apply();
        }
    }

    // backend se pravi jednom, pri prvoj upotrebi
    private synchronized GoBackend backend() {
        // synchronized so concurrent first calls cannot create two GoBackend instances.
        if (backend == null) backend = new GoBackend(getApplicationContext());
        return backend;
    }

    private final Tunnel tunel = new Tunnel() {
        @Override
        public String getName() {
            return "metoda";
        }

        @Override
        public void onStateChange(State state) {
            // promena stanja se obrađuje na glavnoj niti
            glavna.post(() -> {
                // A DOWN during POVEZIVANJE is ignored, because the connect job sets the final
                // state itself.
                if (state == State.DOWN && veza != Veza.POVEZIVANJE) {
                    // tunel je pao van našeg prekida: ekran se usklađuje
                    veza = Veza.ISKLJUCENO;
                    javnaAdresa = null;
                    javi();
                }
            });
        }
    };

    void javi() {
        if (slusalac != null) slusalac.promena();
    }

    /**
     * Moves a state change onto the main thread and follows it with exactly one javi.
     */
    private void naGlavnoj(Runnable posao) {
        glavna.post(() -> {
            posao.run();
            javi();
        });
    }

    // ---- identitet uređaja ----

    /** nasumičan id uređaja, napravi se jednom i čuva u podešavanjima */
    String uredjajId() {
        String id = prefs.getString("uredjaj_id", null);
        if (id == null) {
            // 32 hex characters from a random UUID without dashes; after the first call the stored
            // value is returned.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("uredjaj_id", id).apply();
        }
        return id;
    }

    String imeUredjaja() {
        // ime koje je korisnik dao uređaju; inače proizvođač i model, npr. "Samsung SM-A525F"
        String naziv = null;
        try {
            // Reading the setting may fail or return nothing, hence the fallback below.
            naziv = Settings.Global.getString(getContentResolver(), "device_name");
        } catch (Exception ignored) {
        }
        if (naziv == null || naziv.trim().isEmpty()) {
            String model = Build.MODEL == null ? "Android" : Build.MODEL;
            String proizvodjac = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
            // Avoids repeating the maker when the model already starts with it; for example, maker
            // acme with model X1 becomes Acme X1, while a model such as AcmeX1 is used alone; an
            // empty maker also leaves just the model.
            if (model.toLowerCase().startsWith(proizvodjac.toLowerCase()) || proizvodjac.isEmpty()) {
                naziv = model;
            } else {
                naziv = Character.toUpperCase(proizvodjac.charAt(0))
                        + proizvodjac.substring(1) + " " + model;
            }
        }
        // najviše 60 znakova
        return naziv.length() > 60 ? naziv.substring(0, 60) : naziv;
    }

    // ---- ažuriranje ----

    /**
     * Proverava novu verziju u pozadini, najčešće jednom u minuti kad je zatraženo,
     * inače jednom u šest sati.
     */
    void proveriAzuriranje(boolean posleOdjave) {
        long sada = System.currentTimeMillis();
        // Minimum gap is 60 s when posleOdjave is true and 6 h (21,600,000 ms) otherwise; a check
        // 2 minutes after the last one therefore runs only with posleOdjave.
        if (prikaz || sada - proveraMs < (posleOdjave ? 60_000 : 6 * 60 * 60_000)) return;
        // Set before the check runs, so even a failed check blocks the next one for the full gap.
        proveraMs = sada;
        new Thread(() -> {
            Azuriranje.Nova n = Azuriranje.proveri(this);
            // dok preuzimanje traje, nađena verzija se ne menja
            glavna.post(() -> { if (preuzimanje < 0) { nova = n; javi(); } });
        }).start();
    }

    void azuriraj(Activity aktivnost) {
        Azuriranje.Nova n = nova;
        // preuzimanje is 0 or more while a download runs, so a second tap cannot start another.
        if (n == null || preuzimanje >= 0 || prikaz) return;
        azurPoruka = null;
        // Marks the download as running before the thread starts.
        preuzimanje = 0;
        javi();
        new Thread(() -> {
            try {
                File apk = Azuriranje.preuzmi(this, n, procenat -> {
                    // Progress posts are dropped once preuzimanje is back at -1, so a late
                    // callback cannot bring the progress bar back after the download ends.
                    glavna.post(() -> { if (preuzimanje >= 0) { preuzimanje = procenat; javi(); } });
                });
                // The file is kept in spremanApk so the installer can be started again later.
                glavna.post(() -> {
                    preuzimanje = -1;
                    spremanApk = apk;
                    pokreniInstaler(aktivnost);
                    javi();
                });
            } catch (Exception e) {
                glavna.post(() -> {
                    preuzimanje = -1;
                    azurPoruka = "Preuzimanje nove verzije nije uspelo. Proverite internet i pokušajte ponovo.";
                    javi();
                });
            }
        }).start();
    }

    /** pokreće instaler; bez dozvole za instalaciju prvo otvara sistemsko podešavanje */
    private void pokreniInstaler(Activity aktivnost) {
        if (spremanApk == null || nova == null) return;
        try {
            // From API 26 installing needs the per-app unknown-sources permission; without it the
            // settings screen opens and the flow resumes in nastaviAzuriranje.
            if (Build.VERSION.SDK_INT >= 26
                    && !getPackageManager().canRequestPackageInstalls()) {
                // nastavlja se u nastaviAzuriranje, pri povratku u aplikaciju
                cekaDozvolu = true;
                Intent sv = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                // The Application context needs FLAG_ACTIVITY_NEW_TASK to start an activity, so a
                // live Activity is preferred.
                if (aktivnost != null && !aktivnost.isFinishing()) {
                    aktivnost.startActivity(sv);
                } else {
                    startActivity(sv.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return;
            }
            // ako je veza bila uključena, zapamti da se posle instalacije ponovo poveže
            if (veza == Veza.POVEZANO) {
                // Records the target version code and the time so that posleAzuriranja can
                // reconnect once that version runs, within 30 minutes.
                prefs.edit()
                        .putInt("povezi_posle", nova.kod)
                        .putLong("povezi_posle_ms", System.currentTimeMillis())
                        .apply();
            }
            Intent in = Azuriranje.instaler(this, spremanApk);
            if (aktivnost != null && !aktivnost.isFinishing()) {
                aktivnost.startActivity(in);
            } else {
                startActivity(in);
            }
        } catch (Exception e) {
            // Only azurPoruka is set here; both callers call javi afterwards.
            azurPoruka = "Ažuriranje nije uspelo. Novu verziju preuzmite sa www.x.example.";
        }
    }

    /** povratak iz sistemskog podešavanja dozvole: ako je dozvoljeno, instaler ide dalje */
    void nastaviAzuriranje(Activity aktivnost) {
        if (!cekaDozvolu) return;
        // Cleared first, so a later return to the app does not repeat the check.
        cekaDozvolu = false;
        if (Build.VERSION.SDK_INT >= 26 && getPackageManager().canRequestPackageInstalls()) {
            azurPoruka = null;
            pokreniInstaler(aktivnost);
        } else {
            azurPoruka = "Za ažuriranje uključite „Allow from this source“ (dozvola za instalaciju), pa dodirnite Ponovo.";
        }
        javi();
    }

    /** posle instalacije ponovo podiže vezu koja je bila uključena, ako nije prošlo više od 30 minuta */
    void posleAzuriranja(Activity aktivnost) {
        // 0 means no reconnect is pending.
        int nekoc = prefs.getInt("povezi_posle", 0);
        if (nekoc == 0) return;
        // For example, a record saved 10 minutes ago gives sveze true, and one saved 40 minutes
        // ago gives false.
        boolean sveze = System.currentTimeMillis() - prefs.getLong("povezi_posle_ms", 0) < 30 * 60_000;
        // nova verzija još nije instalirana
        if (BuildConfig.VERSION_CODE < nekoc && sveze) return;
        // Reached when the new version runs or the record is stale; either way the record is
        // removed, and a stale record never reconnects.
        prefs.edit().remove("povezi_posle").remove("povezi_posle_ms").apply();
        if (BuildConfig.VERSION_CODE >= nekoc && sveze && prijavljen && veza == Veza.ISKLJUCENO && !radi) povezi(aktivnost);
    }

    // ---- prijava ----

    String endpointProba() { return prefs.getString("endpoint_proba", null); }

    /**
     * Passed to Podesavanje.konfiguracija on each connect; null when nothing is stored.
     */
    void postaviEndpointProba(String endpoint) {
        prefs.edit().putString("endpoint_proba", endpoint).apply();
    }

    void postaviProveruProba(String provera) {
        prefs.edit().putString("provera_proba", provera).apply();
    }

    void prijava(String email, String lozinka, Activity aktivnost) {
        if (prikaz || radi) return;
        String e = email.trim().toLowerCase();
        poruka = null;
        // The required domain suffix is 10 characters, so the length check demands at least one
        // character before it.
        if (!e.endsWith("@x.example") || e.length() <= 10) {
            poruka = "Prijava ide samo sa adresom ime@x.example.";
            javi();
            return;
        }
        if (lozinka.isEmpty()) {
            poruka = "Upišite šifru.";
            javi();
            return;
        }
        radi = true;
        javi();
        posao.execute(() -> {
            // A fresh key pair per login; the private key is kept only inside the saved
            // Podesavanje.
            KeyPair par = new KeyPair();   // privatni ključ ostaje na uređaju, šalje se samo javni
            try {
                Api.Prijava rez = Api.prijava(e, lozinka, uredjajId(), imeUredjaja(),
                        par.getPrivateKey().toBase64(), par.getPublicKey().toBase64());
                // lozinka se čuva za kasnije osvežavanje podešavanja
                sef.sacuvaj("lozinka", lozinka);
                // The secrets are saved before the email, so the startup check in onCreate sees a
                // login only after all of them are stored.
                sacuvaj(rez);
                prefs.edit().putString("email", e).apply();
                glavna.post(() -> {
                    this.email = e;
                    prijavljen = true;
                    radi = false;
                    javi();
                    povezi(aktivnost);   // posle uspešne prijave odmah se povezuje
                });
            } catch (Api.Greska g) {
                // The Greska message, from the server or for lost connectivity, is shown as is.
                naGlavnoj(() -> {
                    radi = false;
                    poruka = g.getMessage();
                });
            }
        });
    }

    private void sacuvaj(Api.Prijava rez) {
        // The token is kept for logout, and osvezeno restarts the 24-hour refresh clock.
        sef.sacuvaj("podesavanje", rez.podesavanje.uJson());
        sef.sacuvaj("token", rez.token);
        prefs.edit().putLong("osvezeno", System.currentTimeMillis()).apply();
    }

    /**
     * Vraća sačuvano podešavanje; posle više od jednog dana ponovo se prijavljuje
     * da ga osveži. Ako server nije dostupan, koristi se staro podešavanje.
     */
    private Podesavanje osveziAkoTreba() throws Api.Greska {
        // A missing or unreadable saved setting maps to code 401, which povezi treats as an
        // expired login and answers by logging out.
        Podesavanje p = Podesavanje.iz(sef.procitaj("podesavanje"));
        if (p == null) throw new Api.Greska("Prijavite se ponovo.", 401);
        String lozinka = sef.procitaj("lozinka");
        // Refreshes when more than OSVEZI_MS has passed since the last save; saved 25 h ago
        // refreshes and 23 h ago does not, and a missing osvezeno counts as 0 and refreshes.
        if (System.currentTimeMillis() - prefs.getLong("osvezeno", 0) > OSVEZI_MS
                && lozinka != null) {
            try {
                // zadržava se postojeći par ključeva
                KeyPair par = new KeyPair(Key.fromBase64(p.privatniKljuc));
                // The stored private key is reused and its public key is derived from it, so the
                // server receives the same public key as before.
                Api.Prijava rez = Api.prijava(email, lozinka, uredjajId(), imeUredjaja(),
                        p.privatniKljuc, par.getPublicKey().toBase64());
                sacuvaj(rez);
                p = rez.podesavanje;
            } catch (Api.Greska g) {
                // odbijena prijava se prosleđuje, ostale greške ne
                if (g.kod == 401 || g.kod == 403) throw g;
            } catch (Exception ignored) {}
        }
        return p;
    }

    // ---- tunel ----

    void dugme(Activity aktivnost) {
        if (prikaz) return;
        // PREKIDANJE matches no case, so taps during a disconnect do nothing.
        switch (veza) {
            case POVEZANO:
            case POVEZIVANJE:
                prekini();
                break;
            case ISKLJUCENO:
                povezi(aktivnost);
        }
    }

    void povezi(Activity aktivnost) {
        if (prikaz) return;
        poruka = null;
        radi = true;
        // POVEZIVANJE also makes the tunnel callback ignore DOWN events until this job sets the
        // outcome.
        veza = Veza.POVEZIVANJE;
        javi();
        posao.execute(() -> {
            try {
                Podesavanje p = osveziAkoTreba();
                // sistem još nije dozvolio VPN: traži se potvrda korisnika
                Intent potvrda = VpnService.prepare(this);
                // A non-null intent means VPN consent is still missing; the answer comes back with
                // ZAHTEV_DOZVOLE, and without a usable Activity only the DOZVOLI message is shown.
                if (potvrda != null) {
                    naGlavnoj(() -> {
                        radi = false;
                        veza = Veza.ISKLJUCENO;
                        if (aktivnost != null && !aktivnost.isFinishing()) {
                            aktivnost.startActivityForResult(potvrda, ZAHTEV_DOZVOLE);
                        } else {
                            poruka = DOZVOLI;
                        }
                    });
                    return;
                }
                // endpointProba, when one is stored, is passed to the config builder.
                backend().setState(tunel, Tunnel.State.UP, p.konfiguracija(endpointProba()));
                naGlavnoj(() -> {
                    radi = false;
                    veza = Veza.POVEZANO;
                });
                // Runs on the worker after the state post, so the address check holds up later
                // queued jobs until its retries finish.
                proveriAdresu();
            } catch (Api.Greska g) {
                // 401/403: prijava više ne važi
                final boolean isteklo = g.kod == 401 || g.kod == 403;
                // For 401 or 403 a logout is queued after this post and keeps the error message on
                // screen.
                naGlavnoj(() -> {
                    radi = false;
                    veza = Veza.ISKLJUCENO;
                    poruka = g.getMessage();
                });
                // odjava uz zadržavanje poruke o grešci
                if (isteklo) odjavaPosao(true);
            } catch (BackendException g) {
                // VPN_NOT_AUTHORIZED shows the consent message; any other backend reason shows
                // NIJE_USPELO.
                String text = g.getReason() == BackendException.Reason.VPN_NOT_AUTHORIZED
                        ? DOZVOLI : NIJE_USPELO;
                naGlavnoj(() -> {
                    radi = false;
                    veza = Veza.ISKLJUCENO;
                    poruka = text;
                });
            } catch (Exception g) {
                naGlavnoj(() -> {
                    radi = false;
                    veza = Veza.ISKLJUCENO;
                    poruka = NIJE_USPELO;
                });
            }
        });
    }

    /**
     * Called when the consent screen is declined; resets the same state as a failed connect.
     */
    void dozvolaOdbijena() {
        poruka = DOZVOLI;
        veza = Veza.ISKLJUCENO;
        radi = false;
        javi();
    }

    static final String DOZVOLI =
            "Dozvolite dodavanje VPN podešavanja da biste se povezali.";
    static final String NIJE_USPELO =
            "Veza nije uspostavljena. Pokušajte ponovo.";

    /**
     * Runs on the worker thread: clears the address first, then makes up to three checks 1.5 s
     * apart.
     */
    private void proveriAdresu() {
        naGlavnoj(() -> javnaAdresa = null);
        for (int i = 0; i < 3; i++) {
            String a = Api.javnaAdresa(this);
            if (a != null) {
                naGlavnoj(() -> {
                    // Dropped if the tunnel went down during the check, so an old address is not
                    // shown.
                    if (veza == Veza.POVEZANO) javnaAdresa = a;
                });
                return;
            }
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                // An interruption ends the retries without an address.
                return;
            }
        }
    }

    void prekini() {
        if (prikaz) return;
        // PREKIDANJE is not POVEZIVANJE, so the DOWN callback from this shutdown also sets
        // ISKLJUCENO.
        veza = Veza.PREKIDANJE;
        javi();
        posao.execute(() -> {
            try {
                // Errors are ignored, and the screen still ends up showing the tunnel as
                // disconnected.
                backend().setState(tunel, Tunnel.State.DOWN, null);
            } catch (Exception ignored) {
            }
            naGlavnoj(() -> {
                veza = Veza.ISKLJUCENO;
                javnaAdresa = null;
            });
        });
    }

    /**
     * Usklađuje stanje ekrana sa stvarnim stanjem tunela u backendu.
     */
    void osveziIzBackenda() {
        // Skipped while a job runs, because that job sets the final state itself.
        if (prikaz || radi) return;
        posao.execute(() -> {
            Tunnel.State st;
            try {
                st = backend().getState(tunel);
            } catch (Exception e) {
                // A backend state that cannot be read is treated as down.
                st = Tunnel.State.DOWN;
            }
            final boolean podignut = st == Tunnel.State.UP;
            naGlavnoj(() -> {
                // Checked again on the main thread, because a job may have started since the
                // query.
                if (radi) return;
                veza = podignut ? Veza.POVEZANO : Veza.ISKLJUCENO;
                if (!podignut) javnaAdresa = null;
            });
            // The address is checked only when the tunnel is up and no address is known yet.
            if (podignut && javnaAdresa == null) proveriAdresu();
        });
    }

    /** gasi tunel, odjavljuje token na serveru i briše sačuvane podatke prijave */
    void odjava() {
        if (prikaz) return;
        radi = true;
        javi();
        // false clears any old message; the expired-login path in povezi passes true to keep its
        // error.
        odjavaPosao(false);
    }

    private void odjavaPosao(boolean zadrziPoruku) {
        posao.execute(() -> {
            try {
                backend().setState(tunel, Tunnel.State.DOWN, null);
            } catch (Exception ignored) {
            }
            // The server revoke is attempted before the local secrets are deleted, because it
            // needs the token.
            String token = sef.procitaj("token");
            if (token != null) Api.odjava(token);
            // Only the secrets and the refresh time are removed; the email and device id stay in
            // prefs.
            for (String k : new String[]{"lozinka", "podesavanje", "token"}) {
                sef.obrisi(k);
            }
            prefs.edit().remove("osvezeno").apply();
            naGlavnoj(() -> {
                prijavljen = false;
                radi = false;
                veza = Veza.ISKLJUCENO;
                javnaAdresa = null;
                if (!zadrziPoruku) poruka = null;
            });
        });
    }

    /**
     * 86,400,000 ms, one day.
     */
    static final long OSVEZI_MS = 24 * 60 * 60 * 1000L;
    /**
     * Request code for the VPN consent activity result.
     */
    static final int ZAHTEV_DOZVOLE = 51;
}
