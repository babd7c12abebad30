/*
 * Drives a scheduled check-state alarm (action 3006) through `Receiver_Scheduler` and checks what
 * `Activity_CheckState` does afterwards. Opening the screen arms a deadline alarm aimed at
 * `Receiver_Alert`. If the deadline fires unanswered, an SOS fix is started; pressing the screen's
 * button cancels it. A press made with no pending check skips the next scheduled check once, by
 * its id.
 */
package com.app.rtt.checkstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;

import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Receiver_Scheduler;
import com.app.realtimetracker.Service_OneTimeGps;
import com.app.rtt.fragments.ParamsPage;
import com.app.rtt.settings.config.Schedule;
import com.app.sqlwrapper.SQL_DataBaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class Activity_CheckStateTest {

    /**
     * These fields are set up again for each test instance, from the application Robolectric
     * creates for that test.
     */
    private final App_Application app = App_Application.getInstance();
    private final SharedPreferences prefs = app.getSettings();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void setUp() {
        // A 5-minute wait, which the deadline test checks as a window of 4 to 5 minutes.
        prefs.edit().putBoolean("privacy_policy", true).putString("pref_checkstate_wait_time", "5").commit();
    }

    /** A check-state schedule alarm (action 3006) reaching Receiver_Scheduler; the screen it opens, or null. */
    private Activity_CheckState scheduledCheck(int alarmId) {
        app.sendBroadcast(new Intent(app, Receiver_Scheduler.class).putExtra("app_package", app.getPackageName())
                .putExtra("action_code", 3006).putExtra("alarm_id", alarmId));
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(app).getNextStartedActivity();
        // Null when the receiver opened no screen, as for a skipped check.
        if (screen == null) return null;
        assertEquals(Activity_CheckState.class.getName(), screen.getComponent().getClassName());
        return Robolectric.buildActivity(Activity_CheckState.class, screen).setup().get();
    }

    private ScheduledAlarm deadline() {
        List<ScheduledAlarm> armed = shadowOf(alarms).getScheduledAlarms();
        // Keeps only the alarms whose `PendingIntent` targets `Receiver_Alert`; the first such
        // alarm, or null, is the deadline.
        armed.removeIf(a -> !shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(Activity_CheckState.Receiver_Alert.class.getName()));
        return armed.isEmpty() ? null : armed.get(0);
    }

    private static Button press(Activity_CheckState page) {
        // The first button in layout order is the confirm button.
        return ParamsPage.views(page.getWindow().getDecorView(), Button.class).get(0);
    }

    @Test
    public void anUnconfirmedCheckRaisesItsAlert() {
        scheduledCheck(7);
        ScheduledAlarm deadline = deadline();
        // Armed 5 minutes ahead, so the time left is just under 5 minutes; the lower bound allows
        // for time that passes during the test.
        long wait = deadline.triggerAtTime - System.currentTimeMillis();
        assertTrue(wait > 4 * 60_000 && wait <= 5 * 60_000);

        // Firing runs `Receiver_Alert`, which should start the one-time service in SOS mode.
        shadowOf(alarms).fireAlarm(deadline);
        shadowOf(Looper.getMainLooper()).idle();
        Intent sos = shadowOf(app).getNextStartedService();
        assertEquals(Service_OneTimeGps.class.getName(), sos.getComponent().getClassName());
        assertTrue(sos.getBooleanExtra("sos_mode", false));
    }

    @Test
    public void aPressBeforeTheDeadlineRaisesNoAlert() {
        Activity_CheckState page = scheduledCheck(7);
        ScheduledAlarm deadline = deadline();
        press(page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The press must cancel the deadline's `PendingIntent`.
        assertTrue(shadowOf(deadline.operation).isCanceled());
        // Handing the saved intent straight to the receiver stands for a delivery already on its
        // way; it must still start no service.
        new Activity_CheckState.Receiver_Alert().onReceive(app, shadowOf(deadline.operation).getSavedIntent());   // a late delivery
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theNextCheckConfirmedInAdvanceIsSkippedOnce() {
        prefs.edit().putString("pref_checkstate_before_time", "30").commit();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 10);
        Schedule.ScheduleItem item = new Schedule.ScheduleItem(0, "check", "1111111", 0, 0);
        // A check 10 minutes from now, formatted as HH:MM; `Locale.US` keeps the digits ASCII.
        // That is inside the 30-minute setting above.
        Schedule.Time check = new Schedule.Time(0, String.format(Locale.US, "%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)), 3006, 0, 0);
        item.getTimes().add(check);
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        // The test expects the stored time's id to be the one that the press below records.
        new Schedule(app).writeItem(db, item);
        SQL_DataBaseManager.getInstance().closeDatabase();

        // A screen opened without an alarm intent, so the press confirms the coming check in
        // advance.
        press(Robolectric.buildActivity(Activity_CheckState.class).setup().get()).performClick();
        assertEquals(check.getId(), prefs.getInt("check_state_ignore_id", -1));
        // That check opens no screen and arms no deadline.
        assertNull(scheduledCheck(check.getId()));
        assertNull(deadline());
        // The skip is used up, so the same id now opens the screen and arms a deadline again.
        scheduledCheck(check.getId());   // the next one runs again
        assertTrue(deadline() != null);
    }
}
