/*
 * Inflates activity_get_started or binds an existing instance of it, finding four Buttons below
 * its ScrollView root and holding them in public final fields. Every path to an instance passes
 * through bind, whose lookups must all succeed before the private constructor is called; otherwise
 * a NullPointerException names the missing id. getRoot hands back the ScrollView so the screen can
 * be placed.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;

public final class ActivityGetStartedBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnGetStartedBoard;

  @NonNull
  public final Button btnGetStartedDiscover;

  @NonNull
  public final Button btnGetStartedProgrammer;

  @NonNull
  public final Button btnGetStartedShop;

  /**
   * Reached only from bind, after all four lookups have passed, so none of the stored fields can
   * be null.
   */
  private ActivityGetStartedBinding(@NonNull ScrollView rootView,
      @NonNull Button btnGetStartedBoard, @NonNull Button btnGetStartedDiscover,
      @NonNull Button btnGetStartedProgrammer, @NonNull Button btnGetStartedShop) {
    this.rootView = rootView;
    this.btnGetStartedBoard = btnGetStartedBoard;
    this.btnGetStartedDiscover = btnGetStartedDiscover;
    this.btnGetStartedProgrammer = btnGetStartedProgrammer;
    this.btnGetStartedShop = btnGetStartedShop;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGetStartedBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no parent layout params and no attachment; the returned root is still
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGetStartedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false in the inflater call, so the addView below is the only attachment;
    // with attachToParent true and no parent, that call fails.
    View root = inflater.inflate(R.layout.activity_get_started, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGetStartedBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error.
    int id;
    missingId: {
      // If btnGetStartedBoard and btnGetStartedShop were both absent, the id reported would be
      // btnGetStartedBoard, since checks stop at the first gap in this order.
      id = R.id.btnGetStartedBoard;
      Button btnGetStartedBoard = ViewBindings.findChildViewById(rootView, id);
      if (btnGetStartedBoard == null) {
        break missingId;
      }

      id = R.id.btnGetStartedDiscover;
      Button btnGetStartedDiscover = ViewBindings.findChildViewById(rootView, id);
      if (btnGetStartedDiscover == null) {
        break missingId;
      }

      id = R.id.btnGetStartedProgrammer;
      Button btnGetStartedProgrammer = ViewBindings.findChildViewById(rootView, id);
      if (btnGetStartedProgrammer == null) {
        break missingId;
      }

      id = R.id.btnGetStartedShop;
      Button btnGetStartedShop = ViewBindings.findChildViewById(rootView, id);
      if (btnGetStartedShop == null) {
        break missingId;
      }

      return new ActivityGetStartedBinding((ScrollView) rootView, btnGetStartedBoard,
          btnGetStartedDiscover, btnGetStartedProgrammer, btnGetStartedShop);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
