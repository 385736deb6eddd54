/*
 * Keeps a JSON credentials file in the app's files directory in step with stored preferences.
 * readOrCreateCredentials reads an existing file and calls writeCredentials when the text is not a
 * JSON object with all four expected keys, or creates and fills the file when it is absent.
 * writeCredentials takes the stored device ID as is and decrypts the other three values with
 * AndroidIdCipher, using fixed defaults when no device ID is stored.
 */
package app.tagbox;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import prefs.AppPrefs;

public class CredentialsFile {

    public static void readOrCreateCredentials(Context context) {

        final String filename = "azure_creds.txt";
        final File dir = context.getFilesDir();
        final File file = new File(dir, filename);
        if (file.exists()) {
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                // readLine strips line endings, so a newline is re-added after each line; JSON
                // parsing ignores it.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
            } catch (IOException e) {
                // An empty text left by a failed read fails to parse below, so the file is
                // rewritten.
                Log.e("fileIOException", e.toString());
            }
            // Rewrite the file if any of the expected keys is missing or the content is not valid JSON
            try {
                JSONObject creds = new JSONObject(text.toString());
                // getString throws JSONException for a missing key, so these calls only validate
                // and their results are discarded.
                creds.getString(AppPrefs.KEY_DEVICE_ID);
                creds.getString(AppPrefs.KEY_HOST_NAME);
                creds.getString(AppPrefs.KEY_SAS_TOKEN);
                creds.getString(AppPrefs.KEY_CREDENTIAL);
            } catch (JSONException e) {
                writeCredentials(file, context);
                Log.e("fileJSONException", e.toString());
            }
        } else {
            try {
                // The file is filled only if createNewFile reports that it was newly made.
                if (file.createNewFile()) {
                    writeCredentials(file, context);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void writeCredentials(File file, Context context) {
        try {
            JSONObject data = new JSONObject();
            if (AppPrefs.sharedPreferences.contains(AppPrefs.KEY_DEVICE_ID)) {
                data.put(AppPrefs.KEY_DEVICE_ID, AppPrefs.sharedPreferences.getString(AppPrefs.KEY_DEVICE_ID, ""));
                // decrypt returns null on failure, and JSONObject.put with a null value removes
                // the key, so that key is left out of the file.
                data.put(AppPrefs.KEY_HOST_NAME, AndroidIdCipher.decrypt(context, AppPrefs.sharedPreferences.getString(AppPrefs.KEY_HOST_NAME, "")));
                data.put(AppPrefs.KEY_SAS_TOKEN, AndroidIdCipher.decrypt(context, AppPrefs.sharedPreferences.getString(AppPrefs.KEY_SAS_TOKEN, "")));
                data.put(AppPrefs.KEY_CREDENTIAL, AndroidIdCipher.decrypt(context, AppPrefs.sharedPreferences.getString(AppPrefs.KEY_CREDENTIAL, "")));
            } else {
                data.put(AppPrefs.KEY_DEVICE_ID, "device-fx-10001");
                data.put(AppPrefs.KEY_HOST_NAME, "iot-hub.example");
                data.put(AppPrefs.KEY_SAS_TOKEN, "SharedAccessSignature sr=iot-hub.example%2Fdevices%2Fdevice-fx-10001&sig=YOUR_SIGNATURE_HERE&se=1670024598");
                data.put(AppPrefs.KEY_CREDENTIAL, AppPrefs.DEFAULT_CREDENTIAL);
            }
            FileWriter fw = new FileWriter(file);
            // data + "" writes the object's compact JSON text, replacing any earlier content.
            fw.append(data + "");
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            Log.e("fileException", e.toString());
        }
    }

}
