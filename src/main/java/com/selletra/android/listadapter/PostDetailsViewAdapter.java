/*
 * Fills a list with one post row followed by its comment rows, taken from a single mixed list of
 * FacebookPost and CommentsInfo items. getView dispatches on the item type and builds each kind of
 * row differently. The first time the post row is drawn, a background task fetches the post's
 * comments through the Facebook SDK, appends them to the same shared list and calls
 * notifyDataSetChanged. That refresh draws the new comment rows and updates the post row's count
 * and label. Tapping a page or a comment author opens the matching store or profile screen.
 */
package com.selletra.android.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.CommentsInfo;
import com.selletra.android.data.models.FacebookPost;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.details.stores.merged.StoreDetailsView;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.myprofile.MyProfileView;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.usersprofiles.UserProfileView;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.DistanceCalculation;
import com.selletra.android.utils.FormatDateTime;
import com.selletra.android.utils.SZSharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 *This class is the Adapter of the post, comments, and the messages
 *
 */

public class PostDetailsViewAdapter extends BaseAdapter {
	/**
	 * Context inflates layouts and builds intents; activity starts screens, applies transitions
	 * and supplies color resources.
	 */
	private Context context;
	/**
	 * Mixed item list: getView draws FacebookPost items as the post row and casts every other item
	 * to CommentsInfo. It is the caller's list reference, so appended comments change the caller's
	 * list too.
	 */
	private List<Object> dataToFill = null;
	/**
	 * Only stored and returned by the accessors; nothing in this adapter reads it.
	 */
	private int pageNumber = 1;
	private Activity activity;
	private String facebookCommentsPage = "";
	private boolean loadComments = true;
	/**
	 * The post row view is inflated once and reused on every call instead of using convertView.
	 * Its bindings and listeners therefore persist between calls.
	 */
	private View offerView = null;
	/**
	 * Read once, when the adapter is built. Its access token goes into the comments request, and
	 * its id is compared with comment author ids when a comment row is tapped.
	 */
	private SelletraUser user = SZSharedPreferences
			.getSelletraUser("selletra-user", null);
	/**
	 * Snapshot of the device location, used for the distance only when ConstantData.LAT and
	 * ConstantData.LNG are both 0.0.
	 */
	private Location location = SelletraController.getLocation();



	/**
	 * Keeps the given list itself rather than a copy, so later appends by the comments task are
	 * visible to the caller.
	 */
	public PostDetailsViewAdapter(Activity activity, Context context,
			List<Object> dataToFill) {
		this.context = context;
		this.activity = activity;
		this.dataToFill = dataToFill;
	}

	public List<Object> getDataToFill() {
		return dataToFill;
	}

	public void setDataToFill(List<Object> dataToFill) {
		this.dataToFill = dataToFill;
	}

	public int getPageNumber() {
		return this.pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Object viewData = this.dataToFill.get(position);
		View rowView;
		if (viewData instanceof FacebookPost) {
			final FacebookPost post = (FacebookPost) viewData;
			// A post whose id equals "expired-offer" gets a plain message row showing its title.
			// It loads no images and starts no comment request.
			if (post.getId().equals("expired-offer")) {
				LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.empty_view, null);
				TextView messageText=(TextView) rowView.findViewById(R.id.msg_textView);
				messageText.setText(post.getTitle()); 		
			} else {
				if (offerView == null) {
					LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					offerView = vi.inflate(R.layout.facebook_post_details_cell, null);
				}
				rowView = offerView;
					// The comments label shows only when there is more than one item. For example,
					// a count of 1 (the post alone) gives GONE; after three comments arrive the
					// count is 4 and the re-render shows it.
					rowView.findViewById(R.id.post_comments_label_layout).setVisibility((getCount()<=1)?View.GONE:View.VISIBLE);
					ImageView pageImage = (ImageView) rowView.findViewById(R.id.page_image);
					SelletraController.retainingActivity.getImagesDownloader().loadImage(post.getFrom().getPicture(),
							pageImage, ImageWorker.ImageParams.DEFAULT_FACEBOOK_PAGE,null);
			

					ImageView postImage = (ImageView) rowView.findViewById(R.id.offer_image);
					SelletraController.retainingActivity.getImagesDownloader().loadImage(post.getImageUrl(), postImage,
							ImageWorker.ImageParams.DEFAULT_FACEBOOK_POST_IMAGE,null);

					TextView offerNumberOfComments = (TextView) rowView.findViewById(R.id.offer_number_of_comments);
					// Counts are prefixed with a space to separate them from the adjacent icon.
					offerNumberOfComments.setText(" " + post.getCommentCount());

					TextView offerNumberOflikes = (TextView) rowView.findViewById(R.id.offer_number_of_likes);
					offerNumberOflikes.setText(" " + post.getLikeCount());

					TextView creationDate = (TextView) rowView.findViewById(R.id.creation_date);
					creationDate.setText(FormatDateTime.formatDateTime(post.getCreatedTime()));

					TextView postName = (TextView) rowView.findViewById(R.id.offer_name);
					postName.setText(post.getTitle());

					TextView pageLocation = (TextView) rowView.findViewById(R.id.page_location);
					pageLocation.setText(post.getFrom().getName());

					TextView pageDistance = (TextView) rowView.findViewById(R.id.page_location_distance);

					// A page location counts only when it is non-null and both coordinates are
					// nonzero. A page lying exactly on latitude 0 is treated as having no
					// location.
					if (post.getFrom().getLocation() != null
							&& post.getFrom().getLocation().getLatitude() != 0.0
							&& post.getFrom().getLocation().getLongitude() != 0.0) {
						
					
						// Opens the store screen for the page, with offers hidden. The page id
						// falls back to the post owner's id when the sender's id is null or empty.
						// The slide transition is applied on the parent activity when this
						// activity is hosted in one.
						pageLocation.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, StoreDetailsView.class);
								String pageId = post.getFrom().getFacebookId();
								if (pageId==null || (pageId!=null && pageId.length()==0)) {								
									pageId = post.getOwnerFacebookId();
								}
								intent.putExtra("pageId", pageId);
								intent.putExtra("showOffers", false);
								activity.startActivity(intent);
								if (activity.getParent() == null) {
									activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
								} else {
									activity.getParent().overridePendingTransition(R.anim.slide_in_left,
											R.anim.slide_out_left);
								}

							}
						});

						// Same behavior as tapping the page name, so the image and the name lead
						// to the same store screen.
						pageImage.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(context, StoreDetailsView.class);
								String pageId = post.getFrom().getFacebookId();
								if (pageId==null || (pageId!=null && pageId.length()==0)) {									
									pageId = post.getOwnerFacebookId();
								}
								intent.putExtra("pageId", pageId);
								intent.putExtra("showOffers", false);
								activity.startActivity(intent);
								if (activity.getParent() == null) {
									activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
								} else {
									activity.getParent().overridePendingTransition(R.anim.slide_in_left,
											R.anim.slide_out_left);
								}

							}
						});

						// The distance origin is ConstantData.LAT/LNG when either value is
						// nonzero, otherwise the device location. If neither is available, the
						// distance stays 0.0 and is still formatted.
						double distance=0.0;
						if(ConstantData.LAT==0.0&&ConstantData.LNG==0.0){
							if(location!=null){
								 distance=DistanceCalculation.distanceCalc(
										location.getLatitude(), 
										location.getLongitude(),
										post.getFrom().getLocation().getLatitude(),
										post.getFrom().getLocation().getLongitude()
										);
							}
						}
						else
							   distance=DistanceCalculation.distanceCalc(
								   								ConstantData.LAT, 
								   								ConstantData.LNG, 
								   								post.getFrom().getLocation().getLatitude(), 
								   								post.getFrom().getLocation().getLongitude());
							
						pageDistance.setText(DistanceCalculation.getDistanceString(distance, context));

					} else {
						ImageView locationIcon = (ImageView) rowView.findViewById(R.id.store_icon_imageView);
						locationIcon.setVisibility(View.INVISIBLE);
						pageDistance.setText("");
						pageLocation.setTextColor(Color.GRAY);
					}

					// Comments are requested only once per adapter. loadComments is cleared before the
					// task is built, so later getView calls for the post row never start another
					// request, even if this one yields nothing.
					if(loadComments){
						loadComments=false;
					try {
						// doInBackground blocks on executeAndWait on the worker thread.
						// onPostExecute then applies the results on the UI thread, so the list is
						// only changed there.
						AsyncTask<String, Void, Void> loadCommentsTask = new AsyncTask<String, Void, Void>() {
								
								// The fetched comments, which onPostExecute adds on the UI
								// thread.
								private ArrayList<CommentsInfo> comments;

								@Override
								protected Void doInBackground(String... params) {
									Bundle bundleParams = new Bundle();
									bundleParams.putString("fileds", "from.fields(id,name,picture)");
									// The request targets the graph path "<post id>/comments" with
									// the stored user's token. The active Session is passed along
									// as well.
									bundleParams.putString("access_token", user.getFacebookAccessToken());
									Session session = Session.getActiveSession();
									Request request = new Request(session,
										post.getFacebookId() + "/comments", bundleParams, HttpMethod.GET);
									
									Response facebookResponse = request.executeAndWait();				
									// If parsing yields null, comments stays null and nothing is
									// appended.
									SZParsedResponse<ArrayList<CommentsInfo>> parsedResponse =SZResponseParser.parseFacebookComments(facebookResponse);
									if (parsedResponse != null)
										comments = parsedResponse.getData();
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									// The post's comment count is replaced by the number fetched,
									// and the comments go after the existing items.
									// notifyDataSetChanged runs in every case, so the post row is
									// redrawn even when nothing arrived.
									if (comments != null) {
										post.setCommentCount(comments.size());
										dataToFill.addAll(comments);
									}
									notifyDataSetChanged();
									super.onPostExecute(result);
								}

							};
							// The argument is not read by doInBackground, which uses the captured
							// post directly.
							loadCommentsTask.execute(post.getFacebookId());
						} catch (Exception ex) {
						}						
					}
			}//else
		} else {
    		// Comment rows recycle convertView, unlike the post row.
    		rowView=convertView;
			final CommentsInfo info = (CommentsInfo) viewData;
			final String commentUserId = info.getUserId();
			// Copies the comment's user id into its embedded user info, so the profile screen
			// receives an object that carries the id.
			info.getUserInfo().setUserId(info.getUserId());
			if (rowView == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = vi.inflate(R.layout.offer_comment_row, null);
			} else {
				// A recycled view may be the post row or the message row. A missing
				// comment_user_name view shows it is not a comment layout, so a fresh comment row
				// is inflated instead.
				TextView userName = (TextView) rowView.findViewById(R.id.comment_user_name);
				if (userName == null) {
					
					LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					rowView = vi.inflate(R.layout.offer_comment_row, null);

				}
			}

			TextView userName = (TextView) rowView.findViewById(R.id.comment_user_name);
			ImageView userImageView = (ImageView) rowView.findViewById(R.id.comment_user_photp);

			// Names are joined with a space and passed through Html.fromHtml, so HTML entities in
			// names are decoded. setTextKeepState keeps the view's selection state.
			String data = (info.getUserInfo().getFirstName() + " " + info.getUserInfo().getLastName());

			if (!data.equals("")) {
				userName.setTextKeepState(Html.fromHtml(data));
			} else {
				userName.setText(context.getString(R.string.loading));
			}

			SelletraController.retainingActivity.getImagesDownloader().loadImage(info.getUserInfo().getPictureURL(),
					userImageView, ImageWorker.ImageParams.DEFAULT_USER_PROFILE_IMAGE,null);

			// Author ids whose first character is "F" and whose length is greater than one get the
			// header color and three tap targets: name, photo and whole row. Any other id takes
			// the else branch.
			if (info.getUserId().substring(0, 1).contains("F") && (info.getUserId().length()>1)) {
				userName.setTextColor(activity.getResources().getColor(R.color.header_color));
				userName.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens the user's own profile when the comment author is the stored user,
						// otherwise the author's profile with the comment's user info.
						if (user.getUserId().equals(commentUserId)) {
							Intent intent = new Intent(context, MyProfileView.class);
							intent.putExtra("selletra-user", user);
							activity.startActivity(intent);

						} else {
							Intent intent = new Intent(context, UserProfileView.class);
							intent.putExtra("selletra-user", info.getUserInfo());
							activity.startActivity(intent);
						}
						if (activity.getParent() == null) {
							activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
						} else {
							activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
						}
					}
				});

				userImageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (user.getUserId().equals(commentUserId)) {
							Intent intent = new Intent(context, MyProfileView.class);
							intent.putExtra("selletra-user", user);
							activity.startActivity(intent);

						} else {
							Intent intent = new Intent(context, UserProfileView.class);
							intent.putExtra("selletra-user", info.getUserInfo());
							activity.startActivity(intent);
						}
						if (activity.getParent() == null) {
							activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
						} else {
							activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
						}
					}
				});

				rowView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (user.getUserId().equals(commentUserId)) {
							Intent intent = new Intent(context, MyProfileView.class);
							intent.putExtra("selletra-user", user);
							activity.startActivity(intent);

						} else {
							Intent intent = new Intent(context, UserProfileView.class);
							intent.putExtra("selletra-user", info.getUserInfo());
							activity.startActivity(intent);
						}
						if (activity.getParent() == null) {
							activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
						} else {
							activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
						}
					}
				});
			} else {
				// Rows for other authors use the info color, and their name, photo and row are
				// marked not clickable.
				userName.setTextColor(activity.getResources().getColor(R.color.info_color));
				userImageView.setClickable(false);
				userName.setClickable(false);
				rowView.setClickable(false);
			}

			TextView commentMessage = (TextView) rowView.findViewById(R.id.comment_message);
			commentMessage.setText(info.getMessage());

			TextView commentSince = (TextView) rowView.findViewById(R.id.comment_date);
			// Cleared first, so a recycled row never keeps the previous comment's date if both
			// parses below fail.
			commentSince.setText("");
			try {
				// The first pattern expects milliseconds before a numeric zone offset. On a
				// ParseException the pattern without milliseconds is tried. If both fail, the
				// stack trace is printed and the date stays blank.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
				commentSince.setText(FormatDateTime.formatDateTime(df.parse(info.getDateCreated())));
			} catch (ParseException e) {
				try {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
					commentSince.setText(FormatDateTime.formatDateTime(df.parse(info.getDateCreated())));
				} catch (ParseException ex) {
					ex.printStackTrace();
				}
			}			
		}
		return rowView;
	}

	@Override
	public int getCount() {
		// The count includes the post row plus any appended comments, which is what the comments
		// label check relies on.
		return dataToFill.size();
	}

	@Override
	public Object getItem(int location) {
		return dataToFill.get(location);
	}

	@Override
	public long getItemId(int location) {
		// The id is just the position, so ids are not stable when items are added.
		return location;
	}
	
	/**
	 * Only stored for callers; getView never reads it.
	 */
	public void setFacebookCommentsPage(String facebookCommentsPage){
		this.facebookCommentsPage = facebookCommentsPage;
	}
	
	public String getFacebookCommentsPage(){
		return this.facebookCommentsPage;
	}
}
