/*
 * A dialog lists two groups of string arrays under fixed header rows. Position 0 is a header,
 * children fill positions 1 to childs.size(), a second header follows, and parent terminals fill
 * the rest. Tapping an item passes its array to the listener, with true for a child or false for a
 * terminal, and closes the dialog; header taps do nothing. setParentsTerminalsList swaps both
 * lists and refreshes the adapter.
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

public class MenuListBoxDialog extends AlertDialog {

	public interface OnDataSelectListener {
		void onDataSelect(String[] data,boolean isChild);
	}

	private final OnDataSelectListener mCallBack;
	private final ListView listView;
	private List<String[]> parentsTerminals;
	private List<String[]> childs;
	private Context context;
	
	public MenuListBoxDialog(Context context, OnDataSelectListener callBack, List<String[]> parentsTerminals, List<String[]> childs) {
		super(context);
		this.context = context;
		this.parentsTerminals = parentsTerminals;
		this.childs = childs;
		mCallBack = callBack;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.listbox_listview, null);
		this.setView(layout,0,0,0,0);
		listView = (ListView)layout.findViewById(R.id.listbox_listview);
		listView.setAdapter(new ListAdapter());
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example with 2 children and 3 terminals: positions 1 and 2 map to children 0 and
				// 1, position 3 is the second header, and positions 4 to 6 map to terminals 0 to 2
				// via position - cl - 2.
				int cl = MenuListBoxDialog.this.childs.size();
				if(position > 0 && position < cl+1){
					mCallBack.onDataSelect(MenuListBoxDialog.this.childs.get(position-1),true);
					MenuListBoxDialog.this.dismiss();
				}else if(position > cl + 1){
					mCallBack.onDataSelect(MenuListBoxDialog.this.parentsTerminals.get(position - cl - 2),false);
					MenuListBoxDialog.this.dismiss();
				}
			}
		});
	}
	
	public void setParentsTerminalsList(List<String[]> parentsTerminals, List<String[]> childs){
		this.parentsTerminals = parentsTerminals;
		this.childs = childs;
		ListAdapter adapter = (ListAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
	}
	
	private class ListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// The two extra rows are the headers, and null lists count as empty here.
			return (parentsTerminals == null ? 0 : parentsTerminals.size()) + (childs == null ? 0 : childs.size()) + 2;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so a recycled header
			// is never reused as an item row or the reverse.
			LayoutInflater inflater = LayoutInflater.from(context);
			
			View rt = null;
			// Reads childs.size() directly, so childs must be non-null while the list is shown.
			int cl = childs.size();
			if(position == 0){
				rt = inflater.inflate(R.layout.listbox_titleview, null);
				((TextView)rt.findViewById(R.id.title)).setText("切换孩子");
			}else if(position == cl + 1){
				rt = inflater.inflate(R.layout.listbox_titleview, null);
				((TextView)rt.findViewById(R.id.title)).setText("还没和学生绑定的学生证");
			}else if(position > 0 && position < cl+1){
				String[] child = childs.get(position-1);
				LinearLayout listbox_textview = (LinearLayout) inflater.inflate(R.layout.listbox_textview, null);
				rt = listbox_textview;
				
				String name = "";
				// Child arrays need at least four elements. Element 3, when non-empty, is appended
				// to the name in full-width parentheses.
				if("".equals(child[3])){
					name = child[0];
				}else{
					name = child[0]+"（"+child[3]+"）";
				}
				((TextView)listbox_textview.findViewById(R.id.nc)).setText("学生："+name);
				((TextView)listbox_textview.findViewById(R.id.bj)).setText(child[2]);
			}else{
				// Terminal arrays need at least three elements: element 0 follows a fixed label,
				// and element 2 fills the second line.
				String[] parentsTerminal = parentsTerminals.get(position - cl - 2);
				LinearLayout listbox_textview = (LinearLayout) inflater.inflate(R.layout.listbox_textview, null);
				rt = listbox_textview;
				((TextView)listbox_textview.findViewById(R.id.nc)).setText("儿童机："+parentsTerminal[0]);
				((TextView)listbox_textview.findViewById(R.id.bj)).setText(parentsTerminal[2]);
			}
			return rt;
			 
		}
	}
}
