/*
 * Runs MyVpnService under Robolectric with ShadowVpnServiceBuilder standing in for the tunnel,
 * whose interface is a temp file preloaded with packets from apps. The tunnel comes up off the
 * test thread, so awaitTunnel polls the static isRunning flag and then returns the interface the
 * stub recorded. The tests cover the tunnel's settings and show that a repeated start keeps one
 * tunnel. They also check that disconnect, sticky restart and destroy close or reopen it. Finally,
 * a UDP query read from the tunnel must reach its server, and the answer must be written back as
 * an IPv4 packet.
 */
package dev.ad.blocking.dns.dz;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import android.widget.TextView;

import com.android.internal.net.VpnConfig;

import dev.ad.blocking.dns.dz.stubs.ShadowVpnServiceBuilder;

import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MyVpnServiceTest {

  @After
  public void closeTunnel() {
    // Creates and destroys a service after every test; the second test shows onDestroy closing the
    // tunnel and clearing isRunning.
    Robolectric.buildService(MyVpnService.class).create().destroy();
  }

  private static ParcelFileDescriptor awaitTunnel() throws InterruptedException {
    // At most 500 polls of 10 ms each, about 5 s.
    for (int i = 0; i < 500 && !MyVpnService.isRunning; i++) {
      Thread.sleep(10);
    }
    assertTrue(MyVpnService.isRunning);
    return ShadowVpnServiceBuilder.establishedInterface;
  }

  @Test
  public void tappingTheCardRunsAndClosesTheTunnel() throws Exception {
    ShadowVpnService.setPrepareResult(null);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.findViewById(R.id.card_btn).performClick();
    // The service receives the very intent the activity started, which has no action, with startId
    // 1.
    ServiceController<MyVpnService> controller =
        Robolectric.buildService(MyVpnService.class, shadowOf(activity).getNextStartedService())
            .create()
            .startCommand(0, 1);
    ParcelFileDescriptor tunnel = awaitTunnel();

    VpnConfig config = ShadowVpnServiceBuilder.establishedConfig;
    assertNotNull(config.session);
    assertEquals(Arrays.asList("94.140.14.14", "94.140.15.15"), config.dnsServers);
    List<String> routes = new ArrayList<>();
    config.routes.forEach(route -> routes.add(route.getDestination().toString()));
    // Only the two DNS servers are routed, each as a /32, so only traffic to them enters the
    // tunnel.
    assertEquals(Arrays.asList("94.140.14.14/32", "94.140.15.15/32"), routes);
    assertEquals("10.0.0.2/32", config.addresses.get(0).toString());
    assertEquals(1, config.addresses.size());
    assertEquals("CONNECTED", ((TextView) Robolectric.buildActivity(MainActivity.class).setup().get()
        .findViewById(R.id.txt_status)).getText().toString());

    controller.startCommand(0, 2);
    // A second start while running must keep the same interface; the 100 ms sleep gives any second
    // establish() time to appear.
    Thread.sleep(100);
    assertSame(tunnel, ShadowVpnServiceBuilder.establishedInterface);

    activity.findViewById(R.id.card_btn).performClick();
    Intent stop = shadowOf(activity).getNextStartedService();
    // Calling onStartCommand directly exposes its return value: after a disconnect, the system is
    // told not to restart the service.
    assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(stop, 0, 3));
    assertFalse(tunnel.getFileDescriptor().valid());
    assertFalse(MyVpnService.isRunning);
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
  }

  @Test
  public void stickyRestartStartsTheTunnelAndDestroyClosesIt() throws Exception {
    ServiceController<MyVpnService> controller = Robolectric.buildService(MyVpnService.class).create();
    // A null intent is what a sticky restart delivers, and the service still brings the tunnel up.
    assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
    ParcelFileDescriptor tunnel = awaitTunnel();
    controller.destroy();
    assertFalse(tunnel.getFileDescriptor().valid());
    assertFalse(MyVpnService.isRunning);
  }

  @Test
  public void dnsQueriesSentIntoTheTunnelGetTheirServersAnswers() throws Exception {
    DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    server.setSoTimeout(5000);
    // A 33-byte IPv4 packet: a 20-byte header with 0x45 (version 4, five header words), total
    // length 33, TTL 64 and protocol 17 (UDP), followed by an 8-byte UDP header and a 5-byte
    // payload. Both checksums stay zero.
    ByteBuffer query = ByteBuffer.allocate(33);
    query.put(0, (byte) 0x45).putShort(2, (short) 33).put(8, (byte) 64).put(9, (byte) 17);
    query.put(12, new byte[] {10, 0, 0, 2, 127, 0, 0, 1});
    query.putShort(20, (short) 40000).putShort(22, (short) server.getLocalPort());
    // UDP length 13 is 8 header bytes plus the 5 bytes of "query"; 40000 overflows a signed short
    // but keeps its two bytes.
    query.putShort(24, (short) 13).put(28, "query".getBytes(UTF_8));
    // Must be set before the service starts, because establish() writes these bytes into the
    // tunnel file.
    ShadowVpnServiceBuilder.sentByApps = query.array();
    Robolectric.buildService(MyVpnService.class).create().startCommand(0, 1);

    DatagramPacket asked = new DatagramPacket(new byte[512], 512);
    server.receive(asked);
    assertEquals("query", new String(asked.getData(), 0, asked.getLength(), UTF_8));
    // Answers to the socket that the service forwarded the query from.
    server.send(new DatagramPacket("answer".getBytes(UTF_8), 6, asked.getSocketAddress()));
    FileChannel tunnel = new FileInputStream(awaitTunnel().getFileDescriptor()).getChannel();
    // 34 bytes: a 20-byte IP header, an 8-byte UDP header and the 6-byte answer.
    ByteBuffer reply = ByteBuffer.allocate(34);
    for (int i = 0; i < 500 && reply.hasRemaining(); i++) {
      // Reads from file offset 33, past the query the stub wrote, plus whatever has already
      // arrived, so a reply written in pieces still fills the buffer; positional reads leave the
      // channel position unchanged.
      tunnel.read(reply, 33 + reply.position());
      Thread.sleep(10);
    }

    assertEquals(0x45, reply.get(0));
    assertEquals(34, reply.getShort(2));
    assertEquals(17, reply.get(9));
    // The addresses, and below them the ports, are swapped for the reply.
    assertArrayEquals(new byte[] {127, 0, 0, 1, 10, 0, 0, 2}, Arrays.copyOfRange(reply.array(), 12, 20));
    assertEquals((short) server.getLocalPort(), reply.getShort(20));
    assertEquals((short) 40000, reply.getShort(22));
    assertEquals(14, reply.getShort(24));
    assertEquals("answer", new String(reply.array(), 28, 6, UTF_8));
    // Sums the ten 16-bit words of the IP header, checksum included, and folds the carry once; a
    // valid header gives 0xFFFF, for example a sum of 0x2FFFD folds to 0xFFFD + 2.
    int sum = 0;
    for (int i = 0; i < 20; i += 2) {
      sum += reply.getShort(i) & 0xFFFF;
    }
    assertEquals(0xFFFF, (sum & 0xFFFF) + (sum >> 16));
  }
}
