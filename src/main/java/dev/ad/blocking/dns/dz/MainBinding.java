/*
 * Inflates the main layout and holds typed references to its views. inflate builds the view tree
 * and hands its root to bind. bind casts that root to LinearLayout, looks up each id among the
 * root's children and throws IllegalStateException if any id is absent, so a built MainBinding has
 * no null fields.
 */
package dev.ad.blocking.dns.dz;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

public final class MainBinding {
  public final LinearLayout rootView;

  public final TextView textview11;

  public final CardView cardBtn;

  public final LinearLayout linear2;

  public final ImageView imgPower;

  public final TextView txtStatus;

  public final TextView textview12;

  private MainBinding(LinearLayout rootView, TextView textview11, CardView cardBtn,
      LinearLayout linear2, ImageView imgPower, TextView txtStatus, TextView textview12) {
    this.rootView = rootView;
    this.textview11 = textview11;
    this.cardBtn = cardBtn;
    this.linear2 = linear2;
    this.imgPower = imgPower;
    this.txtStatus = txtStatus;
    this.textview12 = textview12;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static MainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated unattached and then added by hand, so the returned root is the
   * layout's own root, not parent; attachToParent true needs a non-null parent.
   */
  public static MainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static MainBinding bind(View rootView) {
    LinearLayout root = (LinearLayout) rootView;
    TextView textview11 = findChildViewById(rootView, R.id.textview11);
    CardView cardBtn = findChildViewById(rootView, R.id.card_btn);
    LinearLayout linear2 = findChildViewById(rootView, R.id.linear2);
    ImageView imgPower = findChildViewById(rootView, R.id.img_power);
    TextView txtStatus = findChildViewById(rootView, R.id.txt_status);
    TextView textview12 = findChildViewById(rootView, R.id.textview12);
    if (textview11 == null || cardBtn == null || linear2 == null || imgPower == null || txtStatus == null || textview12 == null) {
      throw new IllegalStateException("Required views are missing");
    }
    return new MainBinding(root, textview11, cardBtn, linear2, imgPower, txtStatus, textview12);
  }

  // Looks up the view with the given id inside the direct children of root.
  private static <T extends View> T findChildViewById(View root, int id) {
    // Each direct child's whole subtree is searched in child order and the first hit wins; the
    // root itself is never matched, and a root that is not a ViewGroup yields null.
    if (root instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) root;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        T found = viewGroup.getChildAt(i).findViewById(id);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
