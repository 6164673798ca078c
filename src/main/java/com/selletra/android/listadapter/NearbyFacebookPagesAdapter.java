/*
 * Backs a list of store pages. Each row shows the page's picture, display name, offer count and
 * follower count, and outside the followed-stores mode also its distance from a fixed point or
 * from the device location. Tapping a row opens StoreDetailsView for that page. In followed-stores
 * mode with a page number set, drawing the placeholder at the end of the list asks the activity
 * for the next page. addData then clears the loading flag, drops the placeholder and appends the
 * new pages. setData only fills an adapter that holds no rows yet.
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
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.details.stores.merged.StoreDetailsView;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.main.ui.lists.pagers.PagerActivity;
import com.selletra.android.utils.DistanceCalculation;

import java.util.ArrayList;

public class NearbyFacebookPagesAdapter extends BaseAdapter{
	private ArrayList<FacebookPage> dataToFill=null;
	
	private  Context context;
	private  Activity activity;
	/**
	 * -1 means paging is off, and the load-more placeholder is then drawn as an ordinary store
	 * row.
	 */
	private int pageNumber=-1;
	private int stageNumber=1;
	/**
	 * Set only by the four-argument constructor; it enables the load-more placeholder and hides
	 * the distance on every row.
	 */
	private boolean isFromStoresFollowed=false;
	/**
	 * True while the next page is fetched, so drawing the load-more row again asks for no other.
	 */
	private boolean loading=false;


	public NearbyFacebookPagesAdapter(Activity activity,Context context,ArrayList<FacebookPage> dataToFill) {

		this.context=context;
		this.activity=activity;
		this.dataToFill=dataToFill;
		

	}
	public NearbyFacebookPagesAdapter(Activity activity,Context context,ArrayList<FacebookPage> dataToFill,boolean isFromStoresFollowed) {

		this.context=context;
		this.activity=activity;
		this.isFromStoresFollowed=isFromStoresFollowed;
		this.dataToFill=dataToFill;
	

	}
	public int getPageNumber() {
		return pageNumber;
	}
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	public int getStageNumber() {
		return stageNumber;
	}
	public void setStageNumber(int stageNumber) {
		this.stageNumber = stageNumber;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FacebookPage page =dataToFill.get(position);
		
		View view =null;
		

		// The last row with this id is a placeholder, not a store. It only takes effect when a
		// page number has been set and the list shows followed stores. Drawing it shows the
		// loading cell and, unless a fetch is running (addData ends it), asks for the next page, so
		// the activity must then be a PagerActivity or the cast fails.
		if(pageNumber!=-1  && position==dataToFill.size()-1 && page.getId().equals("load-more-posts-matching-my-shopping-list") && isFromStoresFollowed){
			// getMoreCellWorkingView ignores the convertView it is given, so a new more_cell view
			// is inflated each time this row is drawn.
			view =getMoreCellWorkingView(convertView);
			if(!loading){
				loading=true;
				((PagerActivity)activity).nextPage();
			}

		}else{
			
			// A new row is inflated on every call and convertView is never reused, so each row
			// starts from the layout's defaults; that is why hideDistance only ever hides, and
			// nothing here makes the distance visible again.
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.facebook_page_row, null);


			// The listener captures this position's final page, so a tap opens details for the
			// page shown in the row; the slide transition is applied to the parent activity when
			// this one is nested inside another.
			view.setOnClickListener(new View.OnClickListener(){ 
				@Override 
				public void onClick(View v) { 
					Intent i = new Intent(context,StoreDetailsView.class);
					i.putExtra("pageId", page.getFacebookId());
					i.putExtra("showOffers", true);

					activity.startActivity(i);
					if(activity.getParent()==null){

						activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}else{
						
						activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}
				} 
			});
			ImageView pageImage =(ImageView)view.findViewById(R.id.page_image);
			//image loading 
			SelletraController.retainingActivity.getImagesDownloader().loadImage(page.getPicture(),pageImage,ImageWorker.ImageParams.DEFAULT_FACEBOOK_PAGE,null);
			TextView pageName =(TextView)view.findViewById(R.id.page_name);
			pageName.setText(page.getDisplayName());
			TextView numberOfOffers =(TextView)view.findViewById(R.id.number_of_offers);
			// Appending an empty string turns the count into a String, because setText given an
			// int would treat it as a string resource id.
			numberOfOffers.setText(page.getOfferCount()+"");
			TextView numberOfFollowers =(TextView)view.findViewById(R.id.number_of_followers);
			numberOfFollowers.setText(page.getFollowerCount()+"");
			//destance 
			if(isFromStoresFollowed||  page.getLocation()==null){
				// Rows for followed stores and pages without a location never show a distance.
				hideDistance(view);


			}else{
				// A location of exactly (0,0) counts as unknown, so the distance is hidden.
				if(page.getLocation().getLatitude() ==0&& page.getLocation().getLongitude() ==0 ){
					hideDistance(view);
				}else{
					TextView destance =(TextView)view.findViewById(R.id.destance);
					// The origin is ConstantData.LAT/LNG unless both are zero; only then does it
					// fall back to the controller's location, and with neither the distance is
					// hidden. For example LAT=0, LNG=5 still measures from the fixed point.
					if(ConstantData.LAT==0 &&ConstantData.LNG==0){
						if(SelletraController.getLocation() !=null){
							destance.setText(DistanceCalculation.getDistanceString(
									DistanceCalculation.distanceCalc(
											SelletraController.getLocation().getLatitude(), 
											SelletraController.getLocation().getLongitude(), 
											page.getLocation().getLatitude(), 
											page.getLocation().getLongitude()),
											this.context));
						}else{
							hideDistance(view);
						}
					}else{
						destance.setText(DistanceCalculation.getDistanceString(
								DistanceCalculation.distanceCalc(
										ConstantData.LAT, 
										ConstantData.LNG, 
										page.getLocation().getLatitude(), 
										page.getLocation().getLongitude()),
										this.context));

					}
				}
			}
		}
		return view;
	}
	/**
	 * INVISIBLE rather than GONE keeps the view's space, so the row layout stays the same whether
	 * or not a distance is shown.
	 */
	private void hideDistance(View view){
		TextView destance =(TextView)view.findViewById(R.id.destance);
		destance.setVisibility(View.INVISIBLE);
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
		return location;
	}
	private View getMoreCellWorkingView(View view){

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.more_cell, null);
		return view;
	}

	/**
	 * Null or empty input only refreshes the list. Non-empty input is taken only when the adapter
	 * holds nothing yet; otherwise it is ignored without a notify.
	 */
	public void setData(ArrayList<FacebookPage> data) {
		if(data ==null || data.size() == 0){
			notifyDataSetChanged();
			return;
		}
		if(dataToFill==null||dataToFill.size()==0){
			dataToFill=data;
			notifyDataSetChanged();

		}
	}
	/**
	 * Clears loading first, so a placeholder at the end of the new data can request the following
	 * page when it is drawn. Into an empty adapter the list is taken as it is. Otherwise a
	 * trailing placeholder is removed before appending, so it does not stay in the middle of the
	 * list.
	 */
	public void addData(ArrayList<FacebookPage> data) {
		loading=false;
		// An empty page still goes on, so that it removes the load-more row.
		if(data ==null){
			notifyDataSetChanged();
			return;
		}
		if(dataToFill==null||dataToFill.size()==0){
			dataToFill=data;
		}else{
			//remove last item if it was (more working indicator )
			if ("load-more-posts-matching-my-shopping-list".equals(dataToFill.get(dataToFill.size()-1).getId())){
				dataToFill.remove(dataToFill.size()-1);
			}
			dataToFill.addAll(data);
		}
		notifyDataSetChanged();

	}


}
