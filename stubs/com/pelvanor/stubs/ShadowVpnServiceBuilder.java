// Stand-in for the device's VPN interface: a Robolectric shadow of VpnService.Builder. It records what the app
// sets (checked by the real Builder), and establish() hands back a real two-way file descriptor: one end of a
// loopback TCP pair. The other end, appsSide, stands for the apps whose packets the VPN carries. As on Android,
// streams opened on the descriptor leave it open; closing the ParcelFileDescriptor closes the interface.
package com.pelvanor.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    public static volatile ShadowVpnServiceBuilder last;

    public String session;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public int mtu;
    public boolean blocking;
    public Socket appsSide;
    private Socket tunnelSide;

    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        builder.addAddress(InetAddress.getByName(address), prefixLength);
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        builder.addRoute(InetAddress.getByName(address), prefixLength);
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        builder.addDnsServer(InetAddress.getByName(address));
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        this.blocking = blocking;
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            appsSide = new Socket(server.getInetAddress(), server.getLocalPort());
            tunnelSide = server.accept();
        }
        Method getImpl = Socket.class.getDeclaredMethod("getImpl");
        Method getFileDescriptor = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
        getImpl.setAccessible(true);
        getFileDescriptor.setAccessible(true);
        FileDescriptor fd = (FileDescriptor) getFileDescriptor.invoke(getImpl.invoke(tunnelSide));
        Field closed = FileDescriptor.class.getDeclaredField("closed");
        closed.setAccessible(true);
        closed.setBoolean(fd, true); // so that the JDK's FileInputStream/FileOutputStream.close() don't close it
        last = this;
        return new ParcelFileDescriptor(fd) {
            @Override
            public void close() throws IOException {
                tunnelSide.close();
                super.close();
            }
        };
    }
}
