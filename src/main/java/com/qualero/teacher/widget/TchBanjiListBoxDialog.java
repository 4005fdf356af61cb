/*
 * Shows a list of String arrays in a dialog, one row per array, and hands the tapped array to a
 * listener before closing. The constructor inflates the list layout, attaches an adapter that
 * reads the textList field, and installs the click handler. setTextList replaces that field and
 * refreshes the adapter, so the rows shown and the arrays handed out both come from the latest
 * list.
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

public class TchBanjiListBoxDialog extends AlertDialog {
	
	private Context context;
	private List<String[]> textList;
	private final OnDataSelectListener mCallBack;
	private final ListView listView;
	
	public interface OnDataSelectListener {  
        void onDataSelect(String[] data);  
    }  
	
	public TchBanjiListBoxDialog(Context context, OnDataSelectListener callBack, List<String[]> textList) {
		super(context);
		this.context = context;
		this.textList = textList;
		this.mCallBack = callBack;
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		final View layout = inflater.inflate(R.layout.t_listbox_listview, null);
		 
		// Zero spacing on every side lets the inflated layout fill the dialog edge to edge.
		setView(layout, 0, 0, 0, 0);
		
		listView = (ListView) layout.findViewById(R.id.listbox_listview);
		
		listView.setAdapter(new BanjiAdapter());
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
					View view, int index, long id) {
				// The whole array at the tapped position goes to the callback, not just the
				// displayed text; the index is a direct list position because rows map one to one
				// onto list entries.
				mCallBack.onDataSelect(TchBanjiListBoxDialog.this.textList.get(index));
				TchBanjiListBoxDialog.this.dismiss();
				
			}
		});
	}
	
	public void setTextList(List<String[]> textList) {
		this.textList = textList;
		((BanjiAdapter)listView.getAdapter()).notifyDataSetChanged();
	}
	
	private class BanjiAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list counts as empty, giving zero rows.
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
			
			// A recycled row is reused as is; only its label text is overwritten below.
			LinearLayout ll = convertView == null ? (LinearLayout)LayoutInflater.from(context).inflate(R.layout.t_listbox_banjitextview, null) : (LinearLayout)convertView;
			
			TextView bj = (TextView) ll.findViewById(R.id.bj);
			// Only element 1 of each array is displayed, so every array needs at least two
			// elements.
			bj.setText(textList.get(index)[1]);
			
			
			return ll;
		}
		
		
	}

}
