/*
 * Shows a summary of one offer and lets the signed-in user share it with an optional one-line
 * comment. onCreate reads the offer from the Intent and the user from shared preferences, renders
 * the offer, and wires the share button to shareOnFacebookAlso. That method either asks whether to
 * post to Facebook as well or, when ConstantData.SocialShare is set, shares to Facebook directly.
 * Each path that shares sets the offer's Facebook flag and its trimmed comment, then runs
 * ShareOffer, which returns the offer and closes this screen on success. With no user,
 * SelletraLogut is called instead of sharing.
 */
package com.selletra.android.details.offers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.img.downloader.util.ImageWorker.ImageParams;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.FormatDateTime;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SelletraLogut;

public class ShareOfferView extends Activity {
	
	private FacebookOffer offer = null;
	private Activity activity = null;
	private Context context = null;
	/**
	 * Null when no user is saved; each share path checks it again before it runs ShareOffer.
	 */
	private SelletraUser user = null;
	
	EditText share_comment = null;
	Button share = null;
	TextView numberOfChars = null;
	private ShareOffer shareOffer = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_offer_view);
        
        context = this;
        activity = this;
        
        user = SZSharedPreferences.getSelletraUser("selletra-user", null);
        
        // showOffer dereferences offer and its page, so the Intent must carry "facebook-offers".
        offer  = (FacebookOffer)getIntent().getSerializableExtra("facebook-offers");
        showOffer();
        
        // Runs after showOffer, so the offer is already rendered when a missing user triggers
        // SelletraLogut.
        if(user==null){
			new SelletraLogut(this);
		}
        
        share_comment = (EditText) findViewById(R.id.share_message);
        
        // swallow the enter key so the comment stays on one line
        share_comment.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true for KeyEvent.KEYCODE_ENTER consumes both its down and up
				// events, while false lets every other key reach the field.
				return (keyCode == KeyEvent.KEYCODE_ENTER);
			}
		});
        
        share = (Button) findViewById(R.id.share_offer_btn);
        
        share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The same string is used as category, action and label, with value 1.
				SZGoogleAnalytics.trackEvent(getString(R.string.share_offer_action), getString(R.string.share_offer_action), getString(R.string.share_offer_action), 1);
				
				shareOnFacebookAlso();
				
			}
		});
        
    }
    
    protected void shareOnFacebookAlso() {
		if(!ConstantData.SocialShare){
			// Without the SocialShare setting, the user chooses in a full-screen translucent
			// dialog; both buttons dismiss it, even when no user is signed in.
			final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
			
			dialog.setContentView(R.layout.share_on_facebook_offer_dilaog);
			
			Button shareOnFacebook = (Button) dialog.findViewById(R.id.share_on_facebook);
			Button shareSelletraOnly  = (Button) dialog.findViewById(R.id.share_selletra_only);
			
			
			shareOnFacebook.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(user == null){
						new SelletraLogut(activity);
					}else{
						// The flag and comment are set on the same object that ShareOffer sends
						// and, on success, returns to the caller.
						offer.setShareOnFacebook(true);
						offer.setComment(share_comment.getText().toString().trim());
						shareOffer = new ShareOffer(context, activity);
						shareOffer.execute(offer);
					}
					
					dialog.dismiss();
				}
			});
			
			
			shareSelletraOnly.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(user == null){
						new SelletraLogut(activity);
					}else{
						offer.setShareOnFacebook(false);
						offer.setComment(share_comment.getText().toString().trim());
						shareOffer = new ShareOffer(context, activity);
						shareOffer.execute(offer);
					}
					
					// Choosing Selletra only keeps ConstantData.SocialShare false, the value that
					// led into this dialog, so the choice is offered again next time.
					ConstantData.SocialShare = false;
					dialog.dismiss();
				}
			});
			
			dialog.show();
		}else{
			// With SocialShare set no dialog is shown, and the share always includes Facebook.
			if(user == null){
				new SelletraLogut(activity);
			}else{
				offer.setShareOnFacebook(true);
				offer.setComment(share_comment.getText().toString().trim());
				shareOffer = new ShareOffer(context, activity);
				shareOffer.execute(offer);
			}
		}
	}

	private void showOffer(){
		ImageView offerImage  = (ImageView) findViewById(R.id.offer_image);
		// Both images load through the downloader held by SelletraController.retainingActivity,
		// each with its own ImageParams default.
		SelletraController.retainingActivity.getImagesDownloader().loadImage(offer.getImageUrl(), offerImage, ImageParams.DEFAULT_OFFER_IMAGE, null);
    	
    	ImageView pageImage  = (ImageView) findViewById(R.id.page_image);
		SelletraController.retainingActivity.getImagesDownloader().loadImage(offer.getFrom().getPicture(), pageImage, ImageParams.DEFAULT_FACEBOOK_PAGE, null);
    	
    	TextView offerExpireationTime = (TextView)findViewById(R.id.offer_expireation_time);
    	offerExpireationTime.setText(FormatDateTime.formatDateTime(offer.getExpirationTime()));
    	
    	TextView offerName = (TextView)findViewById(R.id.offer_name);
    	offerName.setText(offer.getTitle());
    	
    	TextView pageName = (TextView)findViewById(R.id.page_name);
    	pageName.setText(offer.getFrom().getName());
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
   
    @Override
    public void onBackPressed() {
    	// Hides any loader that a running ShareOffer left open before leaving the screen.
    	SZLoader.SZLoaderHide();
    	super.onBackPressed();
    }

}
