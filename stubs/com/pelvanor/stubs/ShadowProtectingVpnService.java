// Stand-in for the device's VPN routing: a Robolectric shadow of VpnService whose protect(DatagramSocket) answers
// true, as protect(Socket) already does here; there is no VPN routing on this machine to protect a socket from.
package com.pelvanor.stubs;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
