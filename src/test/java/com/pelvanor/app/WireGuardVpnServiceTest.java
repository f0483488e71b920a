/*
 * Runs WireGuardVpnService under Robolectric against a local TunnelServer, over WebSocket and over
 * UDP. Each test starts the service through a ServiceController with a config in the intent, then
 * checks what the shadowed VpnService.Builder recorded and moves bytes between the builder's
 * appsSide socket and the server. Frames on the wire are the plain packet XORed with KEY, so the
 * test XORs in both directions. tearDown destroys the last service started and closes the server.
 */
package com.pelvanor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelvanor.stubs.ShadowProtectingVpnService;
import com.pelvanor.stubs.ShadowVpnServiceBuilder;
import com.pelvanor.stubs.TunnelServer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The builder shadow records settings and makes establish() return one end of a loopback TCP pair;
 * the other shadow lets protect(DatagramSocket) return true.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowProtectingVpnService.class})
public class WireGuardVpnServiceTest {

    private static final byte[] KEY = "PelvaNorSecretKey".getBytes();
    // The first frame the server must see after each connect or reconnect, and again on an idle
    // UDP link.
    private static final byte[] KEEPALIVE = {0x45, 0, 0, 0x14, 0, 0, 0, 0, 0x40, 0, 0, 0, 10, 8, 0, 7, 10, 8, 0, 1};

    // Created per test instance, and its constructor throws IOException, which is why the test
    // constructor declares throws Exception.
    private final TunnelServer server = new TunnelServer();
    private ServiceController<WireGuardVpnService> controller;

    public WireGuardVpnServiceTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        server.close();
    }

    private static WireGuardConfig config(String assignedIp, String dns) {
        WireGuardConfig config = new WireGuardConfig();
        config.assignedIp = assignedIp;
        config.dns = dns;
        config.serverEndpoint = "127.0.0.1";
        // An empty websocketEndpoint is what the UDP test leaves in place; the WebSocket test
        // overwrites it.
        config.websocketEndpoint = "";
        return config;
    }

    private WireGuardVpnService start(WireGuardConfig config) {
        Intent intent = new Intent().putExtra(WireGuardVpnService.EXTRA_CONFIG, config);
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and
        // startId 1, both synchronously; the controller is kept for tearDown.
        controller = Robolectric.buildService(WireGuardVpnService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private static byte[] xor(byte[] data) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return result;
    }

    private byte[] serverReceives() throws InterruptedException {
        byte[] frame = server.received.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing reached the server", frame);
        // XOR with the same repeating key is its own inverse, so this recovers the plain packet.
        return xor(frame);
    }

    /** A packet from the apps reaches the server, and one from the server reaches the apps. */
    private void packetsBothWays(ShadowVpnServiceBuilder vpn, byte[] packet) throws Exception {
        OutputStream apps = vpn.appsSide.getOutputStream();
        apps.write(packet);
        assertArrayEquals(packet, serverReceives());
        // copyOf pads with zeros, so the reply is the packet plus three zero bytes, e.g. 24 bytes
        // of "first packet from an app" become 27.
        byte[] reply = Arrays.copyOf(packet, packet.length + 3);
        server.send(xor(reply));
        // Without a timeout, readFully would block forever if the reply never arrived.
        vpn.appsSide.setSoTimeout(10_000);
        byte[] read = new byte[reply.length];
        new DataInputStream(vpn.appsSide.getInputStream()).readFully(read);
        assertArrayEquals(reply, read);
    }

    @Test
    public void startsOverWebSocketReconnectsAndStops() throws Exception {
        WireGuardConfig config = config("10.8.0.7", "10.8.0.1, 9.9.9.9");
        config.websocketEndpoint = "ws://tunnel.invalid:" + server.webSocketPort() + "/";
        // A .invalid host never resolves, so the connection can only succeed through resolvedWsIp.
        config.resolvedWsIp = "127.0.0.1";
        WireGuardVpnService service = start(config);

        ShadowVpnServiceBuilder vpn = ShadowVpnServiceBuilder.last;
        assertEquals(List.of("10.8.0.7/24"), vpn.addresses);
        assertEquals(List.of("0.0.0.0/0"), vpn.routes);
        assertEquals(List.of("9.9.9.9"), vpn.dnsServers);
        assertEquals(1360, vpn.mtu);
        assertTrue(vpn.blocking);
        assertArrayEquals(KEEPALIVE, serverReceives());
        assertTrue(service.manager.isConnected());

        packetsBothWays(vpn, "first packet from an app".getBytes());
        packetsBothWays(vpn, "second packet".getBytes());

        // Removes the first connection's entry, so the poll after the close can only see a new
        // WebSocket.
        server.opened.take();
        // Closing from the server side must make the service open a new WebSocket and send
        // KEEPALIVE again.
        server.closeWebSocket(1001);
        assertNotNull("no new WebSocket", server.opened.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(KEEPALIVE, serverReceives());
        packetsBothWays(vpn, "a packet after the reconnect".getBytes());

        // Clears earlier close codes so the poll below sees the code sent when the service is
        // destroyed.
        server.closeCodes.clear();
        controller.destroy();
        assertEquals(Integer.valueOf(1000), server.closeCodes.poll(10, TimeUnit.SECONDS));
        // End of stream on appsSide shows the tunnel end of the pair was closed.
        assertEquals("interface not closed", -1, vpn.appsSide.getInputStream().read());
        assertFalse(service.manager.isConnected());
    }

    @Test
    public void startsOverUdpWithDefaultDns() throws Exception {
        WireGuardConfig config = config("10.8.0.7", "10.8.0.1");
        // No WebSocket endpoint is set, so the service must reach the server over UDP at this
        // port.
        config.serverPort = server.udpPort();
        start(config);

        ShadowVpnServiceBuilder vpn = ShadowVpnServiceBuilder.last;
        assertEquals(List.of("8.8.8.8", "1.1.1.1"), vpn.dnsServers);
        assertArrayEquals(KEEPALIVE, serverReceives());
        packetsBothWays(vpn, "a packet over udp".getBytes());
        // No traffic follows the exchange, and serverReceives waits up to 10 s for the next
        // keepalive.
        assertArrayEquals("keepalive after 5 s without a datagram", KEEPALIVE, serverReceives());
    }

    @Test
    public void stopsItselfWhenTheConfigCannotBeUsed() {
        // A null assignedIp must make connect fail, so the service stops itself and stays
        // disconnected.
        WireGuardVpnService service = start(config(null, ""));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(service.manager.isConnected());

        WireGuardConfig badWebSocket = config("10.8.0.7", "");
        badWebSocket.websocketEndpoint = "not a url";
        assertTrue("bad WebSocket endpoint", shadowOf(start(badWebSocket)).isStoppedBySelf());

        WireGuardConfig badUdp = config("10.8.0.7", "");
        badUdp.serverEndpoint = "tunnel.invalid";
        // tunnel.invalid cannot be resolved, so the UDP connect must fail.
        assertTrue("unknown UDP host", shadowOf(start(badUdp)).isStoppedBySelf());
    }
}
