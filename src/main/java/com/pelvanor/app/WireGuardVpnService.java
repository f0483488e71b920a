/*
 * Runs a VPN service that reads a WireGuardConfig from the start intent and hands it to a
 * WireGuardManager bound to this service, which connects, stops the service on failure and
 * disconnects on destroy.
 */
package com.pelvanor.app;

import android.content.Intent;
import android.net.VpnService;

public class WireGuardVpnService extends VpnService {

    public static final String EXTRA_CONFIG = "config";

    final WireGuardManager manager = new WireGuardManager(this);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WireGuardConfig config = (WireGuardConfig) intent.getSerializableExtra(EXTRA_CONFIG);
        // When connect returns false, only this start request is stopped, by its startId.
        if (!manager.connect(this, config)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        manager.disconnect();
        super.onDestroy();
    }
}
