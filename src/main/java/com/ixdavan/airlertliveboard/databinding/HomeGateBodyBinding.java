/*
 * Wraps the home_gate_body layout in a holder with typed fields for five buttons, a nested
 * LinearLayout host, and the LinearLayout root itself. The inflate overloads build the view tree
 * and pass it to bind. bind checks each child as soon as it looks it up and throws a
 * NullPointerException with the missing id's resource name at the first one it cannot find. The
 * root appears twice, as getRoot and as the public gateBody field, and both refer to the same
 * LinearLayout.
 */
package com.ixdavan.airlertliveboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixdavan.airlertliveboard.R;
import com.google.android.material.button.MaterialButton;

public final class HomeGateBodyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnGateAppKey;
  @NonNull
  public final MaterialButton btnGatePair;
  @NonNull
  public final MaterialButton btnGateRegister;
  @NonNull
  public final MaterialButton btnGateSavedInfo;
  @NonNull
  public final MaterialButton btnGateSignIn;
  /**
   * This is the same object as rootView, because bind passes the root for both constructor
   * arguments.
   */
  @NonNull
  public final LinearLayout gateBody;
  @NonNull
  public final LinearLayout gateSavedHost;

  private HomeGateBodyBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnGateAppKey, @NonNull MaterialButton btnGatePair,
      @NonNull MaterialButton btnGateRegister, @NonNull MaterialButton btnGateSavedInfo,
      @NonNull MaterialButton btnGateSignIn, @NonNull LinearLayout gateBody,
      @NonNull LinearLayout gateSavedHost) {
    this.rootView = rootView;
    this.btnGateAppKey = btnGateAppKey;
    this.btnGatePair = btnGatePair;
    this.btnGateRegister = btnGateRegister;
    this.btnGateSavedInfo = btnGateSavedInfo;
    this.btnGateSignIn = btnGateSignIn;
    this.gateBody = gateBody;
    this.gateSavedHost = gateSavedHost;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeGateBodyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeGateBodyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent only supplies layout parameters, then attaches with
    // addView only if asked; a null parent with attachToParent true fails there.
    View root = inflater.inflate(R.layout.home_gate_body, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeGateBodyBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup so the thrown message can turn the id that was just tried into
    // its resource name.
    int id;
    // Each check throws at once, so the order of these lookups decides which id is reported when
    // several are missing.
    id = R.id.btnGateAppKey;
    MaterialButton btnGateAppKey = ViewBindings.findChildViewById(rootView, id);
    if (btnGateAppKey == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    id = R.id.btnGatePair;
    MaterialButton btnGatePair = ViewBindings.findChildViewById(rootView, id);
    if (btnGatePair == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    id = R.id.btnGateRegister;
    MaterialButton btnGateRegister = ViewBindings.findChildViewById(rootView, id);
    if (btnGateRegister == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    id = R.id.btnGateSavedInfo;
    MaterialButton btnGateSavedInfo = ViewBindings.findChildViewById(rootView, id);
    if (btnGateSavedInfo == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    id = R.id.btnGateSignIn;
    MaterialButton btnGateSignIn = ViewBindings.findChildViewById(rootView, id);
    if (btnGateSignIn == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    // The root view itself is the gate body.
    LinearLayout gateBody = (LinearLayout) rootView;
    // findChildViewById searches only below the root, which is why the gate body is taken from
    // rootView itself. The cast just above throws a ClassCastException if the root is not a
    // LinearLayout.
    id = R.id.gateSavedHost;
    LinearLayout gateSavedHost = ViewBindings.findChildViewById(rootView, id);
    if (gateSavedHost == null) throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
    // gateBody is passed twice, once as the private root and once as the public gateBody field.
    return new HomeGateBodyBinding(gateBody, btnGateAppKey, btnGatePair,
        btnGateRegister, btnGateSavedInfo, btnGateSignIn, gateBody,
        gateSavedHost);
  }
}
