/*
 * Holds one process-wide list of activities that screens add and remove themselves, and finishes
 * every listed one in a single call.
 */
package com.obritor.obritor.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens that are alive, so that a restart can finish them all.
 */
public class TMActivityTerminateManager {

    private static final TMActivityTerminateManager sInstance = new TMActivityTerminateManager();
    private final List<Activity> mActivities = new ArrayList<Activity>();

    public static TMActivityTerminateManager getInstance() {
        return sInstance;
    }

    public void addActivity(Activity activity) {
        mActivities.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivities.remove(activity);
    }

    public void finishActivityList() {
        // Looping over a copy lets the list change during the loop; the clear afterwards empties
        // it whether or not the finished screens remove themselves.
        for (Activity activity : new ArrayList<Activity>(mActivities)) {
            activity.finish();
        }
        mActivities.clear();
    }
}
