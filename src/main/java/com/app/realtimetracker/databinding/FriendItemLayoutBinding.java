/*
 * Gives typed access to the views of friend_item_layout, whose root is a RelativeLayout. inflate
 * builds the tree and passes the root to bind. bind looks up the check box, icon, name text and a
 * MaterialCardView by id in that order, then either builds the binding or throws an exception that
 * names the first absent id.
 */
package com.app.realtimetracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.realtimetracker.R;
import com.google.android.material.card.MaterialCardView;

public final class FriendItemLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CheckBox checkItem;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final TextView nameText;

  /**
   * A MaterialCardView found below the root by id, so it is a separate view from rootView.
   */
  @NonNull
  public final MaterialCardView trackerRecycle;

  private FriendItemLayoutBinding(@NonNull RelativeLayout rootView, @NonNull CheckBox checkItem,
      @NonNull ImageView iconImage, @NonNull TextView nameText,
      @NonNull MaterialCardView trackerRecycle) {
    this.rootView = rootView;
    this.checkItem = checkItem;
    this.iconImage = iconImage;
    this.nameText = nameText;
    this.trackerRecycle = trackerRecycle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FriendItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FriendItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies LayoutParams here; attaching happens next and needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.friend_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FriendItemLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each break carries the last attempted id past the return to the throw. For example, with
    // icon_image absent, check_item is found, the break at icon_image fires, and the message names
    // icon_image.
    missingId: {
      id = R.id.check_item;
      CheckBox checkItem = ViewBindings.findChildViewById(rootView, id);
      if (checkItem == null) {
        break missingId;
      }

      id = R.id.icon_image;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.name_text;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.tracker_recycle;
      MaterialCardView trackerRecycle = ViewBindings.findChildViewById(rootView, id);
      if (trackerRecycle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a RelativeLayout; it runs only after
      // all four views were found.
      return new FriendItemLayoutBinding((RelativeLayout) rootView, checkItem, iconImage, nameText,
          trackerRecycle);
    }
    // id here is the first id whose lookup returned null, formatted as its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
