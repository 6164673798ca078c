/*
 * Posts one offer share to the server on a background task and shows a loader while it runs. The
 * offer passed to execute is kept in a field so that, on HTTP 200, it can be handed back under
 * "offer-info" with result code ConstantData.OFFER_SHARE, the case
 * OfferDetailsView.onActivityResult handles, before the given activity finishes. A reply with any
 * other code shows a failure toast. A null reply replaces the dataContainer layout with the error
 * view.
 */
package com.selletra.android.details.offers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.main.R;
import com.selletra.android.requests.GsonRequestsGenerator;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZLoader;

import java.net.HttpURLConnection;

class ShareOffer extends AsyncTask<FacebookOffer, Void, SZResponse>{
	
	private FacebookOffer offer = null;
	
	private Context context;
	private Activity activity;
	
	public ShareOffer (Context context,Activity activity){
		this.context = context;
		this.activity = activity;
	}
	
	@Override
	protected void onPreExecute() {
		SZLoader.SZCustomDialogShow(activity, context, (ViewGroup) activity.findViewById(R.id.layout_root));
		super.onPreExecute();
	}
	
	@Override
	protected SZResponse doInBackground(FacebookOffer... params) {
	    offer = params[0];
		// GsonRequestsGenerator builds the request body from the offer, and the offer's Facebook
		// id is sent with it.
		return PostConnectionAdapter.executeShareOffer(GsonRequestsGenerator.buildFacebookOffer(params[0]), params[0].getFacebookId());
	}
	
	@Override
	protected void onPostExecute(SZResponse result) {
		
		// The loader is hidden first, so every outcome below leaves it closed.
		SZLoader.SZLoaderHide();
		
			if(result != null){
				if(result.getResponseCode() == HttpURLConnection.HTTP_OK){
					Intent intent = new Intent();
					intent.putExtra("offer-info", offer);
					activity.setResult(ConstantData.OFFER_SHARE, intent);
					activity.finish();
				}else{
					makeToast("Share Faild", 1);
				}
			}else{
				LinearLayout view = (LinearLayout) activity.findViewById(R.id.dataContainer);
				view.removeAllViews();
				LayoutInflater.from(activity).inflate(R.layout.error_view, view);
			}
		
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled() {
		SZLoader.SZLoaderHide();
		super.onCancelled();
	}
	
	/**
	 * With op 1 the toast shows the no-connection image; any other value keeps the layout's own
	 * image.
	 */
	private void makeToast(String message, int op){
	    	
	    	LayoutInflater inflater = activity.getLayoutInflater();
	    	
	    	//inflate the layout
	    	View layout = inflater.inflate(R.layout.successfull_toast, (ViewGroup) activity.findViewById(R.id.successfull_toast_root));
	    	
	    	//get the text view from the layout to set the message
	    	TextView mesg = (TextView) layout.findViewById(R.id.textView1);
	    	
	    	ImageView tostImage = (ImageView) layout.findViewById(R.id.imageView1);
	    	
	    	if(op == 1){
	    		tostImage.setBackgroundResource(R.drawable.no_internt_connection);
	    	}
	    	
	    	//set the text of the text view
	    	mesg.setText(message);
	    	Toast toast = new Toast(context);
	    	// The toast sits at the top of the screen, shifted 20 px right and 100 px down.
	    	toast.setGravity(Gravity.TOP, 20, 100);
	    	toast.setDuration(3);
	    	toast.setView(layout);
	    	toast.show();
	}

}
