/*
 * Lets a user write a homework message and send it to one or more recipients. Recipients are kept
 * twice, in step: as ids in toIds and as tappable chips in msgto. The chips start from the
 * launching intent's toid and toname extras and grow with results from the chooser screen. Tapping
 * a chip removes it from both places unless it is the last one. On submit, sendMsg checks the text
 * and recipients, joins the ids with commas and posts them with the token map; a success reply
 * clears the field and closes the screen.
 */
package com.qualero.msgsendzuoye;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.msgsend.MsgSendToChooseActivity;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.WordWrapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MsgZuoyeSendActivity extends WaitDialogActivity
{
	private EditText msgcontent;


	private ImageView add;

	private WordWrapView msgto;
	/**
	 * Recipient ids in the order added. The list is kept in step with the chips in msgto, so the
	 * chip-count check in the remove listeners also keeps this list from becoming empty.
	 */
	private List<String> toIds = new ArrayList<String>();

	/**
	 * Result code the chooser must return for onActivityResult to read its ids; the request code
	 * passed to startActivityForResult is not checked.
	 */
	public static int RESULT_CODE_CHOOSE = 31;

	/**
	 * Sent as msgtype, and also decides the prefix of the message text in sendMsg; both branches
	 * of onCreate set it to 2001.
	 */
	private String selectedMsgType = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msgsendzuoye);
		
		LinearLayout mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
		// A touch on the background hides the soft keyboard; returning false leaves the touch
		// unconsumed, so normal handling still runs.
		mainlayout.setOnTouchListener(new LinearLayout.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		

		// Same keyboard dismissal on the scroll area; because the touch is not consumed, scrolling
		// still works.
		ScrollView scrolllayout = (ScrollView) findViewById(R.id.scrolllayout);
		scrolllayout.setOnTouchListener(new ScrollView.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});

		((TextView) findViewById(R.id.headtitle)).setText(R.string.title_name);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);

		headback.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				MsgZuoyeSendActivity.this.onBackPressed();
			}
		});

		((TextView) findViewById(R.id.headtitle2)).setText("新信息");

		final String toId = getIntent().getStringExtra("toid");
		msgto = (WordWrapView) findViewById(R.id.msgto);
		// A non-empty toid extra preselects one recipient, whose chip label comes from toname.
		// Without it the screen starts with no recipient, and sendMsg refuses to send until one is
		// chosen.
		if (toId != null && toId.length() > 0)
		{
			String toName = getIntent().getStringExtra("toname");
			selectedMsgType = "2001";
			toIds.add(toId);
			final TextView textview = (TextView) LayoutInflater.from(this).inflate(R.layout.msgsendto_item, null);
			textview.setText(toName);
			textview.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Refuses to drop the last chip so at least one recipient stays;
					// remove(Object) takes out the matching id string.
					if (msgto.getChildCount() <= 1)
					{
						showShortToast("至少保留一个收信人");
						return;
					}
					toIds.remove(toId);
					msgto.removeView(textview);
				}
			});
			msgto.addView(textview);

		}
		else
		{
			selectedMsgType = "2001";
		}

		msgcontent = (EditText) findViewById(R.id.msgcontent);

		add = (ImageView) findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.setClass(MsgZuoyeSendActivity.this, MsgSendToChooseActivity.class);
				// The chooser's reply arrives in onActivityResult.
				startActivityForResult(i, 1);
			}
		});

		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				sendMsg();
			}
		});
	}

	private void sendMsg()
	{
		// Text that is empty or only whitespace is rejected before recipients are checked, so each
		// tap shows at most one toast.
		String msgcontentS = msgcontent.getText().toString().trim();
		if (msgcontentS.length() < 1)
		{
			showShortToast("请输入发送内容");
		}
		else
		{
			if (toIds.size() < 1)
			{
				showShortToast("请选择收信人");
			}
			else
			{
				Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap();
				paramsMap.put("s", "sendMsg");

				String paramToId = "";
				// Joins the ids with commas and no trailing separator, e.g. ["3","8"] gives "3,8".
				for (String toId : toIds)
				{
					if (paramToId.length() > 0)
					{
						paramToId = paramToId + ",";
					}
					paramToId = paramToId + toId;
				}
				paramsMap.put("teachers", paramToId);
				paramsMap.put("msgtype", selectedMsgType);
				// With msgtype 2001, 2001 / 1000 is 2, which is above 0, so the text gets the 回复
				// prefix before 作业：. A type below 1000 would give no prefix.
				paramsMap.put("msg", ((Integer.valueOf(selectedMsgType) / 1000) > 0 ? "回复" : "") + "作业：" + msgcontentS);

				GKHttp gkHttp = new GKHttp(this);
				gkHttp.requestReJSONObjectAsync("http://203.0.113.10/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>()
				{
					@Override
					public void onHttpReturn(JSONObject result)
					{
						// A null result is treated as a network failure. Otherwise the server's
						// success flag decides between closing the screen and showing its error
						// text.
						if (result == null)
						{
							showShortToast(R.string.toast_http_fail2);
						}
						else
						{
							if (HttpReturnJsonUtil.isSuccess(result))
							{
								showShortToast("信息发送成功");
								msgcontent.setText("");
								finish();
							}
							else
							{
								showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
							}
						}
					}
				});

			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each chosen entry has the form id-name and is split at the first hyphen, so "7-ab-c"
		// gives id "7" and name "ab-c". An id already present is skipped, so no duplicate chips
		// appear.
		if (RESULT_CODE_CHOOSE == resultCode)
		{
			LayoutInflater layoutInflater = LayoutInflater.from(MsgZuoyeSendActivity.this);
			ArrayList<String> choseToIds = data.getStringArrayListExtra("ids");
			for (String choseToId : choseToIds)
			{

				// An entry without a hyphen gives index -1, and substring(0, -1) then throws.
				int index = choseToId.indexOf("-");
				final String id = choseToId.substring(0, index);
				final String name = choseToId.substring(index + 1);
				if (!toIds.contains(id))
				{
					toIds.add(id);
					final TextView textview = (TextView) layoutInflater.inflate(R.layout.msgsendto_item, null);
					textview.setText(name);
					textview.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (msgto.getChildCount() <= 1)
							{
								showShortToast("至少保留一个收信人");
								return;
							}
							toIds.remove(id);
							msgto.removeView(textview);
						}
					});
					msgto.addView(textview);
				}
			}
		}
	}

}
