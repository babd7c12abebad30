/*
 * Holds the list of adaptive modes for the parameters page as LiveData. loadAdaptiveModes queries
 * the adaptive database on the shared executor.
 */
package com.app.rtt.fragments;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.app.realtimetracker.App_Application;
import com.app.rtt.settings.adaptive.AdaptiveMode;

import java.util.List;

/** The adaptive track modes shown on the parameters page, loaded from the adaptive database. */
public class LocationViewModel extends ViewModel {

    private final MutableLiveData<List<AdaptiveMode>> adaptiveModes = new MutableLiveData<>();

    public LiveData<List<AdaptiveMode>> getAdaptiveModes() {
        return adaptiveModes;
    }

    public void loadAdaptiveModes() {
        // The DAO query runs off the main thread. postValue delivers the list to observers on the
        // main thread, and each call replaces the previous list.
        App_Application.getExecutorService().execute(() ->
                adaptiveModes.postValue(App_Application.getInstance().getAdaptiveDatabase().adaptiveDao().getAll()));
    }
}
