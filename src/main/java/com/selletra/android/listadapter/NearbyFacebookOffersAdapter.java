/*
 * Feeds a list of nearby offers. Each row is either an empty-message row, in one of two layouts
 * chosen by isFromEmpty, or an offer row. An offer row shows the offer image, the page picture,
 * expiry, title, a count of the page's other offers, the page name and the distance. setDataToFill
 * merges incoming offers at the front of the current list and skips any whose Facebook id is
 * already present. setCategories swaps in a whole new list instead. When highlighting is on, a
 * newly added offer gets a colored background on its first draw only. Every offer row drawn hides
 * the global loader.
 */
package com.selletra.android.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.details.offers.OfferDetailsView;
import com.selletra.android.details.stores.merged.StoreDetailsView;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.utils.DistanceCalculation;
import com.selletra.android.utils.FormatDateTime;
import com.selletra.android.utils.SZLoader;

import java.util.ArrayList;

public class NearbyFacebookOffersAdapter extends BaseAdapter {
	
	private ArrayList<FacebookOffer> dataToFill = null;
	private Context context;
	private Activity activity;
	/**
	 * When true, offers flagged as newly added are highlighted the first time they are drawn.
	 */
	private boolean addBackgroundColorToCell = false;
	/**
	 * Chooses which layout the empty-offer marker row uses.
	 */
	private boolean isFromEmpty = false;
	private String filterType = "";
	
	public NearbyFacebookOffersAdapter(Activity activity, Context context, ArrayList<FacebookOffer> dataToFill){
		this.context = context;
		this.activity = activity;
		this.dataToFill = dataToFill;
	}
	
	public ArrayList<FacebookOffer> getDataToFill() {
		return dataToFill;
	}
	
	public void setDataToFill(ArrayList<FacebookOffer> data) {
		// Each new offer is checked against every row currently held. For example, merging [A, B]
		// into [C] yields [B, A, C], because each kept offer is inserted at index 0. A repeated id
		// within data is skipped as well, since the first copy is already in the list when the
		// second is checked. The list is not redrawn here; notifyDataSetChanged must run for the
		// changes to appear.
		for(FacebookOffer newFacebookOffer : data){
			boolean isToAdd = true;
			for(FacebookOffer oldFacebookOffer : dataToFill){
				if(newFacebookOffer.getFacebookId().equals(oldFacebookOffer.getFacebookId())){
					isToAdd = false;
				}
			}
			if(isToAdd)
				dataToFill.add(0,newFacebookOffer);
		}
	}
	
	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FacebookOffer offer = dataToFill.get(position);
		
		View _view = null;

		// Both branches handle the same marker id and differ only in their layout. A fresh view is
		// inflated each time.
		if (offer.getId().equals("empty-offer-cell") && isFromEmpty) {
			_view = ((LayoutInflater) context.getSystemService(	Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.nearby_empty_view, null);
			TextView msg_textView = (TextView) _view.findViewById(R.id.msg_textView);
			msg_textView.setText(offer.getTitle());
		}
		else if(offer.getId().equals("empty-offer-cell")  && !isFromEmpty) {
			
			_view = ((LayoutInflater) context.getSystemService(	Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty_view, null);
			TextView msg_textView = (TextView) _view.findViewById(R.id.msg_textView);
			msg_textView.setText(offer.getTitle());
			
		}
		else {

			// A recycled view is reused only if it came from the offer layout, detected by the
			// presence of offer_image.
			if (convertView == null) {
				_view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.facebook_offer_list_item, null, false);

			} else {
				ImageView offer_image = (ImageView) convertView.findViewById(R.id.offer_image);
				if(offer_image == null){
					_view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.facebook_offer_list_item, null, false);
				}
				else{
					_view = convertView;
				}
			}

			ImageView offer_image = (ImageView) _view.findViewById(R.id.offer_image);
			SelletraController.retainingActivity.getImagesDownloader().loadImage(offer.getImageUrl(), offer_image, ImageWorker.ImageParams.DEFAULT_OFFER_IMAGE, null);

			ImageView page_image = (ImageView) _view.findViewById(R.id.page_image);
			SelletraController.retainingActivity.getImagesDownloader().loadImage(offer.getFrom().getPicture(), page_image, ImageWorker.ImageParams.DEFAULT_FACEBOOK_PAGE, null);



			//highlight a newly added offer once
			if(isAddBackgroundColorToCell() && offer.isNewlyAdded()){
				// The flag is cleared on the offer itself, so redraws after scrolling fall to the
				// white branch. That branch also resets backgrounds left on recycled views.
				offer.setNewlyAdded(false);
				_view.setBackgroundResource(R.color.new_offers_posts_tmp_bg_color);
			}else{
				_view.setBackgroundResource(R.color.white);
			}

			
			TextView offer_expireation_time = (TextView) _view.findViewById(R.id.offer_expireation_time);
			offer_expireation_time.setText(FormatDateTime.formatDateTime(offer.getExpirationTime()));
			
			TextView offer_name = (TextView) _view.findViewById(R.id.offer_name);
			offer_name.setText(offer.getTitle());
			
			// The two listeners are shared by several views in the row. Which views use the store
			// listener depends on the offer count and the page location below.
			View.OnClickListener offerDetailsNavClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent offerDetails = new Intent(context, OfferDetailsView.class);
					offerDetails.putExtra("facebook-offers", offer);
					activity.startActivity(offerDetails);
					if (activity.getParent() == null) {
						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					} else {
						activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}
				}
			};
			
			View.OnClickListener storeDetailsNavClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, StoreDetailsView.class);
					// The store screen receives the page object as well as its id, and is asked to
					// show the page's offers.
					intent.putExtra("facebook-page", offer.getFrom());
		            intent.putExtra("showOffers", true);
		            intent.putExtra("pageId", offer.getFrom().getFacebookId());
		            activity.startActivity(intent);
		            if (activity.getParent() == null) {
		            	activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		            } else {
		            	activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		            }
				}
			};
			
			offer_image.setOnClickListener(offerDetailsNavClickListener);
			offer_name.setOnClickListener(offerDetailsNavClickListener);
			
			
			TextView number_of_offers = (TextView) _view.findViewById(R.id.number_of_offers);
			Button view_offer = (Button) _view.findViewById(R.id.view_offer);
			
			// With a count of 1, the label is blank and a tap opens this offer. With a count of 4,
			// the label reads "+3" and taps open the store page instead.
			if(offer.getFrom().getOfferCount() == 1){
				number_of_offers.setText("");
				number_of_offers.setOnClickListener(offerDetailsNavClickListener);
				view_offer.setOnClickListener(offerDetailsNavClickListener);
			} else {
				number_of_offers.setText("+" + (offer.getFrom().getOfferCount()-1));
				number_of_offers.setOnClickListener(storeDetailsNavClickListener);
				view_offer.setOnClickListener(storeDetailsNavClickListener);
			} 
			
			TextView page_name = (TextView) _view.findViewById(R.id.page_name);
			page_name.setText(offer.getFrom().getName());
			TextView page_distance = (TextView) _view.findViewById(R.id.page_distance);
			// Without a page location, the page listeners are cleared, the name turns gray and the
			// distance is hidden. This resets recycled views that had a location before.
			if (offer.getFrom().getLocation() != null ){
				page_image.setOnClickListener(storeDetailsNavClickListener);
				page_name.setOnClickListener(storeDetailsNavClickListener);
				page_name.setTextColor(activity.getResources().getColor(R.color.header_color));
				page_distance.setVisibility(View.VISIBLE);
				
				// If both constants are 0.0, the device location is the origin. With no device
				// location, the distance is hidden.
				if ((ConstantData.LAT == 0.0)&&(ConstantData.LNG == 0.0)) {
					if (SelletraController.getLocation() != null) {
						page_distance.setText(DistanceCalculation
								.getDistanceString(DistanceCalculation.distanceCalc(SelletraController.getLocation().getLatitude(),
										SelletraController.getLocation().getLongitude(),
										offer.getFrom().getLocation().getLatitude(),
										offer.getFrom().getLocation().getLongitude()), context));

					} else {
						page_distance.setVisibility(View.INVISIBLE);
					}
				} else {
					page_distance.setText(DistanceCalculation.getDistanceString(DistanceCalculation
							.distanceCalc(ConstantData.LAT, ConstantData.LNG,
									offer.getFrom().getLocation().getLatitude(),
									offer.getFrom().getLocation().getLongitude()), context));
				}
				
			}else {
				page_image.setOnClickListener(null);
				page_name.setOnClickListener(null);
				page_name.setTextColor(Color.GRAY);
				page_distance.setVisibility(View.INVISIBLE);
			}
			
			// Runs on every offer-row draw, not on empty-marker rows.
			SZLoader.SZLoaderHide();
		}
		return _view;
	}

	@Override
	public int getCount() {
		return this.dataToFill.size();
	}

	@Override
	public Object getItem(int location) {
		return this.dataToFill.get(location);
	}

	@Override
	public long getItemId(int location) {
		// The id is the position, so ids change when setDataToFill inserts rows at the front.
		return location;
	}
	
	public boolean isFromEmpty() {
		return isFromEmpty;
	}

	public void setFromEmpty(boolean isFromEmpty) {
		this.isFromEmpty = isFromEmpty;
	}
	
	/**
	 * Replaces the list reference outright, with no merge or duplicate check.
	 */
	public void setCategories(ArrayList<FacebookOffer> cat) {
		this.dataToFill = cat;
	}

	public void setAddBackgroundColorToCell(boolean addBackgroundColorToCell) {
		this.addBackgroundColorToCell = addBackgroundColorToCell;
	}
	
	public boolean isAddBackgroundColorToCell() {
		return addBackgroundColorToCell;
	}
}
