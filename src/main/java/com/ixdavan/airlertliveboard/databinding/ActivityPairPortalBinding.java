/*
 * Gives typed access to the pairing portal screen's close button, status text and web view.
 * Callers inflate activity_pair_portal or hand an existing tree to bind. bind confirms all three
 * children before the private constructor keeps them, and the root is fixed as the LinearLayout
 * that getRoot returns.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityPairPortalBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClosePair;

  @NonNull
  public final TextView pairStatus;

  /**
   * The web view is handed out as is; nothing here sets its settings or clients, so callers
   * configure it themselves.
   */
  @NonNull
  public final WebView pairWebView;

  private ActivityPairPortalBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnClosePair, @NonNull TextView pairStatus,
      @NonNull WebView pairWebView) {
    this.rootView = rootView;
    this.btnClosePair = btnClosePair;
    this.pairStatus = pairStatus;
    this.pairWebView = pairWebView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPairPortalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPairPortalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by addView after inflation, not through the inflater, so a true
    // flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_pair_portal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPairPortalBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which the exception below reports.
    int id;
    // Lookups run in field order, and only the first missing view is reported even if several are
    // absent.
    missingId: {
      id = R.id.btnClosePair;
      MaterialButton btnClosePair = ViewBindings.findChildViewById(rootView, id);
      if (btnClosePair == null) {
        break missingId;
      }

      id = R.id.pairStatus;
      TextView pairStatus = ViewBindings.findChildViewById(rootView, id);
      if (pairStatus == null) {
        break missingId;
      }

      id = R.id.pairWebView;
      WebView pairWebView = ViewBindings.findChildViewById(rootView, id);
      if (pairWebView == null) {
        break missingId;
      }

      return new ActivityPairPortalBinding((LinearLayout) rootView, btnClosePair, pairStatus,
          pairWebView);
    }
    // The resource name, in the package:type/entry form, is reported instead of the raw int so the
    // failure is readable in logs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
