/*
 * Fetches the tag whitelist from the gateway API host over HTTPS and stores it as a tag-list
 * string, a tag count and per-tag record keys, plus shipment folders or data. flowType, read once
 * at construction, picks the request: 1 sends the gateway id in the body, and any other value
 * sends a subscription key header. doInBackground returns 0 on success and 1 on failure, and
 * onPostExecute copies that value into result. The static saveRecordKeys and RecordKeyInsert let
 * MdLoginFetchTask reuse the same entry parsing with its own insert.
 */
package ble;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.backup.HttpClientHolder;
import app.database.RecordKeyStore;
import prefs.AppPrefs;
import app.tagbox.ShipmentWriter;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhitelistFetchTask extends AsyncTask<Void, Void, Integer> {
    private int flowType;
    private AppPrefs prefs;
    public Context context;
    public int result;
    public WhitelistFetchTask(Context con) {
        this.context = con;
        prefs=new AppPrefs(context);
        // Read once here, so a flow type changed in preferences later does not change this task's
        // request.
        flowType = prefs.getInt(AppPrefs.KEY_FLOW_TYPE);

    }

    @Override
    protected Integer doInBackground(Void... params) {
        int result = 0;

        if (flowType==1) {
            result = fetchWhitelistForGateway();
        } else {
            AppPrefs appPrefs = new AppPrefs(context);
            String subscriptionKey = appPrefs.getString(AppPrefs.KEY_SUBSCRIPTION_KEY);
            result = fetchWhitelistWithKey(subscriptionKey);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        this.result = result;

        if (result == 0) {
            // Success
        } else {
            // Failure
        }
    }

    /**
     * Sends an empty JSON body; the subscription key travels only in the Ocp-Apim-Subscription-Key
     * header.
     */
    private int fetchWhitelistWithKey(String subscriptionKey) {
        int response = 1;
        JSONObject object = new JSONObject();
        OkHttpClient client = HttpClientHolder.getInstance().getClient();
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), object.toString());
        Request request = new Request.Builder().url("https://" + AppPrefs.getString(AppPrefs.KEY_GATEWAY_API_HOST) + "/external/sdk/v1/gw-whitelist").method("POST", body).post(body).header("Ocp-Apim-Subscription-Key", subscriptionKey).build();
        try {
            // the result only counts once the response has been closed
            int fetched = 1;
            try (Response responseGW = client.newCall(request).execute()) {
                Log.d("responseCode", responseGW.code() + " ");
                if (responseGW.code() == 200) {
                    JSONObject jsonObject = new JSONObject(responseGW.body().string());
                    JSONArray jsonArray = jsonObject.getJSONArray("qtags");
                    String taglist = jsonArray.toString();
                    prefs.saveTagList(context, taglist);
                   prefs.putInt(AppPrefs.KEY_TAG_COUNT, jsonArray.length());
                    saveRecordKeys(jsonArray);
                    // fetched is set before createFolders; if createFolders throws, the catch
                    // skips the assignment below and 1 is returned even though the tags were
                    // already saved.
                    fetched = 0;
                    new ShipmentWriter(context).createFolders();
                }
            }
            // A non-200 reply leaves fetched at 1.
            response = fetched;
        } catch (Exception e) {
            Log.d("recordKeyFetch error", e.toString());
        }
        return response;
    }


    /**
     * Sends {"gw_id": <stored id>} and, on a 200 reply, writes shipment data, the tag list, the
     * tag count and the record keys.
     */
    private int fetchWhitelistForGateway() {
        int response = 1;
        String gatewayId = AppPrefs.getString(AppPrefs.KEY_GATEWAY_ID);
        JSONObject object = new JSONObject();
        try {
            object.put("gw_id", gatewayId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("request", object.toString());
        OkHttpClient client = HttpClientHolder.getInstance().getClient();
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), object.toString());
        Log.d("loginUrl", "https://" + AppPrefs.getString(AppPrefs.KEY_GATEWAY_API_HOST) + "/external/sdk/v1/gw-whitelist");
        Request request = new Request.Builder().url("https://" + AppPrefs.getString(AppPrefs.KEY_GATEWAY_API_HOST) + "/external/sdk/v1/gw-whitelist").method("POST", body).post(body).build();

        try {
            try (Response responseGO = client.newCall(request).execute()) {
                if (responseGO.code() == 200) {
                    JSONObject goResponse = new JSONObject(responseGO.body().string());
                    Log.d("goResponse", goResponse.toString());
                    JSONArray jsonArray = goResponse.getJSONArray("qtags");
                    // Set before the shipment and preference writes, so an exception after this
                    // point still returns 0 when a tag list is stored; for example, if
                    // writeShipmentData throws with tags already saved the result is 0, and with
                    // none saved it is 1.
                    response = 0;
                    JSONArray gwShipArr = goResponse.optJSONArray("gwShip");
                    // Only the first gwShip entry is written; a missing or empty array writes an
                    // empty JSONObject alongside the tags.
                    if (gwShipArr != null && gwShipArr.length() > 0) {
                        JSONObject shipment = gwShipArr.getJSONObject(0);
                        new ShipmentWriter(context).writeShipmentData(shipment, jsonArray);
                    } else {
                        new ShipmentWriter(context).writeShipmentData(new JSONObject(), jsonArray);
                    }
                    String taglist = jsonArray.toString();
                    prefs.saveTagList(context, taglist);
                    prefs.putInt(AppPrefs.KEY_TAG_COUNT, jsonArray.length());
                    saveRecordKeys(jsonArray);

                    Log.d("taglist", "" + jsonArray);
                } else {

                    // Logs the body object itself, not its contents; response stays 1.
                    Log.d("response", responseGO.body() + " " + responseGO.code());
                }
            }
        } catch (Exception e) {
            Log.d("recordKeyFetch error", e.toString());
            // without a stored whitelist any failure counts as failed
            if(AppPrefs.getStoredString(context, AppPrefs.TAGS_KEY).equals(""))
            {
                response = 1;
            }
        }
        return response;
    }

    /**
     * Catches failures in creating the store, which the static overload's per-entry catch does not
     * cover.
     */
    private void saveRecordKeys(JSONArray jsonArray){
        try{
            RecordKeyStore rkStore = new RecordKeyStore(context);
            saveRecordKeys(jsonArray, rkStore::insertRecordKey);
        }catch(Exception ex){
            Log.d("RecordKeyTagLog", ex.toString());
        }
    }

    /**
     * One of RecordKeyStore's inserts: insertRecordKey, or insertMdRecordKey for MdLoginFetchTask.
     */
    interface RecordKeyInsert {
        void insert(String deviceId, String clientId, int recordKey, long epochTime, int uploadFlag);
    }

    /**
     * Stores the key of each entry through insert; a "null" key or time stores 0 for both.
     */
    static void saveRecordKeys(JSONArray jsonArray, RecordKeyInsert insert){
        // Entries are handled independently in index order; an empty array inserts nothing.
        for(int i=0;i<jsonArray.length();i++){
            // an entry that lacks a field or has a key that is not a number is skipped, not the rest
            try{
                JSONObject keyObject = jsonArray.getJSONObject(i);
                String deviceId = keyObject.getString("deviceId");
                String recordKey = keyObject.getString("recordKey");
                String timestamp = keyObject.getString("unixTimestamp");
                String clientId = keyObject.getString("clientId");
                // getString returns the text of numbers and turns a JSON null into "null";
                // otherwise "12" and "345" become key 12 and time 345L. A key outside int range or
                // with a decimal point throws, and that entry is skipped. uploadFlag is always
                // passed as 0 here.
                if(recordKey.equals("null") || timestamp.equals("null"))
                    insert.insert(deviceId, clientId, 0, 0,0);
                else
                    insert.insert(deviceId, clientId, Integer.parseInt(recordKey), Long.parseLong(timestamp),0);
            }catch(Exception ex){
                Log.d("RecordKeyTagLog", ex.toString());
            }
        }
    }
}
