/*
 * Dialog showing two String-array lists as one sectioned list: a title row, the childs rows, a
 * second title row, then the parentsTerminals rows. The adapter and the click handler both turn a
 * flat row index into a section and an offset using the current childs size, so the two must
 * agree. setParentsTerminalsList replaces both lists and refreshes. Tapping an item row reports
 * its array and whether it came from childs, then closes; tapping a title does nothing and the
 * dialog stays open.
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

public class TchMenuListBoxDialog extends AlertDialog {
	
	private Context context;
	private List<String[]> parentsTerminals;
	private List<String[]> childs;
	private final OnDataSelectListener mCallBack;
	private final ListView listView;
	
	public interface OnDataSelectListener {  
        void onDataSelect(String[] data, boolean isChild);  
    }  
	
	public TchMenuListBoxDialog(Context context, OnDataSelectListener callBack, List<String[]> parentsTerminals, List<String[]> childs) {
		super(context);
		this.context = context;
		this.parentsTerminals = parentsTerminals;
		this.childs = childs;
		this.mCallBack = callBack;
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		final View layout = inflater.inflate(R.layout.t_listbox_listview, null);
		 
		setView(layout, 0, 0, 0, 0);
		
		listView = (ListView) layout.findViewById(R.id.listbox_listview);
		
		listView.setAdapter(new MenuAdapter());
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
					View view, int index, long id) {
				// The field is read at tap time, so lists swapped in by setParentsTerminalsList
				// are used.
				List<String[]> currentChilds = TchMenuListBoxDialog.this.childs;
				// Example with 2 childs and 3 terminals: rows 1 and 2 map to childs 0 and 1, row 3
				// is the second title, and rows 4 to 6 map to terminals 0 to 2.
				int childSize = currentChilds == null ? 0 : currentChilds.size();
				// title rows (0 and childSize + 1) are not selectable
				if (index > 0 && index < childSize + 1) {
					mCallBack.onDataSelect(currentChilds.get(index - 1), true);
					TchMenuListBoxDialog.this.dismiss();
				} else if (index > childSize + 1) {
					// Subtracts the first title, every child row and the second title; with
					// childSize 2, index 5 gives terminal 1.
					mCallBack.onDataSelect(TchMenuListBoxDialog.this.parentsTerminals.get(index - childSize - 2), false);
					TchMenuListBoxDialog.this.dismiss();
				}
				
			}
		});
	}
	
	public void setParentsTerminalsList(List<String[]> parentsTerminals, List<String[]> childs) {
		this.parentsTerminals = parentsTerminals;
		this.childs = childs;
		((MenuAdapter)listView.getAdapter()).notifyDataSetChanged();
	}
	
	/* Rows: title, children, title, unbound terminals. */
	private class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Both title rows are always counted, so with both lists null or empty the dialog
			// still shows the two titles; 3 terminals and 2 childs give 7 rows.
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
		public View getView(int index, View convertView, ViewGroup parent) {
			// Uses the same childSize split as the click handler, which is what lets a tap map to
			// the row that was drawn.
			int childSize = childs == null ? 0 : childs.size();
			LayoutInflater inflater = LayoutInflater.from(context);
			LinearLayout ll;
			// convertView is ignored and each row is inflated fresh, so a title layout is never
			// reused as an item row or the other way round.
			if (index == 0) {
				ll = (LinearLayout)inflater.inflate(R.layout.t_listbox_titleview, null);
				TextView title = (TextView) ll.findViewById(R.id.title);
				title.setText("我的孩子");
			} else if (index == childSize + 1) {
				ll = (LinearLayout)inflater.inflate(R.layout.t_listbox_titleview, null);
				TextView title = (TextView) ll.findViewById(R.id.title);
				title.setText("还没和学生绑定的儿童机");
			} else if (index > 0 && index < childSize + 1) {
				String[] child = childs.get(index - 1);
				ll = (LinearLayout)inflater.inflate(R.layout.t_listbox_textview, null);
				
				String name;
				// Element 3 is optional: when empty only element 0 is shown, otherwise it is
				// appended in full-width parentheses, so "A" and "B" give "A（B）".
				if ("".equals(child[3])) {
					name = child[0];
				} else {
					name = child[0] + "（" + child[3] + "）";
				}
				
				TextView nc = (TextView) ll.findViewById(R.id.nc);
				nc.setText("学生：" + name);
				
				TextView bj = (TextView) ll.findViewById(R.id.bj);
				// Child rows read elements 0, 2 and 3, so each child array needs at least four
				// elements.
				bj.setText(child[2]);
			} else {
				// Terminal rows read elements 0 and 2, so each needs at least three.
				String[] parentsTerminal = parentsTerminals.get(index - childSize - 2);
				ll = (LinearLayout)inflater.inflate(R.layout.t_listbox_textview, null);
				
				TextView nc = (TextView) ll.findViewById(R.id.nc);
				nc.setText("儿童机：" + parentsTerminal[0]);
				
				
				TextView bj = (TextView) ll.findViewById(R.id.bj);
				bj.setText(parentsTerminal[2]);
			}

			return ll;
		}
		
		
	}

}
