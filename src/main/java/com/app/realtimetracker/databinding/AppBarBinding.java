/*
 * Binds the app_bar layout's root AppBarLayout and its toolbar into a typed holder. The static
 * bind method is the only way to build one, since the constructor is private.
 */
package com.app.realtimetracker.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.realtimetracker.R;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Typed holder for the views in app_bar, the toolbar included by other layouts.
 */
public final class AppBarBinding implements ViewBinding {
  @NonNull
  private final AppBarLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  private AppBarBinding(@NonNull AppBarLayout rootView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public AppBarLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppBarBinding bind(@NonNull View rootView) {
    int id = R.id.toolbar;
    // Searches the descendants of the given root for the R.id.toolbar view.
    Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
    // A layout without the toolbar fails at bind time, with the resource name of the missing id in
    // the message.
    if (toolbar == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast expects the root to be an AppBarLayout; any other root type throws
    // ClassCastException here.
    return new AppBarBinding((AppBarLayout) rootView, toolbar);
  }
}
