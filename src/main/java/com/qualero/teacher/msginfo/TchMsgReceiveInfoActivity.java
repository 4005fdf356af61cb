/*
 * Shows a teacher's received messages in a pull-to-refresh list and keeps that list current. The
 * first page loads on create. Pulling down fetches messages newer than the top row, pulling up
 * fetches older ones below the bottom row, and a background thread polls for newer ones whenever
 * newMsgTime is set. Every list request uses s=moreRecMsg with a signed "last" time: zero asks for
 * the newest page, a positive value for messages older than that time, and a negative value for
 * messages newer than its absolute value. All list changes go through the synchronized add and
 * remove methods, and the adapter renders straight from msgList.
 */
package com.qualero.teacher.msginfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogChildActivity;
import com.qualero.constant.StringConstant;
import com.qualero.teacher.widget.TchMsgPressPopMenu;
import com.qualero.util.DateUtil;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.XListView;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TchMsgReceiveInfoActivity extends WaitDialogChildActivity implements XListView.IXListViewListener, TchMsgInfoTabActivity.TabOnActivityResultListener{
	protected XListView mListView;
	protected MsgAdapter adapter;
	private TchMsgPressPopMenu menu;
	/**
	 * A synchronized list because the poller thread reads the head while the UI thread changes it.
	 * Rows are kept newest first, so index 0 holds the largest time.
	 */
	protected List<JSONObject> msgList = Collections.synchronizedList(new ArrayList<JSONObject>());
	private LinearLayout waitingLL;
	private TextView refreshTV;
	private ProgressBar waitingPB; 
	/**
	 * Result code the detail screen returns after a delete; onTabActivityResult then drops the
	 * matching row.
	 */
	public static int RESULT_CODE_DELETE = 0x29;
	private ABDApplication app;
	private Thread thread;
	/**
	 * Page size. A reply shorter than this means no older messages remain, which turns pull-up
	 * loading off.
	 */
	public static final int ONE_PAGE_COUNT = 10;
	/**
	 * Set in onDestroy to end the poller loop.
	 */
	private volatile boolean finish = false;
	/**
	 * Becomes true only after the first page parses, so the poller never runs against an unloaded
	 * list.
	 */
	private volatile boolean hasInit = false;
	/**
	 * True from a successful poll until the UI thread has merged its result, so the poller does
	 * not fetch again in between.
	 */
	private volatile boolean newBackMsgGet = false;
	/**
	 * Millisecond time of a newer message. The poller fetches only while this is non-null, and
	 * clears it once a poll returns no messages.
	 */
	public volatile Long newMsgTime;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_msginfo);
		app = (ABDApplication) getApplication();
		// Static handle through which other code can reach this activity; it is cleared in
		// onDestroy.
		ABDApplication.tchMsgReceiveInfoActivity = this;
		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryDataFirstTime();
			}
		});
		mListView = (XListView) findViewById(R.id.xListView);
		adapter = new MsgAdapter();
		mListView.setAdapter(adapter);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		queryDataFirstTime();
		// Each pass of the poller either sleeps one second or fetches messages newer than the top
		// row. After a successful fetch it loops again at once, and the time check below makes it
		// sleep once the list has caught up.
		thread = new Thread(new Runnable(){
			@Override
			public void run() {
				while(!finish){ // 界面关闭后结束
					if(!newBackMsgGet){
						if(newMsgTime!=null && hasInit){
							long fromTime = 0L;
							if(msgList.size()>0){
								try{
									fromTime = 0L - msgList.get(0).getLong("time");
									// nothing newer than the first listed message yet
									if(newMsgTime/1000L<=(0L-fromTime/1000L)){
										try{Thread.sleep(1000L);}catch(Exception e){}
										continue;
									}
								}catch(Exception e){
									try{Thread.sleep(1000L);}catch(Exception e1){}
									continue;
								}
							}
							Map<String,String> paramsMap = app.getJsonTokenMap();
					        paramsMap.put("s", "moreRecMsg");
					        // A negative value asks for messages newer than the top row; with an
					        // empty list it stays 0, which requests the newest page.
					        paramsMap.put("last",String.valueOf(fromTime));
					        paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
							GKHttp gkHttp = new GKHttp(TchMsgReceiveInfoActivity.this);
							// A blocking post, which is allowed because this runs on the poller
							// thread.
							final JSONObject result = gkHttp.postReJSONObject("http://203.0.113.29/app/teacher/teacher.app", paramsMap);
							if(result!=null){
								if(HttpReturnJsonUtil.isSuccess(result)){
									newBackMsgGet = true;
									runOnUiThread(new Runnable(){
										@Override
										public void run() {
											try{
												JSONArray msgs = result.getJSONArray("msgs");
												// An empty reply means nothing newer exists, so
												// polling stops until newMsgTime is set again.
												if(msgs.length()==0){
													newMsgTime = null;
												}
												addNewListViewValues(msgs);
											}catch(Exception e){}
											// Reset even when parsing failed, so the poller never
											// stays blocked.
											newBackMsgGet = false;
										}
									});								
								}
							}
							if(result==null || !HttpReturnJsonUtil.isSuccess(result)) try{Thread.sleep(1000L);}catch(Exception e){} // 取失败：隔一秒再取
						}else{
							try{Thread.sleep(1000L);}catch(Exception e){}
						}
						// Lets the loop end right after a request instead of starting another
						// pass.
						if(finish){
							break;
						}
					}
				}
			}
		});
		thread.start();
	}
	@Override
	public void onRefresh() {
		int size = msgList.size();
		long fromTime = 0L;
		if(size>0){
			try{
				fromTime = 0L - msgList.get(0).getLong("time");
			}catch(Exception e){}
		}
		queryData(fromTime);
	}
	@Override
	public void onLoadMore() {
		int size = msgList.size();
		long fromTime = 0L;
		if(size>0){
			try{
				fromTime = msgList.get(size-1).getLong("time");
			}catch(Exception e){}
		}
		queryData(fromTime);	
	}
	/**
	 * Prepends messages newer than the current top row and skips any at or before it, so repeats
	 * from polling or refresh are never duplicated. Inserting at index 0 reverses the reply, so
	 * the reply is read backwards when the list is empty (a newest-first page) and in order
	 * otherwise. Example: an empty list with reply [30,20,10] inserts 10, then 20, then 30, giving
	 * [30,20,10]; a list [10] with reply [20,30] gives [30,20,10].
	 */
	protected synchronized void addNewListViewValues(JSONArray msgs) throws JSONException{
		long localFirstTime = 0L;
		if(msgList.size()>0){
			localFirstTime = msgList.get(0).getLong("time");
		}
		int l = msgs.length();
		boolean newestFirst = msgList.size()==0; // 空列表的轮询取的是最新一页（新→旧）
		for(int i=0;i<l;i++){
			JSONObject jo = msgs.getJSONObject(newestFirst ? l-1-i : i);
			if(localFirstTime<jo.getLong("time")){
				msgList.add(0,jo);
			}
		}
		adapter.notifyDataSetChanged();
	}
	/**
	 * Appends a page in reply order and turns pull-up loading on only when the page was full.
	 */
	protected synchronized void addMoreListViewValues(JSONArray msgs) throws JSONException{
		if(msgs.length()<ONE_PAGE_COUNT){
			mListView.setPullLoadEnable(false);
		}else{
			mListView.setPullLoadEnable(true);
		}
		int l = msgs.length();
		for(int i=0;i<l;i++){
			JSONObject jo = msgs.getJSONObject(i);
			msgList.add(jo);
		}
		adapter.notifyDataSetChanged();
	}
	/**
	 * Removes the first row whose msgid matches. Stopping there also keeps the cached size l from
	 * running past the shortened list. An unknown id leaves the list unchanged.
	 */
	protected synchronized void removeListViewValue(String msgid) throws JSONException{
		int l = msgList.size();
		for(int i=0;i<l;i++){
			if(msgid.equals(msgList.get(i).getString("msgid"))){
				msgList.remove(i);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
	/**
	 * Ends both pull animations and stamps the refresh time; it is called after every list
	 * request, whatever the outcome.
	 */
	protected void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime(DateUtil.formatTimestampToStr1(new Timestamp(System.currentTimeMillis())));
	}
	/**
	 * Loads the newest page behind the full-screen spinner. The list is cleared only on success,
	 * so a failure keeps the old rows and shows the tap-to-retry text. hasInit is set only if the
	 * reply parsed.
	 */
	private void queryDataFirstTime(){
		showWaiting();
		Map<String,String> paramsMap = app.getJsonTokenMap();
        paramsMap.put("s", "moreRecMsg");
        paramsMap.put("last","0");
        paramsMap.put("nuc","1");
        paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.29/app/teacher/teacher.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result==null){
					showWaitingFail();
				}else{
					if(HttpReturnJsonUtil.isSuccess(result)){
						msgList.clear();
						showWaitingSuccess();
						try{
							JSONArray msgs = result.getJSONArray("msgs");
							@SuppressWarnings("unused")
							int unreadC = result.getInt("unreadc");
							addMoreListViewValues(msgs);
							hasInit = true;
						}catch(Exception e){}
					}else{
						showWaitingFail();
					}
				}
				onLoad();
			}
		});
	}
	/**
	 * Serves both pull directions: a non-negative fromTime appends the reply and a negative one
	 * prepends it. Failures show a toast and leave the list as it is.
	 */
	private void queryData(final long fromTime){
		Map<String,String> paramsMap = app.getJsonTokenMap();
        paramsMap.put("s", "moreRecMsg");
        paramsMap.put("last",String.valueOf(fromTime));
        paramsMap.put("count", String.valueOf(ONE_PAGE_COUNT));
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.29/app/teacher/teacher.app", false, 0, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result==null){
					showShortToast(R.string.toast_http_fail2);
				}else{
					if(HttpReturnJsonUtil.isSuccess(result)){
						try{
							JSONArray msgs = result.getJSONArray("msgs");
							if(fromTime>=0L){
								addMoreListViewValues(msgs);
							}else{
								addNewListViewValues(msgs);
							}
						}catch(Exception e){}
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
				onLoad();
			}
		});
	}
	/**
	 * Deletes one received message on the server and removes its row only after the server
	 * confirms.
	 */
	private void deleteMsg(final String msgId){
		Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap();
        paramsMap.put("s", "delRecMsg");
        paramsMap.put("msgids", msgId);
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.29/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result==null){
					showShortToast(R.string.toast_http_fail2);
				}else{
					if(HttpReturnJsonUtil.isSuccess(result)){
						try{
							removeListViewValue(msgId);
						}catch(Exception e){}
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}
	 /**
	  * Spinner only: hides the list and the retry text.
	  */
	 protected void showWaiting(){
	 		mListView.setVisibility(View.GONE);
	 		refreshTV.setVisibility(View.GONE);
	 		waitingPB.setVisibility(View.VISIBLE);
	 		waitingLL.setVisibility(View.VISIBLE);
	 	}	 
	 	/**
	 	 * Shows the retry text in place of the spinner; tapping it runs the first load again.
	 	 */
	 	protected void showWaitingFail(){
	 		mListView.setVisibility(View.GONE);
	 		waitingPB.setVisibility(View.GONE);
	 		refreshTV.setVisibility(View.VISIBLE);
	 		waitingLL.setVisibility(View.VISIBLE);
	 	}	 
	 	/**
	 	 * Shows the list and hides the whole waiting area.
	 	 */
	 	protected void showWaitingSuccess(){
	 		refreshTV.setVisibility(View.GONE);
	 		waitingPB.setVisibility(View.GONE);
	 		waitingLL.setVisibility(View.GONE);
	 		mListView.setVisibility(View.VISIBLE);
	 	}
	 	
		@Override
		public void onTabActivityResult(int requestCode, int resultCode,Intent data) {
			if(RESULT_CODE_DELETE==resultCode){
				String msgid = data.getStringExtra("msgid");
				//刷新数据
				try{
					removeListViewValue(msgid);
				}catch(Exception e){}
			}
		}
		@Override
		protected void onDestroy() {
			// The poller sees this flag only after its current sleep or request finishes.
			finish = true;
			ABDApplication.tchMsgReceiveInfoActivity = null;
			super.onDestroy();
		}
	 	@Override
		public void onBackPressed() {
	 		// Back is handled by the parent tab activity.
	 		getParent().onBackPressed();
		}
	 	
	/**
	 * Renders rows straight from msgList; getItem and getItemId are not used for lookup.
	 */
	protected class MsgAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return msgList.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final JSONObject msg = msgList.get(position);
			LayoutInflater layoutInflater = LayoutInflater.from(TchMsgReceiveInfoActivity.this);
			// A new row view is inflated on every call; convertView is not reused.
			final LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.t_msginfo_item, null);
			try{
				final String nameS = msg.getString("name");
	        	final String msgidS = msg.getString("msgid");
	        	final String timeS = msg.getString("time");
	        	final String contentS = msg.getString("content");
	        	final String studentidS = msg.getString("studentid");
	        	((TextView) itemView.findViewById(R.id.name)).setText(nameS);
	        	((TextView) itemView.findViewById(R.id.time)).setText(msg.getString("timeshow"));
	        	((TextView) itemView.findViewById(R.id.msg)).setText(contentS);
	        	final int isRead = msg.getInt("isread");
	        	final int msgType = msg.getInt("msgtype");
	        	// msgtype holds the sender kind in the thousands and the message kind below them:
	        	// 2003 gives a sender kind of 2 and a message kind of 3.
	        	int realType = msgType%1000;
	        	int msgFromType = msgType/1000;
	        	final int imageRes;
	        	final int imageResU;
	        	if(msgFromType==StringConstant.MSG_FROM_TYPE_TEACHER){
	        		imageRes = StringConstant.getTeacherMsgInfoIcon(realType);
	        		imageResU = StringConstant.getTeacherMsgInfoIconU(realType);
	        	}else{
	        		imageRes = StringConstant.getParentMsgInfoIcon(realType);
	        		imageResU = StringConstant.getParentMsgInfoIconU(realType);
	        	}
	        	final ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
	        	// An isread value of 1 shows the read icon and any other value the unread one. The
	        	// tag keeps the bound read state for the click handler.
	        	icon.setImageResource(isRead==1?imageRes:imageResU);
	        	itemView.setTag(isRead);
				itemView.setOnClickListener(new View.OnClickListener(){
	            	@Override
					public void onClick(View v) {
	            		// Marks the row read both on screen and in its JSON, so later rebinds also
	            		// show it as read.
	            		icon.setImageResource(imageRes);
	            		//设置已读
	            		try{	
		            		msg.put("isread", 1);
	            		}catch(Exception e){}
	                	Intent i = new Intent();
	                	i.putExtra("name", nameS);
	                	i.putExtra("msgid", msgidS);
	                	i.putExtra("time", timeS);
	                	i.putExtra("content", contentS);
	                	i.putExtra("msgtype", msgType);
	                	// Passes the read state from before this click, so the detail screen sends
	                	// its read request only on a first open. Setting the tag to 1 makes later
	                	// clicks pass 1.
	                	int isRead = (Integer) v.getTag();
	                	i.putExtra("isread", isRead);
	                	v.setTag(1);//点击完后，isRead设为1
	                	i.putExtra("studentid", studentidS);
	    				i.setClass(TchMsgReceiveInfoActivity.this, TchMsgReceiveInfoDetailActivity.class);
						// Started through the parent so that the result reaches
						// onTabActivityResult.
						getParent().startActivityForResult(i, 1);
					}
				});
				itemView.setOnLongClickListener(new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						// The popup menu is built once and reused. Each show hands it this row's
						// msgid, and option "1" deletes the id the menu reports back.
						if(menu==null){
							List<String[]> msgTypeList = new ArrayList<String[]>();
							msgTypeList.add(new String[]{"1", "删除该信息"});
							menu = new TchMsgPressPopMenu(getParent(), new TchMsgPressPopMenu.OnDataSelectListener() {
								@Override
								public void onDataSelect(String[] selectedData, String msgId) {
									if("1".equals(selectedData[0])){
										deleteMsg(msgId);
									}
								}}, msgTypeList);
						}
						menu.show(msgidS);
						return true;
					}
				});
			}catch(Exception e){}
			return itemView;
		}
	}
}
