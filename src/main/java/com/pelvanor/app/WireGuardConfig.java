/*
 * Serializable holder of a client's tunnel settings, filled field by field by its users and
 * rendered as wg-quick style text by toWgQuickConfig.
 */
package com.pelvanor.app;

import java.io.Serializable;

public class WireGuardConfig implements Serializable {
    public String clientPrivateKey;
    public String clientPublicKey;
    public String assignedIp;
    public String serverPublicKey;
    public String serverEndpoint;
    public int serverPort;
    public String dns;
    public String allowedIPs;
    public String resolvedWsIp;
    public String websocketEndpoint;

    /**
     * The address prefix is fixed at /24 and the keepalive at 25 seconds; because fields are
     * joined by string concatenation, any null field appears as the text null.
     */
    public String toWgQuickConfig() {
        return "[Interface]\n"
                + "PrivateKey = " + clientPrivateKey + "\n"
                + "Address = " + assignedIp + "/24\n"
                + "DNS = " + dns + "\n"
                + "\n"
                + "[Peer]\n"
                + "PublicKey = " + serverPublicKey + "\n"
                + "Endpoint = " + serverEndpoint + ":" + serverPort + "\n"
                + "AllowedIPs = " + allowedIPs + "\n"
                + "PersistentKeepalive = 25\n";
    }
}
