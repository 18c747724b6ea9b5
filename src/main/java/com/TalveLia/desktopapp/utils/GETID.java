/*
 * Builds a machine identifier from the computer name, the user name and the network interfaces'
 * hardware addresses. get settles the computer name first, derives the UUID from it, then appends
 * the macHex result and the name.
 */
package com.TalveLia.desktopapp.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Identifies this machine for the licence: "&lt;UUID&gt;/&lt;16 hex&gt;/&lt;computer name&gt;". The UUID is
 * name-based on computer and user name, the hex part is the lowest hardware (MAC) address.
 */
public class GETID {

    public static String get() {
        // When COMPUTERNAME is unset or empty the host name is used, and "unknown" when that
        // lookup throws.
        String computer = System.getenv("COMPUTERNAME");
        if (computer == null || computer.isEmpty()) {
            try {
                computer = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                computer = "unknown";
            }
        }
        // A name-based UUID, so the same computer and user give the same UUID on every run.
        UUID uuid = UUID.nameUUIDFromBytes((computer + "/" + System.getProperty("user.name")).getBytes(StandardCharsets.UTF_8));
        return uuid + "/" + macHex() + "/" + computer;
    }

    private static String macHex() {
        List<String> macs = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (!ni.isLoopback() && mac != null && mac.length > 0) {
                    StringBuilder hex = new StringBuilder();
                    for (byte b : mac) {
                        hex.append(String.format("%02X", b));
                    }
                    // Left-pads with zeros to 16 characters: a 6-byte address gives 12 hex digits,
                    // e.g. "A1B2C3D4E5F6" becomes "0000A1B2C3D4E5F6".
                    macs.add(String.format("%16s", hex).replace(' ', '0'));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The smallest string is taken, so the result does not depend on the order interfaces are
        // listed in.
        return macs.isEmpty() ? "0000000000000000" : Collections.min(macs);
    }
}
