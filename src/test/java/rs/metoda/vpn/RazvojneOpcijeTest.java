/*
 * Checks the launch extras. endpoint is passed into the tunnel's peer, provera points the update
 * check at a given URI, and prikaz leaves every click without effect.
 */
package rs.metoda.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wireguard.android.backend.Tunnel;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class RazvojneOpcijeTest extends Osnova {

    @Test
    public void zadataKrajnjaTackaIdeUTunel() throws Exception {
        pokreni(pokretanje().putExtra("endpoint", "127.0.0.1:51999"));
        prijaviSe();
        assertEquals("127.0.0.1:51999",
                ShadowGoBackend.config.getPeers().get(0).getEndpoint().get().toString());
    }

    @Test
    public void zadataAdresaProvereSePita() throws Exception {
        // The server would offer 1.5, so seeing 9.9 proves the extra's URI was used instead of the
        // server.
        apk("6-1.5.apk", 1000);   // PROVERA bi ponudila 1.5
        File ponuda = File.createTempFile("verzija", ".json");
        Files.writeString(ponuda.toPath(), new JSONObject().put("kod", 9).put("verzija", "9.9")
                .put("url", "https://www.vpn-update.example/9-9.9.apk").put("sha256", "0".repeat(64))
                .put("velicina", 1000).toString());
        pokreni(pokretanje().putExtra("provera", ponuda.toURI().toString()));
        cekaj(() -> nadji("Nova verzija 9.9 je spremna.") != null);
    }

    @Test
    public void prikazNeMenjaNista() throws Exception {
        prijaviSe();
        // The extra arrives while the tunnel is up; the toggle and logout clicks that follow must
        // change neither the connection nor the login.
        kontroler.newIntent(pokretanje().putExtra("prikaz", true));
        dugme().performClick();
        klikni("Odjava");
        cekaj(() -> true);
        assertEquals(Aplikacija.Veza.POVEZANO, app.veza);
        assertTrue(app.prijavljen);
        assertEquals(Tunnel.State.UP, ShadowGoBackend.stanje);
        assertNotNull(nadji("Odjava"));
    }
}
