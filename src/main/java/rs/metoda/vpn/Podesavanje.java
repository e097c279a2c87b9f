/*
 * Converts one WireGuard profile between a JSON string and a wireguard-android Config. A
 * Podesavanje is built from seven values, and uJson writes them under the same keys that iz reads
 * back. konfiguracija turns the stored fields into one interface and one peer, adding allowed IPs,
 * DNS servers, the MTU and an IPv6 address when needed. Parse failures in iz become null, while
 * those in konfiguracija reach the caller.
 */
package rs.metoda.vpn;

import com.wireguard.config.Config;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Interface;
import com.wireguard.config.Peer;

import java.net.InetAddress;

import org.json.JSONObject;

/** Čist jezgro za jedan profil: u JSON, iz JSONa i u WireGuard config. */
final class Podesavanje {

    final String privatniKljuc, adresa, dns;
    final int mtu;
    /**
     * dns and dozvoljeno hold comma-separated lists that are split only in konfiguracija.
     */
    final String serverKljuc, endpoint, dozvoljeno;

    Podesavanje(String privatniKljuc, String adresa, String dns, int mtu,
                String serverKljuc, String endpoint, String dozvoljeno) {
        this.privatniKljuc = privatniKljuc;
        this.adresa = adresa;
        this.dns = dns;
        this.mtu = mtu;
        this.serverKljuc = serverKljuc;
        this.endpoint = endpoint;
        this.dozvoljeno = dozvoljeno;
    }

    /**
     * On a JSON error the result is "{}", and iz turns that into null because every required key
     * is missing.
     */
    String uJson() {
        try {
            return new JSONObject()
                    .put("privatniKljuc", privatniKljuc)
                    .put("adresa", adresa)
                    .put("dns", dns)
                    .put("mtu", mtu)
                    .put("serverKljuc", serverKljuc)
                    .put("endpoint", endpoint)
                    .put("dozvoljeno", dozvoljeno)
                    .toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Null text, malformed JSON or any missing string key gives null. Only mtu is optional and
     * defaults to 1380 when absent.
     */
    static Podesavanje iz(String tekst) {
        if (tekst == null) return null;
        try {
            JSONObject j = new JSONObject(tekst);
            return new Podesavanje(
                    j.getString("privatniKljuc"),
                    j.getString("adresa"),
                    j.getString("dns"),
                    j.optInt("mtu", 1380),
                    j.getString("serverKljuc"),
                    j.getString("endpoint"),
                    j.getString("dozvoljeno"));
        } catch (Exception e) {
            return null; // pokvaren zapis tretira se kao da ga nema
        }
    }

    /**
     * A non-null krajnjaTacka replaces the stored endpoint for this call only. Bad keys,
     * addresses, endpoint or octet numbers throw out of this method, and keepalive is fixed at 25
     * seconds.
     */
    Config konfiguracija(String krajnjaTacka) throws Exception {
        Interface.Builder interfejs = new Interface.Builder()
                .parsePrivateKey(privatniKljuc)
                .addAddress(InetNetwork.parse(adresa));

        Peer.Builder peer = new Peer.Builder()
                .parsePublicKey(serverKljuc)
                // Zadata krajnja tačka ima prednost nad sačuvanom.
                .parseEndpoint(krajnjaTacka == null ? endpoint : krajnjaTacka)
                .setPersistentKeepalive(25);

        boolean imaIpv6 = false;
        for (String c : dozvoljeno.split(",")) {
            String n = c.trim();
            if (n.isEmpty()) continue;
            peer.addAllowedIp(InetNetwork.parse(n));
            if (n.equals("::/0")) imaIpv6 = true;
        }

        // Kad se sav IPv6 saobraćaj šalje kroz tunel, poslednja dva okteta IPv4 adrese
        // preslikavaju se u ULA IPv6 adresu fd66::x:y.
        if (imaIpv6) {
            String[] okteti = adresa.split("/")[0].split("\\.");
            if (okteti.length == 4) {
                interfejs.addAddress(InetNetwork.parse(String.format("fd66::%x:%x/128",
                        Integer.parseInt(okteti[2]), Integer.parseInt(okteti[3]))));
            }
        }

        // Blank DNS entries are skipped here too. A name that is not a literal IP may need a
        // lookup in getByName.
        for (String unos : dns.split(",")) {
            String s = unos.trim();
            if (!s.isEmpty()) interfejs.addDnsServer(InetAddress.getByName(s));
        }
        interfejs.setMtu(mtu);

        return new Config.Builder()
                .setInterface(interfejs.build())
                .addPeer(peer.build())
                .build();
    }
}
