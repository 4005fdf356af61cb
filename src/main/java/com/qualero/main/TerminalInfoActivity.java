/*
 * Shows a read-only product details screen. onCreate sets the header and back button, then
 * requests productinfo. On a successful response, initPage copies eight string fields from the
 * JSON into the matching TextViews.
 */
package com.qualero.main;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.GKHttp.AsyncCallBack;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于卫士
 */
public class TerminalInfoActivity extends WaitDialogActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terminalinfo);
		
		//设置Title
		((TextView) this.findViewById(R.id.headtitle)).setText("关于卫士");
		//添加后退按钮监听
		ImageView headback = (ImageView) this.findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		getProductInfo(); //获取产品信息
	}
	
	/**
	 * 获取产品信息
	 */
	private void getProductInfo() {
		Map<String, String> paramsMap = ((ABDApplication)this.getApplication()).getJsonTokenMap();
		paramsMap.put("s", "productinfo");
		paramsMap.put("j", "j");
		GKHttp gkHttp = new GKHttp(this);
	    gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 0, paramsMap, new AsyncCallBack<JSONObject>() {
				@Override
				public void onHttpReturn(JSONObject result) {
					// Unlike the binding screen, a null or failed response shows no toast, and the
					// fields keep whatever the layout gives them.
					if (result!=null) {
						if (HttpReturnJsonUtil.isSuccess(result)) {
							try {
								initPage(result);
							} catch (Exception e) {}
						}
					}
				}
			});
	}

	/**
	 * getString throws if a key is absent. The exception reaches the caller's empty catch, so
	 * fields set before that key keep their new text and later ones stay unchanged.
	 */
	private void initPage(JSONObject result) throws JSONException {
		((TextView)findViewById(R.id.cpxh)).setText(result.getString("cpxh"));
		((TextView)findViewById(R.id.jqch)).setText(result.getString("jqch"));
		((TextView)findViewById(R.id.jhzh)).setText(result.getString("jhzh"));
		((TextView)findViewById(R.id.zcsj)).setText(result.getString("zcsj"));
		((TextView)findViewById(R.id.dwlx)).setText(result.getString("dwlx"));
		((TextView)findViewById(R.id.jxs)).setText(result.getString("jxs"));
		((TextView)findViewById(R.id.xzdq)).setText(result.getString("xzdq"));
		((TextView)findViewById(R.id.rjbb)).setText(result.getString("rjbb"));
	}
}
