package com.qualero.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.InfoWindowAdapter;
import com.amap.api.maps.AMap.OnMapLoadedListener;
import com.amap.api.maps.AMap.OnMarkerClickListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.GKHttp.AsyncCallBack;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.db.User;
import com.qualero.db.UserDB;
import com.qualero.util.DateUtil;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.TrackTimeDialog;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PositionMapActivity extends WaitDialogActivity implements 
			InfoWindowAdapter, OnMarkerClickListener, OnMapLoadedListener{
	private MapView mapView;
	private AMap aMap;
	private String TITLE_PERSON = "person", TITLE_CIRCLE = "circle", TITLE_GPS_POSITION = "gps_position";
	private String terminalId;
	
	private LinearLayout dzwl;
	
	private ImageView posStart, posStop;
	private int playStatus = 0;
	
	private Marker personMarker;
	private boolean isPersonMarkerShow = false, isPersonWindowShow = false, isCircleWindowShow = false;
	
	private Marker gpsPositionMarker;
	
	private Timer timer;
	
	private TextView dateChoseTxt;

	private String lastGpsLat, lastGpsLng, lastGpsTime;
	private boolean needlastgps = false;
	private boolean hasTrack;
	private int isGps;
	private LinearLayout mapTools;
	
	private boolean isGettingTrack = false, isMapViewDestory = false;
	private JSONObject trackResult;
	
	private String selectedDate;
	private int selectedBeginTime, selectedEndTime;
	
	private User user = null;
	
	private boolean hasDefaultZoomInit = false;
	
	private int playIdx = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasTrack = ((ABDApplication)getApplication()).isHastrack();
		isGps = ((ABDApplication)getApplication()).getIsgps();
		terminalId = getIntent().getStringExtra("terminalId");
		
		setContentView(R.layout.positionmap);
		
		((TextView)findViewById(R.id.headtitle)).setText("位置地图");
		ImageView headback = (ImageView)findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mapTools = (LinearLayout)findViewById(R.id.maptools);
		if(!hasTrack){
			mapTools.setVisibility(View.GONE);
		}
		
		selectedDate = DateUtil.formatDateToStr(new Date());
		selectedBeginTime = 0;
		selectedEndTime = 24;
		findViewById(R.id.datechose).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				final TrackTimeDialog alertDialog = new TrackTimeDialog(PositionMapActivity.this, 
						terminalId, selectedDate, selectedBeginTime, selectedEndTime);
				alertDialog.setSubmitListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if(alertDialog.getSelectedBeginTime()
								> alertDialog.getSelectedEndTime()){
							showShortToast("开始时间不能大于结束时间");
						}else{
							selectedDate = alertDialog.getSelectedDate();
							selectedBeginTime = alertDialog.getSelectedBeginTime();
							selectedEndTime = alertDialog.getSelectedEndTime();
							changeChoseDate();
							alertDialog.dismiss();
						}
					}
				});
				alertDialog.show();
			}
		});
		
		dateChoseTxt = (TextView)findViewById(R.id.datechosetxt);
		changeChoseDate();
		
		((TextView)findViewById(R.id.gjhf)).setText(Html.fromHtml("轨迹回放"));
		
		posStart = (ImageView)findViewById(R.id.posstart);
		posStop = (ImageView)findViewById(R.id.posstop);
		posStart.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(playStatus == 0){
					if(isGettingTrack) return;
					isGettingTrack = true;
					new Thread(new Runnable(){
						@Override
						public void run() {
							getUserTrackToPlay();
						}
					}).start();
				}else if(playStatus == 1){
					setPlayStartStatus(2);
				}else if(playStatus == 2){
					setPlayStartStatus(1);
					new Thread(new Runnable(){
						@Override
						public void run() {
							playTrack();
						}
					}).start();
				}
			}
		});
		posStop.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				setPlayStartStatus(0);
			}
		});
		
		dzwl = (LinearLayout)findViewById(R.id.dzwl);
		dzwl.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(PositionMapActivity.this, LoginWebViewActivity.class);
				i.putExtra("url", "http://203.0.113.29/wx/fencing/trackRail.jsp");
				i.putExtra("post", getToken());
				startActivity(i);
			}
		});
		
		setPlayStartStatus(0);
		
		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);
		init();
		
		aMap.setInfoWindowAdapter(this);
		aMap.setOnMarkerClickListener(this);
		aMap.setOnMapLoadedListener(this);
	}
	
	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
	}
	
	private void changeChoseDate(){
		dateChoseTxt.setText(Html.fromHtml(selectedDate + "<br/>" 
			+ selectedBeginTime + "点-" +  selectedEndTime + "点"));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		isMapViewDestory = true;
		mapView.onDestroy();
	}
	
	private void getUserPosition(){
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap();
		paramsMap.put("s", "userPosition");
		new GKHttp(PositionMapActivity.this).requestReJSONObjectAsync(
				"http://203.0.113.29/app/parent/parent.app", false, 0, paramsMap, 
				new AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result != null && HttpReturnJsonUtil.isSuccess(result)){
					if(playStatus == 0){
						initPositionMarker(result);
					}
				}
			}
		});
	}
	
	/**
	 * 初始化位置marker
	 */
	private void initPositionMarker(JSONObject result){
		try {
			if(result.has("lat")){
				double lat = result.getDouble("lat");
				double lng = result.getDouble("lng");

				String lastgpslat = result.getString("lastgpslat"),
						lastgpslng = result.getString("lastgpslng");
				String lastgpstime = result.getString("lastgpstime");
				String html = result.getString("html");
				needlastgps = result.getBoolean("needlastgps");

				if(needlastgps){
					lastGpsLat = lastgpslat;
					lastGpsLng = lastgpslng;
					lastGpsTime = lastgpstime;
				}
				
				LatLng latlng = new LatLng(lat, lng);
				if(personMarker == null){
					personMarker = aMap.addMarker(new MarkerOptions().position(latlng).title(TITLE_PERSON)
							.snippet(html)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.baby))
							.draggable(true));
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, getZoom()));
					
					new Thread(new Runnable(){
						@Override
						public void run() {
							try {
								Thread.sleep(10);
							} catch (Exception e) {}
							PositionMapActivity.this.runOnUiThread(new Runnable(){
								@Override
								public void run() {
									personMarker.showInfoWindow();
									isPersonWindowShow = true;
								}
								
							});
						}
					}).start();
				}else{
					if(isPersonMarkerShow){
						personMarker.remove();
						personMarker.destroy();
					}
					personMarker = aMap.addMarker(new MarkerOptions().position(latlng).title(TITLE_PERSON)
							.snippet(html)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.baby))
							.draggable(true));
					if(isPersonWindowShow && ! isCircleWindowShow){
						new Thread(new Runnable(){
							@Override
							public void run() {
								try {
									Thread.sleep(10);
								} catch (Exception e) {}
								PositionMapActivity.this.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										personMarker.showInfoWindow();
									}
									
								});
							}
						}).start();
					}
				}
				isPersonMarkerShow = true;
				
				//保存最后一个经纬度
				UserDB userDB = new UserDB(PositionMapActivity.this);
				if(user != null){
					userDB.update(user.getId(), user.getCode(), user.getPassword(), user.getRememberPw(), lat + "," + lng, 
							user.getIsTeacher());
				}
				
			}
		} catch (Exception e) {}
	}
	
	private void getUserTrackToPlay(){
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap();
		paramsMap.put("s", "track");
		paramsMap.put("beginTime", selectedDate + " " + selectedBeginTime + ":00:00");
		paramsMap.put("endTime", selectedDate + " " + (selectedEndTime == 24 ? 23 : selectedEndTime) + ":59:59");
		paramsMap.put("isGps", "" + isGps);
		JSONObject result = new GKHttp(PositionMapActivity.this).postReJSONObject(
				"http://203.0.113.29/app/parent/parent.app", paramsMap);
		if(result != null && HttpReturnJsonUtil.isSuccess(result)){
			trackResult = result;
			PositionMapActivity.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					playIdx = 0;
					setPlayStartStatus(1);
					isGettingTrack = false;

					if(! isMapViewDestory){//地图已销毁时不再清除
						aMap.clear();
					}
					isPersonMarkerShow = false;
					isCircleWindowShow = false;
				}
			});
			
			try {
				Thread.sleep(200);
			} catch (Exception e) {}
			playTrack();
		}else{
			isGettingTrack = false;
			PositionMapActivity.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					showShortToast("没有查询到轨迹");
				}
			});
		}
	}
	
	private void playTrack(){
		try {
			JSONArray ja = trackResult.getJSONArray("track");
			
			int l = ja.length();
			for (; playIdx < l; playIdx++) {
				// 暂停、停止或地图销毁时直接退出，保留当前播放位置
				if(playStatus != 1 || isMapViewDestory){
					return;
				}
				JSONObject trackJo = ja.getJSONObject(playIdx);
				final double lat = trackJo.getDouble("lat");
				final double lng = trackJo.getDouble("lng");
				double orgiLat = trackJo.getDouble("orgiLat"), orgiLng =  trackJo.getDouble("orgiLng");
				String dt = trackJo.getString("dt");
				double speed = trackJo.getDouble("speed");
				final String html = "<b>编号</b>: " + (playIdx + 1) + 
						"<br><b>速度</b>: " + speed + "km/h"
								+ "<br><b>时间</b>: " + dt;

				PositionMapActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(! isMapViewDestory){
							LatLng latlng = new LatLng(lat, lng);
							aMap.addMarker(new MarkerOptions().position(latlng).title(TITLE_CIRCLE)
									.snippet(html)
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.circle_red))
									.draggable(true));
							aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, getZoom()));
						}
					}
					
				});
				Thread.sleep(300);
			}
			PositionMapActivity.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(playIdx == 0){
						showShortToast("此时间段内没有查询到轨迹");
					}else{
						showShortToast("轨迹播放完毕");
					}
					setPlayStartStatus(0);
				}
			});
		} catch (Exception e) {
		}
	}
	
	private void setPlayStartStatus(int status){
		playStatus = status;
		if(status == 0){
			posStart.setImageResource(R.drawable.track_play);
			playIdx = 0;
		}else if(status == 1){
			posStart.setImageResource(R.drawable.track_pause);
		}else if(status == 2){
			posStart.setImageResource(R.drawable.track_play);
		}
	}
	
	@Override
	public View getInfoContents(final Marker marker) {
		View infoContent = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
		render(marker, infoContent);
		return null;
	}

	@Override
	public View getInfoWindow(final Marker marker) {
		View infoWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
		render(marker, infoWindow);
		return infoWindow;
	}

	public void render(final Marker marker, View view) {
		ImageView imageView = ((ImageView) view.findViewById(R.id.badge));
			imageView.setImageResource(R.drawable.close);
			imageView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						marker.hideInfoWindow();
						if(marker.getTitle().equals(TITLE_PERSON)){
							isPersonWindowShow = false;
						}else{
							isCircleWindowShow = false;
						}
					}
				});
		String snippet = marker.getSnippet();
		TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
		if (snippet != null) {
			snippetUi.setTextColor(Color.BLACK);
			snippetUi.setTextSize(14f);
			snippetUi.setText(Html.fromHtml(snippet));
		} else {
			snippetUi.setText("");
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		marker.showInfoWindow();
		if(marker.getTitle().equals(TITLE_PERSON)){
			isPersonWindowShow = true;
			isCircleWindowShow = false;
		}else{
			isCircleWindowShow = true;
			isPersonWindowShow = false;
		}
		return false;
	}

	@Override
	public void onMapLoaded() {
		try {
			UserDB userDB = new UserDB(PositionMapActivity.this);
			user = userDB.select();
			String lastLatLng = user.getLastLatLng();
			if(lastLatLng != null && lastLatLng.length() > 0){
				String[] ss = lastLatLng.split(",");
				LatLng latlng = new LatLng(Double.valueOf(ss[0]), Double.valueOf(ss[1]));
				aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, getZoom()));
			}
		} catch (Exception e) {}
		
		if(timer == null){
			timer = new Timer();
			timer.schedule(new TimerTask(){
				@Override
				public void run() {
					if(playStatus == 0){
						getUserPosition();
					}
				}
			}, 1, 60000);
		}
	}
	
	private float getZoom(){
		return hasDefaultZoomInit ? aMap.getCameraPosition().zoom : 17f;
	}
	
	private String getToken(){
		return "from=paxy&token=" + ((ABDApplication)getApplication()).getToken() + "&ttt=" + Math.random();
	}
	
	
}
