/*
 * Posts an empty JSON body over plain HTTP to the gwmdlogin path on a gateway address decrypted
 * from preferences. On a 200 reply, it replaces the stored MD record keys with the reply's "qtags"
 * array. doInBackground returns 0 for success and 1 otherwise, and onPostExecute copies that value
 * into the public result field.
 */
package ble;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.backup.HttpClientHolder;
import app.database.RecordKeyStore;
import prefs.AppPrefs;
import app.tagbox.AndroidIdCipher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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



    /**
     * Any exception, whether from the call, from reading the body or from a missing "qtags" array,
     * skips the assignment after the inner try, so 1 is returned.
     */
    private int fetchMdLogin() {
        int response=1;
        JSONObject object = new JSONObject();
        Log.d("request", object.toString());
        OkHttpClient client = HttpClientHolder.getInstance().getClient();
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), object.toString());
        String ip= AndroidIdCipher.decrypt(context, AppPrefs.getString(AppPrefs.KEY_GATEWAY_IP));
        String url= "http://"+ ip + "/restservice/v1/d2c/gwmdlogin";
        Request request = new Request.Builder().url(url).method("POST", body).post(body).build();
        try {
            // the result only counts once the response has been closed
            int fetched = 1;
            try (Response responseMD = client.newCall(request).execute()) {
                if (responseMD.code() == 200) {
                    JSONObject mdResponse = new JSONObject(responseMD.body().string());
                    JSONArray jsonArray = mdResponse.getJSONArray("qtags");
                    // saveRecordKeys catches its own failures, so a 200 reply with a readable
                    // "qtags" array returns 0 even if storing fails.
                    saveRecordKeys(jsonArray);
                    fetched = 0;
                } else {

                    Log.d("recordKeyMd", "" + responseMD.code());
                }
            }
            response = fetched;
        } catch (Exception e) {
            Log.d("recordKeyMD error", e.toString());
        }
        return response;
    }


    /**
     * Clears all MD keys before inserting, so the stored set becomes the new array's accepted
     * entries rather than a merge with older keys.
     */
    private void saveRecordKeys(JSONArray jsonArray){
        try{
            RecordKeyStore rkStore = new RecordKeyStore(context);
            rkStore.clearMdRecordKeys();
            WhitelistFetchTask.saveRecordKeys(jsonArray, rkStore::insertMdRecordKey);
        }catch(Exception ex){
            Log.d("RecordKeyTagLog", ex.toString());
        }
    }
}
