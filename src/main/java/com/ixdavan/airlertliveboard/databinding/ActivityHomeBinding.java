/*
 * Inflates activity_home or wraps an inflated copy, then gathers fourteen members under its
 * LinearLayout root: a LinearLayout card, seven TextViews and six included sections, each turned
 * into its own nested binding. inflate always defers to bind, which looks every id up in one fixed
 * order. bind calls the private constructor only once all of them are found, so a returned
 * instance never holds a null field. The first id that cannot be found aborts binding with a
 * NullPointerException carrying that id's resource name.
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

/**
 * Holds the views of activity_home. Six fields are nested bindings for included layouts:
 * homeCall, homeChrome and the four tiles. The rest are plain views.
 */
public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout gateCard;

  @NonNull
  public final TextView homeBody;

  @NonNull
  public final IncludeCallRowBinding homeCall;

  @NonNull
  public final IncludeHomeChromeBinding homeChrome;

  @NonNull
  public final TextView homeHeading;

  @NonNull
  public final TextView homeKicker;

  @NonNull
  public final TextView homeLegal;

  @NonNull
  public final TextView homePoweredBy;

  @NonNull
  public final TextView homeWalkthrough;

  @NonNull
  public final TextView homeWebsite;

  @NonNull
  public final IncludeOptionRowBinding tileDemo;

  @NonNull
  public final IncludeOptionRowBinding tileGate;

  @NonNull
  public final IncludeOptionRowBinding tileProducts;

  @NonNull
  public final IncludeOptionRowBinding tileProgrammer;

  /**
   * Argument order follows bind's call below. Since many parameters share a type, swapping two
   * TextView or two IncludeOptionRowBinding arguments would compile and silently mislabel fields.
   */
  private ActivityHomeBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout gateCard,
      @NonNull TextView homeBody, @NonNull IncludeCallRowBinding homeCall,
      @NonNull IncludeHomeChromeBinding homeChrome, @NonNull TextView homeHeading,
      @NonNull TextView homeKicker, @NonNull TextView homeLegal, @NonNull TextView homePoweredBy,
      @NonNull TextView homeWalkthrough, @NonNull TextView homeWebsite,
      @NonNull IncludeOptionRowBinding tileDemo, @NonNull IncludeOptionRowBinding tileGate,
      @NonNull IncludeOptionRowBinding tileProducts,
      @NonNull IncludeOptionRowBinding tileProgrammer) {
    this.rootView = rootView;
    this.gateCard = gateCard;
    this.homeBody = homeBody;
    this.homeCall = homeCall;
    this.homeChrome = homeChrome;
    this.homeHeading = homeHeading;
    this.homeKicker = homeKicker;
    this.homeLegal = homeLegal;
    this.homePoweredBy = homePoweredBy;
    this.homeWalkthrough = homeWalkthrough;
    this.homeWebsite = homeWebsite;
    this.tileDemo = tileDemo;
    this.tileGate = tileGate;
    this.tileProducts = tileProducts;
    this.tileProgrammer = tileProgrammer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is created without parent layout params and is left detached
    // for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told never to attach, so attachment happens once, through addView below, and
    // only on request; attachToParent true with a null parent throws at that call.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error.
    int id;
    missingId: {
      id = R.id.gateCard;
      LinearLayout gateCard = ViewBindings.findChildViewById(rootView, id);
      if (gateCard == null) {
        break missingId;
      }

      id = R.id.homeBody;
      TextView homeBody = ViewBindings.findChildViewById(rootView, id);
      if (homeBody == null) {
        break missingId;
      }

      id = R.id.homeCall;
      // An include is found by its own id like any view, then bound by its binding class. The
      // nested bind runs only after the null check, so a missing include reports the include's id
      // here.
      View homeCall = ViewBindings.findChildViewById(rootView, id);
      if (homeCall == null) {
        break missingId;
      }
      // The raw View is dropped after this and only the nested binding is kept, so callers reach
      // the call row's children through homeCall.
      IncludeCallRowBinding binding_homeCall = IncludeCallRowBinding.bind(homeCall);

      id = R.id.homeChrome;
      View homeChrome = ViewBindings.findChildViewById(rootView, id);
      if (homeChrome == null) {
        break missingId;
      }
      IncludeHomeChromeBinding binding_homeChrome = IncludeHomeChromeBinding.bind(homeChrome);

      id = R.id.homeHeading;
      TextView homeHeading = ViewBindings.findChildViewById(rootView, id);
      if (homeHeading == null) {
        break missingId;
      }

      id = R.id.homeKicker;
      TextView homeKicker = ViewBindings.findChildViewById(rootView, id);
      if (homeKicker == null) {
        break missingId;
      }

      id = R.id.homeLegal;
      TextView homeLegal = ViewBindings.findChildViewById(rootView, id);
      if (homeLegal == null) {
        break missingId;
      }

      id = R.id.homePoweredBy;
      TextView homePoweredBy = ViewBindings.findChildViewById(rootView, id);
      if (homePoweredBy == null) {
        break missingId;
      }

      id = R.id.homeWalkthrough;
      TextView homeWalkthrough = ViewBindings.findChildViewById(rootView, id);
      if (homeWalkthrough == null) {
        break missingId;
      }

      id = R.id.homeWebsite;
      TextView homeWebsite = ViewBindings.findChildViewById(rootView, id);
      if (homeWebsite == null) {
        break missingId;
      }

      id = R.id.tileDemo;
      // All four option tiles use the same IncludeOptionRowBinding type and differ only by the id
      // searched for. Each tile's id must therefore stay distinct in the layout for
      // findChildViewById to return the intended include.
      View tileDemo = ViewBindings.findChildViewById(rootView, id);
      if (tileDemo == null) {
        break missingId;
      }
      IncludeOptionRowBinding binding_tileDemo = IncludeOptionRowBinding.bind(tileDemo);

      id = R.id.tileGate;
      View tileGate = ViewBindings.findChildViewById(rootView, id);
      if (tileGate == null) {
        break missingId;
      }
      IncludeOptionRowBinding binding_tileGate = IncludeOptionRowBinding.bind(tileGate);

      id = R.id.tileProducts;
      View tileProducts = ViewBindings.findChildViewById(rootView, id);
      if (tileProducts == null) {
        break missingId;
      }
      IncludeOptionRowBinding binding_tileProducts = IncludeOptionRowBinding.bind(tileProducts);

      id = R.id.tileProgrammer;
      View tileProgrammer = ViewBindings.findChildViewById(rootView, id);
      if (tileProgrammer == null) {
        break missingId;
      }
      IncludeOptionRowBinding binding_tileProgrammer = IncludeOptionRowBinding.bind(tileProgrammer);

      // The root cast needs a LinearLayout; nested bindings are passed in place of the views they
      // were built from.
      return new ActivityHomeBinding((LinearLayout) rootView, gateCard, homeBody, binding_homeCall,
          binding_homeChrome, homeHeading, homeKicker, homeLegal, homePoweredBy, homeWalkthrough,
          homeWebsite, binding_tileDemo, binding_tileGate, binding_tileProducts,
          binding_tileProgrammer);
    }
    // Reached only through break, so id holds whichever lookup failed; for a missing tileProducts,
    // for example, every earlier lookup succeeded and the message names tileProducts.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
