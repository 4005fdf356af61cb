/*
 * First step of the password reset. It collects a phone number and starts ForgetStep2Activity for
 * a result. When step two returns CommonLoginActivity.RESULT_CODE_FINISH_ACTIVITY, this screen
 * passes the same code to its own caller and closes, so the chain of screens unwinds.
 */
package com.qualero.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.qualero.R;
import com.qualero.app.WaitDialogActivity;

public class ForgetStep1Activity extends WaitDialogActivity{
	private EditText phoneET;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_step1);
        findViewById(R.id.mainlayout).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){//隐藏软键盘
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				// Returning false leaves the touch unconsumed, so the views under it still receive
				// it.
				return false;
			}
		});
		((TextView)findViewById(R.id.headtitle)).setText("忘记密码");
		phoneET=(EditText)findViewById(R.id.phone);
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The text is trimmed, so a phone field holding only spaces counts as empty.
				String phone=phoneET.getText().toString().trim();
				if(phone.length()<1){//手机号
					showShortToast("请输入手机号码");
					return ;
				}
				Intent i=new Intent();
				i.setClass(ForgetStep1Activity.this, ForgetStep2Activity.class);
				i.putExtra("phone", phone);
				// onActivityResult checks for request code 1.
				startActivityForResult(i, 1);
			}
		});
    }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other outcome, such as backing out of step two, leaves this screen open for another
		// try.
		if(requestCode==1&&resultCode==CommonLoginActivity.RESULT_CODE_FINISH_ACTIVITY){//重置成功，登录页也关闭
			setResult(resultCode);
			finish();
		}
	}
}
