// 高德地图 BitmapDescriptorFactory 的替身（stand-in）：只有应用用到的 fromResource。
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		return new BitmapDescriptor(resId);
	}
}
