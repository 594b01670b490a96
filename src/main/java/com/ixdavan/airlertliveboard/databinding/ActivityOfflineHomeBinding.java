/*
 * Holds typed references to the offline home screen's views so callers avoid repeated id lookups.
 * Callers either inflate the activity_offline_home layout, which then binds it, or call bind on a
 * view tree they already have. Both paths end in bind, which checks every required child before
 * the private constructor stores them. The included home chrome section is exposed as its own
 * nested binding, not as a raw view.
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

public final class ActivityOfflineHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnOfflineDiscover;

  @NonNull
  public final TextView btnOfflineProgrammer;

  /**
   * Wraps the included chrome view, so its children are reached through this nested binding rather
   * than by id on this root.
   */
  @NonNull
  public final IncludeHomeChromeBinding homeChrome;

  @NonNull
  public final TextView offlineKicker;

  private ActivityOfflineHomeBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnOfflineDiscover, @NonNull TextView btnOfflineProgrammer,
      @NonNull IncludeHomeChromeBinding homeChrome, @NonNull TextView offlineKicker) {
    this.rootView = rootView;
    this.btnOfflineDiscover = btnOfflineDiscover;
    this.btnOfflineProgrammer = btnOfflineProgrammer;
    this.homeChrome = homeChrome;
    this.offlineKicker = offlineKicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOfflineHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOfflineHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root can take layout params from it. Attaching is done by
    // addView below instead, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_offline_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOfflineHomeBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which the exception below reports.
    int id;
    missingId: {
      id = R.id.btnOfflineDiscover;
      TextView btnOfflineDiscover = ViewBindings.findChildViewById(rootView, id);
      if (btnOfflineDiscover == null) {
        break missingId;
      }

      id = R.id.btnOfflineProgrammer;
      TextView btnOfflineProgrammer = ViewBindings.findChildViewById(rootView, id);
      if (btnOfflineProgrammer == null) {
        break missingId;
      }

      id = R.id.homeChrome;
      View homeChrome = ViewBindings.findChildViewById(rootView, id);
      if (homeChrome == null) {
        break missingId;
      }
      // The included view is bound before the last lookup, so this runs even if offlineKicker
      // turns out to be missing.
      IncludeHomeChromeBinding binding_homeChrome = IncludeHomeChromeBinding.bind(homeChrome);

      id = R.id.offlineKicker;
      TextView offlineKicker = ViewBindings.findChildViewById(rootView, id);
      if (offlineKicker == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; a different root type fails here
      // with a ClassCastException, not the missing-view error.
      return new ActivityOfflineHomeBinding((LinearLayout) rootView, btnOfflineDiscover,
          btnOfflineProgrammer, binding_homeChrome, offlineKicker);
    }
    // id still holds the lookup that failed. For example, if btnOfflineProgrammer is absent, id
    // equals R.id.btnOfflineProgrammer and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
