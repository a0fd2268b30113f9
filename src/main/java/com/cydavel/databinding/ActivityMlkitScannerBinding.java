/*
 * Binds the views of the activity_mlkit_scanner layout to typed fields. inflate loads the layout
 * without attaching it, optionally adds it to the given parent, and then passes the root to bind.
 * bind looks up each required child by ID and builds the binding only if all eight are present;
 * otherwise it throws. The public fields are set once in the private constructor and stay fixed
 * for the life of the binding.
 */
package com.cydavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.cydavel.R;

public final class ActivityMlkitScannerBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind casts the view it receives to ConstraintLayout, so a layout
   * whose root is another view type fails with a ClassCastException there.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView flashLightBtn;

  @NonNull
  public final View scanAreaView;

  @NonNull
  public final PreviewView viewFinder;

  @NonNull
  public final MaterialButton width40;

  @NonNull
  public final MaterialButton width50;

  @NonNull
  public final MaterialButton width60;

  @NonNull
  public final MaterialButton width75;

  @NonNull
  public final MaterialButtonToggleGroup widthRationView;

  /**
   * Private so that instances come only from bind, which has already confirmed that every argument
   * was found.
   */
  private ActivityMlkitScannerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView flashLightBtn, @NonNull View scanAreaView,
      @NonNull PreviewView viewFinder, @NonNull MaterialButton width40,
      @NonNull MaterialButton width50, @NonNull MaterialButton width60,
      @NonNull MaterialButton width75, @NonNull MaterialButtonToggleGroup widthRationView) {
    this.rootView = rootView;
    this.flashLightBtn = flashLightBtn;
    this.scanAreaView = scanAreaView;
    this.viewFinder = viewFinder;
    this.width40 = width40;
    this.width50 = width50;
    this.width60 = width60;
    this.width75 = width75;
    this.widthRationView = widthRationView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMlkitScannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMlkitScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here and attachment is done by hand below. That way the view
    // returned by inflate is the layout root, not the parent. attachToParent true requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_mlkit_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMlkitScannerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before searching. On any break, id holds the first missing
    // view's ID, and the code after the block reports it; the order of the checks sets which ID is
    // named.
    missingId: {
      id = R.id.flashLightBtn;
      ImageView flashLightBtn = ViewBindings.findChildViewById(rootView, id);
      if (flashLightBtn == null) {
        break missingId;
      }

      id = R.id.scanAreaView;
      View scanAreaView = ViewBindings.findChildViewById(rootView, id);
      if (scanAreaView == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      id = R.id.width_40;
      MaterialButton width40 = ViewBindings.findChildViewById(rootView, id);
      if (width40 == null) {
        break missingId;
      }

      id = R.id.width_50;
      MaterialButton width50 = ViewBindings.findChildViewById(rootView, id);
      if (width50 == null) {
        break missingId;
      }

      id = R.id.width_60;
      MaterialButton width60 = ViewBindings.findChildViewById(rootView, id);
      if (width60 == null) {
        break missingId;
      }

      id = R.id.width_75;
      MaterialButton width75 = ViewBindings.findChildViewById(rootView, id);
      if (width75 == null) {
        break missingId;
      }

      id = R.id.widthRationView;
      MaterialButtonToggleGroup widthRationView = ViewBindings.findChildViewById(rootView, id);
      if (widthRationView == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned a view.
      return new ActivityMlkitScannerBinding((ConstraintLayout) rootView, flashLightBtn,
          scanAreaView, viewFinder, width40, width50, width60, width75, widthRationView);
    }
    // getResourceName turns the numeric ID into its resource name for the message, which is thrown
    // as a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
