/*
 * Tells its callback when the app's UI goes to the background and when an activity resumes after
 * that.
 */
package com.utility.ly.report;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Both registrations are needed, as activity lifecycle callbacks and as component callbacks.
 * onTrimMemory sets the flag, and onActivityResumed clears it and reports the return, so without
 * the component registration neither callback ever fires.
 */
public class ForegroundWatcher implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    private final ReportCallback callback;
    /**
     * The flag starts false, so resumes before any background report call nothing.
     */
    private boolean background = false;

    public ForegroundWatcher(ReportCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onTrimMemory(int level) {
        // Only TRIM_MEMORY_UI_HIDDEN counts, and other trim levels change nothing. The flag is not
        // checked here, so a second UI_HIDDEN before any resume calls onBackground again.
        if(level == TRIM_MEMORY_UI_HIDDEN) {
            background = true;
            callback.onBackground();
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Only the first resume after a background report calls onForeground. Later resumes, such
        // as moving between activities, report nothing until the next UI_HIDDEN.
        if(background) {
            background = false;
            callback.onForeground();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
