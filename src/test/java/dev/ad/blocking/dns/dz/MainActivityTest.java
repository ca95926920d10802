/*
 * Checks MainActivity's main screen. Its status text and colors mirror the static
 * MyVpnService.isRunning flag as read at launch. MainBinding.bind rejects a layout that lacks a
 * required view. Tapping the card either asks for VPN consent first or, when consent is already
 * held, starts MyVpnService directly and stops it on a second tap.
 */
package dev.ad.blocking.dns.dz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @After
  public void clearTunnelFlag() {
    // The flag is static, so a true value set by a test would leak into later tests.
    MyVpnService.isRunning = false;
  }

  private static MainActivity launch() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Compares the status text, its text color and the card's background color with the given hex
   * colors.
   */
  private static void assertStatus(MainActivity activity, String status, String color, String card) {
    TextView txtStatus = activity.findViewById(R.id.txt_status);
    CardView cardBtn = activity.findViewById(R.id.card_btn);
    assertEquals(status, txtStatus.getText().toString());
    assertEquals(Color.parseColor(color), txtStatus.getCurrentTextColor());
    assertEquals(Color.parseColor(card), cardBtn.getCardBackgroundColor().getDefaultColor());
  }

  @Test
  public void mainScreenShowsTheTunnelState() {
    MainActivity activity = launch();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.textview11).getVisibility());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.textview12).getVisibility());
    assertStatus(activity, "DISCONNECTED", "#FF5252", "#2C2C2C");

    MyVpnService.isRunning = true;
    // A new activity is launched so that the screen is built again with the flag set.
    assertStatus(launch(), "CONNECTED", "#00E676", "#1F4025");
  }

  @Test
  public void bindThrowsWhenARequiredViewIsMissing() {
    LinearLayout root = (LinearLayout) LayoutInflater.from(launch()).inflate(R.layout.main, null);
    // textview12 is removed from the inflated root, so bind must find it missing and throw.
    root.removeView(root.findViewById(R.id.textview12));
    assertThrows(IllegalStateException.class, () -> MainBinding.bind(root));
  }

  @Test
  public void connectAsksForConsentAndConnectsOnlyWhenGranted() {
    MainActivity activity = launch();
    ShadowActivity shadow = shadowOf(activity);
    activity.findViewById(R.id.card_btn).performClick();
    // Robolectric's VpnService.prepare returns a consent intent here, so the tap starts that
    // intent for a result.
    Intent consent = shadow.getNextStartedActivityForResult().intent;

    shadow.receiveResult(consent, Activity.RESULT_CANCELED, null);
    // A cancelled consent leaves the tunnel off and starts no service.
    assertStatus(activity, "DISCONNECTED", "#FF5252", "#2C2C2C");
    assertNull(shadow.getNextStartedService());

    activity.findViewById(R.id.card_btn).performClick();
    ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
    // The consent request uses request code 1, and receiveResult routes the result back to the
    // activity by its intent.
    assertEquals(1, request.requestCode);
    shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
    assertStatus(activity, "CONNECTED", "#00E676", "#1F4025");
    assertEquals(MyVpnService.class.getName(),
        shadow.getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void connectWithConsentHeldThenDisconnect() {
    // A null prepare result means consent is already held, so no consent screen is started.
    ShadowVpnService.setPrepareResult(null);
    MainActivity activity = launch();
    ShadowActivity shadow = shadowOf(activity);
    activity.findViewById(R.id.card_btn).performClick();
    assertNull(shadow.getNextStartedActivity());
    assertStatus(activity, "CONNECTED", "#00E676", "#1F4025");
    Intent start = shadow.getNextStartedService();
    assertEquals(MyVpnService.class.getName(), start.getComponent().getClassName());
    // The start intent carries no action. The stop intent goes to the same service with
    // ACTION_DISCONNECT rather than through stopService.
    assertNull(start.getAction());

    activity.findViewById(R.id.card_btn).performClick();
    assertStatus(activity, "DISCONNECTED", "#FF5252", "#2C2C2C");
    Intent stop = shadow.getNextStartedService();
    assertEquals(MyVpnService.class.getName(), stop.getComponent().getClassName());
    assertEquals(MyVpnService.ACTION_DISCONNECT, stop.getAction());
  }
}
