/*
 * onCreate injects views and extras, sets up the toolbar and starts LoadInvitationsTask. On
 * success that task fills user_list through InvitationAdapter and attaches
 * InviteItemClickListener. An invite runs through one of two ProgressTasks: ItineraryInviteTask
 * posts a form with itineraryId, and ResourceInviteTask posts JSON naming resource_uri as the
 * trip. Each task keeps any exception in its own error field, reports it, and on the UI thread
 * passes it to showInviteResult, which shows a success or network-error toast. shareInvite is a
 * click handler that passes the share texts and invite_url to ShareHelper.
 */
package cc.ixraria.android_app.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.ItineraryInviteResponse;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.util.ApiHelper;
import cc.ixraria.android_app.app.util.ShareHelper;

import com.google.common.io.CharStreams;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Invites other users to an itinerary (extra itineraryId) or to one of its entries (extra
 * resource_uri). The users offered are the ones the server lists for the signed-in user; the invite
 * link can also be shared.
 */
public class InviteActivity extends SuperActivity {
    // 0 when no itinerary is to be shared
    @OptionalExtra
    int itineraryId;
    // null when no entry is to be shared
    @OptionalExtra
    String resource_uri;
    /**
     * invite_url is the link passed by shareInvite. The other three supply its title and message,
     * and description fills in whenever share_title or share_message is null.
     */
    @OptionalExtra
    String invite_url, description, share_title, share_message;

    /**
     * Set by ViewInjector.injectActivity in onCreate, after setContentView, so these fields are
     * null before that call.
     */
    @InjectView
    Toolbar toolbar;
    @InjectView
    ListView user_list;

    /**
     * A user who can be invited: "/info/api/place_api/user/<id>/" is their resource.
     */
    public static class Invitation extends JsonTypedObject {
        @JsonField
        public int id;
        @JsonField
        public String username;
        /**
         * May be null or empty; getView then shows username as the only line.
         */
        @JsonField
        @JsonNullable
        public String nickname;
    }

    /**
     * Matches the server's list response; the users sit under the objects key, which is all
     * LoadInvitationsTask keeps.
     */
    public static class InvitationList extends JsonTypedObject {
        @JsonField
        public Invitation[] objects;
    }

    /**
     * Read-only adapter over the fixed array from LoadInvitationsTask; positions also serve as
     * item ids.
     */
    class InvitationAdapter extends BaseAdapter {
        final Invitation[] invitations;

        InvitationAdapter(Invitation[] invitations) {
            this.invitations = invitations;
        }

        @Override
        public int getCount() {
            return invitations.length;
        }

        @Override
        public Object getItem(int position) {
            return getInvitation(position);
        }

        /**
         * No bounds check: a position outside 0 to length-1 throws ArrayIndexOutOfBoundsException.
         */
        public Invitation getInvitation(int position) {
            return invitations[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no view is recycled, using the traveller item layout
            // with a TravellerViewHolder. The cast below requires the view's tag to be that
            // holder.
            if (convertView == null) {
                convertView = ViewInjector.inflateView(InviteActivity.this, parent,
                        R.layout.activity_itinerary_travellers_item,
                        new ItineraryTravellersActivity.TravellerViewHolder());
            }
            ItineraryTravellersActivity.TravellerViewHolder holder =
                    (ItineraryTravellersActivity.TravellerViewHolder) convertView.getTag();
            Invitation invitation = getInvitation(position);
            // Every row gets the same invite icon, which replaces any image left on a recycled
            // row.
            holder.head.setImageResource(R.drawable.invite_user);
            // Example: nickname "nick" and username "user1" show nick above user1. A null or empty
            // nickname shows user1 alone and hides the second line, which the else branch must
            // make VISIBLE again on recycled rows.
            if (TextUtils.isEmpty(invitation.nickname)) {
                holder.name.setText(invitation.username);
                holder.email.setVisibility(View.GONE);
            } else {
                holder.name.setText(invitation.nickname);
                holder.email.setText(invitation.username);
                holder.email.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * GETs the users that can be invited. A tap on one of them asks before inviting.
     */
    class LoadInvitationsTask extends ProgressTask<Invitation[]> {
        final InviteActivity activity = InviteActivity.this;
        /**
         * Non-null after doInBackground failed; onPostExecute reads it on the UI thread to choose
         * between the toast and filling the list.
         */
        Exception error;

        @Override
        protected Invitation[] doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(ApiHelper.buildUrl("/info/api/place_api/user/")
                        + String.format("&api_key=%s&username=%s", apiKey, ApiHelper.encodeParam(username)));
                connection = (HttpURLConnection) url.openConnection();
                // Any status of 400 or more becomes an exception, so HTTP errors take the same
                // path as network and parse failures: they are reported, stored in error, and null
                // is returned.
                if (connection.getResponseCode() >= 400) {
                    throw new RuntimeException("http status " + connection.getResponseCode());
                }
                // The whole body is read with the default charset and parsed, and only the objects
                // array is returned.
                return JsonTypedObject.fromJson(CharStreams.toString(new InputStreamReader(connection.getInputStream())),
                        InvitationList.class).objects;
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
                error = e;
            } finally {
                // Runs on success and failure alike; connection is still null if building the URL
                // failed.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Invitation[] invitations) {
            super.onPostExecute(invitations);
            // On error the list keeps its previous state and no item click listener is set.
            if (error != null) {
                Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
                return;
            }
            InvitationAdapter adapter = new InvitationAdapter(invitations);
            user_list.setAdapter(adapter);
            // Set only after a successful load, so taps have no handler while loading or after an
            // error.
            user_list.setOnItemClickListener(new InviteItemClickListener(this, adapter));
        }
    }

    /**
     * Invites a user to the itinerary: a form POST answered with {"status": "ok"}.
     */
    class ItineraryInviteTask extends ProgressTask<ItineraryInviteResponse> {
        String invitee;
        Exception error;

        ItineraryInviteTask(String invitee) {
            this.invitee = invitee;
        }

        @Override
        protected ItineraryInviteResponse doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(ApiHelper.buildUrl("/trip/itinerary_invite/"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                // Example: itineraryId 42 and invitee "user1" give
                // username=…&api_key=…&itinerary_id=42&invitee=user1. Text values go through
                // encodeParam, and %d writes the int as is.
                writer.write(String.format("username=%s&api_key=%s&itinerary_id=%d&invitee=%s",
                        ApiHelper.encodeParam(username), ApiHelper.encodeParam(apiKey), itineraryId,
                        ApiHelper.encodeParam(invitee)));
                // The writer is closed to finish the body before getResponseCode reads the reply.
                writer.close();
                if (connection.getResponseCode() >= 400) {
                    throw new RuntimeException("http status " + connection.getResponseCode());
                }
                ItineraryInviteResponse response = JsonTypedObject.fromJson(
                        CharStreams.toString(new InputStreamReader(connection.getInputStream())),
                        ItineraryInviteResponse.class);
                // A 2xx reply whose status is anything but "ok", including null, is also treated
                // as failure and reaches the error toast.
                if (!"ok".equals(response.status)) {
                    throw new RuntimeException("invite status " + response.status);
                }
                return response;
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
        protected void onPostExecute(ItineraryInviteResponse response) {
            super.onPostExecute(response);
            showInviteResult(error);
        }
    }

    /**
     * Invites a user to the entry: a JSON POST of a new invitation naming the user's resource and
     * the entry's.
     */
    class ResourceInviteTask extends ProgressTask<Void> {
        String userResource;
        Exception error;

        ResourceInviteTask(String userResource) {
            this.userResource = userResource;
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(ApiHelper.buildUrl("/trip/api/trip_api/invitation/")
                        + String.format("&api_key=%s&username=%s", apiKey, ApiHelper.encodeParam(username)));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The body is {"to_user": userResource, "trip": resource_uri}. With a null
                // resource_uri, JSONObject.put leaves the trip key out.
                JSONObject body = new JSONObject();
                body.put("to_user", userResource);
                body.put("trip", resource_uri);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(body.toString());
                writer.close();
                // Only the status is checked; the response body is never read.
                if (connection.getResponseCode() >= 400) {
                    throw new RuntimeException("http status " + connection.getResponseCode());
                }
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
                error = e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Always null; success or failure is carried only by error.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            showInviteResult(error);
        }
    }

    /**
     * Used by both invite tasks: null means the invite was sent, and any exception gives the
     * generic network_error toast. The context is IxrariaApp.instance, not the activity.
     */
    void showInviteResult(Exception error) {
        if (error == null) {
            Toast.makeText(IxrariaApp.instance, "邀请已发送", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);
        // Runs on every onCreate, so a recreated activity, for example after rotation, loads the
        // list again.
        new LoadInvitationsTask().execute();
    }

    /**
     * Shares the invite link. The entry screens pass share_title and share_message, the others
     * only a description.
     */
    public void shareInvite(View view) {
        // Example: with share_title null and description "Trip", the title is "Trip". invite_url
        // is passed as given, even when null.
        ShareHelper.shareText(this, share_title != null ? share_title : description,
                share_message != null ? share_message : description, invite_url);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so the Umeng analytics page time covers only the
        // resumed period.
        MobclickAgent.onPageStart("InviteActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("InviteActivity");
    }
}
