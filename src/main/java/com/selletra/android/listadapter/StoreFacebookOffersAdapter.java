/*
 * Feeds an Android list with a store's Facebook offers, turning each FacebookOffer in dataToFill
 * into one row. getView picks a row layout from the item's id: two sentinel ids give an
 * empty-message row or a connection-error row, a "facebook-page" item at position 0 gives a page
 * header, and every other item gives an offer row. Callers grow the list through setDataToFill,
 * which keeps the header on top. Tapping the header or an offer row starts a details activity with
 * a left slide animation.
 */
package com.selletra.android.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.details.offers.OfferDetailsView;
import com.selletra.android.details.stores.merged.StoreDetailsView;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.utils.DistanceCalculation;
import com.selletra.android.utils.FormatDateTime;

import java.util.ArrayList;
import java.util.HashMap;

public class StoreFacebookOffersAdapter extends BaseAdapter {
	
	/**
	 * Backing list, held by reference and not copied, so changes made through getDataToFill or the
	 * caller's own list show up in getCount and getView at once.
	 */
	private ArrayList<FacebookOffer> dataToFill = null;
	private int pageNumber = -1;
	private String filterType = "";
	private HashMap<String,FacebookPage> pagesMap;
	
	private Context context;
	private Activity activity;
	
	/**
	 * aActivity starts the details screens and runs the slide animations; aContext inflates
	 * layouts and reads resources. pDataToFill must not be null, because getCount and
	 * setDataToFill use it directly.
	 */
	public StoreFacebookOffersAdapter(Activity aActivity, Context aContext, ArrayList<FacebookOffer> pDataToFill) { 
		this.context = aContext; 
		activity = aActivity;
		this.dataToFill = pDataToFill;
	}
	
	public ArrayList<FacebookOffer> getDataToFill() {
		return dataToFill;
	}

	/**
	 * Merges rather than replaces. Each incoming offer whose Facebook id is not already in the
	 * list is inserted at index 0, or at 1 below a "facebook-page" header row, so a batch lands
	 * above older items in reverse order. Example: list [C] plus data [A, B] gives [B, A, C]. The list grows during the loop, so a repeated id
	 * inside data is added only once. Every offer in data must have a non-null Facebook id.
	 */
	public void setDataToFill(ArrayList<FacebookOffer> data) {
		for (FacebookOffer offer : data) {
			boolean isToAdd = true;
			// The whole current list is scanned for each incoming offer, so merging n offers into
			// m costs about n times m id comparisons; the scan does not stop at the first match.
			for (FacebookOffer o : dataToFill) {
				if (offer.getFacebookId().equals(o.getFacebookId())) {
					isToAdd = false;
				}
			}
			
			if (isToAdd) {
				// Index 1 keeps the page header at position 0, the only position where getView
				// renders it as a header.
				this.dataToFill.add(!dataToFill.isEmpty() && dataToFill.get(0).getId().equals("facebook-page") ? 1 : 0, offer);
			}
			
		}
	}
	
	public HashMap<String,FacebookPage> getPagesMap() {
		return pagesMap;
	}

	public void setPagesMap(HashMap<String,FacebookPage> pPagesMap) {
		this.pagesMap = pPagesMap;
	}

	public String getFilterType() {
		return filterType;
	}

	public void setFilterType(String filterType) {
		this.filterType = filterType;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * The sentinel rows and the header are inflated fresh on every call, so only ordinary offer
	 * rows reuse convertView.
	 */
	public View getView(int position, View convertView, ViewGroup parent)  {
		View v;
		final FacebookOffer offer = dataToFill.get(position);
		
		// Sentinel row whose title carries the message shown when there are no offers.
		if (offer.getId().equals("empty-offer-cell")) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.empty_view, null);
			
			TextView messageText = (TextView)v.findViewById(R.id.msg_textView);
			messageText.setText(offer.getTitle());
			
		} else if (offer.getId().equals("error-connection-cell")) {
			// Connection-error row; its static layout needs no data from the item.
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.error_view, null);
			
		
		} else if (((position) == 0 && offer.getId().equals("facebook-page"))) {
			// A "facebook-page" item counts as the header only at position 0; at any other
			// position it falls through to the ordinary offer-row branch.
			v = getFacebookPageDetailsCell(convertView); 
			
			
			
			// Fill with data.
			ImageView pageCover = (ImageView)v.findViewById(R.id.page_cover);
			SelletraController.retainingActivity.getImagesDownloader().loadImage(offer.getFrom().getPicCover(), 
					pageCover, ImageWorker.ImageParams.INFO_FACEBOOK_PAGE,null);
			
			
			ImageView pageCoverMask = (ImageView)v.findViewById(R.id.cover);
			pageCoverMask.setBackgroundColor(context.getResources().getColor(R.color.page_mask));
			
			ImageView pageImage = (ImageView)v.findViewById(R.id.page_image);
			SelletraController.retainingActivity.getImagesDownloader().loadImage(offer.getFrom().getPicture(), 
					pageImage, ImageWorker.ImageParams.DEFAULT_FACEBOOK_PAGE,null);
			
			TextView pageName = (TextView) v.findViewById(R.id.page_name);
			pageName.setText(offer.getFrom().getName());
			
			TextView numberOfFollower = (TextView) v.findViewById(R.id.number_of_followers);
			// Appending an empty string turns the count into text, so setText(CharSequence) runs
			// instead of the int overload, which expects a string resource id.
			numberOfFollower.setText(offer.getFrom().getFollowerCount()+"");
			
			TextView numberOfOffers = (TextView) v.findViewById(R.id.number_of_offers);
			numberOfOffers.setText(offer.getFrom().getOfferCount()+"");
			
			TextView destance = (TextView) v.findViewById(R.id.destance);

			// With no location the distance label is hidden and the header gets no click listener;
			// the same happens when either coordinate is exactly 0, which is treated as unknown.
			if (offer.getFrom().getLocation() != null ) {
				if (offer.getFrom().getLocation().getLatitude() == 0 || offer.getFrom().getLocation().getLongitude() == 0) {
					
					destance.setVisibility(View.INVISIBLE);
					
				} else {
					TextView locationInfo = (TextView) v.findViewById(R.id.location_info);
					locationInfo.setText(offer.getFrom().getLocation().getStreet()+
							" ," + offer.getFrom().getLocation().getCity());
					
					v.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, StoreDetailsView.class);
						
							
							String pageId = offer.getFrom().getFacebookId();
							// Falls back to the offer owner's Facebook id when the page has a null
							// or empty id.
							if (pageId == null || pageId.length() == 0) {
								pageId = offer.getOwnerFacebookId();
							} 
							
							intent.putExtra("pageId", pageId);
							intent.putExtra("showOffers", true);
							activity.startActivity(intent);
							// When this activity is hosted inside a parent activity, the
							// transition is applied to the parent instead.
							if(activity.getParent() == null) {
								activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
							} else {
								activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
							}
							
						}
					});
					
					
					// LAT and LNG both 0 means there is no fixed reference point, so the distance
					// is measured from the device location in SelletraController, and the label is
					// hidden if that is null too. Otherwise the fixed point is used even when a
					// device location exists.
					if (ConstantData.LAT == 0 && ConstantData.LNG == 0 ) {
						if (SelletraController.getLocation() != null) {
							destance.setText(DistanceCalculation.getDistanceString(DistanceCalculation.distanceCalc(SelletraController.getLocation().getLatitude(),
									SelletraController.getLocation().getLongitude(),
									offer.getFrom().getLocation().getLatitude(),
									offer.getFrom().getLocation().getLongitude()),
									context));
							destance.setVisibility(View.VISIBLE);
						} else {
							destance.setVisibility(View.INVISIBLE);
						}
						
					} else {
						destance.setText(DistanceCalculation.getDistanceString(DistanceCalculation.distanceCalc(ConstantData.LAT,
								ConstantData.LNG,
								offer.getFrom().getLocation().getLatitude(),
								offer.getFrom().getLocation().getLongitude()),
								context));
						destance.setVisibility(View.VISIBLE);
					}
					
				}
			} else {
				destance.setVisibility(View.INVISIBLE);
			}
		}
		else {
			// Ordinary offer row. A recycled view is kept only if it contains offer_image; a
			// recycled header, empty or error view lacks it and is replaced by a freshly inflated
			// offer layout.
			v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.store_offer_list_item, null, false);
				
				
			} else {
				ImageView img =(ImageView) v.findViewById(R.id.offer_image);
				if (img == null) {
					LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.store_offer_list_item, null, false);
				}
			}
			
			ImageView offerImage = (ImageView) v.findViewById(R.id.offer_image);
			// Images load through the shared downloader on SelletraController.retainingActivity,
			// which must be set before any row is drawn.
			SelletraController.retainingActivity.getImagesDownloader().loadImage(
					offer.getImageUrl(), offerImage, ImageWorker.ImageParams.DEFAULT_OFFER_IMAGE,null);
			
			// Listeners are set again on each bind, so a recycled row always opens the offer now
			// at this position.
			offerImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context, OfferDetailsView.class);
					// The whole offer travels in the intent under "facebook-offers", so
					// FacebookOffer must be storable as an intent extra.
					intent.putExtra("facebook-offers", offer);
					activity.startActivity(intent);
					
					if(activity.getParent() == null) {
						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					} else {
						activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}
				}
			});
			
			
			TextView offerExpireationTime = (TextView) v.findViewById(R.id.offer_expireation_time);
			offerExpireationTime.setText(FormatDateTime.formatDateTime(offer.getExpirationTime()));
			
			// Set Offer Name.
			TextView offerName = (TextView) v.findViewById(R.id.offer_name);
			offerName.setText(offer.getTitle());
			// Tapping the title opens the same details screen as tapping the image.
			offerName.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, OfferDetailsView.class);
					intent.putExtra("facebook-offers", offer);
					activity.startActivity(intent);
					
					if(activity.getParent() == null) {
						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					} else {
						activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}
				}
			});
		}
		
		return v;
	}
	
	/**
	 * Inflates a new page-header view on every call.
	 */
	private View getFacebookPageDetailsCell(View v) {
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return vi.inflate(R.layout.facebook_page_details_table_header_cell,null);
			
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
		// The position serves as the id, so ids shift whenever setDataToFill inserts items above.
		return location;
	}    
}
