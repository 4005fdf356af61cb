/*
 * Shows a message list fetched from the server once, in onCreate. getMsg posts the request, and on
 * a successful reply initPage builds one row per entry of the "acts" array into msgLayout. When
 * the array is empty, a single centered placeholder line is shown instead. Network failures and
 * server errors show a toast. JSON or parsing errors are silently dropped.
 */
package com.qualero.main;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TerminalSyncMsgActivity extends WaitDialogActivity {

	private LinearLayout msgLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terminalsyncmsg);
		
		TextView headTitle=(TextView) findViewById(R.id.headtitle);
		headTitle.setText("信息中心");
		
		ImageView headBack=(ImageView) findViewById(R.id.headback);
		headBack.setVisibility(View.VISIBLE);
		// The header back icon behaves exactly like the system back key.
		headBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		msgLayout=(LinearLayout) findViewById(R.id.msgLayout);
		// Rows appear only when the async callback arrives; until then msgLayout stays as the
		// layout defines it.
		getMsg();
		
	}
	
	private void getMsg(){
		Map<String, String> paramsMap = ((ABDApplication)this.getApplication()).getJsonTokenMap();
		paramsMap.put("s", "terminalsyncmsg");
		paramsMap.put("j", "j");
		new GKHttp(this).requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result == null){
					showShortToast(R.string.toast_http_fail2);
				}else{
					if(HttpReturnJsonUtil.isSuccess(result)){
						// Any exception thrown while building rows is swallowed with no toast.
						// Rows added before the failing entry stay visible, and later entries are
						// skipped.
						try {
							initPage(result);
						} catch (Exception e) {
						}
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
		});
	}

	private void initPage(JSONObject result) throws JSONException {
		LayoutInflater layoutInflater=LayoutInflater.from(this);
		JSONArray acts=result.getJSONArray("acts");
		int l=acts.length();
		// Zero entries add one placeholder TextView and return, so the loop never runs on an empty
		// list.
		if(l==0){
			TextView tv=new TextView(this);
			tv.setText("无消息记录");
			tv.setTextColor(Color.BLACK);
			tv.setTextSize(20);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setPadding(0, 30, 0, 30);
			msgLayout.addView(tv);
			return;
		}
		for(int i=0;i<l;i++){
			JSONObject act=acts.getJSONObject(i);
			// Each row is inflated without a parent and appended to msgLayout in array order at
			// the end of the iteration.
			LinearLayout itemView=(LinearLayout)layoutInflater.inflate(R.layout.terminalsyncmsg_item, null);
			String actType=act.getString("actType");
			// actType "1" to "7" selects the matching icon; any other value keeps whatever icon
			// the item layout defines.
			if("1".equals(actType)){
				((ImageView)itemView.findViewById(R.id.icon)).setImageResource(R.drawable.synctype1);
			}else if("2".equals(actType)){
				((ImageView)itemView.findViewById(R.id.icon)).setImageResource(R.drawable.synctype2);
			}else if("3".equals(actType)){
				((ImageView)itemView.findViewById(R.id.icon)).setImageResource(R.drawable.synctype3);
			}else if("4".equals(actType)){
				((ImageView)itemView.findViewById(R.id.icon)).setImageResource(R.drawable.synctype4);
			}else if("5".equals(actType)){
				((ImageView)itemView.findViewById(R.id.icon)).setImageResource(R.drawable.synctype5);
			}else if("6".equals(actType)){
				((ImageView)itemView.findViewById(R.id.icon)).setImageResource(R.drawable.synctype6);
			}else if("7".equals(actType)){
				((ImageView)itemView.findViewById(R.id.icon)).setImageResource(R.drawable.synctype7);
			}
			((TextView)itemView.findViewById(R.id.title)).setText(act.getString("actName"));
			((TextView)itemView.findViewById(R.id.info)).setText(act.getString("actTime").substring(11, 16)+ " " +act.getString("actMsg"));
			// The info text just set uses characters 11 to 15 of actTime. For a value shaped
			// "yyyy-MM-dd HH:mm:ss" that gives "HH:mm". A shorter string throws and ends building
			// at the catch in getMsg.
			msgLayout.addView(itemView);
		}
	}
}
