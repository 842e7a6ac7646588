/*
 * Finds a hardware address of this machine and formats it as hex pairs joined by hyphens. It first
 * tries the interface bound to the local host address. If that has no address, it takes the first
 * running, non-loopback interface that has one.
 */
package de.solretec.teamversion.edge.common;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HexFormat;

/**
 * Addresses of this machine, for log fields.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * @param type "mac" for the hardware address of the local host's network interface (as
     *     AA-BB-CC-DD-EE-FF)
     * @return the address, or null when the machine has none
     */
    public static String getAddress(String type) throws UnknownHostException, SocketException {
        // Only "mac" is accepted, in any letter case; any other type, including null, throws
        // IllegalArgumentException.
        if (!"mac".equalsIgnoreCase(type)) {
            throw new IllegalArgumentException("Unknown address type: " + type);
        }
        byte[] mac = null;
        // getLocalHost throws UnknownHostException when the host name cannot be resolved; that
        // exception goes to the caller unchanged.
        NetworkInterface localInterface = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
        if (localInterface != null) {
            mac = localInterface.getHardwareAddress();
        }
        // The local host name may resolve to a loopback address, which has no hardware address;
        // then the first interface that is up and has one is taken.
        if (mac == null) {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Interfaces are checked in the order the platform lists them, so which one wins
                // depends on that order.
                if (networkInterface.isUp() && !networkInterface.isLoopback() && networkInterface.getHardwareAddress() != null) {
                    mac = networkInterface.getHardwareAddress();
                    break;
                }
            }
        }
        // Each byte becomes two uppercase hex digits joined by hyphens; for example, the bytes
        // 0x0a and 0xff give 0A-FF.
        return mac == null ? null : HexFormat.ofDelimiter("-").withUpperCase().formatHex(mac);
    }
}
