package ble;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.backup.HttpClientHolder;
import app.database.RecordKeyStore;
import prefs.AppPrefs;
import app.tagbox.ShipmentWriter;
import fb.a0_2;
import fb.b0_2;
import fb.c0_2;
import fb.x_2;
import fb.y_2;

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
        flowType = prefs.getInt(AppPrefs.KEY_FLOW_TYPE);

    }

    @Override
    protected Integer doInBackground(Void... params) {
        int result = 0;

        if (flowType==1) {
            result = fetchWhitelistForGateway();
        } else {
            AppPrefs appPrefs = new AppPrefs(context);
            String qrCode = appPrefs.getString(AppPrefs.KEY_SUBSCRIPTION_KEY);
            result = fetchWhitelistWithKey(qrCode);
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

    private int fetchWhitelistWithKey(String subscriptionKey) {
        int response = 1;
        JSONObject object = new JSONObject();
        y_2 client = HttpClientHolder.getInstance().getClient();
        client.C();
        b0_2 body = b0_2.c(x_2.f("text/plain"), object.toString());
        a0_2 request = new a0_2.a_2().q("https://api.gateway.example/external/sdk/v1/gw-whitelist").j("POST", body).k(body).h("Ocp-Apim-Subscription-Key", subscriptionKey).b();
        try {
            // the result only counts once the response has been closed
            int fetched = 1;
            try (c0_2 responseGW = client.v(request).f()) {
                Log.d("responseCode", responseGW.o() + " ");
                if (responseGW.o() == 200) {
                    JSONObject jsonObject = new JSONObject(responseGW.e().i());
                    JSONArray jsonArray = jsonObject.getJSONArray("qtags");
                    String taglist = jsonArray.toString();
                    prefs.saveTagList(context, taglist);
                   prefs.putInt(AppPrefs.KEY_TAG_COUNT, jsonArray.length());
                    saveRecordKeys(jsonArray);
                    fetched = 0;
                    new ShipmentWriter(context).createFolders();
                }
            }
            response = fetched;
        } catch (Exception e) {
            Log.d("recordKeyFetch error", e.toString());
        }
        return response;
    }


    private int fetchWhitelistForGateway() {
        int response = 1;
        String gw_id = AppPrefs.getString(AppPrefs.KEY_GATEWAY_ID);
        JSONObject object = new JSONObject();
        try {
            object.put("gw_id", gw_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("request", object.toString());
        y_2 client = HttpClientHolder.getInstance().getClient();
        b0_2 body = b0_2.c(x_2.f("text/plain"), object.toString());
        Log.d("loginUrl", "https://api.gateway.example/external/sdk/v1/gw-whitelist");
        a0_2 request = new a0_2.a_2().q("https://api.gateway.example/external/sdk/v1/gw-whitelist").j("POST", body).k(body).b();

        try {
            try (c0_2 responseGO = client.v(request).f()) {
                if (responseGO.o() == 200) {
                    JSONObject goResponse = new JSONObject(responseGO.e().i());
                    Log.d("goResponse", goResponse.toString());
                    JSONArray jsonArray = goResponse.getJSONArray("qtags");
                    response = 0;
                    JSONArray gwShipArr = goResponse.optJSONArray("gwShip");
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

                    Log.d("response", responseGO.e() + " " + responseGO.o());
                }
            }
        } catch (Exception e) {
            Log.d("recordKeyFetch error", e.toString());
            // without a stored whitelist any failure counts as failed
            if(AppPrefs.getStoredString(context, "whitelist").equals(""))
            {
                response = 1;
            }
        }
        return response;
    }

    private void saveRecordKeys(JSONArray jsonArray){
        try{
            RecordKeyStore rkStore = new RecordKeyStore(context);
            for(int i=0;i<jsonArray.length();i++){
                JSONObject keyObject = jsonArray.getJSONObject(i);
                String deviceId = keyObject.getString("deviceId");
                String recordKey = keyObject.getString("recordKey");
                String timestamp = keyObject.getString("unixTimestamp");
                String do_id = keyObject.getString("clientId");
                if(recordKey.equals("null") || timestamp.equals("null"))
                    rkStore.insertRecordKey(deviceId, do_id, 0, 0,0);
                else
                    rkStore.insertRecordKey(deviceId, do_id, Integer.parseInt(recordKey), Long.parseLong(timestamp),0);
            }
        }catch(Exception ex){
            Log.d("RecordKeyTagLog", ex.toString());
        }
    }
}
