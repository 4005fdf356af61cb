package com.qualero.main;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.GKHttp.AsyncCallBack;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.TDAlertDialog;

import java.util.Map;

import org.json.JSONObject;

public class RemoteControlActivity extends WaitDialogActivity{

	private LinearLayout rc1, rc2, rc3_1, rc3_2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remotecontrol);
		
		((TextView)findViewById(R.id.headtitle)).setText("远程遥控");
		ImageView headback = (ImageView)findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		rc1 = (LinearLayout)findViewById(R.id.rc1);
		rc2 = (LinearLayout)findViewById(R.id.rc2);
		rc3_1 = (LinearLayout)findViewById(R.id.rc3_1);
		rc3_1.setVisibility(View.GONE);
		rc3_2 = (LinearLayout)findViewById(R.id.rc3_2);
		
		rc1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				final TDAlertDialog dlg = new TDAlertDialog(RemoteControlActivity.this, 
						"确认要执行远程休眠吗？");
				dlg.setSubmitListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						act("sleep");
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("远程休眠");
				dlg.show();
			}
		});
		
		rc2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				final TDAlertDialog dlg = new TDAlertDialog(RemoteControlActivity.this, 
						"确认要执行远程唤醒吗？");
				dlg.setSubmitListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						act("wakeup");
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("远程唤醒");
				dlg.show();
			}
		});
		
		rc3_1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				final TDAlertDialog dlg = new TDAlertDialog(RemoteControlActivity.this, 
						"确认要执行远程聆听（家长一）吗？");
				dlg.setSubmitListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						act("callback1");
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("远程聆听（家长一）");
				dlg.show();
			}
		});
		
		rc3_2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				final TDAlertDialog dlg = new TDAlertDialog(RemoteControlActivity.this, 
						"确认要执行远程聆听2吗？");
				dlg.setSubmitListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						act("callback2");
						dlg.dismiss();
					}
				});
				dlg.setTitleTxt("远程聆听2");
				dlg.show();
			}
		});
	}
	
	
	private void act(String act){
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap();
		paramsMap.put("s", "doremote");
		paramsMap.put("j", "j");
		paramsMap.put("act", act);
		new GKHttp(RemoteControlActivity.this).requestReJSONObjectAsync(
				"http://203.0.113.29/app/parent/parent.app", false, 1, paramsMap, 
				new AsyncCallBack<JSONObject>(){
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result == null){
					showShortToast(R.string.toast_http_fail2);	
				}else if(HttpReturnJsonUtil.isSuccess(result)){
					showShortToast("指令已发出");
				}else if(HttpReturnJsonUtil.getErrorCode(result) == 1){
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}else{
					showShortToast("指令发送失败");
				}
			}
		});
	}
}
