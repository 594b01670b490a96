/*
 * Binds the splash screen's badge view and three text lines under a LinearLayout root. Callers
 * inflate activity_splash, which routes to bind, or bind an existing view. bind confirms all four
 * children in declaration order before the private constructor stores them, so getRoot and every
 * field are non-null once an instance exists.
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
import com.ixdavan.airlertliveboard.ui.AirlertLogoBadgeView;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as the app's own badge view, so the layout must declare that class at splashBadge or the
   * assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final AirlertLogoBadgeView splashBadge;

  @NonNull
  public final TextView splashByline;

  @NonNull
  public final TextView splashPoweredBy;

  @NonNull
  public final TextView splashStatus;

  private ActivitySplashBinding(@NonNull LinearLayout rootView,
      @NonNull AirlertLogoBadgeView splashBadge, @NonNull TextView splashByline,
      @NonNull TextView splashPoweredBy, @NonNull TextView splashStatus) {
    this.rootView = rootView;
    this.splashBadge = splashBadge;
    this.splashByline = splashByline;
    this.splashPoweredBy = splashPoweredBy;
    this.splashStatus = splashStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither attached nor given a container's layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching happens in addView below, so a true
    // attachToParent with a null parent fails there.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which the exception below reports.
    int id;
    // Checks splashBadge, splashByline, splashPoweredBy and splashStatus in that order. With both
    // byline and status missing, only splashByline is reported.
    missingId: {
      id = R.id.splashBadge;
      AirlertLogoBadgeView splashBadge = ViewBindings.findChildViewById(rootView, id);
      if (splashBadge == null) {
        break missingId;
      }

      id = R.id.splashByline;
      TextView splashByline = ViewBindings.findChildViewById(rootView, id);
      if (splashByline == null) {
        break missingId;
      }

      id = R.id.splashPoweredBy;
      TextView splashPoweredBy = ViewBindings.findChildViewById(rootView, id);
      if (splashPoweredBy == null) {
        break missingId;
      }

      id = R.id.splashStatus;
      TextView splashStatus = ViewBindings.findChildViewById(rootView, id);
      if (splashStatus == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; another root type fails here with a
      // ClassCastException instead of the missing-view message.
      return new ActivitySplashBinding((LinearLayout) rootView, splashBadge, splashByline,
          splashPoweredBy, splashStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
