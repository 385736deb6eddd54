package ble;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.backup.HttpClientHolder;
import app.database.RecordKeyStore;
import prefs.AppPrefs;
import app.tagbox.AndroidIdCipher;
import fb.a0_2;
import fb.b0_2;
import fb.c0_2;
import fb.x_2;
import fb.y_2;

import org.json.JSONArray;
import org.json.JSONObject;

public class MdLoginFetchTask extends AsyncTask<Void, Void, Integer> {
    private int flowType;
    private AppPrefs prefs;
    public Context context;
   public int result;
    public MdLoginFetchTask(Context con) {
        this.context = con;
        prefs=new AppPrefs(context);
        flowType = prefs.getInt(AppPrefs.KEY_FLOW_TYPE);

    }

    @Override
    protected Integer doInBackground(Void... params) {

        int result=fetchMdLogin();

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        this.result = result;

        Log.d("fetchedValue", ""+result);
    }



    private int fetchMdLogin() {
        int response=1;
        JSONObject object = new JSONObject();
        Log.d("request", object.toString());
        y_2 client = HttpClientHolder.getInstance().getClient();
        b0_2 body = b0_2.c(x_2.f("text/plain"), object.toString());
        String ip= AndroidIdCipher.decrypt(context, AppPrefs.getString(AppPrefs.KEY_GATEWAY_IP));
        String u_id= "http://"+ ip + "/restservice/v1/d2c/gwmdlogin";
        a0_2 request = new a0_2.a_2().q(u_id).j("POST", body).k(body).b();
        try {
            // the result only counts once the response has been closed
            int fetched = 1;
            try (c0_2 responseMD = client.v(request).f()) {
                if (responseMD.o() == 200) {
                    JSONObject mdResponse = new JSONObject(responseMD.e().i());
                    JSONArray jsonArray = mdResponse.getJSONArray("qtags");
                    saveRecordKeys(jsonArray);
                    fetched = 0;
                } else {

                    Log.d("recordKeyMd", "" + responseMD.o());
                }
            }
            response = fetched;
        } catch (Exception e) {
            Log.d("recordKeyMD error", e.toString());
        }
        return response;
    }


    private void saveRecordKeys(JSONArray jsonArray){
        try{
            RecordKeyStore rkStore = new RecordKeyStore(context);
            rkStore.clearMdRecordKeys();
            for(int i=0;i<jsonArray.length();i++){
                JSONObject keyObject = jsonArray.getJSONObject(i);
                String deviceId = keyObject.getString("deviceId");
                String recordKey = keyObject.getString("recordKey");
                String timestamp = keyObject.getString("unixTimestamp");
                String do_id = keyObject.getString("clientId");
                if(recordKey.equals("null") || timestamp.equals("null"))
                    rkStore.insertMdRecordKey(deviceId, do_id, 0, 0,0);
                else
                    rkStore.insertMdRecordKey(deviceId, do_id, Integer.parseInt(recordKey), Long.parseLong(timestamp),0);
            }
        }catch(Exception ex){
            Log.d("RecordKeyTagLog", ex.toString());
        }
    }
}
