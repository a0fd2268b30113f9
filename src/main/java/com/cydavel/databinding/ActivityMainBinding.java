package com.cydavel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cydavel.R;

/**
 * Typed handles to the views of the main layout. Every field is non-null once bind returns.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout offlineLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button tryAgainButton;

  @NonNull
  public final WebView webView;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout offlineLayout,
      @NonNull ProgressBar progressBar, @NonNull Button tryAgainButton, @NonNull WebView webView) {
    this.rootView = rootView;
    this.offlineLayout = offlineLayout;
    this.progressBar = progressBar;
    this.tryAgainButton = tryAgainButton;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.offlineLayout;
      LinearLayout offlineLayout = ViewBindings.findChildViewById(rootView, id);
      if (offlineLayout == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tryAgainButton;
      Button tryAgainButton = ViewBindings.findChildViewById(rootView, id);
      if (tryAgainButton == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, offlineLayout, progressBar,
          tryAgainButton, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
