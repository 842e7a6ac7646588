package de.solretec.teamversion.edge.common;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Addresses of this machine, for log fields.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * @param type "ip" for the local host address, "mac" for the hardware address of its network
     *     interface (as AA-BB-CC-DD-EE-FF)
     * @return the address, or null when the machine has none of that type
     */
    public static String getAddress(String type) throws UnknownHostException, SocketException {
        InetAddress localHost = InetAddress.getLocalHost();
        if ("ip".equalsIgnoreCase(type)) {
            return localHost.getHostAddress();
        }
        if (!"mac".equalsIgnoreCase(type)) {
            throw new IllegalArgumentException("Unknown address type: " + type);
        }
        byte[] mac = null;
        NetworkInterface localInterface = NetworkInterface.getByInetAddress(localHost);
        if (localInterface != null) {
            mac = localInterface.getHardwareAddress();
        }
        // The local host name may resolve to a loopback address, which has no hardware address;
        // then the first interface that is up and has one is taken.
        if (mac == null) {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback() && networkInterface.getHardwareAddress() != null) {
                    mac = networkInterface.getHardwareAddress();
                    break;
                }
            }
        }
        if (mac == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            sb.append(String.format("%02X%s", mac[i], i < mac.length - 1 ? "-" : ""));
        }
        return sb.toString();
    }
}
