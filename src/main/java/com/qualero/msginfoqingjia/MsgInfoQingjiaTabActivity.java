/*
 * Runs a two-tab screen in which each tab hosts its own child activity, under a header with a back
 * button and a button that opens the new-message screen. onCreate sets up the header and then
 * builds the tabs in initTab. When an activity that a child started through this parent returns a
 * result, onActivityResult hands it to whichever child is on screen, and that child must implement
 * TabOnActivityResultListener.
 */
package com.qualero.msginfoqingjia;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualero.R;
import com.qualero.app.WaitDialogTabActivity;
import com.qualero.main.MenuActivity;
import com.qualero.msgsendqingjia.MsgQingjiaSendActivity;

import java.io.Serializable;

public class MsgInfoQingjiaTabActivity extends WaitDialogTabActivity{

	private TabHost tabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.msginfotab);
		
		// This is set before anything else so that the caller receives this result code however
		// this screen finishes.
		setResult(MenuActivity.RESULT_CODE_FINISH_QINGJIA);
		
		TextView title = (TextView) findViewById(R.id.headtitle);
		title.setText("请假");
		
		//标题返回按钮
		ImageView back = (ImageView) findViewById(R.id.headback);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Child tabs also forward their back presses to this activity, so back is always
				// handled at this level.
				onBackPressed();
			}
		});
	
		Button exist = (Button) findViewById(R.id.headexist);
		exist.setBackgroundResource(R.drawable.newmsgbutton_o);
		exist.setVisibility(View.VISIBLE);
		exist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(MsgInfoQingjiaTabActivity.this, MsgQingjiaSendActivity.class);
				startActivity(intent);
			}
		});

		initTab();
	}
	
	private void initTab() {
		//获取TabHost通过getTabHost方法
		tabHost = getTabHost();
		//清除所有tab
		tabHost.clearAllTabs();
		
		//设置tabSpec对象，再通过addTab设置到TabHost中
		//获取intent对象
		Intent intent = new Intent(this, MsgQingjiaSendInfoActivity.class);

		//实例化一个LayoutInflater对象
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		//设置名称
		TextView tv = (TextView) layoutInflater.inflate(R.layout.tabheader, null);
		tv.setText("请假");
		//得到一个tabspec对象，再将返回的TextView对象传递给setIndicator方法
		TabHost.TabSpec spec = tabHost.newTabSpec("send").setIndicator(tv).setContent(intent);
		//最后，调用TabHost的addTab方法
		tabHost.addTab(spec);
		
		//获取intent对象
		Intent intent1 = new Intent(this, MsgQingjiaReceiveInfoActivity.class);
		//设置名称
		TextView tv1 = (TextView) layoutInflater.inflate(R.layout.tabheader, null);
		tv1.setText("老师回复");
		//得到一个tabspec对象，再将返回的TextView对象传递给setIndicator方法
		spec = tabHost.newTabSpec("receive").setIndicator(tv1).setContent(intent1);
		//最后，调用TabHost的addTab方法
		tabHost.addTab(spec);

		//设置默认是first开启
		tabHost.setCurrentTab(0);
		//设置TabHost状态改变的监听器
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The cast fails if the visible child does not implement the interface. Children start
		// detail screens with getParent().startActivityForResult, so their results arrive here and
		// not in the child.
		TabOnActivityResultListener listener = (TabOnActivityResultListener) getLocalActivityManager().getCurrentActivity();
		listener.onTabActivityResult(requestCode, resultCode, data);
	}
	
	public interface TabOnActivityResultListener extends Serializable{
		public void onTabActivityResult(int requestCode, int resultCode, Intent data);
	}
	
}
