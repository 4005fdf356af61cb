/*
 * Lets a parent manage child devices: bind a device to the logged-in account, link a device or an
 * attendance card to each child, and undo any of these. Every action sends a request with a
 * different "s" value to the same endpoint. On success, initPage rebuilds the whole page from the
 * returned JSON, so each response must carry the same "student" and "terminal" arrays as the first
 * terminalinfo fetch. The three container layouts are the shared state that initPage empties and
 * refills, and their per-row buttons call back into the request methods. Device changes also set a
 * result code so the calling screen refreshes.
 */
package com.qualero.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.GKHttp.AsyncCallBack;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.TerminalBindListBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定儿童机
 */
public class TerminalBindActivity extends WaitDialogActivity {
	private ImageView tAdd;
	private EditText terminalLoginNameET;
	private EditText terminalLoginPasswdET;
	private Button tsubmitB;

	/**
	 * These three containers hold only the rows that the latest initPage call inflated; each call
	 * removes every previous row first.
	 */
	private LinearLayout btLayout;
	private LinearLayout bstLayout;
	private LinearLayout bsrLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terminalbind);
		
		//点击整个页面，隐藏软键盘
		findViewById(R.id.scrolllayout).setOnTouchListener(new OnTouchListener() {				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				// Returning false lets the touch go on to the scroll view and its children, so
				// hiding the keyboard does not swallow scrolls or taps.
				return false;
			}
		});
			
		//设置Title
		((TextView) this.findViewById(R.id.headtitle)).setText("管理孩子");
		//添加后退按钮监听
		ImageView headback = (ImageView) this.findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		terminalLoginNameET = (EditText) findViewById(R.id.terminalLoginName);
		terminalLoginPasswdET = (EditText) findViewById(R.id.terminalLoginPasswd);
		tAdd = (ImageView) findViewById(R.id.tAdd);
		//添加儿童机按钮
		tAdd.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				// The add form stays visible until a later initPage call sets it back to GONE.
				findViewById(R.id.tAddLayout).setVisibility(View.VISIBLE);
			}
		});
		tsubmitB = (Button) findViewById(R.id.tsave);
		
		btLayout = (LinearLayout) findViewById(R.id.btLayout); //已经绑定的儿童机显示的layout
		bstLayout = (LinearLayout) findViewById(R.id.bstLayout); //绑定儿童机到学生的layout
		bsrLayout = (LinearLayout) findViewById(R.id.bsrLayout); //绑定考勤卡到学生的layout

		tsubmitB.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				// The account name is trimmed, so an all-space name counts as empty. The password
				// is sent exactly as typed, including any spaces.
				String loginName = terminalLoginNameET.getText().toString().trim();
				if (loginName.length()<1) {
					showShortToast("请输入儿童机登录账号");
				} else {
					String loginPasswd = terminalLoginPasswdET.getText().toString();
					if (loginPasswd.length()<1) {
						showShortToast("请输入儿童机密码");
					} else {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						terminalBind(loginName, loginPasswd);
					}
				}
			}
		});
		
		// The page lists are filled only when this request succeeds; a null or failed response
		// only shows a toast.
		getTerminalInfo(); //获得儿童机信息
	}
	
	/**
	 * 绑定儿童机到当前登录的家长ID
	 */
	private void terminalBind(String loginName, String loginPasswd) {
		// Each request starts from the application's token map and adds "s" to pick the server
		// action, plus that action's own fields.
		Map<String, String> paramsMap = ((ABDApplication)this.getApplication()).getJsonTokenMap();
		paramsMap.put("s", "terminalbind");
		paramsMap.put("j", "j");
		paramsMap.put("loginName", loginName);
		paramsMap.put("loginPasswd", loginPasswd);
		GKHttp gkHttp = new GKHttp(this);
	    gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>() {
				@Override
				public void onHttpReturn(JSONObject result) {
					if (result==null) {
						showShortToast(R.string.toast_http_fail2);
					} else {
						if (HttpReturnJsonUtil.isSuccess(result)) {
							showShortToast("儿童机添加成功");
							//设置个人信息页面需要刷新
					    	TerminalBindActivity.this.setResult(PersonalCenterActivity.RESULT_CODE_VERIFY_LOGIN);
							// If "student" or "terminal" is missing, initPage throws before
							// clearing anything and the old lists stay on screen; the exception is
							// dropped here.
							try {
								initPage(result); //绑定成功后初始化界面
							} catch (Exception e) {}
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				}
			});
	}
	
	/**
	 * 解除绑定儿童机
	 */
	private void terminalUnBind(final String phoneId) {
		Map<String, String> paramsMap = ((ABDApplication)this.getApplication()).getJsonTokenMap();
		paramsMap.put("s", "terminalunbind");
		paramsMap.put("j", "j");
		paramsMap.put("phoneId", phoneId);
		GKHttp gkHttp = new GKHttp(this);
	    gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>() {
				@Override
				public void onHttpReturn(JSONObject result) {
					if (result==null) {
						showShortToast(R.string.toast_http_fail2);
					} else {
						if (HttpReturnJsonUtil.isSuccess(result)) {
							showShortToast("儿童机删除成功");
							//设置个人信息页面需要刷新
					    	TerminalBindActivity.this.setResult(PersonalCenterActivity.RESULT_CODE_VERIFY_LOGIN);
							try {
								initPage(result); //解除成功后初始化界面
							} catch (Exception e) {}
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				}
			});
	}
	
	/**
	 * 绑定儿童机到当前学生
	 * @param studentId
	 * @param parentsTerminalId
	 */
	private void stBind(final String studentId, String parentsTerminalId) {
		Map<String, String> paramsMap = ((ABDApplication)this.getApplication()).getJsonTokenMap();
		paramsMap.put("s", "stbind");
		paramsMap.put("j", "j");
		paramsMap.put("studentId", studentId);
		paramsMap.put("parentsTerminalId", parentsTerminalId);
		GKHttp gkHttp = new GKHttp(this);
	    gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>() {
				@Override
				public void onHttpReturn(JSONObject result) {
					if (result==null) {
						showShortToast(R.string.toast_http_fail2);
					} else {
						if (HttpReturnJsonUtil.isSuccess(result)) {
							showShortToast("孩子儿童机关系绑定成功");
							//设置个人信息页面需要刷新
					    	TerminalBindActivity.this.setResult(PersonalCenterActivity.RESULT_CODE_VERIFY_LOGIN);
							try {
								initPage(result); //绑定成功后初始化界面
							} catch (Exception e) {}
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				}
			});
	}
	
	/**
	 * 解除学生与儿童机的关系
	 * @param studentId
	 */
	private void stUnBind(final String studentId) {
		Map<String, String> paramsMap = ((ABDApplication)this.getApplication()).getJsonTokenMap();
		paramsMap.put("s", "stunbind");
		paramsMap.put("j", "j");
		paramsMap.put("studentId", studentId);
		GKHttp gkHttp = new GKHttp(this);
	    gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>() {
				@Override
				public void onHttpReturn(JSONObject result) {
					if (result==null) {
						showShortToast(R.string.toast_http_fail2);
					} else {
						if (HttpReturnJsonUtil.isSuccess(result)) {
							showShortToast("孩子儿童机关系解除成功");
							//设置个人信息页面需要刷新
					    	TerminalBindActivity.this.setResult(PersonalCenterActivity.RESULT_CODE_VERIFY_LOGIN);
							try {
								initPage(result); //解除成功后初始化界面
							} catch (Exception e) {}
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				}
			});
	}
	
	/**
	 * 绑定学生到考勤卡
	 * @param studentId
	 * @param rfidId
	 */
	private void srBind(final String studentId, String rfidId) {
		Map<String, String> paramsMap = ((ABDApplication)this.getApplication()).getJsonTokenMap();
		paramsMap.put("s", "srbind");
		paramsMap.put("j", "j");
		paramsMap.put("studentId", studentId);
		paramsMap.put("rfidId", rfidId);
		GKHttp gkHttp = new GKHttp(this);
	    gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>() {
				@Override
				public void onHttpReturn(JSONObject result) {
					if (result==null) {
						showShortToast(R.string.toast_http_fail2);
					} else {
						// Card changes, unlike device changes, do not set the activity result, so
						// the calling screen is not asked to refresh after them.
						if (HttpReturnJsonUtil.isSuccess(result)) {
							showShortToast("孩子考勤卡关系绑定成功");
							try {
								initPage(result); //绑定成功后初始化界面
							} catch (Exception e) {}
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				}
			});
	}
	
	/**
	 * 解除学生与考勤卡的关系
	 * @param studentId
	 */
	private void srUnBind(final String studentId) {
		Map<String, String> paramsMap = ((ABDApplication)this.getApplication()).getJsonTokenMap();
		paramsMap.put("s", "srunbind");
		paramsMap.put("j", "j");
		paramsMap.put("studentId", studentId);
		GKHttp gkHttp = new GKHttp(this);
	    gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>() {
				@Override
				public void onHttpReturn(JSONObject result) {
					if (result==null) {
						showShortToast(R.string.toast_http_fail2);
					} else {
						// On success, the refreshed page shows this child again with an empty card
						// input row.
						if (HttpReturnJsonUtil.isSuccess(result)) {
							showShortToast("孩子考勤卡关系解除成功");
							try {
								initPage(result); //解除成功后初始化界面
							} catch (Exception e) {}
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				}
			});
	}
	
	/**
	 * 查看当前登录用户已绑定的儿童机信息
	 */
	private void getTerminalInfo() {
		Map<String, String> paramsMap = ((ABDApplication)this.getApplication()).getJsonTokenMap();
		paramsMap.put("s", "terminalinfo");
		paramsMap.put("j", "j");
		GKHttp gkHttp = new GKHttp(this);
	    // Handled like the action requests, but with no success toast and no result code, since
	    // nothing was changed.
	    gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 0, paramsMap, new AsyncCallBack<JSONObject>() {
				@Override
				public void onHttpReturn(JSONObject result) {
					if (result!=null) {
						if (HttpReturnJsonUtil.isSuccess(result)) {
							try {
								initPage(result);
							} catch (Exception e) {}
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					} else {
						showShortToast(R.string.toast_http_fail2);
					}
				}
			});
	}

	/**
	 * Redraws all three sections from a response. Child entries are walked first so that
	 * bindedTerminalId is complete before any dropdown gets its options. Each child gets one
	 * device row and one card row. A row is either a show row with an unbind button, or a bind row
	 * with a dropdown or a text input. Then one row is added per terminal entry.
	 */
	private void initPage(JSONObject result) throws JSONException {
		//已绑定的学生
		JSONArray stuJa = result.getJSONArray("student");
		//已绑定的儿童机
		JSONArray ptJa = result.getJSONArray("terminal");
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		//清空上一次显示的内容
		btLayout.removeAllViews();
		bstLayout.removeAllViews();
		bsrLayout.removeAllViews();
		//隐藏添加儿童机的表格
		findViewById(R.id.tAddLayout).setVisibility(View.GONE);
		terminalLoginNameET.setText("");
		terminalLoginPasswdET.setText("");
		
		List<String> bindedTerminalId = new ArrayList<String>(); //已绑定孩子的儿童机
		List<TerminalBindListBox> tbList = new ArrayList<TerminalBindListBox>(); //所有的儿童机绑定列表
		
		for (int i = 0, l = stuJa.length(); i < l; i++) {
			JSONObject stuJo = stuJa.getJSONObject(i);
			String terminalId = stuJo.getString("terminalId");
			String name = stuJo.getString("name");
			String rfidId = stuJo.getString("rfidId");
			//孩子ID
			final String stuId = stuJo.getString("id");
			// An empty terminalId string marks a child with no device. getString throws if the key
			// is absent, so every student entry must include it, even when empty.
			if (terminalId.length()>0) {
				//孩子和儿童机已经绑定
				LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.studentterminalshow_item, null);
				((TextView)itemView.findViewById(R.id.txt1)).setText(name);
				((TextView)itemView.findViewById(R.id.txt2)).setText(terminalId);
				itemView.findViewById(R.id.unbind).setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View v) {
						stUnBind(stuId);
					}
				});
				bstLayout.addView(itemView);
				
				bindedTerminalId.add(terminalId);
			} else {
				//孩子和儿童机尚未绑定
				LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.studentterminalbind_item, null);
				((TextView)itemView.findViewById(R.id.txt1)).setText(name);
				final TerminalBindListBox tbl = (TerminalBindListBox) itemView.findViewById(R.id.terminalChoose);
				tbl.setNullMsg("没有可以使用的儿童机，请先添加您孩子使用的儿童机");
				itemView.findViewById(R.id.bind).setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View v) {
						// A null or empty value means nothing is picked, or no free device was
						// offered.
						String selectedParentsTerminalId = tbl.getSelectedValue();
						if (selectedParentsTerminalId==null || selectedParentsTerminalId.length()<1) {
							showShortToast("请选择要使用的儿童机");
						} else {
							stBind(stuId, selectedParentsTerminalId);
						}
					}
				});
				
				bstLayout.addView(itemView);
				// The dropdown gets no options yet. Which devices are free is known only after
				// every child has been seen, so it is filled after the terminal loop.
				tbList.add(tbl);
			}

			// Same rule for cards: an empty rfidId shows a card-number input, otherwise the card
			// number with an unbind button.
			if (rfidId.length()>0) {
				//已经绑定的考勤卡
				LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.studentrfidshow_item, null);
				((TextView)itemView.findViewById(R.id.txt1)).setText(name);
				((TextView)itemView.findViewById(R.id.txt2)).setText(rfidId);
				itemView.findViewById(R.id.unbind).setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View v) {
						srUnBind(stuId);
					}
				});
				bsrLayout.addView(itemView);
			} else {
				LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.studentrfidbind_item, null);
				((TextView)itemView.findViewById(R.id.txt1)).setText(name);
				final EditText rfidET = (EditText) itemView.findViewById(R.id.rfidId);
				itemView.findViewById(R.id.bind).setOnClickListener(new OnClickListener() {				
					@Override
					public void onClick(View v) {
						// The card number is trimmed, so an all-space entry is rejected rather
						// than sent.
						String rfidV = rfidET.getText().toString().trim();
						if (rfidV.length()<1) {
							showShortToast("请输入要绑定的考勤卡号");
						} else {
							srBind(stuId, rfidV);
						}
					}
				});
				bsrLayout.addView(itemView);
			}
		}
		//设置绑定儿童机的内容
		List<String[]> terminalChooseList = new ArrayList<String[]>();
		for (int i = 0, l = ptJa.length(); i < l; i++) {
			JSONObject ptJo = ptJa.getJSONObject(i);
			String terminalId = ptJo.getString("terminalId");
			String softVersion = ptJo.getString("softVersion");
			//已经绑定成功的儿童机列表
			LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.terminalshow_item, null);
			((TextView)itemView.findViewById(R.id.txt1)).setText(terminalId);
			//儿童机ID
			final String ptId = ptJo.getString("id");
			// Both ids are read from the same entry: phoneId feeds this row's unbind, while "id"
			// goes into the dropdown option.
			final String phoneId = ptJo.getString("phoneId");
			itemView.findViewById(R.id.unbind).setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					//解除绑定儿童机
					terminalUnBind(phoneId);
				}
			});
			btLayout.addView(itemView);
			
			//没有和孩子绑定的儿童机要显示在下拉列表中
			if (!bindedTerminalId.contains(terminalId)) {
				// Each option holds terminalId, the terminal's id and softVersion, in that order.
				terminalChooseList.add(new String[]{terminalId, ptId, softVersion});
			}
		}
		//设置绑定儿童机下拉列表里的数据
		for (TerminalBindListBox tbox : tbList) {
			// Every unlinked child's dropdown gets the same free-device list, so one device is
			// offered to all of those children.
			tbox.setAdapterList(terminalChooseList);
		}
	}
}
