/*
 * Shows a whole-school attendance summary for one date, with a row per class that opens that
 * class's details. The date label is both the chosen date shown to the user and the value sent to
 * the server and passed to the detail screen. Picking a date rewrites the label, then
 * queryCheckInfo reloads the data. queryCheckInfo switches between loading, retry and content
 * states, and initCheckInfoView rebuilds the rows from the JSON result.
 */
package com.qualero.teacher.admin.checkinfo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.teacher.widget.TchSelectDateView;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.time.DatePickerDialog;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TchSchoolCheckInfoActivity extends WaitDialogActivity {

	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	private LinearLayout checkInfoLayout;
	private TchSelectDateView dateckTV;
	private DatePickerDialog datePickerDialog;
	/**
	 * These hold the date last chosen. mMonth is zero-based like Calendar.MONTH, so one is added
	 * only when the date is formatted.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_schoolcheckinfo);
		waitingLL = (LinearLayout) this.findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout)this.findViewById(R.id.showLayout);
		refreshTV = (TextView) this.findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) this.findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		// After a failed load, tapping the retry text runs the same query again with the date
		// still shown.
		refreshTV.setOnClickListener(new TextView.OnClickListener() {

			@Override
			public void onClick(View v) {
				queryCheckInfo();
			}
		});
		
		checkInfoLayout = (LinearLayout)this.findViewById(R.id.checkInfoLayout);
		dateckTV = (TchSelectDateView) this.findViewById(R.id.dateck);
		dateckTV.setTextColor(Color.parseColor("#a9a9a9"));
		dateckTV.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	// The picker is created once and reused, and each time it opens it is moved to the
            	// stored date. The chosen hour and minute are ignored.
            	if(datePickerDialog == null){
            		datePickerDialog = new DatePickerDialog(TchSchoolCheckInfoActivity.this, new DatePickerDialog.DateTimeChosenListener(){

						@Override
						public void onDateTimeChosen(int year, int month, int day, int hour, int min) {
							mYear = year;
			                mMonth = month;
			                mDay = day;
			                // Month and day are padded to two digits. For example, month index 2
			                // and day 7 format as "-03-07".
			                dateckTV.setText(new StringBuilder().append(mYear)
								    .append("-")
								    .append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1))
								    .append("-")
								    .append((mDay < 10) ? "0" + mDay : mDay));
			                queryCheckInfo();
						} 
					});
            	}
            	datePickerDialog.updateDateTime(mYear, mMonth, mDay, 4, 5);
				datePickerDialog.show();
            }
        });
		
		Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
        // The label must be set before the first queryCheckInfo call, because the query reads its
        // date from this text.
        dateckTV.setText(new StringBuilder().append(mYear)
		    .append("-")
		    .append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1))
		    .append("-")
		    .append((mDay < 10) ? "0" + mDay : mDay));
        
		queryCheckInfo();
	}

	private void queryCheckInfo() {
		// The content is hidden and the spinner is shown until the callback decides between
		// content and the retry text.
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);

		Map<String, String> paramsMap = ((ABDApplication) getApplication())
				.getJsonTokenMap();
		paramsMap.put("s", "querySchoolCheckStat");
		// The date is taken from the label text, not from mYear, mMonth and mDay.
		paramsMap.put("date", dateckTV.getText().toString());
		
		GKHttp http = new GKHttp(this);
		http.requestReJSONObjectAsync("http://203.0.113.10/app/teacher/teacher.app", false, 0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {// 后台返回值为空
							waitingPB.setVisibility(View.GONE);
							refreshTV.setVisibility(View.VISIBLE);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							waitingLL.setVisibility(View.GONE);
							try {
								initCheckInfoView(result);
								showLayout.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								waitingLL.setVisibility(View.VISIBLE);
								waitingPB.setVisibility(View.GONE);
								refreshTV.setVisibility(View.VISIBLE);
							}
						} else {
							waitingPB.setVisibility(View.GONE);
							refreshTV.setVisibility(View.VISIBLE);
						}
					}
				});
	}
	
	private void initCheckInfoView(JSONObject result) throws JSONException{
		// Clearing first stops each reload from adding rows below those of an earlier date.
		checkInfoLayout.removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		int studentTotal = result.getInt("studentTotal");
		int warnTotal = result.getInt("warnTotal");
		
		// The first row is always the whole-school total, built from studentTotal and warnTotal.
		LinearLayout linearLayout=(LinearLayout) layoutInflater.inflate(R.layout.t_schoolcheckinfo_item, null);  
       	TextView name = (TextView)linearLayout.findViewById(R.id.name);
       	name.setText("全校");
		TextView studentCount = (TextView)linearLayout.findViewById(R.id.studentCount);
		TextView warnCount = (TextView)linearLayout.findViewById(R.id.warnCount);
		studentCount.setText(new StringBuilder(String.valueOf(studentTotal)).append("人").toString());
		warnCount.setText("考勤异常："+warnTotal+"人");
		checkInfoLayout.addView(linearLayout);
		
		JSONArray ckInfos = result.getJSONArray("checkInfo");
		int l = ckInfos.length();
		for(int i=0;i<l;i++){
			JSONObject ckinfo = ckInfos.getJSONObject(i);
			linearLayout=(LinearLayout) layoutInflater.inflate(R.layout.t_schoolcheckinfo_item, null);  
			// Each entry must have "name", "sc", "wc" and "id"; the name and id are final so the
			// click listener can capture them.
			final String banjiName = ckinfo.getString("name");
			int banjiStudentCount = ckinfo.getInt("sc");
			int banjiWarnCount = ckinfo.getInt("wc");
			final String banjiId = ckinfo.getString("id");
	       	TextView banjiNameTV = (TextView)linearLayout.findViewById(R.id.name);
	       	banjiNameTV.setText(banjiName);
			TextView banjiStudentCountTV = (TextView)linearLayout.findViewById(R.id.studentCount);
			TextView banjiWarnCountTV = (TextView)linearLayout.findViewById(R.id.warnCount);
			banjiStudentCountTV.setText(new StringBuilder(String.valueOf(banjiStudentCount)).append("人").toString());
			banjiWarnCountTV.setText("考勤异常："+banjiWarnCount+"人");
			linearLayout.setOnClickListener(new View.OnClickListener() {  
	            @Override  
	            public void onClick(View v) {
	            	Intent intent = new Intent();
	            	intent.putExtra("banjiId", banjiId);
	            	intent.putExtra("banjiName", banjiName);
	            	// The date is read when the row is tapped, so the detail screen gets whatever
	            	// the label shows at that moment.
	            	intent.putExtra("date", dateckTV.getText().toString());
	            	intent.setClass(TchSchoolCheckInfoActivity.this, TchSchoolCheckInfoDetailActivity.class);
	            	startActivity(intent);
	            } 
			});
			checkInfoLayout.addView(linearLayout);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is passed to the hosting parent activity.
		this.getParent().onBackPressed();
	}
}
