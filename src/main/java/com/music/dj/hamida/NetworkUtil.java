/*
 * Returns true as soon as it finds any network interface that is up and is not loopback; a
 * SocketException while listing interfaces gives false. An interface being up only means it is
 * active, not that a remote host can be reached.
 */
package com.music.dj.hamida;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

// Network helpers
public class NetworkUtil {

    // Check whether a network interface other than loopback is up
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interface could be read
        }
        return false;
    }
}
