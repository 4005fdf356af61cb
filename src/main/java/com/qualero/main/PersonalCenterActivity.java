/*
 * Shows the personal center tab inside MaipuMainActivity's tab host, with rows for terminal
 * management, switching child or terminal, switching login, changing the password, about, and
 * exit. Actions that affect the main screen go through the MainTabListener received as the
 * "listener" extra, and back and exit go to the parent tab activity. A RESULT_CODE_VERIFY_LOGIN
 * result from the terminal binding screen triggers the listener's login verification, which
 * rebuilds the main screen.
 */
package com.qualero.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.jpush.android.api.JPushInterface;

import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.db.User;
import com.qualero.db.UserDB;
import com.qualero.login.CommonLoginActivity;
import com.qualero.login.PasswdModifyActivity;

public class PersonalCenterActivity extends WaitDialogActivity {

	private LinearLayout glhz, qhhz, qhdl, xgmm, gywm;
	private Button tcxt;
	private ImageView headPic;
	/**
	 * The terminal binding screen returns this result code to ask for a login refresh; its request
	 * code 1 is not checked.
	 */
	public static int RESULT_CODE_VERIFY_LOGIN = 11;
	private MaipuMainActivity.MainTabListener mainTabListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personalcenter);

		// Must be present, because the click handlers and onActivityResult call it with no null
		// check.
		mainTabListener = (MaipuMainActivity.MainTabListener) getIntent().getSerializableExtra("listener");
		headPic = (ImageView) findViewById(R.id.headpic);
		if (getIntent().getBooleanExtra("isstudent", false)) {
			headPic.setImageResource(R.drawable.headpic1);
		} else {
			headPic.setImageResource(R.drawable.headpic_default);
		}
		glhz = (LinearLayout) findViewById(R.id.glhz);
		qhhz = (LinearLayout) findViewById(R.id.qhhz);
		qhdl = (LinearLayout) findViewById(R.id.qhdl);

		xgmm = (LinearLayout) findViewById(R.id.xgmm);
		tcxt = (Button) findViewById(R.id.tcxt);
		gywm = (LinearLayout) findViewById(R.id.gywm);

		glhz.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(PersonalCenterActivity.this, TerminalBindActivity.class);
				startActivityForResult(i, 1);
			}
		});
		qhhz.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mainTabListener.changeSelect();
			}
		});
		qhdl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(PersonalCenterActivity.this, CommonLoginActivity.class);
				i.putExtra("isteacher", 0);
				try {
					UserDB userDB = new UserDB(PersonalCenterActivity.this);
					User user = userDB.select();
					if (user != null) {
						// Switching login clears the stored token and the remember-password flag,
						// then passes the user on to the login screen.
						userDB.update(user.getId(), user.getCode(), null, 0, user.getLastLatLng(), user.getIsTeacher());
						i.putExtra("user", user);
					}
				} catch (Exception e) {
				}
				// The push alias is set to "logout" before the login screen opens.
				JPushInterface.setAliasAndTags(PersonalCenterActivity.this, "logout", null);
				startActivity(i);
				// getParent is the tab host activity, so finishing it closes every tab.
				getParent().finish();
			}
		});

		xgmm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(PersonalCenterActivity.this, PasswdModifyActivity.class);
				try {
					UserDB userDB = new UserDB(PersonalCenterActivity.this);
					User user = userDB.select();
					if (user != null) {
						i.putExtra("usercode", user.getCode());
					}
				} catch (Exception e) {
				}
				startActivity(i);
			}
		});

		tcxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitSystem();
			}
		});
		gywm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(PersonalCenterActivity.this, AboutUsActivity.class);
				startActivity(i);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_CODE_VERIFY_LOGIN == resultCode) {
			mainTabListener.verifyLogin();
		}
	}

	@Override
	public void onBackPressed() {
		// Back goes to the main activity so that its press-twice-to-exit rule applies here too.
		getParent().onBackPressed();
	}

	private void exitSystem() {
		getParent().finish();
		System.exit(0);
	}

}
