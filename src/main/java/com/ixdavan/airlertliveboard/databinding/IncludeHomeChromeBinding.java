/*
 * Wraps the include_home_chrome layout, whose root is a LinearLayout, in a holder with eleven
 * typed child fields: five text views, three buttons and three nested LinearLayouts. Both inflate
 * overloads build the view tree and hand it to bind. bind looks up every child by id and
 * constructs the holder only when all of them are found. A missing child ends the lookups there
 * and raises a NullPointerException carrying that id's resource name. The fields are final and set
 * once in the private constructor, so a new view tree needs a new binding.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;
import com.google.android.material.button.MaterialButton;

public final class IncludeHomeChromeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bandPhone;

  @NonNull
  public final TextView bandStrapline;

  @NonNull
  public final MaterialButton btnHomeInfo;

  @NonNull
  public final MaterialButton btnHomeTheme;

  @NonNull
  public final MaterialButton btnOfflineRetry;

  @NonNull
  public final TextView homeTitle;

  /**
   * offlineStrip and offlineStripText are bound as separate views, so the container and the text
   * inside it can be changed independently.
   */
  @NonNull
  public final LinearLayout offlineStrip;

  @NonNull
  public final TextView offlineStripText;

  @NonNull
  public final LinearLayout tealBand;

  @NonNull
  public final LinearLayout titleBand;

  @NonNull
  public final TextView wordmarkBox;

  /**
   * Private; instances come only from bind, after every argument has been checked for null.
   */
  private IncludeHomeChromeBinding(@NonNull LinearLayout rootView, @NonNull TextView bandPhone,
      @NonNull TextView bandStrapline, @NonNull MaterialButton btnHomeInfo,
      @NonNull MaterialButton btnHomeTheme, @NonNull MaterialButton btnOfflineRetry,
      @NonNull TextView homeTitle, @NonNull LinearLayout offlineStrip,
      @NonNull TextView offlineStripText, @NonNull LinearLayout tealBand,
      @NonNull LinearLayout titleBand, @NonNull TextView wordmarkBox) {
    this.rootView = rootView;
    this.bandPhone = bandPhone;
    this.bandStrapline = bandStrapline;
    this.btnHomeInfo = btnHomeInfo;
    this.btnHomeTheme = btnHomeTheme;
    this.btnOfflineRetry = btnOfflineRetry;
    this.homeTitle = homeTitle;
    this.offlineStrip = offlineStrip;
    this.offlineStripText = offlineStripText;
    this.tealBand = tealBand;
    this.titleBand = titleBand;
    this.wordmarkBox = wordmarkBox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeHomeChromeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root has no layout parameters
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeHomeChromeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; it only decides whether addView runs below,
    // and that call needs a non-null parent.
    View root = inflater.inflate(R.layout.include_home_chrome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeHomeChromeBinding bind(@NonNull View rootView) {
    // Kept outside the labeled block so the throw below can report which of the eleven ids failed.
    int id;
    // bind only checks that each id exists somewhere below the root, not how the views nest inside
    // one another, and it stops at the first one that is missing, in the order written here.
    missingId: {
      id = R.id.bandPhone;
      TextView bandPhone = ViewBindings.findChildViewById(rootView, id);
      if (bandPhone == null) {
        break missingId;
      }

      id = R.id.bandStrapline;
      TextView bandStrapline = ViewBindings.findChildViewById(rootView, id);
      if (bandStrapline == null) {
        break missingId;
      }

      id = R.id.btnHomeInfo;
      MaterialButton btnHomeInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeInfo == null) {
        break missingId;
      }

      id = R.id.btnHomeTheme;
      MaterialButton btnHomeTheme = ViewBindings.findChildViewById(rootView, id);
      if (btnHomeTheme == null) {
        break missingId;
      }

      id = R.id.btnOfflineRetry;
      MaterialButton btnOfflineRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnOfflineRetry == null) {
        break missingId;
      }

      id = R.id.homeTitle;
      TextView homeTitle = ViewBindings.findChildViewById(rootView, id);
      if (homeTitle == null) {
        break missingId;
      }

      id = R.id.offlineStrip;
      LinearLayout offlineStrip = ViewBindings.findChildViewById(rootView, id);
      if (offlineStrip == null) {
        break missingId;
      }

      id = R.id.offlineStripText;
      TextView offlineStripText = ViewBindings.findChildViewById(rootView, id);
      if (offlineStripText == null) {
        break missingId;
      }

      id = R.id.tealBand;
      LinearLayout tealBand = ViewBindings.findChildViewById(rootView, id);
      if (tealBand == null) {
        break missingId;
      }

      id = R.id.titleBand;
      LinearLayout titleBand = ViewBindings.findChildViewById(rootView, id);
      if (titleBand == null) {
        break missingId;
      }

      id = R.id.wordmarkBox;
      TextView wordmarkBox = ViewBindings.findChildViewById(rootView, id);
      if (wordmarkBox == null) {
        break missingId;
      }

      // Casting the root assumes the layout's top element is a LinearLayout; otherwise this throws
      // a ClassCastException after every child lookup succeeded.
      return new IncludeHomeChromeBinding((LinearLayout) rootView, bandPhone, bandStrapline,
          btnHomeInfo, btnHomeTheme, btnOfflineRetry, homeTitle, offlineStrip, offlineStripText,
          tealBand, titleBand, wordmarkBox);
    }
    // The resource name makes the message readable, in contrast to the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
