/*
 * Signs a user in with username, password and customer name, then opens MainActivity. attemptLogin
 * checks that the fields are filled and starts one LoginTask. On a background thread the task
 * first looks up the customer's virtual address at the registry host, and only if one comes back
 * does it POST the credentials to the server. A valid reply is stored as tags in IotDatabase, as
 * IoT hub credentials in private files and preferences, and as the entered fields, which onCreate
 * uses to prefill the form next time. An integer result code picks either navigation or the error
 * shown on the password field.
 */
package com.cyvitix.tag_sync.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.backup.HttpClientHolder;
import app.database.IotDatabase;
import prefs.AppPrefs;
import state.AppStateHelper;
import app.tagbox.AppUtils;
import ui.AppIds;
import ui.AppLayouts;
import ui.AppStrings;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText usernameField;
    private EditText passwordField;
    private EditText customerField;


    /**
     * Non-null while an attempt is in flight, and attemptLogin returns at once in that case;
     * onPostExecute and onCancelled set it back to null so the user can try again.
     */
    private LoginTask loginTask = null;

    /**
     * showProgress swaps these two: exactly one of them is meant to be visible at a time.
     */
    private View progressView;
    private View formView;

    private boolean isPasswordValid(String password) {
        return true;
    }

    /**
     * Validates on the UI thread and starts at most one LoginTask; with an empty field it only
     * marks that field and moves focus there.
     */
    private void attemptLogin() {
        if (loginTask != null) {
            return;
        }

        usernameField.setError(null);
        passwordField.setError(null);

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        String customer = customerField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            passwordField.setError(getString(AppStrings.ERROR_PASSWORD_INVALID));
            focusView = passwordField;
            cancel = true;
        }

        // The else-if chain flags only the first empty field in the order username, password,
        // customer. For example, with username and customer both empty, only the username field
        // gets an error.
        if (TextUtils.isEmpty(username)) {
            usernameField.setError(getString(AppStrings.ERROR_FIELD_REQUIRED));
            focusView = usernameField;
            cancel = true;
        } else if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(AppStrings.ERROR_FIELD_REQUIRED));
            focusView = passwordField;
            cancel = true;
        } else if (TextUtils.isEmpty(customer)) {
            customerField.setError("This field is required");
            focusView = customerField;
            cancel = true;
        }

        if (cancel) {

            // focusView is set in every branch that sets cancel, so it is non-null here.
            focusView.requestFocus();
        } else {
            // Progress is shown before the task starts, and the task gets the trimmed-free text
            // exactly as typed.
            showProgress(true);
            loginTask = new LoginTask(username, password, customer);
            loginTask.execute((Void) null);
        }
    }


    /**
     * Cross-fades between the form and the spinner. For show=true the form goes GONE and fades to
     * alpha 0 while the progress view becomes VISIBLE and fades to alpha 1; each end listener
     * reapplies the final visibility once its fade finishes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {

        // Below this version the fade branch is skipped and the two views simply swap visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Result codes shared by doInBackground, performLogin and onPostExecute: 0 success, 1 lookup
     * failure, network failure or a non-200 login reply, 2 credentials rejected, 3 no such
     * customer.
     */
    public class LoginTask extends AsyncTask<Void, Void, Integer> {

        private final String username;
        private final String password;
        private final String customer;
        private OkHttpClient httpClient;
        private AppPrefs settings;

        LoginTask(String username, String password, String customer) {
            this.username = username;
            this.password = password;
            this.customer = customer;
            // Uses the client kept by HttpClientHolder rather than building a new one per task.
            this.httpClient = HttpClientHolder.getInstance().getClient();
            this.settings = new AppPrefs(LoginActivity.this);
        }

        private String fetchCustomerAddress(String customerName) {
            HttpUrl url = HttpUrl.get("http://" + AppPrefs.getString(AppPrefs.KEY_CUSTOMER_REGISTRY_HOST)).newBuilder()
                    .addPathSegments("restservice/v1/master/customer")
                    .addQueryParameter("name", customer)
                    .build();
            Log.d("url", url+"");
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            try (Response response = httpClient.newCall(request).execute()) {
                Log.d("response", response.message());

                if (response.code() == 200) {
                    JSONObject object = new JSONObject(response.body().string());
                    String customerVirtualAddress = object.get("customerVirtualAddress").toString();
                    String serverTimeStr = object.get("serverTimeUtc").toString();
                    // The pattern has a literal T and Z. A serverTimeUtc that does not match
                    // throws ParseException into the catch below, so the method returns null (code
                    // 1) even when the address itself was present.
                    Date serverTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(serverTimeStr);
                    Log.d("time", serverTime+"");
                    return customerVirtualAddress;
                }
            } catch (Exception e) {
                Log.d("login exception", e.toString());
                // null: the lookup failed, as opposed to "": no such customer
                return null;
            }
            return "";
        }

        /**
         * POSTs user, pwd, timestamp and an empty loc as a JSON text/plain body to
         * AppPrefs.getServerUrl(). result stays 1 unless a 200 reply arrives; it becomes 2 when
         * isValid is not true, and 0 only once everything below has been stored.
         */
        private int performLogin () {
            int result = 1;
            // Current time, formatted by AppUtils.formatIsoUtc.
            String currentTimeStamp = AppUtils.formatIsoUtc(new Date());
            AppPrefs settings = new AppPrefs(getApplicationContext());

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user", username);
                jsonObject.put("pwd", password);
                jsonObject.put("timestamp", currentTimeStamp);
                jsonObject.put("loc", "");
            } catch (Exception e) {
            }

            RequestBody body = RequestBody.create(MediaType.parse("text/plain"), jsonObject.toString());
            Request request = new Request.Builder()
                    .url(AppPrefs.getServerUrl())
                    .method("POST", body)
                    .post(body)
                    .build();
            Log.d("requestBody", body.toString());
            try (Response response = httpClient.newCall(request).execute()) {
                Log.d("response", response.message() + response.code());
                if (response.code() == 200) {
                    JSONObject object = new JSONObject(response.body().string());
                    // Compared as text, ignoring case, so both a JSON boolean true and the string
                    // "TRUE" count as valid.
                    if (object.get("isValid").toString().equalsIgnoreCase("true")) {
                        // saveTags swallows its own errors, but a reply without qtags throws here
                        // into the outer catch and leaves result at 1.
                        saveTags(object.getJSONArray("qtags"));
                        settings.putString(AppPrefs.TAGS_KEY, object.getJSONArray("qtags").toString());

                        // Going through toString accepts the credentials both as a nested object
                        // and as a JSON-encoded string. A missing key throws partway through: if
                        // iothub_sas_key is absent, the host and gateway files are already
                        // written, but result stays 1.
                        JSONObject iothubCredentials = new JSONObject(object.get("iothubCredentials").toString());
                        // Each value lands in a private file named after its prefs key plus
                        // ".txt", and is also stored in preferences below.
                        writeToFile(AppPrefs.IOTHUB_HOST_KEY, iothubCredentials.getString("iothub_host"), getApplicationContext());
                        writeToFile(AppPrefs.GATEWAY_ID_KEY, iothubCredentials.getString("gateway_id"), getApplicationContext());
                        writeToFile(AppPrefs.IOTHUB_SAS_KEY, iothubCredentials.getString("iothub_sas_key"), getApplicationContext());
                        settings.putString(AppPrefs.USERNAME_KEY, username);
                        settings.putString(AppPrefs.CUSTOMER_KEY, customer);
                        settings.putString(AppPrefs.PASSWORD_KEY, password);
                        settings.putString(AppPrefs.GATEWAY_ID_KEY, iothubCredentials.getString("gateway_id"));
                        settings.putString(AppPrefs.IOTHUB_SAS_KEY, iothubCredentials.getString("iothub_sas_key"));
                        settings.putString(AppPrefs.IOTHUB_HOST_KEY, iothubCredentials.getString("iothub_host"));
                        result = 0;
                    } else {
                        result = 2;
                    }
                }
            } catch (Exception e) {
                Log.d("login exception", e.toString());
            }

            return result;
        }

        /**
         * Stores one tag log per entry from deviceId, recordKey, unixTimestamp and clientId. A
         * JSON null reads back from getString as the text "null" and is saved as zeros. Any
         * exception ends the loop silently. For example, if the third tag's recordKey is "abc",
         * the first two are saved and the rest are skipped.
         */
        private void saveTags(JSONArray tags) {
            try {
                for (int i=0; i<tags.length(); i++) {
                    JSONObject tag = tags.getJSONObject(i);
                    String macId = tag.getString("deviceId");
                    String counter = tag.getString("recordKey");
                    String unixTime = tag.getString("unixTimestamp");
                    String assetId = tag.getString("clientId");
                    IotDatabase db = new IotDatabase(getApplicationContext());
                    if (counter.equals("null") || unixTime.equals("null")) {
                        Log.d("Saving empty Tag", macId + counter);
                        db.saveTagLog(macId, assetId, 0, 0, 0);
                    } else {
                        db.saveTagLog(macId, assetId, Integer.parseInt(counter), Long.parseLong(unixTime), 0);
                        Log.d("macIdCounter", "" + db.getTagLog(macId).counter);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * MODE_PRIVATE replaces any earlier content of the file, so each login leaves only the
         * latest value.
         */
        private void writeToFile(String filename, String data, Context context) {
            try {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(filename+".txt", Context.MODE_PRIVATE));
                outputStreamWriter.write(data);
                outputStreamWriter.close();
            }
            catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
        }

        /**
         * Maps the lookup outcome: null gives 1, "" gives 3. A real address is stored, then
         * performLogin decides the result.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            int result = 1;
            AppPrefs settings = new AppPrefs(getApplicationContext());
            String customerAddress = fetchCustomerAddress(this.customer);
            Log.d("custAddress", customerAddress + "");
            if (customerAddress == null) {
                result = 1;
            } else if (TextUtils.isEmpty(customerAddress)) {
                result = 3;
            } else {
                Log.d("customer address", customerAddress);
                // The address is stored in the static field and both preference keys before the
                // login call, so it stays set even when performLogin then fails.
                AppPrefs.currentCustomerAddress = customerAddress;
                settings.putString(AppPrefs.CUSTOMER_ADDRESS_KEY, customerAddress);
                settings.putString(AppPrefs.VIRTUAL_ADDRESS_KEY, customerAddress);
                result = performLogin();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            loginTask = null;
            showProgress(false);

            if (result == 0) {

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                LoginActivity.this.startActivity(intent);
                // Finishing removes the login screen, so going back from MainActivity does not
                // return here.
                finish();
            } else if (result == 2) {
                passwordField.setError(getString(AppStrings.ERROR_INVALID_LOGIN));
                passwordField.requestFocus();
            } else if (result == 1) {
                passwordField.setError(getString(AppStrings.ERROR_NETWORK));
                passwordField.requestFocus();
            } else if (result == 3) {
                passwordField.setError(getString(AppStrings.ERROR_CUSTOMER_NOT_FOUND));
                passwordField.requestFocus();
            } else if (result == 4) {
                passwordField.setError("Login failed as location retrival failed. Check location settings");
                passwordField.requestFocus();
            } else if (result == 5) {
                passwordField.setError("Internet connection inactive");
                passwordField.requestFocus();
            }
        }

        /**
         * Same reset as onPostExecute but without any message, for a task that was cancelled
         * before finishing.
         */
        @Override
        protected void onCancelled() {
            loginTask = null;
            showProgress(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppLayouts.LOGIN);
        new AppStateHelper(this);
        usernameField = findViewById(AppIds.USERNAME);
        customerField = findViewById(AppIds.CUSTOMER);
        new AppPrefs(this);
        // The prefilled values are the ones performLogin stored after the last successful login.
        String customer = AppPrefs.getString(AppPrefs.CUSTOMER_KEY);
        if (!TextUtils.isEmpty(customer)) {
            customerField.setText(customer);
        }
        passwordField = findViewById(AppIds.PASSWORD);
        String username = AppPrefs.getString(AppPrefs.USERNAME_KEY);
        if (!TextUtils.isEmpty(username)) {
            usernameField.setText(username);
        }
        String password = AppPrefs.getString(AppPrefs.PASSWORD_KEY);
        if (!TextUtils.isEmpty(password)) {
            passwordField.setText(password);
        }
        // Both the keyboard's done action and IME_NULL (sent for a hardware Enter) submit the
        // form; returning true consumes the event.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == AppIds.DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button signInButton = findViewById(AppIds.LOGIN_BUTTON);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        formView = findViewById(AppIds.FORM);
        progressView = findViewById(AppIds.PROGRESS);
    }
}
