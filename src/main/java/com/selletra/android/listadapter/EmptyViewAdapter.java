/*
 * Backs a list with exactly one row that shows a caller-given message in the empty_view layout, so
 * the list shows a note instead of data.
 */
package com.selletra.android.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selletra.android.main.R;

public class EmptyViewAdapter extends BaseAdapter {
	
	private Context context;
	private String messageToDisplay;
	
	public EmptyViewAdapter(Context context,String msg){
		this.context = context;
		messageToDisplay = msg;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new view is inflated on every call and convertView is not reused.
		View view = layoutInflater.inflate(R.layout.empty_view, null);
		
		TextView message = (TextView) view.findViewById(R.id.msg_textView);
		message.setText(messageToDisplay);
		return view;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int location) {
		// The single row holds no data, so a new placeholder Object is returned.
		return new Object();
	}

	@Override
	public long getItemId(int location) {
		return location;
	}	
}
