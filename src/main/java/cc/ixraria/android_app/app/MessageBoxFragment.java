/*
 * Shows the user's messages and invitations in a swipe-to-refresh list, backed by a JSON copy in
 * the cache file msgs. onCreateView copies preferences, username and apiKey from the host
 * SuperActivity and posts the first load. LoadMessagesTask can show the cached copy at once, then
 * fetches from the server, rewrites the cache and installs a new MessageAdapter in the adapter
 * field. AcceptTask sends a PUT that sets an invitation's status to A, then patches whatever list
 * that field holds and rewrites the cache to match.
 */
package cc.ixraria.android_app.app;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.util.ApiHelper;
import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.MessageList;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONObject;

public class MessageBoxFragment extends SuperFragment {
    @InjectView
    SwipeRefreshLayout swipe_refresh;
    @InjectView
    View empty;
    @InjectView
    ListView invite_list;

    /**
     * These are filled in onCreateView and used by both tasks, so no task may be created before
     * onCreateView has run.
     */
    SharedPreferences prefs;
    File cacheDir;
    /**
     * Replaced on each successful load; AcceptTask reads it when it finishes, so a list must have
     * been shown before an accept completes.
     */
    MessageAdapter adapter;
    String username, apiKey;

    /**
     * Row views for the list; getView reads the holder back from the view tag, so fresh rows and
     * recycled rows both depend on inflateView storing it there.
     */
    static class ViewHolder {
        @InjectView
        TextView content, status_accepted, create_time;
        @InjectView
        FrameLayout button_container;
        @InjectView
        View button_accept;
        @InjectView
        ImageView icon;
    }

    class MessageAdapter extends BaseAdapter {
        final MessageBoxFragment fragment = MessageBoxFragment.this;
        /**
         * The list being shown; AcceptTask changes invitation statuses in it in place.
         */
        MessageList messages;
        /**
         * Formats create times as month-day hour:minute in GMT+8 whatever the device zone is; the
         * zone is set in the constructor, before any row is drawn.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

        MessageAdapter(MessageList list) {
            messages = list;
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        }

        @Override
        public int getCount() {
            return messages.objects.length;
        }

        @Override
        public Object getItem(int position) {
            return getMessage(position);
        }

        public MessageList.Message getMessage(int position) {
            return messages.objects[position];
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Only new rows are inflated; recycled rows keep their holder, so every branch below
            // must reset each control it touches.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ViewInjector.inflateView(getActivity(), parent, R.layout.activity_invitation_list_item, holder);
            }
            holder = (ViewHolder) convertView.getTag();
            MessageList.Message message = getMessage(position);
            holder.content.setText(message.content);
            holder.create_time.setText(dateFormat.format(message.create_time));
            if (message.invitation != null) {
                // Status P shows the accept button, A shows the accepted label, and any other
                // status hides both.
                holder.button_accept.setVisibility(message.invitation.status.equals("P") ? View.VISIBLE : View.GONE);
                holder.status_accepted.setVisibility(message.invitation.status.equals("A") ? View.VISIBLE : View.GONE);
                holder.button_container.setOnClickListener(new InvitationAcceptClickListener(this, position, message));
                // Loads the sender's avatar into the icon and passes an empty string when the
                // invitation has no sender.
                IxrariaApp.instance.loadImage(message.invitation.sent_user != null ?
                        message.invitation.sent_user.avatar : "", holder.icon, R.drawable.invite_user);
            } else {
                // Plain messages use the notification icon and hide both invitation controls,
                // which matters because a recycled row may have shown an invitation.
                holder.icon.setImageResource(R.drawable.invite_notification);
                holder.button_accept.setVisibility(View.GONE);
                holder.status_accepted.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    public static MessageBoxFragment newInstance() {
        return new MessageBoxFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_message_box, container, false);
        ViewInjector.injectFragment(this, view);
        com.umeng.analytics.MobclickAgent.onEvent(getActivity(), "MessageBoxFragment");
        // The host must be a SuperActivity; these casts throw otherwise.
        prefs = ((SuperActivity) getActivity()).preferences;
        username = ((SuperActivity) getActivity()).username;
        apiKey = ((SuperActivity) getActivity()).apiKey;
        cacheDir = getActivity().getCacheDir();
        swipe_refresh.setOnRefreshListener(new SwipeRefreshListener(this));
        // The first load is posted rather than run here, so it starts from the message queue after
        // this method returns the view.
        swipe_refresh.post(new InitialLoadRunnable(this));
        return view;
    }

    class LoadMessagesTask extends AsyncTask<Void, Void, MessageList> {
        Exception error = null;
        /**
         * Field initializers run before the constructor body, so this is set before the
         * constructor reads it.
         */
        File cacheFile = new File(cacheDir, "msgs");

        /**
         * Runs on the creating thread; when forceRefresh is false and a cache file exists, it
         * parses and shows the cached list before doInBackground starts.
         */
        LoadMessagesTask(boolean forceRefresh) {
            swipe_refresh.setRefreshing(true);
            if (forceRefresh || !cacheFile.exists()) {
                return;
            }
            // Show cached messages while the fresh list loads
            FileReader reader = null;
            try {
                reader = new FileReader(cacheFile);
                MessageList list = JsonTypedObject.fromJson(com.google.common.io.CharStreams.toString(reader), MessageList.class);
                // showMessages also stops the spinner, so after a cache hit the spinner stays off
                // while the network fetch goes on.
                showMessages(list);
            } catch (Exception e) {
                // An unreadable or corrupt cache is only logged, and the network fetch still
                // follows.
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    com.google.common.io.Closeables.closeQuietly(reader);
                }
            }
        }

        /**
         * Writes the raw response to the cache before parsing, so the cache holds exactly what the
         * server sent; any failure records error and returns null.
         */
        protected MessageList fetchMessages(Void ... params) {
            MessageList list = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(ApiHelper.rewrite("https://travel.example/trip/api/trip_api/message/?version=1.4.1&platform=android" +
                        String.format("&api_key=%s&username=%s", apiKey, ApiHelper.encodeParam(username))));
                connection = (HttpURLConnection) url.openConnection();
                if (connection.getResponseCode() >= 400) {
                    throw new RuntimeException("http status " + connection.getResponseCode());
                }
                String json = com.google.common.io.CharStreams.toString(new InputStreamReader(connection.getInputStream()));
                FileWriter writer = new FileWriter(cacheFile);
                writer.write(json);
                writer.close();
                list = JsonTypedObject.fromJson(json, MessageList.class);
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
                error = e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return list;
        }

        @Override
        protected MessageList doInBackground(Void... params) {
            return fetchMessages(params);
        }

        @Override
        protected void onPostExecute(MessageList list) {
            showMessages(list);
        }

        /**
         * On success it replaces the adapter, whether the list came from the cache or the server;
         * on error it keeps the current list and shows a toast.
         */
        protected void showMessages(MessageList list) {
            swipe_refresh.setRefreshing(false);
            if (error == null) {
                if (list != null) {
                    // The same length goes under both keys, so the two counts are equal after each
                    // successful load.
                    prefs.edit().putInt("oldMessageCount", list.objects.length)
                            .putInt("newMessageCount", list.objects.length).apply();
                }
                invite_list.setVisibility(View.VISIBLE);
                // The empty view appears in place of the list whenever the new adapter has no
                // rows.
                invite_list.setEmptyView(empty);
                invite_list.setAdapter(adapter = new MessageAdapter(list));
            } else {
                Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Accepts one invitation on the server; path serves both as the request path and as the
     * resource_uri used to find the invitation locally.
     */
    class AcceptTask extends AsyncTask<Void, Void, Void> {
        Exception error = null;
        /**
         * Taken from the fragment when the task is created, because the constructor needs it to
         * show the progress dialog.
         */
        SuperActivity activity = (SuperActivity) getActivity();
        String path;
        int position;

        AcceptTask(int position, String path) {
            activity.showProgressDialog(this);
            this.position = position;
            this.path = path;
        }

        @Override
        protected Void doInBackground(Void ... params) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(ApiHelper.buildUrl(path)
                        + String.format("&api_key=%s&username=%s", apiKey, ApiHelper.encodeParam(username)));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                // The body is the JSON object {"status": "A"}, sent as a PUT with a JSON content
                // type.
                JSONObject postBody = new JSONObject();
                postBody.put("status", "A");
                writer.write(postBody.toString());
                writer.close();
                int responseCode = connection.getResponseCode();
                // Both 204 and 404 count as success, so an invitation that the server no longer
                // has is still marked accepted locally.
                if (responseCode != 204 && responseCode != 404) {
                    throw new RuntimeException("change status task result in " + responseCode);
                }
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
                error = e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            updateInvitation(aVoid);
        }

        protected void updateInvitation(Void arg) {
            activity.dismissProgressDialog();
            if (error == null) {
                // The accepted invitation is found by its path in whichever list is current when
                // the task completes, since a refresh may have replaced the list since the tap.
                for (MessageList.Message message : adapter.messages.objects) {
                    if (message.invitation != null && message.invitation.resource_uri.equals(path)) {
                        message.invitation.status = "A";
                    }
                }
                // Rewrites the cache from the patched list so the next cached display shows the
                // new status; the cache is read back with JsonTypedObject.fromJson, so this relies
                // on the list's toString giving that JSON.
                File msgFile = new File(cacheDir, "msgs");
                try {
                    FileWriter writer = new FileWriter(msgFile);
                    writer.write(adapter.messages.toString()); writer.close();
                } catch (Exception e) {
                    // A failed write deletes the file, so the next load finds no cache and waits
                    // for the server.
                    IxrariaApp.reportError(this, e); msgFile.delete();
                }
                // Redraws the rows, so the accept button hides and the accepted label appears for
                // the patched invitation.
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
