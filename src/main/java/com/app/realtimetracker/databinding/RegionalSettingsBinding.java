/*
 * Holds typed references to the views of the regional_settings layout, so callers use fields
 * instead of repeated id lookups. Either inflate overload builds the view tree and passes its root
 * to bind. Bind finds each required child by id in a fixed order, wraps the app_bar child with
 * AppBarBinding, and only then calls the private constructor. A missing child makes bind throw an
 * exception naming that child, so a returned instance has every looked-up view set. All fields are
 * final and stay fixed for the life of the instance.
 */
package com.app.realtimetracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.realtimetracker.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;

public final class RegionalSettingsBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final AppBarBinding appBar;

    @NonNull
    public final MaterialButton buttonCheckConnection;

    @NonNull
    public final TextView connectionResultText;

    @NonNull
    public final LinearLayout customProgress;

    @NonNull
    public final RelativeLayout langLayout;

    @NonNull
    public final AppCompatSpinner langSpinner;

    @NonNull
    public final TextInputLayout langTextLayout;

    @NonNull
    public final TextInputLayout platformTextLayout;

    @NonNull
    public final RelativeLayout regionLayout;

    @NonNull
    public final AppCompatSpinner regionSpinner;

    @NonNull
    public final TextView title;

    private RegionalSettingsBinding(@NonNull MaterialCardView rootView,
            @NonNull AppBarBinding appBar, @NonNull MaterialButton buttonCheckConnection,
            @NonNull TextView connectionResultText, @NonNull LinearLayout customProgress,
            @NonNull RelativeLayout langLayout, @NonNull AppCompatSpinner langSpinner,
            @NonNull TextInputLayout langTextLayout, @NonNull TextInputLayout platformTextLayout,
            @NonNull RelativeLayout regionLayout, @NonNull AppCompatSpinner regionSpinner,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.buttonCheckConnection = buttonCheckConnection;
        this.connectionResultText = connectionResultText;
        this.customProgress = customProgress;
        this.langLayout = langLayout;
        this.langSpinner = langSpinner;
        this.langTextLayout = langTextLayout;
        this.platformTextLayout = platformTextLayout;
        this.regionLayout = regionLayout;
        this.regionSpinner = regionSpinner;
        this.title = title;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static RegionalSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static RegionalSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed so the root gets layout params suited to it, but attachToRoot is
        // false so inflate returns the layout root rather than the parent. Bind needs that root,
        // and attaching is done separately below.
        View root = inflater.inflate(R.layout.regional_settings, parent, false);
        // A true attachToParent needs a non-null parent, because addView is called on it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static RegionalSettingsBinding bind(@NonNull View rootView) {
        // Any lookup that fails leaves the block with the id of the missing view.
        int id;
        // Lookups run in the written order, which follows the id names alphabetically, so only the
        // first missing one is reported; with both lang_spinner and title absent, the message
        // names lang_spinner.
        missingId: {
            id = R.id.app_bar;
            View appBar = ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }
            // The nested binding is built as soon as its view is found, before the remaining
            // children are checked.
            AppBarBinding binding_appBar = AppBarBinding.bind(appBar);

            id = R.id.button_check_connection;
            MaterialButton buttonCheckConnection = ViewBindings.findChildViewById(rootView, id);
            if (buttonCheckConnection == null) {
                break missingId;
            }

            id = R.id.connection_result_text;
            TextView connectionResultText = ViewBindings.findChildViewById(rootView, id);
            if (connectionResultText == null) {
                break missingId;
            }

            id = R.id.customProgress;
            LinearLayout customProgress = ViewBindings.findChildViewById(rootView, id);
            if (customProgress == null) {
                break missingId;
            }

            id = R.id.lang_layout;
            RelativeLayout langLayout = ViewBindings.findChildViewById(rootView, id);
            if (langLayout == null) {
                break missingId;
            }

            id = R.id.lang_spinner;
            AppCompatSpinner langSpinner = ViewBindings.findChildViewById(rootView, id);
            if (langSpinner == null) {
                break missingId;
            }

            id = R.id.lang_text_layout;
            TextInputLayout langTextLayout = ViewBindings.findChildViewById(rootView, id);
            if (langTextLayout == null) {
                break missingId;
            }

            id = R.id.platform_text_layout;
            TextInputLayout platformTextLayout = ViewBindings.findChildViewById(rootView, id);
            if (platformTextLayout == null) {
                break missingId;
            }

            id = R.id.region_layout;
            RelativeLayout regionLayout = ViewBindings.findChildViewById(rootView, id);
            if (regionLayout == null) {
                break missingId;
            }

            id = R.id.region_spinner;
            AppCompatSpinner regionSpinner = ViewBindings.findChildViewById(rootView, id);
            if (regionSpinner == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The cast runs only after every child is found, so a root of another type fails here
            // with ClassCastException rather than with the missing-view message.
            return new RegionalSettingsBinding((MaterialCardView) rootView, binding_appBar,
                buttonCheckConnection, connectionResultText, customProgress, langLayout,
                langSpinner, langTextLayout, platformTextLayout, regionLayout, regionSpinner,
                title);
        }
        // Turns the int id into its package:type/entry name, for example ending in
        // id/lang_spinner, so the message names the view and not a number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
