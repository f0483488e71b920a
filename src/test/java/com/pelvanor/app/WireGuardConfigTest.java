/*
 * Checks the wg-quick text that WireGuardConfig.toWgQuickConfig() builds from its fields.
 */
package com.pelvanor.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WireGuardConfigTest {

    @Test
    public void exportsWgQuickText() {
        WireGuardConfig config = new WireGuardConfig();
        config.clientPrivateKey = "cPriv=";
        config.assignedIp = "10.8.0.7";
        config.dns = "9.9.9.9";
        config.serverPublicKey = "sPub=";
        config.serverEndpoint = "vpn.example.org";
        config.serverPort = 51820;
        config.allowedIPs = "0.0.0.0/0";

        // Field values are copied verbatim; the address gains a /24 suffix, host and port are
        // joined with a colon, PersistentKeepalive 25 appears with no field set, every line ends
        // in \n and a blank line separates the two sections.
        assertEquals("[Interface]\n"
                + "PrivateKey = cPriv=\n"
                + "Address = 10.8.0.7/24\n"
                + "DNS = 9.9.9.9\n"
                + "\n"
                + "[Peer]\n"
                + "PublicKey = sPub=\n"
                + "Endpoint = vpn.example.org:51820\n"
                + "AllowedIPs = 0.0.0.0/0\n"
                + "PersistentKeepalive = 25\n", config.toWgQuickConfig());
    }
}
