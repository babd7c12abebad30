/*
 * A schedule editor built entirely in code. The list shows items loaded by Commons.loadItems; a
 * tap opens the edit dialog, and a long press deletes after confirmation. Edits work on copied
 * time lists and are written through Schedule on a database handle from SQL_DataBaseManager.
 * changed then re-arms the alarms and reloads. Action codes and names come from the "actions"
 * extra and are shared by the list texts and the time dialog.
 */
package com.lgt.sheduler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.app.rtt.settings.config.Schedule;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.lib.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The schedules screen: edits the shedulers and times tables (rtt_queue.db) and re-arms their
 * alarms after every change. Extras: "actions" (JSON [{"code","name"}]), "companion".
 */
public class Activity_Shedulers extends AppCompatActivity {
    private static final String Tag = "RTT_Activity_Shedulers";
    /**
     * Monday-first order. Position i of a days mask means WEEK[i], so "1000001" is Monday and
     * Sunday.
     */
    private static final int[] WEEK = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
            Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};

    /**
     * These parallel lists pair a code and a name at the same index. A spinner position therefore
     * maps straight to an action code.
     */
    private final ArrayList<Integer> actionCodes = new ArrayList<>();
    private final ArrayList<String> actionNames = new ArrayList<>();
    private final ArrayList<Schedule.ScheduleItem> items = new ArrayList<>();
    private ArrayAdapter<Schedule.ScheduleItem> adapter;
    private Schedule schedule;
    /**
     * Passed to Commons.RestartAllAlarms after each change.
     */
    private boolean companion;
    private String[] dayNames;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(com.app.realtimetracker.Commons.ContextUtils.setLocale(base));
        // Makes the code and resources of installed split modules available to this activity.
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.label_schedule);
        companion = getIntent().getBooleanExtra("companion", false);
        try {
            // A missing extra is read as "[]", giving no actions. A JSON error is logged and stops
            // reading the remaining entries.
            JSONArray actions = new JSONArray(getIntent().getStringExtra("actions") != null ? getIntent().getStringExtra("actions") : "[]");
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                actionCodes.add(action.getInt("code"));
                actionNames.add(action.getString("name"));
            }
        } catch (JSONException e) {
            Logger.e(Tag, "", e, false);
        }
        // getShortWeekdays is indexed by the Calendar day constants, so the names are reordered
        // through WEEK to match the mask.
        String[] shortDays = new DateFormatSymbols().getShortWeekdays();
        dayNames = new String[7];
        for (int i = 0; i < 7; i++) dayNames[i] = shortDays[WEEK[i]];
        // only its write and delete methods are used; the list is read by Commons.loadItems
        schedule = new Schedule(this);

        ListView list = new ListView(this);
        // The adapter is bound to the items list itself, so reload refills that same list instead
        // of replacing it.
        adapter = new ArrayAdapter<Schedule.ScheduleItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Schedule.ScheduleItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getName()
                        + (item.getStatus() != 0 ? " (" + getString(R.string.sheduler_paused) + ")" : ""));
                ((TextView) view.findViewById(android.R.id.text2)).setText(daysText(item.getDays()) + "\n" + timesText(item));
                return view;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> editSchedule(items.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            Schedule.ScheduleItem item = items.get(position);
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.sheduler_delete, item.getName()))
                    .setPositiveButton(R.string.yes, (d, w) -> {
                        // Each open is paired with a close in finally, which keeps the open
                        // counter of SQL_DataBaseManager balanced even if the delete throws.
                        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
                        try {
                            schedule.deleteItem(db, item);
                        } finally {
                            SQL_DataBaseManager.getInstance().closeDatabase();
                        }
                        changed();
                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
            // Returning true consumes the long press, so the tap handler does not also fire.
            return true;
        });

        Button add = new Button(this);
        add.setText(R.string.sheduler_add);
        add.setOnClickListener(v -> editSchedule(null));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the list all the space above the button.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        reload();
    }

    private void reload() {
        items.clear();
        items.addAll(Commons.loadItems());
        adapter.notifyDataSetChanged();
    }

    /** After a write: re-arm all alarms and show the tables again. */
    private void changed() {
        // Alarms are re-armed from the written tables before the list is reloaded.
        Commons.RestartAllAlarms(this, companion);
        reload();
    }

    private String daysText(String days) {
        StringBuilder text = new StringBuilder();
        // Stops at seven characters or at a shorter string, and a null mask gives empty text. For
        // example, "1010000" yields the Monday and Wednesday names.
        for (int i = 0; i < 7 && days != null && i < days.length(); i++) {
            if (days.charAt(i) == '1') text.append(text.length() > 0 ? " " : "").append(dayNames[i]);
        }
        return text.toString();
    }

    private String timeText(Schedule.Time time) {
        // An event code not in the actions extra is shown as its number.
        int index = actionCodes.indexOf(time.getEvent());
        return time.getTime() + " " + (index >= 0 ? actionNames.get(index) : String.valueOf(time.getEvent()))
                + (time.getStatus() != 0 ? " (" + getString(R.string.sheduler_paused) + ")" : "");
    }

    private String timesText(Schedule.ScheduleItem item) {
        if (item.getTimes().isEmpty()) return getString(R.string.sheduler_no_times);
        StringBuilder text = new StringBuilder();
        for (Schedule.Time time : item.getTimes()) text.append(text.length() > 0 ? "\n" : "").append(timeText(time));
        return text.toString();
    }

    /** Edits a copy of the schedule (a new one when item is null); OK writes it with its times. */
    private void editSchedule(Schedule.ScheduleItem item) {
        // A new schedule gets id 0, the same marker new times get.
        final int id = item != null ? item.getId() : 0;
        final ArrayList<Schedule.Time> times = new ArrayList<>();
        final ArrayList<Schedule.Time> removed = new ArrayList<>();
        if (item != null) {
            // Times are copied so that the time dialog edits only the copies. Cancel leaves the
            // shown item unchanged.
            for (Schedule.Time t : item.getTimes())
                times.add(new Schedule.Time(t.getId(), t.getTime(), t.getEvent(), t.getStatus(), t.getEmpty()));
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 16, 32, 16);
        EditText name = new EditText(this);
        name.setHint(R.string.sheduler_name);
        name.setSingleLine();
        // The default name is numbered by the current count plus one: with 3 schedules it uses 4.
        name.setText(item != null ? item.getName() : getString(R.string.sheduler_default_name, items.size() + 1));
        layout.addView(name);
        LinearLayout daysRow = new LinearLayout(this);
        daysRow.setOrientation(LinearLayout.VERTICAL);
        CheckBox[] days = new CheckBox[7];
        for (int i = 0; i < 7; i++) {
            days[i] = new CheckBox(this);
            days[i].setText(dayNames[i]);
            // A new schedule starts with all days checked. An existing one whose mask is not seven
            // characters starts with none.
            days[i].setChecked(item == null || (item.getDays() != null && item.getDays().length() == 7 && item.getDays().charAt(i) == '1'));
            daysRow.addView(days[i]);
        }
        layout.addView(daysRow);
        CheckBox active = new CheckBox(this);
        active.setText(R.string.sheduler_active);
        // Status 0 means active, and an unchecked box stores 1.
        active.setChecked(item == null || item.getStatus() == 0);
        layout.addView(active);
        LinearLayout timesBox = new LinearLayout(this);
        timesBox.setOrientation(LinearLayout.VERTICAL);
        layout.addView(timesBox);
        Button addTime = new Button(this);
        addTime.setText(R.string.sheduler_add_time);
        layout.addView(addTime);

        // The one-element array lets the lambda refer to itself, so row handlers can rebuild the
        // rows after a change.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            timesBox.removeAllViews();
            for (Schedule.Time t : times) {
                TextView row = new TextView(this);
                row.setText(timeText(t));
                row.setPadding(8, 24, 8, 24);
                row.setOnClickListener(v -> editTime(t, null, refresh[0]));
                row.setOnLongClickListener(v -> {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.sheduler_delete_time, t.getTime()))
                            .setPositiveButton(R.string.yes, (d, w) -> {
                                times.remove(t);
                                // Only times with a non-zero id are kept for deletion from the
                                // database; new unsaved times are simply dropped.
                                if (t.getId() != 0) removed.add(t);
                                refresh[0].run();
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                    return true;
                });
                timesBox.addView(row);
            }
        };
        refresh[0].run();
        addTime.setOnClickListener(v -> editTime(null, times, refresh[0]));

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_schedule)
                .setView(scroll)
                .setPositiveButton(R.string.apply, (d, w) -> {
                    StringBuilder mask = new StringBuilder();
                    // The mask is built in the same Monday-first order as dayNames.
                    for (CheckBox day : days) mask.append(day.isChecked() ? '1' : '0');
                    String text = name.getText().toString().trim();
                    Schedule.ScheduleItem edited = new Schedule.ScheduleItem(id,
                            text.isEmpty() ? getString(R.string.sheduler_default_name, items.size() + 1) : text,
                            mask.toString(), active.isChecked() ? 0 : 1, item != null ? item.getEmpty() : 0);
                    edited.setTimes(times);
                    SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
                    try {
                        // Removed times are deleted before the item and its remaining times are
                        // written, using the same open handle.
                        for (Schedule.Time t : removed) schedule.deleteTime(db, t);
                        schedule.writeItem(db, edited);
                    } finally {
                        SQL_DataBaseManager.getInstance().closeDatabase();
                    }
                    changed();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Edits one time (a new one, added to times, when time is null): hour and minute, action, active. */
    @SuppressWarnings("deprecation")
    private void editTime(Schedule.Time time, ArrayList<Schedule.Time> times, Runnable done) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 16, 32, 16);
        // The hour and minute getters and setters used on this picker are the deprecated ones,
        // hence the suppressed warning.
        TimePicker picker = new TimePicker(this);
        picker.setIs24HourView(true);
        if (time != null) {
            // A stored "07:30" sets 7 and 30. An unparsable value leaves the picker at its current
            // time.
            String[] hm = time.getTime().split(":");
            try {
                picker.setCurrentHour(Integer.parseInt(hm[0]));
                picker.setCurrentMinute(Integer.parseInt(hm[1]));
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                Logger.e(Tag, "", e, false);
            }
        }
        layout.addView(picker);
        Spinner action = new Spinner(this);
        ArrayAdapter<String> names = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, actionNames);
        names.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        action.setAdapter(names);
        // If the event code is unknown, the spinner stays on its first entry.
        if (time != null && actionCodes.indexOf(time.getEvent()) >= 0) action.setSelection(actionCodes.indexOf(time.getEvent()));
        layout.addView(action);
        CheckBox active = new CheckBox(this);
        active.setText(R.string.sheduler_active);
        active.setChecked(time == null || time.getStatus() == 0);
        layout.addView(active);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        new AlertDialog.Builder(this)
                .setView(scroll)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    // With no actions defined, OK neither adds nor changes a time.
                    if (actionCodes.isEmpty()) return;
                    // Locale.US keeps ASCII digits, so 7 hours 5 minutes becomes "07:05".
                    String hhmm = String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
                    // Math.max maps the spinner's -1 (no selection) to the first action.
                    int code = actionCodes.get(Math.max(action.getSelectedItemPosition(), 0));
                    int status = active.isChecked() ? 0 : 1;
                    if (time == null) {
                        // The new time gets id 0, which marks it as not yet stored.
                        times.add(new Schedule.Time(0, hhmm, code, status, 0));
                    } else {
                        time.setTime(hhmm);
                        time.setEvent(code);
                        time.setStatus(status);
                    }
                    // Reruns the refresh so the rows reflect the change. Nothing reaches the
                    // database until the schedule dialog is applied.
                    done.run();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
