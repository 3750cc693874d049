/*
 * Collects named analytics events, buffers them in memory and in append-only files under the app
 * cache directory, and periodically uploads them to an event server as gzip-compressed JSON. The
 * singleton is set up by initialize, which restores saved caches, starts a HandlerThread and posts
 * every network and session task to that thread. Events flow from logEvent and logEventInJsonType
 * through logInternal into the newest EventCache. The periodic task first uploads all idle
 * in-memory caches together, then older on-disk files one at a time. The shared eventCaches list
 * is guarded by its own monitor, and the sending flag set by toJsonArray marks the caches that
 * belong to an upload in flight.
 */
package com.utility.ly.report;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LyEventsReporter {

    public static final String SERVERIP_KEY = "_event_server";
    /**
     * Keys read from the config JSON: ips holds the server host list, and back and fore hold the
     * upload intervals in seconds.
     */
    public static final String SERVERIP_IPS_KEY = "ips";
    public static final String REPORT_INTERVAL_BACK_KEY = "back";
    public static final String REPORT_INTERVAL_FORE_KEY = "fore";

    private static final LyEventsReporter INSTANCE = new LyEventsReporter();
    /**
     * Caps the events in one cache (a cache counts as full above this number) and the total number
     * of events restored into memory at startup.
     */
    public static final int MAX_LINES_IN_MEM = 1800;

    private Context context;

    private String userId = "";
    private String appToken = "";

    private String serverHost;
    ArrayList<String> serverIps;
    private String adId;
    /**
     * Hash of the advertising id or of the placeholder. It picks the same server from the list on
     * every run for a device.
     */
    private int adIdHash;

    /**
     * Set once the first session event carries device details. It lives as long as the singleton,
     * so a later initialize does not send them again.
     */
    private boolean deviceInfoSent = false;

    private int foreIntervalSec;
    private int backIntervalSec;
    /**
     * Delay between periodic uploads. The lifecycle callbacks switch it between the foreground and
     * background values.
     */
    private int currentIntervalSec;

    private Handler handler;
    private ReporterThread workerThread;

    /**
     * Ordered oldest to newest. The last entry receives new events unless it is being sent. The
     * list object is also the lock for every access to it.
     */
    private ArrayList<EventCache> eventCaches;
    private ForegroundWatcher watcher;

    private boolean debug = false;

    private LyEventsReporter() {

    }

    public static LyEventsReporter getInstance() {

        return INSTANCE;
    }

    /**
     * Can be called again. The previous worker and watcher are torn down, saved caches are
     * reloaded, the config is read, and a new worker thread runs the setup task. The periodic
     * upload starts 30 seconds later.
     */
    public void initialize(@NonNull Context context, @Nullable JSONObject jsonConfig) {
        // On re-initialization this stops the old worker, closes the file streams of the old
        // caches and unregisters the watcher before state is rebuilt. The old cache objects are
        // then dropped, because eventCaches is replaced below.
        if(this.workerThread != null) {
            this.workerThread.quit();
            this.workerThread = null;
            this.handler = null;
            synchronized (this.eventCaches) {
                for(EventCache cache : this.eventCaches) {
                    cache.close();
                }
            }
            if(this.watcher != null) {
                ((Application) this.context).unregisterActivityLifecycleCallbacks(this.watcher);
                this.context.unregisterComponentCallbacks(this.watcher);
                this.watcher = null;
            }
        }

        // The application context keeps the singleton from holding an Activity. It is also the
        // object the instanceof Application check below tests.
        this.context = context.getApplicationContext();
        this.eventCaches = new ArrayList<>();
        // Must run after eventCaches is created, since restoreCache adds to that list.
        this.restoreCache();

        this.serverIps = new ArrayList<>();
        if(jsonConfig != null) {
            JSONArray ips = jsonConfig.optJSONArray(SERVERIP_IPS_KEY);
            if(ips != null) {
                for (int i = 0; i < ips.length(); i++) {
                    String ip = ips.optString(i);
                    if(ip != null) {
                        this.serverIps.add(ip);
                    }
                }
            }
            // Config values are floored. For example, back=120 gives max(120, 300) = 300 seconds
            // and fore=10 gives 30. Missing keys default to 600 and 180.
            this.backIntervalSec = Math.max(jsonConfig.optInt(REPORT_INTERVAL_BACK_KEY, 10*60), 5*60);
            this.foreIntervalSec = Math.max(jsonConfig.optInt(REPORT_INTERVAL_FORE_KEY, 3*60), 30);
        } else {
            this.backIntervalSec = 10*60;
            this.foreIntervalSec = 3*60;
        }
        this.currentIntervalSec = this.foreIntervalSec;

        final SharedPreferences sp = this.context.getSharedPreferences("cc_logs", Context.MODE_PRIVATE);
        // The adid_send flag decides whether this launch logs firstin. It is read here on the
        // caller's thread and acted on in the posted task.
        final long adidSent = sp.getLong("adid_send", 0);

        this.workerThread = new ReporterThread("lyreport_worker");
        this.workerThread.start();

        handler = new Handler(workerThread.getLooper());
        // Runs on the worker because fetching the advertising id blocks. serverHost stays null
        // until this task sets it, and both upload methods return false while it is null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LyEventsReporter.this.adId = LyEventsReporter.this.workerThread.fetchAdvertisingId();

                // When no usable id is returned, the placeholder is stored. Later payloads compare
                // against it to decide whether to attach userid.
                if (LyEventsReporter.this.adId == null || LyEventsReporter.this.adId.equals("00000000-0000-0000-0000-000000000000")) {
                    LyEventsReporter.this.adId = "unknow-adid";
                    if (LyEventsReporter.this.debug) {
                        Log.d("LYEVENT", "failed to get adid");
                    }
                }

                LyEventsReporter.this.adIdHash = LyEventsReporter.this.adId.hashCode();

                // select the server ip to use
                if(LyEventsReporter.this.serverIps.size() > 0) {
                    // The hash modulo the list size selects a stable host. For example, hash -7
                    // with three entries gives 7 % 3 = 1, which is the second host.
                    int sel = Math.abs(LyEventsReporter.this.adIdHash) % LyEventsReporter.this.serverIps.size();
                    LyEventsReporter.this.serverHost = LyEventsReporter.this.serverIps.get(sel);
                } else {
                    LyEventsReporter.this.serverHost = "events.example";
                }

                if(adidSent == 0) {
                    // commit writes synchronously, so the flag is stored before firstin is logged.
                    // This makes firstin a once-per-install event.
                    sp.edit().putLong("adid_send", 1).commit();
                    LyEventsReporter.this.startSession(true);
                } else {
                    LyEventsReporter.this.startSession(false);
                }
            }
        });

        if(this.context instanceof Application) {
            this.watcher = new ForegroundWatcher(new ReportCallback() {
                @Override
                public void onBackground() {
                    // Switches to the longer interval at once. It then records the session end on
                    // the worker and tries to flush memory, so pending events can go out while the
                    // app is in the background.
                    LyEventsReporter.this.currentIntervalSec = backIntervalSec;

                    LyEventsReporter.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LyEventsReporter.this.sendSessionEnd();
                            LyEventsReporter.this.sendInMemory();
                        }
                    });
                }

                @Override
                public void onForeground() {
                    // Restores the foreground interval and starts or renews a session on the
                    // worker.
                    LyEventsReporter.this.currentIntervalSec = foreIntervalSec;
                    LyEventsReporter.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LyEventsReporter.this.startSession(false);
                        }
                    });
                }
            });
            ((Application) this.context).registerActivityLifecycleCallbacks(watcher);
            this.context.registerComponentCallbacks(watcher);
        }

        // First runs 30 seconds after initialize. It flushes in-memory caches and, only if that
        // succeeds, sends leftover files one at a time. It stops at the first failure, so that
        // file is retried next round. It then reschedules itself with whatever interval is current
        // at that moment.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Also true when there was nothing in memory to send, which lets file uploads go
                // ahead.
                boolean success = LyEventsReporter.this.sendInMemory();
                while(success) {
                    EventCache curCache = LyEventsReporter.this.takeCacheFileToSend();
                    if (curCache == null) {
                        break;
                    }

                    if (LyEventsReporter.this.debug) Log.d("LYEVENT", String.format("send file %s", curCache.file.getName()));

                    success = LyEventsReporter.this.sendCache(curCache);

                }

                if(LyEventsReporter.this.handler != null) {
                    LyEventsReporter.this.handler.postDelayed(this, LyEventsReporter.this.currentIntervalSec*1000L);
                }
            }
        }, 30*1000);
    }

    /**
     * The user id is stored before setup. Payloads attach it only when the advertising id is the
     * placeholder.
     */
    public void initialize(@NonNull Context context, @Nullable JSONObject jsonConfig, @NonNull String ourUserId) {
        this.userId = ourUserId;
        this.initialize(context, jsonConfig);
    }

    /**
     * A null map gives an event with empty params. String values are copied into an Object map,
     * because logInternal takes that type.
     */
    public void logEvent(String evtName, Map<String, String> param) {

        if(param == null) {
            this.logInternal(evtName, null);
        } else {

            HashMap<String, Object> jsonParam = new HashMap<>();
            for (String key : param.keySet()) {
                jsonParam.put(key, param.get(key));
            }
            this.logInternal(evtName, jsonParam);
        }
    }


    /**
     * Keeps only String, Integer, Double, Boolean, Long and Float values. Other types, including
     * null values and nested maps, are silently dropped. param itself must not be null, since
     * keySet is called on it.
     */
    public void logEventInJsonType(String evtName, Map<String, Object> param){
        HashMap<String, Object> jsonParam = new HashMap<>();
        for(String key : param.keySet()){
            Object item = param.get(key);
            if(item instanceof String ||
                    item instanceof Integer ||
                    item instanceof Double ||
                    item instanceof Boolean ||
                    item instanceof Long ||
                    item instanceof Float){

                jsonParam.put(key, item);
            }
        }
        this.logInternal(evtName, jsonParam);
    }


    /**
     * Replaces the server list and intervals at runtime. With no ips array the list is emptied but
     * the current serverHost is kept, and an empty array selects the fallback host. Before the
     * setup task has run, adIdHash is 0, so the first entry is chosen. The interval is reset to
     * the foreground value whatever the app's state.
     */
    public void updateServerIps(@NonNull JSONObject jsonConfig) {

        JSONArray ips = jsonConfig.optJSONArray(SERVERIP_IPS_KEY);
        this.serverIps = new ArrayList<>();

        if(ips != null) {
            for (int i = 0; i < ips.length(); i++) {
                String ip = ips.optString(i);
                if(ip != null) {
                    this.serverIps.add(ip);
                }
            }

            // select the server ip to use
            if(this.serverIps.size() > 0) {
                int sel = Math.abs(this.adIdHash) % this.serverIps.size();
                this.serverHost = this.serverIps.get(sel);
            } else {
                this.serverHost = "events.example";
            }
        }

        this.backIntervalSec = Math.max(jsonConfig.optInt(REPORT_INTERVAL_BACK_KEY, 10*60), 5*60);
        this.foreIntervalSec = Math.max(jsonConfig.optInt(REPORT_INTERVAL_FORE_KEY, 3*60), 30);
        this.currentIntervalSec = this.foreIntervalSec;
    }


    /**
     * A null token becomes empty, because the payload builders call isEmpty on appToken.
     */
    public void setCustomUserId(String userId, String token) {
        this.userId = userId;
        if(token == null)
            token = "";
        this.appToken = token;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Runs on the worker. It updates the stored install time, session id and active-day counter,
     * then logs firstin or sessionStart with the common fields.
     */
    private void startSession(boolean is_first) {

        SharedPreferences sp = this.context.getSharedPreferences("cc_logs", Context.MODE_PRIVATE);

        long ts = System.currentTimeMillis();

        SharedPreferences.Editor editor = sp.edit();
        long installTime = sp.getLong("ly_install_time", 0);
        if(installTime == 0) {
            // the first time being launched
            editor.putLong("ly_install_time", ts);
            installTime = ts;
        }

        long sessionId = 0;
        if(is_first) {
            // using the start time as the session id
            sessionId = ts;
            // set it to shared preference
            editor.putLong("ly_session_id", sessionId);
        } else {
            long endTime = sp.getLong("ly_last_session_end", 0);
            long lastSessionId = sp.getLong("ly_session_id", 0);
            // Renews the last session if it ended within 30 minutes. Ending 20 minutes ago
            // (1,200,000 ms ≤ 1,800,000) keeps the old id; 40 minutes ago starts a new id equal to
            // ts. A zero stored end time or session id always starts a new one.
            if(endTime != 0 && lastSessionId != 0 && ts - endTime <= 30*60*1000) {
                // renew last session
                sessionId = lastSessionId;
            } else {
                sessionId = ts;
                editor.putLong("ly_session_id", sessionId);
            }
        }

        Calendar cal = Calendar.getInstance();

        // Calendar months are zero-based, hence the +1. The yyyymmdd string only serves to detect
        // a new local day.
        String activeDate = String.format(Locale.ENGLISH, "%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1,
                cal.get(Calendar.DAY_OF_MONTH));
        String lastActiveDate = sp.getString("ly_last_active_date", "");
        int activeDays = sp.getInt("ly_active_days", 0);

        // active_days counts distinct days that had a session start, not consecutive days.
        if(!activeDate.equals(lastActiveDate)) {
            // enter a new day
            activeDays += 1;

            editor.putString("ly_last_active_date", activeDate);
            editor.putInt("ly_active_days", activeDays);
        }

        // apply stores the values asynchronously. The event below uses the local variables, so it
        // does not depend on the write finishing.
        editor.apply();

        HashMap<String, Object> parm = this.commonInfo();
        parm.put("session_id", sessionId);
        parm.put("active_days", activeDays);
        parm.put("install_time", installTime);

        // Device details are merged only into the first session event this singleton logs.
        if(!deviceInfoSent) {
            parm.putAll(this.deviceInfo());
            deviceInfoSent = true;
        }

        logInternal(is_first ? "firstin" : "sessionStart", parm);
    }

    /**
     * Stores the end time that startSession compares against when deciding on renewal, then logs
     * sessionEnd with no params.
     */
    private void sendSessionEnd() {
        SharedPreferences sp = this.context.getSharedPreferences("cc_logs", Context.MODE_PRIVATE);
        sp.edit().putLong("ly_last_session_end", System.currentTimeMillis()).apply();
        this.logInternal("sessionEnd", null);
    }

    /**
     * Logs whether or not debug mode is on.
     */
    public void printDebugInfos() {

        Log.d("LYEVENT", "=============LyEventReporter Status===============");
        Log.d("LYEVENT", String.format("Device ADID %s", this.adId));
        Log.d("LYEVENT", String.format("Server IP in use %s", this.serverHost));
        Log.d("LYEVENT", String.format("EventCache count %d", this.eventCaches.size()));

        int sendingCounts = 0;
        for(int i = 0; i < this.eventCaches.size(); i++) {
            EventCache c = this.eventCaches.get(i);
            String msg = null;
            if(c.sending) {
                sendingCounts++;
                msg = String.format("EventCache %d (Sending): event count %d", i, c.events.size());
            } else {
                msg = String.format("EventCache %d: event count %d", i, c.events.size());
            }
            Log.d("LYEVENT", msg);
        }

        // Counts the files on disk and how many of them back an in-memory cache, matched by File
        // equality.
        File eventDir = new File(context.getCacheDir(), "eventcache");
        if(eventDir.exists()) {
            File[] files = eventDir.listFiles();
            if(files != null) {

                ArrayList<File> theFiles = new ArrayList<>();
                int inMemoryCnt = 0;
                for(File eventFile : files) {
                    if(eventFile.isFile()) {
                        theFiles.add(eventFile);

                        for(int i = 0; i < this.eventCaches.size(); i++) {
                            if(this.eventCaches.get(i).file != null && this.eventCaches.get(i).file.equals(eventFile)) {
                                inMemoryCnt += 1;
                                break;
                            }
                        }

                    }
                }

                Log.d("LYEVENT", String.format("History Files %d, %d in Memory", theFiles.size(), inMemoryCnt));
            }
        }

        Log.d("LYEVENT", String.format("Summary: EventCache sending count %d", sendingCounts));
        Log.d("LYEVENT", "==================================================");
    }


    /**
     * Each probe is wrapped on its own, so one failure omits only its key and the other values are
     * still reported.
     */
    private Map<String, Object> deviceInfo() {
        HashMap<String, Object> parm = new HashMap<>();

        // Device model & brand
        parm.put("device_model", Build.MODEL);
        parm.put("device_brand", Build.BRAND);
        parm.put("device_manufacturer", Build.MANUFACTURER);

        // CPU architecture
        int sdkVer = Build.VERSION.SDK_INT;
        String[] abis = Build.SUPPORTED_ABIS;
        // The first supported ABI is the device's preferred one.
        parm.put("cpu_arch", abis.length > 0 ? abis[0] : "unknown");
        parm.put("cpu_cores", Runtime.getRuntime().availableProcessors());

        // Android version
        parm.put("android_version", Build.VERSION.RELEASE);
        parm.put("android_sdk", sdkVer);

        // Timezone
        parm.put("timezone", TimeZone.getDefault().getID());

        // Screen resolution & density
        try {
            DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
            parm.put("screen_resolution", String.format(Locale.ENGLISH, "%dx%d", dm.widthPixels, dm.heightPixels));
            parm.put("screen_density", dm.densityDpi);
        } catch (Exception ignored) {}

        // Total RAM (MB)
        try {
            ActivityManager am = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Bytes are converted to megabytes by dividing by 1024*1024. For example,
            // 4,294,967,296 bytes gives 4096.
            parm.put("ram_total_mb", (int)(mi.totalMem / (1024L * 1024L)));
        } catch (Exception ignored) {}

        // Total storage (MB)
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            // Total size of the data partition is block size times block count, before the
            // megabyte conversion.
            long totalBytes = stat.getBlockSizeLong() * stat.getBlockCountLong();
            parm.put("storage_total_mb", (int)(totalBytes / (1024L * 1024L)));
        } catch (Exception ignored) {}

        // Carrier name
        try {
            TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            if(tm != null) {
                String carrier = tm.getNetworkOperatorName();
                if(carrier != null && !carrier.isEmpty()) {
                    parm.put("carrier", carrier);
                }
            }
        } catch (Exception ignored) {}

        return parm;
    }

    /**
     * Fields attached to every session event.
     */
    private HashMap<String, Object> commonInfo() {
        HashMap<String, Object> parm = new HashMap<>();

        // platform
        parm.put("platform", "android");

        // language
        parm.put("language", Locale.getDefault().getLanguage());

        // app version
        try {
            PackageInfo pi = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            parm.put("app_version", pi.versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
            parm.put("app_version", "unknown");
        }

        // country code - try carrier first, fallback to device locale
        try {
            // The network country ISO is preferred and the device locale's country is the
            // fallback. Lowercasing with the English locale keeps the result independent of the
            // default locale's case rules.
            TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrierCountry = tm != null ? tm.getNetworkCountryIso() : null;
            if(carrierCountry == null || carrierCountry.isEmpty()) {
                carrierCountry = Locale.getDefault().getCountry();
            }
            parm.put("country_code", carrierCountry.toLowerCase(Locale.ENGLISH));
        } catch (Exception ignored) {
            parm.put("country_code", Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH));
        }

        // network state
        try {
            ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
            // Any connected type other than Wi-Fi is reported as cellular. No active connection
            // gives none.
            if(ni != null && ni.isConnected()) {
                if(ni.getType() == ConnectivityManager.TYPE_WIFI) {
                    parm.put("network_state", "wifi");
                } else {
                    parm.put("network_state", "cellular");
                }
            } else {
                parm.put("network_state", "none");
            }
        } catch (Exception ignored) {
            parm.put("network_state", "unknown");
        }

        return parm;
    }

    /**
     * Loads cache files newest first until the event total passes the cap. Files loaded here
     * become the in-memory caches; the rest stay on disk for takeCacheFileToSend.
     */
    private void restoreCache() {
        File eventDir = new File(this.context.getCacheDir(), "eventcache");
        if(!eventDir.exists()) {
            return;
        }

        File[] files = eventDir.listFiles();
        if(files == null) {
            return;
        }

        ArrayList<File> theFiles = new ArrayList<>();
        for(File eventFile : files) {
            if(eventFile.isFile()) {
                theFiles.add(eventFile);
            }
        }

        // Names begin with event_cache_ followed by the creation time in milliseconds. Lexical
        // order therefore follows creation order while the timestamps have the same number of
        // digits.
        Collections.sort(theFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        if(this.debug) Log.d("LYEVENT", String.format("load file counts %d", theFiles.size()));

        int totalLoadedEventCount = 0;
        ArrayList<EventCache> caches = new ArrayList<>();
        // Walking newest to oldest keeps the most recent events in memory. With the newest files
        // holding 1000, 700 and 300 events, the running totals 1000 and 1700 are kept, while 2000
        // exceeds 1800. That file is closed and the loop stops, leaving it and older files on
        // disk.
        for(int j = theFiles.size()-1; j >= 0; j--) {
            File file = theFiles.get(j);
            EventCache cache = new EventCache(file);
            // Deletes files with no parsable events. isFull is false for an empty cache, so this
            // amounts to count <= 0.
            if(cache.count() <= 0 && !cache.isFull()) {
                cache.delete();
            } else {
                totalLoadedEventCount += cache.count();
                if(totalLoadedEventCount > MAX_LINES_IN_MEM) {
                    cache.close();
                    break;
                }
                Log.d("LYEVENT", String.format("Event idx %d: event count %d", j, cache.count()));
                // Inserting at the front restores oldest-to-newest order. The newest file
                // therefore ends up last, where logInternal appends to it.
                caches.add(0, cache);
            }
        }

        synchronized (this.eventCaches) {
            this.eventCaches.addAll(caches);
        }

        if(this.debug) {
            Log.d("LYEVENT", String.format("EventCache restore counts %d", this.eventCaches.size()));
        }
    }

    /**
     * Returns the newest file that is not backed by an in-memory cache, loaded as a new
     * EventCache. Empty files met along the way are deleted. Returns null when none is left.
     */
    private EventCache takeCacheFileToSend() {
        File eventDir = new File(this.context.getCacheDir(), "eventcache");
        if(!eventDir.exists()) {
            return null;
        }
        File[] files = eventDir.listFiles();
        if(files == null) {
            return null;
        }

        ArrayList<File> theFiles = new ArrayList<>();
        for(File eventFile : files) {
            if(eventFile.isFile()) {
                theFiles.add(eventFile);
            }
        }

        Collections.sort(theFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });

        if(this.debug) {
            Log.d("LYEVENT", String.format("There is %d files in Cache DIR", theFiles.size()));
        }

        // Holding the list lock keeps the in-memory check consistent with logInternal, which
        // creates new cache files concurrently.
        synchronized (this.eventCaches) {
            for(int k = theFiles.size() - 1; k >= 0; k--) {
                File file = theFiles.get(k);

                // check if this file is already loaded into memory
                boolean isInMem = false;
                for(int j = 0; j < this.eventCaches.size(); j++) {
                    if(this.eventCaches.get(j).file != null && this.eventCaches.get(j).file.equals(file)) {
                        if(this.debug) {
                            Log.d("LYEVENT", String.format("file %s is in memory, skip", file.getName()));
                        }
                        isInMem = true;
                        break;
                    }
                }
                if(isInMem) {
                    continue;
                }

                if(this.debug) {
                    Log.d("LYEVENT", String.format("Load file %s", file.getName()));
                }
                EventCache cache = new EventCache(file);
                if(cache.count() > 0) {
                    if(this.debug) {
                        Log.d("LYEVENT", String.format("event count %d loaded", cache.count()));
                    }
                    return cache;
                } else {
                    cache.delete();
                }
            }
        }

        return null;
    }

    /**
     * Uploads one file-backed cache and does nothing if it is already sending. On failure it is
     * unmarked and closed, and the file stays for a later round. On success the file is deleted.
     * The result tells the caller's loop whether to continue.
     */
    private boolean sendCache(EventCache cache) {

        String queryString;

        if(this.serverHost == null) {
            return false;
        }

        if(!cache.sending) {
            queryString = String.format("https://%s:8095/event/report", this.serverHost);

            StringBuilder jsonBuilder = new StringBuilder();
            jsonBuilder.append("{\"events\":[");
            //events：事件类型和参数

            //[{"name":"startapp","params":{}}]
            String eventStr = cache.toJsonArray();
            // toJsonArray marks the cache as sending. Stripping the brackets lets its items be
            // embedded in the events array being built.
            jsonBuilder.append(eventStr.substring(1, eventStr.length() - 1));

            jsonBuilder.append("],\"idfa\":\"");         //idfa：广告ID
            jsonBuilder.append(this.adId);
            //userid：用户uid
            if(this.adId.equals("unknow-adid") && !this.userId.isEmpty()) {
                jsonBuilder.append("\",\"userid\":\"");
                String quotedUserId = JSONObject.quote(this.userId);
                jsonBuilder.append(quotedUserId, 1, quotedUserId.length() - 1);
            }

            if(!this.appToken.isEmpty()) {
                jsonBuilder.append("\",\"app_token\":\"");
                String quotedToken = JSONObject.quote(this.appToken);
                jsonBuilder.append(quotedToken, 1, quotedToken.length() - 1);
            }

            //app：包名
            jsonBuilder.append("\",\"app\":\"");
            jsonBuilder.append(this.context.getPackageName());
            jsonBuilder.append("\"}");

            boolean ret = this.postJson(jsonBuilder.toString(), queryString);
            if(!ret) {
                cache.unmark();
                cache.close();
            } else {
                cache.delete();
            }

            return ret;
        }

        return false;
    }

    /**
     * Merges every idle cache into a single request. It returns the post result, or true when
     * there is nothing to send.
     */
    private boolean sendInMemory() {
        String queryString;

        if(this.serverHost == null) {
            return false;
        }

        queryString = String.format("https://%s:8095/event/report", this.serverHost);

        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("{\"events\":[");
        //events：事件类型和参数
        int sendCount = 0;
        // Each toJsonArray call flags its cache as sending. Events logged during the upload go to
        // a fresh cache, because logInternal skips a sending last cache, so they are not removed
        // below.
        synchronized (this.eventCaches) {
            boolean isFirst = true;
            for(int i = 0; i < this.eventCaches.size(); i++) {
                if(!this.eventCaches.get(i).sending) {
                    //[{"name":"startapp","params":{}}]
                    if(!isFirst) {
                        jsonBuilder.append(",");
                    }
                    String evtSt = this.eventCaches.get(i).toJsonArray();
                    jsonBuilder.append(evtSt.substring(1, evtSt.length() - 1));
                    isFirst = false;
                    sendCount += 1;
                }
            }
        }
        jsonBuilder.append("],\"idfa\":\"");         //idfa：广告ID
        jsonBuilder.append(this.adId);
        //userid：用户uid
        if(this.adId.equals("unknow-adid") && !this.userId.isEmpty()) {
            jsonBuilder.append("\",\"userid\":\"");
            String quotedUserId = JSONObject.quote(this.userId);
            jsonBuilder.append(quotedUserId, 1, quotedUserId.length() - 1);
        }

        if(!this.appToken.isEmpty()) {
            jsonBuilder.append("\",\"app_token\":\"");
            String quotedToken = JSONObject.quote(this.appToken);
            jsonBuilder.append(quotedToken, 1, quotedToken.length() - 1);
        }
        //app：包名
        jsonBuilder.append("\",\"app\":\"");
        jsonBuilder.append(context.getPackageName());
        jsonBuilder.append("\"}");

        // Returning true when nothing was collected lets the periodic task move on to files.
        if(sendCount == 0) {
            return true;
        }

        boolean ret = this.postJson(jsonBuilder.toString(), queryString);

        // delete files or unmark
        synchronized (this.eventCaches) {
            // On failure, every cache is unmarked and kept for the next round. On success, only
            // flagged caches are deleted and removed. The index advances only when an entry stays,
            // so removal does not skip the following entry.
            if(!ret) {
                for(int i = 0; i < this.eventCaches.size(); i++) {
                    this.eventCaches.get(i).unmark();
                }
            } else {
                for(int i = 0; i < this.eventCaches.size(); ) {
                    EventCache c = this.eventCaches.get(i);
                    if(c.sending) {
                        c.delete();
                        this.eventCaches.remove(i);
                    } else {
                        i++;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns true only for HTTP 200. Any exception is logged and yields false.
     */
    private boolean postJson(String json, String queryString) {

        boolean ok = false;
        HttpURLConnection conn = null;

        try {
            URL requestURL = new URL(queryString);
            conn = (HttpURLConnection)requestURL.openConnection();
            // The body is gzip-compressed, and this header tells the server so.
            conn.setRequestProperty("Content-Encoding","gzip");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);

            // Closing the writer closes the gzip stream, which writes the gzip trailer before the
            // response is requested. Asking for the response code first would send an incomplete
            // body.
            try (BufferedOutputStream ostm = new BufferedOutputStream(new GZIPOutputStream(conn.getOutputStream()))) {
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(ostm, StandardCharsets.UTF_8))) {
                    writer.write(json);
                }
            }

            int response = conn.getResponseCode();

            InputStream instm;
            ok = response == HttpURLConnection.HTTP_OK;
            if(ok) {
                // The response body is read only to log it in debug mode.
                instm = conn.getInputStream();
            } else {
                instm = conn.getErrorStream();
            }
            if(instm != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(instm, StandardCharsets.UTF_8))) {
                    if(this.debug) {
                        StringBuilder builder = new StringBuilder();
                        String line;
                        while((line = reader.readLine()) != null) {
                            builder.append(line).append('\n');
                        }
                        Log.d("LYEVENT", builder.toString());
                    }
                }
            }

        } catch (Exception e) {
            Log.d("LYEVENT", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if(conn != null) {
                // Runs on both the success and the error path, so the connection is always
                // released.
                conn.disconnect();
                Log.d("LYEVENT", "finished");
            }
        }

        return ok;
    }

    /**
     * Wraps the event with the current time and appends it to the newest cache under the list
     * lock, so concurrent callers and the worker's uploads see a consistent list.
     */
    private void logInternal(String evtName, Map<String, Object> params) {

        if(this.debug) {
            Log.d("LYEVENT", String.format("Receive LOG: %s", evtName));
        }

        if(params == null) {
            params = new HashMap<>();
        }

        Event evt = new Event();
        evt.name = evtName;
        evt.params = params;
        evt.timestamp = System.currentTimeMillis();

        synchronized (this.eventCaches) {
            // reuse the last cache unless it is being sent; a full cache is closed and a new cache is started
            EventCache curCache = null;
            // A full last cache is closed and removed from the list, but its file stays on disk
            // for takeCacheFileToSend. For example, a last cache at 1801 events is full, so event
            // 1802 starts a new cache file.
            if(this.eventCaches.size() > 0) {
                EventCache lastCache = this.eventCaches.get(this.eventCaches.size() - 1);
                // When the last cache is sending, a new cache is created, so the contents of the
                // batch in flight do not change.
                if(!lastCache.sending) {
                    if(lastCache.isFull()) {
                        lastCache.close();
                        this.eventCaches.remove(this.eventCaches.size() - 1);
                    } else {
                        curCache = lastCache;
                    }
                }
            }

            if(curCache == null) {
                curCache = new EventCache(this.context);
                this.eventCaches.add(curCache);
            }

            curCache.add(evt);
        }
    }


    /**
     * In-memory form of one event. toJson builds the upload form with keys name, time and params,
     * which differ from the evtname, timestamp and param keys that EventCache.add writes to files.
     */
    private class Event {
        public String name;
        public Map<String, Object> params;
        long timestamp;

        public Event() {
        }

        public JSONObject toJson() {
            JSONObject evtJson = new JSONObject();
            try {
                evtJson.put("name", this.name);
                evtJson.put("time", this.timestamp);
                JSONObject paramJson = new JSONObject();
                Set<String> keyset = this.params.keySet();
                for(String key : keyset) {
                    paramJson.put(key, this.params.get(key));
                }
                evtJson.put("params", paramJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return evtJson;
        }
    }

    /**
     * A list of events mirrored line by line to one file, one JSON object per line. The sending
     * flag is set by toJsonArray and cleared by unmark.
     */
    private class EventCache {

        private File file;
        private ArrayList<Event> events;
        private OutputStream output;

        private boolean sending = false;

        /**
         * Creates a new file in append mode. If the file cannot be created, file and output are
         * null and events are kept only in memory.
         */
        public EventCache(Context ctx) {

            this.events = new ArrayList<>();

            long ts = System.currentTimeMillis();
            try {
                File dir = new File(ctx.getCacheDir(), "eventcache");
                if(!dir.exists()) {
                    dir.mkdir();
                }
                // createTempFile inserts a unique part between prefix and suffix, so caches
                // created in the same millisecond still get distinct files.
                this.file = File.createTempFile(String.format(Locale.ENGLISH, "event_cache_%d", ts), "cache", dir);

                this.output = new FileOutputStream(this.file, true);

            } catch (FileNotFoundException e) {
                this.output = null;
            } catch (IOException e) {
                this.file = null;
                this.output = null;
            }
        }

        /**
         * Loads an existing file and skips lines that fail to parse. It then reopens the file in
         * append mode, so later add calls extend the same file.
         */
        public EventCache(File file) {

            this.file = file;
            this.events = new ArrayList<>();

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.file), StandardCharsets.UTF_8));
                try {
                    String line;
                    while((line = reader.readLine()) != null) {
                        try {
                            Event evt = new Event();

                            JSONObject evtInfo = new JSONObject(line);

                            evt.name = evtInfo.getString("evtname");
                            evt.timestamp = evtInfo.getLong("timestamp");
                            evt.params = new HashMap<>();

                            JSONObject paramInfo = evtInfo.getJSONObject("param");
                            Iterator<String> iterator = paramInfo.keys();
                            while(iterator.hasNext()) {
                                String key = iterator.next();
                                Object o = paramInfo.get(key);
                                evt.params.put(key, o);
                            }
                            this.events.add(evt);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                } finally {
                    reader.close();
                }

                this.output = new FileOutputStream(this.file, true);
            } catch (IOException e) {
                this.output = null;
            }
        }

        /**
         * Releases only the stream. The events stay in memory and the file stays on disk.
         */
        public synchronized void close() {
            if(LyEventsReporter.this.debug) {
                Log.d("LYEVENT", String.format("close file %s", this.file != null ? this.file.getName() : "null"));
            }
            try {
                if(this.output != null) {
                    this.output.close();
                    this.output = null;
                }
            } catch (IOException e) {
            }
        }

        /**
         * Closes the stream and removes the file. file is set to null, so later in-memory checks
         * by file equality no longer match this cache.
         */
        public synchronized  void delete() {
            try {
                if(this.output != null) {
                    this.output.close();
                    this.output = null;
                }
                if(this.file != null) {
                    this.file.delete();
                    this.file = null;
                }
            } catch (IOException e) {
            }
        }

        /**
         * The event is kept in memory even when output is null or the write fails. The line uses
         * the keys that EventCache(File) reads back.
         */
        public synchronized void add(Event e) {
            this.events.add(e);

            if(this.output != null) {
                //写入文件
                try {
                    JSONObject eventJson = new JSONObject();
                    eventJson.put("evtname", e.name);
                    eventJson.put("timestamp", e.timestamp);
                    JSONObject paramJson = new JSONObject();
                    Set<String> keyset = e.params.keySet();
                    for (String key : keyset) {
                        paramJson.put(key, e.params.get(key));
                    }
                    eventJson.put("param", paramJson);
                    String js = eventJson.toString() + "\n";

                    this.output.write(js.getBytes(StandardCharsets.UTF_8));
                } catch (JSONException|IOException exp) {
                    exp.printStackTrace();
                }
            }
        }

        public int count() {
            return this.events.size();
        }

        /**
         * Side effect: marks this cache as part of an upload. Callers unmark it on failure or
         * delete it on success.
         */
        public String toJsonArray() {
            // set sending flag
            this.sending = true;

            JSONArray array = new JSONArray();
            for(int i = 0; i < this.events.size(); i++) {
                JSONObject json = this.events.get(i).toJson();
                array.put(json);
            }

            return array.toString();
        }

        /**
         * Full only above the cap, that is, at 1801 events.
         */
        public boolean isFull() {
            return this.events.size() > MAX_LINES_IN_MEM;
        }

        public void unmark() {
            this.sending = false;
        }
    }

    public class ReporterThread extends HandlerThread {

        public ReporterThread(String name) {
            super(name);
        }

        /**
         * Blocking Play services call, invoked from the worker's setup task. Any exception or
         * missing info yields null, which the caller replaces with the placeholder.
         */
        public String fetchAdvertisingId() {
            AdvertisingIdClient.Info idInfo = null;

            try {
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(LyEventsReporter.this.context);
            } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(idInfo == null) {
                return null;
            }

            try {
                return idInfo.getId();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

}
