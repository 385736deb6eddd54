package googleapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.internal.TaskApiCall;

import java.util.ArrayList;
import java.util.List;

import service.ClientConfig;
import service.ServiceClient;

import tasks.ResultSource;
import tasks.ResultTask;

/**
 * The base of an API's client: builds the service client through the API's factory, connects it,
 * and runs each submitted call on it once connected. A failed connection fails the waiting calls;
 * the next call connects again.
 */
public class ApiClient {
    private final Context context;
    private final ApiDescriptor api;
    private final Object options;
    private final Looper looper = Looper.getMainLooper();
    private final Handler handler = new Handler(looper);
    private final List<Call<?>> waiting = new ArrayList<>();
    private ServiceClient client;

    protected ApiClient(Context context, ApiDescriptor api, Object options, Settings settings) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.api = api;
        this.options = options;
    }

    /** Runs the call on the connected service client, on the main looper. */
    protected final <T> ResultTask<T> submitWrite(TaskApiCall<T> call) {
        ResultSource<T> source = new ResultSource<>();
        handler.post(() -> {
            waiting.add(new Call<>(call, source));
            if (client == null) {
                client = api.getClientFactory().buildClient(context, looper, new ClientConfig(), options, this::runWaiting, this::failWaiting);
                client.connect();
            } else if (client.isConnected()) {
                runWaiting();
            }
        });
        return source.getTask();
    }

    private void runWaiting() {
        List<Call<?>> calls = new ArrayList<>(waiting);
        waiting.clear();
        for (Call<?> call : calls) {
            call.run(client);
        }
    }

    private void failWaiting(Exception cause) {
        client = null;
        List<Call<?>> calls = new ArrayList<>(waiting);
        waiting.clear();
        for (Call<?> call : calls) {
            call.source.setException(new IllegalStateException(api.getName() + " is not available", cause));
        }
    }

    private static final class Call<T> {
        final TaskApiCall<T> call;
        final ResultSource<T> source;

        Call(TaskApiCall<T> call, ResultSource<T> source) {
            this.call = call;
            this.source = source;
        }

        void run(ServiceClient client) {
            try {
                call.run(client, source);
            } catch (RuntimeException e) {
                source.setException(e);
            }
        }
    }

    /** How an API client runs: the default runs its calls on the main looper. */
    public static final class Settings {
        public static final Settings DEFAULT = new Settings();

        private Settings() {
        }
    }
}
