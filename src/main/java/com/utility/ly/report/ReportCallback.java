/*
 * Callback interface with one notification for a finished load and one for failure.
 */
package com.utility.ly.report;

public interface ReportCallback {

    void onLoaded();

    void onFailed();
}
