/*
 * Sends an itinerary's description, destination city and dates to the trip API as a request body
 * on a background thread, and parses the itinerary the server returns. The constructor picks the
 * request target and HTTP method from whether an itinerary id is given. sendItinerary builds and
 * sends the request. onPostExecute refreshes MainWidget on success or shows a network-error toast,
 * deciding by the error field.
 */
package cc.ixraria.android_app.app.task;

import android.os.AsyncTask;
import android.widget.Toast;

import cc.ixraria.android_app.app.IxrariaApp;
import cc.ixraria.android_app.app.MainWidget;
import cc.ixraria.android_app.app.R;
import cc.ixraria.android_app.app.json.CreateItinerary;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.util.ApiHelper;

import com.google.common.io.CharStreams;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Creates (POST) or updates (PUT) an itinerary, then mirrors the server's answer in
 * IxrariaApp.cachedItineraries.
 */
public class ItineraryTask extends AsyncTask<Void, Void, Itinerary> {
    String apiKey;
    String description;
    String destCity;
    Date endDate;
    /**
     * Set only in sendItinerary's catch block, and stays null on success.
     */
    protected Exception error = null;
    String httpMethod;
    String itineraryId;
    Date startDate;
    String url;
    String username;

    public ItineraryTask(String username, String apiKey, String itineraryId, String description, String destCity, Date startDate, Date endDate) {
        this.itineraryId = itineraryId;
        // An existing itinerary is updated in place, otherwise a new one is created
        url = itineraryId != null ? ApiHelper.buildUrl(itineraryId) : ApiHelper.rewrite("https://travel.example/trip/api/trip_api/itinerary/?version=1.4.1&platform=android");
        this.startDate = startDate;
        this.username = username;
        httpMethod = itineraryId != null ? "PUT" : "POST";
        this.apiKey = apiKey;
        this.endDate = endDate;
        this.description = description;
        this.destCity = destCity;
    }

    protected Itinerary sendItinerary(Void[] params) {
        HttpURLConnection httpURLConnection = null;
        try {
            // The API key and username are added with "&" after the query string already in url.
            // Only the username passes through ApiHelper.encodeParam.
            httpURLConnection = (HttpURLConnection) new URL(this.url + String.format("&api_key=%s&username=%s", this.apiKey, ApiHelper.encodeParam(this.username))).openConnection();
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setRequestMethod(this.httpMethod);
            // setDoOutput(true) must be set before getOutputStream, which opens the connection and
            // makes the body part of the request.
            httpURLConnection.setDoOutput(true);
            CreateItinerary createItinerary = new CreateItinerary();
            createItinerary.description = this.description;
            createItinerary.dest_city = this.destCity;
            // Dates are formatted as yyyy/MM/dd in the device's default time zone. A null
            // startDate or endDate makes format throw, and the catch block treats that like a
            // network error.
            createItinerary.start_date = new SimpleDateFormat("yyyy/MM/dd").format(this.startDate);
            createItinerary.end_date = new SimpleDateFormat("yyyy/MM/dd").format(this.endDate);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream());
            // The body is the text returned by CreateItinerary.toString(), written with
            // OutputStreamWriter's platform default charset.
            outputStreamWriter.write(createItinerary.toString());
            outputStreamWriter.close();
            // A status of 400 or above is thrown as a failure and is recorded in error.
            if (httpURLConnection.getResponseCode() >= 400) {
                throw new RuntimeException("http status " + httpURLConnection.getResponseCode());
            }
            Itinerary itinerary = JsonTypedObject.fromJson(CharStreams.toString(new InputStreamReader(httpURLConnection.getInputStream())), Itinerary.class);
            // A new itinerary is appended. An updated one replaces the entry that has its id. While
            // the list is not loaded, only the itinerary's own file is written.
            if (IxrariaApp.cachedItineraries == null) {
                IxrariaApp.instance.saveItinerary(itinerary);
            } else if (this.itineraryId == null) {
                IxrariaApp.cachedItineraries.edit().saveItinerary(itinerary).commit();
            } else {
                IxrariaApp.cachedItineraries.edit().deleteId(itinerary.id).saveItinerary(itinerary).commit();
            }
            return itinerary;
        } catch (Exception e) {
            IxrariaApp.reportError(this, e);
            this.error = e;
            return null;
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * On success, an update refreshes only the widget for that itinerary's id, and a creation
     * refreshes every widget.
     */
    protected void onItineraryCreated(Itinerary itinerary) {
        if (this.error == null) {
            if (this.itineraryId != null) {
                MainWidget.updateWidgetForItinerary(itinerary.id);
            } else {
                MainWidget.updateAllWidgets();
            }
        } else {
            // Any failure, including a bad date or an unparsable reply, shows the network-error
            // toast.
            Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Itinerary doInBackground(Void... params) {
        return sendItinerary(params);
    }

    @Override
    protected void onPostExecute(Itinerary itinerary) {
        onItineraryCreated(itinerary);
    }
}
