/*
 * Builds the read-only, ordered list of endpoint pairs to try for a route. LAN candidates come
 * first, and each is kept only if both its main and input hosts are numeric addresses inside the
 * subnet of an up, non-loopback local interface. The route's own main/input pair always comes
 * last. onLink filters each host against the live interface table, sameSubnet does the bitwise
 * prefix match, and pairs already present by equals are skipped.
 */
package com.dalratec.overmobile.client.internal;

import com.dalratec.overmobile.runtime.OverviewClientEndpointPair;
import com.dalratec.overmobile.runtime.OverviewClientRoute;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class LanEndpointPolicy {
    private LanEndpointPolicy() {
    }

    static List<OverviewClientEndpointPair> connectionPlan(OverviewClientRoute route) {
        List<OverviewClientEndpointPair> result = new ArrayList<>();
        for (OverviewClientEndpointPair candidate : route.getLanCandidates()) {
            if (onLink(candidate.getMainEndpoint().getHost())
                    && onLink(candidate.getInputEndpoint().getHost())
                    && !result.contains(candidate)) {
                result.add(candidate);
            }
        }
        // The route's own pair is appended after all accepted LAN candidates, so it is tried last,
        // unless an equal pair was already accepted.
        OverviewClientEndpointPair relay = new OverviewClientEndpointPair(
                route.getMainEndpoint(),
                route.getInputEndpoint());
        if (!result.contains(relay)) {
            result.add(relay);
        }
        return Collections.unmodifiableList(result);
    }

    private static boolean onLink(String host) {
        // Only strings made entirely of digits and dots, or of hex digits and colons, reach
        // getByName; any other host name, and null, counts as off-link.
        if (host == null || (!host.matches("[0-9.]+") && !host.matches("[0-9a-fA-F:]+"))) {
            return false;
        }
        try {
            InetAddress target = InetAddress.getByName(host);
            // Wildcard, loopback, multicast and link-local targets are never treated as on-link,
            // even when a local interface shares their prefix.
            if (target.isAnyLocalAddress() || target.isLoopbackAddress()
                    || target.isMulticastAddress() || target.isLinkLocalAddress()) {
                return false;
            }
            // Any exception from address parsing or interface enumeration falls through to the
            // final return false.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress link : network.getInterfaceAddresses()) {
                    if (sameSubnet(
                            link.getAddress().getAddress(),
                            link.getNetworkPrefixLength(),
                            target.getAddress())) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Compares the first prefix bits of two raw addresses a byte at a time. Different lengths
     * (IPv4 against IPv6) and any prefix outside 1..bits give false. Example: with prefix 20 over
     * IPv4, bytes 0 and 1 use mask 255, byte 2 uses min(4,8)=4, so mask (255<<4)&255 = 240, and
     * the loop ends once prefix reaches 0.
     */
    static boolean sameSubnet(byte[] source, int prefix, byte[] target) {
        if (source.length != target.length || prefix <= 0 || prefix > source.length * 8) {
            return false;
        }
        for (int index = 0; index < source.length && prefix > 0; index++) {
            int current = Math.min(prefix, 8);
            int mask = (255 << (8 - current)) & 255;
            if ((source[index] & mask) != (target[index] & mask)) {
                return false;
            }
            prefix -= current;
        }
        return true;
    }
}
