/*
 * Binds a list of Facebook posts to list rows and routes taps to either a post's details or its
 * page's store details. A post whose id is "empty-offer-cell" is drawn as a plain message view
 * holding its title. Every other post fills a post row with two images loaded through the shared
 * image downloader, plus date, likes, title and page name. A highlight flag colours newly added
 * posts once and then clears their mark. The posts list is shared with the caller, and
 * setDataToFill prepends into it.
 */
package com.selletra.android.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selletra.android.data.models.FacebookPost;
import com.selletra.android.details.posts.PostDetailsView;
import com.selletra.android.details.stores.merged.StoreDetailsView;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.utils.FormatDateTime;

import java.util.ArrayList;

public class FacebookPostsAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Kept by reference, so posts that setDataToFill prepends also appear in the caller's list.
	 */
	private ArrayList<FacebookPost> dataToFill = null;
	/**
	 * When true, a post marked newly added gets the highlight colour on its next bind only.
	 */
	private boolean addBackgroundColorToCell = false;
	private Activity activity;

	public FacebookPostsAdapter(Activity activity, Context context,	ArrayList<FacebookPost> dataToFill) {
		this.context = context;
		this.activity = activity;
		this.dataToFill = dataToFill;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		View workingView = null;
		// The position must lie inside the list, because get throws otherwise.
		final FacebookPost post = dataToFill.get(position);

		// Will generate empty message
		if (post.getId().equals("empty-offer-cell")) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			workingView = inflater.inflate(R.layout.empty_view, null);					
			
			TextView messageText = (TextView) workingView.findViewById(R.id.msg_textView);
			messageText.setText(post.getTitle());
			
			return workingView;
		}
		
		workingView = converView;
		if (workingView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			workingView = inflater.inflate(R.layout.facebook_post_list_item, null,false);						
		} else {
			// A recycled view lacking offer_image is the empty-message layout, so a post row is
			// inflated in its place rather than binding into the wrong views.
			if(workingView.findViewById(R.id.offer_image)==null){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				workingView = inflater.inflate(R.layout.facebook_post_list_item, null,false);
			}
		}		
		ImageView postImage = (ImageView) workingView.findViewById(R.id.offer_image);	
		// The second argument to loadImage is the target view, so the downloader draws the fetched
		// post image straight into this row.
		SelletraController.retainingActivity.getImagesDownloader().loadImage(
				post.getImageUrl(),
				postImage,
				ImageWorker.ImageParams.DEFAULT_FACEBOOK_POST_IMAGE,
				null);
		
		final ImageView pageImage = (ImageView) workingView.findViewById(R.id.page_image);
		SelletraController.retainingActivity.getImagesDownloader().loadImage(
				post.getFrom().getPicture(),
				pageImage,
				ImageWorker.ImageParams.DEFAULT_FACEBOOK_PAGE,
				null);
		
		// Clearing the mark means the highlight shows once, and later redraws fall to white. The
		// else branch also wipes a highlight left on a recycled row.
		if (isAddBackgroundColorToCell() && post.isNewlyAdded()) {			
			workingView.setBackgroundResource(R.color.new_offers_posts_tmp_bg_color);
			post.setNewlyAdded(false);
		}
		else
			workingView.setBackgroundResource(R.color.white);		
		
		// Captures this row's post, so the details screen gets the post bound here even after the
		// row is recycled. The transition goes to the parent activity when there is one.
		View.OnClickListener postDetailsNavClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent(context,PostDetailsView.class);
				intent.putExtra("facebook-offers",post);				
				activity.startActivity(intent);
				if(activity.getParent() == null)
					activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				else
					activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}			
		};
		
		View.OnClickListener storeDetalsNavClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,StoreDetailsView.class);
				// Falls back to the post's owner id when the page's Facebook id is null or empty.
				String pageId = post.getFrom().getFacebookId();
				if(pageId == null || pageId.length() == 0)
					pageId = post.getOwnerId();	
				intent.putExtra("pageId", pageId);
				// Asks the store screen not to show its offers.
				intent.putExtra("showOffers", false);
				
				activity.startActivity(intent);
				if(activity.getParent() == null)
					activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				else
					activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}};
		
		// Post image click navigation
		postImage.setOnClickListener(postDetailsNavClickListener);		
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		// Created time
		TextView creationDate = (TextView) workingView.findViewById(R.id.creation_date);
		creationDate.setText(FormatDateTime.formatDateTime(post.getCreatedTime()));		
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		// Likes count
		TextView likesCount = (TextView) workingView.findViewById(R.id.likes_count);
		// Adding an empty string turns the count into text before setText gets it.
		likesCount.setText(post.getLikeCount()+"");
		//////////////////////////////////////////////////////////////////////////////////////////////
		// Offer name
		TextView postName = (TextView) workingView.findViewById(R.id.offer_name);
		postName.setText(post.getTitle());		
		
		postName.setOnClickListener(postDetailsNavClickListener);
		
		////////////////////////////////////////////////////////////////////////////////////
		// Number of posts and redirection
		TextView postsNumber = (TextView) workingView.findViewById(R.id.number_of_offers);
		Button viewPost = (Button) workingView.findViewById(R.id.view_offer);
		
		// With one offer the label is blank and both targets open this post; with an offer count
		// of 4 the label reads "+3" and both open the store details.
		if(post.getFrom().getOfferCount() == 1){
			postsNumber.setText("");
			postsNumber.setOnClickListener(postDetailsNavClickListener);
			viewPost.setOnClickListener(postDetailsNavClickListener);
		}else{
			postsNumber.setText("+"+(post.getFrom().getOfferCount() - 1));
			postsNumber.setOnClickListener(storeDetalsNavClickListener);
			viewPost.setOnClickListener(storeDetalsNavClickListener);
		}
		
		//////////////////////////////////////////////////////////////////////////////////////////////
		// Page name and image
		TextView pageName = (TextView) workingView.findViewById(R.id.page_name);
		pageName.setText(post.getFrom().getName());
		
		pageImage.setOnClickListener(storeDetalsNavClickListener);		
		pageName.setOnClickListener(storeDetalsNavClickListener);		
		
		return workingView;
	}

	@Override
	public int getCount() {
		return dataToFill.size();
	}

	@Override
	public Object getItem(int location) {
		return dataToFill.get(location);
	}

	@Override
	public long getItemId(int location) {
		// The id is just the position, so ids shift when posts are prepended.
		return location;
	}

	public void setDataToFill(ArrayList<FacebookPost> resultToAddToAdapter) {
		// Inserts at the front rather than replacing, so [A, B] plus [C, D] becomes [C, D, A, B].
		// The caller must still notify the adapter.
		dataToFill.addAll(0,resultToAddToAdapter);
	}
	
	public ArrayList<FacebookPost> getDataToFill(){
		return dataToFill;
	}	
	
	/**
	 * Affects only rows bound after the change.
	 */
	public void setAddBackgroundColorToCell(boolean addBackgroundColorToCell) {
		this.addBackgroundColorToCell = addBackgroundColorToCell;
	}

	public boolean isAddBackgroundColorToCell() {
		return addBackgroundColorToCell;
	}
}
