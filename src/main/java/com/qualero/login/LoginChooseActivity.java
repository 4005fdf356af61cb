/*
 * Lets the user pick parent or teacher login and opens CommonLoginActivity with the matching
 * "isteacher" value, passing the stored User on and finishing itself. It also shows an update
 * dialog from the "versioninfo" extra and needs two back presses within 2000 ms to exit.
 */
package com.qualero.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.qualero.GKUpdate;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.db.User;

import org.json.JSONObject;

public class LoginChooseActivity extends WaitDialogActivity{
	private User user;//数据库中数据
	private long exitTime=0;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        versionCheck();
        setContentView(R.layout.loginchoose);
		// Passed on unchanged to the login screen, which may receive null.
		user=(User)getIntent().getSerializableExtra("user");
        findViewById(R.id.userP).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(LoginChooseActivity.this, CommonLoginActivity.class);
				i.putExtra("user", user);
				// 0 selects the parent login; the teacher button sends 1.
				i.putExtra("isteacher", 0);
				startActivity(i);
				finish();
			}
		});
        findViewById(R.id.userT).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i=new Intent();
				i.setClass(LoginChooseActivity.this, CommonLoginActivity.class);
				i.putExtra("user", user);
				i.putExtra("isteacher", 1);
				startActivity(i);
				finish();
			}
		});
    }
    /**
     * 版本更新检测
     */
    private void versionCheck(){
    	String versionInfo=getIntent().getStringExtra("versioninfo");
        if(versionInfo!=null){
        	try{
        		new GKUpdate(this).showVersionUpdate(new JSONObject(versionInfo),false);
        	}catch(Exception e){}
        }
    }
    public void onBackPressed(){
    	// Presses more than 2000 ms apart only show the toast; a second press inside that window
    	// exits.
    	if(System.currentTimeMillis()-exitTime>2000){
    		showShortToast("再按一次退出"+getResources().getString(R.string.title_name));
        	exitTime=System.currentTimeMillis();
    	}else{
    		super.onBackPressed();
    	}
    }
}
