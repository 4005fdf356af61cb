/*
 * A dialog shows a list of string arrays, one row each showing elements 0 and 2. Tapping a row
 * passes that array to the listener and closes the dialog. setTextList swaps the list and
 * refreshes the adapter, which reads the dialog's current list on each call.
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

public class ListBoxDialog extends AlertDialog {

	public interface OnDataSelectListener {
		void onDataSelect(String[] data);
	}

	private final OnDataSelectListener mCallBack;
	private final ListView listView;
	private List<String[]> textList;
	private Context context;
	
	/**
	 * Each array needs at least three elements for the row view, and callBack must be non-null
	 * since every tap calls it.
	 */
	public ListBoxDialog(Context context, OnDataSelectListener callBack, List<String[]> textList) {
		super(context);
		this.context = context;
		this.textList = textList;
		mCallBack = callBack;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.listbox_listview, null);
		// Zero spacing lets the inflated layout fill the dialog.
		this.setView(layout,0,0,0,0);
		listView = (ListView)layout.findViewById(R.id.listbox_listview);
		listView.setAdapter(new ListAdapter());
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the list through the dialog field, so taps after setTextList return
				// entries from the new list.
				mCallBack.onDataSelect(ListBoxDialog.this.textList.get(position));
				ListBoxDialog.this.dismiss();
			}
		});
	}
	
	public void setTextList(List<String[]> textList){
		this.textList = textList;
		// The cast holds because the constructor installs this adapter.
		ListAdapter adapter = (ListAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
	}
	
	private class ListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// A null list shows an empty dialog.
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
			// Reuses a recycled row when the ListView offers one.
			if(view == null){
				textView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.listbox_textview, null);
			}else{
				textView = (LinearLayout) view;
			}
			((TextView)textView.findViewById(R.id.nc)).setText(textList.get(position)[0]);
			((TextView)textView.findViewById(R.id.bj)).setText(textList.get(position)[2]);
			return textView;
		}
		
	}
}
