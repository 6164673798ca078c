/*
 * Backs a list with exactly one row inflated from error_view, so the list shows a connection error
 * in place of its data.
 */
package com.selletra.android.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.selletra.android.main.R;

public class ErrorConnectionAdapter extends BaseAdapter {
	
	private Context context;
	
	public ErrorConnectionAdapter(Context context){
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new error view is inflated on every call, and convertView is not reused.
		return layoutInflater.inflate(R.layout.error_view, null);
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int location) {
		// No data backs the row, so a new placeholder Object is returned for any position.
		return new Object();
	}

	@Override
	public long getItemId(int location) {
		return location;
	}	
}
