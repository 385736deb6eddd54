/*
 * Sends device JSON messages over HTTP and keeps any that fail in a local IotDatabase backup so
 * they can be resent later. The constructor builds an OkHttp client, reads saved credentials
 * through AppPrefs, decrypting the token and host names, and builds endpoint URLs. These
 * credentials and URLs live in static fields, so every instance and every sendMessage call shares
 * and overwrites them. sendMessage is the main path: it rereads credentials, POSTs to the events
 * URL, counts only 204 as success and backs up the message otherwise. sendBackup, sendBatch and
 * sendBatchSync push messages through sendMessage. fetchSasToken gets and stores a token, and
 * sendSync and sendAsync go through the shared Volley queue in RequestQueueHolder.
 */
package app.backup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Log;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.metrics.JsonRecord;

import app.database.IotDatabase;

import app.tagbox.AndroidIdCipher;
import app.tagbox.AppUtils;
import app.tagbox.PingTask;

import prefs.AppPrefs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudUploader {

    private static final Logger logger = LoggerFactory.getLogger(CloudUploader.class);

    private String deviceKey;
    /**
     * Filled by readCredentials and the constructor; being static, they are shared by all
     * instances and rewritten on each constructor or sendMessage call.
     */
    private static String credsUrl, sendUrl, responseUrl, tagPosUrl, sasUrl, versionUrl, paramsUrl;

    private static String deviceId, host, eventsHost;
    private static String authHeader;
    private static Context appContext;
    private static RequestQueue requestQueue;

    /**
     * Per-instance client with 60-second connect, write and read timeouts that retries on
     * connection failure; fetchSasToken, sendTagPosition and sendMessage use it.
     */
    private OkHttpClient httpClient;

    //for backup
    private IotDatabase backupStore;

    public CloudUploader(Context c) {
        appContext = c;
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        requestQueue = Volley.newRequestQueue(c);

        AppPrefs prefs = new AppPrefs(appContext);
        // Must run before the next two lines, because versionUrl and paramsUrl are built from the
        // host it reads.
        readCredentials(c, prefs);
        versionUrl = "http://" + host + "/gatewayparamservice/v1/d2c/version";
        paramsUrl = "http://" + host + "/gatewayparamservice/v1/d2c/params";
        prefs = new AppPrefs(c);
        deviceKey = prefs.getString(AppPrefs.KEY_DEVICE_KEY);
        logger.debug("URL to send data -- {}", sendUrl);
    }

    /* the saved credentials and the URLs built from them; the constructor and sendMessage read them */
    private static void readCredentials(Context c, AppPrefs prefs) {
        // The device id is stored plain, while the auth token and both host names are stored
        // encrypted and decrypted with AndroidIdCipher; every URL below depends on these values,
        // so they are read first.
        deviceId = prefs.getString(AppPrefs.KEY_DEVICE_ID);
        authHeader = AndroidIdCipher.decrypt(c, prefs.getString(AppPrefs.KEY_AUTH_TOKEN));
        eventsHost = AndroidIdCipher.decrypt(c, prefs.getString(AppPrefs.KEY_EVENTS_HOST));
        host = AndroidIdCipher.decrypt(c, prefs.getString(AppPrefs.KEY_HOST));
        responseUrl = "http://" + host + "/gatewayparamservice/v1/d2c/response";
        tagPosUrl = "https://" + host + "/restservice/v1/qtag/tagpos";
        // The SAS API host comes from the static AppPrefs.getString, not from the prefs instance
        // passed in.
        sasUrl = "https://" + AppPrefs.getString(AppPrefs.KEY_SAS_API_HOST) + "/external/sdk/v1/generate-sas";
        credsUrl =  "http://" + host + "/restservice/v1/d2c/creds/"+deviceId;
        // The device id goes into the path; both sendMessage and sendSync post here.
        sendUrl =  "https://"+eventsHost+"/devices/" + deviceId + "/messages/events?api-version=2016-02-03";
    }

    static Logger getLogger() {
        return logger;
    }

    private void saveBackup(JsonRecord record){
        // A new IotDatabase is opened on each call; every failed or offline send ends up here.
        backupStore = new IotDatabase(appContext);
        backupStore.savePostMessage(record, appContext);
    }

    private List<JsonRecord> loadBackup(){
        // Reads getPostMessages, while sendBackup reads getBackupPostMessages instead.
        backupStore = new IotDatabase(appContext);
        return backupStore.getPostMessages();
    }

    //for internet connectivity
    private Boolean isNetworkAvailable() {
        // This only checks that an active network exists and is connected or connecting;
        // hasInternet adds the reachability ping.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    public Boolean hasInternet() {

        boolean status  = false;
        // Because && short-circuits, the ping runs only when a network is present; doInBackground
        // is called directly and runs on the calling thread.
        if(isNetworkAvailable() && new PingTask().doInBackground())
        {
            status = true;
        }
        return status;
    }

    /* fetch SAS token*/
    public String fetchSasToken( String apiManagerKey) {

        // Returns the token header on a 200 response, or "" on any other code or any exception.
        // The request body is {"deviceId": <ANDROID_ID>}.
        JSONObject requestJson = new JSONObject();
        String sasToken = "";

        // This local deviceId hides the static field, so the body carries ANDROID_ID rather than
        // the saved device id.
        String deviceId = Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);


        try {
            requestJson.put("deviceId", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestBody reqBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                requestJson + "");


        // execute() blocks the calling thread for up to the 60-second timeouts, and
        // try-with-resources closes the response.
        try (Response response = httpClient.newCall(new Request.Builder()

                .url(sasUrl)
                .post(reqBody)
                .addHeader("content-type","application/json; charset=utf-8")
                .addHeader("Ocp-Apim-Subscription-Key",apiManagerKey)
                .addHeader("cache-control", "no-cache")
                .build()).execute()) {


            if(response.code() == 200){

                AppPrefs prefs = new AppPrefs(appContext);
                // The raw header is stored under "sasSDK" before parsing; if the header is
                // missing, auth is null, substring throws, and the catch returns "".
                String auth = response.header("tbx-sas-token");
                prefs.putString("sasSDK", auth);

                // Drops the first 25 characters, then splits on '&'. The first field is split on
                // "/" if the whole token contains "/", otherwise on "%2F". For example, a first
                // field of "a/b/c" gives parts [a, b, c].
                String tokenBody = auth.substring(25);
                String tokenFields[] = tokenBody.split("&");
                String resourceParts[] = null;
                if(auth.contains("/")) {
                    resourceParts = tokenFields[0].split("/");
                } else {
                    resourceParts = tokenFields[0].split("%2F");
                }


                 /* save credentials */
                prefs = new AppPrefs(appContext);
                // Part 0 is passed as the host name and part 2 as the device id; with fewer than
                // three parts this throws, and the method returns "" after "sasSDK" has already
                // been saved.
                saveCredentials(appContext, auth, resourceParts[2], resourceParts[0], prefs);
                // Both flags are set only after credentials are saved; sendMessage sets the
                // expired flag back to true on a 401.
                prefs.putBoolean("sas_is_done", true);
                prefs.putBoolean(AppPrefs.KEY_SAS_TOKEN_EXPIRED, false);
                sasToken = auth;
                Log.d("responseSas",response.code()+" ");

            }
            else {
                Log.d("responseSas",response.code()+" ");
            }
        } catch (Exception e){
            // Any failure, including parsing, yields an empty token.
            sasToken = "";
            Log.d("rKey exception", e.toString());
        }
        return  sasToken;
    }

    /* send backed-up messages */

    public boolean sendBackup() {
        // Returns false when offline or when the backup is empty. It returns true when the backup
        // list is null, or when every record that is reached sends.
        boolean uploadStatus = false;
        Boolean isNetworkAvailable = hasInternet();
        List<JsonRecord> records = null;
        if (isNetworkAvailable) {
            backupStore = new IotDatabase(appContext);
            records = backupStore.getBackupPostMessages();
            // Reachability is broadcast as "Up" before any record is sent.
            AppUtils.sendBroadcastExtra(appContext, "PeripheralStatus", "InternetConnectivityStatus", "Up");
            uploadStatus = true;
            if (records != null) {
                if (records.size() == 0) {  //when backup size is 0, start exporting tablogs records
                    // An empty backup starts the tag log export and returns false without sending
                    // anything.
                    PayloadBuilder.exportTaglogs(appContext);
                    return false;
                } else {

                    for (JsonRecord record : records) {
                        try {
                            JSONObject message = new JSONObject(record.getPayload());

                                    Log.d("messageS", "" +message);
                                    logger.info("AsynchronousPost  backupSize: " + records.size());
                                    // Once one send fails, && skips sendMessage for the remaining
                                    // records. With three records where the second fails, the
                                    // third is not sent and the result is false. The failed
                                    // message is backed up again by sendMessage.
                                    if (uploadStatus && !sendMessage(message))
                                        uploadStatus = false;


                        } catch (JSONException e) {
                            // A malformed payload is skipped and does not change uploadStatus.
                            logger.warn("Could not parse malformed JSON: {}", record.getPayload());
                        }
                    }
                }
            }
            else
            {
                Log.d("backupCheck", "empty backup");
            }

            Log.d("resultUpload", ""+uploadStatus);
            return  uploadStatus;
        }
        return false;
    }

    /* send tag position*/
    public boolean  sendTagPosition(JSONObject message) {

        // POSTs to tagPosUrl with the authHeader from the last readCredentials. It returns true
        // only on 200, and nothing is backed up on failure.
        boolean status = false;
        RequestBody reqBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                message + "");


        try (Response response = httpClient.newCall(new Request.Builder()

                .url(tagPosUrl)
                .post(reqBody)
                .addHeader("content-type","application/json; charset=utf-8")
                .addHeader("authorization", authHeader)
                .addHeader("cache-control", "no-cache")
                .build()).execute()) {

            Log.d("response", response.code()+" " +message);

            if(response.code() == 200){
                status = true;


            }
        } catch (Exception e){
            status = false;
            Log.d("rKey exception", e.toString());
        }
        return  status;
    }

    /**
     * When online, this first resends the backup read through loadBackup and then sends the new
     * messages, ignoring each result; sendMessage backs up any failure. When offline, it backs up
     * every new message.
     */
    public void sendBatch( List<JSONObject> messages) {

        Boolean isNetworkAvailable = hasInternet();
        List<JsonRecord> records = null;
        if (isNetworkAvailable) {
            records = loadBackup();
            AppUtils.sendBroadcastExtra(appContext, "PeripheralStatus", "InternetConnectivityStatus", "Up");
            if (records != null) {
                if (records.size() == 0) {  //when backup size is 0, start exporting tablogs records
                    // Unlike sendBackup, an empty backup does not stop the new messages from being
                    // sent.
                    PayloadBuilder.exportTaglogs(appContext);
                } else {

                    for (JsonRecord record : records) {
                        try {
                            JSONObject message = new JSONObject(record.getPayload());
                            logger.info("AsynchronousPost  backupSize: " + records.size());
                            sendMessage(message);

                        } catch (JSONException e) {
                            logger.warn("Could not parse malformed JSON: {}", record.getPayload());
                        }
                    }
                }
            }
            else
            {
                Log.d("backupCheck", "empty backup");
            }


            for(JSONObject message : messages) {
                logger.info("AsynchronousPost  messageSize: " + messages.size());
                sendMessage(message);
            }
        } else {
            // Offline status is broadcast as "Down", the counterpart of "Up" above.
            AppUtils.sendBroadcastExtra(appContext, "PeripheralStatus", "InternetConnectivityStatus", "Down");
            logger.warn("NaS");
            for (JSONObject message : messages) {
                JsonRecord backupRecord = new JsonRecord(message.toString());
                saveBackup(backupRecord);
            }
        }


    }
    /**
     * POSTs the payload as plain text to versionUrl through the shared Volley queue without
     * waiting. The response is printed, and errors are only logged, so nothing is backed up.
     */
    public void sendAsync(JSONObject payload) {
        Boolean isNetworkAvailable = hasInternet();
        String requestBody = payload.toString();
        StringRequest req = new StringRequest(1, versionUrl, new com.android.volley.Response.Listener<String>() {
           @Override
           public void onResponse(String response) {
                       if(response != null){
                           System.out.println(response);

                       }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.toString();
                        getLogger().warn("Error Sending Message : "+error.toString());
                    }
                }) {

                    @Override
                    public String getBodyContentType() {
                        return "text/plain; charset=utf-8";
                    }
                    @Override
                    public byte[] getBody() {
                        try {
                            // Encodes the body as UTF-8 bytes; null is returned only if that
                            // encoding is unsupported.
                            return requestBody == null ? null : requestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            return null;
                        }
                    }
                };

        // 20-second first timeout, 2 retries, backoff 2: Volley adds timeout×2 each retry, so
        // attempts time out at 20 s, 60 s and 180 s.
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 2f));
        RequestQueueHolder.getInstance(appContext).addToRequestQueue(req);

        }

    /**
     * Returns true only on 204. Any other code or exception backs up the message. A 401 also marks
     * the token expired and broadcasts, while a 404 broadcasts without setting the flag.
     */
    public boolean sendMessage(JSONObject message) {
        boolean sent = false;




        // the saved credentials are read each time, so a renewed token is used
        AppPrefs prefs = new AppPrefs(appContext);

        // Besides refreshing the token, this rewrites the static URLs that every instance sees.
        readCredentials(appContext, prefs);



        RequestBody reqBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                message + "");


        // Synchronous call, so the caller's thread blocks until the response arrives or a timeout
        // fires.
        try (Response response = httpClient.newCall(new Request.Builder()
                .url(sendUrl)
                .post(reqBody)
                .addHeader("Authorization", authHeader)
                .addHeader("content-type","application/json; charset=utf-8")
                .addHeader("cache-control", "no-cache")
                .build()).execute()) {

            if (response.code() == 204) {
                sent = true;
            } else {
                if (response.code() == 401) {  //SAS token expired
                    // Marks the token expired so a later fetchSasToken can clear the flag.
                    prefs.putBoolean(AppPrefs.KEY_SAS_TOKEN_EXPIRED, true);
                    AppUtils.sendBroadcastExtra(appContext, "sasTokenExpired", "sasTokenExp", "Up");
                } else if (response.code() == 404) {  //Device not found on IOT Hub
                    AppUtils.sendBroadcastExtra(appContext, "sasTokenExpired", "sasTokenExp", "Up");
                }
                // Non-204 responses are backed up even when a 401 or 404 was handled above.
                JsonRecord backupRecord = new JsonRecord(message.toString());
                saveBackup(backupRecord);
            }
        } catch (Exception e){
            sent = false;
            // Network errors and timeouts are also backed up, so the message is not lost.
            JsonRecord backupRecord = new JsonRecord(message.toString());
            saveBackup(backupRecord);
            Log.d("rKeyDATA exception", e.toString());
        }

       return  sent;
    }


    /**
     * Sync Sending
     * - The message is backed up when no response arrives in time
     * @param message message to send
     * @return  whether a response arrived
     */
    public Boolean sendSync(JSONObject message) {
        // The authHeader is taken as last set by readCredentials, since this method does not
        // reread credentials.
        Map<String, String> headers = new ArrayMap<>();
        headers.put("Authorization",authHeader);
        headers.put("Content-Type", "application/json; charset=utf-8");
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        Boolean result = false;

        // Method 1 is POST; the future serves as both the success and the error listener.
        JsonObjectRequest req = new JsonObjectRequest(1, sendUrl, message, future, future) {
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    getLogger().info("ParseNetworkResponseSyncNetwork Code" + response.statusCode + "timeout" + response.networkTimeMs);

                    // An empty body counts as success with a null object, so a 204 reply makes
                    // future.get return null and the result is true.
                    return com.android.volley.Response.success(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                            HttpHeaderParser.parseCacheHeaders(response));

                } catch (UnsupportedEncodingException e) {
                    getLogger().error("NetworkEncodingExSync: " + e.toString());
                    return com.android.volley.Response.error(new ParseError(e));

                } catch (JSONException je) {
                    getLogger().error("ParseNetworkJSONExSync: " + je.toString());
                    return com.android.volley.Response.error(new ParseError(je));
                }
            }
        };

        req.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 2f));


        RequestQueueHolder.getInstance(appContext).addToRequestQueue(req);


        try {
            // Waits at most 25 seconds, which covers the first 20-second attempt and only part of
            // the first retry. A timeout, interruption or error response backs up the message and
            // returns false.
            JSONObject response = future.get(25, TimeUnit.SECONDS);
            result = true;
        } catch (Exception e) {
            getLogger().error("ResponseExceptionSync" + e.toString());
            JsonRecord backupRecord = new JsonRecord(message.toString());
            saveBackup(backupRecord);
            result = false;
        }

        return result;
    }

    /**
     * Returns false only when offline, after backing up every message. When online it returns true
     * whatever the individual sendMessage results, and sendMessage backs up any failures.
     */
    public Boolean sendBatchSync(List<JSONObject> messages) {
        Boolean result;
        Boolean isNetworkAvailable = hasInternet();
        if (!isNetworkAvailable) {
            logger.warn("NS");
            for (JSONObject message : messages) {
                JsonRecord backupRecord = new JsonRecord(message.toString());
                logger.info("SynchronousBackup  backupSize: " + messages.size());
                saveBackup(backupRecord);
            }
            result = false;

        } else {
            for (JSONObject message : messages) {
                logger.info("SynchronousUpload  backupSize: " + messages.size());
                sendMessage(message);
            }
            result = true;
        }
        return result;
    }

    /*save credentials */
    public void saveCredentials(Context context, String sasToken, String deviceId, String hostName, AppPrefs prefs) {

        // fetchSasToken passes the host part and device-id part of the token here.
        prefs.saveSasDetails(sasToken, deviceId, hostName);



    }

}
