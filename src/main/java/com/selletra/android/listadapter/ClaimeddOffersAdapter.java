/*
 * Backs a list of the user's claimed offers by turning each FacebookOffer in a caller-supplied
 * list into one of three row kinds: an empty-message row, a load-more row or a full offer row. The
 * kinds are told apart by the sentinel ids "empty-offer-cell" and
 * "load-more-posts-matching-my-shopping-list". Showing the load-more row fetches the next page in
 * the background, and the result takes that row's place on the UI thread. Offer rows link taps to
 * detail and store screens and long presses to a delete dialog, and the follow button posts in the
 * background before marking every offer from the same page as followed. The caller sets pageNumber
 * and filterType to choose what is fetched, and pageNumber -1 turns paging off.
 */
package com.selletra.android.listadapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selletra.android.connection.DeleteConnectionAdapter;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.details.offers.OfferDetailsView;
import com.selletra.android.details.stores.merged.StoreDetailsView;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.FormatDateTime;
import com.selletra.android.utils.SZSharedPreferences;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * The list given to the constructor is held by reference, so every add and remove made here also
 * changes the caller's list.
 */
public class ClaimeddOffersAdapter extends BaseAdapter {

	/**
	 * Rows in display order. The list can end with one load-more placeholder or hold only an
	 * empty-message placeholder, and both are recognised by id, not by type.
	 */
	private ArrayList<FacebookOffer> dataToFill = null;
	/**
	 * Page index sent with the next fetch. While it is -1, getView never treats the last row as a
	 * load-more row. Each successful fetch adds one, and a failed fetch sets it back to -1.
	 */
	private int pageNumber = -1;
	/**
	 * Sent as the second fetch parameter and compared when choosing the message for an emptied
	 * list; it starts as the empty string.
	 */
	private String filterType="";
	/**
	 * True while the next page is being fetched, so redrawing the load-more row starts no second
	 * fetch.
	 */
	private boolean loadingMore = false;
	
	/**
	 * The activity starts screens, reads strings, shows toasts and sets transitions, while context
	 * inflates row layouts and builds intents.
	 */
	Activity activity = null;
	private Context context;

	public ClaimeddOffersAdapter(Activity activity,Context context, ArrayList<FacebookOffer> dataToFill) {
		this.context = context;
		this.activity = activity;
		this.dataToFill = dataToFill;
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

	/**
	 * Must be set to a page index before the load-more row can start a fetch; leaving it at -1
	 * keeps paging off.
	 */
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Every row kind, placeholders included, comes from the same list, so position maps
		// straight to an index in dataToFill.
		final FacebookOffer offer = dataToFill.get(position);
		View workingView = null;

		// The empty-message row is only recognised at position 0, which matches the single
		// placeholder added when the last offer is deleted. Its title holds the message to show.
		if (position == 0 && offer.getId().equals("empty-offer-cell"))
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			workingView = inflater.inflate(R.layout.empty_view, null);
			TextView messageText = (TextView) workingView.findViewById(R.id.msg_textView);
			messageText.setText(offer.getTitle());
		} else if(pageNumber != -1 && position == dataToFill.size()-1 && offer.getId().equals("load-more-posts-matching-my-shopping-list")) {
			// The last cell is a placeholder: showing it loads the next page
			workingView = getMoreCellWorkingView(convertView);

			// The spinner starts hidden and is then made visible in the try block, so it shows for
			// as long as this row stays on screen.
			final ProgressBar progressBar = ((ProgressBar)workingView.findViewById(R.id.progressBar1));
			progressBar.setVisibility(View.INVISIBLE);


			try {
				progressBar.setVisibility(View.VISIBLE);
				// When a fetch is already running, the row is still returned with its spinner, but
				// no second task starts.
				if (!loadingMore)
				new AsyncTask<String, Void, ArrayList<FacebookOffer>>() {

					@Override
					protected void onPreExecute() {
						loadingMore = true;
					}

					@Override
					protected ArrayList<FacebookOffer> doInBackground(String... params) {

						SZResponse response = null;
						// Latitude and longitude of exactly 0.0 in the constants mean no fixed
						// position. The last device location is used instead, and when there is
						// none, zeros are sent for latitude, longitude and radius.
						if(ConstantData.LAT == 0.0 && ConstantData.LNG==0.0){
							if(SelletraController.getLocation() != null) {
								// params[0] is the stored user's id and params[1] is filterType,
								// matching the order of the arguments given to execute.
								response =  GetConnectionAdapter.executeUserClaimedOffers(params[0], 
										params[1], pageNumber, ConstantData.OFFERS_REQUEST_LIMIT, SelletraController.getLocation().getLatitude(),
										SelletraController.getLocation().getLongitude(), ConstantData.RADIUS);
							}
							else {
								response =  GetConnectionAdapter.executeUserClaimedOffers(params[0], 
										params[1], pageNumber, ConstantData.OFFERS_REQUEST_LIMIT, 0,
										0, 0);
							}
							
						}
						else
							response =  GetConnectionAdapter.executeUserClaimedOffers(params[0], 
									params[1], pageNumber, ConstantData.OFFERS_REQUEST_LIMIT, ConstantData.LAT,
									ConstantData.LNG, ConstantData.RADIUS);

						// Only the new page is returned; the list and pageNumber change in
						// onPostExecute, on the UI thread. null means the load failed.
						if (response != null) {
							SZParsedResponse<ArrayList<FacebookOffer>> parsedResponse = SZResponseParser.parseUserClaimedOfferData(response);
							// Anything other than HTTP 200 with data falls through to return null,
							// which onPostExecute treats as a failed load.
							if (parsedResponse.getResponseCode() == HttpURLConnection.HTTP_OK
									&& parsedResponse.getData() != null) {
								
								ArrayList<FacebookOffer> offers = parsedResponse.getData();
								// Each poster's picture URL is rebuilt from its page id by filling
								// the placeholder in the square-picture template, replacing
								// whatever picture value came back from the parser.
								for (FacebookOffer offer2 : offers) {
									offer2.getFrom().setPicture("https://graph.facebook.com/{Facebook-Id}/picture?type=square".replace(
											"{Facebook-Id}",  offer2.getFrom().getFacebookId()));
								} 
								
								// A full page suggests that more may follow, so a new load-more
								// row is appended. If the limit were 10, ten results would give
								// eleven rows, while nine results would add no placeholder and end
								// paging.
								if(offers.size()>=ConstantData.OFFERS_REQUEST_LIMIT) {

									FacebookOffer temp = new FacebookOffer();
									temp.setId("load-more-posts-matching-my-shopping-list");
									offers.add(temp);
								}

								return offers;
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(ArrayList<FacebookOffer> result) {
						// The last row, the load-more placeholder, is removed before anything is
						// added, so it is never left in the middle of the list. pageNumber is
						// advanced only on success; on failure it is set back to -1 so the
						// load-more row is not used again.
						dataToFill.remove(dataToFill.size() - 1);
						if (result != null) {
							pageNumber++;
							dataToFill.addAll(result);
						} else {
							pageNumber = -1;
						}
						loadingMore = false;
						notifyDataSetChanged();
						super.onPostExecute(result);
					}
				}.execute(SZSharedPreferences.getSelletraUser("selletra-user", null).getUserId(), filterType);
			} catch (Exception e) {
			}

		} else{

			// A recycled view from a placeholder row has no offer_image, so the offer layout is
			// inflated afresh instead of filling in the wrong layout.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.claimed_facebook_offer_list_item, null);

			}else if(convertView.findViewById(R.id.offer_image)  == null){
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.claimed_facebook_offer_list_item, null);

			}
			workingView = convertView;

			ImageView imageView = (ImageView) workingView.findViewById(R.id.offer_image);

			// Both images go through the shared downloader, each with its own default image passed
			// as a fallback.
			SelletraController.retainingActivity.getImagesDownloader().loadImage(offer.getImageUrl(), imageView,
					ImageWorker.ImageParams.DEFAULT_OFFER_IMAGE,null);

			ImageView pageImg = (ImageView) workingView.findViewById(R.id.page_image);
			SelletraController.retainingActivity.getImagesDownloader().loadImage(offer.getFrom().getPicture(), pageImg,
					ImageWorker.ImageParams.DEFAULT_FACEBOOK_PAGE,null);

			// Tapping the image opens OfferDetailsView with the whole offer as the
			// "facebook-offers" extra. When this activity is hosted inside a parent activity, the
			// slide transition is set on the parent.
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							OfferDetailsView.class);
					intent.putExtra("facebook-offers",
							offer);
					activity.startActivity(intent);
					if (activity.getParent() == null) {
						activity.overridePendingTransition(
								R.anim.slide_in_left,
								R.anim.slide_out_left);
					} else {
						activity.getParent()
						.overridePendingTransition(
								R.anim.slide_in_left,
								R.anim.slide_out_left);
					}
				}

			});
			// A long press opens the delete confirmation. It returns false, so the press is not
			// reported as consumed.
			imageView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					deleteClaimOffer(offer.getFacebookId(), position,offer.isFromFacebook());
					return false;
				}
			});

			final Button followStore = (Button) workingView.findViewById(R.id.follow_store);
			// The button state is set on every bind because views are recycled, so a reused row
			// does not keep another offer's "following" state.
			if(offer.isStoreFollowed()){
				followStore.setText(activity.getString(R.string.following));
				followStore.setEnabled(false);
			} else {
				followStore.setText(activity.getString(R.string.follow_store));
				followStore.setEnabled(true);
			}

			followStore.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The follow request runs off the UI thread, and the button and list are only
					// changed in onPostExecute.
					new AsyncTask<Void, Void, Integer>() {
						protected Integer doInBackground(Void... params) {

							Integer responseCode = null;

							try {
								// Any exception is logged and leaves the code null, which
								// onPostExecute reports as a failure.
								responseCode = followStore(offer, offer.getFrom().getFacebookId(), followStore);
							}catch(Exception e) {
								Log.e(""+String.valueOf( ClaimeddOffersAdapter.class),e.getMessage(), e);
							}
							return responseCode;
						};



						protected void onPostExecute(Integer responseCode) {

							if(responseCode != null && responseCode.intValue() == HttpURLConnection.HTTP_OK) {
								makeToast(activity.getString(R.string.followed_successfully), true);

								followStore.setText(activity.getString(R.string.following));
								followStore.setEnabled(false);
								// Every other offer from the same page is also marked followed, so
								// those rows show "following" after notifyDataSetChanged.
								// Placeholder rows are skipped because they carry no poster.
								for (FacebookOffer offer2 : dataToFill) {
									if(!offer2.getId().equals("load-more-posts-matching-my-shopping-list") &&
											!offer2.getId().equals("empty-offer-cell")) {
										if(offer2.getFrom().getFacebookId().equals(offer.getFrom().getFacebookId()))
											offer2.setStoreFollowed(true);
									}
								}
								offer.setStoreFollowed(true);
								notifyDataSetChanged();
								
							} else {
								makeToast("Follow Faild", false);
							}
						};
					}.execute();




				}
			});

			TextView offerExpireationTime = ((TextView) workingView
					.findViewById(R.id.offer_expireation_time));
			// The expiration time is formatted by FormatDateTime.
			offerExpireationTime.setText(FormatDateTime
					.formatDateTime(offer.getExpirationTime()));

			TextView offerName = ((TextView) workingView
					.findViewById(R.id.offer_name));
			offerName.setText(offer.getTitle());
			offerName.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							OfferDetailsView.class);
					intent.putExtra("facebook-offers",
							offer);
					activity.startActivity(intent);
					if (activity.getParent() == null) {
						activity.overridePendingTransition(
								R.anim.slide_in_left,
								R.anim.slide_out_left);
					} else {
						activity.getParent()
						.overridePendingTransition(
								R.anim.slide_in_left,
								R.anim.slide_out_left);
					}
				}

			});

			offerName.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					deleteClaimOffer(offer.getFacebookId(), position,offer.isFromFacebook());
					return false;
				}
			});

			TextView pageLocation = ((TextView) workingView.findViewById(R.id.page_location));
			
			pageLocation.setText(offer.getFrom().getName());
			
			// Store links are live only when the poster has a location and a position is known,
			// either from the fixed constants or from a device fix. Otherwise taps do nothing and
			// the name is greyed out.
			if(offer.getFrom().getLocation() != null) {
				
				if(ConstantData.LAT == 0.0 && ConstantData.LNG==0.0){
					if(SelletraController.getLocation() != null) {
						pageLocation.setTextColor(activity.getResources().getColor(
								R.color.header_color));
						pageLocation.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, StoreDetailsView.class);
								String pageId = offer.getFrom().getFacebookId();
								// When the poster has no page id, the offer's own id is sent as
								// pageId instead; showOffers is always passed as true.
								if(pageId == null || pageId.length() == 0) {
									pageId = offer.getFacebookId();
								}
								intent.putExtra("pageId", pageId);
								intent.putExtra("showOffers", true);
								activity.startActivity(intent);
								if (activity.getParent() == null) {
									activity.overridePendingTransition(
											R.anim.slide_in_left,
											R.anim.slide_out_left);
								} else {
									activity.getParent()
									.overridePendingTransition(
											R.anim.slide_in_left,
											R.anim.slide_out_left);
								}
							}
						});
						
						
						pageImg.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, StoreDetailsView.class);
								String pageId = offer.getFrom().getFacebookId();
								if(pageId == null || pageId.length() == 0) {
									pageId = offer.getFacebookId();
								}
								intent.putExtra("pageId", pageId);
								intent.putExtra("showOffers", true);
								activity.startActivity(intent);
								if (activity.getParent() == null) {
									activity.overridePendingTransition(
											R.anim.slide_in_left,
											R.anim.slide_out_left);
								} else {
									activity.getParent()
									.overridePendingTransition(
											R.anim.slide_in_left,
											R.anim.slide_out_left);
								}
							}
						});
					} else {
						// The empty listeners replace any left on a recycled view, so a reused row
						// does not keep a live store link.
						pageImg.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						});
						pageLocation.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						});
						pageLocation.setTextColor(Color.GRAY);
					}
				}
				else {
					pageLocation.setTextColor(activity.getResources().getColor(
							R.color.header_color));
					pageLocation.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							Intent intent = new Intent(context,
									StoreDetailsView.class);
							String pageId = offer.getFrom().getFacebookId();
							if(pageId == null || pageId.length() == 0) {
								pageId = offer.getFacebookId();
							}
							intent.putExtra("pageId", pageId);
							intent.putExtra("showOffers", true);
							activity.startActivity(intent);
							if (activity.getParent() == null) {
								activity.overridePendingTransition(
										R.anim.slide_in_left,
										R.anim.slide_out_left);
							} else {
								activity.getParent()
								.overridePendingTransition(
										R.anim.slide_in_left,
										R.anim.slide_out_left);
							}
						}
					});
					
					pageImg.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
					
							Intent intent = new Intent(context,
									StoreDetailsView.class);
							String pageId = offer.getFrom().getFacebookId();
							if(pageId == null || pageId.length() == 0) {
								pageId = offer.getFacebookId();
							}
							intent.putExtra("pageId", pageId);
							intent.putExtra("showOffers", true);
							activity.startActivity(intent);
							if (activity.getParent() == null) {
								activity.overridePendingTransition(
										R.anim.slide_in_left,
										R.anim.slide_out_left);
							} else {
								activity.getParent()
								.overridePendingTransition(
										R.anim.slide_in_left,
										R.anim.slide_out_left);
							}
						}
					});
				}
			} else {
				pageImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				pageLocation.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				pageLocation.setTextColor(Color.GRAY);
			}
			


			Button viewDetails = (Button) workingView
					.findViewById(R.id.view_details);

			viewDetails.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							OfferDetailsView.class);
					intent.putExtra("facebook-offers",
							offer);
					activity.startActivity(intent);
					if (activity.getParent() == null) {
						activity.overridePendingTransition(
								R.anim.slide_in_left,
								R.anim.slide_out_left);
					} else {
						activity.getParent()
						.overridePendingTransition(
								R.anim.slide_in_left,
								R.anim.slide_out_left);
					}
				}

			});

			// Terms longer than 90 characters are cut to the first 90 plus an ellipsis, and the
			// more/less label switches between the cut and the full text. For example, 120
			// characters show 90 first and all 120 after a tap.
			final String tirms = offer.getTerms();
			final TextView offerTirms = (TextView) workingView.findViewById(R.id.offer_tirms);
			final TextView moreLessTirms = (TextView) workingView.findViewById(R.id.more_less);
			// The label is reset on every bind because a recycled row may still show "less" from
			// another offer.
			moreLessTirms.setText(activity.getString(R.string.more));
			if(tirms.length() > 90) {
				offerTirms.setText(tirms.substring(0, 90)+activity.getString(R.string.there_dotes));
				moreLessTirms.setVisibility(View.VISIBLE);
				moreLessTirms.setText(activity.getString(R.string.more));
				moreLessTirms.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The expand state is not stored anywhere else; it is read back from the
						// label text, so both click handlers toggle the same state.
						if(moreLessTirms.getText().toString().contains(activity.getString(R.string.more))) {
							offerTirms.setText(tirms);
							moreLessTirms.setText(activity.getString(R.string.less));
						} else {
							offerTirms.setText(tirms.substring(0, 90)+activity.getString(R.string.there_dotes));
							moreLessTirms.setText(activity.getString(R.string.more));
						}
					}
				});

				offerTirms.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(moreLessTirms.getText().toString().contains(activity.getString(R.string.more))) {
							offerTirms.setText(tirms);
							moreLessTirms.setText(activity.getString(R.string.less));
						} else {
							offerTirms.setText(tirms.substring(0, 90)+"...");
							moreLessTirms.setText(activity.getString(R.string.more));
						}
					}
				});
			} else {
				offerTirms.setText(tirms);
				// INVISIBLE, not GONE, so the row keeps its layout whether or not the terms were
				// cut.
				moreLessTirms.setVisibility(View.INVISIBLE);
			}

			Button showToMerchant = (Button) workingView
					.findViewById(R.id.show_to_merchant);

			showToMerchant.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					String facebook_url = "fb://profile/"+offer.getFacebookId();


					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(facebook_url));
					activity.startActivity(browserIntent);

					if (activity.getParent() == null) {
						activity.overridePendingTransition(
								R.anim.slide_in_left,
								R.anim.slide_out_left);
					} else {
						activity.getParent()
						.overridePendingTransition(
								R.anim.slide_in_left,
								R.anim.slide_out_left);
					}
				}
			});

			// The whole row also opens the delete dialog on a long press, not only the image and
			// the title.
			workingView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					deleteClaimOffer(offer.getFacebookId(), position,offer.isFromFacebook());
					return false;
				}
			});

		}
		return workingView;

	}

	/**
	 * Shows a confirmation dialog. On confirm, an offer that is not from Facebook is deleted on
	 * the server in the background and removed from the list only after HTTP 200. A Facebook offer
	 * is removed at once, and the remaining list is saved to shared preferences.
	 */
	protected void deleteClaimOffer (final String offerId,final int index, final boolean isFromFacebook) {

		final Dialog dialog = new Dialog(context,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.delete_offer_dilaog);

		Button dilaogButton = (Button) dialog
				.findViewById(R.id.dialog_delete_offer);
		dilaogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// This local response is only read on the Facebook path, where it is set to 200 so
				// that the removal block below runs.
				final SZResponse response = new SZResponse();

				if(!isFromFacebook)
					new AsyncTask<Void, Void, Integer>() {

					@Override
					protected Integer doInBackground(Void... params){
						// The network delete runs off the UI thread, and only its status code is
						// passed back to onPostExecute.
						SZResponse response =  DeleteConnectionAdapter.executeDeleteClaimOffer(offerId);
						
						return response.getResponseCode();
					}
					
					@Override
					protected void onPostExecute(Integer iResponseCode) {
						if (iResponseCode != null && iResponseCode == HttpURLConnection.HTTP_OK) {
							makeToast(activity.getString(R.string.successfuly_deleted), true);
							
							// Removing by index shifts later rows up. A list left empty gets a
							// single empty-message row, so text is shown instead of a blank list.
							dataToFill.remove(index);
							if(isFromFacebook)
								SZSharedPreferences.putClaimedFacebookOffers("facebook-claimed-offers", dataToFill);
							
							if(dataToFill.size() == 0) {
								
								FacebookOffer emptyOfferToAdd = new FacebookOffer();
								emptyOfferToAdd.setId("empty-offer-cell");

								if(filterType.equals("All")) {
									emptyOfferToAdd.setTitle(activity.getString(R.string.no_saved_offers));
								}
								else {
									emptyOfferToAdd.setTitle(activity.getString(R.string.no_saved_offers_expiring_soon));
								}
								dataToFill.add(emptyOfferToAdd);
							}
							notifyDataSetChanged();

							// The dialog is dismissed only on success; after a failure it stays
							// open so the user can confirm again or close it.
							dialog.dismiss();
						} else {
							makeToast(activity.getString(R.string.delete_failed), false);
						}
						super.onPostExecute(iResponseCode);
					}
					
				}.execute();
				else
					response.setResponseCode(HttpURLConnection.HTTP_OK);
				
				// This block is reached only for Facebook offers, whose removal needs no server
				// call.
				if(isFromFacebook && response.getResponseCode() ==HttpURLConnection.HTTP_OK ) {
					makeToast(activity.getString(R.string.successfuly_deleted), true);
					
					dataToFill.remove(index);
					if(isFromFacebook)
						SZSharedPreferences.putClaimedFacebookOffers("facebook-claimed-offers", dataToFill);
					
					if(dataToFill.size() == 0) {
						
						FacebookOffer emptyOfferToAdd = new FacebookOffer();
						emptyOfferToAdd.setId("empty-offer-cell");

						// The empty-list message depends on the current filter: one text for all
						// saved offers, another for the expiring-soon view.
						if(filterType.equals(activity.getString(R.string.all))) {
							emptyOfferToAdd.setTitle(activity.getString(R.string.no_saved_offers));
						}
						else {
							emptyOfferToAdd.setTitle(activity.getString(R.string.no_saved_offers_expiring_soon));
						}
						dataToFill.add(emptyOfferToAdd);
					}
					notifyDataSetChanged();

					dialog.dismiss();
				} else if (isFromFacebook && response.getResponseCode() != HttpURLConnection.HTTP_OK) {
					makeToast(activity.getString(R.string.delete_failed), false);
				}
			}
		});

		// Closing just dismisses the dialog and leaves the list untouched.
		Button dialogButton = (Button) dialog.findViewById(R.id.close_dialog);
		dialogButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();

	}
	
	/**
	 * Posts a follow request for storeId and returns its HTTP status code; the caller runs it on a
	 * background thread.
	 */
	private int followStore(FacebookOffer offer, String storeId, Button followStore) {

		SZResponse response = PostConnectionAdapter.executeFollowStore(storeId);
		return response.getResponseCode();
	}

	/**
	 * Builds a custom toast from the successfull_toast layout, with a success icon or a
	 * no-connection icon, shown at the top of the screen 300 pixels down.
	 */
	private void makeToast(String message, boolean isSuccess) {

		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.successfull_toast,
				(ViewGroup) activity.findViewById(R.id.successfull_toast_root));

		TextView mesg = (TextView) layout.findViewById(R.id.textView1);
		ImageView img = (ImageView) layout.findViewById(R.id.imageView1);
		if(isSuccess)
			img.setBackgroundResource(R.drawable.success_message_icon);
		else
			img.setBackgroundResource(R.drawable.no_internt_connection);

		mesg.setText(message);
		Toast toast = new Toast(activity.getApplicationContext());
		toast.setGravity(Gravity.TOP, 0, 300);
		toast.setDuration(3);
		toast.setView(layout);
		toast.show();

	}

	/**
	 * The count includes placeholder rows, so a list holding only the empty-message row reports
	 * one item.
	 */
	@Override
	public int getCount() {
		return dataToFill.size();
	}

	@Override
	public Object getItem(int position) {
		return dataToFill.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids change whenever a row before it is deleted.
		return position;
	}

	/**
	 * Always inflates a new more_cell view and never reuses convertView, so the load-more row
	 * never takes over an offer row's layout.
	 */
	private View getMoreCellWorkingView(View convertView) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return inflater.inflate(R.layout.more_cell, null);
	}
}
