/*
 * Sets up the Android VPN interface from a WireGuardConfig and runs a WireGuardTunnel over its
 * file descriptor. connect builds and establishes the interface, then starts the tunnel; any
 * failure on the way runs disconnect, which stops the tunnel before closing the interface. connect
 * overwrites the held interface and tunnel without closing earlier ones, so a second connect needs
 * a disconnect first to release them.
 */
package com.pelvanor.app;

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class WireGuardManager {

    private static final String TAG = "WireGuardManager";
    private final Context context;
    private ParcelFileDescriptor vpnInterface;
    private WireGuardTunnel tunnel;

    public WireGuardManager(Context context) {
        this.context = context;
    }

    public boolean connect(VpnService vpnService, WireGuardConfig config) {
        try {
            VpnService.Builder builder = vpnService.new Builder();

            builder.setSession("VPN");
            builder.addAddress(config.assignedIp, 24);

            // A default route sends all IPv4 traffic into the interface; the tunnel's own sockets
            // leave it through VpnService.protect.
            builder.addRoute("0.0.0.0", 0);

            boolean dnsAdded = false;
            if (config.dns != null && !config.dns.isEmpty()) {
                String[] dnsServers = config.dns.split("[,;\\s]+");
                for (String dns : dnsServers) {
                    String trimmed = dns.trim();
                    if (!trimmed.isEmpty() && !trimmed.equals("10.8.0.1")) {
                        builder.addDnsServer(trimmed);
                        dnsAdded = true;
                    }
                }
            }
            // Runs when dns is null, empty or held only the skipped address.
            if (!dnsAdded) {
                builder.addDnsServer("8.8.8.8");
                builder.addDnsServer("1.1.1.1");
            }
            builder.setMtu(1360);
            builder.setBlocking(true);

            // establish returns null when the app is not prepared as a VPN or its consent was
            // revoked.
            vpnInterface = builder.establish();
            if (vpnInterface == null) {
                Log.e(TAG, "Failed to establish VPN interface");
                return false;
            }

            tunnel = new WireGuardTunnel(
                    vpnService,
                    vpnInterface.getFileDescriptor(),
                    config.clientPrivateKey,
                    config.serverPublicKey,
                    config.serverEndpoint,
                    config.serverPort,
                    config.assignedIp,
                    config.websocketEndpoint,
                    config.resolvedWsIp
            );
            tunnel.start();
            // start returns without waiting for a connection; running is false here only when UDP
            // setup failed or the WebSocket URL was rejected, as both paths call stop.
            if (!tunnel.isRunning()) {
                throw new IOException("Tunnel failed to start");
            }

            Log.i(TAG, "VPN tunnel established, assigned IP: " + config.assignedIp);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to connect VPN", e);
            // Releases whatever was created before the failure, so a failed connect leaves no
            // tunnel or open interface behind.
            disconnect();
            return false;
        }
    }

    /**
     * Each field is nulled after release, so repeated calls only log.
     */
    public void disconnect() {
        if (tunnel != null) {
            tunnel.stop();
            tunnel = null;
        }
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing VPN interface", e);
            }
            vpnInterface = null;
        }
        Log.i(TAG, "VPN tunnel disconnected");
    }

    public boolean isConnected() {
        return tunnel != null && tunnel.isRunning();
    }
}
