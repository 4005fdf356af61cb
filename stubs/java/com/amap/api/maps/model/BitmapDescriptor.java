// 高德地图 BitmapDescriptor 的替身（stand-in）：只记下图标的资源 id。
package com.amap.api.maps.model;

public final class BitmapDescriptor {
	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
