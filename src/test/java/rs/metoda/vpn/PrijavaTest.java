package rs.metoda.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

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
        assertEquals(R.drawable.znak, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void prijavaCuvaProfilIPovezuje() throws Exception {
        prijaviSe();
        Sef sef = new Sef(app);
        String token = sef.procitaj("token");
        assertTrue(ProbniServer.TOKENI.containsKey(token));
        assertEquals("tajna123", sef.procitaj("lozinka"));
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
    }
}
