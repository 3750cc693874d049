/*
 * Callback of the reporter's ForegroundWatcher: the app went to the background, or came back to
 * the foreground.
 */
package com.utility.ly.report;

public interface ReportCallback {

    void onBackground();

    void onForeground();
}
