/*
 * Robolectric shadow of GoBackend: UP stores the config and tunnel and registers a connected fake
 * network with TRANSPORT_VPN, DOWN (through padni) removes it, and reset clears the static state
 * between tests.
 */
package rs.metoda.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;

import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Stand-in for the phone's WireGuard tunnel: GoBackend's native part (libwg-go) can't load on a
 * JVM. UP keeps the Config and brings up a network with TRANSPORT_VPN; DOWN takes it away.
 */
@Implements(value = GoBackend.class, isInAndroidSdk = false)
public class ShadowGoBackend {

    /** poslednja konfiguracija podignutog tunela */
    public static Config config;
    public static Tunnel.State stanje = Tunnel.State.DOWN;
    private static Tunnel tunel;
    private static Network mreza;

    private Context context;

    @Implementation
    protected void __constructor__(Context context) {
        this.context = context;
    }

    @Implementation
    protected Tunnel.State getState(Tunnel t) {
        // Returns the one shared state whatever tunnel is passed, whereas GoBackend reports DOWN
        // for any tunnel other than its current one.
        return stanje;
    }

    @Implementation
    protected Tunnel.State setState(Tunnel t, Tunnel.State s, Config c) throws Exception {
        if (s == Tunnel.State.TOGGLE) s = stanje == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (s == Tunnel.State.DOWN) {
            padni();
            return stanje;
        }
        if (VpnService.prepare(context) != null) {
            throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
        }
        config = c;
        tunel = t;
        stanje = Tunnel.State.UP;
        if (mreza == null) {
            mreza = ShadowNetwork.newInstance(51820);
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            shadowOf(cm()).addNetwork(mreza, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
            shadowOf(cm()).setNetworkCapabilities(mreza, caps);
        }
        t.onStateChange(stanje);
        return stanje;
    }

    /** tunel se gasi (i kad padne sam od sebe): VPN mreža nestaje, tunel javlja DOWN */
    public static void padni() {
        if (mreza != null) shadowOf(cm()).removeNetwork(mreza);
        mreza = null;
        stanje = Tunnel.State.DOWN;
        if (tunel != null) tunel.onStateChange(stanje);
    }

    private static ConnectivityManager cm() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    /** pre svakog testa: tunel je spušten, bez VPN mreže */
    public static void reset() {
        config = null;
        stanje = Tunnel.State.DOWN;
        tunel = null;
        mreza = null;
    }
}
