/*
 * Tapping the box either toasts the configured empty message or opens a ListBoxDialog that is
 * created on the first tap with rows and reused after that. A picked row updates the shown text
 * and the stored value together.
 */
package com.qualero.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualero.R;

import java.util.List;

/**
 * 儿童机下拉选择框：行数据 {儿童机号, 家长儿童机id, 版本}，显示[0]，选中值为[1]。
 */
public class TerminalBindListBox extends LinearLayout {
	private TextView showText;
	private String nullMsg;
	private String selectedValue;
	private List<String[]> list;
	private ListBoxDialog dialog;

	public TerminalBindListBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.terminalbindlistbox, this, true);
		showText = (TextView) findViewById(R.id.showlist);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (list == null || list.isEmpty()) {
					Toast.makeText(getContext(), nullMsg, Toast.LENGTH_SHORT).show();
					return;
				}
				// Created lazily, so rows set before the first tap are passed at construction;
				// later lists reach it through setAdapterList.
				if (dialog == null) {
					dialog = new ListBoxDialog(getContext(), new ListBoxDialog.OnDataSelectListener() {
						@Override
						public void onDataSelect(String[] data) {
							selectedValue = data[1];
							showText.setText(data[0]);
						}
					}, list);
				}
				dialog.show();
			}
		});
	}

	public void setNullMsg(String nullMsg) {
		this.nullMsg = nullMsg;
	}

	public void setAdapterList(List<String[]> list) {
		// If the dialog already exists it gets the new list too; otherwise the next tap builds it
		// from this one.
		this.list = list;
		if (dialog != null) {
			dialog.setTextList(list);
		}
	}

	/**
	 * Null until a row has been picked; a new list resets neither this nor the shown text.
	 */
	public String getSelectedValue() {
		return selectedValue;
	}
}
