/*
 * Shows every stored adaptive mode in a ListView built in code and lets the user add, edit or
 * delete modes through dialogs. Each write goes straight through the DAO. changed() then marks the
 * result RESULT_OK, and reload() refills the in-memory modes list from getAll and refreshes the
 * adapter, so the list mirrors the table after every write. The adapter, the click handlers and
 * editMode's duplicate-kind check all read that same list.
 */
package com.app.rtt.settings.adaptive;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.customtools.CustomTools;

import java.util.ArrayList;
import java.util.List;

/** The list of adaptive track modes (adaptive_modes table): add, edit and delete. */
public class AdaptiveModesActivity extends AppCompatActivity {
    /**
     * Indexed by nameId; its length, 4, also sets how many kinds the editor spinner lists, so a
     * new kind needs an icon here and a case in AdaptiveMode.getName.
     */
    private static final int[] ICONS = {R.drawable.ic_man, R.drawable.ic_bike, R.drawable.ic_car, R.drawable.ic_air};

    private final List<AdaptiveMode> modes = new ArrayList<>();
    private BaseAdapter adapter;

    @Override
    protected void attachBaseContext(Context base) {
        // The locale is applied to the base context before super, so resources and getString
        // return the app's chosen language; SplitCompat then makes split-installed module code and
        // resources usable by this activity.
        super.attachBaseContext(Commons.ContextUtils.setLocale(base));
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_adaptive_modes_title);

        ListView list = new ListView(this);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return modes.size();
            }

            @Override
            public Object getItem(int position) {
                return modes.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Returns the database id rather than the position, so ListView item ids stay
                // stable across reloads.
                return modes.get(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                AdaptiveMode mode = modes.get(position);
                LinearLayout row = new LinearLayout(AdaptiveModesActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(24, 16, 24, 16);
                ImageView icon = new ImageView(AdaptiveModesActivity.this);
                // A nameId outside 0..3 shows the row without an icon instead of indexing past
                // ICONS.
                if (mode.getNameId() >= 0 && mode.getNameId() < ICONS.length) icon.setImageResource(ICONS[mode.getNameId()]);
                row.addView(icon, new LinearLayout.LayoutParams(96, 96));
                TextView text = new TextView(AdaptiveModesActivity.this);
                text.setPadding(24, 0, 0, 0);
                // The second line passes speed, angle, acceleration, time and distance in that
                // argument order into adaptive_modes_row, so the string's placeholders must follow
                // it.
                text.setText(mode.getName(AdaptiveModesActivity.this) + "\n" + getString(R.string.adaptive_modes_row,
                        mode.getSpeed(), mode.getAngle(), mode.getAcceleration(), mode.getTime(), mode.getDistance()));
                row.addView(text);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> editMode(modes.get(position)));
        // Returning true consumes the long press, so the normal click, and with it the editor,
        // does not also fire.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            deleteMode(modes.get(position));
            return true;
        });

        Button add = new Button(this);
        add.setText(R.string.adaptive_modes_add);
        add.setOnClickListener(v -> editMode(null));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        reload();
    }

    private AdaptiveDao dao() {
        return App_Application.getInstance().getAdaptiveDatabase().adaptiveDao();
    }

    /** The database allows main-thread queries (App_Application.initAppSQLDataBases). */
    private void reload() {
        modes.clear();
        // The list is cleared first so that a reload never duplicates rows.
        modes.addAll(dao().getAll());
        adapter.notifyDataSetChanged();
    }

    private void changed() {
        // Once set, RESULT_OK stays the activity result even if later edits are cancelled, so the
        // caller learns of any change made during the visit.
        setResult(RESULT_OK);
        reload();
    }

    private void deleteMode(AdaptiveMode mode) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.adaptive_modes_delete, mode.getName(this)))
                .setPositiveButton(R.string.yes, (d, w) -> {
                    dao().delete(mode);
                    changed();
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private EditText addNumber(LinearLayout layout, int label, int value) {
        TextView title = new TextView(this);
        title.setText(label);
        layout.addView(title);
        EditText edit = new EditText(this);
        // Plain TYPE_CLASS_NUMBER without the signed flag, so the keyboard offers digits only; the
        // text is still parsed and checked on apply.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setText(String.valueOf(value));
        layout.addView(edit);
        return edit;
    }

    /** Edits a mode (a new one when mode is null); one mode per kind (name_id 0 walk .. 3 air). */
    private void editMode(AdaptiveMode mode) {
        // For an existing mode the dialog edits the very object held in modes; for a new one it
        // uses a blank mode with id 0 and all values 0, so the fields start at 0.
        AdaptiveMode edited = mode != null ? mode : new AdaptiveMode();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 16, 32, 16);
        Spinner name = new Spinner(this);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ICONS.length; i++) {
            AdaptiveMode kind = new AdaptiveMode();
            kind.setNameId(i);
            names.add(kind.getName(this));
        }
        ArrayAdapter<String> namesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        namesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        name.setAdapter(namesAdapter);
        if (edited.getNameId() >= 0 && edited.getNameId() < ICONS.length) name.setSelection(edited.getNameId());
        layout.addView(name);
        EditText speed = addNumber(layout, R.string.adaptive_modes_speed, edited.getSpeed());
        EditText angle = addNumber(layout, R.string.adaptive_modes_angle, edited.getAngle());
        EditText acceleration = addNumber(layout, R.string.adaptive_modes_acceleration, edited.getAcceleration());
        EditText time = addNumber(layout, R.string.adaptive_modes_time, edited.getTime());
        EditText distance = addNumber(layout, R.string.adaptive_modes_distance, edited.getDistance());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.pref_adaptive_modes_title)
                .setView(scroll)
                .setPositiveButton(R.string.apply, (d, w) -> {
                    // The spinner position equals nameId because names were added in ICONS order
                    // starting at 0.
                    int nameId = name.getSelectedItemPosition();
                    for (AdaptiveMode other : modes) {
                        // Example: modes holds a walk mode with id 5; a new mode (id 0) set to
                        // walk is refused, while re-saving mode 5 as walk passes because its own
                        // id matches.
                        if (other.getNameId() == nameId && other.getId() != edited.getId()) {
                            CustomTools.ShowToast(this, getString(R.string.adaptive_modes_exists));
                            return;
                        }
                    }
                    try {
                        // All five numbers are parsed before any setter runs, so an empty or
                        // non-numeric field leaves the edited mode, including its kind, unchanged.
                        int[] values = {Integer.parseInt(speed.getText().toString().trim()), Integer.parseInt(angle.getText().toString().trim()),
                                Integer.parseInt(acceleration.getText().toString().trim()), Integer.parseInt(time.getText().toString().trim()),
                                Integer.parseInt(distance.getText().toString().trim())};
                        edited.setNameId(nameId);
                        edited.setSpeed(values[0]);
                        edited.setAngle(values[1]);
                        edited.setAcceleration(values[2]);
                        edited.setTime(values[3]);
                        edited.setDistance(values[4]);
                    } catch (NumberFormatException e) {
                        CustomTools.ShowToast(this, getString(R.string.adaptive_modes_bad_value));
                        return;
                    }
                    // Id 0 means the mode was never stored; insert lets Room assign the id, and
                    // any other id updates the existing row.
                    if (edited.getId() == 0) dao().insert(edited);
                    else dao().update(edited);
                    changed();
                })
                .setNegativeButton(R.string.cancel, null);
        // Delete is offered only when editing a stored mode, and it goes through the same
        // confirmation as a long press.
        if (mode != null) builder.setNeutralButton(R.string.menu_delete, (d, w) -> deleteMode(mode));
        builder.show();
    }
}
