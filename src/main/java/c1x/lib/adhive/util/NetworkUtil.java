/*
 * Answers two connectivity questions: whether the active network is connected, and which local
 * address the device has. The address is found by walking the device's network interfaces in the
 * order the system lists them.
 */
package c1x.lib.adhive.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtil {

    private final ConnectivityManager connectivityManager;

    public NetworkUtil(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isNetworkAvailable() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, which counts as unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The first address of the device that is not a loopback one, or "" where there is none.
     */
    public String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // With useIPv4 set to true, the first IPv4 address is taken; with false, the
                    // first non-IPv4 address is taken, which in practice is IPv6. Loopback
                    // addresses are always skipped.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        // An IPv6 address loses its zone suffix.
                        return address.getHostAddress().split("%")[0];
                    }
                }
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is printed and falls through to the empty result.
            e.printStackTrace();
        }
        return "";
    }
}
