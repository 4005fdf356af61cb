/*
 * Pop-up menu of String-array options tied to one message id: show(String) records the id, and
 * tapping an option passes that option's array together with the id to the listener, then closes.
 * The adapter and the click handler read textList, which setTextList replaces before refreshing
 * the adapter.
 */
package com.qualero.teacher.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualero.R;

import java.util.List;

public class TchMsgPressPopMenu extends AlertDialog {
	
	/**
	 * Holds the id from the latest show(String) call; it stays null if the dialog is opened
	 * through the inherited show(), and no code here clears it on dismiss.
	 */
	private String msgId;
	private Context context;
	private List<String[]> textList;
	private final OnDataSelectListener mCallBack;
	private final ListView listView;
	
	public interface OnDataSelectListener {  
        void onDataSelect(String[] data, String msgId);  
    }  
	
	public TchMsgPressPopMenu(Context context, OnDataSelectListener callBack, List<String[]> textList) {
		super(context);
		this.context = context;
		this.textList = textList;
		this.mCallBack = callBack;
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		final View layout = inflater.inflate(R.layout.t_listbox_listview, null);
		 
		setView(layout, 0, 0, 0, 0);
		
		listView = (ListView) layout.findViewById(R.id.listbox_listview);
		
		listView.setAdapter(new MsgPressAdapter());
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
					View view, int index, long id) {
				// The id is read at tap time, so it is whichever id was passed to the most recent
				// show(String).
				mCallBack.onDataSelect(TchMsgPressPopMenu.this.textList.get(index), msgId);
				TchMsgPressPopMenu.this.dismiss();
				
			}
		});
	}
	
	public void setTextList(List<String[]> textList) {
		this.textList = textList;
		((MsgPressAdapter)listView.getAdapter()).notifyDataSetChanged();
	}
	
	public void show(String msgId) {
		super.show();
		// Assigned right after showing; taps are delivered later through the click handler, so the
		// id is already set before any selection arrives.
		this.msgId = msgId;
	}
	
	private class MsgPressAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list gives no options.
			return textList == null ? 0 : textList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			
			LinearLayout ll = convertView == null ? (LinearLayout)LayoutInflater.from(context).inflate(R.layout.t_listbox_msgpresspoptextview, null) : (LinearLayout)convertView;
			
			TextView bj = (TextView) ll.findViewById(R.id.bj);
			// Only element 1 of each option array is shown; the listener still receives the whole
			// array.
			bj.setText(textList.get(index)[1]);
			
			
			return ll;
		}
		
		
	}

}
