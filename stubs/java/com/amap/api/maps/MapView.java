// 高德地图 MapView 的替身（stand-in）：这里拿不到地图渲染器，只是一个普通的 FrameLayout，
// 不画地图；它持有自己的 AMap，信息窗作为子 View 显示在里面。
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private AMap map;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new AMap(this);
	}

	/**
	 * Does nothing here, whereas the real MapView needs this call to create its map.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public AMap getMap() {
		return map;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		map.destroy();
	}
}
