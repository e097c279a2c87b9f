/*
 * Checks Podesavanje in two directions: a round trip through its JSON form, including rejection of
 * damaged records and the MTU default, and its conversion into a WireGuard Config, including how
 * blank list items and IPv6 are handled. The keys are fresh random pairs for each test instance.
 */
package rs.metoda.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wireguard.config.Config;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Peer;
import com.wireguard.crypto.KeyPair;

import java.util.Set;

import org.junit.Test;

public class PodesavanjeTest extends Osnova {

    private final String kljuc = new KeyPair().getPrivateKey().toBase64();
    private final String server = new KeyPair().getPublicKey().toBase64();

    @Test
    public void jsonTamoIOvamoIPokvarenZapis() {
        Podesavanje p = Podesavanje.iz(new Podesavanje(kljuc, "10.66.1.7/32", "10.66.0.1", 1280,
                server, "vpn.x.example:51820", "0.0.0.0/0").uJson());
        assertEquals(kljuc, p.privatniKljuc);
        assertEquals("10.66.1.7/32", p.adresa);
        assertEquals(1280, p.mtu);
        assertEquals(server, p.serverKljuc);
        assertEquals("vpn.x.example:51820", p.endpoint);
        assertEquals("0.0.0.0/0", p.dozvoljeno);
        // With mtu removed from the JSON, iz falls back to 1380.
        assertEquals(1380, Podesavanje.iz(p.uJson().replace("\"mtu\":1280,", "")).mtu);
        // Missing fields, text that is not JSON, and a renamed required key all give null rather
        // than an exception.
        assertNull(Podesavanje.iz("{}"));
        assertNull(Podesavanje.iz("nije json"));
        assertNull(Podesavanje.iz(p.uJson().replace("\"dns\"", "\"dnz\"")));
    }

    @Test
    public void konfiguracijaSaIpv6IPraznimStavkama() throws Exception {
        // The blank items between the commas must be dropped, leaving one DNS server and two
        // allowed ranges.
        Podesavanje p = new Podesavanje(kljuc, "10.66.1.7/32", "10.66.0.1, ,", 1280,
                server, "vpn.x.example:51820", "0.0.0.0/0, ,::/0,");
        Config c = p.konfiguracija(null);
        assertEquals(Set.of(InetNetwork.parse("10.66.1.7/32"), InetNetwork.parse("fd66::1:7/128")),
                c.getInterface().getAddresses());
        assertEquals(1, c.getInterface().getDnsServers().size());
        assertEquals(1280, (int) c.getInterface().getMtu().get());
        Peer peer = c.getPeers().get(0);
        assertEquals(2, peer.getAllowedIps().size());
        assertEquals("vpn.x.example:51820", peer.getEndpoint().get().toString());
        // A non-null argument replaces the stored endpoint in the peer.
        assertEquals("127.0.0.1:51999", p.konfiguracija("127.0.0.1:51999").getPeers().get(0).getEndpoint().get().toString());

        Podesavanje samoIpv4 = new Podesavanje(kljuc, "10.66.1.7/32", "10.66.0.1", 1280,
                server, "vpn.x.example:51820", "0.0.0.0/0, ::/1");
        // ::/1 is not ::/0, and with it no IPv6 address is added, so only the IPv4 address
        // remains.
        assertEquals(1, samoIpv4.konfiguracija(null).getInterface().getAddresses().size());
    }
}
