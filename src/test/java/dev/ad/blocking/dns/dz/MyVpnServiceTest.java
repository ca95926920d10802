package dev.ad.blocking.dns.dz;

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
    Robolectric.buildService(MyVpnService.class).create().destroy();
  }

  private static ParcelFileDescriptor awaitTunnel() throws InterruptedException {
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
    assertEquals(Arrays.asList("94.140.14.14/32", "94.140.15.15/32"), routes);
    assertEquals("10.0.0.2/32", config.addresses.get(0).toString());
    assertEquals(1, config.addresses.size());
    assertEquals("CONNECTED", ((TextView) Robolectric.buildActivity(MainActivity.class).setup().get()
        .findViewById(R.id.txt_status)).getText().toString());

    controller.startCommand(0, 2);
    Thread.sleep(100);
    assertSame(tunnel, ShadowVpnServiceBuilder.establishedInterface);

    activity.findViewById(R.id.card_btn).performClick();
    Intent stop = shadowOf(activity).getNextStartedService();
    assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(stop, 0, 3));
    assertFalse(tunnel.getFileDescriptor().valid());
    assertFalse(MyVpnService.isRunning);
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
  }

  @Test
  public void stickyRestartStartsTheTunnelAndDestroyClosesIt() throws Exception {
    ServiceController<MyVpnService> controller = Robolectric.buildService(MyVpnService.class).create();
    assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
    ParcelFileDescriptor tunnel = awaitTunnel();
    controller.destroy();
    assertFalse(tunnel.getFileDescriptor().valid());
    assertFalse(MyVpnService.isRunning);
  }
}
