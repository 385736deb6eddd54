/*
 * Wraps one SharedPreferences file, "app_prefs", behind static getters and instance setters, and
 * holds the key names plus a table of defaults. A getter returns the stored value, else the key's
 * DEFAULTS entry, else the type's zero value ("", 0, 0L or false). Several constants are aliases
 * that point at one stored key, so either name reads and writes the same entry. Setters save with
 * apply, so a later read sees the write at once while the disk write lags. The static fields after
 * the settings are plain process globals with no persistence and no locking.
 */
package prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.tagbox.AndroidIdCipher;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings, kept in one SharedPreferences file, plus the process-wide state the
 * smart-bike classes share as plain static fields. Creating an instance (re)binds the static
 * sharedPreferences, so the getters work after any {@code new AppPrefs(context)}.
 * A key with a default below reads that default until a value is stored.
 */
public class AppPrefs {

    // Tag list (whitelist) returned by login and the whitelist fetch: one key.
    public static final String TAGS_KEY = "whitelist";
    /**
     * Alias of TAGS_KEY: a list saved under either name is read back under the other.
     */
    public static final String DEVICE_WHITELIST = TAGS_KEY;
    public static final String KEY_TAG_COUNT = "tag_count";

    // Gateway id: one key.
    public static final String KEY_GATEWAY_ID = "gateway_id";
    /**
     * Alias of KEY_GATEWAY_ID; both resolve to "gateway_id".
     */
    public static final String GATEWAY_ID_KEY = KEY_GATEWAY_ID;

    // Login screen.
    public static final String USERNAME_KEY = "username";
    public static final String PASSWORD_KEY = "password";
    public static final String CUSTOMER_KEY = "customer";
    public static final String CUSTOMER_ADDRESS_KEY = "customer_address";
    /**
     * Alias of CUSTOMER_ADDRESS_KEY, so the virtual address and the customer address are one
     * stored value.
     */
    public static final String VIRTUAL_ADDRESS_KEY = CUSTOMER_ADDRESS_KEY;
    public static final String IOTHUB_HOST_KEY = "iothub_host";
    public static final String IOTHUB_SAS_KEY = "iothub_sas_key";
    public static final String SESSION_KEY = "session";

    // Cloud credentials (host names and tokens are stored encrypted with AndroidIdCipher).
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_EVENTS_HOST = "hostName";
    /**
     * KEY_EVENTS_HOST and KEY_HOST_NAME both resolve to "hostName", as KEY_AUTH_TOKEN and
     * KEY_SAS_TOKEN both resolve to "sasToken".
     */
    public static final String KEY_HOST_NAME = KEY_EVENTS_HOST;
    public static final String KEY_AUTH_TOKEN = "sasToken";
    public static final String KEY_SAS_TOKEN = KEY_AUTH_TOKEN;
    public static final String KEY_CREDENTIAL = "credential";
    /**
     * Not in DEFAULTS, so getString(KEY_CREDENTIAL) returns "" until a value is stored; this
     * constant applies only where code passes it itself.
     */
    public static final String DEFAULT_CREDENTIAL = "YOUR_DEVICE_KEY_HERE";
    public static final String KEY_HOST = "host";
    public static final String KEY_DEVICE_KEY = "device_key";
    public static final String KEY_SAS_URL = "sas_url";
    public static final String KEY_SAS_EXPIRED = "sas_expired";
    /**
     * Alias of KEY_SAS_EXPIRED; both resolve to "sas_expired".
     */
    public static final String KEY_SAS_TOKEN_EXPIRED = KEY_SAS_EXPIRED;
    public static final String KEY_SUBSCRIPTION_KEY = "subscription_key";
    public static final String KEY_FLOW_TYPE = "flow_type";
    public static final String KEY_GATEWAY_IP = "gateway_ip";

    // Hosts the code contacts; runs and tests point them at 127.0.0.1.
    public static final String KEY_CUSTOMER_REGISTRY_HOST = "customer_registry_host";
    public static final String KEY_GATEWAY_API_HOST = "gateway_api_host";
    public static final String KEY_SAS_API_HOST = "sas_api_host";
    public static final String KEY_PING_HOST = "ping_host";
    public static final String KEY_PING_PORT = "ping_port";

    // Databases: two files, two keys.
    public static final String DB_NAME_KEY = "network_db_name";
    public static final String KEY_DB_NAME = "analytics_db_name";

    // GatewayService settings; intervals in seconds unless noted.
    public static final String KEY_RUN_MODE = "run_mode";
    public static final String KEY_WINDOW_START = "window_start";
    public static final String KEY_WINDOW_END = "window_end";
    public static final String KEY_UPLOAD_INTERVAL = "upload_interval";
    public static final String KEY_SCAN_INTERVAL = "scan_interval";
    public static final String KEY_SYNC_INTERVAL = "sync_interval";
    public static final String KEY_POLL_INTERVAL = "poll_interval";
    public static final String KEY_STOP_SERVICES_INTERVAL = "stop_services_interval"; // minutes
    public static final String KEY_RESTART_INTERVAL = "restart_interval"; // units of 6000000 ms
    public static final String KEY_DUPLICATE_WINDOW = "duplicate_window";
    public static final String KEY_MAX_IDLE = "max_idle";
    public static final String KEY_TEST_MODE = "test_mode";
    public static final String KEY_SMS_ENABLED = "sms_enabled";
    public static final String KEY_SCAN_ENABLED = "scan_enabled";
    public static final String KEY_RAW_DATA = "raw_data";
    public static final String KEY_PARSE_RECORDS = "parse_records";
    public static final String KEY_PHONE_NUMBER = "phone_number";

    // Alarms: count per day and first alarm as minute of the day.
    public static final String KEY_ALARM_COUNT = "alarm_count";
    public static final String KEY_ALARM_START = "alarm_start";
    public static final String ALARM_RESET_KEY = "alarm_reset";
    public static final String NEXT_ALARM_KEY = "next_alarm";

    // Firmware update.
    public static final String DFU_ENABLED_KEY = "dfu_enabled";
    public static final String FIRMWARE_FILE_NAME = "firmware_file_name";

    // BLE scanner (app.ble.BleScanner); periods in seconds, names separated by ';'.
    public static final String SCAN_PERIOD = "scan_period";
    public static final String RESTART_DELAY = "restart_delay";
    public static final String ALLOWED_NAMES = "allowed_names";
    public static final String IGNORED_NAMES = "ignored_names";

    // Smart bike.
    public static final String KEY_GEOFENCE_LAT = "geofence_lat";
    public static final String KEY_GEOFENCE_LNG = "geofence_lng";
    public static final String KEY_GEOFENCE_RADIUS = "geofence_radius";
    public static final String KEY_GEOFENCE_VALIDITY = "geofence_validity";
    public static final String KEY_BIKE_RSSI = "bike_rssi";
    public static final String KEY_UPLOAD_INTERVAL_SECONDS = "upload_interval_seconds";
    public static final String mobileNumberKey = "mobile_number";
    public static final String clientIdKey = "client_id";

    /**
     * Each default's boxed type must match the getter that reads it: getString casts to String,
     * getInt to Integer, getLong to Long and getBoolean to Boolean, so a mismatch throws
     * ClassCastException. For example KEY_PING_PORT holds Integer 53 and must be read with getInt;
     * getLong(KEY_PING_PORT) would throw.
     */
    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put(KEY_CUSTOMER_REGISTRY_HOST, "customer-registry.example:8080");
        DEFAULTS.put(KEY_GATEWAY_API_HOST, "api.gateway.example");
        DEFAULTS.put(KEY_SAS_API_HOST, "apis.sdkvendor.example");
        DEFAULTS.put(KEY_PING_HOST, "8.8.8.8");
        DEFAULTS.put(KEY_PING_PORT, 53);
        DEFAULTS.put(DB_NAME_KEY, "iotNetworkData");
        DEFAULTS.put(KEY_DB_NAME, "iotAnalyticsData");
        // GatewayService's field initialisers, in the units loadSettings reads.
        DEFAULTS.put(KEY_UPLOAD_INTERVAL, 60L);
        DEFAULTS.put(KEY_SCAN_INTERVAL, 3600L);
        DEFAULTS.put(KEY_SYNC_INTERVAL, 3600L);
        DEFAULTS.put(KEY_POLL_INTERVAL, 10L);
        DEFAULTS.put(KEY_STOP_SERVICES_INTERVAL, 10L);
        DEFAULTS.put(KEY_RESTART_INTERVAL, 1L);
        DEFAULTS.put(KEY_DUPLICATE_WINDOW, 135L);
        DEFAULTS.put(KEY_MAX_IDLE, 170L);
        DEFAULTS.put(KEY_SCAN_ENABLED, true);
        DEFAULTS.put(KEY_PARSE_RECORDS, true);
        // Integers, read with getInt: a fresh install reads 12 alarms and a reset value of 1.
        DEFAULTS.put(KEY_ALARM_COUNT, 12);
        DEFAULTS.put(ALARM_RESET_KEY, 1);
        DEFAULTS.put(FIRMWARE_FILE_NAME, "firmware.zip");
        DEFAULTS.put(KEY_UPLOAD_INTERVAL_SECONDS, 60L);
    }

    /**
     * Static and null until the first constructor runs; the context-free static getters throw
     * NullPointerException before that. Each constructor reassigns it, and Android hands back the
     * same preferences object for one file name within a process.
     */
    public static SharedPreferences sharedPreferences;
    private final Context context;

    // Process-wide state, used as plain fields.
    public static String currentCustomerAddress;
    /**
     * Unlike currentCustomerAddress and the other uninitialised Strings, which start as null, the
     * fields given "" here never read as null until code assigns null.
     */
    public static String bootTagAddress = "";
    public static boolean sessionActive;
    public static boolean sbmConnected;
    public static boolean sbmDisconnected;
    public static String connectedSbmAddress;
    public static String connectedTag;
    public static String connectedMac;
    public static String dfuAddress = "";
    public static String encryptionKey = "";
    public static Intent pendingConnectionEvent;
    /**
     * Starts at -1, apart from ignitionState and the other ints, which start at 0.
     */
    public static int bikeState = -1;
    public static int ignitionState;
    public static String bikeStatusMessage = "";
    public static String firmwareVersion = "";
    public static String latitude = "";
    public static String longitude = "";
    public static String accuracy = "";
    public static long lastLocationTime;
    public static String locationProvider = "";
    public static String lastLocationLatLng = "";

    public AppPrefs(Context context) {
        // Keeps the application context so an instance never holds on to an Activity; falls back
        // to the given context when it has none.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sharedPreferences = this.context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /** The login endpoint at the customer address the customer lookup gave. */
    public static String getServerUrl() {
        return "http://" + currentCustomerAddress + "/restservice/v1/d2c/gwlogin";
    }

    public static String getString(String key) {
        return sharedPreferences.getString(key, (String) DEFAULTS.getOrDefault(key, ""));
    }

    public static String getString(Context context, String key) {
        // The constructor runs only to bind the static sharedPreferences; the new instance is
        // thrown away.
        new AppPrefs(context);
        return getString(key);
    }

    /**
     * readString and both getStoredString overloads end in getString(key); the overloads that take
     * a context bind sharedPreferences first.
     */
    public static String readString(Context context, String key) {
        return getString(context, key);
    }

    public static String getStoredString(String key) {
        return getString(key);
    }

    public static String getStoredString(Context context, String key) {
        return getString(context, key);
    }

    /**
     * Falls back to 0 for a key with no default; getInt(KEY_ALARM_COUNT) returns 12 until a count
     * is stored.
     */
    public static int getInt(String key) {
        return sharedPreferences.getInt(key, (Integer) DEFAULTS.getOrDefault(key, 0));
    }

    /**
     * Returns a boxed Long that is never null, since both the stored and the default value are
     * primitives before boxing.
     */
    public static Long getLong(String key) {
        return sharedPreferences.getLong(key, (Long) DEFAULTS.getOrDefault(key, 0L));
    }

    /**
     * getBoolean(KEY_SCAN_ENABLED) reads true until false is stored; keys without a default read
     * false.
     */
    public static boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, (Boolean) DEFAULTS.getOrDefault(key, false));
    }

    public static boolean readBoolean(Context context, String key) {
        new AppPrefs(context);
        return getBoolean(key);
    }

    public boolean hasKey(String key) {
        // True for keys that have a default even if nothing was ever stored, so
        // hasKey(KEY_PING_HOST) is true on a fresh install.
        return sharedPreferences.contains(key) || DEFAULTS.containsKey(key);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes the file in the background; a process killed
        // right after may lose the write.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void putInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        // After removal, getters fall back to the key's DEFAULTS entry again rather than to the
        // type's zero value.
        sharedPreferences.edit().remove(key).apply();
    }

    public void saveTagList(Context context, String tagList) {
        // The new instance rebinds the static preferences from the given context, then stores the
        // list under "whitelist".
        new AppPrefs(context).putString(TAGS_KEY, tagList);
    }

    /** Marks the day's alarms as scheduled; GatewayService reads it as "boolean_alarm". */
    public void setAlarmsScheduled(Context context, boolean scheduled) {
        // The key is a literal, not one of the constants above, so any reader must spell it
        // exactly.
        new AppPrefs(context).putBoolean("boolean_alarm", scheduled);
    }

    /** Saves the IoT hub credentials a SAS token names; CloudUploader.saveCredentials saves through it too. */
    public void saveSasDetails(String token, String deviceId, String host) {
        // Host and token go through AndroidIdCipher before storage while the device id is stored
        // plain, so getString on KEY_EVENTS_HOST or KEY_AUTH_TOKEN returns ciphertext that a
        // reader must decrypt.
        putString(KEY_EVENTS_HOST, AndroidIdCipher.encrypt(context, host));
        putString(KEY_AUTH_TOKEN, AndroidIdCipher.encrypt(context, token));
        putString(KEY_DEVICE_ID, deviceId);
    }
}
