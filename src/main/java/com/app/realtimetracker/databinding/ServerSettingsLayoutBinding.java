/*
 * Holds typed references to the 37 required child views of the server_settings_layout layout and
 * its RelativeLayout root, so screen code can read and wire them without id lookups. Both inflate
 * overloads end in bind. Bind checks each child id in one fixed sequence, stops at the first one
 * it cannot find and throws with that id's resource name. Only when all of them exist does it call
 * the private constructor. The binding keeps no state beyond these final references; listeners,
 * values and visibility are left entirely to the caller.
 */
package com.app.realtimetracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.realtimetracker.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ServerSettingsLayoutBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final RelativeLayout addr1Layout;

    @NonNull
    public final Button applyImeiButton;

    @NonNull
    public final Button applyS1Button;

    /**
     * Each text field is held twice, as the TextInputEditText and as its enclosing
     * TextInputLayout. Both are looked up by their own ids, so both must carry an id in the
     * layout.
     */
    @NonNull
    public final TextInputEditText imei2Edit;

    @NonNull
    public final TextInputLayout imei2Layout;

    @NonNull
    public final TextInputEditText imeiEdit;

    @NonNull
    public final TextInputLayout imeiLayout;

    @NonNull
    public final Button offlineButton;

    @NonNull
    public final RelativeLayout offlineLayout;

    @NonNull
    public final TextView offlineText;

    /**
     * Both offlineLayout and onlineLayout are required, so both must exist in the inflated tree
     * together; bind does not look at visibility.
     */
    @NonNull
    public final ScrollView onlineLayout;

    @NonNull
    public final TextInputEditText passwordEdit;

    @NonNull
    public final TextInputLayout passwordLayout;

    @NonNull
    public final TextInputEditText port2Edit;

    @NonNull
    public final TextInputLayout port2Layout;

    @NonNull
    public final TextInputEditText portEdit;

    @NonNull
    public final TextInputLayout portLayout;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final AppCompatSpinner protocol1Spinner;

    @NonNull
    public final AppCompatSpinner protocol2Spinner;

    /**
     * Typed as ImageView, not Button, so any click handling has to be set on it as a plain view.
     */
    @NonNull
    public final ImageView reloadButton;

    @NonNull
    public final Button resetImeiButton;

    @NonNull
    public final Button resetS1Button;

    @NonNull
    public final RelativeLayout server1ButtonsLayout;

    @NonNull
    public final CardView server1Card;

    @NonNull
    public final AppCompatSpinner server1Spinner;

    @NonNull
    public final CardView server2Card;

    @NonNull
    public final TextInputEditText server2Edit;

    @NonNull
    public final AppCompatCheckBox server2EnableCheck;

    @NonNull
    public final TextInputLayout server2Layout;

    @NonNull
    public final Button setImei2Button;

    @NonNull
    public final Button setImeiButton;

    @NonNull
    public final Button testButton;

    /**
     * The two radio buttons and wialonGroup are found independently by id anywhere under the root.
     * Bind does not check that the buttons sit inside the group.
     */
    @NonNull
    public final RadioButton v1Button;

    @NonNull
    public final RadioButton v2Button;

    @NonNull
    public final CardView wialonCard;

    @NonNull
    public final RadioGroup wialonGroup;

    /**
     * Arguments are matched purely by position, and many share a type: 8 Button, 6
     * TextInputEditText, 6 TextInputLayout and 3 AppCompatSpinner. Swapping two of the same type
     * still compiles but wires the wrong view, so the call in bind must keep this exact order.
     */
    private ServerSettingsLayoutBinding(@NonNull RelativeLayout rootView,
            @NonNull RelativeLayout addr1Layout, @NonNull Button applyImeiButton,
            @NonNull Button applyS1Button, @NonNull TextInputEditText imei2Edit,
            @NonNull TextInputLayout imei2Layout, @NonNull TextInputEditText imeiEdit,
            @NonNull TextInputLayout imeiLayout, @NonNull Button offlineButton,
            @NonNull RelativeLayout offlineLayout, @NonNull TextView offlineText,
            @NonNull ScrollView onlineLayout, @NonNull TextInputEditText passwordEdit,
            @NonNull TextInputLayout passwordLayout, @NonNull TextInputEditText port2Edit,
            @NonNull TextInputLayout port2Layout, @NonNull TextInputEditText portEdit,
            @NonNull TextInputLayout portLayout, @NonNull ProgressBar progress,
            @NonNull AppCompatSpinner protocol1Spinner, @NonNull AppCompatSpinner protocol2Spinner,
            @NonNull ImageView reloadButton, @NonNull Button resetImeiButton,
            @NonNull Button resetS1Button, @NonNull RelativeLayout server1ButtonsLayout,
            @NonNull CardView server1Card, @NonNull AppCompatSpinner server1Spinner,
            @NonNull CardView server2Card, @NonNull TextInputEditText server2Edit,
            @NonNull AppCompatCheckBox server2EnableCheck, @NonNull TextInputLayout server2Layout,
            @NonNull Button setImei2Button, @NonNull Button setImeiButton,
            @NonNull Button testButton, @NonNull RadioButton v1Button,
            @NonNull RadioButton v2Button, @NonNull CardView wialonCard,
            @NonNull RadioGroup wialonGroup) {
        this.rootView = rootView;
        this.addr1Layout = addr1Layout;
        this.applyImeiButton = applyImeiButton;
        this.applyS1Button = applyS1Button;
        this.imei2Edit = imei2Edit;
        this.imei2Layout = imei2Layout;
        this.imeiEdit = imeiEdit;
        this.imeiLayout = imeiLayout;
        this.offlineButton = offlineButton;
        this.offlineLayout = offlineLayout;
        this.offlineText = offlineText;
        this.onlineLayout = onlineLayout;
        this.passwordEdit = passwordEdit;
        this.passwordLayout = passwordLayout;
        this.port2Edit = port2Edit;
        this.port2Layout = port2Layout;
        this.portEdit = portEdit;
        this.portLayout = portLayout;
        this.progress = progress;
        this.protocol1Spinner = protocol1Spinner;
        this.protocol2Spinner = protocol2Spinner;
        this.reloadButton = reloadButton;
        this.resetImeiButton = resetImeiButton;
        this.resetS1Button = resetS1Button;
        this.server1ButtonsLayout = server1ButtonsLayout;
        this.server1Card = server1Card;
        this.server1Spinner = server1Spinner;
        this.server2Card = server2Card;
        this.server2Edit = server2Edit;
        this.server2EnableCheck = server2EnableCheck;
        this.server2Layout = server2Layout;
        this.setImei2Button = setImei2Button;
        this.setImeiButton = setImeiButton;
        this.testButton = testButton;
        this.v1Button = v1Button;
        this.v2Button = v2Button;
        this.wialonCard = wialonCard;
        this.wialonGroup = wialonGroup;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        // Narrows the ViewBinding return type to RelativeLayout and returns the view that bind
        // received.
        return rootView;
    }

    @NonNull
    public static ServerSettingsLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and does not attach; the caller adds getRoot to a container
        // later if needed.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ServerSettingsLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed for layout params only; attachToRoot stays false so inflate returns
        // the layout's own root, which bind expects, instead of the parent.
        View root = inflater.inflate(R.layout.server_settings_layout, parent, false);
        // With attachToParent true the parent must not be null, since addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ServerSettingsLayoutBinding bind(@NonNull View rootView) {
        // Any lookup that fails leaves the block with the id of the missing view.
        int id;
        // The sequence follows the id names alphabetically, from addr1_layout to wialon_group. If
        // port_edit and wialon_group are both absent, port_edit is checked first and is the one
        // reported.
        missingId: {
            id = R.id.addr1_layout;
            // ViewBindings.findChildViewById searches the descendants of rootView and returns null
            // when no view has the id, which is what triggers the break.
            RelativeLayout addr1Layout = ViewBindings.findChildViewById(rootView, id);
            if (addr1Layout == null) {
                break missingId;
            }

            id = R.id.apply_imei_button;
            // The result is cast to the declared variable type. A view that has the right id but
            // an unrelated class fails with ClassCastException here, not with the missing-view
            // message.
            Button applyImeiButton = ViewBindings.findChildViewById(rootView, id);
            if (applyImeiButton == null) {
                break missingId;
            }

            id = R.id.apply_s1_button;
            Button applyS1Button = ViewBindings.findChildViewById(rootView, id);
            if (applyS1Button == null) {
                break missingId;
            }

            // Edit and layout ids are checked separately, so a layout that keeps imei2_layout but
            // drops imei2_edit still fails on imei2_edit.
            id = R.id.imei2_edit;
            TextInputEditText imei2Edit = ViewBindings.findChildViewById(rootView, id);
            if (imei2Edit == null) {
                break missingId;
            }

            id = R.id.imei2_layout;
            TextInputLayout imei2Layout = ViewBindings.findChildViewById(rootView, id);
            if (imei2Layout == null) {
                break missingId;
            }

            id = R.id.imei_edit;
            TextInputEditText imeiEdit = ViewBindings.findChildViewById(rootView, id);
            if (imeiEdit == null) {
                break missingId;
            }

            id = R.id.imei_layout;
            TextInputLayout imeiLayout = ViewBindings.findChildViewById(rootView, id);
            if (imeiLayout == null) {
                break missingId;
            }

            id = R.id.offline_button;
            Button offlineButton = ViewBindings.findChildViewById(rootView, id);
            if (offlineButton == null) {
                break missingId;
            }

            id = R.id.offline_layout;
            RelativeLayout offlineLayout = ViewBindings.findChildViewById(rootView, id);
            if (offlineLayout == null) {
                break missingId;
            }

            id = R.id.offline_text;
            TextView offlineText = ViewBindings.findChildViewById(rootView, id);
            if (offlineText == null) {
                break missingId;
            }

            id = R.id.online_layout;
            ScrollView onlineLayout = ViewBindings.findChildViewById(rootView, id);
            if (onlineLayout == null) {
                break missingId;
            }

            id = R.id.password_edit;
            TextInputEditText passwordEdit = ViewBindings.findChildViewById(rootView, id);
            if (passwordEdit == null) {
                break missingId;
            }

            id = R.id.password_layout;
            TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
            if (passwordLayout == null) {
                break missingId;
            }

            id = R.id.port2_edit;
            TextInputEditText port2Edit = ViewBindings.findChildViewById(rootView, id);
            if (port2Edit == null) {
                break missingId;
            }

            id = R.id.port2_layout;
            TextInputLayout port2Layout = ViewBindings.findChildViewById(rootView, id);
            if (port2Layout == null) {
                break missingId;
            }

            id = R.id.port_edit;
            TextInputEditText portEdit = ViewBindings.findChildViewById(rootView, id);
            if (portEdit == null) {
                break missingId;
            }

            id = R.id.port_layout;
            TextInputLayout portLayout = ViewBindings.findChildViewById(rootView, id);
            if (portLayout == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            // The three spinners are looked up only by id; their adapters and selection are not
            // set here and must be provided by the caller.
            id = R.id.protocol1_spinner;
            AppCompatSpinner protocol1Spinner = ViewBindings.findChildViewById(rootView, id);
            if (protocol1Spinner == null) {
                break missingId;
            }

            id = R.id.protocol2_spinner;
            AppCompatSpinner protocol2Spinner = ViewBindings.findChildViewById(rootView, id);
            if (protocol2Spinner == null) {
                break missingId;
            }

            id = R.id.reload_button;
            ImageView reloadButton = ViewBindings.findChildViewById(rootView, id);
            if (reloadButton == null) {
                break missingId;
            }

            id = R.id.reset_imei_button;
            Button resetImeiButton = ViewBindings.findChildViewById(rootView, id);
            if (resetImeiButton == null) {
                break missingId;
            }

            id = R.id.reset_s1_button;
            Button resetS1Button = ViewBindings.findChildViewById(rootView, id);
            if (resetS1Button == null) {
                break missingId;
            }

            id = R.id.server1_buttons_layout;
            RelativeLayout server1ButtonsLayout = ViewBindings.findChildViewById(rootView, id);
            if (server1ButtonsLayout == null) {
                break missingId;
            }

            id = R.id.server1_card;
            CardView server1Card = ViewBindings.findChildViewById(rootView, id);
            if (server1Card == null) {
                break missingId;
            }

            id = R.id.server1_spinner;
            AppCompatSpinner server1Spinner = ViewBindings.findChildViewById(rootView, id);
            if (server1Spinner == null) {
                break missingId;
            }

            id = R.id.server2_card;
            CardView server2Card = ViewBindings.findChildViewById(rootView, id);
            if (server2Card == null) {
                break missingId;
            }

            id = R.id.server2_edit;
            TextInputEditText server2Edit = ViewBindings.findChildViewById(rootView, id);
            if (server2Edit == null) {
                break missingId;
            }

            // The check box is fetched like any other view; its checked state is not linked to
            // server2Edit or server2Layout by this class.
            id = R.id.server2_enable_check;
            AppCompatCheckBox server2EnableCheck = ViewBindings.findChildViewById(rootView, id);
            if (server2EnableCheck == null) {
                break missingId;
            }

            id = R.id.server2_layout;
            TextInputLayout server2Layout = ViewBindings.findChildViewById(rootView, id);
            if (server2Layout == null) {
                break missingId;
            }

            id = R.id.set_imei2_button;
            Button setImei2Button = ViewBindings.findChildViewById(rootView, id);
            if (setImei2Button == null) {
                break missingId;
            }

            id = R.id.set_imei_button;
            Button setImeiButton = ViewBindings.findChildViewById(rootView, id);
            if (setImeiButton == null) {
                break missingId;
            }

            id = R.id.test_button;
            Button testButton = ViewBindings.findChildViewById(rootView, id);
            if (testButton == null) {
                break missingId;
            }

            id = R.id.v1_button;
            RadioButton v1Button = ViewBindings.findChildViewById(rootView, id);
            if (v1Button == null) {
                break missingId;
            }

            id = R.id.v2_button;
            RadioButton v2Button = ViewBindings.findChildViewById(rootView, id);
            if (v2Button == null) {
                break missingId;
            }

            id = R.id.wialon_card;
            CardView wialonCard = ViewBindings.findChildViewById(rootView, id);
            if (wialonCard == null) {
                break missingId;
            }

            id = R.id.wialon_group;
            RadioGroup wialonGroup = ViewBindings.findChildViewById(rootView, id);
            if (wialonGroup == null) {
                break missingId;
            }

            // Reached only after all 37 lookups succeed, so the cast to RelativeLayout is the last
            // thing that can fail before an instance exists.
            return new ServerSettingsLayoutBinding((RelativeLayout) rootView, addr1Layout,
                applyImeiButton, applyS1Button, imei2Edit, imei2Layout, imeiEdit, imeiLayout,
                offlineButton, offlineLayout, offlineText, onlineLayout, passwordEdit,
                passwordLayout, port2Edit, port2Layout, portEdit, portLayout, progress,
                protocol1Spinner, protocol2Spinner, reloadButton, resetImeiButton, resetS1Button,
                server1ButtonsLayout, server1Card, server1Spinner, server2Card, server2Edit,
                server2EnableCheck, server2Layout, setImei2Button, setImeiButton, testButton,
                v1Button, v2Button, wialonCard, wialonGroup);
        }
        // Converts the id left by the failed lookup into its package:type/entry name, for example
        // ending in id/wialon_group, for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        // The failure is a NullPointerException carrying the view name, so a missing view surfaces
        // as soon as bind runs rather than later when the field is used.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
