/*
 * Fetches a JSON update config over HTTP on a worker thread, then on the main thread compares its
 * latestVersionCode with the installed version code and, when the remote one is newer, builds and
 * shows a custom non-cancelable dialog entirely in code. The dialog stacks a header above a body
 * card, and the header's clipped video and glowing outline share one path shape. Both cards cut a
 * matching circular notch around a round logo that floats across the gap between them.
 * ClipPathLayout clips the header's children, CurvedBoxDrawable paints the same outline as a
 * background, and small helpers convert dp to pixels and build rounded neon or gradient drawables.
 * A MediaPlayer loops a muted asset video in the header until the dialog is dismissed.
 */
package com.dialog.update.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * UpdateDialog - Dark dialog with neon effects.
 * Header: custom clipped shape with looping video; round logo floating at the top-center of the body.
 */
public class UpdateDialog {

  /**
   * Hex strings are parsed with Color.parseColor where used; FUTURE_CYAN is reused for both
   * outlines, the title glow, the close button stroke and the update gradient start.
   */
  private static final String DEEP_VOID_BG = "#121212";
  private static final String FUTURE_CYAN = "#00F3FF";
  private static final String FUTURE_PURPLE = "#BC13FE";

  /**
   * These IDs let the RelativeLayout rules place the body below the header and align the logo to
   * the body's top, so they only need to be unique within mainContent.
   */
  private static final int ID_HEADER_CONTAINER = 1001;
  private static final int ID_BODY_CONTAINER = 1002;
  /**
   * Fetches the remote update config and shows the dialog when a newer version code is available.
   */
  public static void showDialog(Context context) {
    // The request runs on a new plain thread because Android rejects network calls on the main
    // thread; every call starts its own thread with no way to cancel it.
    new Thread(
      new Runnable() {
        @Override
        public void run() {
          try {
            // A JVM system property can override the config address; otherwise the default string
            // is used.
            URL url =
              new URL(System.getProperty("update.config.url", "https://pastebin.com/raw/EXAMPLE0"));
            HttpURLConnection conn =
              (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Connect and read each give up after 5000 ms, and the resulting exception lands in
            // the outer catch, so a slow server simply means no dialog.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            BufferedReader reader =
              new BufferedReader(
                new InputStreamReader(conn.getInputStream()));
            StringBuilder result = new StringBuilder();
            String line;
            // readLine drops line breaks, so lines are joined without them, which is harmless for
            // JSON; the finally block closes the reader and the connection even when reading
            // fails.
            try {
              while ((line = reader.readLine()) != null) {
                result.append(line);
              }
            } finally {
              reader.close();
              conn.disconnect();
            }

            final String jsonResponse = result.toString();
            // Parsing and all view work are posted to the main looper because views and dialogs
            // must be built on the UI thread; the response is final so the anonymous Runnable can
            // capture it.
            new Handler(Looper.getMainLooper())
              .post(
                new Runnable() {
                  @Override
                  public void run() {
                    try {
                      JSONObject json = new JSONObject(jsonResponse);
                      // A missing showDialog field counts as true, so only an explicit false
                      // suppresses the dialog.
                      boolean showDialog = json.optBoolean("showDialog", true);
                      if (showDialog) {
                        // Each field falls back to a default; a missing latestVersionCode becomes
                        // 0, so the comparison below fails for any installed version code of 0 or
                        // more.
                        int latestVersionCode =
                          json.optInt("latestVersionCode", 0);
                        String latestVersionName =
                          json.optString("latestVersionName", "");
                        String title =
                          json.optString("title", "UPDATE AVAILABLE");
                        String message =
                          json.optString(
                            "message",
                            "Get the newest features and improvements.");
                        String updateUrl =
                          json.optString(
                            "UpdateButtonUrl",
                            "https://t.me/example_channel");
                        String updateBtnText =
                          json.optString("UpdateButtonText", "DOWNLOAD");

                        // If this lookup throws, the catch below only prints the trace and no
                        // dialog appears.
                        int currentVersionCode =
                          context
                            .getPackageManager()
                            .getPackageInfo(
                              context.getPackageName(),
                              0)
                            .versionCode;

                        // Only a strictly greater remote code shows the dialog: remote 12 against
                        // installed 11 shows it, 11 against 11 does not.
                        if (latestVersionCode > currentVersionCode) {
                          createAndShowDialog(
                            context,
                            title,
                            message,
                            updateBtnText,
                            updateUrl);
                        }
                      }
                    } catch (Exception e1) {
                      e1.printStackTrace();
                    }
                  }
                });
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      })
      .start();
  }

  /**
   * Builds the view tree, wires the listeners and shows the dialog; it must run on the main
   * thread, as it does when posted from showDialog.
   */
  private static void createAndShowDialog(
    final Context context,
    String title,
    String message,
    String updateBtnText,
    final String updateUrl) {
    // The response can arrive after the activity has started finishing, and a dialog cannot be
    // shown on a finishing activity's window, so the call returns quietly; non-Activity contexts
    // skip this check.
    if (context instanceof Activity && ((Activity) context).isFinishing()) {
      return;
    }

    // All three sizes are pixels; at density 1 the cutout radius is 50 + 12 = 62px around a 100px
    // logo, leaving a 12px ring between the logo and the notch edge.
    int logoSize = dpToPx(context, 100);
    int gapSize = dpToPx(context, 7);
    float cutoutRadius = logoSize / 2f + dpToPx(context, 12);

    // --- 1. كونتينر جذري بدون أبعاد صارمة ---
    final FrameLayout rootContainer = new FrameLayout(context);
    // This root is the view handed to the dialog and the one faded and slid in after show.
    FrameLayout.LayoutParams rootParams =
      new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT);
    rootParams.setMargins(
      dpToPx(context, 20),
      dpToPx(context, 20),
      dpToPx(context, 20),
      dpToPx(context, 20));
    rootContainer.setLayoutParams(rootParams);
    rootContainer.setBackgroundColor(Color.TRANSPARENT);

    final RelativeLayout mainContent = new RelativeLayout(context);
    mainContent.setLayoutParams(
      new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    rootContainer.addView(mainContent);

    // --- 2. إنشاء الهيدر الهندسي ---
    final ClipPathLayout headerContainer =
      new ClipPathLayout(
        context,
        dpToPx(context, 25f),
        cutoutRadius,
        gapSize,
        true);
    // isTop true makes ClipPathLayout clip its children to the header shape, so the video and
    // close button are cut at the rounded corners and at the bottom notch.
    headerContainer.setId(ID_HEADER_CONTAINER);
    RelativeLayout.LayoutParams headerParams =
      new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dpToPx(context, 210));
    headerContainer.setLayoutParams(headerParams);

    // The TextureView covers the whole header; its frames come from the MediaPlayer attached in
    // the surface listener further down.
    final TextureView videoView = new TextureView(context);
    videoView.setLayoutParams(
      new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    headerContainer.addView(videoView);

    View headerBorderView = new View(context);
    headerBorderView.setLayoutParams(
      new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    // The border reuses the clip's corner radius, cutout radius and gap, so the cyan outline
    // traces the clipped edge; strokeOnly with a transparent fill keeps the video visible, and as
    // a child of the clipping layout only the stroke and glow inside the path are drawn.
    headerBorderView.setBackground(
      new CurvedBoxDrawable(
        Color.TRANSPARENT,
        FUTURE_CYAN,
        dpToPx(context, 25f),
        cutoutRadius,
        gapSize,
        true,
        context,
        true));
    headerContainer.addView(headerBorderView);

    TextView btnClose = new TextView(context);
    FrameLayout.LayoutParams closeParams =
      new FrameLayout.LayoutParams(
        dpToPx(context, 36),
        dpToPx(context, 36),
        Gravity.TOP | Gravity.END);
    closeParams.topMargin = dpToPx(context, 12);
    closeParams.setMarginEnd(dpToPx(context, 12));
    btnClose.setLayoutParams(closeParams);
    btnClose.setGravity(Gravity.CENTER);
    btnClose.setText("\u2715");
    btnClose.setTextColor(Color.WHITE);
    // A 36dp box with an 18dp corner radius makes the close button a circle.
    btnClose.setBackground(
      createNeonDrawable(Color.BLACK, FUTURE_CYAN, 18, 2, context));
    headerContainer.addView(btnClose);

    mainContent.addView(headerContainer);

    // --- 3. إنشاء الجسم الهندسي ---
    LinearLayout bodyContainer = new LinearLayout(context);
    bodyContainer.setId(ID_BODY_CONTAINER);
    RelativeLayout.LayoutParams bodyParams =
      new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // gapSize here is the same gap the notch math uses, so the circle centred in the gap cuts both
    // cards symmetrically.
    bodyParams.addRule(RelativeLayout.BELOW, ID_HEADER_CONTAINER);
    bodyParams.topMargin = gapSize;
    bodyContainer.setLayoutParams(bodyParams);
    bodyContainer.setOrientation(LinearLayout.VERTICAL);
    // isTopCard false selects the body shape, with its notch in the top edge, filled dark and
    // stroked cyan.
    bodyContainer.setBackground(
      new CurvedBoxDrawable(
        Color.parseColor(DEEP_VOID_BG),
        FUTURE_CYAN,
        dpToPx(context, 25f),
        cutoutRadius,
        gapSize,
        false,
        context,
        false));

    // The 65dp top padding clears the lower 50dp of the 100dp logo that overlaps the body, plus
    // 15dp before the title.
    int bodyPadding = dpToPx(context, 25);
    bodyContainer.setPadding(
      bodyPadding,
      dpToPx(context, 65),
      bodyPadding,
      bodyPadding);

    TextView titleTv = new TextView(context);
    titleTv.setGravity(Gravity.CENTER);
    titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    titleTv.setTypeface(null, Typeface.BOLD);
    titleTv.setTextColor(Color.WHITE);
    titleTv.setText(title);
    titleTv.setShadowLayer(20, 0, 0, Color.parseColor(FUTURE_CYAN));
    bodyContainer.addView(titleTv);

    // The message scrolls inside a fixed 80dp height, so long text does not stretch the dialog.
    ScrollView msgScroll = new ScrollView(context);
    LinearLayout.LayoutParams msgParams =
      new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dpToPx(context, 80));
    msgParams.topMargin = dpToPx(context, 10);
    msgParams.bottomMargin = dpToPx(context, 20);
    msgScroll.setLayoutParams(msgParams);

    TextView messageTv = new TextView(context);
    messageTv.setGravity(Gravity.CENTER);
    messageTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    messageTv.setTextColor(Color.parseColor("#AAAAAA"));
    messageTv.setLineSpacing(0, 1.2f);
    messageTv.setText(message);
    msgScroll.addView(messageTv);
    bodyContainer.addView(msgScroll);

    LinearLayout btnContainer = new LinearLayout(context);
    btnContainer.setLayoutParams(
      new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dpToPx(context, 50)));
    btnContainer.setOrientation(LinearLayout.HORIZONTAL);

    Button btnTelegram = new Button(context);
    // Both buttons use width 0 and weight 1 to split the row evenly; the 8dp end and start margins
    // leave 16dp between them.
    LinearLayout.LayoutParams teleParams =
      new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
    teleParams.weight = 1;
    teleParams.setMarginEnd(dpToPx(context, 8));
    btnTelegram.setLayoutParams(teleParams);
    btnTelegram.setText("TELEGRAM");
    btnTelegram.setTextColor(Color.WHITE);
    // A 50dp corner radius on a 50dp-tall button rounds the ends into a pill.
    btnTelegram.setBackground(
      createNeonDrawable(
        Color.BLACK,
        FUTURE_CYAN,
        50,
        2,
        context));

    Button btnUpdate = new Button(context);
    LinearLayout.LayoutParams updParams =
      new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
    updParams.weight = 1;
    updParams.setMarginStart(dpToPx(context, 8));
    btnUpdate.setLayoutParams(updParams);
    btnUpdate.setText(updateBtnText);
    btnUpdate.setTextColor(Color.BLACK);
    btnUpdate.setTypeface(null, Typeface.BOLD);
    btnUpdate.setBackground(
      createFutureGradient(FUTURE_CYAN, "#0099FF", 50, context));

    btnContainer.addView(btnTelegram);
    btnContainer.addView(btnUpdate);
    bodyContainer.addView(btnContainer);
    mainContent.addView(bodyContainer);

    // --- 4. إنشاء اللوغو العائم ---
    FrameLayout logoContainer = new FrameLayout(context);
    RelativeLayout.LayoutParams logoParams =
      new RelativeLayout.LayoutParams(logoSize, logoSize);
    logoParams.addRule(RelativeLayout.ALIGN_TOP, ID_BODY_CONTAINER);
    logoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    // The negative margin lifts the logo above the body's top edge by half its size plus half the
    // gap, centring it on the gap's midline, which is also the centre of both notches; at density
    // 2 this is -100 - 7 = -107px, and integer division drops the half pixel when the gap is odd.
    logoParams.topMargin = -(logoSize / 2) - (gapSize / 2);
    logoContainer.setLayoutParams(logoParams);

    logoContainer.setBackground(
      createNeonDrawable(
        Color.BLACK,
        FUTURE_PURPLE,
        logoSize / 2,
        4,
        context));
    // Elevation only exists from Lollipop on, so older versions get no shadow.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      logoContainer.setElevation(dpToPx(context, 10));
    }

    ImageView centerLogo = new ImageView(context);
    centerLogo.setLayoutParams(
      new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    int padImg = dpToPx(context, 15);
    centerLogo.setPadding(padImg, padImg, padImg, padImg);
    centerLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);

    // A missing or unreadable logo asset is ignored and the purple frame shows empty.
    try {
      InputStream is = context.getAssets().open("logo_center.png");
      centerLogo.setImageDrawable(Drawable.createFromStream(is, null));
      is.close();
    } catch (Exception e) {
    }

    logoContainer.addView(centerLogo);
    // Added last, the logo draws over both the header and the body where it straddles the gap.
    mainContent.addView(logoContainer);

    // --- العرض والتفعيل ---
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setView(rootContainer);
    final AlertDialog dialog = builder.create();

    // A transparent window background removes the default dialog frame so only the custom shapes
    // show; dim 0.9 darkens almost everything behind.
    if (dialog.getWindow() != null) {
      dialog
        .getWindow()
        .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      dialog.getWindow().setDimAmount(0.9f);
    }
    // Back presses and outside touches do nothing, so the close button is the only way to dismiss.
    dialog.setCancelable(false);

    // The player can only attach once the TextureView has a surface, after the dialog is shown and
    // laid out; until then the header shows no video.
    videoView.setSurfaceTextureListener(
      new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(
          SurfaceTexture surface,
          int width,
          int height) {
          try {
            AssetFileDescriptor afd =
              context.getAssets().openFd("header_anim.mp4");
            final MediaPlayer mediaPlayer = new MediaPlayer();
            // Offset and length locate the video inside the packaged assets; openFd throws on a
            // compressed asset, and the catch leaves the header blank.
            mediaPlayer.setDataSource(
              afd.getFileDescriptor(),
              afd.getStartOffset(),
              afd.getLength());
            afd.close();
            mediaPlayer.setSurface(new Surface(surface));
            // Both channels at 0 mute the video, and looping restarts it endlessly.
            mediaPlayer.setVolume(0f, 0f);
            mediaPlayer.setLooping(true);
            // prepareAsync returns at once and playback begins in the prepared callback, keeping
            // the UI thread free.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(
              new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                  mp.start();
                }
              });
            // Dismissal stops and releases the player; this listener is only registered once the
            // player exists, so dismissing earlier leaves nothing to release.
            dialog.setOnDismissListener(
              new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  try {
                    if (mediaPlayer.isPlaying()) {
                      mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                  } catch (Exception e) {
                  }
                }
              });
          } catch (Exception e) {
          }
        }

        public void onSurfaceTextureSizeChanged(
          SurfaceTexture surface,
          int width,
          int height) {
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
          return true;
        }

        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
      });

    final View.OnClickListener closeAction =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dialog.dismiss();
        }
      };
    btnClose.setOnClickListener(closeAction);

    btnTelegram.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            Intent i =
              new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://t.me/example_dev"));
            // NEW_TASK lets startActivity work when the context is not an Activity; any failure,
            // such as no app able to open the link, is swallowed.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
          } catch (Exception e) {
          }
        }
      });

    btnUpdate.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            // Opens the config's UpdateButtonUrl in whichever app handles it; failures are ignored
            // and the dialog stays open.
            context.startActivity(
              new Intent(
                Intent.ACTION_VIEW,
                Uri.parse(updateUrl)));
          } catch (Exception e) {
          }
        }
      });

    dialog.show();

    // The root starts transparent and 50dp lower, then rises and fades in over 500 ms, the
    // overshoot carrying it slightly past 0 before settling.
    rootContainer.setAlpha(0f);
    rootContainer.setTranslationY(dpToPx(context, 50));
    rootContainer
      .animate()
      .alpha(1f)
      .translationY(0f)
      .setDuration(500)
      .setInterpolator(new OvershootInterpolator(1.2f))
      .start();
  }

  // --- دوال التنسيق ---
  private static GradientDrawable createNeonDrawable(
    int bgColor,
    String strokeColor,
    float cornerRadiusDp,
    int strokeWidthDp,
    Context context) {
    // Radius and stroke width arrive in dp and are converted here; the stroke color is parsed from
    // hex and throws IllegalArgumentException on a malformed string.
    GradientDrawable gd = new GradientDrawable();
    gd.setColor(bgColor);
    gd.setCornerRadius(dpToPx(context, cornerRadiusDp));
    gd.setStroke(dpToPx(context, strokeWidthDp), Color.parseColor(strokeColor));
    return gd;
  }

  private static GradientDrawable createFutureGradient(
    String startColor, String endColor, float cornerRadiusDp, Context context) {
    GradientDrawable gd =
      new GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        new int[] {
          Color.parseColor(startColor),
          Color.parseColor(endColor)
        });
    gd.setCornerRadius(dpToPx(context, cornerRadiusDp));
    return gd;
  }

  private static int dpToPx(Context context, float dp) {
    // Rounds to the nearest pixel: 7dp at density 2.75 is 19.25, giving 19.
    return Math.round(
      dp * context.getResources().getDisplayMetrics().density);
  }

  // --- كلاس الشكل الهندسي ---
  public static class ClipPathLayout extends FrameLayout {
    /**
     * FrameLayout that clips all its children to the header shape, which is rebuilt from the
     * current size on every draw.
     */
    private final Path path = new Path();
    private final float cornerRadius;
    private final float cutoutRadius;
    private final float gapSize;
    private final boolean isTop;

    public ClipPathLayout(
      Context context,
      float cornerRadius,
      float cutoutRadius,
      float gapSize,
      boolean isTop) {
      super(context);
      this.cornerRadius = cornerRadius;
      this.cutoutRadius = cutoutRadius;
      this.gapSize = gapSize;
      this.isTop = isTop;
      // Before API 18, clipPath is unsupported on hardware-accelerated canvases, so the view falls
      // back to software rendering.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
      // Resetting first keeps each frame from appending another outline to the path.
      path.reset();
      float w = getWidth();
      float h = getHeight();
      float cx = w / 2f;
      // This is half the chord where the notch circle, centred half a gap below the bottom edge,
      // crosses that edge: with radius 62 and gap 7 it is sqrt(62² - 3.5²) = sqrt(3831.75) ≈ 61.9,
      // so the notch spans about 123.8px.
      float horizontalOffset = (float) Math.sqrt(Math.pow(cutoutRadius, 2) - Math.pow(gapSize / 2f, 2));

      if (isTop) {
        // The outline runs clockwise from the top-left; each corner is a quadratic curve whose
        // control point is the corner itself.
        path.moveTo(0, cornerRadius);
        path.quadTo(0, 0, cornerRadius, 0);
        path.lineTo(w - cornerRadius, 0);
        path.quadTo(w, 0, w, cornerRadius);
        path.lineTo(w, h - cornerRadius);
        path.quadTo(w, h, w - cornerRadius, h);
        path.lineTo(cx + horizontalOffset, h);
        // Bounding box of the notch circle centred at (cx, h + gapSize/2), the midline of the gap
        // under the header.
        RectF rect =
          new RectF(
            cx - cutoutRadius,
            h + (gapSize / 2f) - cutoutRadius,
            cx + cutoutRadius,
            h + (gapSize / 2f) + cutoutRadius);
        // Start angle of (cx + horizontalOffset, h) on the circle; screen y grows downward, so the
        // angle is negative, about -3.24° in the example.
        float angle =
          (float) Math.toDegrees(
            Math.atan2(-(gapSize / 2f), horizontalOffset));
        // Sweeps -180 - 2·angle, about -173.5°, counterclockwise over the top of the circle, so
        // the arc bites upward into the header and ends at the mirrored point (cx -
        // horizontalOffset, h).
        path.arcTo(rect, angle, -180 - (2 * angle), false);
        path.lineTo(cornerRadius, h);
        path.quadTo(0, h, 0, h - cornerRadius);
        path.close();
      }
      // Clipping before super.dispatchDraw limits every child, including the video and the border,
      // to the path.
      canvas.clipPath(path);
      super.dispatchDraw(canvas);
    }
  }

  // --- كلاس الرسم ---
  private static class CurvedBoxDrawable extends Drawable {
    /**
     * Drawable form of the same outline, used as the header border (stroke only) and the body
     * background (fill plus stroke).
     */
    private final Path path = new Path();
    private final Paint paintFill;
    private final Paint paintStroke;
    private final float cornerRadius;
    private final float cutoutRadius;
    private final float gapSize;
    private final boolean isTopCard;
    private final boolean strokeOnly;

    public CurvedBoxDrawable(
      int fillColor,
      String strokeColor,
      float cornerRadius,
      float cutoutRadius,
      float gapSize,
      boolean isTopCard,
      Context context,
      boolean strokeOnly) {
      this.cornerRadius = cornerRadius;
      this.cutoutRadius = cutoutRadius;
      this.gapSize = gapSize;
      this.isTopCard = isTopCard;
      this.strokeOnly = strokeOnly;

      paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
      paintFill.setColor(fillColor);
      paintFill.setStyle(Paint.Style.FILL);

      // The stroke is 2dp and round-capped, and a 10dp shadow in the stroke color gives the glow.
      paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
      paintStroke.setColor(Color.parseColor(strokeColor));
      paintStroke.setStyle(Paint.Style.STROKE);
      paintStroke.setStrokeWidth(dpToPx(context, 2));
      paintStroke.setStrokeCap(Paint.Cap.ROUND);
      paintStroke.setShadowLayer(
        dpToPx(context, 10),
        0,
        0,
        Color.parseColor(strokeColor));
    }

    /**
     * The path depends only on the bounds' width and height, so it is rebuilt on each bounds
     * change and assumes the background sits at 0,0.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
      super.onBoundsChange(bounds);
      path.reset();
      float w = bounds.width();
      float h = bounds.height();
      float cx = w / 2f;
      float horizontalOffset = (float) Math.sqrt(Math.pow(cutoutRadius, 2) - Math.pow(gapSize / 2f, 2));

      // The top-card branch repeats ClipPathLayout's path, so the stroke lines up with the clipped
      // video.
      if (isTopCard) {
        path.moveTo(0, cornerRadius);
        path.quadTo(0, 0, cornerRadius, 0);
        path.lineTo(w - cornerRadius, 0);
        path.quadTo(w, 0, w, cornerRadius);
        path.lineTo(w, h - cornerRadius);
        path.quadTo(w, h, w - cornerRadius, h);
        path.lineTo(cx + horizontalOffset, h);
        RectF rect =
          new RectF(
            cx - cutoutRadius,
            h + (gapSize / 2f) - cutoutRadius,
            cx + cutoutRadius,
            h + (gapSize / 2f) + cutoutRadius);
        float angle =
          (float) Math.toDegrees(
            Math.atan2(-(gapSize / 2f), horizontalOffset));
        path.arcTo(rect, angle, -180 - (2 * angle), false);
        path.lineTo(cornerRadius, h);
        path.quadTo(0, h, 0, h - cornerRadius);
        path.close();
      } else {
        // The body outline runs from the top-left down and around to the top-right, then back
        // along the top edge toward the notch.
        path.moveTo(0, cornerRadius);
        path.lineTo(0, h - cornerRadius);
        path.quadTo(0, h, cornerRadius, h);
        path.lineTo(w - cornerRadius, h);
        path.quadTo(w, h, w, h - cornerRadius);
        path.lineTo(w, cornerRadius);
        path.quadTo(w, 0, w - cornerRadius, 0);
        path.lineTo(cx + horizontalOffset, 0);
        // This circle is centred half a gap above the top edge, so with the cards gapSize apart
        // both notches lie on the same circle.
        RectF rect =
          new RectF(
            cx - cutoutRadius,
            -(gapSize / 2f) - cutoutRadius,
            cx + cutoutRadius,
            -(gapSize / 2f) + cutoutRadius);
        // The angle is positive here, about +3.24° in the example, because the crossing point lies
        // below the centre.
        float angle =
          (float) Math.toDegrees(Math.atan2(gapSize / 2f, horizontalOffset));
        // Sweeps 180 - 2·angle, about 173.5°, clockwise through the bottom of the circle, so the
        // arc bites down into the body and ends at (cx - horizontalOffset, 0).
        path.arcTo(rect, angle, 180 - (2 * angle), false);
        path.lineTo(cornerRadius, 0);
        path.quadTo(0, 0, 0, cornerRadius);
        path.close();
      }
    }

    @Override
    public void draw(Canvas canvas) {
      // The fill goes first so the stroke and glow sit on top; strokeOnly skips the fill.
      if (!strokeOnly) {
        canvas.drawPath(path, paintFill);
      }
      canvas.drawPath(path, paintStroke);
    }

    @Override
    public void setAlpha(int alpha) {
      paintFill.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
      paintFill.setColorFilter(colorFilter);
    }

    /**
     * Pixels outside the path stay transparent, so the drawable reports itself translucent.
     */
    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }
}
