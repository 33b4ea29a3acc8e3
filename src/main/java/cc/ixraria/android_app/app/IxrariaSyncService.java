/*
 * A run starts in onStartCommand: the Queue is read from sync_queue in the app's files directory,
 * or starts empty. processQueue then sends the head RequestData through SyncRequestTask, and once
 * the queue is empty, flushQueue hands it to SaveDataTask. RequestData.send makes the blocking
 * HTTP call and returns a Response, or null when no connection was made. callbacks is static and
 * not stored in the file, so its entries live only as long as the process.
 */
package cc.ixraria.android_app.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.util.ApiHelper;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Sends the queued requests to the server one at a time, in order. The queue is kept in
 * queueFile, so requests that could not be sent are tried again on the next start. A request
 * names the callback in callbacks that gets its response.
 */
public class IxrariaSyncService extends Service {
    /**
     * Not saved with the queue, so after a restart a stored callback name may have no entry here.
     */
    static Map<String, ResultCallback> callbacks = new HashMap<String, ResultCallback>();

    File queueFile;
    /**
     * Replaced at the start of each run; null until the first start.
     */
    Queue queue;
    // True from the start of a run until its queue is saved; starts meanwhile are ignored.
    boolean syncing;

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the path is set here; the file is read in onStartCommand.
        queueFile = new File(getFilesDir(), "sync_queue");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!syncing) {
            syncing = true;
            // Starting empty means a missing, unreadable or invalid file still leaves a queue to
            // process.
            queue = new Queue();
            if (queueFile.exists()) {
                try {
                    // Reads the whole file as UTF-8; requests is rebuilt from objects in onLoaded.
                    queue = JsonTypedObject.fromJson(Files.asCharSource(queueFile, Charsets.UTF_8).read(), Queue.class);
                } catch (IOException e) {
                    IxrariaApp.reportError(this, e);
                } catch (JSONException e) {
                    IxrariaApp.reportError(this, e);
                }
            }
            processQueue();
        }
        // With START_NOT_STICKY, the system does not restart the service after the process is
        // killed; only a new start begins another run.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Sends the head of the queue; an empty queue ends the run.
    void processQueue() {
        // peek does not remove the head request.
        RequestData request = queue.requests.peek();
        if (request != null)
            new SyncRequestTask(this, request).execute(new Void[0]);
        else
            flushQueue();
    }

    // Saves what is left of the queue; SaveDataTask ends the run.
    void flushQueue() {
        // syncing stays true while the save runs, so a start during the save is still ignored.
        syncing = true;
        new SaveDataTask(this).execute(new Void[0]);
    }

    public static class Queue extends JsonTypedObject {
        @JsonField
        public RequestData[] objects = new RequestData[0];

        // The requests still to send, head first; objects is their copy for the file.
        LinkedList<RequestData> requests = new LinkedList<RequestData>();

        @Override
        protected void onLoaded() throws JSONException {
            // Arrays.asList returns a fixed-size view, so it is copied into a LinkedList that can
            // shrink as requests are sent.
            requests = new LinkedList<RequestData>(Arrays.asList(objects));
        }
    }

    public static class RequestData extends JsonTypedObject {
        // The key of the callback in callbacks.
        @JsonField
        @JsonNullable
        public String callback;
        @JsonField
        public String method;
        @JsonField
        public String url;
        // JSON text, or null for a request without a body.
        @JsonField
        @JsonNullable
        public String body;

        // Blocks; null when the server could not be reached.
        Response send() {
            HttpURLConnection connection = null;
            try {
                // The stored url is passed through ApiHelper.rewrite on every send.
                connection = (HttpURLConnection) new URL(ApiHelper.rewrite(url)).openConnection();
                connection.setRequestMethod(method);
                // Only requests with a body get the JSON content type and an output stream; the
                // body is written as UTF-8.
                if (body != null) {
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), Charsets.UTF_8);
                    out.write(body);
                    out.close();
                }
                Response response = new Response();
                response.status = connection.getResponseCode();
                // At 400 and above getInputStream throws, so the error stream is read instead. It
                // can be null, which leaves body null. Example: a 404 with an error page gives
                // status 404 and that page as body.
                InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (in != null)
                    response.body = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
                return response;
            } catch (IOException e) {
                IxrariaApp.reportError(this, e);
                return null;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    /**
     * status is the HTTP code; body is the decoded text, or null when there was no stream to read.
     */
    public static class Response {
        public int status;
        public String body;
    }

    public interface ResultCallback {
        void onResult(Response response);
    }
}
