/*
 * Supplies a list with exactly one row showing the Google Play Services error view and its install
 * button. The button's click listener comes from setInstallServicesClickListener. It is attached
 * each time the row is drawn, so the setter must run before drawing or be followed by a redraw.
 */
package com.selletra.android.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.selletra.android.main.R;

public class GooglePlayServicesAPKStatusErrorAdapter extends BaseAdapter {

	private Context context;
	private View.OnClickListener installServicesClickListener;
	
	public GooglePlayServicesAPKStatusErrorAdapter(Context context) {	
		this.context = context;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		
		View workingView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.play_services_not_installed_error_view, null);
		Button installServicesBtn = (Button) workingView.findViewById(R.id.install_play_services_btn);
		// Reads the listener at bind time; if none has been set yet, the button gets a null
		// listener.
		installServicesBtn.setOnClickListener(installServicesClickListener);
		
		return workingView;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int location) {
		// Returns a new empty object because the single row has no backing data.
		return new Object();
	}

	@Override
	public long getItemId(int location) {	
		return location;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public View.OnClickListener getInstallServicesClickListener() {
		return installServicesClickListener;
	}

	public void setInstallServicesClickListener(
			View.OnClickListener installServicesClickListener) {
		this.installServicesClickListener = installServicesClickListener;
	}
}
