package com.app.rtt.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.app.realtimetracker.Activity_RealTimeTracker;
import com.app.realtimetracker.App_Application;
import com.app.realtimetracker.Commons;
import com.app.rtt.settings.config.Screen;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The parameters page as the main screen shows it; the tests of the screens it opens share it. */
public final class ParamsPage {
    private ParamsPage() {
    }

    /** The main screen with the parameters page as its only page (first setup done). */
    public static Activity_RealTimeTracker open() {
        // 100 marks the first setup as done.
        App_Application.getInstance().getSettings().edit().putInt("first_setup", 100).commit();
        // The screen list is replaced by one available params screen, so the pager's only page is
        // the parameters page.
        Commons.deleteAllScreens();
        Commons.insertScreens(Collections.singletonList(new Screen(0, "", 1, 1, Screen.FRAGMENT_PARAMS)));
        Activity_RealTimeTracker main = Robolectric.buildActivity(Activity_RealTimeTracker.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Clicks a card of the page and returns the screen it starts. */
    public static Intent click(Activity_RealTimeTracker main, int cardId) {
        main.findViewById(cardId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the click started no screen.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The views of a type under root in layout order: the screens it opens build their editors without ids. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Root first, then each child's subtree in child order. Index 0 is the topmost match, and
        // the callers depend on that order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }
}
