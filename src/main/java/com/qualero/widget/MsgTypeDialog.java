/*
 * Builds a list dialog from rows of {type, name, icon resource id}: one inflated row per entry,
 * each handing its whole row to the listener and then closing the dialog. The cancel button only
 * closes, so the listener never hears of a cancel. An empty list leaves only the cancel button.
 */
package com.qualero.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualero.R;

import java.util.List;

/**
 * 信息类别选择框：行数据 {类别, 类别名, 图标资源id}，点中一行回调并关闭。
 */
public class MsgTypeDialog extends AlertDialog {

	public interface OnDataSelectListener {
		void onDataSelect(String[] selectedData);
	}

	public MsgTypeDialog(Context context, final OnDataSelectListener callBack, List<String[]> typeList) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View layout = inflater.inflate(R.layout.msgtype_dialog_view, null);
		this.setView(layout, 0, 0, 0, 0);
		LinearLayout itemLL = (LinearLayout) layout.findViewById(R.id.itemLL);
		int size = typeList.size();
		for (int i = 0; i < size; i++) {
			// Declared final so each click handler captures its own row.
			final String[] data = typeList.get(i);
			//第一行上圆角，最后一行下圆角，只有一行时四角圆角
			int res = size == 1 ? R.layout.msgtype_dialog_corner_item : i == 0 ? R.layout.msgtype_dialog_top_item
					: i == size - 1 ? R.layout.msgtype_dialog_bottom_item : R.layout.msgtype_dialog_nocorner_item;
			// With three rows the layouts are top, no-corner, bottom. Inflating against itemLL
			// without attaching gives the row the container's layout params; addView below
			// attaches it.
			View item = inflater.inflate(res, itemLL, false);
			((ImageView) item.findViewById(R.id.icon)).setImageResource(Integer.parseInt(data[2]));
			((TextView) item.findViewById(R.id.txt)).setText(data[1]);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The callback runs before dismiss, so the dialog is still showing while the
					// listener handles the row.
					callBack.onDataSelect(data);
					MsgTypeDialog.this.dismiss();
				}
			});
			itemLL.addView(item);
		}
		layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MsgTypeDialog.this.dismiss();
			}
		});
	}
}
