/*
 * protect() always succeeds here without routing the socket outside the tunnel.
 */
package dev.ad.blocking.dns.dz.stubs;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the device's routing around a VPN tunnel, registered in robolectric.properties
 * with ShadowVpnServiceBuilder. On a device, protect() keeps a socket's traffic out of the tunnel;
 * off a device there is no tunnel to route around, and the real method calls an Android libcore
 * method that the JVM's DatagramSocket lacks.
 */
@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
  @Implementation
  protected boolean protect(DatagramSocket socket) {
    return true;
  }
}
