/*
 * Binds the setup screen under a ScrollView root: eight buttons, two text inputs, a badge view, a
 * host layout, a label and a status line. inflate builds activity_setup and passes the result to
 * bind, or callers bind an existing tree themselves. bind checks each of the fourteen children in
 * turn and only then calls the private constructor, so every field of a constructed instance is
 * set. getRoot returns that ScrollView.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;
import com.ixdavan.airlertliveboard.ui.AirlertLogoBadgeView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivitySetupBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAirlertHome;

  @NonNull
  public final MaterialButton btnAutoFill;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnCreateDevice;

  @NonNull
  public final MaterialButton btnDiscover;

  @NonNull
  public final MaterialButton btnReusePrevious;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnSensorProgrammer;

  @NonNull
  public final TextInputEditText inputKeyId;

  @NonNull
  public final TextInputEditText inputSecret;

  /**
   * The layout must use this custom view class at logoBadge; a different class there would fail
   * with a ClassCastException when bind assigns it.
   */
  @NonNull
  public final AirlertLogoBadgeView logoBadge;

  /**
   * Only the container is kept. The binding adds or removes no children, so the contents of this
   * layout depend entirely on callers.
   */
  @NonNull
  public final LinearLayout savedAccountsHost;

  @NonNull
  public final TextView savedAccountsLabel;

  @NonNull
  public final TextView statusText;

  /**
   * Private, so instances only come from bind after every lookup has succeeded. Arguments arrive
   * in the same order as the field declarations.
   */
  private ActivitySetupBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnAirlertHome,
      @NonNull MaterialButton btnAutoFill, @NonNull MaterialButton btnClear,
      @NonNull MaterialButton btnCreateDevice, @NonNull MaterialButton btnDiscover,
      @NonNull MaterialButton btnReusePrevious, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnSensorProgrammer, @NonNull TextInputEditText inputKeyId,
      @NonNull TextInputEditText inputSecret, @NonNull AirlertLogoBadgeView logoBadge,
      @NonNull LinearLayout savedAccountsHost, @NonNull TextView savedAccountsLabel,
      @NonNull TextView statusText) {
    this.rootView = rootView;
    this.btnAirlertHome = btnAirlertHome;
    this.btnAutoFill = btnAutoFill;
    this.btnClear = btnClear;
    this.btnCreateDevice = btnCreateDevice;
    this.btnDiscover = btnDiscover;
    this.btnReusePrevious = btnReusePrevious;
    this.btnSave = btnSave;
    this.btnSensorProgrammer = btnSensorProgrammer;
    this.inputKeyId = inputKeyId;
    this.inputSecret = inputSecret;
    this.logoBadge = logoBadge;
    this.savedAccountsHost = savedAccountsHost;
    this.savedAccountsLabel = savedAccountsLabel;
    this.statusText = statusText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so no container layout params apply to the ScrollView root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; attaching is left to addView below, which needs a non-null
    // parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which the exception below reports.
    int id;
    // The fourteen lookups run in field order, and only the first missing view is reported. For
    // example, with inputSecret and statusText both gone, the exception names inputSecret.
    missingId: {
      id = R.id.btnAirlertHome;
      MaterialButton btnAirlertHome = ViewBindings.findChildViewById(rootView, id);
      if (btnAirlertHome == null) {
        break missingId;
      }

      id = R.id.btnAutoFill;
      MaterialButton btnAutoFill = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoFill == null) {
        break missingId;
      }

      id = R.id.btnClear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnCreateDevice;
      MaterialButton btnCreateDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateDevice == null) {
        break missingId;
      }

      id = R.id.btnDiscover;
      MaterialButton btnDiscover = ViewBindings.findChildViewById(rootView, id);
      if (btnDiscover == null) {
        break missingId;
      }

      id = R.id.btnReusePrevious;
      MaterialButton btnReusePrevious = ViewBindings.findChildViewById(rootView, id);
      if (btnReusePrevious == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSensorProgrammer;
      MaterialButton btnSensorProgrammer = ViewBindings.findChildViewById(rootView, id);
      if (btnSensorProgrammer == null) {
        break missingId;
      }

      id = R.id.inputKeyId;
      TextInputEditText inputKeyId = ViewBindings.findChildViewById(rootView, id);
      if (inputKeyId == null) {
        break missingId;
      }

      id = R.id.inputSecret;
      TextInputEditText inputSecret = ViewBindings.findChildViewById(rootView, id);
      if (inputSecret == null) {
        break missingId;
      }

      id = R.id.logoBadge;
      // A view at this id whose class is not the badge type fails this assignment with a
      // ClassCastException rather than reaching the null check.
      AirlertLogoBadgeView logoBadge = ViewBindings.findChildViewById(rootView, id);
      if (logoBadge == null) {
        break missingId;
      }

      id = R.id.savedAccountsHost;
      LinearLayout savedAccountsHost = ViewBindings.findChildViewById(rootView, id);
      if (savedAccountsHost == null) {
        break missingId;
      }

      id = R.id.savedAccountsLabel;
      TextView savedAccountsLabel = ViewBindings.findChildViewById(rootView, id);
      if (savedAccountsLabel == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      // The cast assumes the root is a ScrollView; another root type fails here with a
      // ClassCastException, not the missing-view message.
      return new ActivitySetupBinding((ScrollView) rootView, btnAirlertHome, btnAutoFill, btnClear,
          btnCreateDevice, btnDiscover, btnReusePrevious, btnSave, btnSensorProgrammer, inputKeyId,
          inputSecret, logoBadge, savedAccountsHost, savedAccountsLabel, statusText);
    }
    // id is reassigned before every lookup, so here it names the view whose null check broke out.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
