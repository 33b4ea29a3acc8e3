/*
 * Shows an itinerary on an osmdroid map, with markers for the fragment's PointInfo list and for
 * places returned by NeighbourPickerActivity, plus a control bar whose buttons depend on which
 * kind of marker is selected. onCreateView builds the map through setupMap, and refreshOverlays
 * rebuilds every overlay whenever the points, places or selection change. Calls made before the
 * map exists are deferred: refreshOverlays sets overlaysStale and centerMap stores pendingCenter,
 * and setupMap replays both once the MapView is created. Selection state (selectedPlace,
 * selectedPointInfo, selectedResourceUri) is read during each refresh to reopen the matching
 * marker.
 */
package cc.ixraria.android_app.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import cc.ixraria.android_app.app.json.GooglePlace;
import cc.ixraria.android_app.app.json.Point;
import cc.ixraria.android_app.app.util.GeoUtils;

import java.util.ArrayList;

import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class ItineraryOSMFragment extends Fragment implements
		ItineraryMapFragment {

	protected MapView mapView;
	View controlView;
	FrameLayout mapContainer;

	LayoutInflater inflater;

	/**
	 * When false, info markers cannot be selected, every drawn point recenters the map, and page
	 * analytics are skipped.
	 */
	boolean interactive = true;
	/**
	 * Starts true so the first setupMap draws the overlays; it is set again when refreshOverlays
	 * runs with no map.
	 */
	boolean overlaysStale;
	/**
	 * Allows a single automatic fit to the point markers, consumed on the first refresh that has
	 * no pending center.
	 */
	boolean zoomPending = true;
	ArrayList<PointInfo> pointInfos;

	public ItineraryOSMFragment() {
		selectedMarker = null;
		overlaysStale = true;

		pointInfos = new ArrayList<PointInfo>();
		pendingCenter = null;
	}

	public static ItineraryOSMFragment newInstance(
			ArrayList<PointInfo> pointInfos) {
		ItineraryOSMFragment fragment = new ItineraryOSMFragment();
		fragment.pointInfos = pointInfos;
		return fragment;
	}

	/**
	 * Wraps one point in a list, and the single flag sets both interactive and detailsHidden, so
	 * activity mode allows selection but hides the detail button.
	 */
	public static ItineraryOSMFragment newInstance(PointInfo pointInfo,
			boolean isActivityMod) {
		ArrayList<PointInfo> pointInfos = new ArrayList<PointInfo>();
		pointInfos.add(pointInfo);
		ItineraryOSMFragment instance = ItineraryOSMFragment
				.newInstance(pointInfos);
		instance.interactive = isActivityMod;
		instance.detailsHidden = isActivityMod;
		return instance;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * inflater and mapContainer must already be set, which onCreateView does before calling this.
	 */
	public void setupMap() {
		mapView = new MapView(inflater.getContext());
		mapView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mapView.setMultiTouchControls(true);
		mapView.setMinZoomLevel(3);
		mapView.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.MAPNIK);
		mapContainer.addView(mapView);

        // The control view is inflated and wired before the deferred refresh, because
        // refreshOverlays can select a marker and change the control view's button visibility.
        controlView = inflater.inflate(R.layout.fragment_itinerary_map_controller, mapContainer, false);
        controlView.setVisibility(View.GONE);
        setupClickListeners();
        if (overlaysStale) {
			refreshOverlays();
			overlaysStale = false;
		}
		// The pending center is replayed after the overlays, so it wins over any centering done
		// while drawing markers.
		if (pendingCenter != null) {
			centerMap(pendingCenter);
			pendingCenter = null;
		}
        // Added after the map, so the FrameLayout draws the control bar on top of it.
        mapContainer.addView(controlView);
	}

	Parcelable[] places = new Parcelable[0];
	Point latLng;
	String query;
	GooglePlace selectedPlace;
	PointInfo selectedPointInfo;
	String selectedResourceUri;
	boolean detailsHidden = false;
	/**
	 * Only picker results carrying this code are handled in onActivityResult.
	 */
	private final int requestCode = 100;

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		mapContainer = new FrameLayout(getActivity());
		setupMap();
		return mapContainer;
	}

	/**
	 * One listener instance serves all five buttons.
	 */
	void setupClickListeners() {
		ItineraryOSMClickListener clickListener = new ItineraryOSMClickListener(
				this);
		controlView.findViewById(R.id.map_event_view_detail).setOnClickListener(
				clickListener);
		controlView.findViewById(R.id.map_event_search_neighbour)
				.setOnClickListener(clickListener);
		controlView.findViewById(R.id.map_event_turn_to_list)
				.setOnClickListener(clickListener);
		controlView.findViewById(R.id.map_event_add_to_itinerary)
				.setOnClickListener(clickListener);
		controlView.findViewById(R.id.map_event_open_in_map)
				.setOnClickListener(clickListener);
	}

	@Override
	public void onPointInfoRequested(Point latLng) {
		Intent intent = new Intent(getActivity(), NeighbourPickerActivity.class);
		// Kept so pickNeighbourWithDefaults can reopen the picker at the same position.
		this.latLng = latLng;
		startActivityForResult(
				intent.putExtra("latLng", latLng), requestCode);
	}

	/**
	 * Reopens the picker with the last query and result list as its defaults.
	 */
	public void pickNeighbourWithDefaults() {
		startActivityForResult(
				new Intent(getActivity(), NeighbourPickerActivity.class)
						.putExtra("latLng", latLng)
						.putExtra("defaultText", query)
						.putExtra("defaultItems", places), requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
			selectedPlace = data.getParcelableExtra("result");
			places = data.getParcelableArrayExtra("list");
			query = data.getStringExtra("query");
			// Point selection is cleared so the refresh reopens the returned place rather than an
			// itinerary point.
			selectedResourceUri = null;
			selectedPointInfo = null;
			refreshOverlays();
		}
	}

	@Override
	public void onPointSelected(final Point p, String resourceUri) {
		// The refresh selects the point marker whose resource_uri equals this value, and clears
		// the search results so no place markers are drawn.
		this.selectedResourceUri = resourceUri;
		centerMapOn(p);
		selectedPlace = null;
		places = new Parcelable[0];
		query = null;
		refreshOverlays();
	}

	Marker selectedMarker;

	void selectPlaceMarker(Marker marker,
			GooglePlace place) {
		// Only one info window is open at a time, because the previous marker's window is closed
		// first.
		if (selectedMarker != null)
			selectedMarker.closeInfoWindow();
		marker.showInfoWindow();
		selectedMarker = marker;

		selectedPlace = place;

		// Place markers show the add-to-itinerary and turn-to-list buttons and hide the detail and
		// neighbour-search buttons.
		controlView.setVisibility(View.VISIBLE);
		controlView.findViewById(R.id.map_event_view_detail).setVisibility(View.GONE);
		controlView.findViewById(R.id.map_event_add_to_itinerary).setVisibility(View.VISIBLE);
        controlView.findViewById(R.id.divider_1).setVisibility(View.VISIBLE);
		controlView.findViewById(R.id.map_event_search_neighbour)
				.setVisibility(View.GONE);
        controlView.findViewById(R.id.map_event_turn_to_list)
                .setVisibility(View.VISIBLE);
	}

	void selectInfoMarker(Marker marker,
			final PointInfo info) {
		// In non-interactive mode the tap changes nothing: no info window, no control bar.
		if (interactive) {
			if (selectedMarker != null)
				selectedMarker.closeInfoWindow();
			marker.showInfoWindow();
			selectedMarker = marker;

			this.selectedPointInfo = info;

            controlView.setVisibility(View.VISIBLE);
            controlView.findViewById(R.id.map_event_view_detail).setVisibility(
                    detailsHidden ? View.GONE : View.VISIBLE);
            controlView.findViewById(R.id.divider_1).setVisibility(
                    detailsHidden ? View.GONE : View.VISIBLE);
            controlView.findViewById(R.id.map_event_add_to_itinerary)
                    .setVisibility(View.GONE);
            controlView.findViewById(R.id.map_event_search_neighbour)
                    .setVisibility(View.VISIBLE);
            controlView.findViewById(R.id.map_event_turn_to_list).setVisibility(View.GONE);
        }
	}

	/**
	 * With no map, it only sets overlaysStale so setupMap redraws later. Otherwise it clears every
	 * overlay and adds the tap overlay first, then the place markers, then the point markers.
	 */
	public void refreshOverlays() {
		if (mapView == null) {
			overlaysStale = true;
		} else {
			clearOverlays();
			mapView.getOverlayManager().add(new MapEventsOverlay(getActivity(), new MapTapListener(this)));
			ArrayList<GeoPoint> markerPoints = new ArrayList<GeoPoint>();
			for (Parcelable parcelable : places) {
				final GooglePlace place = (GooglePlace) parcelable;
				Marker marker = new Marker(
						mapView);
				marker.setIcon(getResources().getDrawable(R.drawable.poi_bubble));
				marker.setTitle(place.name);
				marker.setSnippet(place.formatted_address);
				final GeoPoint geoPoint = new GeoPoint(place.geometry.location.lat,
						place.geometry.location.lng);
				marker.setPosition(geoPoint);
				// The anchor puts the bottom-center of the icon on the coordinate.
				marker.setAnchor(0.5f, 1.0f);

				MarkerInfoWindow infoWindow = new MarkerInfoWindow(
						R.layout.map_info_window, mapView);
				marker.setOnMarkerClickListener(new GooglePlaceMarkerClickListener(this, marker, place));
				marker.setInfoWindow(infoWindow);
				mapView.getOverlays().add(marker);

				if (place.name.equals(selectedPlace.name)
						&& place.geometry.location.lat == selectedPlace.geometry.location.lat
						&& place.geometry.location.lng == selectedPlace.geometry.location.lng) {
					centerMap(new GeoPoint(selectedPlace.geometry.location.lat,
							selectedPlace.geometry.location.lng));
					selectPlaceMarker(marker, place);
				}
			}
			for (final PointInfo it : pointInfos) {
				// Points with no coordinates, or for which GeoUtils.isZeroPoint is true, get no
				// marker and are left out of the fit.
				if (it.latLng == null || GeoUtils.isZeroPoint(it.latLng))
					continue;

				final Marker marker = new Marker(
						mapView);
				marker.setIcon(getResources().getDrawable(it.icon));
				marker.setTitle(it.location);
				marker.setSnippet(it.address);
				final GeoPoint geoPoint = new GeoPoint(it.latLng.lat,
						it.latLng.lng);
				marker.setPosition(geoPoint);
				marker.setAnchor(0.5f, 1.0f);
				marker.setRelatedObject(it);

				MarkerInfoWindow infoWindow = new MarkerInfoWindow(
						R.layout.map_info_window, mapView);
				marker.setOnMarkerClickListener(new PointInfoMarkerClickListener(this, marker, it));
				marker.setInfoWindow(infoWindow);
				mapView.getOverlays().add(marker);

				// A point is selected either by object identity, after a marker tap, or by
				// resource URI, after onPointSelected.
				if (it == selectedPointInfo
						|| (selectedResourceUri != null && it.resource_uri
								.equals(selectedResourceUri))) {
					selectInfoMarker(marker, it);
				}

				// Only point-info positions are collected for the bounding-box fit; place markers
				// are not.
				markerPoints.add(marker.getPosition());
				if (!interactive)
					centerMap(marker.getPosition());
			}
			// The fit waits for the next global layout, which gives the listener a measured map.
			if (zoomPending && pendingCenter == null) {
				zoomPending = false;
				mapView.getViewTreeObserver().addOnGlobalLayoutListener(
						new BoundingBoxFitListener(this, markerPoints));
			}
		}
	}

	public void clearOverlays() {
		mapView.getOverlayManager().clear();
	}

	GeoPoint pendingCenter = null;

	/**
	 * The zoom is set to 18 at once, but centering is deferred to a global layout listener. Before
	 * the map exists, only the most recent center is kept.
	 */
	public void centerMap(GeoPoint center) {
		if (mapView == null) {
			pendingCenter = center;
		} else {
			mapView.getController().setZoom(18);
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(
					new CenterMapListener(this, center));
		}
	}

	/**
	 * API 16 renamed the removal method, so older devices call the deprecated name.
	 */
	@SuppressWarnings("deprecation")
	static void removeLayoutListener(View view,
			ViewTreeObserver.OnGlobalLayoutListener listener) {
		if (Build.VERSION.SDK_INT >= 16) {
			view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		} else {
			view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		}
	}

	public void centerMapOn(Point latLng) {
		centerMap(new GeoPoint(latLng.lat, latLng.lng));
	}

	@Override
	public void onResume() {
		super.onResume();
		if (interactive) {
			com.umeng.analytics.MobclickAgent.onPageStart("ItineraryOSMFragment");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
        if (interactive) {
            com.umeng.analytics.MobclickAgent.onPageEnd("ItineraryOSMFragment");
        }
	}
}
