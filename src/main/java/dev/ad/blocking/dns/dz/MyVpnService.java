package dev.ad.blocking.dns.dz;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class MyVpnService extends VpnService {
	public static final String ACTION_DISCONNECT = "dev.ad.blocking.dns.dz.DISCONNECT";
	/**
	 * This is static so the activity can read it without binding to the service. It is set from
	 * the worker thread after establish returns.
	 */
	public static boolean isRunning = false;
	private static ParcelFileDescriptor vpnInterface = null;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a sticky restart, is treated as a start request.
		if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
			stopVpn();
			return START_NOT_STICKY;
		}
		startVpn();
		return START_STICKY;
	}
	
	private void startVpn() {
		// If a tunnel already exists, repeated start commands do not create a second one.
		if (vpnInterface != null) return;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					
					Builder builder = new Builder();
					
					builder.setSession("AdGuard DNS Protected");
					
					// Only the DNS server addresses are routed through the tunnel
					builder.addDnsServer("94.140.14.14");
					builder.addDnsServer("94.140.15.15");
					
					builder.addRoute("94.140.14.14", 32);
					builder.addRoute("94.140.15.15", 32);
					
					builder.addAddress("10.0.0.2", 32);
					
					vpnInterface = builder.establish();
					isRunning = true;
					
				} catch (Exception e) {
					e.printStackTrace();
					isRunning = false;
				}
			}
		}).start();
	}
	
	private void stopVpn() {
		try {
			if (vpnInterface != null) {
				vpnInterface.close();
				vpnInterface = null;
			}
			isRunning = false; // Status löschen
			stopForeground(true);
			stopSelf();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the tunnel when the system destroys the service, not only on an explicit
		// disconnect.
		stopVpn();
	}
}
