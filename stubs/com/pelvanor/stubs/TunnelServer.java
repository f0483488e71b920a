// Stand-in for the tunnel server: a loopback server with a WebSocket endpoint (through mockwebserver) and a UDP
// endpoint. It records each frame or datagram it receives, sends frames back, and can close the WebSocket from its
// side. It does no routing to the internet.
package com.pelvanor.stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class TunnelServer implements Closeable {

    /** Every frame or datagram received, in order. */
    public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    /** The server's side of every WebSocket opened. */
    public final BlockingQueue<WebSocket> opened = new LinkedBlockingQueue<>();
    /** The code of every close that a client sent. */
    public final BlockingQueue<Integer> closeCodes = new LinkedBlockingQueue<>();

    private final MockWebServer web = new MockWebServer();
    private final DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    private volatile WebSocket webSocket;
    private volatile SocketAddress udpClient;

    public TunnelServer() throws IOException {
        WebSocketListener listener = new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                webSocket = ws;
                opened.add(ws);
            }

            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {
                received.add(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                closeCodes.add(code);
                ws.close(1000, null);
            }
        };
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(listener);
            }
        });
        web.start(InetAddress.getLoopbackAddress(), 0);
        Thread receiver = new Thread(this::receiveDatagrams, "tunnel-server-udp");
        receiver.setDaemon(true);
        receiver.start();
    }

    public int webSocketPort() {
        return web.getPort();
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    /** Sends a frame back on the open WebSocket, or else as a datagram to the last UDP client. */
    public void send(byte[] frame) throws IOException {
        if (webSocket != null) {
            webSocket.send(ByteString.of(frame));
        } else {
            udp.send(new DatagramPacket(frame, frame.length, udpClient));
        }
    }

    /** Closes the open WebSocket from the server's side. */
    public void closeWebSocket(int code) {
        webSocket.close(code, "server going away");
        webSocket = null;
    }

    private void receiveDatagrams() {
        byte[] buffer = new byte[65535];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                udp.receive(packet);
                udpClient = packet.getSocketAddress();
                received.add(Arrays.copyOf(buffer, packet.getLength()));
            }
        } catch (IOException closed) {
            // the server is shut down
        }
    }

    @Override
    public void close() throws IOException {
        udp.close();
        web.shutdown();
    }
}
