/*
 * A dialog shows a list of string arrays, one row each with element 1, and remembers a message id
 * given when it is shown. Tapping a row passes that array and the stored id to the listener and
 * closes the dialog. setTextList swaps the list and refreshes the adapter.
 */
package com.qualero.widget;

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

public class MsgPressPopMenu extends AlertDialog {

	public interface OnDataSelectListener {
		void onDataSelect(String[] data,String msgid);
	}

	private final OnDataSelectListener mCallBack;
	private final ListView listView;
	private List<String[]> textList;
	private Context context;
	/**
	 * Set by show(String). It is null until then, and a later plain show() keeps the previous id.
	 */
	private String msgId;
	
	public MsgPressPopMenu(Context context, OnDataSelectListener callBack, List<String[]> textList) {
		super(context);
		this.context = context;
		this.textList = textList;
		mCallBack = callBack;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.listbox_listview, null);
		this.setView(layout,0,0,0,0);
		listView = (ListView)layout.findViewById(R.id.listbox_listview);
		listView.setAdapter(new ListAdapter());
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the list through the dialog field, so entries come from the latest
				// setTextList.
				mCallBack.onDataSelect(MsgPressPopMenu.this.textList.get(position),msgId);
				MsgPressPopMenu.this.dismiss();
			}
		});
	}
	
	public void setTextList(List<String[]> textList){
		this.textList = textList;
		ListAdapter adapter = (ListAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
	}
	
	public void show(String msgId){
		super.show();
		// Assigned after super.show(), which is still before any tap can reach the click listener.
		this.msgId = msgId;
	}
	
	private class ListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// A null list shows no rows.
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
		public View getView(int position, View view, ViewGroup parent) {
			LinearLayout textView;
			// Reuses a recycled row when one is offered; each array needs at least two elements.
			if(view == null){
				textView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.listbox_msgpresspoptextview, null);
			}else{
				textView = (LinearLayout) view;
			}
			((TextView)textView.findViewById(R.id.bj)).setText(textList.get(position)[1]);
			return textView;
		}
		
	}
}
