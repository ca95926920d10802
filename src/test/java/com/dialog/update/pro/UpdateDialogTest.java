/*
 * Runs MainActivity under Robolectric against a local HTTP server that serves the update config,
 * and checks the update dialog it shows. serveConfig points the update.config.url system property
 * at that server before each test, and stopServer puts the previous value back. launchWith sets
 * the response body and lets the server answer only after the activity is set up. It then waits
 * for the app to queue its handling on the main looper and runs it. withText finds a dialog view
 * by its exact text, so the tests can assert on it and click it.
 */
package com.dialog.update.pro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import dev.ad.blocking.dns.dz.MainActivity;
import dev.ad.blocking.dns.dz.R;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
  private HttpServer server;
  private String configUrl;
  /**
   * Written on the test thread and read on the server's handler thread, hence volatile.
   */
  private volatile String config;
  /**
   * Holds each response back until launchWith has set up the activity; a new latch is made per
   * launch because a latch cannot be reset.
   */
  private volatile CountDownLatch respond;

  @Before
  public void serveConfig() throws Exception {
    // Port 0 takes any free port, and backlog 0 uses the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/config.json", exchange -> {
      try {
        // Waits at most 5 s and then answers anyway, whether or not the latch was counted down.
        respond.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag and still sends the body.
        Thread.currentThread().interrupt();
      }
      byte[] body = config.getBytes(UTF_8);
      // The content length is the UTF-8 byte count, which can differ from the string length.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // Saved so that stopServer can restore it.
    configUrl = System.getProperty("update.config.url");
    System.setProperty("update.config.url",
        "http://127.0.0.1:" + server.getAddress().getPort() + "/config.json");
  }

  @After
  public void stopServer() {
    server.stop(0);
    System.setProperty("update.config.url", configUrl);
  }

  /** Launches the app as Android would and lets it handle the config served after its start. */
  private MainActivity launchWith(String json) throws InterruptedException {
    config = json;
    respond = new CountDownLatch(1);
    // setup() runs create, start and resume synchronously, and the server may answer only after it
    // returns, so the app handles the config after it has started.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    respond.countDown();
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // Polls up to 500 times 10 ms, about 5 s, until the app has queued work on the main looper; if
    // it never does, the loop times out and idle() runs nothing.
    for (int i = 0; i < 500 && main.isIdle(); i++) {
      Thread.sleep(10);
    }
    main.idle();
    return activity;
  }

  private static View withText(AlertDialog dialog, String text) {
    ArrayList<View> found = new ArrayList<>();
    // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case, so the
    // next checks demand exactly one match with exactly that text.
    dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    assertEquals(text, 1, found.size());
    assertEquals(text, ((TextView) found.get(0)).getText().toString());
    return found.get(0);
  }

  @Test
  public void newerVersionShowsTheDialogWhoseButtonsOpenTheirLinks() throws Exception {
    MainActivity activity = launchWith("{\"latestVersionCode\": 2, \"latestVersionName\": \"2.0\","
        + " \"title\": \"New release\", \"message\": \"Faster blocking\","
        + " \"UpdateButtonText\": \"GET IT\", \"UpdateButtonUrl\": \"https://example.org/app.apk\"}");
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    // Not cancelable, so neither back nor an outside tap closes it; below, only the ✕ button does.
    assertFalse(shadowOf(dialog).isCancelable());
    withText(dialog, "New release");
    withText(dialog, "Faster blocking");

    withText(dialog, "GET IT").performClick();
    Intent update = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, update.getAction());
    assertEquals("https://example.org/app.apk", update.getDataString());
    withText(dialog, "TELEGRAM").performClick();
    Intent telegram = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, telegram.getAction());
    // This link is not in the served config.
    assertEquals("https://t.me/example_dev", telegram.getDataString());

    ViewGroup header = dialog.findViewById(1001);
    // The logo container is the third child of the header's parent, and its ImageView must already
    // hold an image.
    ViewGroup logo = (ViewGroup) ((ViewGroup) header.getParent()).getChildAt(2);
    assertNotNull(((ImageView) logo.getChildAt(0)).getDrawable());
    MediaPlayer[] player = new MediaPlayer[1];
    // Both hooks are set before the surface is made available, when the app creates its player;
    // empty media info lets ShadowMediaPlayer accept any data source, and the listener captures
    // the app's player.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
    TextureView video = (TextureView) header.getChildAt(0);
    // Calls the app's listener directly with a 320 by 180 texture, as the system would once the
    // view's surface is ready.
    video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
    // Runs the callbacks queued for preparing and starting the player.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(player[0].isLooping());
    assertTrue(player[0].isPlaying());
    withText(dialog, "\u2715").performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
    // END is the state after release(), so closing the dialog also frees the player.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
  }

  @Test
  public void missingFieldsFallBackToTheDefaults() throws Exception {
    // Only the version code is given, so the title, message, button text and link come from the
    // app's defaults.
    MainActivity activity = launchWith("{\"latestVersionCode\": 2}");
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    withText(dialog, "UPDATE AVAILABLE");
    withText(dialog, "Get the newest features and improvements.");
    withText(dialog, "DOWNLOAD").performClick();
    assertEquals("https://t.me/example_channel",
        shadowOf(activity).getNextStartedActivity().getDataString());
  }

  @Test
  public void noDialogWithoutANewerVersionOrAConfig() throws Exception {
    // A version code that is not newer, showDialog false alongside a newer version, and a body
    // that is not JSON.
    String[] configs = {
      "{\"latestVersionCode\": 1}", "{\"showDialog\": false, \"latestVersionCode\": 2}", "not json"
    };
    for (String json : configs) {
      MainActivity activity = launchWith(json);
      // The latest dialog persists across launches within one test, so null means that none of
      // these launches showed one.
      assertNull(json, ShadowAlertDialog.getLatestAlertDialog());
      activity.findViewById(R.id.card_btn).performClick();
      // The main button still requests VPN consent, so the app stays usable without a dialog.
      assertNotNull(json, shadowOf(activity).getNextStartedActivityForResult());
    }
    // With the server stopped, the request fails. The activity is launched directly because no
    // latch guards a response, and the 200 ms sleep gives the failure time to reach the main
    // looper before idling.
    server.stop(0);
    Robolectric.buildActivity(MainActivity.class).setup();
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
