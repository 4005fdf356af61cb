/*
 * Edits one weekday's eight time ranges and copies them onto every weekday the user selects,
 * writing into the schoolTimeRange array the caller passes in. The array holds 16 strings per
 * weekday, a from and a to time for each of eight ranges, so weekday d owns indices d*16 through
 * d*16+15. Callers must call updateShow(weekDay) before show(), because the range labels must
 * already hold "HH:mm-HH:mm" text. Tapping a range opens a from/to picker seeded from that text.
 * Submit parses the labels back into the array for each selected weekday and then dismisses the
 * dialog.
 */
package com.qualero.teacher.admin.phoneset;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.R;
import com.qualero.app.WaitDialogActivity;
import com.qualero.widget.PopDialog;
import com.qualero.widget.time.FromToHourMinuteTimePickerDialog;

public class SchoolTimeSetDialog extends PopDialog {

	/**
	 * Must be a WaitDialogActivity, because the picker callback casts it to show a toast.
	 */
	protected Activity context;
	
	/**
	 * Seven weekday labels; each tag is 1 when that day will receive the edited ranges on submit
	 * and 0 otherwise.
	 */
	private TextView[] weekDayTxts;
	
	private TextView[] schoolTimeRangeTxts;
	
	private LinearLayout[] schoolTimeRangeLLs;
	
	/**
	 * The constructor stores the caller's reference, so submit() changes the caller's array in
	 * place.
	 */
	private String[] schoolTimeRange;

	public SchoolTimeSetDialog(final Activity context, String[] schoolTimeRange) {
		this.context = context;
		this.schoolTimeRange = schoolTimeRange;
		LinearLayout view = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.t_phoneset_set_str_view, null);
		this.setView(view);
		
		schoolTimeRangeTxts = new TextView[]{(TextView) view.findViewById(R.id.schoolTimeRangeTxt1), 
				(TextView) view.findViewById(R.id.schoolTimeRangeTxt2), 
				(TextView) view.findViewById(R.id.schoolTimeRangeTxt3), 
				(TextView) view.findViewById(R.id.schoolTimeRangeTxt4), 
				(TextView) view.findViewById(R.id.schoolTimeRangeTxt5), 
				(TextView) view.findViewById(R.id.schoolTimeRangeTxt6), 
				(TextView) view.findViewById(R.id.schoolTimeRangeTxt7), 
				(TextView) view.findViewById(R.id.schoolTimeRangeTxt8)};
		schoolTimeRangeLLs = new LinearLayout[]{(LinearLayout) view.findViewById(R.id.schoolTimeRangeLL1), 
				(LinearLayout) view.findViewById(R.id.schoolTimeRangeLL2), 
				(LinearLayout) view.findViewById(R.id.schoolTimeRangeLL3), 
				(LinearLayout) view.findViewById(R.id.schoolTimeRangeLL4), 
				(LinearLayout) view.findViewById(R.id.schoolTimeRangeLL5), 
				(LinearLayout) view.findViewById(R.id.schoolTimeRangeLL6), 
				(LinearLayout) view.findViewById(R.id.schoolTimeRangeLL7), 
				(LinearLayout) view.findViewById(R.id.schoolTimeRangeLL8)};
		int len = schoolTimeRangeLLs.length;
		// index is a final copy of i, so each listener reads and writes its own label; the eight
		// layouts must line up with the eight labels.
		for (int i = 0; i < len; i++) {
			final int index = i;
			schoolTimeRangeLLs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FromToHourMinuteTimePickerDialog dateTimePickerDialog = new FromToHourMinuteTimePickerDialog(context, new FromToHourMinuteTimePickerDialog.DateTimeChosenListener() {
						@Override
						public void onDateTimeChosen(int fromHour, int fromMinute, int toHour, int toMinute) {
							// A range whose start is later than its end is rejected and the label
							// keeps its old text; an equal start and end such as 08:00-08:00 is
							// accepted.
							if (fromHour > toHour || (fromHour == toHour && fromMinute > toMinute)) {
								((WaitDialogActivity) context).showShortToast("开始时间不能大于结束时间");
								return;
							}
							// Pads each part to two digits, so 8, 5, 9, 0 becomes "08:05-09:00",
							// which the split below and submit() can read back.
							schoolTimeRangeTxts[index].setText((fromHour < 10 ? "0" + fromHour : fromHour) + ":" + (fromMinute < 10 ? "0" + fromMinute : fromMinute) + "-" + (toHour < 10 ? "0" + toHour : toHour) + ":" + (toMinute < 10 ? "0" + toMinute : toMinute));
						}
					});
					// Seeds the picker from the label's current text by splitting at '-' and then
					// ':'; this only works on the form set by updateShow or the callback above.
					String[] fromTo = schoolTimeRangeTxts[index].getText().toString().split("-");
					String[] fromHm = fromTo[0].split(":");
					String[] toHm = fromTo[1].split(":");
					dateTimePickerDialog.updateDateTime(Integer.valueOf(fromHm[0]), Integer.valueOf(fromHm[1]), Integer.valueOf(toHm[0]), Integer.valueOf(toHm[1]));
					dateTimePickerDialog.show();
				}
			});
		}
		
		weekDayTxts = new TextView[]{(TextView) view.findViewById(R.id.weekDayTxt1),  
				(TextView) view.findViewById(R.id.weekDayTxt2), 
				(TextView) view.findViewById(R.id.weekDayTxt3), 
				(TextView) view.findViewById(R.id.weekDayTxt4), 
				(TextView) view.findViewById(R.id.weekDayTxt5), 
				(TextView) view.findViewById(R.id.weekDayTxt6), 
				(TextView) view.findViewById(R.id.weekDayTxt7)}; 
	
		for (final TextView weekDayTxt : weekDayTxts) {
			// Every day starts unselected; updateShow later selects exactly one.
			weekDayTxt.setTag(0);
			weekDayTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap toggles the tag between 0 and 1 and changes the text colour to match,
					// so several days can be selected at once.
					if ((Integer)weekDayTxt.getTag() == 1) {
						weekDayTxt.setTextColor(0xFF404040);
						weekDayTxt.setTag(0);
					} else {
						weekDayTxt.setTextColor(0xFF4BBDC2);
						weekDayTxt.setTag(1);
					}
				}
			});
		}
		
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submits before dismissing, so the caller's array is already updated when the
				// dialog closes.
				submit();
				dismiss();
			}
		});
		
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		// Back closes the dialog, and each volume key moves the music stream by one step with the
		// system volume UI shown. Returning false lets other handlers see the key as well.
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
				    dismiss();
				} else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 
					int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current - 1, AudioManager.FLAG_SHOW_UI);
				} else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 
					int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current + 1, AudioManager.FLAG_SHOW_UI);
				}
				return false;
			}
		});
	}
	
	/**
	 * Selects only the given weekday, which must be 0 to 6, and fills the eight labels from its
	 * block. For weekDay 2 it reads indices 32 to 47, putting pair (32,33) in label 0 and pair
	 * (46,47) in label 7.
	 */
	public void updateShow(int weekDay) {
		for (TextView weekDayTxt : weekDayTxts) {
			weekDayTxt.setTextColor(0xFF404040);
			weekDayTxt.setTag(0);
		}
		weekDayTxts[weekDay].setTextColor(0xFF4BBDC2);
		weekDayTxts[weekDay].setTag(1);
		
		// each weekday holds 8 from/to pairs, i.e. 16 entries
		int startIndex = weekDay * 16;
		int endIndex = (weekDay + 1) * 16;
		for (int i = startIndex; i < endIndex; i+=2) {
			schoolTimeRangeTxts[((i - startIndex) / 2)].setText(schoolTimeRange[i] + "-" + schoolTimeRange[i + 1]);
		}
	}
	
	private void submit() {
		// Splits each label at '-' into a 16-slot from/to block, then copies that block into every
		// weekday whose tag is 1. Unselected days keep their old values, and nothing changes if no
		// day is selected.
		String[] oneDaySchoolTimeRange = new String[16];
		int len = schoolTimeRangeTxts.length;
		for (int i = 0; i < len; i++) {
			String[] fromTo = schoolTimeRangeTxts[i].getText().toString().split("-");
			oneDaySchoolTimeRange[i * 2] = fromTo[0];
			oneDaySchoolTimeRange[i * 2 + 1] = fromTo[1];
		}
		len = weekDayTxts.length;
		for (int i = 0; i < len; i++) {
			if ((Integer)weekDayTxts[i].getTag() == 1) {
				int startIndex = i * 16;
				int endIndex = (i + 1) * 16;
				for (int j = startIndex;j < endIndex; j++) {
					schoolTimeRange[j] = oneDaySchoolTimeRange[j - startIndex];
				}
			}
		}
	}
	
	/**
	 * Shows the dialog through the PopDialog overload that takes the stored activity.
	 */
	public void show() {
		super.show(context);
	}
}
