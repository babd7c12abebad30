/*
 * Exercises the scheduler through the settings page, the AlarmManager shadow and Commons. The
 * first test adds a schedule with one time through the dialogs, checks the alarm armed for it,
 * fires it and checks that the receiver acts and arms the same time again. The others check which
 * stored times RestartAllAlarms arms or cancels, and how getNextStart picks the next start from a
 * day mask and a time.
 */
package com.lgt.sheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Receiver_Scheduler;
import com.app.rtt.fragments.ParamsPage;
import com.app.rtt.settings.config.Schedule;
import com.app.sqlwrapper.SQL_DataBaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Activity_ShedulersTest {

    private final App_Application app = App_Application.getInstance();
    private final SharedPreferences prefs = app.getSettings();

    /**
     * Picks the first button with exactly this text; get() throws when there is none.
     */
    private static Button button(View root, String text) {
        return ParamsPage.views(root, Button.class).stream().filter(b -> b.getText().toString().equals(text)).findFirst().get();
    }

    /** The one schedule alarm armed on the page's alarm manager (Robolectric keeps a list per context, and a fired alarm's receiver gets the sender's context). */
    private static ScheduledAlarm armed(Context context) {
        List<ScheduledAlarm> alarms = alarms(context);
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    /**
     * Keeps only alarms whose PendingIntent targets Receiver_Scheduler, so alarms armed for other
     * receivers do not affect the counts.
     */
    private static List<ScheduledAlarm> alarms(Context context) {
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        alarms.removeIf(a -> !shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(Receiver_Scheduler.class.getName()));
        return alarms;
    }

    @Test
    public void aScheduledActionRunsAtItsTimeAndIsArmedAgainForTheNextDay() {
        prefs.edit().putBoolean("privacy_policy", true).commit();
        // Clicking the row yields the intent it started; the page is then built from that same
        // intent.
        Intent screen = ParamsPage.click(ParamsPage.open(), com.app.realtimetracker.R.id.schedule_layout);
        assertEquals(Activity_Shedulers.class.getName(), screen.getComponent().getClassName());
        Activity_Shedulers page = Robolectric.buildActivity(Activity_Shedulers.class, screen).setup().get();
        button(page.getWindow().getDecorView(), page.getString(R.string.sheduler_add)).performClick();
        AlertDialog schedule = (AlertDialog) ShadowDialog.getLatestDialog();
        button(schedule.getWindow().getDecorView(), page.getString(R.string.sheduler_add_time)).performClick();
        AlertDialog time = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, -1);   // passed today: every day is marked, so tomorrow
        TimePicker picker = ParamsPage.views(time.getWindow().getDecorView(), TimePicker.class).get(0);
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // first action: continuous mode (3000)
        schedule.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work the save posted to the main looper finish before alarms are inspected.
        shadowOf(Looper.getMainLooper()).idle();

        // The picker sets only hour and minute, so seconds and milliseconds are zeroed; if that is
        // not ahead of now it moves a day on, e.g. at 14:30:20 the time is 14:29, already passed,
        // so the expected trigger is 14:29:00 the next day.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() <= System.currentTimeMillis()) at.add(Calendar.DAY_OF_MONTH, 1);
        ScheduledAlarm alarm = armed(page);
        assertEquals(at.getTimeInMillis(), alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(3000, fired.getIntExtra("action_code", 0));

        // Delivers the alarm's saved intent to Receiver_Scheduler, then idles so its work runs.
        shadowOf((AlarmManager) page.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects the action to have written 4 to Service_start_type.
        assertEquals(4, prefs.getInt("Service_start_type", 0));
        ScheduledAlarm again = armed(page);
        // Re-arming builds a new PendingIntent; the trigger time is unchanged because the first
        // alarm was already set for the next day.
        assertNotSame(alarm.operation, again.operation);
        assertEquals(at.getTimeInMillis(), again.triggerAtTime);
        // Different defaults, -1 and -2, keep a missing extra on both sides from passing the
        // comparison.
        assertEquals(fired.getIntExtra("alarm_id", -1), shadowOf(again.operation).getSavedIntent().getIntExtra("alarm_id", -2));
    }

    @Test
    public void onlyActiveTimesOfActiveSchedulesAreArmedAndARemovedTimeIsCancelled() {
        Schedule schedule = new Schedule(app);
        // Status 0 marks this schedule active; of its two times only 08:00 has status 0, and the
        // weekend schedule has status 1, so exactly one alarm is expected.
        Schedule.ScheduleItem work = new Schedule.ScheduleItem(0, "work", "1111100", 0, 0);
        Schedule.Time on = new Schedule.Time(0, "08:00", 3000, 0, 0);
        work.getTimes().add(on);
        work.getTimes().add(new Schedule.Time(0, "18:00", 3002, 1, 0));
        Schedule.ScheduleItem paused = new Schedule.ScheduleItem(0, "weekend", "0000011", 1, 0);
        paused.getTimes().add(new Schedule.Time(0, "09:00", 3001, 0, 0));
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        schedule.writeItem(db, work);
        schedule.writeItem(db, paused);
        SQL_DataBaseManager.getInstance().closeDatabase();

        Commons.RestartAllAlarms(app, true);   // the companion app arms none
        assertEquals(0, alarms(app).size());
        Commons.RestartAllAlarms(app, false);
        // The one armed alarm carries the 08:00 time's id as alarm_id.
        assertEquals(on.getId(), shadowOf(armed(app).operation).getSavedIntent().getIntExtra("alarm_id", -1));

        // Once the time is deleted, restarting must cancel its existing alarm, not merely skip
        // arming it.
        schedule.deleteTime(SQL_DataBaseManager.getInstance().openDatabase(), on);
        SQL_DataBaseManager.getInstance().closeDatabase();
        Commons.RestartAllAlarms(app, false);
        assertEquals(0, alarms(app).size());
    }

    @Test
    public void theNextStartIsTheFirstMarkedDayWhoseTimeIsAhead() {
        // Starts from a Wednesday at 10:00; the mask has seven characters from Monday to Sunday, 1
        // marking a day.
        Calendar wednesday = Calendar.getInstance();
        wednesday.set(2024, Calendar.JANUARY, 3, 10, 0, 0);
        wednesday.set(Calendar.MILLISECOND, 0);
        long now = wednesday.getTimeInMillis();
        long hour = 3600_000L;
        // 11:00 on the same marked day is still ahead, so the start is one hour later.
        assertEquals(now + hour, Commons.getNextStart("0010000", "11:00", now));
        // 09:00 has already passed today, so the next marked Wednesday is used: a week minus one
        // hour.
        assertEquals(now + 7 * 24 * hour - hour, Commons.getNextStart("0010000", "09:00", now));
        assertEquals(now + 4 * 24 * hour - hour, Commons.getNextStart("0000001", "09:00", now));   // Sunday
        assertEquals(now + 5 * 24 * hour - 2 * hour, Commons.getNextStart("1000000", "08:00", now));   // Monday
        // A mask with no marked day, or a time not written as hours and minutes, gives 0.
        assertEquals(0, Commons.getNextStart("0000000", "09:00", now));
        assertEquals(0, Commons.getNextStart("1111111", "9", now));
    }
}
