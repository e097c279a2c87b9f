/*
 * Opens the URL over the default route and ignores this Network, whereas Android's
 * Network.openConnection binds the connection to that network.
 */
package rs.metoda.vpn;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Stand-in for the phone's VPN network routing: Network#openConnection can't route on a JVM, so
 * the connection is opened directly.
 */
@Implements(Network.class)
public class ShadowVpnMreza extends ShadowNetwork {

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
