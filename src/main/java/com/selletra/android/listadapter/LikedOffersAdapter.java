/*
 * Feeds a list of the user's liked offers and fetches further pages on demand. Each row is one of
 * three kinds, chosen by the offer id: an empty-message row, a load-more row, or an offer row
 * showing images, expiry, title, source page name and distance. Drawing the load-more row starts a
 * background request that uses the shared pageNumber, filterType and loading fields. When the
 * request finishes, the trailing marker in the list is replaced by the new offers. A new marker is
 * appended only when a full page came back. Callers turn paging on by setting pageNumber to
 * something other than -1.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.details.offers.OfferDetailsView;
import com.selletra.android.details.stores.merged.StoreDetailsView;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.DistanceCalculation;
import com.selletra.android.utils.FormatDateTime;
import com.selletra.android.utils.SZSharedPreferences;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class LikedOffersAdapter extends BaseAdapter {
	
	/**
	 * The constructor keeps the caller's list reference itself, so the rows paging adds and
	 * removes also show up in the caller's list.
	 */
	private ArrayList<FacebookOffer> dataToFill = null;
	private Context context;
	private Activity activity;
	/**
	 * -1 turns paging off. Each successful fetch adds one and each failed fetch sets it back to
	 * -1. The request always sends the value held before the fetch runs.
	 */
	private int pageNumber = -1;
	/**
	 * Sent as the second request parameter of every page fetch.
	 */
	private String filterType = "";
	/**
	 * True while a next-page fetch runs, so drawing the load-more row again starts no second one.
	 */
	private boolean loading = false;
	/**
	 * Read once, when the adapter is created. Its user id is the first parameter of each page
	 * request.
	 */
	private SelletraUser user = SZSharedPreferences.getSelletraUser("selletra-user", null);
	
	public LikedOffersAdapter(Activity activity, Context context, ArrayList<FacebookOffer> dataToFill){
		this.context = context;
		this.activity = activity;
		this.dataToFill = dataToFill;
	}
	
	public ArrayList<FacebookOffer> getDataToFill() {
		return dataToFill;
	}

	private HashMap<String, FacebookPage> pagesMap;
	
	public HashMap<String, FacebookPage> getPagesMap() {
		return pagesMap;
	}

	public void setPagesMap(HashMap<String, FacebookPage> pagesMap) {
		this.pagesMap = pagesMap;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FacebookOffer offer = dataToFill.get(position);
		
		View _view = null;

		if (offer.getId().equals("empty-offer-cell")) {
			// A fresh view is inflated every time. The message text comes from the marker offer's
			// title.
			_view = ((LayoutInflater) context.getSystemService(	Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.empty_view, null);
			TextView msg_textView = (TextView) _view.findViewById(R.id.msg_textView);
			msg_textView.setText(offer.getTitle());
		} else if(pageNumber != -1 && position == dataToFill.size()-1 && offer.getId().equals("load-more-posts-matching-my-shopping-list")){

			// Paging runs only when it is on, this is the last row, and the row holds the
			// load-more marker. Drawing this row starts a fetch unless one is already running.
			_view = getMoreCellWorkingView(convertView);

			final ProgressBar more_progressbar = (ProgressBar) _view.findViewById(R.id.progressBar1);
			
			more_progressbar.setVisibility(View.INVISIBLE);
			
			try{
				
				more_progressbar.setVisibility(View.VISIBLE);
				
				// A task object is built on every draw of this row, but it runs only when the
				// loading guard below allows it.
				AsyncTask<String, Void, ArrayList<FacebookOffer>> task = new AsyncTask<String, Void, ArrayList<FacebookOffer>>() {
					@Override
					protected ArrayList<FacebookOffer> doInBackground(String... params) {
						
						SZResponse szResponse;
						// Picks the search origin. If both constants are 0.0, the device location
						// is used when known. With no location, latitude, longitude and radius are
						// all sent as 0. Otherwise the constants and the configured radius are
						// used.
						if ((ConstantData.LAT == 0.0)&&(ConstantData.LNG == 0.0)) {
							if (SelletraController.getLocation() != null) {
								szResponse = GetConnectionAdapter.executeLikedOffers(params[0], pageNumber,
										ConstantData.OFFERS_REQUEST_LIMIT, params[1], SelletraController.getLocation().getLatitude(),
										SelletraController.getLocation().getLongitude(), ConstantData.RADIUS);
							} else {
								szResponse = GetConnectionAdapter.executeLikedOffers(params[0], pageNumber,
										ConstantData.OFFERS_REQUEST_LIMIT, params[1], 0, 0, 0);
							}

						} else {
							szResponse = GetConnectionAdapter.executeLikedOffers(params[0], pageNumber,
									ConstantData.OFFERS_REQUEST_LIMIT, params[1], ConstantData.LAT, ConstantData.LNG,
									ConstantData.RADIUS);
						}
						// With no response, null tells onPostExecute to stop paging and remove the
						// trailing load-more marker so it is not drawn again.
						if(szResponse == null){
							return null;
						}
						else{
							// Stores the filter this page was requested with, so later pages are
							// requested with the same value.
							filterType = params[1];
							SZParsedResponse<ArrayList<FacebookOffer>> response = SZResponseParser.parseUserClaimedOfferData(szResponse);
							// Only HTTP 200 yields offers. Any other code returns null, which ends
							// paging.
							if(response.getResponseCode() == HttpURLConnection.HTTP_OK){
								ArrayList<FacebookOffer> offers = response.getData();
								for (FacebookOffer offer : offers){
									// Replaces each source page's picture with a square profile
									// picture URL built from that page's Facebook id.
									offer.getFrom().setPicture("https://graph.facebook.com/{Facebook-Id}/picture?type=square".replace("{Facebook-Id}", offer.getFrom().getFacebookId()));
								}
								// With a limit of 20, a page of 20 offers gets a new marker and
								// can be followed by another fetch. A page of 19 gets none, so no
								// later draw starts another fetch.
								if(offers.size() >= ConstantData.OFFERS_REQUEST_LIMIT){
									FacebookOffer moreCellData = new FacebookOffer();
									moreCellData.setId("load-more-posts-matching-my-shopping-list");
									offers.add(moreCellData);
								}
								return offers;
							}
							else{
								return null;
							}
						}
					}
					@Override
					protected void onPostExecute(ArrayList<FacebookOffer> offers) {
						// The list and the page number change here, on the main thread, and the
						// list redraws with the changed rows. The old marker must be removed
						// before the new offers are appended. If the order were swapped, the last
						// new offer would be removed instead, and the list could hold two markers.
						loading = false;
						// A success moves page 0 to 1. A null result sets it to -1, and that value
						// fails the paging check in getView from then on.
						pageNumber = offers == null ? -1 : pageNumber + 1;
						// The last row is the marker that started this fetch, because the guard
						// allows only one fetch at a time.
						dataToFill.remove(dataToFill.size()-1);
						if (offers != null)
							dataToFill.addAll(offers);
						notifyDataSetChanged();
						super.onPostExecute(offers);
					}
	            };
				if (!loading) {
					loading = true;
					// The parameters are the user id and the filter, read by doInBackground as
					// params[0] and params[1].
					task.execute(new String[]{user.getUserId(), filterType});
				}
				
			}catch(Exception e){}
		} else {
			// A recycled view is reused only if it contains offer_image, meaning it was inflated
			// from the offer layout. Marker and empty rows lack that view, so a new offer view is
			// inflated instead of reusing one of them.
			if (convertView == null) {
				_view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.liked_offer_list_item, null, false);
			}else {
				ImageView offer_image = (ImageView) convertView.findViewById(R.id.offer_image);
				if(offer_image == null){
					_view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.liked_offer_list_item, null, false);
				}
				else{
					_view = convertView;
				}
			}

			ImageView offer_image = (ImageView) _view.findViewById(R.id.offer_image);
			// Both images go through the shared downloader held by the controller's retaining
			// activity, each with its own default placeholder.
			SelletraController.retainingActivity.getImagesDownloader().loadImage(offer.getImageUrl(), offer_image, ImageWorker.ImageParams.DEFAULT_OFFER_IMAGE, null);

			ImageView page_image = (ImageView) _view.findViewById(R.id.page_image);
			SelletraController.retainingActivity.getImagesDownloader().loadImage(offer.getFrom().getPicture(), page_image, ImageWorker.ImageParams.DEFAULT_FACEBOOK_PAGE, null);


			// Tapping the image opens offer details with the offer as an extra. The slide
			// transition is applied to the parent activity when this activity is hosted inside
			// one.
			offer_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, OfferDetailsView.class);
					intent.putExtra("facebook-offers", offer);
					activity.startActivity(intent);
					if (activity.getParent() == null) {
						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					} else {
						activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}
				}
			});

			TextView offer_expireation_time = (TextView) _view.findViewById(R.id.offer_expireation_time);
			offer_expireation_time.setText(FormatDateTime.formatDateTime(offer.getExpirationTime()));

			TextView offer_name = (TextView) _view.findViewById(R.id.offer_name);
			offer_name.setText(offer.getTitle());

			// The title opens the same offer details screen as the image does.
			offer_name.setOnClickListener(new View.OnClickListener() {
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
			});
			
			TextView page_location = (TextView) _view.findViewById(R.id.page_location);
			page_location.setText(offer.getFrom().getName());
			TextView page_location_distance = (TextView) _view.findViewById(R.id.page_location_distance);
			// Only offers whose source page has a location get the store link, the header text
			// color and a distance.
			if (offer.getFrom().getLocation() != null ){
				page_image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, StoreDetailsView.class);
			            // The store screen gets the page id and is asked to show that page's
			            // offers.
			            intent.putExtra("pageId", offer.getFrom().getFacebookId());
			            intent.putExtra("showOffers", true);
			            activity.startActivity(intent);
			            if (activity.getParent() == null) {
			            	activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			            } else {
			                activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			            }
			        }
			    });
				
				page_location.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, StoreDetailsView.class);
			            intent.putExtra("pageId", offer.getFrom().getFacebookId());
			            intent.putExtra("showOffers", true);
			            activity.startActivity(intent);
			            if (activity.getParent() == null) {
			            	activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			            } else {
			                activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			            }
			        }
			    });
				page_location.setTextColor(activity.getResources().getColor(R.color.header_color));
				page_location_distance.setVisibility(View.VISIBLE);
				
				// The distance uses the same origin rule as the page request. It is hidden when
				// both constants are 0.0 and the device location is unknown.
				if ((ConstantData.LAT == 0.0)&&(ConstantData.LNG == 0.0)) {
					if (SelletraController.getLocation() != null) {
						page_location_distance.setText(DistanceCalculation
								.getDistanceString(DistanceCalculation.distanceCalc(SelletraController.getLocation().getLatitude(),
										SelletraController.getLocation().getLongitude(),
										offer.getFrom().getLocation().getLatitude(),
										offer.getFrom().getLocation().getLongitude()), context));

					} else {
						page_location_distance.setVisibility(View.INVISIBLE);
					}
				} else {
					page_location_distance.setText(DistanceCalculation.getDistanceString(DistanceCalculation
							.distanceCalc(ConstantData.LAT, ConstantData.LNG,
									offer.getFrom().getLocation().getLatitude(),
									offer.getFrom().getLocation().getLongitude()), context));
				}
				
			}else {
				// Listeners, color and visibility are reset here because a recycled view may still
				// carry the settings from a previous offer that had a location.
				page_image.setOnClickListener(null);
				page_location.setOnClickListener(null);
				page_location.setTextColor(Color.GRAY);
				page_location_distance.setVisibility(View.INVISIBLE);
			}
			
		}
		return _view;
	}

	@Override
	public int getCount() {
		// Marker rows are counted, so the count includes the load-more and empty rows.
		return this.dataToFill.size();
	}

	@Override
	public Object getItem(int location) {
		return this.dataToFill.get(location);
	}

	@Override
	public long getItemId(int location) {
		// The id is the position, so ids shift whenever rows are removed or appended.
		return location;
	}
	
	/**
	 * The given convertView is ignored, and a new load-more view is inflated on every call.
	 */
	private View getMoreCellWorkingView(View convertView) {
		
		return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.more_cell, null);
	}
}
