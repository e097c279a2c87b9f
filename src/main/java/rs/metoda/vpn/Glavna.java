/*
 * Builds the whole interface in code on one edge-to-edge FrameLayout and switches between a login
 * screen and a connection screen based on the shared Aplikacija object's logged-in flag. The
 * activity keeps almost no state of its own: promena rebuilds the view tree only when that flag
 * changes, then copies the current fields of Aplikacija into the visible widgets. The activity is
 * Aplikacija's listener only between onResume and onPause. Taps on login, connect, logout, update
 * and the permission result are handed to Aplikacija, and onCreate, onNewIntent and onResume each
 * call promena. Intent extras can override testing options before the screen is drawn.
 */
package rs.metoda.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public final class Glavna extends Activity implements Aplikacija.Slusalac {
    private Aplikacija app;
    private FrameLayout koren;
    /**
     * Boxed so that null means no screen has been built yet, which forces the first promena to
     * build one whatever the logged-in flag is.
     */
    private Boolean prikazanGlavni;

    // Polja prijave
    private EditText email, lozinka;
    /**
     * The login widgets exist only after napraviPrijavu and are recreated on every switch back to
     * the login screen. Text typed before the switch is not kept.
     */
    private TextView greska, prijavaTekst;
    private ProgressBar prijavaKrug;
    private View prijavaDugme;

    // Polja glavnog ekrana
    private TextView sNaslov, sStanje, sOpis, sPoruka, sEmail, odjava;
    /**
     * The update bar fields are reassigned by every traka call, so they always point at the bar of
     * the screen currently shown.
     */
    private Dugme dugme;
    private LinearLayout azTraka;
    private TextView azTekst, azDugme;

    // Paleta
    static final int MORNAR = 0xFF0A1F44, MORNAR2 = 0xFF12306A, PLAVA = 0xFF1A73E8;
    static final int POZADINA = 0xFFF4F6F9, TINTA = 0xFF0F1B2D, SIVA = 0xFF5F6D82;
    static final int CRVENA = 0xFFC5221F, OKVIR = 0xFFCFD6E3;

    /**
     * Window flags are set before setContentView so the first layout already draws behind the
     * system bars. Testing extras are applied before the first check and render so they take
     * effect immediately.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        app = (Aplikacija) getApplication();
        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= 30) w.setDecorFitsSystemWindows(false);
        else w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Slobodno platno: ekran crta od ivice do ivice, a sadržaj se gura
        // ispod ekrana kamere, trake sa satom/baterijom i kad se otvori tastatura.
        koren = new FrameLayout(this);
        // Pads the root by the largest of the system bar, keyboard and cutout insets on each side.
        // For example, a 48 px navigation bar and an open 800 px keyboard give a bottom padding of
        // 800, so the scroll view shrinks above the keyboard and the focused field can be scrolled
        // into view.
        koren.setOnApplyWindowInsetsListener((v, in) -> {
            int l, t, r, d;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets i = in.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime()
                                | WindowInsets.Type.displayCutout());
                l = i.left; t = i.top; r = i.right; d = i.bottom;
            } else {
                // Before API 30 the combined system-window insets come from the older per-side
                // getters.
                l = in.getSystemWindowInsetLeft(); t = in.getSystemWindowInsetTop();
                r = in.getSystemWindowInsetRight(); d = in.getSystemWindowInsetBottom();
            }
            v.setPadding(l, t, r, d);
            // Returning consumed insets stops child views from applying the same padding a second
            // time.
            return Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED
                    : in.consumeSystemWindowInsets();
        });
        setContentView(koren);

        razvojneOpcije(getIntent());
        app.proveriAzuriranje(true);
        promena();
    }

    /**
     * A new intent can carry fresh testing extras, so they are reapplied and the screen is
     * refreshed.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); razvojneOpcije(i); promena(); }

    @Override protected void onResume() {
        super.onResume();
        // The listener is registered before the refresh and update calls, so any callback those
        // calls trigger reaches this activity. The final promena shows current state even if
        // nothing calls back.
        app.slusalac = this;
        app.osveziIzBackenda();
        app.posleAzuriranja(this);
        app.nastaviAzuriranje(this);
        app.proveriAzuriranje(false);
        promena();
    }

    /**
     * Clears the listener only if it is still this activity, so another instance that registered
     * in the meantime is not detached.
     */
    @Override protected void onPause() { super.onPause(); if (app.slusalac == this) app.slusalac = null; }

    /**
     * Only the permission request code is handled. RESULT_OK continues the connection through
     * povezi, and any other result, such as a cancel, is reported as refused.
     */
    @Override protected void onActivityResult(int rc, int rez, Intent i) {
        super.onActivityResult(rc, rez, i);
        if (rc == Aplikacija.ZAHTEV_DOZVOLE) {
            if (rez == RESULT_OK) app.povezi(this); else app.dozvolaOdbijena();
        }
    }

    /**
     * Example: while logged out, prikazanGlavni is false. After a login sets prijavljen to true,
     * the values differ, so the root is cleared, the main screen is built and the bar icons switch
     * to light. Later calls with the same flag only refresh text and state.
     */
    @Override public void promena() {
        if (prikazanGlavni == null || prikazanGlavni != app.prijavljen) {
            prikazanGlavni = app.prijavljen;
            koren.removeAllViews();
            if (app.prijavljen) napraviGlavni(); else napraviPrijavu();
            svetleTrake(!app.prijavljen);   // na prijavi su ikone trake tamne
        }
        if (app.prijavljen) azurirajGlavni(); else azurirajPrijavu();
        azurirajTraku();
    }

    // ── pomoćne metode ──────────────────────────────────────────────
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * From API 28 the exact weight is used. Older versions pick from three faces, so 600 maps to
     * sans-serif-medium and 400 maps to the default face.
     */
    private static Typeface tezina(int w) {
        if (Build.VERSION.SDK_INT >= 28) return Typeface.create(Typeface.DEFAULT, w, false);
        return w >= 700 ? Typeface.DEFAULT_BOLD
                : (w >= 500 ? Typeface.create("sans-serif-medium", Typeface.NORMAL) : Typeface.DEFAULT);
    }

    private TextView tekst(String s, float sp, int boja, int debljina) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(boja);
        t.setTypeface(tezina(debljina));
        t.setIncludeFontPadding(true);
        return t;
    }

    /**
     * The radius is in pixels, so callers pass dp values. The outline colour is ignored when the
     * width is zero or less.
     */
    private static GradientDrawable oblik(int boja, float radij, int rub, int deb) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(boja);
        d.setCornerRadius(radij);
        if (deb > 0) d.setStroke(deb, rub);
        return d;
    }

    /**
     * Callers pass -1 and -2, the MATCH_PARENT and WRAP_CONTENT constants, for the width and
     * height.
     */
    private LinearLayout.LayoutParams lp(int w, int h, int razmakGore) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.topMargin = razmakGore;
        return p;
    }

    // Boja ikona sistemske trake (sat, baterija) — šalje se samo kad se promeni.
    private void svetleTrake(boolean svetle) {
        Window w = getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            // The mask covers both light-bar flags, so passing 0 as the value clears them and
            // switches the icons back to light.
            WindowInsetsController c = w.getInsetsController();
            if (c != null) c.setSystemBarsAppearance(
                    svetle ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        } else {
            // setSystemUiVisibility replaces the whole value, so the edge-to-edge layout flags
            // from onCreate must be resent. Without them the content would drop back below the
            // bars.
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (svetle) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                if (Build.VERSION.SDK_INT >= 26) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            w.getDecorView().setSystemUiVisibility(flags);
            // Below API 26 the navigation icons cannot be made dark, so a translucent dark bar
            // keeps them visible on the light login background.
            if (Build.VERSION.SDK_INT < 26)
                w.setNavigationBarColor(svetle ? 0x66000000 : 0);
        }
    }

    // Tamno-na-svetlo polje — okvir oko polja se bira jasnije od pozadine
    private EditText polje(String hint, boolean lozinka) {
        // Each field builds its two backgrounds once and swaps them on focus changes instead of
        // creating new drawables.
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setHintTextColor(0xFF8A96A8);
        e.setTextColor(TINTA);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        e.setSingleLine(true);
        e.setPadding(dp(14), 0, dp(14), 0);
        e.setMinHeight(dp(50));
        GradientDrawable van = oblik(POZADINA, dp(12), OKVIR, dp(1));
        GradientDrawable fokus = oblik(0xFFFFFFFF, dp(12), PLAVA, dp(2));
        e.setBackground(van);
        e.setOnFocusChangeListener((v, f) -> v.setBackground(f ? fokus : van));
        if (lozinka) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // A password input type switches the field to a monospace face, so the default face is
            // set again after setInputType. This order is required.
            e.setTypeface(Typeface.DEFAULT);
            // The Go action is caught by the listener set in napraviPrijavu, which submits the
            // form. The email field's Next action moves focus to the password field.
            e.setImeOptions(EditorInfo.IME_ACTION_GO);
            if (Build.VERSION.SDK_INT >= 26) e.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        } else {
            e.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            e.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            if (Build.VERSION.SDK_INT >= 26)
                e.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS, View.AUTOFILL_HINT_USERNAME);
        }
        return e;
    }

    // ── PRIJAVA ─────────────────────────────────────────────────────
    private void napraviPrijavu() {
        koren.setBackgroundColor(POZADINA);

        // fillViewport lets the column fill the screen when the content is short, and lets it
        // scroll when the keyboard padding shrinks the visible area.
        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(22), 0, dp(22), dp(30));
        sc.addView(col, new ViewGroup.LayoutParams(-1, -2));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.znak);
        col.addView(logo, lp(dp(76), dp(76), dp(36)));

        col.addView(tekst("Primer VPN", 30, TINTA, 700), lp(-2, -2, dp(14)));
        TextView sub = tekst("Srpska IP adresa, gde god da ste.", 17, SIVA, 400);
        sub.setGravity(Gravity.CENTER);
        col.addView(sub, lp(-2, -2, dp(8)));

        col.addView(traka(false), lp(-1, -2, dp(18)));

        LinearLayout forma = new LinearLayout(this);
        forma.setOrientation(LinearLayout.VERTICAL);
        forma.setPadding(dp(22), dp(22), dp(22), dp(22));
        forma.setBackground(oblik(0xFFFFFFFF, dp(18), 0, 0));
        forma.setElevation(dp(6));
        col.addView(forma, lp(-1, -2, dp(22)));

        forma.addView(tekst("E-adresa", 14, TINTA, 600), lp(-2, -2, 0));
        email = polje("ime@primer.example", false);
        // Zapamćena adresa
        if (!app.email.isEmpty()) email.setText(app.email);
        forma.addView(email, lp(-1, -2, dp(7)));

        forma.addView(tekst("Šifra", 14, TINTA, 600), lp(-2, -2, dp(16)));
        lozinka = polje("Šifra naloga", true);
        // Soft keyboards deliver the Go action with a null event, while hardware keyboards send
        // Enter with an event. Both submit, and returning true consumes the action.
        lozinka.setOnEditorActionListener((v, akcija, ev) -> {
            if (akcija == EditorInfo.IME_ACTION_GO
                    || (ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                posalji();
                return true;
            }
            return false;
        });
        forma.addView(lozinka, lp(-1, -2, dp(7)));

        // Starts empty. azurirajPrijavu sets its text and hides it when there is no message.
        greska = tekst("", 15, CRVENA, 400);
        forma.addView(greska, lp(-1, -2, dp(16)));

        // Dugme prijave: krug učitavanja i tekst u jednom redu
        LinearLayout btn = new LinearLayout(this);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(oblik(PLAVA, dp(12), 0, 0));
        btn.setClickable(true);
        btn.setFocusable(true);
        btn.setOnClickListener(v -> posalji());

        prijavaKrug = new ProgressBar(this);
        // Tinted white so the spinner shows on the blue button. azurirajPrijavu shows it only
        // while Aplikacija is busy.
        prijavaKrug.setIndeterminateTintList(ColorStateList.valueOf(0xFFFFFFFF));
        LinearLayout.LayoutParams lk = new LinearLayout.LayoutParams(dp(20), dp(20));
        lk.rightMargin = dp(10);
        btn.addView(prijavaKrug, lk);
        prijavaTekst = tekst("Prijava i povezivanje", 17, 0xFFFFFFFF, 600);
        btn.addView(prijavaTekst);
        // Keeps the whole row rather than the label, so the enabled state and dimming cover the
        // entire button.
        prijavaDugme = btn;
        forma.addView(btn, lp(-1, dp(52), dp(16)));

        TextView uslov = tekst("Prijavite se istim nalogom kao na www.primer.example. VPN je uključen "
                + "za korisnike koji su kod nas kupili domen ili internet.", 14, SIVA, 400);
        uslov.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lu = lp(-1, -2, dp(22));
        lu.leftMargin = lu.rightMargin = dp(6);
        col.addView(uslov, lu);

        TextView link = tekst("Nemate nalog? Otvorite ga na www.primer.example", 14, PLAVA, 600);
        link.setGravity(Gravity.CENTER);
        link.setPadding(0, dp(6), 0, dp(6));
        link.setOnClickListener(v -> {
            // Any failure to open a browser, such as no app handling the link, is swallowed and
            // the tap does nothing.
            try { startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.primer.example/"))); } catch (Exception ignore) {}
        });
        col.addView(link, lp(-1, -2, dp(4)));

        TextView verz = tekst("Verzija " + BuildConfig.VERSION_NAME, 13, 0xFF8A96A8, 400);
        verz.setGravity(Gravity.CENTER);
        col.addView(verz, lp(-1, -2, dp(10)));

        koren.addView(sc, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Hides the keyboard, then passes the raw, untrimmed text of both fields to Aplikacija
     * together with this activity.
     */
    private void posalji() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(lozinka.getWindowToken(), 0);
        app.prijava(email.getText().toString(), lozinka.getText().toString(), this);
    }

    private void azurirajPrijavu() {
        // A null message hides the error line, while any string, even an empty one, shows it.
        greska.setText(app.poruka == null ? "" : app.poruka);
        greska.setVisibility(app.poruka == null ? View.GONE : View.VISIBLE);
        prijavaKrug.setVisibility(app.radi ? View.VISIBLE : View.GONE);
        prijavaTekst.setText(app.radi ? "Prijava…" : "Prijava i povezivanje");
        // While busy the button is disabled and dimmed to 85 % alpha, which stops a second submit
        // during a login already running.
        prijavaDugme.setEnabled(!app.radi);
        prijavaDugme.setAlpha(app.radi ? 0.85f : 1f);
    }

    // ── GLAVNI EKRAN ────────────────────────────────────────────────
    private void napraviGlavni() {
        koren.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{MORNAR, MORNAR2}));

        ScrollView sc = new ScrollView(this);
        sc.setFillViewport(true);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // The column matches the viewport height, which gives the two weighted spacers below
        // leftover space to divide.
        sc.addView(col, new ViewGroup.LayoutParams(-1, -1));

        LinearLayout zaglavlje = new LinearLayout(this);
        zaglavlje.setGravity(Gravity.CENTER_VERTICAL);
        zaglavlje.setPadding(dp(22), dp(14), dp(22), 0);
        ImageView zn = new ImageView(this);
        zn.setImageResource(R.drawable.znak);
        zaglavlje.addView(zn, new LinearLayout.LayoutParams(dp(34), dp(34)));
        TextView naslov = tekst("Primer VPN", 19, 0xFFFFFFFF, 700);
        LinearLayout.LayoutParams ln = new LinearLayout.LayoutParams(-2, -2);
        ln.leftMargin = dp(10);
        zaglavlje.addView(naslov, ln);
        col.addView(zaglavlje, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout.LayoutParams lt = lp(-1, -2, dp(16));
        lt.leftMargin = lt.rightMargin = dp(18);
        col.addView(traka(true), lt);

        // Razdvajajuća praznina daje dugmetu pravo središte ekrana
        View razd1 = new View(this);
        // Zero height with weight 1, paired with the second spacer, splits the free height equally
        // above the button and below the texts. On short screens both collapse to zero and the
        // scroll view scrolls instead.
        col.addView(razd1, new LinearLayout.LayoutParams(1, 0, 1));

        dugme = new Dugme(this);
        // Passes this activity, so Aplikacija has an Activity to work with, for example for the
        // permission flow whose result returns in onActivityResult.
        dugme.setOnClickListener(v -> app.dugme(this));
        col.addView(dugme, new LinearLayout.LayoutParams(-2, -2));

        // Tekstovi ispod dugmeta. Drže najmanju visinu kao celina, pa promena
        // broja redova manje pomera dugme.
        LinearLayout tekstovi = new LinearLayout(this);
        tekstovi.setOrientation(LinearLayout.VERTICAL);
        tekstovi.setGravity(Gravity.CENTER_HORIZONTAL);
        tekstovi.setPadding(dp(28), 0, dp(28), 0);
        tekstovi.setMinimumHeight(dp(130));
        sNaslov = tekst("", 15, 0xB3FFFFFF, 600);
        sStanje = tekst("", 30, 0xFFFFFFFF, 700);
        sStanje.setTextIsSelectable(true);   // IP adresu korisnik može da kopira
        sOpis = tekst("", 15, 0xB3FFFFFF, 400);
        sPoruka = tekst("", 15, 0xFFFFBFBD, 500);
        for (TextView t : new TextView[]{sNaslov, sStanje, sOpis, sPoruka}) {
            t.setGravity(Gravity.CENTER);
            tekstovi.addView(t, lp(-2, -2, dp(4)));
        }
        ((LinearLayout.LayoutParams) sPoruka.getLayoutParams()).topMargin = dp(10);
        col.addView(tekstovi, lp(-1, -2, dp(10)));

        View razd2 = new View(this);
        col.addView(razd2, new LinearLayout.LayoutParams(1, 0, 1));

        // Initial value only. azurirajGlavni sets the address again on every refresh.
        sEmail = tekst(app.email, 14, 0xBFFFFFFF, 400);
        col.addView(sEmail, lp(-2, -2, dp(20)));

        odjava = tekst("Odjava", 15, 0xFFFFFFFF, 600);
        odjava.setGravity(Gravity.CENTER);
        odjava.setPadding(dp(22), 0, dp(22), 0);
        odjava.setMinHeight(dp(40));
        // A fill colour of 0 is fully transparent, so only the thin translucent white outline
        // draws the pill.
        odjava.setBackground(oblik(0, dp(20), 0x59FFFFFF, dp(1)));
        odjava.setOnClickListener(v -> app.odjava());
        col.addView(odjava, lp(-2, dp(40), dp(10)));

        // Verzija i automatsko povezivanje, u jednom redu
        LinearLayout info = new LinearLayout(this);
        info.setGravity(Gravity.CENTER);
        info.addView(tekst("Verzija " + BuildConfig.VERSION_NAME + "  ·  ", 13, 0x99FFFFFF, 400));
        TextView auto = tekst("Automatsko povezivanje", 13, 0xFFFFFFFF, 600);
        auto.setPaintFlags(auto.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        auto.setPadding(0, dp(10), 0, dp(10));
        auto.setOnClickListener(v -> automatskoPovezivanje());
        info.addView(auto);
        LinearLayout.LayoutParams li = lp(-1, -2, dp(8));
        li.bottomMargin = dp(14);
        col.addView(info, li);

        koren.addView(sc, new FrameLayout.LayoutParams(-1, -1));
    }

    private static void prikazi(TextView t, String s) {
        t.setText(s == null ? "" : s);
        t.setVisibility(s == null ? View.GONE : View.VISIBLE);
    }

    // Traka ažuriranja: svetla na prijavi, kristalna na glavnom ekranu
    private View traka(boolean tamna) {
        // Each call overwrites azTraka, azTekst and azDugme. This works because the root is
        // cleared before a screen is built, so only one bar exists at a time. tamna is true for
        // the dark main screen.
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(14), dp(10), dp(10), dp(10));
        r.setBackground(tamna ? oblik(0x1FFFFFFF, dp(14), 0x40FFFFFF, dp(1))
                              : oblik(0xFFE8F0FE, dp(14), 0xFFC6DAFC, dp(1)));
        azTekst = tekst("", 15, tamna ? 0xFFFFFFFF : TINTA, 500);
        r.addView(azTekst, new LinearLayout.LayoutParams(0, -2, 1));
        azDugme = tekst("Ažuriraj", 15, tamna ? PLAVA : 0xFFFFFFFF, 700);
        azDugme.setGravity(Gravity.CENTER);
        azDugme.setPadding(dp(16), 0, dp(16), 0);
        azDugme.setMinHeight(dp(40));
        azDugme.setBackground(oblik(tamna ? 0xFFFFFFFF : PLAVA, dp(20), 0, 0));
        // The button starts or retries an update through Aplikacija with this activity.
        // azurirajTraku decides whether it is shown.
        azDugme.setOnClickListener(v -> app.azuriraj(this));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(40));
        lp.leftMargin = dp(10);
        r.addView(azDugme, lp);
        azTraka = r;
        return r;
    }

    private void azurirajTraku() {
        // Guards against refreshing before any screen, and so any bar, has been built.
        if (azTraka == null) return;
        boolean vidi = app.nova != null || app.azurPoruka != null;
        azTraka.setVisibility(vidi ? View.VISIBLE : View.GONE);
        if (!vidi) return;
        // Priority is download progress, then an update message, then a ready notice. With a new
        // version set and preuzimanje at 42, the bar shows 42 % and hides the button. A negative
        // preuzimanje means no download is running.
        if (app.preuzimanje >= 0) {
            azTekst.setText("Preuzimanje nove verzije… " + app.preuzimanje + " %");
            azDugme.setVisibility(View.GONE);
        } else if (app.azurPoruka != null) {
            azTekst.setText(app.azurPoruka);
            azDugme.setText("Ponovo");
            // The retry button shows only if a new version is known. Otherwise the message is
            // displayed alone.
            azDugme.setVisibility(app.nova != null ? View.VISIBLE : View.GONE);
        } else {
            // Safe to read nova here: the bar is visible and azurPoruka is null, so nova must be
            // non-null.
            azTekst.setText("Nova verzija " + app.nova.verzija + " je spremna.");
            azDugme.setText("Ažuriraj");
            azDugme.setVisibility(View.VISIBLE);
        }
    }

    private void automatskoPovezivanje() {
        new AlertDialog.Builder(this)
                .setTitle("Automatsko povezivanje")
                .setMessage("Telefon može sam da uključi Primer VPN posle restarta i da ga drži "
                        + "uključenim.\n\nU podešavanjima dodirnite zupčanik pored „Primer VPN“ "
                        + "i uključite „Uvek uključen VPN“ (Always-on VPN).")
                .setPositiveButton("Otvori podešavanja", (d, w) -> {
                    // If the VPN settings screen cannot be opened, the general wireless settings
                    // are tried. A second failure is ignored and the dialog simply closes.
                    try { startActivity(new Intent(Settings.ACTION_VPN_SETTINGS)); }
                    catch (Exception e) {
                        try { startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)); }
                        catch (Exception ignore) {}
                    }
                })
                .setNegativeButton("Zatvori", null)
                .show();
    }

    private void azurirajGlavni() {
        Aplikacija.Veza v = app.veza;
        // The round button shows a busy look while connecting, while disconnecting, or whenever
        // Aplikacija reports work in progress.
        boolean radi = v == Aplikacija.Veza.POVEZIVANJE || v == Aplikacija.Veza.PREKIDANJE || app.radi;
        dugme.postavi(v == Aplikacija.Veza.POVEZANO, radi);
        // Example: with radi true and state POVEZANO the button is disabled. With radi true and
        // state POVEZIVANJE it stays enabled. In state PREKIDANJE it is always disabled.
        dugme.setEnabled((!app.radi || v == Aplikacija.Veza.POVEZIVANJE)
                && v != Aplikacija.Veza.PREKIDANJE);

        // Sizes are reset on every call because the branches below shrink sStanje. POVEZANO relies
        // on this reset to get back to 30 sp.
        sNaslov.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        sStanje.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        switch (v) {
            case POVEZANO:
                prikazi(sNaslov, "Srpska IP adresa");
                // Shows an ellipsis until the public address is known, then the address in the
                // large selectable line.
                prikazi(sStanje, app.javnaAdresa == null ? "…" : app.javnaAdresa);
                prikazi(sOpis, "Beograd, Srbija");
                break;
            case POVEZIVANJE:
            case PREKIDANJE:
                prikazi(sNaslov, null);
                sStanje.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                prikazi(sStanje, v == Aplikacija.Veza.POVEZIVANJE ? "Povezivanje…" : "Prekidanje…");
                prikazi(sOpis, null);
                break;
            // Every state not listed above, including disconnected, shows the not-connected text
            // at 22 sp.
            default:
                prikazi(sNaslov, null);
                sStanje.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                prikazi(sStanje, "Niste povezani");
                prikazi(sOpis, "Dodirnite dugme da dobijete srpsku IP adresu.");
        }
        // Any message from Aplikacija appears under the status on this screen as well, and null
        // hides it.
        prikazi(sPoruka, app.poruka);
        sEmail.setText(app.email);
        // Logout is blocked while Aplikacija reports work in progress.
        odjava.setEnabled(!app.radi);
    }

    /**
     * Each extra is applied only when present, so an intent without extras leaves the current
     * values unchanged. A present prikaz extra that is not a boolean reads as false.
     */
    private void razvojneOpcije(Intent i) {
        if (i.hasExtra("endpoint")) app.postaviEndpointProba(i.getStringExtra("endpoint"));
        if (i.hasExtra("provera")) app.postaviProveruProba(i.getStringExtra("provera"));
        if (i.hasExtra("prikaz")) app.prikaz = i.getBooleanExtra("prikaz", false);
    }
}
