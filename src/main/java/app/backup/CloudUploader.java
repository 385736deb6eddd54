package app.backup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.Log;

import fb.a0_2;
import fb.b0_2;
import fb.c0_2;
import fb.x_2;
import fb.y_2;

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

import l1.e_2;
import l1.m_2;
import l1.o_2;
import l1.u_2;

import m1.g_2;
import m1.k_2;
import m1.p_2;
import m1.r_2;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudUploader {

    private static final vb.b_2 logger = vb.c_2.i(CloudUploader.class);

    private String deviceKey;
    private static String credsUrl, sendUrl, responseUrl, tagPosUrl, sasUrl, versionUrl, paramsUrl;

    private static String deviceId, host, eventsHost;
    private static String authHeader;
    private static Context appContext;
    private static o_2 requestQueue;

    private y_2 httpClient;

    //for backup
    private IotDatabase backupStore;

    public CloudUploader(Context c) {
        appContext = c;
        httpClient = new y_2.a_2()
                .b(60, TimeUnit.SECONDS)
                .K(60, TimeUnit.SECONDS)
                .I(60, TimeUnit.SECONDS)
                .J(true)
                .a();
        requestQueue = r_2.a(c);

        AppPrefs prefs = new AppPrefs(appContext);
        deviceId = prefs.getString(AppPrefs.KEY_DEVICE_ID);
        authHeader = AndroidIdCipher.decrypt(c, prefs.getString(AppPrefs.KEY_AUTH_TOKEN));
        eventsHost = AndroidIdCipher.decrypt(c, prefs.getString(AppPrefs.KEY_EVENTS_HOST));
        host = AndroidIdCipher.decrypt(c, prefs.getString(AppPrefs.KEY_HOST));
        responseUrl = "http://" + host + "/gatewayparamservice/v1/d2c/response";
        tagPosUrl = "http://" + host + "/restservice/v1/qtag/tagpos";
        sasUrl = "https://apis.sdkvendor.example/external/sdk/v1/generate-sas";
        credsUrl =  "http://" + host + "/restservice/v1/d2c/creds/"+deviceId;
        sendUrl =  "https://"+eventsHost+"/devices/" + deviceId + "/messages/events?api-version=2016-02-03";
        versionUrl = "http://" + host + "/gatewayparamservice/v1/d2c/version";
        paramsUrl = "http://" + host + "/gatewayparamservice/v1/d2c/params";
        prefs = new AppPrefs(c);
        deviceKey = prefs.getString(AppPrefs.KEY_DEVICE_KEY);
        logger.b("URL to send data -- {}", sendUrl);
    }

    static vb.b_2 getLogger() {
        return logger;
    }

    private void saveBackup(JsonRecord record){
        backupStore = new IotDatabase(appContext);
        backupStore.savePostMessage(record, appContext);
    }

    private List<JsonRecord> loadBackup(){
        backupStore = new IotDatabase(appContext);
        return backupStore.getPostMessages();
    }

    //for internet connectivity
    private Boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }

    public Boolean hasInternet() {

        boolean status  = false;
        if(isNetworkAvailable() && new PingTask().doInBackground())
        {
            status = true;
        }
        return status;
    }

    /* fetch SAS token*/
    public String fetchSasToken( String apiManagerKey) {

        JSONObject rObj = new JSONObject();
        String rKeyAuthResult = "";

        String deviceId = Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);


        try {
            rObj.put("deviceId", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        b0_2 reqBody = b0_2.c(
                x_2.f("application/json; charset=utf-8"),
                rObj + "");


        httpClient.C();
        a0_2 request = new a0_2.a_2()

                .q(sasUrl)
                .k(reqBody)
                .a("content-type","application/json; charset=utf-8")
                .a("Ocp-Apim-Subscription-Key",apiManagerKey)
                .a("cache-control", "no-cache")
                .b();
        try (c0_2 response = httpClient.v(request).f()){


            if(response.o() == 200){

                AppPrefs prefs = new AppPrefs(appContext);
                String auth = response.P("tbx-sas-token");
                prefs.putString("sasSDK", auth);

                String resultX = auth.substring(25);
                String strPar[] = resultX.split("&");
                String strSub[] = null;
                if(auth.contains("/")) {
                    strSub = strPar[0].split("/");
                } else {
                    strSub = strPar[0].split("%2F");
                }


                 /* save credentials */
                prefs = new AppPrefs(appContext);
                saveCredentials(appContext, auth, strSub[2], strSub[0], prefs);
                prefs.putBoolean("sas_is_done", true);
                rKeyAuthResult = auth;
                Log.d("responseSas",response.o()+" ");

            }
            else {
                Log.d("responseSas",response.o()+" ");
            }
        } catch (Exception e){
            rKeyAuthResult = "";
            Log.d("rKey exception", e.toString());
        }
        return  rKeyAuthResult;
    }

    /* send backed-up messages */

    public boolean sendBackup() {
        boolean uploadStatus = false;
        Boolean isNetworkAvailable = hasInternet();
        List<JsonRecord> records = null;
        if (isNetworkAvailable) {
            backupStore = new IotDatabase(appContext);
            records = backupStore.getBackupPostMessages();
            AppUtils.sendBroadcastExtra(appContext, "PeripheralStatus", "InternetConnectivityStatus", "Up");
            uploadStatus = true;
            if (records != null) {
                if (records.size() == 0) {  //when backup size is 0, start exporting tablogs records
                    PayloadBuilder.exportTaglogs(appContext);
                    return false;
                } else {

                    for (JsonRecord record : records) {
                        try {
                            JSONObject messageS = new JSONObject(record.getPayload());

                                    Log.d("messageS", "" +messageS);
                                    logger.i("AsynchronousPost  backupSize: " + records.size());
                                    if (uploadStatus && !sendMessage(messageS))
                                        uploadStatus = false;


                        } catch (JSONException e) {
                            logger.c("Could not parse malformed JSON: {}", record.getPayload());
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

        boolean status = false;
        b0_2 reqBody = b0_2.c(
                x_2.f("application/json; charset=utf-8"),
                message + "");


        httpClient.C();
        a0_2 request = new a0_2.a_2()

                .q(tagPosUrl)
                .k(reqBody)
                .a("content-type","application/json; charset=utf-8")
                .a("authorization", authHeader)
                .a("cache-control", "no-cache")
                .b();
        try (c0_2 response = httpClient.v(request).f()){

            Log.d("response", response.o()+" " +message);

            if(response.o() == 200){
                status = true;


            }
        } catch (Exception e){
            status = false;
            Log.d("rKey exception", e.toString());
        }
        return  status;
    }

    public void sendBatch( List<JSONObject> messages) {

        Boolean isNetworkAvailable = hasInternet();
        List<JsonRecord> records = null;
        if (isNetworkAvailable) {
            records = loadBackup();
            AppUtils.sendBroadcastExtra(appContext, "PeripheralStatus", "InternetConnectivityStatus", "Up");
            if (records != null) {
                if (records.size() == 0) {  //when backup size is 0, start exporting tablogs records
                    PayloadBuilder.exportTaglogs(appContext);
                } else {

                    for (JsonRecord record : records) {
                        try {
                            JSONObject messageS = new JSONObject(record.getPayload());
                            logger.i("AsynchronousPost  backupSize: " + records.size());
                            sendMessage(messageS);

                        } catch (JSONException e) {
                            logger.c("Could not parse malformed JSON: {}", record.getPayload());
                        }
                    }
                }
            }
            else
            {
                Log.d("backupCheck", "empty backup");
            }


            for(JSONObject message : messages) {
                logger.i("AsynchronousPost  messageSize: " + messages.size());
                sendMessage(message);
            }
        } else {
            AppUtils.sendBroadcastExtra(appContext, "PeripheralStatus", "InternetConnectivityStatus", "Down");
            logger.h("NaS");
            for (JSONObject messageS : messages) {
                JsonRecord backupRecord = new JsonRecord(messageS.toString());
                saveBackup(backupRecord);
            }
        }


    }
    public void sendAsync(JSONObject payload) {
        Boolean isNetworkAvailable = hasInternet();
        String requestBody = payload.toString();
        p_2 req = new p_2(1, versionUrl, new l1.p_2.b_2<String>() {
           @Override
           public void a(String response) {
                       if(response != null){
                           System.out.println(response);

                       }
                    }
                }, new l1.p_2.a_2() {
                    @Override
                    public void b(u_2 error) {
                        error.toString();
                        getLogger().h("Error Sending Message : "+error.toString());
                    }
                }) {

                    @Override
                    public String r() {
                        return "text/plain; charset=utf-8";
                    }
                    @Override
                    public byte[] q() {
                        try {
                            return requestBody == null ? null : requestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            return null;
                        }
                    }
                };

        req.S(new e_2(20000, 2, 2f));
        RequestQueueHolder.getInstance(appContext).addToRequestQueue(req);

        }

    public boolean sendMessage(JSONObject messageS) {
        boolean rKeyAuthResult = false;




        if(deviceId == null || deviceId.equals("")){
            AppPrefs prefs = new AppPrefs(appContext);

            deviceId = prefs.getString(AppPrefs.KEY_DEVICE_ID);
            authHeader = AndroidIdCipher.decrypt(appContext, prefs.getString(AppPrefs.KEY_AUTH_TOKEN));
            host = AndroidIdCipher.decrypt(appContext, prefs.getString(AppPrefs.KEY_HOST));
            responseUrl = "http://" + host + "/gatewayparamservice/v1/d2c/response";
            tagPosUrl = "http://" + host + "/restservice/v1/qtag/tagpos";
            sasUrl = "https://apis.sdkvendor.example/external/sdk/v1/generate-sas";
            credsUrl = "http://" + host + "/restservice/v1/d2c/creds/"+deviceId;
            eventsHost = AndroidIdCipher.decrypt(appContext, prefs.getString(AppPrefs.KEY_EVENTS_HOST));
            sendUrl =  "https://"+eventsHost+"/devices/" + deviceId + "/messages/events?api-version=2016-02-03";
        }



        b0_2 reqBody = b0_2.c(
                x_2.f("application/json; charset=utf-8"),
                messageS + "");


        httpClient.C();
        a0_2 request = new a0_2.a_2()
                .q(sendUrl)
                .k(reqBody)
                .a("Authorization", authHeader)
                .a("content-type","application/json; charset=utf-8")
                .a("cache-control", "no-cache")
                .b();

        try (c0_2 response = httpClient.v(request).f()) {
            if (response.o() == 204) {
                rKeyAuthResult = true;
            } else {
                if (response.o() == 401) {  //SAS token expired
                    AppPrefs prefs = new AppPrefs(appContext);
                    prefs.putBoolean(AppPrefs.KEY_SAS_TOKEN_EXPIRED, true);
                    AppUtils.sendBroadcastExtra(appContext, "sasTokenExpired", "sasTokenExp", "Up");
                } else if (response.o() == 404) {  //Device not found on IOT Hub
                    AppUtils.sendBroadcastExtra(appContext, "sasTokenExpired", "sasTokenExp", "Up");
                } else {
                    JsonRecord backupRecord = new JsonRecord(messageS.toString());
                    saveBackup(backupRecord);
                }
            }
        } catch (Exception e){
            rKeyAuthResult = false;
            JsonRecord backupRecord = new JsonRecord(messageS.toString());
            saveBackup(backupRecord);
            Log.d("rKeyDATA exception", e.toString());
        }

       return  rKeyAuthResult;
    }


    /**
     * Sync Sending
     * - The message is backed up when no response arrives in time
     * @param message message to send
     * @return  whether a response arrived
     */
    public Boolean sendSync(JSONObject message) {
        Map<String, String> headers = new ArrayMap<>();
        headers.put("Authorization",authHeader);
        headers.put("Content-Type", "application/json; charset=utf-8");
        m1.o_2<JSONObject> future = m1.o_2.e();
        Boolean result = false;

        k_2 req = new k_2(1, sendUrl, message, future, future) {
            @Override
            public Map<String, String> u() {
                return headers;
            }

            @Override
            protected l1.p_2<JSONObject> N(l1.k_2 response) {
                try {
                    String jsonString = new String(response.b,
                            g_2.g(response.c, "utf-8"));
                    getLogger().i("ParseNetworkResponseSyncNetwork Code" + response.a + "timeout" + response.f);

                    return l1.p_2.c(jsonString.length() > 0 ? new JSONObject(jsonString) : null,
                            g_2.e(response));

                } catch (UnsupportedEncodingException e) {
                    getLogger().e("NetworkEncodingExSync: " + e.toString());
                    return l1.p_2.a(new m_2(e));

                } catch (JSONException je) {
                    getLogger().e("ParseNetworkJSONExSync: " + je.toString());
                    return l1.p_2.a(new m_2(je));
                }
            }
        };

        req.S(new e_2(20000, 2, 2f));


        RequestQueueHolder.getInstance(appContext).addToRequestQueue(req);


        try {
            JSONObject response = future.get(25, TimeUnit.SECONDS);
            result = true;
        } catch (Exception e) {
            getLogger().e("ResponseExceptionSync" + e.toString());
            JsonRecord backupRecord = new JsonRecord(message.toString());
            saveBackup(backupRecord);
            result = false;
        }

        return result;
    }

    public Boolean sendBatchSync(List<JSONObject> messages) {
        Boolean result;
        Boolean isNetworkAvailable = hasInternet();
        if (!isNetworkAvailable) {
            logger.h("NS");
            for (JSONObject message : messages) {
                JsonRecord backupRecord = new JsonRecord(message.toString());
                logger.i("SynchronousBackup  backupSize: " + messages.size());
                saveBackup(backupRecord);
            }
            result = false;

        } else {
            for (JSONObject message : messages) {
                logger.i("SynchronousUpload  backupSize: " + messages.size());
                sendMessage(message);
            }
            result = true;
        }
        return result;
    }

    /*save credentials */
    public void saveCredentials(Context context, String key1, String hl, String hn, AppPrefs prefs) {

        prefs.putString(AppPrefs.KEY_EVENTS_HOST, AndroidIdCipher.encrypt(context, hn)) ;
        prefs.putString(AppPrefs.KEY_AUTH_TOKEN, AndroidIdCipher.encrypt(context, key1));
        prefs.putString(AppPrefs.KEY_DEVICE_ID, hl);



    }

}
