/*
 * Binds a paged feed of offers into list rows and fetches more pages on demand. getView picks one
 * of three row kinds from the item's offer id: an empty-feed message, a trailing load-more cell,
 * or a full offer row. A full row has images, click-through to store or offer details, and claim,
 * like and share sections built by buildUsersAvatarsAndNames. Showing the load-more cell calls
 * requestMoreData, whose callback swaps that cell for the fetched items and advances or clears
 * pageNumber. getView and that callback share the backing list and pageNumber, and each change
 * ends with notifyDataSetChanged.
 */
package com.selletra.android.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookOffer;
import com.selletra.android.data.models.PinShoppingWallItem;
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

import java.util.ArrayList;

public class PinShoppingWallAdapter extends BaseAdapter {

	/**
	 * The caller's list itself, not a copy; requestMoreData's callback edits it in place, so
	 * anyone else holding the reference sees the new items.
	 */
	private ArrayList<PinShoppingWallItem> listToDrow = null;
	private Context context;
	private Activity activity;
	/**
	 * Page to request next; -1 means no further page, which keeps the load-more branch in getView
	 * from ever firing.
	 */
	private int pageNumber=-1;
	private String userId= new String();
	/**
	 * True while the next page is being fetched, so redrawing the load-more cell starts no second
	 * fetch.
	 */
	private boolean loadingMore = false;

	/**
	 * The activity supplies strings, starts the detail screens and sets their transitions; the
	 * context is used for inflating layouts and building intents.
	 */
	public PinShoppingWallAdapter(Activity activity, Context context,
			ArrayList<PinShoppingWallItem> listToDrow, String userId) {
		this.context = context;
		this.activity = activity;
		this.listToDrow = listToDrow;
		this.userId = userId;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View wallIteam = null;
		// Marker items are told apart from real offers only by their offer id string, so the
		// checks below compare it first.
		PinShoppingWallItem iteam = listToDrow.get(position);
		// An "empty_cell" marker gets a fresh message view wherever it sits in the list.
		if (iteam.getOfferFbId().equals("empty_cell")) {
			wallIteam = showEmptyView();
		} else if (listToDrow.size() - 1 == position
				&& iteam.getOfferFbId().equals("load-more-data-cell")
				&& this.pageNumber != -1 && this.pageNumber < 6) {
			// Reaching the trailing "load more" cell fetches the next page
			wallIteam = getMoreCellWorkingView(convertView);
			// The load-more layout is always inflated anew, so these lookups never see a recycled
			// row.
			ProgressBar progressBar = (ProgressBar) wallIteam
					.findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.INVISIBLE);
			TextView moreCellTxtView = (TextView) wallIteam
					.findViewById(R.id.more_cell_txtView);
			moreCellTxtView.setClickable(true);

			progressBar.setVisibility(View.VISIBLE);

			this.requestMoreData();

		} else {
			try {
				wallIteam = getWallItemView(convertView);
				ImageView iteamImage = (ImageView) wallIteam
						.findViewById(R.id.iteam_photo);
				ImageView pageImage = (ImageView) wallIteam
						.findViewById(R.id.page_image);
				TextView offerTitle = (TextView) wallIteam
						.findViewById(R.id.page_name);
				// Titles over 40 characters are cut to their first 37 plus the there_dotes string;
				// a 50-character title shows 37 characters and then that string.
				offerTitle
						.setText(iteam.getOfferTitle().length() > 40 ? iteam
								.getOfferTitle().substring(0, 37)
								+ this.activity.getString(R.string.there_dotes)
								: iteam.getOfferTitle());
				// A drawable already held by the item is shown at once on a white background;
				// otherwise the downloader loads the URL and, unlike the page image below, gets
				// the item as its last argument.
				Drawable drawable = iteam.getDrawable();
				if (drawable != null) {
					iteamImage.setBackgroundColor(Color.WHITE);
					iteamImage.setImageDrawable(drawable);
				} else {
					SelletraController
							.retainingActivity
							.getImagesDownloader()
							.loadImage(
									iteam.getImageUrl(),
									iteamImage,
									ImageWorker.ImageParams.SHOPPING_WALL_OFFER_IMAGE,
									iteam);
				}

				SelletraController
						.retainingActivity
						.getImagesDownloader()
						.loadImage(
								iteam.getFeedPage().getPicture(),
								pageImage,
								ImageWorker.ImageParams.DEFAULT_FACEBOOK_PAGE,
								null);

				// Tapping the page image opens StoreDetailsView for the item's page with offers
				// shown.
				pageImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								StoreDetailsView.class);
						intent.putExtra("pageId", iteam.getFeedPage()
								.getFacebookId());
						intent.putExtra("showOffers", true);
						activity.startActivity(intent);
						// When this activity is embedded in a parent, the slide animation is set
						// on the parent, which runs the transition.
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
				});

				iteamImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								OfferDetailsView.class);
						// The offer screen gets a new FacebookOffer that carries only the Facebook
						// id.
						FacebookOffer offer = new FacebookOffer();
						offer.setFacebookId(iteam.getOfferFbId());
						intent.putExtra("facebook-offers", offer);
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
				});
			
				LinearLayout sharesLayoutData = (LinearLayout) wallIteam
						.findViewById(R.id.shares_layout_data);
				LinearLayout claimsLayoutData = (LinearLayout) wallIteam
						.findViewById(R.id.claimes_layout_data);
				LinearLayout likesLayoutData = (LinearLayout) wallIteam
						.findViewById(R.id.likes_layout_data);

				LinearLayout sharesLayoput = (LinearLayout) wallIteam
						.findViewById(R.id.shares_layout);
				LinearLayout claimsLayout = (LinearLayout) wallIteam
						.findViewById(R.id.claimes_layout);
				LinearLayout likesLayout = (LinearLayout) wallIteam
						.findViewById(R.id.likes_layout);

				LinearLayout sharesNamesLayout = (LinearLayout) wallIteam
						.findViewById(R.id.shares_names_layout_data);
				LinearLayout claimsNamesLayout = (LinearLayout) wallIteam
						.findViewById(R.id.claimes_names_layout_data);
				LinearLayout likesNamesLayout = (LinearLayout) wallIteam
						.findViewById(R.id.likes_names_layout_data);

				TextView claims = (TextView) wallIteam
						.findViewById(R.id.claimes_count);
				TextView shares = (TextView) wallIteam
						.findViewById(R.id.shares_count);
				TextView likes = (TextView) wallIteam
						.findViewById(R.id.likes_count);

				// Each of the three sections shows only for a non-null, non-empty user list; the
				// singular or plural label follows the list size alone, so one claimer gives the
				// claim string even when followed counts add more.
				if (iteam.getUsresClaimedOffer() != null
						&& iteam.getUsresClaimedOffer().size() != 0) {
					claimsLayout.setVisibility(View.VISIBLE);
					buildUsersAvatarsAndNames(
							iteam.getUsresClaimedOffer(),
							iteam.getFollowedClaimsCount(),
							claimsLayoutData,
							claimsNamesLayout,
							(iteam.getUsresClaimedOffer().size() <= 1) ? this.activity
									.getString(R.string.claim) : this.activity
									.getString(R.string.claims), claims);

				} else {
					claimsLayout.setVisibility(View.GONE);
				}

				if (iteam.getUsresLikedOffer() != null
						&& iteam.getUsresLikedOffer().size() != 0) {
					likesLayout.setVisibility(View.VISIBLE);
					buildUsersAvatarsAndNames(
							iteam.getUsresLikedOffer(),
							iteam.getFollowedLikesCount(),
							likesLayoutData,
							likesNamesLayout,
							(iteam.getUsresLikedOffer().size() <= 1) ? this.activity
									.getString(R.string.like) : this.activity
									.getString(R.string.likes), likes);
				} else {
					likesLayout.setVisibility(View.GONE);
				}

				if (iteam.getUsersSharedOffer() != null
						&& iteam.getUsersSharedOffer().size() != 0) {
					sharesLayoput.setVisibility(View.VISIBLE);
					buildUsersAvatarsAndNames(
							iteam.getUsersSharedOffer(),
							iteam.getFollowedSharesCount(),
							sharesLayoutData,
							sharesNamesLayout,
							(iteam.getUsersSharedOffer().size() <= 1) ? this.activity
									.getString(R.string.share) : this.activity
									.getString(R.string.shares), shares);
				} else {
					sharesLayoput.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				// A failure while binding keeps this item's view as far as it was bound, not the
				// recycled view as passed in, which can be null or show another item's data.
			}
		}

		return wallIteam;

	}

	/**
	 * Fills one section: an avatar per user in LayoutData, an optional "+N" box, the count text,
	 * and one shortened line of names in namesLayout.
	 */
	private void buildUsersAvatarsAndNames(
			ArrayList<SelletraUser> usresOffer, int followedCount,
			LinearLayout LayoutData, LinearLayout namesLayout, String type,
			TextView offersCount) {
		String name = new String();
		// Rows are recycled, so both layouts are cleared first or avatars and names from the
		// earlier item would stay.
		LayoutData.removeAllViewsInLayout();
		namesLayout.removeAllViewsInLayout();
		for (SelletraUser user : usresOffer) {
			ImageView image = new ImageView(this.activity
					.getApplicationContext());
			// Avatars are 40 by 40 pixels, not density-scaled units, with a 3-pixel gap to the
			// left.
			LinearLayout.LayoutParams params = new TableRow.LayoutParams(40, 40);
			params.leftMargin = 3;
			image.setLayoutParams(params);
			// A failed avatar load is ignored, so the user's name is still added and the loop goes
			// on.
			try {
				SelletraController
						.retainingActivity
						.getImagesDownloader()
						.loadImage(
								user.getPictureURL(),
								image,
								ImageWorker.ImageParams.DEFAULT_USER_PROFILE_IMAGE,
								null);
			} catch (Exception e) {
				
			}
			// Builds "First L. " per user, or "First " when the last name is empty.
			name += user.getFirstName() + " " + (user.getLastName().length() > 0 ? user.getLastName().charAt(0)
					+ ". " : "");
			LayoutData.addView(image);
		}

		// The "+N" box and the larger total appear only when at least 4 users are listed; with 4
		// users and followedCount 3 the box reads "+3" and the count reads "7" and the label,
		// while with 3 users followedCount is not shown.
		if (followedCount > 0 && (usresOffer.size() >= 4)) {
			TextView text = new TextView(this.activity.getApplicationContext());
			text.setText("+" + followedCount);
			text.setTextColor(this.activity.getResources().getColor(R.color.white));
			text.setGravity(Gravity.CENTER);
			text.setBackgroundResource(R.drawable.box);
			LinearLayout.LayoutParams params = new TableRow.LayoutParams(40, 40);
			params.leftMargin = 3;
			text.setLayoutParams(params);
			LayoutData.addView(text);
			offersCount.setText(Integer.toString(usresOffer.size()
					+ followedCount)
					+ " " + type);

		} else {
			offersCount.setText(usresOffer.size() + " " + type);
		}

		TextView text = new TextView(this.activity.getApplicationContext());
		text.setMaxWidth(210);
		// Without a unit, setTextSize takes scaled pixels, and setSingleLine keeps the names from
		// wrapping within the 210-pixel width.
		text.setTextSize(9);
		text.setSingleLine();
		// The joined names are cut like titles: over 30 characters keep 27 plus the there_dotes
		// string. A user with first name "X" and last name "Yz" adds "X Y. ".
		name = name.length() > 30 ? name.substring(0, 27)
				+ this.activity.getString(R.string.there_dotes) : name;
		text.setText(name);
		LinearLayout.LayoutParams params = new TableRow.LayoutParams();
		params.leftMargin = 3;
		text.setLayoutParams(params);
		text.setClickable(false);

		namesLayout.addView(text);
	}

	/**
	 * Reuses the recycled row only if it contains R.id.iteam_photo; a null row or one without that
	 * view is replaced by a newly inflated wall item.
	 */
	private View getWallItemView(View convertView) {
		LayoutInflater vi;
		if (convertView == null) {
			vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent drops the layout root's own layout params, and the list
			// then supplies default ones.
			convertView = vi.inflate(R.layout.pin_shopping_wall_item, null);
		} else {
			ImageView iteamImage = (ImageView) convertView
					.findViewById(R.id.iteam_photo);
			if (iteamImage == null) {
				vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.pin_shopping_wall_item, null);
			}
		}

		return convertView;
	}

	private void requestMoreData() {

		// The flag is set in onPreExecute and cleared in onPostExecute, so getView redrawing the
		// load-more cell in the meantime starts no second task.
		if (!loadingMore)
		new AsyncTask<String, Void, SZParsedResponse<ArrayList<PinShoppingWallItem>>>() {
			@Override
			protected void onPreExecute() {
				loadingMore = true;
			}

			@Override
			protected SZParsedResponse<ArrayList<PinShoppingWallItem>> doInBackground(String... params) {

				// Requests page pageNumber with a page size of 20. The list and pageNumber change
				// in onPostExecute, on the UI thread.
				SZResponse response = GetConnectionAdapter.executeNewUserFeed(
						pageNumber, ConstantData.SHOPPING_WALL_REQUEST_LIMIT);
				return SZResponseParser.parsePinFeedItemsData(response);
			}

			protected void onPostExecute(final SZParsedResponse<ArrayList<PinShoppingWallItem>> parsedResponse) {
				// Every outcome removes the list's last entry, which is the load-more cell that
				// started this fetch; only 200 adds items.
				switch (parsedResponse.getResponseCode()) {
				case 200:
					ArrayList<PinShoppingWallItem> iteams = parsedResponse
							.getData();
					// A short or null page means the feed is done: pageNumber becomes -1 and no
					// new load-more cell is added. A full page of 20 gets a fresh load-more cell
					// appended and pageNumber goes up by one, so paging stops anyway once getView
					// sees pageNumber reach 6.
					if (iteams == null || iteams.size() < ConstantData.SHOPPING_WALL_REQUEST_LIMIT) {
						pageNumber = -1;
					} else {
						PinShoppingWallItem itemaToAdd = new PinShoppingWallItem();
						itemaToAdd.setOfferFbId("load-more-data-cell");
						iteams.add(itemaToAdd);
						pageNumber++;
					}
					// Removing before addAll keeps the new load-more cell, if any, as the last
					// entry, which getView's load-more branch requires.
					listToDrow.remove(listToDrow.size() - 1);
					if (iteams != null)
						listToDrow.addAll(iteams);
					break;
				// On 404 or any other code pageNumber is left as it is, but with the cell removed
				// no later redraw can trigger another fetch from this list.
				case 404:
					listToDrow.remove(listToDrow.size() - 1);
					break;
				default:
					listToDrow.remove(listToDrow.size() - 1);
					break;
				}
				loadingMore = false;
				// Redraws the list after the change.
				notifyDataSetChanged();
			}

		}.execute(this.userId);

	}

	/**
	 * Inflated fresh on each call, ignoring any recycled row, and shows the
	 * shopping_wall_empty_cell_message text.
	 */
	private View showEmptyView() {
		LayoutInflater mInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.empty_view, null);
		TextView messageText = (TextView) view.findViewById(R.id.msg_textView);
		messageText
				.setText(this.activity
						.getString(R.string.shopping_wall_empty_cell_message));
		return view;
	}

	@Override
	public int getCount() {
		return listToDrow.size();
	}

	@Override
	public Object getItem(int location) {
		return listToDrow.get(location);
	}

	@Override
	public long getItemId(int location) {
		// Positions serve as ids, so an id stops matching its item once pages are added before it.
		return location;
	}

	/**
	 * The passed convertView is overwritten without being used, so every call inflates a new
	 * load-more row.
	 */
	private View getMoreCellWorkingView(View convertView) {
		LayoutInflater vi;
		vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = vi.inflate(R.layout.new_grid_more_cell, null);
		return convertView;
	}

}
