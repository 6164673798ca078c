/*
 * Renders an offer detail list in which a FacebookOffer row is followed by CommentsInfo rows, and
 * connects that row's like, follow, claim, share and comment buttons to network calls and other
 * screens. getView binds the offer into one cached view. Each button click runs a task whose
 * background step calls likeOffer, followStore or claimOffer, and whose post step updates the
 * button, sets a flag on the offer and calls notifyDataSetChanged so the next bind shows the new
 * state. The first bind of a non-expired offer row fetches that offer's Facebook comments and
 * appends them to dataToFill, where they appear as comment rows. A claimed offer shows a QR code
 * built by encodeAsBitmap, with a character set chosen by guessAppropriateEncoding.
 */
package com.selletra.android.listadapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.selletra.android.connection.PostConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.CommentsInfo;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.details.offers.AddNewComment;
import com.selletra.android.details.offers.ShareOfferView;
import com.selletra.android.details.stores.merged.StoreDetailsView;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.myprofile.MyProfileView;
import com.selletra.android.myprofile.PrivacySettingsView;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.requests.GsonRequestsGenerator;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.usersprofiles.UserProfileView;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.DistanceCalculation;
import com.selletra.android.utils.FacebookUtilities;
import com.selletra.android.utils.FormatDateTime;
import com.selletra.android.utils.SZGoogleAnalytics;
import com.selletra.android.utils.SZSharedPreferences;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class OfferDetailsViewAdapter extends BaseAdapter {

	/**
	 * Concatenating with an empty string uses Class.toString, so the tag reads "class " followed
	 * by the fully qualified class name.
	 */
	private static final String LOG_TAG = "" + OfferDetailsViewAdapter.class;

	private Context context;
	/**
	 * The backing list is the same reference the caller passed in. Comments fetched in getView are
	 * appended to it with addAll. getView casts any element that is not a FacebookOffer to
	 * CommentsInfo, so the list must hold only those two types.
	 */
	private List<Object> dataToFill = null;
	/**
	 * Read and written only through its accessors in this class; getView does not consult it.
	 */
	private int pageNumber = 1;
	private Activity activity;
	/**
	 * Read and written only through its accessors; nothing else in this class uses it.
	 */
	private String facebookCommentsPage = "";
	/**
	 * Starts true so that the first bind of a non-expired offer row starts the comment fetch set
	 * up in getView.
	 */
	private boolean loadComments = true;

	/**
	 * The offer cell is inflated once and kept here. Every non-expired offer bind returns this
	 * same view, ignoring convertView, and sets its texts and listeners again.
	 */
	private View offerView = null;

	/**
	 * Loaded from shared preferences once, when the adapter is built, under the key
	 * "selletra-user" with null as the default, so a later change of user is not seen. It supplies
	 * the access token for the comment fetch and the id compared against comment authors.
	 */
	private SelletraUser user = SZSharedPreferences.getSelletraUser("selletra-user", null);
	/**
	 * Also captured once at construction. It is the fallback origin for the store distance when
	 * ConstantData.LAT and ConstantData.LNG are both zero.
	 */
	private Location location = SelletraController.getLocation();

	/**
	 * The activity is used for strings, resources, starting screens and toasts, while context
	 * inflates layouts and builds intents. data becomes dataToFill directly.
	 */
	public OfferDetailsViewAdapter(Activity activity, Context context,
			List<Object> data) {
		super();
		this.context = context;
		this.activity = activity;
		this.dataToFill = data;
	}

	public List<Object> getDataToFill() {
		return dataToFill;
	}

	public void setDataToFill(List<Object> dataToFill) {
		this.dataToFill = dataToFill;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * Returns true if each element in {@code subset} is in {@code superset}.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		// An empty subset yields true. Each element of subset is checked with contains, so a List
		// superset is scanned once per element.
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Branches on the item type: a FacebookOffer becomes either an expired-offer message or the
	 * full offer cell, and any other item is bound as a comment row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object viewData = dataToFill.get(position);
		View v = convertView;
		if (viewData instanceof FacebookOffer) {
			final FacebookOffer offer = (FacebookOffer) viewData;
			// An offer whose id is the literal "expired-offer" gets a freshly inflated empty view
			// showing only its title, with none of the buttons and without the comment fetch
			// below.
			if (offer.getId().equals("expired-offer")) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.empty_view, null);
				TextView msg_textView = (TextView) v
						.findViewById(R.id.msg_textView);
				msg_textView.setText(offer.getTitle()
						);
			} else {
				// Reusing the cached cell keeps the same view objects between binds, so the
				// listeners set below capture the offer from the latest bind.
				if (offerView == null) {
					LayoutInflater vi = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					offerView = vi.inflate(
							R.layout.facebook_offer_details_cell, null);
				}
				v = offerView;
				ImageView pageImage = (ImageView) v
						.findViewById(R.id.page_image);
				SelletraController.retainingActivity.getImagesDownloader()
						.loadImage(offer.getFrom().getPicture(), pageImage,
								ImageWorker.ImageParams.DEFAULT_FACEBOOK_PAGE, null);

				ImageView offerImage = (ImageView) v
						.findViewById(R.id.offer_image);
				SelletraController.retainingActivity.getImagesDownloader()
						.loadImage(offer.getImageUrl(), offerImage,
								ImageWorker.ImageParams.DEFAULT_OFFER_IMAGE, null);

				// The label shows only when something follows the offer. With a count of 1 (the
				// offer alone) it is hidden; after comments are appended, the rebind from
				// notifyDataSetChanged makes it visible.
				v.findViewById(R.id.offer_comments_label_layout).setVisibility(
						getCount() <= 1 ? View.GONE : View.VISIBLE);

				final String tirms = offer.getTerms();
				final TextView offerTerms = (TextView) v
						.findViewById(R.id.offer_tirms);
				final TextView moreLessTirms = (TextView) v
						.findViewById(R.id.more_less);
				// Reset to "more" first so a reused cell starts with the terms collapsed.
				moreLessTirms.setText(activity.getString(R.string.more));
				// Terms longer than 90 characters are cut to their first 90 plus the
				// R.string.there_dotes suffix. For 120-character terms, characters 0 to 89 show
				// until the toggle expands them to all 120. The expanded or collapsed state is
				// kept only in the toggle's label text, which the click handlers test for the
				// R.string.more string.
				if (tirms.length() > 90) {
					offerTerms
							.setText(tirms.substring(0, 90)
									+ activity
											.getString(R.string.there_dotes));
					moreLessTirms.setText(activity.getString(R.string.more));
					moreLessTirms.setVisibility(View.VISIBLE);
					moreLessTirms.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// If the label holds "more", the full terms are shown and the label
							// switches to "less"; otherwise the terms collapse back to the
							// 90-character cut.
							if (moreLessTirms.getText().toString()
									.contains(activity.getString(R.string.more))) {
								offerTerms.setText(tirms);
								moreLessTirms.setText(activity
										.getString(R.string.less));
							} else {
								offerTerms
										.setText(tirms.substring(0, 90)
												+ activity
														.getString(R.string.there_dotes));
								moreLessTirms.setText(activity
										.getString(R.string.more));
							}
						}
					});
					// Tapping the terms text itself toggles exactly as the label does, reading the
					// same label text for the current state.
					offerTerms.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (moreLessTirms.getText().toString()
									.contains(activity.getString(R.string.more))) {
								offerTerms.setText(tirms);
								moreLessTirms.setText(activity
										.getString(R.string.less));
							} else {
								offerTerms
										.setText(tirms.substring(0, 90)
												+ activity
														.getString(R.string.there_dotes));
								moreLessTirms.setText(activity
										.getString(R.string.more));
							}
						}
					});
				} else {
					// INVISIBLE rather than GONE keeps the toggle's space in the layout when the
					// terms are short.
					offerTerms.setText(tirms);
					moreLessTirms.setVisibility(View.INVISIBLE);
				}

				TextView offerNumberOfShares = (TextView) v
						.findViewById(R.id.offer_number_of_shares);
				// Counts come from the offer object, so the like count shown here rises by one
				// when a successful like is followed by the rebind.
				offerNumberOfShares.setText(" " + offer.getShareCount());

				TextView offerNumberOfComments = (TextView) v
						.findViewById(R.id.offer_number_of_comments);
				offerNumberOfComments.setText(" " + offer.getCommentCount());                                            
				 
				TextView offerNumberOflikes = (TextView) v
						.findViewById(R.id.offer_number_of_likes);
				offerNumberOflikes.setText(" " + offer.getLikeCount());

				
				
				TextView offerExpireationTime = (TextView) v
						.findViewById(R.id.offer_expireation_time);
				offerExpireationTime.setText(FormatDateTime
						.formatDateTime(offer.getExpirationTime()));

				TextView offerCreatedTime = (TextView) v
						.findViewById(R.id.offer_created_time);
				offerCreatedTime.setText(FormatDateTime.formatDateTime(offer
						.getCreatedTime()));

				TextView offerName = (TextView) v.findViewById(R.id.offer_name);
				offerName.setText(offer.getTitle());

				TextView pageLocation = (TextView) v
						.findViewById(R.id.page_location);
				pageLocation.setText(offer.getFrom().getName());

				TextView pageDistance = (TextView) v
						.findViewById(R.id.page_location_distance);
				

				// A store location counts as usable only when it is present and both latitude and
				// longitude are nonzero. Only then do the store name and page image open the store
				// screen and a distance show. Otherwise the store icon is hidden, the distance is
				// blanked and the name is greyed.
				if (offer.getFrom().getLocation() != null && offer.getFrom().getLocation().getLatitude() != 0  &&
						offer.getFrom().getLocation().getLongitude() != 0) {

					/* set store on click listener */

					pageLocation.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							Intent intent = new Intent(context,StoreDetailsView.class);
							String pageId=offer.getFrom().getFacebookId();
							// The page id falls back to the offer owner's Facebook id when the
							// sender's id is null or empty; the page image listener below uses the
							// same fallback.
							if(pageId==null || pageId.length()==0){
								pageId = offer.getOwnerFacebookId();
							}
							intent.putExtra("pageId", pageId);
							intent.putExtra("showOffers", true);
							activity.startActivity(intent);

							// When this activity runs inside a parent activity, the transition is
							// set on the parent, as this listener and the others here do.
							if (activity.getParent() == null) {
								activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
							} else {
								activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
							}
							
						}
					});
					
					pageImage.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, StoreDetailsView.class);
							String pageId=offer.getFrom().getFacebookId();
							if(pageId==null || pageId.length()==0){
								pageId = offer.getOwnerFacebookId();
							}
							intent.putExtra("pageId", pageId);
							intent.putExtra("showOffers", true);
							activity.startActivity(intent);

							if (activity.getParent() == null) {
								activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
							} else {
								activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
							}
							
						}
					});

					/* distance calculation */
					double distance = 0.0;

					// The origin is ConstantData.LAT and ConstantData.LNG unless both are exactly
					// zero, in which case the device location captured at construction is used.
					// With no such location, distance stays 0.0 and that value is formatted.
					if (ConstantData.LAT == 0.0 && ConstantData.LNG == 0.0) {
						if (location != null) {
							distance = DistanceCalculation.distanceCalc(
									location.getLatitude(),
									location.getLongitude(), offer.getFrom()
											.getLocation().getLatitude(), offer
											.getFrom().getLocation()
											.getLongitude());
						}
					} else {
						distance = DistanceCalculation.distanceCalc(
								ConstantData.LAT, ConstantData.LNG, offer
										.getFrom().getLocation().getLatitude(),
								offer.getFrom().getLocation().getLongitude());
					}

					pageDistance.setText(DistanceCalculation
							.getDistanceString(distance, context));

				} else {
					ImageView storeIcon_imageView = (ImageView) v
							.findViewById(R.id.store_icon_imageView);
					storeIcon_imageView.setVisibility(View.INVISIBLE);
					pageDistance.setText("");
					pageLocation.setTextColor(Color.GRAY);
				}

				final Button like = (Button) v.findViewById(R.id.like_offer);
				like.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						SZGoogleAnalytics.trackEvent(activity.getString(R.string.like_offer_action), activity.getString(R.string.like_offer_action), activity.getString(R.string.like_offer_action), 1);
						// Before liking, a session lacking "publish_stream" is asked for the
						// extended write permissions if they are not all granted yet. The request
						// is started but not awaited: the like task below is launched right away,
						// and any exception from the permission request is swallowed.
						if (Session.getActiveSession() != null && !Session.getActiveSession().getPermissions()
								.contains("publish_stream")) {
							try {
								List<String> PERMISSIONS = ConstantData.FacebookPermissions
										.getExtendedFbWritePremissions();
								Session session = Session.getActiveSession();
								if (session != null) {
									List<String> permissions = session
											.getPermissions();
									if (!isSubsetOf(PERMISSIONS, permissions)) {
										Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
												activity, PERMISSIONS);
										session.requestNewPublishPermissions(newPermissionsRequest);
									}
								}
							} catch (Exception e) {

							}
						}
						// doInBackground returns the HTTP status from likeOffer, and onPostExecute
						// receives it as responseCode.
						new AsyncTask<Void, Void, Integer>() {

							@Override
							protected Integer doInBackground(Void... params) {
								return likeOffer(user, offer, like);
							}

							@Override
							protected void onPostExecute(Integer responseCode) {
								// Only status 200 counts as success. The offer is then marked
								// liked and its like count raised by one, so the isLiked branch
								// below renders the disabled button on the next bind. Any other
								// result, or null, shows the failure toast instead.
								if (responseCode != null
										&& responseCode == HttpURLConnection.HTTP_OK) {
									like.setText(activity
											.getString(R.string.liked));
									offer.setLiked(true);
									offer.setLikeCount(offer.getLikeCount()+1);
									like.setTextColor(Color.GRAY);
									Drawable d = activity
											.getResources().getDrawable(
													R.drawable.like_disabled);
									// COMPLEX_UNIT_PX returns its value unchanged, so the icon is
									// 30 by 30 pixels at any density. The 3 dip padding scales
									// with density, for example to 6 pixels at a density of 2.0.
									d.setBounds(
											0,
											0,
											(int) TypedValue.applyDimension(
													TypedValue.COMPLEX_UNIT_PX,
													30, activity.getResources()
															.getDisplayMetrics()),
											(int) TypedValue.applyDimension(
													TypedValue.COMPLEX_UNIT_PX,
													30, activity.getResources()
															.getDisplayMetrics()));
									like.setCompoundDrawablePadding((int) TypedValue
											.applyDimension(
													TypedValue.COMPLEX_UNIT_DIP,
													3, activity.getResources()
															.getDisplayMetrics()));
									like.setCompoundDrawables(d, null, null,
											null);
									like.setEnabled(false);
									notifyDataSetChanged();
								} else {
									makeToast(
											activity.getString(R.string.like_failed),
											false);
								}
								super.onPostExecute(responseCode);
							}

						}.execute();
						
					}
				});
				// Restores the liked look on every bind of an already liked offer: grey "liked"
				// text, the disabled like icon at 30 pixels, and the button disabled.
				if (offer.isLiked()) {
					like.setText(activity.getString(R.string.liked));
					like.setTextColor(Color.GRAY);
					like.setEnabled(false);
					Drawable d = activity.getResources()
							.getDrawable(R.drawable.like_disabled);
					d.setBounds(
							0,
							0,
							(int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_PX, 30, activity
											.getResources().getDisplayMetrics()),
							(int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_PX, 30, activity
											.getResources().getDisplayMetrics()));
					like.setCompoundDrawablePadding((int) TypedValue
							.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
									activity.getResources()
											.getDisplayMetrics()));
					like.setCompoundDrawables(d, null, null, null);
				}

				final Button followStore = (Button) v
						.findViewById(R.id.follow_store);
				// A store that is already followed shows "following" and the button is disabled
				// before the click listener is attached.
				if (offer.isStoreFollowed()) {
					followStore.setText(activity.getString(R.string.following));
					followStore.setEnabled(false);
				}
				followStore.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						
						SZGoogleAnalytics.trackEvent(activity.getString(R.string.follow_store_action), activity.getString(R.string.follow_store_action), activity.getString(R.string.follow_store_action), 1);
						new AsyncTask<Void, Void, Integer>() {

							@Override
							protected Integer doInBackground(Void... params) {
								// The follow request uses the sender page's Facebook id as it is,
								// without the owner-id fallback used when opening the store
								// screen.
								return followStore(offer, offer.getFrom()
										.getFacebookId(), followStore);
							}

							@Override
							protected void onPostExecute(Integer responseCode) {
								// Status 409 is handled the same as 200: both show the success
								// toast, disable the button and mark the store as followed on the
								// offer.
								if (responseCode != null
										&& (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CONFLICT)) {
									makeToast(
											activity.getString(R.string.followed_successfully),
											true);
									followStore.setText(activity
											.getString(R.string.following));
									followStore.setEnabled(false);
									offer.setStoreFollowed(true);
									notifyDataSetChanged();
								} else {
									makeToast(
											activity.getString(R.string.follow_failed),
											false);
								}
								super.onPostExecute(responseCode);
							}
						}.execute();
					}
				});

				final Button claimeOffer = (Button) v
						.findViewById(R.id.clame_offer);
				final ImageView qrImage = (ImageView) v.findViewById(R.id.qr_image);
				final TextView qrContent = (TextView)v.findViewById(R.id.qr_content);
				// A claimed offer hides the claim button and shows a QR code instead. The code
				// encodes the offer's barcode value when that value is non-null and non-empty,
				// captioned by the alternate text when that text is non-null. Otherwise both the
				// code and the caption are "fb.com/" followed by the offer's Facebook id.
				if (offer.isClaimed()) {
					claimeOffer.setText(activity
							.getString(R.string.offer_saved_1));
					claimeOffer.setTextColor(Color.GRAY);
					claimeOffer.setEnabled(false);
					claimeOffer.setVisibility(View.INVISIBLE);
					if(offer.getBarcodeValue()!=null &&
							!offer.getBarcodeValue().equals("")){
						try {
							// Requests a 200-pixel square. A null bitmap leaves the image view
							// unchanged, and a WriterException skips setting the caption as well.
							Bitmap bm = encodeAsBitmap(offer.getBarcodeValue(), BarcodeFormat.QR_CODE, 200);
							if(bm!=null){
								qrImage.setImageBitmap(bm);
							}
							if(offer.getBarcodeAltText()!=null){
								qrContent.setText(offer.getBarcodeAltText());
							}else{
								qrContent.setText(offer.getBarcodeValue());
							}
							
						} catch (WriterException e) {
						}
					}else{
						try {
							Bitmap bm = encodeAsBitmap("fb.com/"+offer.getFacebookId(), BarcodeFormat.QR_CODE, 200);
							if(bm!=null){
								qrImage.setImageBitmap(bm);
							}
							
							qrContent.setText("fb.com/"+offer.getFacebookId());
						} catch (WriterException e) {
							
						}
					}
					qrContent.setVisibility(View.VISIBLE);
					qrImage.setVisibility(View.VISIBLE);
				} else {
					// An unclaimed offer shows the claim button. A successful claim marks the
					// offer claimed, so the next bind takes the QR branch above.
					claimeOffer.setVisibility(View.VISIBLE);
					claimeOffer.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							
							SZGoogleAnalytics.trackEvent(activity.getString(R.string.claim_offer_action), activity.getString(R.string.claim_offer_action), activity.getString(R.string.claim_offer_action), 1);
							new AsyncTask<Void, Void, Integer>() {

								@Override
								protected Integer doInBackground(Void... params) {
									return claimOffer(user, offer, claimeOffer);
								}

								@Override
								protected void onPostExecute(
										Integer responseCode) {
									// Only status 200 is a successful claim. The button then turns
									// grey and disabled, the offer is flagged as claimed, and
									// notifyDataSetChanged triggers the rebind.
									if (responseCode != null
											&& responseCode == HttpURLConnection.HTTP_OK) {
										makeToast(
												activity.getString(R.string.successfully_claimed),
												true);
										claimeOffer
												.setText(activity
														.getString(R.string.offer_claimed_1));
										claimeOffer
												.setTextColor(Color.GRAY);
										claimeOffer.setEnabled(false);
										offer.setClaimed(true);
										notifyDataSetChanged();
									} else {
										makeToast(
												activity.getString(R.string.claim_faild),
												false);
									}
									super.onPostExecute(responseCode);
								}

							}.execute();

						}
					});
				}

				final Button shareOffer = (Button) v
						.findViewById(R.id.share_offer);
				// An already shared offer gets a disabled grey button with the share_disabled
				// icon, sized like the like icon.
				if (offer.isShared()) {
					shareOffer.setEnabled(false);
					shareOffer.setText(activity.getString(R.string.shared));
					shareOffer.setTextColor(Color.GRAY);
					Drawable d = activity.getResources()
							.getDrawable(R.drawable.share_disabled);
					d.setBounds(
							0,
							0,
							(int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_PX, 30, activity
											.getResources().getDisplayMetrics()),
							(int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_PX, 30, activity
											.getResources().getDisplayMetrics()));
					shareOffer
							.setCompoundDrawablePadding((int) TypedValue
									.applyDimension(
											TypedValue.COMPLEX_UNIT_DIP,
											3,
											activity.getResources()
													.getDisplayMetrics()));
					shareOffer.setCompoundDrawables(d, null, null, null);
				}
				shareOffer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						SZGoogleAnalytics.trackEvent(activity.getString(R.string.share_offer_action), activity.getString(R.string.share_offer_action), activity.getString(R.string.share_offer_action), 1);
						// The same permission request as for liking runs here, again without
						// waiting for its outcome before the share screen opens.
						if (Session.getActiveSession() != null && !Session.getActiveSession().getPermissions()
								.contains("publish_stream")) {
							try {
								List<String> PERMISSIONS = ConstantData.FacebookPermissions
										.getExtendedFbWritePremissions();
								Session session = Session.getActiveSession();
								if (session != null) {
									List<String> permissions = session
											.getPermissions();
									if (!isSubsetOf(PERMISSIONS, permissions)) {
										Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
												activity, PERMISSIONS);
										session.requestNewPublishPermissions(newPermissionsRequest);
									}
								}
							} catch (Exception e) {

							}
						}

						Intent intent = new Intent(context,
								ShareOfferView.class);
						intent.putExtra("facebook-offers", offer);
						// The offer travels as the "facebook-offers" extra, and the share screen's
						// result returns to the activity's onActivityResult under request code
						// ConstantData.OFFER_SHARE.
						activity.startActivityForResult(intent, ConstantData.OFFER_SHARE);
						if (activity.getParent() == null) {
							activity.overridePendingTransition(
									R.anim.slide_in_left, R.anim.slide_out_left);
						} else {
							activity.getParent().overridePendingTransition(
									R.anim.slide_in_left, R.anim.slide_out_left);
						}
					}
				});

				Button comment = (Button) v.findViewById(R.id.comment_on_post);
				comment.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						/* social sharing is off: offer to open the privacy settings */
						if (!ConstantData.SocialShare) {
							final Dialog dialog = new Dialog(context,
									android.R.style.Theme_Translucent_NoTitleBar);
							dialog.setContentView(R.layout.comment_on_facebook_offer_dilaog);
							Button setting = (Button) dialog.findViewById(R.id.setting);
							Button cancel = (Button) dialog.findViewById(R.id.cancel);
							
							setting.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									// Privacy settings open for a result with request code 0, and
									// the dialog is then dismissed; the cancel button only
									// dismisses it.
									activity.startActivityForResult(new Intent(context,PrivacySettingsView.class), 0);
									if (activity.getParent() == null) {
										activity.overridePendingTransition(R.anim.present_view_in, R.anim.present_view_out);
									} else {
										activity.getParent().overridePendingTransition(R.anim.present_view_in, R.anim.present_view_out);
									}	
									dialog.dismiss();
								}
							});
							
							cancel.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View view) {
									dialog.dismiss();
								}
							});
							
							dialog.show();
						}
						else {
							SZGoogleAnalytics.trackEvent(activity.getString(R.string.add_comment_action), activity.getString(R.string.add_comment_action), activity.getString(R.string.add_comment_action), 1);
	
							// If "publish_stream" is already among the granted permissions, the
							// comment screen opens directly under request code
							// ConstantData.ADD_COMMENT. Otherwise the permissions are requested
							// first and the screen opens from the session callback.
							if (ConstantData.FacebookPermissions.getGrantedFacebookPermissions() != null &&
								ConstantData.FacebookPermissions.getGrantedFacebookPermissions().contains("publish_stream")) {
								Intent intent = new Intent(context,
										AddNewComment.class);
								intent.putExtra("facebook-offers", offer);
								// Unlike the other screens here, this transition is set on this
								// activity itself, not on its parent.
								activity.startActivityForResult(intent, ConstantData.ADD_COMMENT);
								activity.overridePendingTransition(
										R.anim.present_view_in,
										R.anim.present_view_out);
							}
							else{
								try{
									final List<String> PERMISSIONS =  
											ConstantData.FacebookPermissions.getExtendedFbWritePremissions();
									List<String> permissions = FacebookUtilities.getUserPermissions();
									// If FacebookUtilities already reports all the extended
									// permissions, this branch does nothing further on this click.
									if(!isSubsetOf(PERMISSIONS, permissions)){
										Session.NewPermissionsRequest newPermissionsRequest =
												new Session.NewPermissionsRequest(activity, PERMISSIONS);
										
										// The callback opens the comment screen only after the
										// session is opened, or its token updated, without error,
										// and only if the user's permissions then include all the
										// extended ones. It removes itself first, so later session
										// changes do not open the screen again.
										Session.StatusCallback callback = new Session.StatusCallback() {
											
											@Override
											public void call(Session session, SessionState state,
													Exception exception) {
												if (exception == null && 
														(state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED)) {
													List<String> permissions = FacebookUtilities.getUserPermissions();
													if (permissions != null && isSubsetOf(PERMISSIONS, permissions)) {
														Session.getActiveSession().removeCallback(this);
														Intent intent = new Intent(context,
																AddNewComment.class);
														intent.putExtra("facebook-offers", offer);
														activity.startActivityForResult(intent, ConstantData.ADD_COMMENT);
														activity.overridePendingTransition(
																R.anim.present_view_in,
																R.anim.present_view_out);
													}
												}
											}
										};
										
										// The callback is registered by opening the active session
										// with the login UI allowed, and the publish permission
										// request is then made on that session. Exceptions are
										// logged with the class tag.
										Session session =  Session.openActiveSession(activity, true, callback);
										session.requestNewPublishPermissions(newPermissionsRequest);
									}
								}
								catch(Exception e){
									Log.e(LOG_TAG, e.getMessage(), e);
								}
							}
							
						}
					}
				});

				// The comments fetch runs only once per adapter, on the first bind of an offer
				// row, because loadComments is cleared before the task starts. Later binds never fetch
				// again, even for a different offer.
				if (loadComments) {
					loadComments = false;
					try {
						new AsyncTask<String, Void, Boolean>() {

							// The fetched comments, which onPostExecute adds on the UI
							// thread.
							private ArrayList<CommentsInfo> comments;

							@Override
							protected Boolean doInBackground(String... params) {
								
								// Parameters for the Graph API call: a field selection for the
								// comment authors and the stored user's access token.
								Bundle bundleParams = new Bundle();
								bundleParams.putString("fileds",
										"from.fields(id,name,picture)");
								bundleParams.putString("access_token",
										user.getFacebookAccessToken());
								Session session = Session.getActiveSession();
								// Sends a GET to the offer's Facebook id followed by "/comments",
								// run with executeAndWait so the response is ready before parsing.
								Request request = new Request(
										session,
										offer.getFacebookId() + "/comments",
										bundleParams, HttpMethod.GET);

					
								Response response = request
										.executeAndWait();
								// A null parse result, or a null or empty comment list, gives
								// false, so onPostExecute appends nothing in those cases.
								SZParsedResponse<ArrayList<CommentsInfo>> parsedResponse = SZResponseParser
										.parseFacebookComments(response);
								if (parsedResponse == null) {
									return false;
								} else {
									comments = parsedResponse.getData();
									return parsedResponse.getData() != null
											&& parsedResponse.getData().size() > 0 ? true
											: false;
								}
							}

							@Override
							protected void onPostExecute(Boolean result) {
								if (result) {
									// The comments are appended after the items already present.
									// The rebind from notifyDataSetChanged shows them as comment
									// rows and reveals the comments label.
									dataToFill.addAll(comments);
									notifyDataSetChanged();
								}

								super.onPostExecute(result);
							}

						}.execute(offer.getFacebookId());

					} catch (Exception e) {
					}
				}

			}

		} else {
			// Every non-offer item is treated as a comment. Copying the comment's user id into its
			// user info makes that id travel with the "selletra-user" extra when the author's
			// profile is opened.
			final CommentsInfo info = (CommentsInfo) viewData;
			final String commentUserId = info.getUserId();
			info.getUserInfo().setUserId(info.getUserId());

			// BaseAdapter reports a single view type by default, so the list may hand the offer
			// cell back as convertView. A view lacking the comment_user_name text is therefore
			// replaced by a freshly inflated comment row.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.offer_comment_row, null);
			} else {
				TextView view = (TextView) v
						.findViewById(R.id.comment_user_name);
				if (view == null) {
					LayoutInflater vi = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.offer_comment_row, null);
				}
			}
			final TextView userName = (TextView) v
					.findViewById(R.id.comment_user_name);
			ImageView userImageView = (ImageView) v
					.findViewById(R.id.comment_user_photp);
			// The author's first and last names are joined with a space and rendered through
			// Html.fromHtml, so HTML entities in names display as characters.
			String data = info.getUserInfo().getFirstName() + " "
					+ info.getUserInfo().getLastName();
			if (!data.equals("")) {
				userName.setTextKeepState(Html.fromHtml(data));
			} else {
				userName.setText(context.getString(R.string.loading));
			}
			// The author picture loads through the shared image downloader, with the default user
			// profile image parameters.
			SelletraController.retainingActivity.getImagesDownloader()
					.loadImage(info.getUserInfo().getPictureURL(),
							userImageView,
							ImageWorker.ImageParams.DEFAULT_USER_PROFILE_IMAGE, null);

			// Author ids whose first character is "F" and that are longer than one character get
			// the header colour and open a profile on tap. For example, "F42" is linked, while
			// "42", or "F" alone, is shown in the info colour and made not clickable.
			if (info.getUserId().substring(0, 1).contains("F")
					&& info.getUserId().length() > 1) {
				userName.setTextColor(activity.getResources().getColor(
						R.color.header_color));
				userName.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The signed-in user's own comments open MyProfileView with the stored
						// user; other comments open UserProfileView with the comment's user info.
						// The name, picture and whole-row listeners all follow this rule.
						if (user.getUserId().equals(commentUserId)) {
							Intent intent = new Intent(context,
									MyProfileView.class);
							intent.putExtra("selletra-user", user);
							activity.startActivity(intent);
						} else {
							Intent intent = new Intent(context,
									UserProfileView.class);
							intent.putExtra("selletra-user", info.getUserInfo());
							activity.startActivity(intent);
						}
						if (activity.getParent() == null) {
							activity.overridePendingTransition(
									R.anim.slide_in_left, R.anim.slide_out_left);
						} else {
							activity.getParent().overridePendingTransition(
									R.anim.slide_in_left, R.anim.slide_out_left);
						}
					}
				});
				userImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (user.getUserId().equals(commentUserId)) {
							Intent intent = new Intent(context,
									MyProfileView.class);
							intent.putExtra("selletra-user", user);
							activity.startActivity(intent);
						} else {
							Intent intent = new Intent(context,
									UserProfileView.class);
							intent.putExtra("selletra-user", info.getUserInfo());
							activity.startActivity(intent);
						}
						if (activity.getParent() == null) {
							activity.overridePendingTransition(
									R.anim.slide_in_left, R.anim.slide_out_left);
						} else {
							activity.getParent().overridePendingTransition(
									R.anim.slide_in_left, R.anim.slide_out_left);
						}
					}
				});
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (user.getUserId().equals(commentUserId)) {
							Intent intent = new Intent(context,
									MyProfileView.class);
							intent.putExtra("selletra-user", user);
							activity.startActivity(intent);
							if (activity.getParent() == null) {
								activity.overridePendingTransition(
										R.anim.slide_in_left,
										R.anim.slide_out_left);
							} else {
								activity.getParent().overridePendingTransition(
										R.anim.slide_in_left,
										R.anim.slide_out_left);
							}
						} else {
							Intent intent = new Intent(context,
									UserProfileView.class);
							intent.putExtra("selletra-user", info.getUserInfo());
							activity.startActivity(intent);
							if (activity.getParent() == null) {
								activity.overridePendingTransition(
										R.anim.slide_in_left,
										R.anim.slide_out_left);
							} else {
								activity.getParent().overridePendingTransition(
										R.anim.slide_in_left,
										R.anim.slide_out_left);
							}
						}
					}
				});
			} else {
				// Authors whose ids fall outside the linked form get the info colour, and their
				// name, picture and row are made not clickable.
				userName.setTextColor(activity.getResources().getColor(
						R.color.info_color));
				userImageView.setClickable(false);
				userName.setClickable(false);
				v.setClickable(false);
			}

			TextView commentMessage = (TextView) v
					.findViewById(R.id.comment_message);
			commentMessage.setText(info.getMessage());

			TextView commentSince = (TextView) v
					.findViewById(R.id.comment_date);
			// Cleared first, so a timestamp that matches neither pattern leaves the field empty
			// instead of showing a reused row's old date.
			commentSince.setText("");

			try {
				// The creation time is parsed first with milliseconds and then without them; Z
				// accepts numeric offsets such as +0000. If both attempts fail, the first parse
				// error is logged.
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				commentSince.setText(FormatDateTime.formatDateTime(df
						.parse(info.getDateCreated())));
			} catch (ParseException e) {
				try {
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd'T'HH:mm:ssZ");
					commentSince.setText(FormatDateTime.formatDateTime(df
							.parse(info.getDateCreated())));
				} catch (ParseException e1) {
					Log.e(LOG_TAG, e.getMessage(), e);
				}
			}

		}

		return v;
	}

	/**
	 * Copies the owner id into the owner Facebook id before the offer is serialised, so the
	 * request body carries it. The claim is posted with the offer's Facebook id and the HTTP
	 * status is returned. It is called from the claim task's background step.
	 */
	protected int claimOffer(SelletraUser user, FacebookOffer offer,
			Button claimeOffer) {
		offer.setOwnerFacebookId(offer.getOwnerId());
		SZResponse response =  PostConnectionAdapter.executeClaimOffer(GsonRequestsGenerator.buildFacebookOffer(offer), offer.getFacebookId());
		return response.getResponseCode();
	}

	@Override
	public int getCount() {
		// The offer row plus any comments appended after the fetch.
		return dataToFill.size();
	}

	@Override
	public Object getItem(int position) {
		return dataToFill.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the id.
		return position;
	}

	/**
	 * Builds a custom toast with either the success icon or the no-connection icon beside the
	 * message, placed at the top of the screen 300 pixels down.
	 */
	private void makeToast(String msgStr, boolean isSuccesfull) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.successfull_toast,
				(ViewGroup) activity.findViewById(R.id.successfull_toast_root));
		TextView mesg = (TextView) layout.findViewById(R.id.textView1);
		ImageView img = (ImageView) layout.findViewById(R.id.imageView1);
		if (isSuccesfull) {
			img.setBackgroundResource(R.drawable.success_message_icon);
		} else {
			img.setBackgroundResource(R.drawable.no_internt_connection);
		}
		mesg.setText(msgStr);
		Toast toast = new Toast(activity.getApplicationContext());
		toast.setGravity(Gravity.TOP, 0, 300);
		toast.setDuration(3);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Follows the same pattern as claimOffer: the owner Facebook id is set from the owner id, the
	 * offer is serialised and posted as a like under its Facebook id, and the status code is
	 * returned for the like task's post step.
	 */
	private int likeOffer(SelletraUser user, FacebookOffer offer, Button like) {
		offer.setOwnerFacebookId(offer.getOwnerId());
		SZResponse response =  PostConnectionAdapter.executeLikeOffer(GsonRequestsGenerator.buildFacebookOffer(offer), offer.getFacebookId());
		return response.getResponseCode();
	}

	/**
	 * Only pageId reaches the request. The returned status code decides whether the follow button
	 * switches to "following".
	 */
	private int followStore(FacebookOffer offer, String pageId,
			Button followStore) {
		SZResponse response =  PostConnectionAdapter.executeFollowStore(pageId);
		return response.getResponseCode();
	}
	

	/**
	 * Stored and returned only through these two accessors.
	 */
	public void setFacebookCommentsPage(String facebookCommentsPage) {
		this.facebookCommentsPage = facebookCommentsPage;
	}

	public String getFacebookCommentsPage() {
		return facebookCommentsPage;
	}
	
	/**
	 * Converts a ZXing BitMatrix into a black-and-white ARGB_8888 bitmap. Null contents, or a
	 * format the writer rejects with IllegalArgumentException, give null; a WriterException
	 * reaches the caller.
	 */
	private Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int desiredSize) throws WriterException {
	    if (contents == null) {
	      return null;
	    }
	    Map<EncodeHintType, Object> hints= null;
	    // A character set hint is added only when guessAppropriateEncoding finds a character above
	    // 0xFF; otherwise hints stay null and the writer uses its default.
	    String encoding = guessAppropriateEncoding(contents);
	    if (encoding != null) {
	      hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
	      hints.put(EncodeHintType.CHARACTER_SET, encoding);
	    }
	    MultiFormatWriter writer = new MultiFormatWriter();
	    BitMatrix result;
	    try {
	      // The writer is asked for a desiredSize square, but the loops below use the matrix size
	      // it actually returns.
	      result = writer.encode(contents, format, desiredSize, desiredSize, hints);
	    } catch (IllegalArgumentException iae) {
	      // Unsupported format
	      return null;
	    }
	    int width = result.getWidth();
	    int height = result.getHeight();
	    int[] pixels = new int[width * height];
	    for (int y = 0; y < height; y++) {
	      // Pixels are stored row by row, so (x, y) sits at y * width + x. With width 200, x = 5
	      // and y = 2 land at index 405.
	      int offset = y * width;
	      for (int x = 0; x < width; x++) {
	        pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
	      }
	    }

	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	    return bitmap;
	  }

	  /**
	   * Returns "UTF-8" as soon as a character above 0xFF is seen, and null when every character
	   * fits in one byte. "fb.com/123" gives null, while text containing the euro sign U+20AC
	   * gives "UTF-8".
	   */
	  private static String guessAppropriateEncoding(CharSequence contents) {
	    for (int i = 0; i < contents.length(); i++) {
	      if (contents.charAt(i) > 0xFF) {
	        return "UTF-8";
	      }
	    }
	    return null;
	}

}
