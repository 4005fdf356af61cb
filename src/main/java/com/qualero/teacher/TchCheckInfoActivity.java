/*
 * Shows attendance statistics for one class on one date. onCreate binds the views, preselects the
 * first class from the application's class list and today's date, and queries at once when a class
 * exists. The class dialog and the date picker update selectedBanjiId and the date text, and the
 * search button or the retry text runs queryCheckInfo again. The query sends the date text and the
 * class id asynchronously and switches between the waiting, retry and result layouts. On success,
 * initCheckInfoView rebuilds the row list from the checkInfo array.
 */
package com.qualero.teacher;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.teacher.widget.TchBanjiListBoxDialog;
import com.qualero.teacher.widget.TchSelectDateView;
import com.qualero.teacher.widget.TchSelectTextView;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.time.DatePickerDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TchCheckInfoActivity extends WaitDialogActivity {
	/**
	 * The chosen date. mMonth is zero-based as in Calendar, so every display adds 1.
	 */
	private int mYear = 0;
	private int mMonth = 0;
	private int mDay = 0;
	/**
	 * waitingLL holds either the spinner waitingPB or the retry text refreshTV, and showLayout
	 * holds the results; queryCheckInfo and its callback decide which is visible.
	 */
	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	private LinearLayout checkInfoLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_checkinfo);
		this.waitingLL = (LinearLayout)this.findViewById(R.id.waitingLayout);
		this.showLayout = (LinearLayout)this.findViewById(R.id.showLayout);
		this.refreshTV = (TextView)this.findViewById(R.id.waitingFailText);
		this.waitingPB = (ProgressBar)this.findViewById(R.id.statusWaiting);
		this.refreshTV.setText("点击屏幕　重新加载");
		this.refreshTV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				queryCheckInfo();
			}
		});
		this.checkInfoLayout = (LinearLayout)this.findViewById(R.id.checkInfoLayout);
		banjickTV = (TchSelectTextView)this.findViewById(R.id.banjick);
		banjickTV.setTextColor(Color.parseColor("#353535"));
		banjickTV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Each entry is {id, display name}, as used at data[0] and data[1]. An empty list
				// means the user has no class, so a toast is shown instead of the dialog.
				List<String[]> datas = ((ABDApplication)getApplication()).getMbanji();
				if(datas.size() == 0){
					showShortToast("您不是班主任");
				}else{
					// The dialog is built once. Later clicks give it the current list with
					// setTextList, so it reflects the application's latest data.
					if(banjiList == null){
						banjiList = new TchBanjiListBoxDialog(TchCheckInfoActivity.this,new TchBanjiListBoxDialog.OnDataSelectListener(){
							@Override
							public void onDataSelect(String[] data) {
								banjickTV.setText(data[1]);
								selectedBanjiId = data[0];
							}								
						},datas);
					}else{
						banjiList.setTextList(datas);
					}
					banjiList.show();
				}				
			}		
		});
		dateckTV = (TchSelectDateView)this.findViewById(R.id.dateck);
		dateckTV.setTextColor(Color.parseColor("#a9a9a9"));
		dateckTV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {				
				// The picker is created on first use. Its listener stores the date and formats the
				// text zero-padded: month index 2 gives "03" and day 7 gives "07".
				if(datePickerDialog == null){
					datePickerDialog = new DatePickerDialog(TchCheckInfoActivity.this,new DatePickerDialog.DateTimeChosenListener(){
						@Override
						public void onDateTimeChosen(int year, int month, int day, int hour, int minute) {
							mYear = year;
							mMonth = month;
							mDay = day;
							dateckTV.setText(new StringBuilder().append(mYear).append("-")
				            		.append(((mMonth + 1) < 10) ? ("0" + (mMonth + 1)) : (mMonth + 1)).append("-")
				            		.append((mDay < 10) ? ("0" + mDay) : (mDay)));
						}
					});
				}	
				// Reopens the picker on the last chosen date.
				datePickerDialog.updateDateTime(mYear,mMonth,mDay,4,5);
				datePickerDialog.show();
			}		
		});		
		
		this.totalCountTV = (TextView)this.findViewById(R.id.totalCount);
		this.warnCountTV = (TextView)this.findViewById(R.id.warnCount);
		// Preselects the first class so the automatic query below has an id to send.
		List<String[]> datas = ((ABDApplication)getApplication()).getMbanji();
		if(datas.size() > 0){
			banjickTV.setText(datas.get(0)[1]);
			selectedBanjiId = datas.get(0)[0];
		}
		this.searchB = (Button)this.findViewById(R.id.search);
		this.searchB.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// selectedBanjiId stays null only when the class list was empty at creation and no
				// class has been picked since.
				if(selectedBanjiId == null){
					showShortToast("您不是班主任");
				}else{
					queryCheckInfo();
				}				
			}			
		});
		// Today's date is written before the first query because queryCheckInfo reads the date
		// from dateckTV's text.
		final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        dateckTV.setText(new StringBuilder()
        		.append(mYear).append("-")
        		.append(((mMonth + 1) < 10) ? ("0" + (mMonth + 1)) : (mMonth + 1)).append("-")
        		.append((mDay < 10) ? ("0" + mDay) : (mDay)));	
        if(selectedBanjiId != null){
        	this.queryCheckInfo();
		}
	}
	private Button searchB;
	private TchBanjiListBoxDialog banjiList;
	private DatePickerDialog datePickerDialog;
	private TchSelectTextView banjickTV;
	private TchSelectDateView dateckTV;
	private TextView totalCountTV;
	private TextView warnCountTV;
	/**
	 * Class id sent as banjiId; null until a class is preselected or picked.
	 */
	private String selectedBanjiId = null;
	
	/**
	 * Shows the waiting spinner, then adds s, date and banjiId to the map returned by
	 * getJsonTokenMap. The date is sent exactly as shown in dateckTV, so the display format is
	 * also the request format.
	 */
	private void queryCheckInfo(){		
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		Map<String,String> paramsMap = ((ABDApplication)this.getApplication()).getJsonTokenMap();
		paramsMap.put("s","queryCheckStat");
		paramsMap.put("date", dateckTV.getText().toString());
		paramsMap.put("banjiId", selectedBanjiId);
	    new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.10/app/teacher/teacher.app",false,0,paramsMap,new GKHttp.AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result counts as failure: the spinner is hidden and the retry text is
				// shown, and tapping that text queries again.
				if(result == null){
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);				
				}else{
					// On success the waiting area is hidden first. If building the rows throws,
					// showLayout is never made visible.
					if(HttpReturnJsonUtil.isSuccess(result)){
						waitingLL.setVisibility(View.GONE);			      
						try{							
							initCheckInfoView(result);
							showLayout.setVisibility(View.VISIBLE);
						}catch(Exception e){}		
						
					}else{
						waitingPB.setVisibility(View.GONE);
						refreshTV.setVisibility(View.VISIBLE);
					}
				}				
			}	
		});	
	}
	
	/**
	 * Removes old rows first so that repeated queries do not pile up. It needs checkInfo,
	 * totalCount and warnCount, and each row needs name, time, warn and io; a missing key throws
	 * JSONException to the caller.
	 */
	private void initCheckInfoView(JSONObject result) throws JSONException{
		checkInfoLayout.removeAllViews();
		LayoutInflater localLayoutInflater = LayoutInflater.from(this);
		JSONArray ckInfos = result.getJSONArray("checkInfo");		
		this.totalCountTV.setText("学生人数："+result.getString("totalCount")+"人");
		this.warnCountTV.setText("考勤异常："+result.getString("warnCount")+"人");
		int l = ckInfos.length();
		// An empty array shows a single placeholder line instead of rows.
		if(l == 0){
			TextView textview = new TextView(this);
			textview.setText("无考勤记录");
			textview.setTextColor(Color.parseColor("#aaaaaa"));
			textview.setTextSize(14);
			textview.setGravity(Gravity.CENTER_HORIZONTAL);
			textview.setPadding(0, 30, 0, 30);
			this.checkInfoLayout.addView(textview);
		}else{
			for(int i = 0 ; i < l; i ++){
				JSONObject item = ckInfos.getJSONObject(i);
				LinearLayout itemview = (LinearLayout)localLayoutInflater.inflate(R.layout.t_checkinfo_item, null);
				String name = item.getString("name");
				String time = item.getString("time");
				String warn = item.getString("warn");
				String io = item.getString("io");
				TextView tv = (TextView)itemview.findViewById(R.id.name);
				tv.setText(name);
				tv = (TextView)itemview.findViewById(R.id.time);
				tv.setText(time);
				tv = (TextView)itemview.findViewById(R.id.warn);
				tv.setText(warn);
				// The warn text is red when io is "in" and blue for any other value.
				if("in".equals(io)){
					tv.setTextColor(Color.RED);
				}else{
					tv.setTextColor(Color.BLUE);
				}				
				this.checkInfoLayout.addView(itemview);
			}
		}		
	}
	
	 /**
	  * Passes the press to the hosting activity, so the host's two-press exit rule applies here
	  * too.
	  */
	 @Override
	 public void onBackPressed() {     
	    this.getParent().onBackPressed();
	 }
		
}
