/*
 * Covers the login screen and its flow. It checks what the screen shows, and that a successful
 * login stores the secrets in Sef and brings up the tunnel with the server's settings. It also
 * checks client-side and server-side errors, and that logout revokes the token, clears the secrets
 * and returns to the login screen.
 */
package rs.metoda.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.wireguard.android.backend.Tunnel;

import com.wireguard.config.Peer;

import org.json.JSONObject;
import org.junit.Test;

public class PrijavaTest extends Osnova {

    @Test
    public void bezPrijavePokazujeEkranPrijave() {
        pokreni();
        assertNotNull(nadji("Primer VPN"));
        assertNotNull(nadji("E-adresa"));
        assertNotNull(nadji("ime@primer.example"));
        assertNotNull(nadji("Šifra"));
        assertNotNull(nadji("Šifra naloga"));
        assertNotNull(nadji("Prijava i povezivanje"));
        assertNull(nadji("Odjava"));
        ImageView logo = nadji(v -> v instanceof ImageView);
        // Checks the image's source resource, not just that some image is shown.
        assertEquals(R.drawable.znak, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void prijavaCuvaProfilIPovezuje() throws Exception {
        prijaviSe();
        Sef sef = new Sef(app);
        String token = sef.procitaj("token");
        assertTrue(ProbniServer.TOKENI.containsKey(token));
        assertEquals("tajna123", sef.procitaj("lozinka"));
        // The token is readable through Sef, yet the raw value in the sef preferences does not
        // contain it, so it is not stored in plain text.
        String sacuvano = app.getSharedPreferences("sef", 0).getString("token", "");
        assertTrue(!sacuvano.contains(token));
        JSONObject profil = new JSONObject(sef.procitaj("podesavanje"));
        Peer peer = ShadowGoBackend.config.getPeers().get(0);
        assertEquals(ProbniServer.KLJUC.getPublicKey(), peer.getPublicKey());
        assertEquals(ProbniServer.ENDPOINT, peer.getEndpoint().get().toString());
        assertEquals(profil.getString("adresa"),
                ShadowGoBackend.config.getInterface().getAddresses().iterator().next().toString());
        assertNotNull(nadji("Srpska IP adresa"));
        assertNotNull(nadji("127.0.0.1"));

        // ponovno pokretanje aplikacije sa sačuvanom prijavom otvara glavni ekran
        app.prijavljen = false;
        app.email = "";
        app.onCreate();
        pokreni();
        assertNotNull(nadji("Odjava"));
        assertNotNull(nadji("pera@x.example"));
    }

    @Test
    public void greskePrijave() throws Exception {
        int pre = ProbniServer.prijave;
        // A domain other than x.example is rejected before any request is sent.
        prijaviSe("pera@gmail.com", "tajna123");
        assertNotNull(nadji("Prijava ide samo sa adresom ime@x.example."));
        ((EditText) nadji("ime@primer.example")).setText("pera@x.example");
        ((EditText) nadji("Šifra naloga")).setText("");
        ((EditText) nadji("Šifra naloga")).onEditorAction(EditorInfo.IME_ACTION_GO);   // GO na tastaturi
        assertNotNull(nadji("Upišite šifru."));
        // Neither rejected attempt may reach the server, so the login counter is unchanged.
        assertEquals(pre, ProbniServer.prijave);
        prijaviSe("pera@x.example", "pogresna");
        // This message comes from the server's 401 answer.
        assertNotNull(nadji("Pogrešna e-adresa ili šifra."));
        assertFalse(app.prijavljen);
    }

    @Test
    public void odjavaGasiTunelOpozivaTokenIBriseTajne() throws Exception {
        prijaviSe();
        String token = new Sef(app).procitaj("token");
        klikni("Odjava");
        cekaj(() -> !app.prijavljen && !app.radi);
        assertFalse(ProbniServer.TOKENI.containsKey(token));
        for (String k : new String[]{"lozinka", "podesavanje", "token"}) assertNull(new Sef(app).procitaj(k));
        assertEquals(Tunnel.State.DOWN, ShadowGoBackend.stanje);
        // The e-mail is shown again in an editable field, so the next login is prefilled.
        assertTrue(nadji("pera@x.example") instanceof EditText);
        assertNotNull(nadji("Prijava i povezivanje"));
    }
}
