/*
 * Shows itinerary points and searched nearby places as markers on a Baidu map, converting each
 * coordinate from the common coordinate type before it is drawn. Calls that arrive before the view
 * exists (setCenter, refreshMarkers) are parked in pendingCenter and pendingRefresh, and setupMap
 * replays them once controllerView is built. refreshMarkers rebuilds every marker, tags each in
 * markerInfos with its kind, stores its source in points or placeMarkers, and opens the info
 * window and controller state for the selected one. The selection comes either from
 * onPointSelected, as a resource URI, or from the neighbour picker's activity result, as a place.
 */
package cc.ixraria.android_app.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.ixraria.android_app.app.json.BaiduPlace;
import cc.ixraria.android_app.app.json.Point;
import cc.ixraria.android_app.app.util.GeoUtils;

import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.HashMap;

public class ItineraryBaiduMapFragment extends Fragment implements ItineraryMapFragment {
    /**
     * Converts the point to map coordinates with the shared converter and zooms to level 18;
     * before setupMap has created controllerView the point is only stored, and setupMap applies it
     * later.
     */
    public void setCenter(Point center) {
        if (controllerView == null) {
            pendingCenter = center;
            return;
        }
        LatLng latLng = new LatLng(center.lat, center.lng);
        coordinateConverter.coord(latLng);
        latLng = coordinateConverter.convert();
        mapView.getMap().setMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 18));
    }

    /**
     * Acts as the "view ready" flag: while it is null, setCenter and refreshMarkers defer their
     * work instead of touching the map.
     */
    View controllerView;

    Point pendingCenter = null;
    ArrayList<PointInfo> pointInfos = new ArrayList<PointInfo>();
    Parcelable[] searchResults = new Parcelable[0];
    String query;
    Point selectedPoint;
    String selectedResourceUri;
    BaiduPlace selectedPlace;
    PointInfo selectedPointInfo;

    /**
     * When false, refreshMarkers zooms to the first drawable point and returns right after it.
     */
    boolean showInfoOnSelect = true;

    boolean detailsHidden = false;
    /**
     * Only the first refresh that gets past the single-point return moves the camera to fit the
     * points; later refreshes leave the view where the user put it.
     */
    boolean firstLoad = true;
    /**
     * Starts true so that the first setupMap draws the markers.
     */
    boolean pendingRefresh = true;

    private final int pickerRequestCode = 100;

    /**
     * Empties the marker lookup maps and, once the view exists, removes every overlay from the
     * map.
     */
    public void clearMarkers() {
        markerInfos.clear();
        points.clear();
        if (mapView != null) mapView.getMap().clear();
    }

    public static ItineraryBaiduMapFragment newInstance(ArrayList<PointInfo> pointInfo) {
        ItineraryBaiduMapFragment f = new ItineraryBaiduMapFragment();
        // The caller's list is stored as given, so later changes to it show up on the next
        // refresh.
        f.pointInfos = pointInfo;
        return f;
    }

    /**
     * Creates a fragment showing a single point.
     * @param isActivityMod if it is true, the detail button on the controller is hidden
     */
    public static ItineraryBaiduMapFragment newInstance(PointInfo pointInfo, boolean isActivityMod) {
        ArrayList<PointInfo> list = new ArrayList<PointInfo>();
        list.add(pointInfo);
        ItineraryBaiduMapFragment f = newInstance(list);
        // With isActivityMod false, showInfoOnSelect is false as well, so refreshMarkers zooms
        // straight to the single point and returns after drawing it.
        f.showInfoOnSelect = isActivityMod;
        f.detailsHidden = isActivityMod;
        return f;
    }

    int locationIconHeight;
    int bubbleHeight;
    /**
     * Maps each marker to its kind (1 for an itinerary point, 2 for a searched place) and to the
     * text and anchor used for its info window.
     */
    HashMap<Marker, Pair<Integer, MarkerInfo>> markerInfos = new HashMap<Marker, Pair<Integer, MarkerInfo>>();
    HashMap<Marker, PointInfo> points = new HashMap<Marker, PointInfo>();
    HashMap<Marker, BaiduPlace> placeMarkers = new HashMap<Marker, BaiduPlace>();

    FrameLayout container;
    MapView mapView;
    Marker selectedMarker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both heights are later used as negative y offsets, so info windows sit above the marker
        // icon instead of covering it.
        locationIconHeight = (int)getResources().getDimension(R.dimen.location_icon_height);
        bubbleHeight = (int)getResources().getDimension(R.dimen.poi_bubble_height);
        this.container = new FrameLayout(getActivity());
        mapView = new MapView(getActivity());
        mapView.setVisibility(View.GONE);
        this.container.addView(mapView);
        // setupMap runs synchronously, so controllerView exists and any deferred refresh or
        // centering has been applied before the view is returned.
        setupMap();
        return this.container;
    }

    CoordinateConverter coordinateConverter = new CoordinateConverter();

    {
        // Instance initializer: the converter is configured once, and each later use sets coord
        // and then calls convert, so those two calls must stay together.
        coordinateConverter.from(CoordinateConverter.CoordType.COMMON);
    }

    View infoWindowView = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    void bindControllerButtons() {
        // One listener instance serves all five controller buttons.
        ItineraryMapClickListener listener = new ItineraryMapClickListener(this);
        controllerView.findViewById(R.id.map_event_view_detail).setOnClickListener(listener);
        controllerView.findViewById(R.id.map_event_search_neighbour).setOnClickListener(listener);
        controllerView.findViewById(R.id.map_event_turn_to_list).setOnClickListener(listener);
        controllerView.findViewById(R.id.map_event_add_to_itinerary).setOnClickListener(listener);
        controllerView.findViewById(R.id.map_event_open_in_map).setOnClickListener(listener);
    }

    @Override
    public void onPointInfoRequested(Point p) {
        Intent intent = new Intent(getActivity(), ChineseNeighbourPickerActivity.class);
        // Remembered so that startNeighbourPicker can reopen the picker around the same location.
        selectedPoint = p;
        startActivityForResult(intent.putExtra("latLng", p), pickerRequestCode);
    }

    public void startNeighbourPicker() {
        Intent intent = new Intent(getActivity(), ChineseNeighbourPickerActivity.class);
        // Passes the last query and result list back, so the picker reopens showing the previous
        // search.
        startActivityForResult(intent.putExtra("latLng", selectedPoint)
                .putExtra("defaultText", query).putExtra("defaultItems", searchResults), pickerRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful pick returns the chosen place, the full result list and the query; clearing
        // selectedResourceUri makes the place, not an itinerary point, the marker selected on
        // refresh.
        if (requestCode == pickerRequestCode && resultCode == Activity.RESULT_OK) {
            selectedPlace = data.getParcelableExtra("result");

            searchResults = data.getParcelableArrayExtra("list");
            query = data.getStringExtra("query");
            selectedResourceUri = null;
            refreshMarkers();
        }
    }

    @Override
    public void onPointSelected(Point centerPoint, String resourceUri) {
        // Selecting an itinerary point discards the search state, so the refresh draws only
        // itinerary markers and opens this point's window.
        selectedResourceUri = resourceUri;
        setCenter(centerPoint);
        selectedPlace = null;
        searchResults = new Parcelable[0];
        query = null;
        refreshMarkers();
    }

    /**
     * Order matters: controllerView must be assigned before the deferred refresh and center are
     * replayed, because both methods check it to decide whether to defer again.
     */
    public void setupMap() {
        mapView.showZoomControls(false);
        mapView.setVisibility(View.VISIBLE);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        controllerView = inflater.inflate(R.layout.fragment_itinerary_map_controller, container, false);
        controllerView.setVisibility(View.GONE);

        container.addView(controllerView);

        bindControllerButtons();

        mapView.getMap().getUiSettings().setRotateGesturesEnabled(false);
        mapView.getMap().getUiSettings().setOverlookingGesturesEnabled(false);
        if (mapView.getMap() != null) {
            mapView.getMap().setOnMarkerClickListener(new ItineraryMarkerClickListener(this));
            mapView.getMap().setOnMapClickListener(new ItineraryMapTouchListener(this));
        }

        if (pendingRefresh) {
            refreshMarkers();
            pendingRefresh = false;
        }

        if (pendingCenter != null) {
            setCenter(pendingCenter);
            pendingCenter = null;
        }

    }

    /**
     * State 0 hides the controller, 1 is for a selected itinerary point (search neighbours,
     * details unless hidden), and 2 is for a selected searched place (add to itinerary, back to
     * list); any other value leaves the controller as it is.
     */
    void setControllerState(int state) {
        switch (state) {
            case 0:
                controllerView.setVisibility(View.GONE);
                break;
            case 1:
                controllerView.setVisibility(View.VISIBLE);

                controllerView.findViewById(R.id.map_event_view_detail)
                        .setVisibility(detailsHidden ? View.GONE : View.VISIBLE);
                controllerView.findViewById(R.id.divider_1)
                        .setVisibility(detailsHidden ? View.GONE : View.VISIBLE);
                controllerView.findViewById(R.id.map_event_add_to_itinerary).setVisibility(View.GONE);
                controllerView.findViewById(R.id.map_event_search_neighbour).setVisibility(View.VISIBLE);
                controllerView.findViewById(R.id.map_event_turn_to_list).setVisibility(View.GONE);
                break;
            case 2:
                controllerView.setVisibility(View.VISIBLE);
                controllerView.findViewById(R.id.map_event_view_detail).setVisibility(View.GONE);
                controllerView.findViewById(R.id.map_event_add_to_itinerary).setVisibility(View.VISIBLE);
                controllerView.findViewById(R.id.divider_1).setVisibility(View.VISIBLE);
                controllerView.findViewById(R.id.map_event_search_neighbour).setVisibility(View.GONE);
                controllerView.findViewById(R.id.map_event_turn_to_list).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The marker must be in markerInfos. Building the window also records the marker's source as
     * selectedPointInfo or selectedPlace, so opening a window changes what the controller buttons
     * act on.
     */
    InfoWindow buildInfoWindow(Marker marker) {
        Pair<Integer, MarkerInfo> pair= markerInfos.get(marker);
        MarkerInfo info = pair.second;
        // 1: itinerary point marker, 2: searched place marker
        switch (pair.first) {
            case 1: selectedPointInfo = points.get(marker); break;
            case 2: selectedPlace = placeMarkers.get(marker); break;
        }
        if (infoWindowView == null) infoWindowView = getActivity().getLayoutInflater()
                .inflate(R.layout.map_info_window, null);
        // A single inflated view is reused for every window, so any window already showing is
        // hidden before its text is replaced.
        mapView.getMap().hideInfoWindow();
        ((TextView)infoWindowView.findViewById(R.id.bubble_title)).setText(info.name);
        ((TextView)infoWindowView.findViewById(R.id.bubble_description)).setText(info.address);
        return new InfoWindow(infoWindowView, info.position, info.offset);
    }

    public void refreshMarkers() {
        if (controllerView == null) {
            pendingRefresh = true;
            return;
        }
        // Every refresh rebuilds all markers from pointInfos and searchResults instead of updating
        // them in place.
        clearMarkers();
        if (mapView.getMap() == null) return;
        boolean has = false;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Search results are drawn first. A result equal to selectedPlace by name and exact
        // coordinates is centered, gets the info window and switches the controller to state 2.
        for (Parcelable parcelable : searchResults) {
            BaiduPlace place = (BaiduPlace) parcelable;
            LatLng latLng = new LatLng(place.location.lat, place.location.lng);
            coordinateConverter.coord(latLng);
            latLng = coordinateConverter.convert();

            MarkerOptions options = new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.poi_bubble))
                    .title(place.name);

            Marker marker = (Marker)mapView.getMap().addOverlay(options);
            MarkerInfo info = new MarkerInfo(place.name, place.address, latLng, -bubbleHeight);

            markerInfos.put(marker, Pair.create(2, info));
            placeMarkers.put(marker, place);

            // Needs selectedPlace to be non-null whenever there are search results;
            // onPointSelected clears both together, and a picker result sets both.
            if (place.name.equals(selectedPlace.name) && place.location.lat == selectedPlace.location.lat
                    && place.location.lng == selectedPlace.location.lng) {
                setCenter(Point.create(selectedPlace.location.lat, selectedPlace.location.lng));
                mapView.getMap().showInfoWindow(buildInfoWindow(marker));
                selectedMarker = marker;
                setControllerState(2);
            }
        }

        for (PointInfo pointInfo : pointInfos) {
            // Points without a location or at the zero point are skipped and do not count toward
            // the bounds.
            if (pointInfo.latLng == null || GeoUtils.isZeroPoint(pointInfo.latLng)) continue;

            LatLng latLng = new LatLng(pointInfo.latLng.lat, pointInfo.latLng.lng);
            coordinateConverter.coord(latLng);
            latLng = coordinateConverter.convert();

            MarkerOptions options = new MarkerOptions().position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(pointInfo.icon))
                    .title(pointInfo.location);
            Marker marker = (Marker)mapView.getMap().addOverlay(options);
            MarkerInfo info = new MarkerInfo(pointInfo.location, pointInfo.address,
                    latLng, -locationIconHeight);

            markerInfos.put(marker, Pair.create(1, info));
            points.put(marker, pointInfo);

            // An itinerary point is matched to the selection by resource URI and switches the
            // controller to state 1.
            if (selectedResourceUri != null && pointInfo.resource_uri.equals(selectedResourceUri)) {
                mapView.getMap().showInfoWindow(buildInfoWindow(marker));
                selectedMarker = marker;
                setControllerState(1);
            }
            // Only itinerary points go into the bounds; search results do not affect the initial
            // framing.
            builder.include(latLng);
            has = true;
            // Single-point mode: zoom to this point and stop, which skips the bounds fit and
            // leaves firstLoad unchanged.
            if (!showInfoOnSelect) {
                mapView.getMap().setMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 18));
                return;
            }
        }

        if (firstLoad) {
            firstLoad = false;
            // The fit is posted to the view's queue rather than run now, so it happens after the
            // current pass; with no drawable point the map instead shows a wide view at zoom 0.
            if (has) mapView.post(new FitBoundsRunnable(this, builder));
            else {
                mapView.getMap().setMapStatus(MapStatusUpdateFactory
                        .newLatLngZoom(new LatLng(30, 100), 0));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView must receive the fragment's lifecycle calls; these forwards keep it in step.
        mapView.onResume();
        // Analytics page timing is recorded only when showInfoOnSelect is true.
        if (showInfoOnSelect) com.umeng.analytics.MobclickAgent.onPageStart("ItineraryBaiduMapFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        if (showInfoOnSelect) com.umeng.analytics.MobclickAgent.onPageEnd("ItineraryBaiduMapFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Holds what an info window shows and where it anchors; offset is the negated icon or bubble
     * height.
     */
    static class MarkerInfo {
        String name;
        String address;
        LatLng position;
        int offset;

        MarkerInfo(String name, String address, LatLng position, int offset) {
            this.name = name;
            this.address = address;
            this.position = position;
            this.offset = offset;
        }
    }
}
