/*
 * Shows a pop-up where the user picks one of the last seven days and a begin and end hour, next to
 * a per-day count for each of those days. The constructor inflates the layout and wires the
 * buttons, then initDate builds the seven day rows and hour pickers and calls initTrackCount.
 * initTrackCount first fills the counts from a per-terminal local cache, then asks the server for
 * fresh counts if the cache is more than five minutes old, and writes the answer back to the
 * cache. The caller sets a submit listener and reads the selections through the getters.
 */
package com.qualero.widget;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.ActivityAlert;
import com.qualero.db.TrackCount;
import com.qualero.db.TrackCountDB;
import com.qualero.util.DateUtil;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.time.HourTimePickerDialog;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackTimeDialog extends PopDialog{
	private TextView time1Txt;
	private TextView time2Txt;
	/**
	 * Check-mark images, one per day row; index 0 is today and index i is i days ago, matching the
	 * times array built in initDate.
	 */
	private ImageView[] ckImageViews;
	
    protected Activity context;
    /**
     * Count labels in the same day order as ckImageViews, so index 0 shows today's count.
     */
    private TextView[] countTxtViews;
    /**
     * Millisecond time of the last server query, loaded from the cache row; it stays 0 when there
     * is no cached row, which always forces a server request.
     */
    private long trackCountQueryTime=0;
	
	private int selectedBeginTime;
	private int selectedEndTime;	
	private String selectedDate;
	private String terminalId;
	private TextView submitB;

	public TrackTimeDialog(Activity context,String terminalId,String date,int beginTime,int endTime){
		this.context=context;
		this.selectedDate=date;
		this.selectedBeginTime=beginTime;
		this.selectedEndTime=endTime;
		this.terminalId=terminalId;
		
		// 获取LayoutInflater对象
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 由layout文件创建一个View对象
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.tracktimeview, null);
		this.setView(view);
		
		// Must be filled before initDate runs, because initDate calls initTrackCount, which writes
		// into these labels through showTrackCount.
		countTxtViews=new TextView[]{(TextView) view.findViewById(R.id.d1Txt),
				(TextView) view.findViewById(R.id.d2Txt),
				(TextView) view.findViewById(R.id.d3Txt),
				(TextView) view.findViewById(R.id.d4Txt),
				(TextView) view.findViewById(R.id.d5Txt),
				(TextView) view.findViewById(R.id.d6Txt),
				(TextView) view.findViewById(R.id.d7Txt)};
		initDate(view);	
		TextView cancelB = (TextView) view.findViewById(R.id.cancel);	
		cancelB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TrackTimeDialog.this.dismiss();
			}
		});
		submitB=(TextView) view.findViewById(R.id.submit);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // Back closes the dialog; the volume keys step the music stream by one and return false so
        // the event is not consumed.
        view.setOnKeyListener(new android.view.View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			    if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN){
			    	TrackTimeDialog.this.dismiss();
			    }
			    else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
			    	AudioManager mAudioManager = (AudioManager)TrackTimeDialog.this.context.getSystemService(Context.AUDIO_SERVICE);
			    	int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume-1, AudioManager.FLAG_SHOW_UI);
			        return false;
			    }
			    else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
			    	AudioManager mAudioManager = (AudioManager)TrackTimeDialog.this.context.getSystemService(Context.AUDIO_SERVICE);
			    	int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume+1, AudioManager.FLAG_SHOW_UI);
			        return false;
			    }
				return false;
			}
		});		
	}
	/**
	 * times[0] is today and times[6] is six days ago. The cached row holds the date it was saved
	 * on and a comma-separated list of seven counts, today's count first.
	 */
	private void initTrackCount(String[] times){
		String endTime=times[0];
		String beginTime=null;
		String[] dbCounts=null;
		try {
			TrackCountDB trackCountDB=new TrackCountDB(context);
			TrackCount trackCount=trackCountDB.select(terminalId);
			if(trackCount!=null){
				// The timestamp is taken from the row even when its date is outside the last seven
				// days.
				trackCountQueryTime=trackCount.getTime();
				String dbDate=trackCount.getDate();
				dbCounts=trackCount.getWeekCount().split(",");
				for(int i=0;i<7;i++)
				{
					if(dbDate.equals(times[i])){
						beginTime=times[i];
						String[] counts=new String[7];
						// Shifts the cached counts by the days that have passed since they were
						// saved; a row saved two days ago (i=2) gives counts[2]=dbCounts[0] up to
						// counts[6]=dbCounts[4], while counts[0] and counts[1] stay null and show
						// "0".
						for(int j=i;j<7;j++){
							counts[j]=dbCounts[j-i];
						}
						showTrackCount(counts);
						
						break;
					}
				}
			}			
		} catch (Exception e) {
		}
		// With no usable cache the query covers the full seven days, from times[6] to today.
		if(beginTime==null){
			beginTime=times[6];
		}
		
		final long nowTime=System.currentTimeMillis();
		// Five minutes is 300000 ms; a younger cache is shown as it is and no request is sent.
		if(nowTime-trackCountQueryTime>1000*60*5){
			final String[] dbCountsS=dbCounts;
			Map<String, String> paramsMap=((ABDApplication)context.getApplication()).getJsonTokenMap();
			paramsMap.put("s","trackcount");	
			// The range runs from the start of beginTime's day to the end of today, so only days
			// newer than the cache date are requested.
			paramsMap.put("beginTime", beginTime+" 00:00:00");
			paramsMap.put("endTime", endTime+" 23:59:59");
			new GKHttp((ActivityAlert)context).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app",false,0,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
				public void onHttpReturn(JSONObject result) {
					if(result!=null){							
						if(HttpReturnJsonUtil.isSuccess(result)){
							try {
								JSONArray ja=result.getJSONArray("trackcounts");
								int len=ja.length();
								// Only the first seven entries are used because there are only
								// seven count labels.
								if(len>7){
									len=7;
								}
								if(len>0){
									String[] newCounts=new String[len];
									String newDbCounts="";
									for(int i=0;i<len;i++){
										String ct=ja.getJSONObject(i).getString("count");
										newCounts[i]=ct;
										if(i!=0){
											newDbCounts+=",";
										}
										newDbCounts+=ct;
									}
									showTrackCount(newCounts);
									
									// Pads the stored list to seven values using entries from the
									// earlier cached list, starting at its index 1.
									if(len<7){
										for(int j=0;j<7-len;j++){
											newDbCounts+=","+dbCountsS[j+1];
										}
									}
									
									trackCountQueryTime=nowTime;
									TrackCountDB trackCountDB=new TrackCountDB(context);
									TrackCount trackCount=trackCountDB.select(terminalId);
									if(trackCount==null){
										// The row is saved with today's date, so the next opening
										// finds it at times[i] where i is the number of days
										// since.
										trackCountDB.insert(terminalId, endTime, nowTime, newDbCounts);
									}
									else{
										trackCountDB.update(trackCount.getId(), endTime, nowTime, newDbCounts);
									}
								}
							} catch (Exception e1) {
							}
						}
					}
				}
			});
		}
	}
	/**
	 * Writes counts[i] into label i and shows "0" for null entries; the array must have at most
	 * seven elements.
	 */
	private void showTrackCount(String[] counts)
	{
		int l=counts.length;
		for (int i=0;i<l;i++){
			countTxtViews[i].setText(counts[i]==null?"0":counts[i]);
		}
	}
	private void initDate(LinearLayout view){
		// Weekday characters indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to
		// index 0.
		char[] ch=new char[] { '日', '一', '二', '三', '四', '五', '六'};
		ckImageViews=new ImageView[]{(ImageView) view.findViewById(R.id.ck1),
				(ImageView) view.findViewById(R.id.ck2),
				(ImageView) view.findViewById(R.id.ck3),
				(ImageView) view.findViewById(R.id.ck4),
				(ImageView) view.findViewById(R.id.ck5),
				(ImageView) view.findViewById(R.id.ck6),
				(ImageView) view.findViewById(R.id.ck7)};
		int[] dateTxtId=new int[]{R.id.date1txt,R.id.date2txt,R.id.date3txt,R.id.date4txt,R.id.date5txt,R.id.date6txt,R.id.date7txt};
		int[] dateLayoutId=new int[]{R.id.date1,R.id.date2,R.id.date3,R.id.date4,R.id.date5,R.id.date6,R.id.date7};
		String[] times=new String[7];
		for(int i=0;i<7;i++){
			final int k=i;
			Calendar c=Calendar.getInstance();
			// Calendar is lenient by default, so going back past day 1 rolls into the previous
			// year; for example, January 2 minus 3 days gives December 30.
			c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR)-i);
			final String checkedDate=DateUtil.formatDateToStr(c.getTime());
			times[i]=checkedDate;
			// Marks the row whose date equals the date passed in; if none of the seven dates
			// matches, no row is checked at first.
			if(checkedDate.equals(selectedDate)){
				onDateClick(k);
			}
			view.findViewById(dateLayoutId[i]).setOnClickListener(new View.OnClickListener() {					
				public void onClick(View arg0) {
					onDateClick(k);
					selectedDate=checkedDate;
				}
			});			
			// MONTH is zero-based, hence the +1; a Wednesday gives DAY_OF_WEEK 4 and therefore
			// ch[3].
			String dateS=(c.get(Calendar.MONTH)+1)+"月"+c.get(Calendar.DAY_OF_MONTH)+"日，星期"+ ch[c.get(Calendar.DAY_OF_WEEK)-1];
			TextView dateTxt=(TextView) view.findViewById(dateTxtId[i]);
			dateTxt.setText(dateS);			
		}
		time1Txt=(TextView) view.findViewById(R.id.time1txt);
		time2Txt=(TextView) view.findViewById(R.id.time2txt);
		view.findViewById(R.id.time1).setOnClickListener(new View.OnClickListener() {					
			public void onClick(View arg0) {
				HourTimePickerDialog dateTimePickerDialog = new HourTimePickerDialog(context,
						new HourTimePickerDialog.DateTimeChosenListener() {
							public void onDateTimeChosen(int year, int month, int day,
									int hour, int minute) {
							    // Only the picked hour is kept; the other values passed back by
							    // the picker are ignored.
							    selectedBeginTime = hour;
							    time1Txt.setText(selectedBeginTime+"点");
							}
				});
				dateTimePickerDialog.updateDateTime(1, 2, 3,
						selectedBeginTime, 5);				
	            dateTimePickerDialog.show();
			}
		});
		view.findViewById(R.id.time2).setOnClickListener(new View.OnClickListener() {					
			public void onClick(View arg0) {
				HourTimePickerDialog dateTimePickerDialog = new HourTimePickerDialog(context,
						new HourTimePickerDialog.DateTimeChosenListener() {
							public void onDateTimeChosen(int year, int month, int day,
									int hour, int minute) {
								selectedEndTime = hour;
							    time2Txt.setText(selectedEndTime+"点");
							}
				});
				dateTimePickerDialog.updateDateTime(1, 2, 3,
						selectedEndTime, 5);				
	            dateTimePickerDialog.show();
			}
		});	
		time1Txt.setText(selectedBeginTime+"点");
		time2Txt.setText(selectedEndTime+"点");
		
		// Runs only after both the day rows and the hour labels are set up, and loads the counts
		// for the seven dates in times.
		initTrackCount(times);
	}
	private void onDateClick(int index){
		// Hides every check mark and then shows one, so at most one row is marked.
		for(ImageView ck:ckImageViews){
			ck.setVisibility(View.INVISIBLE);
		}
		ckImageViews[index].setVisibility(View.VISIBLE);
	}
	/**
	 * The dialog does not close itself on submit; the listener reads the getters and decides
	 * whether to dismiss.
	 */
	public void setSubmitListener(View.OnClickListener listener){
		submitB.setOnClickListener(listener);
	}
	public String getSelectedDate(){
		return selectedDate;
	}
	public int getSelectedBeginTime(){
		return selectedBeginTime;
	}
	public int getSelectedEndTime(){
		return selectedEndTime;
	}
	
	public void show(){
		super.show(context);
	}
}
