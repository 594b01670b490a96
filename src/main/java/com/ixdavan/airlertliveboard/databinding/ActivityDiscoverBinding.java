/*
 * Builds or wraps the activity_discover layout and exposes its Toolbar, its WebView and an
 * included call row under a LinearLayout root. The call row is stored as the IncludeCallRowBinding
 * produced from the found view, not as the view itself. inflate always ends in bind. bind either
 * returns a binding with every field filled or throws, naming the first id it could not find.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;

public final class ActivityDiscoverBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final IncludeCallRowBinding discoverCall;

  @NonNull
  public final Toolbar discoverToolbar;

  @NonNull
  public final WebView discoverWeb;

  private ActivityDiscoverBinding(@NonNull LinearLayout rootView,
      @NonNull IncludeCallRowBinding discoverCall, @NonNull Toolbar discoverToolbar,
      @NonNull WebView discoverWeb) {
    this.rootView = rootView;
    this.discoverCall = discoverCall;
    this.discoverToolbar = discoverToolbar;
    this.discoverWeb = discoverWeb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDiscoverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDiscoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only informs the root's layout params here; attachment happens through addView,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_discover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDiscoverBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error.
    int id;
    missingId: {
      id = R.id.discoverCall;
      View discoverCall = ViewBindings.findChildViewById(rootView, id);
      if (discoverCall == null) {
        break missingId;
      }
      // The include's root is handed to IncludeCallRowBinding.bind only after it is found; any
      // exception from that call propagates as is rather than through the missing-id message
      // below.
      IncludeCallRowBinding binding_discoverCall = IncludeCallRowBinding.bind(discoverCall);

      id = R.id.discoverToolbar;
      Toolbar discoverToolbar = ViewBindings.findChildViewById(rootView, id);
      if (discoverToolbar == null) {
        break missingId;
      }

      id = R.id.discoverWeb;
      WebView discoverWeb = ViewBindings.findChildViewById(rootView, id);
      if (discoverWeb == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; the nested binding, not the raw view, goes
      // into discoverCall.
      return new ActivityDiscoverBinding((LinearLayout) rootView, binding_discoverCall,
          discoverToolbar, discoverWeb);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
