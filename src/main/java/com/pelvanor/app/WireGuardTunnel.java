/*
 * Carries IP packets between an Android VPN TUN descriptor and a remote server, over a WebSocket
 * when an endpoint is given and over plain UDP otherwise. start picks the transport once; a reader
 * thread takes TUN packets, XORs them with XOR_KEY and sends them, while inbound data is XORed
 * back and written to the TUN. running is shared by all threads and callbacks and is cleared only
 * by stop, which every loop and retry path checks. The WebSocket path rebuilds its client, socket
 * and reader on each reconnect, serialized by the reconnecting flag.
 */
package com.pelvanor.app;

import android.net.VpnService;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WireGuardTunnel {

    private static final String TAG = "WireGuardTunnel";

    /**
     * Used only to protect sockets so their traffic bypasses the VPN; when null, protection is
     * skipped.
     */
    private final VpnService vpnService;
    private final FileDescriptor tunFd;
    private final AtomicBoolean running = new AtomicBoolean(false);

    // Track if we're mid-reconnect to prevent duplicate reconnect chains
    private final AtomicBoolean reconnecting = new AtomicBoolean(false);

    // WebSocket tunnel fields
    private volatile WebSocket ws; // volatile for cross-thread visibility after swap
    /**
     * Created on the first WebSocket start and kept across reconnects, so each new listener writes
     * through the same stream; stop closes it and sets it to null.
     */
    private FileOutputStream tunOut;

    // UDP tunnel fields (fallback if websocket not available)
    private DatagramSocket udpSocket;
    /**
     * Outbound thread of the active transport, replaced on each WebSocket reconnect; the UDP path
     * adds writerThread for the inbound direction.
     */
    private Thread readerThread;
    private Thread writerThread;
    private final String serverHost;
    private final int serverPort;
    private final String assignedIp;
    private final String websocketEndpoint;
    /**
     * Optional address returned by the custom Dns for the WebSocket host instead of a system
     * lookup.
     */
    private final String resolvedWsIp;
    
    // OkHttpClient for the WebSocket tunnel, replaced and shut down on reconnect
    private OkHttpClient httpClient;

    // Static XOR key used to obfuscate tunnelled packets
    private static final byte[] XOR_KEY = "PelvaNorSecretKey".getBytes();

    public WireGuardTunnel(VpnService vpnService, FileDescriptor tunFd,
                           String clientPrivateKey, String serverPublicKey,
                           String serverHost, int serverPort,
                           String assignedIp, String websocketEndpoint,
                           String resolvedWsIp) {
        this.vpnService = vpnService;
        this.tunFd = tunFd;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.assignedIp = assignedIp;
        this.websocketEndpoint = websocketEndpoint;
        this.resolvedWsIp = resolvedWsIp;
    }

    public void start() {
        // getAndSet makes a call on a running tunnel return at once, so two calls never launch two
        // transports.
        if (running.getAndSet(true)) return;

        // An empty or null websocketEndpoint selects UDP to serverHost and serverPort; the
        // WebSocket path does not use those two.
        if (websocketEndpoint != null && !websocketEndpoint.isEmpty()) {
            startWebSocketTunnel();
        } else {
            startUdpTunnel();
        }
    }

    /**
     * Cap for the doubling delay: from 1000 it goes 2000, 4000, 8000, 16000, then 32000 is cut to
     * 30000 and stays there.
     */
    private static final int MAX_BACKOFF_MS = 30_000; // Cap at 30 seconds

    private void startWebSocketTunnel() {
        startWebSocketTunnel(1000);
    }

    /**
     * Entered from start, from the listener's failure and close callbacks and from its own catch
     * block, each time after already sleeping; retryDelayMs is only the base for computing the
     * next delay.
     */
    private void startWebSocketTunnel(long retryDelayMs) {
        // Pending retries end here once stop has run.
        if (!running.get()) {
            return;
        }
        
        // Prevent duplicate reconnect attempts — only one reconnect chain at a time
        if (!reconnecting.compareAndSet(false, true)) {
            Log.w(TAG, "Reconnect already in progress, skipping duplicate attempt");
            return;
        }

        // reconnecting stays true until onOpen, onFailure, onClosed or the catch block clears it;
        // calls arriving meanwhile return above.
        try {
            Log.i(TAG, "Starting WebSocket tunnel to " + websocketEndpoint + " (delay=" + retryDelayMs + "ms)");

            // Stop old reader thread
            if (readerThread != null && readerThread.isAlive()) {
                Log.d(TAG, "Interrupting old reader thread");
                readerThread.interrupt();
                // Waits at most 500 ms and then continues whether or not the old reader has ended;
                // its loop checks the interrupt flag between reads.
                try { readerThread.join(500); } catch (InterruptedException ignored) {}
            }
            
            // Close old WebSocket (local ref avoids null race)
            WebSocket oldWs = ws;
            // Cleared before closing so the reader, which rereads ws for each packet, drops
            // packets instead of sending on the closing socket.
            ws = null;
            if (oldWs != null) {
                Log.d(TAG, "Closing old WebSocket");
                try { oldWs.close(1000, "Reconnecting"); } catch (Exception ignored) {}
            }

            // Shutdown old OkHttpClient to free connections/threads
            if (httpClient != null) {
                Log.d(TAG, "Shutting down old OkHttpClient");
                try {
                    // Shutting down the dispatcher's executor lets its threads finish; the old
                    // client is then replaced below.
                    httpClient.dispatcher().executorService().shutdown();
                } catch (Exception ignored) {}
            }

            // Keep the output stream open
            if (tunOut == null) {
                Log.d(TAG, "Creating TUN output stream");
                // Wraps the TUN descriptor directly, so inbound writes here and the reader
                // thread's reads use the same interface.
                tunOut = new FileOutputStream(tunFd);
            }

            // Create protected socket factory to prevent VPN routing loop
            httpClient = new OkHttpClient.Builder()
                    .socketFactory(new ProtectedSocketFactory(vpnService))
                    .dns(new Dns() {
                        @Override
                        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                            // Overrides only when resolvedWsIp is set and the requested hostname
                            // equals the endpoint's host ignoring case, returning that one
                            // address.
                            if (resolvedWsIp != null && !resolvedWsIp.isEmpty()) {
                                try {
                                    URI uri = new URI(websocketEndpoint);
                                    String wsHost = uri.getHost();
                                    if (wsHost != null && hostname.equalsIgnoreCase(wsHost)) {
                                        Log.i(TAG, "DNS lookup override: " + hostname + " -> " + resolvedWsIp);
                                        return Collections.singletonList(InetAddress.getByName(resolvedWsIp));
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                            // An unset resolvedWsIp, a host mismatch or a URI parse error all fall
                            // through to the system resolver.
                            return Dns.SYSTEM.lookup(hostname);
                        }
                    })
                    .pingInterval(20, TimeUnit.SECONDS)
                    .readTimeout(0, TimeUnit.SECONDS)
                    .build();

            // Request.Builder.url throws IllegalArgumentException for a string that is not an
            // http, https, ws or wss URL, which the catch below treats as final.
            Request request = new Request.Builder().url(websocketEndpoint).build();
            
            Log.d(TAG, "Creating new WebSocket instance");
            // newWebSocket returns at once and connects in the background; callbacks run on OkHttp
            // threads, so any reconnect they start, with its sleep, runs there.
            ws = httpClient.newWebSocket(request, new WebSocketListener() {
                // Per-connection flag: after a successful open, a later failure restarts backoff
                // from 1000 instead of growing this attempt's delay.
                private boolean opened;

                @Override
                public void onOpen(WebSocket w, Response r) {
                    Log.i(TAG, "WebSocket tunnel opened successfully! Response code: " + r.code());
                    // Releasing the flag here lets a later failure or close start a new reconnect
                    // chain.
                    reconnecting.set(false);
                    opened = true;
                    // Send initial keepalive to confirm connection
                    sendWebSocketKeepalive();
                }

                // Only binary frames are handled; text frames reach the inherited
                // onMessage(String), which does nothing.
                @Override
                public void onMessage(WebSocket w, ByteString bytes) {
                    Log.d(TAG, "Received message from WebSocket, length: " + bytes.size());
                    if (!running.get()) return;
                    
                    byte[] encrypted = bytes.toByteArray();
                    // XOR is its own inverse, so the xorCrypt used outbound restores the packet;
                    // each message is written to the TUN as one packet.
                    byte[] decrypted = xorCrypt(encrypted);
                    try {
                        if (tunOut != null) {
                            tunOut.write(decrypted);
                            Log.d(TAG, "Wrote " + decrypted.length + " bytes to TUN");
                        }
                    } catch (Exception e) {
                        // A failed write drops that one packet and keeps the connection.
                        Log.e(TAG, "WebSocket write to TUN error", e);
                    }
                }

                @Override
                public void onFailure(WebSocket w, Throwable t, Response r) {
                    Log.e(TAG, "WebSocket tunnel failure: " + t.getMessage());
                    if (r != null) {
                        Log.e(TAG, "Response: " + r.toString());
                    }
                    // Released before retrying so the call below passes its compareAndSet.
                    reconnecting.set(false);
                    if (running.get()) {
                        // Exponential backoff reconnect, starting short again after a connection that opened
                        long nextDelay = Math.min((opened ? 1000 : retryDelayMs) * 2, MAX_BACKOFF_MS);
                        // Example: attempts that never open retry after 2000, 4000, 8000, 16000,
                        // then 30000 ms; a connection that had opened retries after 2000 whatever
                        // its base was.
                        Log.i(TAG, "Reconnecting WebSocket in " + nextDelay + "ms...");
                        try {
                            // Blocks the OkHttp thread that delivered this callback for the whole
                            // delay.
                            Thread.sleep(nextDelay);
                        } catch (InterruptedException ignored) {
                        }
                        startWebSocketTunnel(nextDelay);
                    }
                }

                @Override
                public void onClosing(WebSocket w, int code, String reason) {
                    // Answer the server's close so that onClosed runs
                    w.close(1000, null);
                }

                @Override
                public void onClosed(WebSocket w, int code, String reason) {
                    Log.i(TAG, "WebSocket tunnel closed (code=" + code + "): " + reason);
                    // Released so the restart below is not taken for a duplicate.
                    reconnecting.set(false);
                    // While running, a close always leads to a reconnect: codes other than 1000
                    // wait 2000 ms and pass 2000 on, code 1000 waits and passes 1000.
                    if (!running.get()) return;
                    
                    // Check if this was an abnormal closure (the server closing on us)
                    if (code != 1000) {
                        Log.i(TAG, "Server closed connection unexpectedly, reconnecting...");
                        try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
                        startWebSocketTunnel(2000);
                    } else {
                        // Normal close (code 1000) - still reconnect
                        try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
                        startWebSocketTunnel(1000);
                    }
                }
            });

            // Start reader from TUN
            readerThread = new Thread(this::readFromTunToWebSocket, "wg-ws-reader");
            // Daemon, so a reader still blocked on the TUN does not keep the process alive; it
            // starts before the socket has opened.
            readerThread.setDaemon(true);
            readerThread.start();

        } catch (Exception e) {
            // Reached for errors while building the client or request; network errors arrive in
            // onFailure instead.
            Log.e(TAG, "Failed to start WebSocket tunnel", e);
            reconnecting.set(false);
            if (e instanceof IllegalArgumentException) {
                // stop clears running, so the retry just below is skipped and isRunning reports
                // false to the caller.
                stop(); // An endpoint that is no URL never connects
            }
            if (running.get()) {
                // Retry with exponential backoff
                long nextDelay = Math.min(retryDelayMs * 2, MAX_BACKOFF_MS);
                // This retry recurses on the current thread, so a start call does not return until
                // an attempt builds its socket or stop runs.
                try { Thread.sleep(nextDelay); } catch (InterruptedException ignored) {}
                startWebSocketTunnel(nextDelay);
            }
        }
    }

    /**
     * One DatagramSocket serves both directions; any failure here, such as an unresolvable
     * serverHost, calls stop so running is false when start returns.
     */
    private void startUdpTunnel() {
        try {
            Log.i(TAG, "Starting UDP tunnel to " + serverHost + ":" + serverPort);

            udpSocket = new DatagramSocket();
            
            // Protect socket from VPN routing loop
            if (vpnService != null) {
                vpnService.protect(udpSocket);
            }
            
            // The 5 s timeout wakes readFromUdpToTun when nothing arrives so it can send a
            // keepalive; with no timeout receive would block indefinitely.
            udpSocket.setSoTimeout(5000);

            // Resolved once; both threads keep this address.
            InetAddress serverAddr = InetAddress.getByName(serverHost);

            readerThread = new Thread(() -> readFromTunToUdp(serverAddr), "wg-tun-reader");
            // Named for its UDP reads, this is the thread that writes into the TUN.
            writerThread = new Thread(() -> readFromUdpToTun(serverAddr), "wg-udp-reader");

            readerThread.setDaemon(true);
            writerThread.setDaemon(true);

            // Send initial keepalive to punch through NAT
            sendUdpKeepalive(serverAddr);

            // The keepalive goes out before either thread starts, so the NAT mapping is attempted
            // before any traffic.
            writerThread.start();
            readerThread.start();

            Log.i(TAG, "Custom UDP tunnel started to " + serverHost + ":" + serverPort);

        } catch (Exception e) {
            Log.e(TAG, "Failed to start UDP tunnel", e);
            stop();
        }
    }

    /**
     * running is cleared first so callbacks and loops woken by the closes below neither reconnect
     * nor log errors.
     */
    public void stop() {
        running.set(false);
        
        // Close WebSocket (local ref avoids null race)
        WebSocket oldWs = ws;
        ws = null;
        if (oldWs != null) {
            try { oldWs.close(1000, "Normal closure"); } catch (Exception ignored) {}
        }
        
        // Shutdown OkHttpClient to clean up threads
        if (httpClient != null) {
            try {
                httpClient.dispatcher().executorService().shutdown();
            } catch (Exception ignored) {}
            httpClient = null;
        }
        
        // Close TUN output stream
        if (tunOut != null) {
            try {
                // Only the WebSocket path uses this stream; the UDP writer opens its own.
                tunOut.close();
            } catch (Exception ignored) {
            }
            tunOut = null;
        }
        
        // Close UDP socket
        if (udpSocket != null && !udpSocket.isClosed()) {
            // Closing makes a blocked receive or send throw, ending both UDP threads without
            // logging since running is already false.
            udpSocket.close();
        }
        
        // Interrupt threads
        if (readerThread != null) {
            // Interrupting sets the flag the loops check between packets; a thread blocked in a
            // TUN read sees it only after that read returns.
            readerThread.interrupt();
        }
        if (writerThread != null) {
            writerThread.interrupt();
        }

        Log.i(TAG, "Custom tunnel stopped");
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Input byte i is XORed with key byte i modulo the key length, so the key restarts with each
     * packet and applying it twice gives back the input; empty input yields an empty array.
     */
    private byte[] xorCrypt(byte[] data) {
        byte[] result = new byte[data.length];
        int keyLen = XOR_KEY.length;
        for (int i = 0; i < data.length; i++) {
            result[i] = (byte) (data[i] ^ XOR_KEY[i % keyLen]);
        }
        return result;
    }

    private void readFromTunToWebSocket() {
        // 65535 bytes holds the largest IPv4 packet, and a TUN read returns one packet.
        byte[] buffer = new byte[65535];
        try (FileInputStream tun = new FileInputStream(tunFd)) {
            while (running.get() && !Thread.currentThread().isInterrupted()) {
                int n = tun.read(buffer);
                // A zero or negative count is skipped and the loop reads again.
                if (n <= 0) continue;

                // Copied because the next read reuses buffer.
                byte[] packet = Arrays.copyOf(buffer, n);
                byte[] encrypted = xorCrypt(packet);
                
                // Packets read while no socket is set, for example during a reconnect, are
                // dropped.
                if (ws != null) {
                    ws.send(ByteString.of(encrypted));
                }
            }
        } catch (Exception e) {
            // After stop, errors caused by closing are expected and not logged.
            if (running.get()) {
                Log.e(TAG, "TUN-to-WS read error", e);
            }
        }
    }

    /**
     * Each TUN packet becomes one XORed datagram to serverAddr and serverPort on the shared
     * udpSocket.
     */
    private void readFromTunToUdp(InetAddress serverAddr) {
        byte[] buffer = new byte[65535];
        try (FileInputStream tun = new FileInputStream(tunFd)) {
            while (running.get() && !Thread.currentThread().isInterrupted()) {
                int n = tun.read(buffer);
                if (n <= 0) continue;

                byte[] packet = Arrays.copyOf(buffer, n);
                byte[] encrypted = xorCrypt(packet);
                DatagramPacket dp = new DatagramPacket(encrypted, encrypted.length, serverAddr, serverPort);
                udpSocket.send(dp);
            }
        } catch (Exception e) {
            if (running.get()) {
                Log.e(TAG, "TUN-to-UDP read error", e);
            }
        }
    }

    private void readFromUdpToTun(InetAddress serverAddr) {
        byte[] buffer = new byte[65535];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

        try (FileOutputStream tun = new FileOutputStream(tunFd)) {
            while (running.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    udpSocket.receive(packet);
                    // getLength gives the size of the datagram just received, so only its bytes
                    // are copied from the shared buffer.
                    byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                    byte[] decrypted = xorCrypt(data);
                    tun.write(decrypted);
                } catch (SocketTimeoutException e) {
                    // Send periodic keepalive to maintain NAT mapping
                    sendUdpKeepalive(serverAddr);
                }
            }
        } catch (Exception e) {
            if (running.get()) {
                Log.e(TAG, "UDP-to-TUN read error", e);
            }
        }
    }

    private void sendWebSocketKeepalive() {
        try {
            byte[] keepalive = makeKeepalivePacket();
            byte[] encrypted = xorCrypt(keepalive);
            // ws may be null if a reconnect or stop ran since onOpen; then nothing is sent.
            if (ws != null) {
                ws.send(ByteString.of(encrypted));
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to send WS keepalive", e);
        }
    }

    /**
     * Called at UDP start and after each 5 s receive timeout; errors, including a malformed
     * assignedIp, are logged without stopping the tunnel.
     */
    private void sendUdpKeepalive(InetAddress serverAddr) {
        try {
            byte[] keepalive = makeKeepalivePacket();
            byte[] encrypted = xorCrypt(keepalive);
            DatagramPacket dp = new DatagramPacket(encrypted, encrypted.length, serverAddr, serverPort);
            udpSocket.send(dp);
        } catch (Exception e) {
            Log.w(TAG, "Failed to send UDP keepalive", e);
        }
    }

    /**
     * Identification, flags, offset and the checksum bytes stay zero.
     */
    private byte[] makeKeepalivePacket() {
        // Bare 20-byte IPv4 header used as a keepalive
        byte[] pkt = new byte[20];
        pkt[0] = 0x45; // IPv4, IHL=5
        pkt[2] = 0x00; pkt[3] = 0x14; // Total length = 20
        pkt[8] = 0x40; // TTL=64
        pkt[9] = 0x00; // Protocol=0

        // Source IP
        String[] parts = assignedIp.trim().split("\\.");
        pkt[12] = (byte) Integer.parseInt(parts[0]);
        pkt[13] = (byte) Integer.parseInt(parts[1]);
        pkt[14] = (byte) Integer.parseInt(parts[2]);
        pkt[15] = (byte) Integer.parseInt(parts[3]);

        // Dest IP: 10.8.0.1
        pkt[16] = 0x0A;
        pkt[17] = 0x08;
        pkt[18] = 0x00;
        pkt[19] = 0x01;

        return pkt;
    }
    
    /**
     * Wraps the default factory so each socket it returns has been passed to VpnService.protect;
     * with a null service sockets are returned unprotected.
     */
    private static class ProtectedSocketFactory extends SocketFactory {
        /**
         * Each overload creates the socket here first; the host-and-port overloads get it back
         * already connected.
         */
        private final SocketFactory delegate = SocketFactory.getDefault();
        private final VpnService vpnService;

        public ProtectedSocketFactory(VpnService vpnService) {
            this.vpnService = vpnService;
        }

        @Override
        public Socket createSocket() throws IOException {
            Socket socket = delegate.createSocket();
            if (vpnService != null) {
                vpnService.protect(socket);
            }
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            Socket socket = delegate.createSocket(host, port);
            if (vpnService != null) {
                vpnService.protect(socket);
            }
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port, 
                InetAddress localHost, int localPort) throws IOException {
            Socket socket = delegate.createSocket(host, port, localHost, localPort);
            if (vpnService != null) {
                vpnService.protect(socket);
            }
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            Socket socket = delegate.createSocket(host, port);
            if (vpnService != null) {
                vpnService.protect(socket);
            }
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress address, int port,
                InetAddress localAddress, int localPort) throws IOException {
            Socket socket = delegate.createSocket(address, port, localAddress, localPort);
            if (vpnService != null) {
                vpnService.protect(socket);
            }
            return socket;
        }
    }
}
