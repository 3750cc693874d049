/*
 * Holds the current A/B test assignments (test name to group string) and reports them as analytics
 * events. It remembers the last reported assignments in SharedPreferences, so each test is tagged
 * as first seen or already known. The constructor parses the assignments once. reportTestGroup
 * compares them with the stored copy, logs one event per test on every call, and rewrites the
 * stored copy only when something changed.
 */
package com.utility.ly.report;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LyABTestSupport {
    public static final String ABTEST_CONFIG_KEY = "abtest";
    /**
     * Raw map from test name to non-empty group string; the constructor replaces it wholesale.
     */
    private HashMap<String, String> abTests = new HashMap<>();

    public LyABTestSupport(@NonNull JSONObject testGroups) {
        abTests = parseTestGroups(testGroups);
    }

    private HashMap<String, String> parseTestGroups(JSONObject testGroups) {
        HashMap<String, String> groups = new HashMap<>();
        try {
            Iterator<String> keys = testGroups.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Empty keys, non-string values and empty group strings are dropped, so
                // {"a":"X","b":1,"c":""} yields only a=X.
                if(key.equals("")) continue;
                if(!groups.containsKey(key)){
                    Object group = testGroups.get(key);
                    if(group instanceof String){
                        String group_str = testGroups.getString(key);
                        if(!group_str.equals("")){
                            groups.put(key, group_str);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
        }
        // A JSON error ends parsing early but keeps the entries read so far.
        return groups;
    }

    /**
     * 上报 AB Test 事件
     * @param appContext Application Context
     */
    public void reportTestGroup(@NonNull Context appContext) {
        boolean isChange = false;
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("cc_logs", Context.MODE_PRIVATE);
        // No stored value reads as an empty object, so every test then counts as new.
        String lastTestGroupString = sharedPreferences.getString("lyabtest", "{}");
        HashMap<String, String> lastTestGroups;
        try {
            lastTestGroups = parseTestGroups(new JSONObject(lastTestGroupString));
        } catch (JSONException ex) {
            lastTestGroups = new HashMap<>();
        }
        Iterator<String> iterator = abTests.keySet().iterator();
        while (iterator.hasNext()) {
            String name = iterator.next();
            String eventName;
            // Example: stored {btn:A} with current {btn:B, color:red} logs btn_AppOpen and
            // color_Player, and stores btn=B, color=red.
            if(lastTestGroups.containsKey(name)){
                eventName = name + "_AppOpen";
                if(!lastTestGroups.get(name).equals(abTests.get(name))){
                    lastTestGroups.put(name, abTests.get(name));
                    isChange = true;
                }
            }else{
                eventName = name + "_Player";
                lastTestGroups.put(name, abTests.get(name));
                isChange = true;
            }
            // The event carries the current group whichever suffix is chosen, and is sent even
            // when nothing changed.
            HashMap<String, Object> params = new HashMap<>();
            params.put("type", abTests.get(name));
            LyEventsReporter.getInstance().logEventInJsonType(
                    eventName,
                    params
            );
        }
        // Stale tests are pruned only when the stored map has more entries than the current one.
        if(lastTestGroups.size() > abTests.size()){
            Iterator<String> gpIterator = lastTestGroups.keySet().iterator();
            while (gpIterator.hasNext()) {
                String gpName = gpIterator.next();
                if(!abTests.containsKey(gpName)){
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the key set.
                    gpIterator.remove();
                }
            }
            isChange = true;
        }
        // Writing only on change avoids rewriting preferences on every report.
        if(isChange){
            try {
                JSONObject newLastTestGroupJson = new JSONObject();
                Iterator<String> newGpIterator = lastTestGroups.keySet().iterator();
                while (newGpIterator.hasNext()) {
                    String gpName = newGpIterator.next();
                    newLastTestGroupJson.put(gpName, lastTestGroups.get(gpName));
                }
                String lastTestGroupStringNew = newLastTestGroupJson.toString();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("lyabtest", lastTestGroupStringNew);
                // commit writes synchronously on the calling thread.
                editor.commit();
            } catch (JSONException ex) { }
        }
    }

}
