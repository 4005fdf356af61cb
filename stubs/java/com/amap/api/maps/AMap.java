// 高德地图 AMap 的替身（stand-in）：不渲染地图，只记下应用设置的标记、信息窗和镜头，
// 并像真地图一样在视图就绪后（主线程）回调一次 onMapLoaded。
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	private MapView mapView;
	private List<Marker> markers = new ArrayList<Marker>();
	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener markerClickListener;
	private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f);
	private Marker infoMarker;
	private View infoView;
	private boolean loaded = false, destroyed = false;

	AMap(MapView mapView) {
		this.mapView = mapView;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
		// 真地图在视图加载完成后回调，这里在主线程上排队回调一次
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!loaded && !destroyed && listener != null) {
					loaded = true;
					listener.onMapLoaded();
				}
			}
		});
	}

	/**
	 * Only records the marker and draws nothing, and the icon and draggable options are never
	 * read.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.position;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void clear() {
		hideInfoWindow(infoMarker);
		markers.clear();
	}

	/**
	 * Returns every marker added so far whatever the camera shows, whereas the real map returns
	 * only the markers now on screen.
	 */
	public List<Marker> getMapScreenMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public void showInfoWindow(Marker marker) {
		hideInfoWindow(infoMarker);
		if (infoWindowAdapter == null || !markers.contains(marker)) {
			return;
		}
		View v = infoWindowAdapter.getInfoWindow(marker);
		if (v == null) {
			v = infoWindowAdapter.getInfoContents(marker);
		}
		if (v != null) {
			infoMarker = marker;
			infoView = v;
			mapView.addView(v);
		}
	}

	public void hideInfoWindow(Marker marker) {
		if (marker != null && marker == infoMarker) {
			mapView.removeView(infoView);
			infoMarker = null;
			infoView = null;
		}
	}

	public boolean isInfoWindowShown(Marker marker) {
		return marker != null && marker == infoMarker;
	}

	public void removeMarker(Marker marker) {
		hideInfoWindow(marker);
		markers.remove(marker);
	}

	void destroy() {
		destroyed = true;
		clear();
	}
}
