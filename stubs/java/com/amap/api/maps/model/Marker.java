// 高德地图 Marker 的替身（stand-in）：地图上的一个标记，信息窗交给所属的 AMap 显示。
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Marker {
	private AMap map;
	private LatLng position;
	private String title, snippet;

	public Marker(AMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return map.isInfoWindowShown(this);
	}

	public void remove() {
		map.removeMarker(this);
	}

	public void destroy() {
	}
}
