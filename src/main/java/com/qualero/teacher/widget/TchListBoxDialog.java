/*
 * Dialog listing String arrays as two-field rows; tapping a row sends its whole array to the
 * listener and closes the dialog. The adapter and the click handler both read the textList field,
 * which setTextList replaces before notifying the adapter, so the rows shown and the arrays handed
 * out stay in step.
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

public class TchListBoxDialog extends AlertDialog {
	
	private Context context;
	private List<String[]> textList;
	private final OnDataSelectListener mCallBack;
	private final ListView listView;
	
	public interface OnDataSelectListener {  
        void onDataSelect(String[] data);  
    }  
	
	public TchListBoxDialog(Context context, OnDataSelectListener callBack, List<String[]> textList) {
		super(context);
		this.context = context;
		this.textList = textList;
		this.mCallBack = callBack;
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		final View layout = inflater.inflate(R.layout.t_listbox_listview, null);
		 
		// Zero spacing lets the list layout fill the dialog frame.
		setView(layout, 0, 0, 0, 0);
		
		listView = (ListView) layout.findViewById(R.id.listbox_listview);
		
		listView.setAdapter(new ListAdapter());
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
					View view, int index, long id) {
				// The index is a direct list position. The dialog then dismisses itself, so one
				// tap yields at most one callback.
				mCallBack.onDataSelect(TchListBoxDialog.this.textList.get(index));
				TchListBoxDialog.this.dismiss();
				
			}
		});
	}
	
	public void setTextList(List<String[]> textList) {
		this.textList = textList;
		((ListAdapter)listView.getAdapter()).notifyDataSetChanged();
	}
	
	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list gives an empty dialog rather than an error here.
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
			
			// Recycled rows keep their views; both labels are rewritten on every call.
			LinearLayout ll = convertView == null ? (LinearLayout)LayoutInflater.from(context).inflate(R.layout.t_listbox_textview, null) : (LinearLayout)convertView;
			
			
			TextView nc = (TextView) ll.findViewById(R.id.nc);
			// Elements 0 and 2 are shown, so each array needs at least three elements; element 1
			// is not displayed here.
			nc.setText(textList.get(index)[0]);
			
			TextView bj = (TextView) ll.findViewById(R.id.bj);
			bj.setText(textList.get(index)[2]);
			
			
			return ll;
		}
		
		
	}

}
