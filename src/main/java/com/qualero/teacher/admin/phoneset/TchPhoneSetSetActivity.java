/*
 * Lets a teacher create a phone-settings record for a chosen class, or edit an existing one, and
 * submit it to the server. onCreate wires every switch, time row and weekday row. In edit mode it
 * then calls initEdit to parse the stored JSON into those same fields, so both modes end in save()
 * reading one shared state. Switch states live in boolean fields mirrored by the
 * set_open/set_close images, and times live in the TextViews' text. Class-period times live in
 * schoolTimeRange, which SchoolTimeSetDialog receives by reference.
 */
package com.qualero.teacher.admin.phoneset;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.ABDApplication;
import com.qualero.GKHttp;
import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.teacher.widget.TchBanjiListBoxDialog;
import com.qualero.teacher.widget.TchContactSelectTextView;
import com.qualero.util.HttpReturnJsonUtil;
import com.qualero.widget.time.HourMinuteTimePickerDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 添加、编辑已有的学生的手机设置
 *
 */
public class TchPhoneSetSetActivity extends WaitDialogActivity {

	/**
	 * Created lazily in showSchoolTimeRangeDialog and reused for all seven weekday rows, so edits
	 * made through it land directly in schoolTimeRange.
	 */
	private SchoolTimeSetDialog schoolTimeSetDialog;
	/**
	 * Built on the first tap of banjiS and reused afterwards; it only exists in add mode.
	 */
	private TchBanjiListBoxDialog banjiDialog;
	
	private TextView banjiT;
	private TchContactSelectTextView banjiS;
	/**
	 * Id of the class a new setting targets, sent as toId in add mode only; it starts as the id of
	 * the first entry of the "banji" extra.
	 */
	private String selectedBanjiId;
	
	private ImageView autoTurnOnSwitch1;
	private TextView autoTurnOnTxt1;
	private LinearLayout autoTurnOnLL1;
	private ImageView autoTurnOffSwitch1;
	private TextView autoTurnOffTxt1;
	private LinearLayout autoTurnOffLL1;
	private ImageView autoTurnOnSwitch2;
	private TextView autoTurnOnTxt2;
	private LinearLayout autoTurnOnLL2;
	private ImageView autoTurnOffSwitch2;
	private TextView autoTurnOffTxt2;
	private LinearLayout autoTurnOffLL2;
	private ImageView studyForbiddenKeySwitch;
	/**
	 * One row per weekday, index 0 to 6, matching the weekDay value passed to
	 * showSchoolTimeRangeDialog.
	 */
	private LinearLayout[] schoolTimeRangeLLs;
	
	/**
	 * These flags are what save() sends; the switch images only reflect them, so every path that
	 * changes a flag must also reset its image.
	 */
	private boolean autoTurnOnSwitch1Open = false;
	private boolean autoTurnOffSwitch1Open = false;
	private boolean autoTurnOnSwitch2Open = false;
	private boolean autoTurnOffSwitch2Open = false;
	private boolean studyForbiddenKeySwitchOpen = false;
	/**
	 * Flat layout of 7 × 8 × 2 = 112 strings: slot k keeps its start at index 2k and its end at
	 * 2k+1, so slot 3 uses indices 6 and 7.
	 */
	private String[] schoolTimeRange = new String[7*8*2];
	{
		// Every entry defaults to "00:00", so a fresh add sends 56 "00:00-00:00" pairs rather than
		// nulls.
		for(int i = 0; i < 7*8*2; i++) {
			schoolTimeRange[i] = "00:00";
		}
	}
	
	/**
	 * Record id for edit mode, read from the "id" extra with -1 when absent; it is not used when
	 * adding.
	 */
	private int id;
	/**
	 * Set from the "isadd" extra, defaulting to add; it decides which class widget shows, whether
	 * initEdit runs, and which server action save() requests.
	 */
	private boolean isAdd = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_phoneset_set);
		isAdd = getIntent().getBooleanExtra("isadd", true);
		
		banjiS = (TchContactSelectTextView)findViewById(R.id.banjiS);
		banjiS.setSizeType(TchContactSelectTextView.SIZE_18);
		banjiT = (TextView)findViewById(R.id.banjiT);
		
		((TextView) findViewById(R.id.headtitle)).setText("学生管理");
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		autoTurnOnSwitch1 = (ImageView)findViewById(R.id.autoTurnOnSwitch1);
		autoTurnOnSwitch1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flip the flag first, then pick the image from the new value, so flag and image
				// stay in step.
				autoTurnOnSwitch1Open = ! autoTurnOnSwitch1Open;
				autoTurnOnSwitch1.setImageResource(autoTurnOnSwitch1Open?R.drawable.set_open:R.drawable.set_close);
			}
		});
		autoTurnOnTxt1 = (TextView)findViewById(R.id.autoTurnOnTxt1);
		autoTurnOnLL1 = (LinearLayout)findViewById(R.id.autoTurnOnLL1);
		autoTurnOnLL1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen time is zero-padded, so hour 7 and minute 5 give "07:05", the same
				// "HH:mm" form the preload below splits on ':'.
				HourMinuteTimePickerDialog dateTimePickerDialog=new HourMinuteTimePickerDialog(TchPhoneSetSetActivity.this, new HourMinuteTimePickerDialog.DateTimeChosenListener() {
					@Override
					public void onDateTimeChosen(int year, int month, int day, int hour, int minute) {
						autoTurnOnTxt1.setText((hour<10?"0"+hour:hour)+":"+(minute<10?"0"+minute:minute));
					}
				});
				//初始化时间
				String[] hm = autoTurnOnTxt1.getText().toString().split(":");
				// Preload the picker with the time currently shown; only the hour and minute taken
				// from the text matter here.
				dateTimePickerDialog.updateDateTime(1, 2, 3, Integer.valueOf(hm[0]), Integer.valueOf(hm[1]));
				dateTimePickerDialog.show();
			}
		});
		autoTurnOffSwitch1 = (ImageView)findViewById(R.id.autoTurnOffSwitch1);
		autoTurnOffSwitch1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoTurnOffSwitch1Open = ! autoTurnOffSwitch1Open;
				autoTurnOffSwitch1.setImageResource(autoTurnOffSwitch1Open?R.drawable.set_open:R.drawable.set_close);
			}
		});
		autoTurnOffTxt1 = (TextView)findViewById(R.id.autoTurnOffTxt1);
		autoTurnOffLL1 = (LinearLayout)findViewById(R.id.autoTurnOffLL1);
		autoTurnOffLL1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HourMinuteTimePickerDialog dateTimePickerDialog=new HourMinuteTimePickerDialog(TchPhoneSetSetActivity.this, new HourMinuteTimePickerDialog.DateTimeChosenListener() {
					@Override
					public void onDateTimeChosen(int year, int month, int day, int hour, int minute) {
						autoTurnOffTxt1.setText((hour<10?"0"+hour:hour)+":"+(minute<10?"0"+minute:minute));
					}
				});
				//初始化时间
				String[] hm = autoTurnOffTxt1.getText().toString().split(":");
				dateTimePickerDialog.updateDateTime(1, 2, 3, Integer.valueOf(hm[0]), Integer.valueOf(hm[1]));
				dateTimePickerDialog.show();
			}
		});
		// The second turn-on row and both turn-off rows repeat this pattern, each with its own
		// flag, text and picker.
		autoTurnOnSwitch2 = (ImageView)findViewById(R.id.autoTurnOnSwitch2);
		autoTurnOnSwitch2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoTurnOnSwitch2Open = ! autoTurnOnSwitch2Open;
				autoTurnOnSwitch2.setImageResource(autoTurnOnSwitch2Open?R.drawable.set_open:R.drawable.set_close);
			}
		});
		autoTurnOnTxt2 = (TextView)findViewById(R.id.autoTurnOnTxt2);
		autoTurnOnLL2 = (LinearLayout)findViewById(R.id.autoTurnOnLL2);
		autoTurnOnLL2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HourMinuteTimePickerDialog dateTimePickerDialog=new HourMinuteTimePickerDialog(TchPhoneSetSetActivity.this, new HourMinuteTimePickerDialog.DateTimeChosenListener() {
					@Override
					public void onDateTimeChosen(int year, int month, int day, int hour, int minute) {
						autoTurnOnTxt2.setText((hour<10?"0"+hour:hour)+":"+(minute<10?"0"+minute:minute));
					}
				});
				//初始化时间
				String[] hm = autoTurnOnTxt2.getText().toString().split(":");
				dateTimePickerDialog.updateDateTime(1, 2, 3, Integer.valueOf(hm[0]), Integer.valueOf(hm[1]));
				dateTimePickerDialog.show();
			}
		});
		autoTurnOffSwitch2 = (ImageView)findViewById(R.id.autoTurnOffSwitch2);
		autoTurnOffSwitch2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoTurnOffSwitch2Open = ! autoTurnOffSwitch2Open;
				autoTurnOffSwitch2.setImageResource(autoTurnOffSwitch2Open?R.drawable.set_open:R.drawable.set_close);
			}
		});
		autoTurnOffTxt2 = (TextView)findViewById(R.id.autoTurnOffTxt2);
		autoTurnOffLL2 = (LinearLayout)findViewById(R.id.autoTurnOffLL2);
		autoTurnOffLL2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HourMinuteTimePickerDialog dateTimePickerDialog=new HourMinuteTimePickerDialog(TchPhoneSetSetActivity.this, new HourMinuteTimePickerDialog.DateTimeChosenListener() {
					@Override
					public void onDateTimeChosen(int year, int month, int day, int hour, int minute) {
						autoTurnOffTxt2.setText((hour<10?"0"+hour:hour)+":"+(minute<10?"0"+minute:minute));
					}
				});
				//初始化时间
				String[] hm = autoTurnOffTxt2.getText().toString().split(":");
				dateTimePickerDialog.updateDateTime(1, 2, 3, Integer.valueOf(hm[0]), Integer.valueOf(hm[1]));
				dateTimePickerDialog.show();
			}
		});
		studyForbiddenKeySwitch = (ImageView)findViewById(R.id.studyForbiddenKeySwitch);
		studyForbiddenKeySwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				studyForbiddenKeySwitchOpen = ! studyForbiddenKeySwitchOpen;
				studyForbiddenKeySwitch.setImageResource(studyForbiddenKeySwitchOpen?R.drawable.set_open:R.drawable.set_close);
			}
		});
		
		// The order of these rows fixes the weekday index handed to the dialog.
		schoolTimeRangeLLs = new LinearLayout[]{
			(LinearLayout)findViewById(R.id.schoolTimeRangeLL1),
			(LinearLayout)findViewById(R.id.schoolTimeRangeLL2),
			(LinearLayout)findViewById(R.id.schoolTimeRangeLL3),
			(LinearLayout)findViewById(R.id.schoolTimeRangeLL4),
			(LinearLayout)findViewById(R.id.schoolTimeRangeLL5),
			(LinearLayout)findViewById(R.id.schoolTimeRangeLL6),
			(LinearLayout)findViewById(R.id.schoolTimeRangeLL7)
		};
		for(int i = 0; i < 7; i++) {
			// Copy the loop index into a final local so each listener keeps its own day rather
			// than the loop variable.
			final int weekDay = i;
			schoolTimeRangeLLs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showSchoolTimeRangeDialog(weekDay);
				}
			});
		}
		
		if(isAdd) {
			banjiS.setVisibility(View.VISIBLE);
			banjiT.setVisibility(View.GONE);
			
			// Add mode expects "banji" to be a serialized array whose elements are String[] pairs
			// of {id, name}.
			Object[] banji = (Object[])getIntent().getSerializableExtra("banji");
			List<String[]> banjiList = new ArrayList<String[]>();
			for(Object o : banji)
				banjiList.add((String[])o);
			banjiS.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(banjiDialog == null) {
						// The selected pair's index 0 is stored as the class id and index 1 is
						// shown as the label.
						banjiDialog = new TchBanjiListBoxDialog(TchPhoneSetSetActivity.this, new TchBanjiListBoxDialog.OnDataSelectListener() {
							@Override
							public void onDataSelect(String[] selectedData) {
								banjiS.setText(selectedData[1]);
								selectedBanjiId = selectedData[0];
							}
						}, banjiList);
					}
					banjiDialog.show();
				}
			});
			// The first class is preselected, so save() has a toId even if the user never opens
			// the dialog.
			banjiS.setText(((String[])banji[0])[1]);
			selectedBanjiId = ((String[])banji[0])[0];
			
		} else {
			// Edit mode shows the class name read-only; the class cannot be changed here.
			banjiS.setVisibility(View.GONE);
			banjiT.setVisibility(View.VISIBLE);
			banjiT.setText(getIntent().getStringExtra("banjiName"));
		
			id = getIntent().getIntExtra("id", -1);
			// Must run after all switch and text views are found, because it writes into them.
			initEdit(getIntent().getStringExtra("phoneSetInfo"));
		}
		
		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/**
	 * Fills fields from the JSON keys studyforbiddenkey, schooltimerange and autotrunoffon. The
	 * outer catch swallows any failure, leaving defaults in every field not yet reached.
	 */
	private void initEdit(String phoneSetInfo) {
		try {
			JSONObject jo = new JSONObject(phoneSetInfo);
			studyForbiddenKeySwitchOpen = jo.getInt("studyforbiddenkey") == 1;
			studyForbiddenKeySwitch.setImageResource(studyForbiddenKeySwitchOpen?R.drawable.set_open:R.drawable.set_close);
			String schooltimerange = jo.getString("schooltimerange");
			// An empty string leaves all slots at "00:00".
			if(schooltimerange.length() > 0) {
				String[] classTime = schooltimerange.split(",");
				int l;
				// Capped at 56 slots so index i*2+1 stays inside the 112 entries; a shorter list
				// fills only the leading slots.
				if(classTime.length > 7*8)
					l = 7*8;
				else
					l = classTime.length;
				for(int i=0; i<l; i++) {
					// A slot with no dash throws after its start is written, so its end keeps its
					// previous value; later slots still load.
					try {
						String[] fromTo = classTime[i].split("-");
						schoolTimeRange[i * 2] = fromTo[0];
						schoolTimeRange[i * 2 + 1] = fromTo[1];
					} catch(Exception e) {}
				}
			}
			
			String autotrunoffon = jo.getString("autotrunoffon");
			if(autotrunoffon.length() > 0) {
				// Entries are "openClose,onOff,time" separated by '|', the format save() writes.
				// split takes a regex, hence the escaped pipe.
				String[] autotrunoffonA = autotrunoffon.split("\\|");
				// The first turn-on entry goes to row 1 and later ones to row 2. For example,
				// "1,0,07:00|0,0,08:00" gives row 1 enabled at 07:00 and row 2 disabled at 08:00.
				// A third turn-on entry overwrites row 2; turn-off entries follow the same rule.
				boolean hasFirstOn = false;
				boolean hasFirstOff = false;
				for(String atoo : autotrunoffonA) {
					try {
						String[] s = atoo.split(",");
						int openClose = Integer.valueOf(s[0]);
						int onOff = Integer.valueOf(s[1]);
						boolean isOpen = openClose==1;
						// onOff 0 marks a turn-on entry and any other value a turn-off entry; a
						// bad entry is skipped by the inner catch.
						if(onOff == 0) {//on
							if(hasFirstOn) {
								autoTurnOnTxt2.setText(s[2]);
								autoTurnOnSwitch2Open = isOpen;
								autoTurnOnSwitch2.setImageResource(autoTurnOnSwitch2Open?R.drawable.set_open:R.drawable.set_close);
							} else {
								hasFirstOn = true;
								autoTurnOnTxt1.setText(s[2]);
								autoTurnOnSwitch1Open = isOpen;
								autoTurnOnSwitch1.setImageResource(autoTurnOnSwitch1Open?R.drawable.set_open:R.drawable.set_close);
							}
						} else {
							if(hasFirstOff) {
								autoTurnOffTxt2.setText(s[2]);
								autoTurnOffSwitch2Open = isOpen;
								autoTurnOffSwitch2.setImageResource(autoTurnOffSwitch2Open?R.drawable.set_open:R.drawable.set_close);
							} else {
								hasFirstOff = true;
								autoTurnOffTxt1.setText(s[2]);
								autoTurnOffSwitch1Open = isOpen;
								autoTurnOffSwitch1.setImageResource(autoTurnOffSwitch1Open?R.drawable.set_open:R.drawable.set_close);
							}
						}
					} catch(Exception e) {}
				}
			}
		} catch(Exception e) {
		}
	}
	
	/**
	 * schoolTimeRange is handed over only once, at creation; later calls just switch the shared
	 * dialog to the requested weekday.
	 */
	private void showSchoolTimeRangeDialog(int weekDay) {
		if(schoolTimeSetDialog == null) {
			schoolTimeSetDialog = new SchoolTimeSetDialog(this, schoolTimeRange);
		}
		schoolTimeSetDialog.updateShow(weekDay);
		schoolTimeSetDialog.show();
	}
	
	/**
	 * Builds the request from current state. The auto on/off string always holds four
	 * '|'-separated entries in a fixed order: turn-on row 1, turn-on row 2, turn-off row 1,
	 * turn-off row 2. Each entry is "enabledFlag,onOff,time", which is what initEdit's
	 * first/second routing expects back.
	 */
	private void save() {
		
		String schoolTimeRangeS = "";
		// Joins all 56 pairs as "start-end" with commas, for example "08:00-08:45,09:00-09:45,…",
		// the format initEdit parses; unset slots are sent as "00:00-00:00".
		for(int i=0, l=schoolTimeRange.length; i<l; i+=2) {
			if(schoolTimeRangeS.length() > 0)
				schoolTimeRangeS += ",";
			schoolTimeRangeS += schoolTimeRange[i]+"-"+schoolTimeRange[i+1];
		}
		
		//openClose, onOff, time
		String autoTrunOffOn = 
				(autoTurnOnSwitch1Open?1:0)+",0,"+autoTurnOnTxt1.getText()+"|"
				+(autoTurnOnSwitch2Open?1:0)+",0,"+autoTurnOnTxt2.getText()+"|"
				+(autoTurnOffSwitch1Open?1:0)+",1,"+autoTurnOffTxt1.getText()+"|"
				+(autoTurnOffSwitch2Open?1:0)+",1,"+autoTurnOffTxt2.getText();
		
		// The token map from the application carries the session parameters; the action name and
		// fields are added to it below.
		Map<String, String>  paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap();
		if(isAdd) {
			paramsMap.put("s", "addPhoneSet");
			// Add mode targets the selected class; edit mode instead sends the record id and no
			// toId.
			paramsMap.put("toId", selectedBanjiId);
		} else {
			paramsMap.put("s", "editPhoneSet");
			paramsMap.put("id", id+"");
		}
		paramsMap.put("studyForbiddenKey", studyForbiddenKeySwitchOpen?"1":"0");
		paramsMap.put("schoolTimeRange", schoolTimeRangeS);
		paramsMap.put("autoTrunOffOn", autoTrunOffOn);

		GKHttp gkHttp = new GKHttp(TchPhoneSetSetActivity.this);
		// The request runs asynchronously, and the callback handles the reply; a null reply is
		// treated as a network failure.
		gkHttp.requestReJSONObjectAsync("http://203.0.113.29/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject re) {
				if(re==null) {
					showShortToast(R.string.toast_http_fail2);
					return;
				}
				if(HttpReturnJsonUtil.isSuccess(re)) {
					showShortToast("保存成功");
					// Only add mode sets the refresh result code before finishing, telling
					// TchPhoneSetActivity to reload; edit mode finishes without setting a result.
					if(isAdd)
						setResult(TchPhoneSetActivity.RESULT_CODE_REFRESH);
					finish();
				} else {
					showShortToast(HttpReturnJsonUtil.getErrorMsg(re));
				}
			}
		});
	}
	
}
