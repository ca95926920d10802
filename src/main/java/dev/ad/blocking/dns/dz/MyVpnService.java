package dev.ad.blocking.dns.dz;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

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
					// establish returns null when the app has no VPN consent, or lost it to another app.
					isRunning = vpnInterface != null;
					
					if (isRunning) forwardDns(vpnInterface);
					
				} catch (Exception e) {
					e.printStackTrace();
					isRunning = false;
				}
			}
		}).start();
	}
	
	/**
	 * Reads the DNS queries that the routes above send into the tunnel and answers each one, on a
	 * thread of its own, with the reply of its server outside the tunnel.
	 */
	private void forwardDns(ParcelFileDescriptor tunnel) throws IOException, InterruptedException {
		FileInputStream in = new FileInputStream(tunnel.getFileDescriptor());
		final FileOutputStream out = new FileOutputStream(tunnel.getFileDescriptor());
		byte[] packet = new byte[32767];
		int length;
		// The tunnel doesn't block: a read returns 0 while no packet waits.
		while ((length = in.read(packet)) >= 0) {
			if (length == 0) {
				Thread.sleep(50);
			} else if ((packet[0] >> 4) == 4 && packet[9] == 17) { // IPv4 and UDP
				final byte[] query = Arrays.copyOf(packet, length);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							byte[] reply = askServer(query);
							synchronized (out) {
								out.write(reply);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
	}
	
	/** Sends a query's UDP payload to its server and wraps the answer in the packet that comes back. */
	private byte[] askServer(byte[] query) throws IOException {
		int header = (query[0] & 0x0F) * 4;
		DatagramSocket socket = new DatagramSocket();
		try {
			// A protected socket goes around the tunnel, so the query doesn't come back into it.
			protect(socket);
			socket.setSoTimeout(10000);
			InetAddress server = InetAddress.getByAddress(Arrays.copyOfRange(query, 16, 20));
			int port = ((query[header + 2] & 0xFF) << 8) | (query[header + 3] & 0xFF);
			socket.send(new DatagramPacket(query, header + 8, query.length - header - 8, server, port));
			byte[] reply = new byte[32767];
			DatagramPacket answer = new DatagramPacket(reply, 28, reply.length - 28);
			socket.receive(answer);
			int length = 28 + answer.getLength();
			ByteBuffer packet = ByteBuffer.wrap(reply);
			// IPv4 header from the server to the asking app: version 4, 20 bytes, TTL 64, UDP.
			packet.put(0, (byte) 0x45).putShort(2, (short) length).put(8, (byte) 64).put(9, (byte) 17);
			System.arraycopy(query, 16, reply, 12, 4);
			System.arraycopy(query, 12, reply, 16, 4);
			// UDP header with the ports swapped and no checksum.
			System.arraycopy(query, header + 2, reply, 20, 2);
			System.arraycopy(query, header, reply, 22, 2);
			packet.putShort(24, (short) (length - 20));
			int sum = 0;
			for (int i = 0; i < 20; i += 2) {
				sum += packet.getShort(i) & 0xFFFF;
			}
			while ((sum >> 16) != 0) {
				sum = (sum & 0xFFFF) + (sum >> 16);
			}
			packet.putShort(10, (short) ~sum);
			return Arrays.copyOf(reply, length);
		} finally {
			socket.close();
		}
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
