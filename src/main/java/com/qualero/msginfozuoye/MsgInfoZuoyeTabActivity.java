/*
 * Hosts a TabHost with one "receive" tab that runs MsgZuoyeReceiveInfoActivity inside this screen.
 * Activity results arriving here are passed on to whichever tab activity is current, through the
 * TabOnActivityResultListener interface.
 */
package com.qualero.msginfozuoye;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualero.R;
import com.qualero.app.WaitDialogTabActivity;
import com.qualero.main.MenuActivity;

import java.io.Serializable;

public class MsgInfoZuoyeTabActivity extends WaitDialogTabActivity {

	private TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msginfotab);
		// The result is set up front, so the caller receives RESULT_CODE_FINISH_ZUOYE however this
		// screen is closed.
		setResult(MenuActivity.RESULT_CODE_FINISH_ZUOYE);

		((TextView) findViewById(R.id.headtitle)).setText("作业");
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		initTab();

	}

	private void initTab() {
		tabHost = getTabHost();
		// Clearing first keeps a repeated call from adding the tab twice.
		tabHost.clearAllTabs();

		Intent intent;
		TextView tv;
		TabHost.TabSpec spec;

		intent = new Intent(this, MsgZuoyeReceiveInfoActivity.class);
		// The tabheader layout's root must be a TextView for this cast; it is inflated with no
		// parent and used as the tab indicator.
		tv = (TextView) LayoutInflater.from(this).inflate(R.layout.tabheader,
				null);
		tv.setText("收到作业");
		spec = tabHost.newTabSpec("receive").setIndicator(tv).setContent(intent);
		tabHost.addTab(spec);

		// Index 0 is the only tab added above.
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
			}
		});

	}

	// 在子Activity返回时调用
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		((TabOnActivityResultListener) getLocalActivityManager().getCurrentActivity())
				.onTabActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each tab's activity must implement this. onActivityResult casts the current tab's activity to
	 * it, so any other activity there throws ClassCastException.
	 */
	public interface TabOnActivityResultListener extends Serializable {
		/**
		 * Receives requestCode, resultCode and data exactly as the host received them.
		 */
		void onTabActivityResult(int requestCode, int resultCode, Intent data);
	}

}
