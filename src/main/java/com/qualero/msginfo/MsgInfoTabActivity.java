/*
 * Hosts two tabs, received and sent messages, as embedded child activities. When the application
 * has no student selected, it shows a message view instead of any tabs. Activity results reaching
 * this host are forwarded to whichever child is current through TabOnActivityResultListener. The
 * back key is passed up to the enclosing parent activity.
 */
package com.qualero.msginfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.R;
import com.qualero.app.WaitDialogTabActivity;

import java.io.Serializable;

public class MsgInfoTabActivity  extends WaitDialogTabActivity {
	private TabHost tabHost;
	
	/**
	 * Extends Serializable so an implementation can travel as the "listener" Intent extra. Each
	 * tab activity must implement it to receive forwarded results.
	 */
	public interface TabOnActivityResultListener extends Serializable {
		public void onTabActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msginfotabex1);
		initTab();
	}
	
	// 初始化标签组件
	private void initTab() {
		tabHost = getTabHost();
		
		// An empty student id means no student is chosen. In that case no tabs are created and
		// only the noStudentText view is visible.
		if("".equals(((ABDApplication)this.getApplication()).getStudentId())){//未选择学生
			tabHost.setVisibility(View.GONE);
			findViewById(R.id.noStudentText).setVisibility(View.VISIBLE);
		}else{
			tabHost.setVisibility(View.VISIBLE);
			findViewById(R.id.noStudentText).setVisibility(View.GONE);
			// Existing tabs are cleared first, so the two tabs are always at indexes 0 and 1.
			tabHost.clearAllTabs();
			
			Intent intent;
			TabHost.TabSpec spec;
	
			intent = new Intent(this, MsgReceiveInfoActivity.class);
			// The "listener" extra from this activity's own Intent is handed on to the
			// received-messages tab only.
			intent.putExtra("listener", getIntent().getSerializableExtra("listener"));
			
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			TextView indicator = (TextView) layoutInflater.inflate(R.layout.tabheader, null);
			indicator.setText("收到信息");
			spec = tabHost.newTabSpec("receive").setIndicator(indicator).setContent(intent);
			tabHost.addTab(spec);
			
			intent = new Intent(this, MsgSendInfoActivity.class);
			indicator = (TextView) layoutInflater.inflate(R.layout.tabheader, null);
			indicator.setText("已发信息");
			spec = tabHost.newTabSpec("send").setIndicator(indicator).setContent(intent);
			tabHost.addTab(spec);
			
			//默认初始化的Activity
			tabHost.setCurrentTab(0);
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
				@Override
				public void onTabChanged(String tabId) {
					
				}
			});
		}
	}
	
	/**
	 * The cast requires the current tab's activity to implement TabOnActivityResultListener; a
	 * child that doesn't causes a ClassCastException here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		((TabOnActivityResultListener)getLocalActivityManager().getCurrentActivity()).onTabActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// Back is delegated to getParent, so this activity is expected to run embedded inside
		// another activity.
		getParent().onBackPressed();
	}
}
