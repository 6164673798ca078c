/*
 * Backs a store detail list in which row 0 shows the store's own profile card and every later row
 * shows either an offer or a post, depending on the viewOffers flag. The offer and post setters
 * put a blank placeholder at index 0 of their list, so list indices match adapter positions. The
 * profile card connects its buttons to listeners for map, phone call, check-in, follow/unfollow
 * and the description expand/collapse toggle. Follow and unfollow call the backend on a background
 * task, then update the shared FacebookPage and the button kept from the last built card. Check-in
 * needs social sharing to be on and the extended Facebook write permissions; if those are missing
 * it requests them, and a session callback opens the check-in screen once they are granted.
 */
package com.selletra.android.listadapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.selletra.android.connection.DeleteConnectionAdapter;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.FacebookPageLocation;
import com.selletra.android.data.models.FacebookPost;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.details.offers.OfferDetailsView;
import com.selletra.android.details.posts.PostDetailsView;
import com.selletra.android.details.stores.merged.StoreCheckInView;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.myprofile.PrivacySettingsView;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.DistanceCalculation;
import com.selletra.android.utils.FacebookUtilities;
import com.selletra.android.utils.FormatDateTime;
import com.selletra.android.utils.Formatters;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SelletraLogut;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Must be built with an Activity as its context, because the constructor casts it. That activity
 * starts every screen and runs every transition.
 */
public class StoreOffersPostsAdapter extends BaseAdapter {
	private Context context;
	private Activity activity;
	/**
	 * After each setFacebookOffers call, index 0 holds a placeholder offer that is never drawn,
	 * because position 0 always renders the store card.
	 */
	private ArrayList<FacebookOffer> facebookOffers;
	/**
	 * Same layout as facebookOffers: index 0 is a placeholder and real posts start at index 1.
	 */
	private ArrayList<FacebookPost> facebookPosts;
	private FacebookPage storeFacebookPage;
	/**
	 * Button from the most recently built profile card. It stays null until row 0 is first built,
	 * and follow/unfollow results update its text.
	 */
	private Button followStoreButton=null;
	/**
	 * Description view from the last built card, read by the more/less listener. It is null until
	 * row 0 is built, and the listener checks for that.
	 */
	private TextView storeDescriptionView = null;
	private TextView storeDescriptionMoreLessView = null;
    /**
     * Static, so the expanded or collapsed state is shared by every instance of this adapter and
     * survives rebuilding the card.
     */
    private static boolean isDescriptionMoreViewed = false;
	/**
	 * Chooses which list getCount, getItem and getView read.
	 */
	private boolean viewOffers=true; //if false, then it should  show posts
	/**
	 * Concatenating a Class with a string uses Class.toString, so the tag is "class " followed by
	 * the full class name.
	 */
	private static final String LOG_TAG = ""+StoreOffersPostsAdapter.class;
	/**
	 * Read once when the adapter is created. It is used for distance only when ConstantData.LAT
	 * and LNG are both 0.
	 */
	private Location location = SelletraController.getLocation();
	
	
	
	// Listener For Map Image 
		
		private  android.view.View.OnClickListener storeMapClickListener = new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a page location the tap does nothing.
				if (storeFacebookPage.getLocation() !=null)
				{
					// For latitude 40.1, longitude -3.2 and name Shop, this builds
					// "geo:0,0?q=40.1,-3.2(Shop)", which asks a map app for that point with the
					// name as its label.
					String uri = "geo:0,0?q="+storeFacebookPage.getLocation().getLatitude()+","+storeFacebookPage.getLocation().getLongitude()+"("+storeFacebookPage.getName()+")";
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
				}
					
			}
		};
		
		
	    /**
	     * Session listener registered when publish permissions are requested from the check-in
	     * button. It decides whether the user is logged out, shown an error, or taken to check-in.
	     */
	    @SuppressWarnings("deprecation")
		private Session.StatusCallback statusCallback = new Session.StatusCallback() {
	         @Override
	        public void call(Session session, SessionState state, Exception exception) {
	             // If we get an auth exception, log the user out.
	             if (exception !=null) {
	                 // When there is an error and no network, the user only gets a dialog and
	                 // stays logged in. When there is an error with a network, the user is logged
	                 // out.
	                 if(!SelletraController.networkConnected)
	                 { 
	                	// network not connected
	                	new AlertDialog.Builder(context)
	         	        .setMessage(R.string.err_dialog_network_error_msg)
	         	        .setTitle(R.string.err_dialog_title_error)
	         	        .setPositiveButton(R.string.ok, null)
	         	        .create()
	         	        .show();
	                 }
	                //Log the user Out
	                else
	                   new SelletraLogut(activity);
	             }
	             // if we got session open
	             if (exception == null) {  
	                 // Both open states lead to the permission check, because a granted publish
	                 // request can arrive as a token update on an already open session.
	                 if (session.getState() == SessionState.OPENED ||
	                	 session.getState() == SessionState.OPENED_TOKEN_UPDATED){
	                	 List<String> permissions = FacebookUtilities.getUserPermissions();
	 	    			if (permissions == null){
	 	    				//Log the user Out
	 	                       new SelletraLogut(activity);	
	 	    			}else{
	 	    			
	 	    				// containsAll requires every extended write permission. A partial
	 	    				// grant does nothing here and leaves the callback registered, so later
	 	    				// state changes are checked again.
	 	    				boolean permissionGranted = permissions.containsAll(ConstantData.FacebookPermissions.getExtendedFbWritePremissions());
	 	    				
	 	    				if(permissionGranted){
	 	    					// Unregistered before navigating so that further session updates
	 	    					// cannot open the check-in screen a second time.
	 	    					Session.getActiveSession().removeCallback(this);
	 	    					openCheckinView();		    			
	 	    				}
	 	    				
	 	    			}
	                 }else if (session.getState() == SessionState.CLOSED ||
	                	 session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
	                	      	                	 
	                	 //Log the user Out
	                       new SelletraLogut(activity);
	                	 
	                 }
	             }
	        }

	    };
	// Listener for Check In Button
		private android.view.View.OnClickListener storeCheckinClickListener = new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When social sharing is off, a dialog offers a shortcut to privacy settings
				// instead of checking in.
				if(!ConstantData.SocialShare){
						// A translucent, title-less theme lets the custom dialog layout draw its
						// own frame over the screen.
						final Dialog d = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		                d.setContentView(R.layout.comment_on_facebook_offer_dilaog);
		                Button setting = (Button)d.findViewById(R.id.setting);
		                Button cancel = (Button)d.findViewById(R.id.cancel);
		                setting.setOnClickListener(new View.OnClickListener() {
							@Override
								public void onClick(View view) {
								Intent intent = new Intent(context, PrivacySettingsView.class);
									activity.startActivityForResult(intent, 0);
									
									
									// When the activity is embedded in a parent, the transition is
									// applied through the parent instead.
									if (activity.getParent() == null)
					                {
										activity.overridePendingTransition(R.anim.present_view_in,R.anim.present_view_out);
					                } 
					                else 
					                {
										activity.getParent().overridePendingTransition(R.anim.present_view_in, R.anim.present_view_out);
					                }
					                d.dismiss();
							}
						});
		                cancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								d.dismiss();
							}
						});
		                d.show();
				}else{
					if(!SelletraController.networkConnected){
    					 new AlertDialog.Builder(context)
   					        .setMessage(R.string.err_dialog_network_error_msg)
   					        .setTitle(R.string.err_dialog_title_error)
   					        .setPositiveButton(R.string.ok, null)
   					        .create()
   					        .show();
					}else{ 
						 // The permission lookup and the follow-up session work run off the UI
						 // thread. The string parameter passed to execute is not read.
						 new AsyncTask<String, Void, Void>() {
								@SuppressWarnings("deprecation")
								@Override
								protected Void doInBackground(String... params) {
									List<String> permissions = FacebookUtilities.getUserPermissions();
					    			if (permissions == null){
					    				//Log the user Out
					                       new SelletraLogut(activity);	
					    			}else{
					    				
					    				boolean permissionGranted = permissions.containsAll(ConstantData.FacebookPermissions.getExtendedFbWritePremissions());
					    				
					    				if(permissionGranted){
				    						openCheckinView();
				    					}else{ 
				    						// Opens the session with statusCallback attached, so
				    						// once the user grants publish permissions the
				    						// callback can see the opened or token-updated state
				    						// and open check-in.
				    						Session session = Session.openActiveSession(activity, true, statusCallback);
				    						Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, ConstantData.FacebookPermissions.getExtendedFbWritePremissions());
				    						session.requestNewPublishPermissions(newPermissionsRequest);    
				    						
				    					}
					    				
					    			}
								
									return null;
								}
							}.execute("");
					}
				}
			}
		};
		
		//Listener for Call Button
		private android.view.View.OnClickListener storeCallClickListener = new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This is the same test the card uses to enable the button. ACTION_CALL places the
				// call directly instead of opening the dialer, which requires the CALL_PHONE
				// permission.
				if (storeFacebookPage.getPhone()!=null && storeFacebookPage.getPhone().length()>0)
				{
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:"+storeFacebookPage.getPhone()));
					activity.startActivity(intent);
				}
			}
		};
		//Listener for Follow/UnFollow Button
		private android.view.View.OnClickListener storeFollowUnfollowClickListener = new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// are we following
				if (storeFacebookPage.isFollowing()) {
					// unfollow
					Resources r=context.getResources();
					new AlertDialog.Builder(context)
					.setMessage(
							new StringBuilder().
								append(r.getString(R.string.dialog_msg_unfollow_store)).
								append(" ").
								append(storeFacebookPage.getName()).
								append(r.getString(R.string.punctuation_question_mark))
							.toString()
							 )
					.setPositiveButton(context.getResources().getString(R.string.unfollow),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									
									unfollowStore();
								}
							})
				    .setNegativeButton(context.getResources().getString(R.string.cancel), null)
					.create()
					.show();
				} else {
				
					followStore();

				}
			}
		};
		//call a service for un follow store
		private void unfollowStore() {
			// Sends the page's Facebook id as params[0]. The result is the HTTP-style code from
			// the service, or null.
			new AsyncTask<String, Void, Integer>(){

				@Override
				protected Integer doInBackground(String... params) {
										
					SZResponse szResp =null;
					Integer respCode = null;
					// Any exception or a null response leaves respCode null, and onPostExecute
					// treats that as a general failure.
					try {
						szResp = DeleteConnectionAdapter.executeUnFollowStore(params[0]);
						if (szResp != null) {
							respCode = szResp.getResponseCode();
						}
					} catch (Exception e) {
						
						Log.e(LOG_TAG,e.getMessage(),e); 
					}
					return respCode;
				}
				@Override
				protected void onPostExecute(Integer result) {
					if (result==null) {
						Toast msg =null;
						msg = Toast.makeText(context,(context.getResources().getString(R.string.error_msg_general_action)),Toast.LENGTH_LONG);
						msg.setGravity(Gravity.CENTER, 0, 0);
						msg.show();						
					} else {
						// 401 logs the user out, 200 updates the page and button, 4000 shows
						// R.string.error_msg, and any other code shows the general action error.
						if (result.intValue() == HttpURLConnection.HTTP_UNAUTHORIZED) {
							// we are not authenticated 
							new SelletraLogut(activity);
						}
						else if (result.intValue() == HttpURLConnection.HTTP_OK) {
							// We are Ok
							//	 set image and text accordingly		
							storeFacebookPage.setFollowing(false);
							// The count never drops below zero. For example, 5 followers becomes
							// 4, and 0 stays 0.
							storeFacebookPage.setFollowerCount( (storeFacebookPage.getFollowerCount()> 0 ? (storeFacebookPage.getFollowerCount()-1): 0));
		
							if (followStoreButton!=null)
							{
								Drawable followStoreButtonImg = context.getResources().getDrawable(R.drawable.str_det_follow_store_icn_normal);
							    // setCompoundDrawables draws nothing unless bounds are set, unlike
							    // the WithIntrinsicBounds variant, so the icon is sized here to 36
							    // by 36 pixels.
							    followStoreButtonImg.setBounds( 0, 0, 36,36 );
							    followStoreButton.setCompoundDrawables( null, followStoreButtonImg, null, null );
							    followStoreButton.setText(R.string.follow);
							}
								
						} 
						else if (result.intValue() == 4000) {
							Toast msg =null;
							msg = Toast.makeText(context,context.getResources().getString(R.string.error_msg),Toast.LENGTH_LONG);
							msg.setGravity(Gravity.CENTER, 0, 0);
							msg.show();
						}
						else {
							Toast msg =null;
							msg = Toast.makeText(context,(context.getResources().getString(R.string.error_msg_general_action)),Toast.LENGTH_LONG);
							msg.setGravity(Gravity.CENTER, 0, 0);
							msg.show();	
						}					

						super.onPostExecute(result);
					}
				}
				
			}.execute(storeFacebookPage.getFacebookId());
		}
        //call a service for follow store and on completion check status and set the Button text accordingly
		private void followStore() {
			
			// Records the follow with the same string as category, action and label, and a value
			// of 1, before the request is sent.
			SZGoogleAnalytics.trackEvent(activity.getString(R.string.follow_store_action),activity.getString(R.string.follow_store_action),activity.getString(R.string.follow_store_action), 1);

					new AsyncTask<String, Void, Integer>(){

						@Override
						protected Integer doInBackground(String... params) {
																	
									SZResponse szResp =null;
									Integer respCode = null;
									try {
										// Mirrors unfollowStore. A thrown exception or a null
										// response becomes a null result.
										szResp = PostConnectionAdapter.executeFollowStore(params[0]);
										if (szResp != null) {
											respCode = szResp.getResponseCode();
										}
									} catch (Exception e) {
										
										Log.e(LOG_TAG, e.getMessage(),e);
									}
									return respCode;
								
						}
						@Override
						protected void onPostExecute(Integer result) {
							if (result==null) {
								Toast msg =null;
								msg = Toast.makeText(context,(context.getResources().getString(R.string.error_msg_general_action)),Toast.LENGTH_LONG);
								msg.setGravity(Gravity.CENTER, 0, 0);
								msg.show();	
							} else {
								if (result.intValue() == HttpURLConnection.HTTP_UNAUTHORIZED) {
									// we are not authenticated 
									new SelletraLogut(activity);
								}
								else if (result.intValue() == HttpURLConnection.HTTP_OK) {
									// We are Ok
									//	 set text accordingly		
									storeFacebookPage.setFollowing(true);
									// A negative stored count is reset to 1 rather than
									// incremented. For example, 5 becomes 6, and -1 becomes 1.
									storeFacebookPage.setFollowerCount( (storeFacebookPage.getFollowerCount()>= 0 ? (storeFacebookPage.getFollowerCount() + 1): 1));
									
									// On success only the text changes; the icon stays as it was.
									if (followStoreButton!=null)
										followStoreButton.setText(R.string.following);
									
								} 
								else if (result.intValue() == 4000) {
									Toast msg =null;
									msg = Toast.makeText(context,context.getResources().getString(R.string.error_msg),Toast.LENGTH_LONG);
									msg.setGravity(Gravity.CENTER, 0, 0);
									msg.show();
								}
								else { // Unknown Error's
									Toast msg =null;
									msg = Toast.makeText(context,(context.getResources().getString(R.string.error_msg_general_action)),Toast.LENGTH_LONG);
									msg.setGravity(Gravity.CENTER, 0, 0);
									msg.show();	
								}					

								super.onPostExecute(result);
							}
						}
						
					}.execute(storeFacebookPage.getFacebookId());
		}//followStore closing
		
		/*
		 * Listener for showing More/Less Text
		 */
		
		private android.view.View.OnClickListener storeDescriptionClickListener = new android.view.View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	        	if (storeDescriptionView!=null )
	       		{		        		
	            	// Switches between the full description with a "less" label and the summary
	            	// with a "more" label, flipping the shared static flag each time.
	            	if (!isDescriptionMoreViewed) {
	            		storeDescriptionView.setText(storeFacebookPage.getDescription());
	            		storeDescriptionMoreLessView.setText(context.getResources().getString(R.string.less_with_elipses));
	            		isDescriptionMoreViewed = true;
	            	}
	            	else {
	            		storeDescriptionView.setText(storeFacebookPage.getDescriptionSummary());
	            		storeDescriptionMoreLessView.setText(context.getResources().getString(R.string.more_with_elipses));
	            		isDescriptionMoreViewed = false;
	            	}
	            }
	        }
	    };
		
		// Opens the check-in screen for this store
		private  void openCheckinView() {
			// Called from statusCallback and from the check-in task once permissions are
			// confirmed. The whole page goes to the check-in screen under the "store-info" key.
			Intent intent = new Intent(activity,
					StoreCheckInView.class);
			intent.putExtra("store-info", storeFacebookPage);
			
			activity.startActivity(intent);
			
			
			// The transition runs on the parent when the activity is embedded, as in the settings
			// shortcut.
			if (activity.getParent() == null)
            {
				activity.overridePendingTransition(R.anim.present_view_in,R.anim.present_view_out);
            } 
            else 
            {
				activity.getParent().overridePendingTransition(R.anim.present_view_in, R.anim.present_view_out);
            }
					
		}
		
	
	/**
	 * Because each setter adds a placeholder, both lists start with size 1, so getCount is 1 and
	 * only the store card shows until real data arrives.
	 */
	private void initLists() {
		this.setFacebookOffers(new ArrayList<FacebookOffer>());
		this.setFacebookPosts(new ArrayList<FacebookPost>());
	}
		
	public StoreOffersPostsAdapter(Context context, FacebookPage facebookPage) {
		this.context = context;
		// The cast throws if the context is not an Activity.
		activity=(Activity) this.context;
		this.storeFacebookPage = facebookPage;		
		initLists();
	}
	
	@Override
	public View getView(int position, View cellView, ViewGroup parent) {
		View cell;
		// store details view is at position 0
		if (position == 0) {
			cell = getStoreViewReadyToShow(position, cellView, parent);
		} 
		else {
			if (viewOffers)
			{
				// For example, with three real offers the list has size 4, and position 1 reads
				// facebookOffers.get(1), the first real offer.
				FacebookOffer offer = facebookOffers.get(position);
				cell = getOfferCellView(offer);
			}
			else
			{
				FacebookPost post = facebookPosts.get(position);
				cell = getPostCellView(post);
			}
		}
		return cell;
	}

	
    private  View getPostCellView(FacebookPost post)
    {
    	LayoutInflater cellInflator=(LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view=null;

		// Sentinel ids mark special rows: load-more and connection-error rows both use the
		// more_cell layout, and the empty row shows a fixed, non-clickable message.
		if (post.getId().equals("load-more-data-cell")) {
			view = cellInflator.inflate(R.layout.more_cell, null);
		}
		else if (post.getId().equals("empty_cell")) {
			view = cellInflator.inflate(R.layout.empty_data_list_item, null);
			TextView msg = (TextView) view.findViewById(R.id.empty_list_cell_msg_vw);
			msg.setClickable(false);
			msg.setText(R.string.str_det_empty_posts_list_msg);
		}
		else if (post.getId().equals("error-connection-cell")){
			view = cellInflator.inflate(R.layout.more_cell, null);	
		}
		else {
			view = cellInflator.inflate(R.layout.post_summery_list_item, null);
			
			ImageView storeImage = (ImageView) view.findViewById(R.id.str_det_post_summary_img_vw);
			// Loads the post image asynchronously into the row, with the default Facebook post
			// image as a fallback.
			SelletraController.retainingActivity.getImagesDownloader().loadImage(post.getImageUrl(), storeImage, ImageWorker.ImageParams.DEFAULT_FACEBOOK_POST_IMAGE, null);
			
			TextView postDescriptionTextView = (TextView) view.findViewById(R.id.str_det_post_summary_offer_title);
			postDescriptionTextView.setText(post.getTitle());
			
			TextView postCreateDateTextView = (TextView) view.findViewById(R.id.str_det_post_summary_creation_date);
			// The formatted date is appended after whatever label text the layout already gives
			// this view, separated by a space.
			postCreateDateTextView.setText(postCreateDateTextView.getText()+" "+FormatDateTime.formatDateTime(post.getCreatedTime()));
					
			
			TextView postLikesTextView = (TextView) view.findViewById(R.id.str_det_post_summary_number_of_likes);
			// Concatenating with "" passes a String, because setText(int) would treat the number
			// as a string resource id.
			postLikesTextView.setText(""+post.getLikeCount());
			
			//if from is null - fill from here
			if(post.getFrom()==null)
				post.setFrom(storeFacebookPage);
			
			// Captured as a final for the click listener. The post itself travels in the intent as
			// well as its id.
			final String postId = post.getFacebookId();
			// attach click listener to row
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Detail Page need to be Open(by passing post id)
					Intent intent = new Intent(activity,PostDetailsView.class);
					// Posts use the same extra keys as offers, so the detail screen reads the id
					// and the object under "selletra-offer-id" and "facebook-offers".
					intent.putExtra("selletra-offer-id", postId);
					intent.putExtra("facebook-offers", post);
					activity.startActivity(intent);
					
						// A row click slides the detail screen in, through the parent activity
						// when the activity is embedded in one.
						if (activity.getParent() == null)
		                {
							activity.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
		                } 
		                else 
		                {
							activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		                }	
				}
			});
		}
		return view;
    }
    /**
     * Builds offer rows the same way as post rows, except the empty sentinel id is
     * "empty-offer-cell" and the date shown is the expiry time.
     */
    private  View getOfferCellView(FacebookOffer info)
	{
    	LayoutInflater cellInflator=(LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view=null;
		if (info.getId().equals("load-more-data-cell")) {
			view = cellInflator.inflate(R.layout.more_cell, null);
		}
		else if (info.getId().equals("empty-offer-cell")) {
			view = cellInflator.inflate(R.layout.empty_data_list_item, null);
			TextView msg = (TextView) view.findViewById(R.id.empty_list_cell_msg_vw);
			msg.setClickable(false);
			msg.setText(R.string.str_det_empty_offers_list_msg);
		}
		else if (info.getId().equals("error-connection-cell")){
			view = cellInflator.inflate(R.layout.more_cell, null);	
		}
		else
		{
			view = cellInflator.inflate(R.layout.offer_summary_list_item, null);
			
			ImageView storeImage = (ImageView) view.findViewById(R.id.str_det_offer_summary_img_vw);
			// The default offer image is the fallback while the offer image loads or if it fails.
			SelletraController.retainingActivity.getImagesDownloader().loadImage(info.getImageUrl(), storeImage, ImageWorker.ImageParams.DEFAULT_OFFER_IMAGE, null);
			
			TextView offerDescriptionTextView = (TextView) view.findViewById(R.id.str_det_offer_summary_offer_title);
			offerDescriptionTextView.setText(info.getTitle());
			
			TextView offerDateTextView = (TextView) view.findViewById(R.id.str_det_offer_summary_expiry_date);
			// Like the post date, the expiry date is appended to the label text already in the
			// layout.
			offerDateTextView.setText(offerDateTextView.getText()+" "+FormatDateTime.formatDateTime(info.getExpirationTime()));
					
			//if from is null - fill from here
			if(info.getFrom()==null)
				info.setFrom(storeFacebookPage);
			
			// attach click listener to row
			final String offerId = info.getFacebookId();
			// Offers missing an author get the store page as author above, so the detail screen
			// receives a complete object.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Detail Page need to be Open(by passing fb offer id)
					Intent intent = new Intent(activity,OfferDetailsView.class);
					// The same extras as post rows, but the destination is OfferDetailsView.
					intent.putExtra("selletra-offer-id", offerId);
					intent.putExtra("facebook-offers", info);
					activity.startActivity(intent);
		            if (activity.getParent() == null)
		            {
						activity.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
		            } 
		            else 
		            {
						activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		            }	
				}
			});
		}
		return view;
	}
				
	/**
	 * Inflates a new card on every call and ignores cellView. It reassigns the followStoreButton
	 * and description fields so the listeners act on the card currently shown.
	 */
	private View getStoreViewReadyToShow(int position, View cellView,ViewGroup parent) {		
		
		View storeInfoView=null;
		LayoutInflater cellInflator=(LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		
		// check if we an error in connection for list
		if (storeFacebookPage!=null && storeFacebookPage.getId()!="error-connection-cell") {
		// we have a valid item
			
			// check if it is not a empty place id
			if (storeFacebookPage.getId() == "empty_cell") {// empty_cell  
				storeInfoView = cellInflator.inflate(R.layout.empty_view, null);
				TextView msgView = (TextView) storeInfoView.findViewById(R.id.msg_textView);  
				msgView.setText(context.getResources().getString(R.string.str_det_empty_vw_msg));
			}
			else {
				// This is the normal path: a full store card filled from storeFacebookPage.
				storeInfoView = cellInflator.inflate(R.layout.store_details_as_list_item_view, null);
	    			    			    			    			
			    FacebookPageLocation info_Location = storeFacebookPage.getLocation();
			    
				TextView storeNameView = (TextView) storeInfoView.findViewById(R.id.str_det_store_name); 
				storeNameView.setText(storeFacebookPage.getDisplayName());
				
				TextView storeAddressView = (TextView) storeInfoView.findViewById(R.id.str_det_store_address);
				storeAddressView.setText(Formatters.LocationFormatter.formatAddress(storeFacebookPage.getLocation()));

				ImageView storeProfileImageView = (ImageView) storeInfoView.findViewById(R.id.str_det_store_profile_image); 
				// The profile and cover images load asynchronously, each with its own default
				// image settings.
				SelletraController.retainingActivity.getImagesDownloader().loadImage(storeFacebookPage.getPicture(), storeProfileImageView, ImageWorker.ImageParams.DEFAULT_FACEBOOK_PAGE, null);
					
				ImageView storeCoverImageView = (ImageView) storeInfoView.findViewById(R.id.str_det_store_cover_image);  
				SelletraController.retainingActivity.getImagesDownloader().loadImage(storeFacebookPage.getPicCover(), storeCoverImageView, ImageWorker.ImageParams.INFO_FACEBOOK_PAGE, null);

				TextView storeNumberOfFollowersTextView = (TextView) storeInfoView.findViewById(R.id.str_det_number_of_followers); 
				// Counts are concatenated with "" so that setText receives a String rather than an
				// int resource id.
				storeNumberOfFollowersTextView.setText(storeFacebookPage.getFollowerCount()+"");
				
				TextView storeNumberOfCheckInsTextView = (TextView) storeInfoView.findViewById(R.id.str_det_num_of_checkins); 
				storeNumberOfCheckInsTextView.setText(storeFacebookPage.getCheckins()+"");
				
				TextView storeNumberOfOffersTextView = (TextView) storeInfoView.findViewById(R.id.str_det_number_of_offers);
				storeNumberOfOffersTextView.setText(storeFacebookPage.getOfferCount()+"");
				
				Button checkIn = (Button) storeInfoView.findViewById(R.id.str_det_check_in_btn);
				// Check-in is enabled when a location exists and at least one coordinate is
				// non-zero. For example, (0, 10) enables it, and (0, 0) disables it.
				if (info_Location !=null && (info_Location.getLatitude() != 0.0 
		    			 || info_Location.getLongitude() != 0.0)) {					
		    		checkIn.setEnabled(true);
		    		checkIn.setClickable(true);
		    		checkIn.setOnClickListener(storeCheckinClickListener);
		    	} 
		    	else {
		    		checkIn.setEnabled(false);
		    		checkIn.setClickable(false);
		    	}
				
								
				Button call = (Button) storeInfoView.findViewById(R.id.str_det_call_btn);
				// The call button is enabled only for a non-empty phone number, matching the check
				// in storeCallClickListener.
				if (storeFacebookPage.getPhone()!=null && storeFacebookPage.getPhone().length()>0)
				{
					call.setEnabled(true);
					call.setClickable(true);
					call.setOnClickListener(storeCallClickListener);
				}
				else
				{
					call.setEnabled(false);
					call.setClickable(false);
				}
				
				
				// Replaced on every build, so follow/unfollow results update the button of the
				// newest card.
				followStoreButton = (Button) storeInfoView.findViewById(R.id.str_det_follow_str_btn);
				followStoreButton.setOnClickListener(storeFollowUnfollowClickListener);
				// Sets the initial label from the page's follow state. A later follow/unfollow
				// result changes it in place.
				followStoreButton.setText(storeFacebookPage.isFollowing()? R.string.following : R.string.follow);				
				
	    		
	    		// Image For Map
	    		ImageView staticMap = (ImageView) storeInfoView.findViewById(R.id.str_det_static_map_img);
	    		
	    		// Unlike the check-in test, this needs both coordinates non-zero. A store at (0,
	    		// 10) can check in but gets no map, and its map view is hidden.
	    		if(info_Location!=null && !(info_Location.getLatitude() == 0.0 || info_Location.getLongitude() == 0.0) ){
	    			SelletraController.retainingActivity.getImagesDownloader().loadImage(storeFacebookPage.getStaticMapLink(), staticMap, ImageWorker.ImageParams.DEFAULT_STATIC_MAP_IMAGE, null);
	    			staticMap.setOnClickListener(storeMapClickListener);
	    		}
	    		else 
	    			staticMap.setVisibility(View.GONE);

	    		
	    		// Whether the summary is empty decides whether the description section appears at
	    		// all; the full description is shown only after expanding.
	    		String storeDescription = storeFacebookPage.getDescriptionSummary(); 
	    		
	    		storeDescriptionView = (TextView) storeInfoView.findViewById(R.id.str_det_decription_vw);
	    		storeDescriptionMoreLessView = (TextView) storeInfoView.findViewById(R.id.str_det_description_more_less_vw);
	    		TextView storeDescriptionTag = (TextView) storeInfoView.findViewById(R.id.str_det_description_tag);
	    		    	    		
	    		// With no summary (no description), the description, its toggle and its tag are
	    		// all hidden.
	    		if (storeDescription!=null && storeDescription.length()>0 )
	    		{
	    			storeDescriptionMoreLessView.setOnClickListener(storeDescriptionClickListener);
	    			storeDescriptionView.setOnClickListener(storeDescriptionClickListener);

	    			// Rebuilt cards restore the shared static state, showing the summary or the
	    			// full text as last toggled.
	    			if (!isDescriptionMoreViewed)
	    			{
	    				storeDescriptionView.setText(storeDescription);
	    				storeDescriptionMoreLessView.setText(context.getResources().getString(R.string.more_with_elipses));
	    				isDescriptionMoreViewed = false;
	    			}
	    			else
	    			{
	    				storeDescriptionView.setText(storeFacebookPage.getDescription());
	    				storeDescriptionMoreLessView.setText(context.getResources().getString(R.string.less_with_elipses)); //"... less"
	    				isDescriptionMoreViewed = true;
	    			}
	    			
	    		}		
	    		else
	    		{
	    			// Without a summary, the text, its toggle and its tag are all hidden, and no
	    			// listener is attached.
	    			storeDescriptionView.setVisibility(View.GONE);
	    			storeDescriptionMoreLessView.setVisibility(View.GONE);
	    			storeDescriptionTag.setVisibility(View.GONE);
	    		}   
	    		
	    		
	    		// The distance row is hidden when the page has no location.
	    		TextView storeDistantTextView = (TextView) storeInfoView.findViewById(R.id.str_det_distance_vw);
	    		if(info_Location!=null)
	    		{
	    			
	    			double distance = 0;
	    			// A non-zero ConstantData.LAT or LNG takes priority. Otherwise the device
	    			// location captured at construction is used.
	    			if (ConstantData.LAT==0.0 && ConstantData.LNG==0.0)
	    			{
	    				// If there is no device location, distance stays 0 and is still formatted
	    				// and shown.
	    				if (location!=null)
	    					distance= DistanceCalculation.distanceCalc(location.getLatitude(), location.getLongitude(), info_Location.getLatitude(), info_Location.getLongitude());
	    			}
	    			else
	    			{
    					distance= DistanceCalculation.distanceCalc(ConstantData.LAT, ConstantData.LNG, info_Location.getLatitude(), info_Location.getLongitude());
	    			}
	    			
	    			storeDistantTextView.setText(DistanceCalculation.getDistanceString(distance, context));
	    		}
	    		else
	    		{
	    			storeDistantTextView.setVisibility(View.GONE);
	    		}
			}
		} else {
			// A null page takes this branch and shows the error view instead of the card.
			storeInfoView = cellInflator.inflate(R.layout.error_view, null) ;
		}		
		return storeInfoView;
	}
	
	@Override
	public int getCount() {
		// The count includes the placeholder at index 0, which becomes the store card row. For
		// example, 3 posts give a count of 4.
		return viewOffers?facebookOffers.size():facebookPosts.size();
	}

	@Override
	public Object getItem(int position) {
		// Position 0 returns the placeholder, not the store page.
		return viewOffers?facebookOffers.get(position):facebookPosts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever the list contents change.
		return position;
	}
	/**
	 * @param context the context to set
	 */
	public void setContext(Context context) {
		// Only context changes here. The activity used for navigation stays the one given to the
		// constructor.
		this.context = context;
	}

	/**
	 * @return the context
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * @return the facebookOffers
	 */
	public ArrayList<FacebookOffer> getFacebookOffers() {
		return facebookOffers;
	}

	/**
	 * @param facebookOffers the facebookOffers to set
	 */
	public void setFacebookOffers(ArrayList<FacebookOffer> facebookOffers) {
		this.facebookOffers = facebookOffers;
		
		// Inserts the placeholder into the caller's own list. Each call adds another one at index
		// 0, so passing a list that already has one shifts its contents by one more.
		if (this.facebookOffers!=null && this.facebookOffers.size()>=0)
			this.facebookOffers.add(0, new FacebookOffer());
		
		// Redraws the list right away, even when the offers are not the visible list.
		this.notifyDataSetChanged();
	}
	
	

	/**
	 * @return the facebookPosts
	 */
	public ArrayList<FacebookPost> getFacebookPosts() {
		return facebookPosts;
	}

	/**
	 * @param facebookPosts the facebookPosts to set
	 */
	public void setFacebookPosts(ArrayList<FacebookPost> facebookPosts) {
		this.facebookPosts = facebookPosts;
		// Same placeholder insertion as for offers, done on the caller's list.
		if (this.facebookPosts!=null && this.facebookPosts.size()>=0)
			this.facebookPosts.add(0, new FacebookPost());
		this.notifyDataSetChanged();
	}

	
	/**
	 * @return the viewOffers
	 */
	public boolean isViewOffers() {
		return viewOffers;
	}

	/**
	 * @param viewOffers the viewOffers to set
	 */
	public void setViewOffers(boolean viewOffers) {
		// This does not notify the list, so the switch appears only after a later
		// notifyDataSetChanged or redraw.
		this.viewOffers = viewOffers;
	}
	/**
	 * @param storeFacebookPage the storeFacebookPage to set
	 */
	public void setStoreFacebookPage(FacebookPage storeFacebookPage) {
		// This does not redraw. The listeners read this field at click time, so they act on the
		// new page right away, while the visible card changes only on rebuild.
		this.storeFacebookPage = storeFacebookPage;
	}
	
	/**
	 * @return the storeFacebookPage if any else null
	 */
	public FacebookPage getStoreFacebookPage() {
		return storeFacebookPage;
	}
}
