/*
 * establish() never returns null here, even when the app is unprepared, unlike VpnService.Builder.
 */
package dev.ad.blocking.dns.dz.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's VPN tunnel, registered for every Robolectric run in
 * robolectric.properties. A tunnel is the device's job: off a device, the String overloads of
 * VpnService.Builder call an Android libcore method that the JVM lacks, and establish() gets no
 * interface. This shadow parses the numeric addresses itself and hands them to the real Builder,
 * and establish() returns a real, closable descriptor that stands for the tunnel interface: a file
 * that holds the packets the apps sent into the tunnel, and after them what was written back.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  /** The config and interface of the last tunnel established, for tests to inspect. */
  public static VpnConfig establishedConfig;
  public static ParcelFileDescriptor establishedInterface;
  /** The packets that the device's apps send into the next tunnel. */
  public static byte[] sentByApps = new byte[0];

  @RealObject private VpnService.Builder realBuilder;

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength)
      throws UnknownHostException {
    // getByName also resolves host names and throws UnknownHostException, while
    // VpnService.Builder's String overloads accept only numeric addresses and throw
    // IllegalArgumentException.
    return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength)
      throws UnknownHostException {
    return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
    return realBuilder.addDnsServer(InetAddress.getByName(address));
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
    config.addresses = ReflectionHelpers.getField(realBuilder, "mAddresses");
    config.routes = ReflectionHelpers.getField(realBuilder, "mRoutes");
    File tun = File.createTempFile("tun", null);
    tun.deleteOnExit();
    Files.write(tun.toPath(), sentByApps);
    establishedConfig = config;
    establishedInterface = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    return establishedInterface;
  }

  @Resetter
  public static void reset() {
    establishedConfig = null;
    establishedInterface = null;
    sentByApps = new byte[0];
  }
}
