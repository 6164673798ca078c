/*
 * Backs a list of nearby places. The item whose Facebook id is map-cell-id becomes a Google map
 * row, and the other items become store rows with a picture, a name and a distance. The map is set
 * up once, on the first draw of that row. That setup centres the camera on the fixed point or the
 * device location, draws circles around the fixed point, and adds a marker for each other place
 * that has a location. Markers are mapped to page ids, so tapping an info window, like tapping a
 * row, opens StoreDetailsView. The activity must host a SupportMapFragment with the id mapview.
 */
package com.selletra.android.listadapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.details.stores.merged.StoreDetailsView;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.utils.DistanceCalculation;

import java.util.ArrayList;
import java.util.HashMap;

public class NearbyFacebookPlacesAdapter extends BaseAdapter{
	private ArrayList<FacebookPage> dataToFill=null;
	/**
	 * Created when the first marker is added, so it stays null until the map row has been drawn
	 * with at least one located place; the info window listener checks for that.
	 */
	private HashMap<Marker,String> markersToPagesMap =null;
	private  Context context;

	/**
	 * Shared by every getView call and overwritten each time, so it only ever holds the row of the
	 * latest call.
	 */
	private View view =null;
	/**
	 * Cached map row. Once it is set, getView returns it for the map item without touching the map
	 * again, so the markers reflect the list as it was at that first draw.
	 */
	private View mapView =null;
	/**
	 * Used as the map row when getView receives no convertView for it.
	 */
	private View inflatedMapLayoutView =null;
	private FragmentActivity activity;


	public NearbyFacebookPlacesAdapter(FragmentActivity activity,Context context,ArrayList<FacebookPage> dataToFill) {

		this.context=context;
		this.activity=activity;
		this.dataToFill=dataToFill;


	}


	/**
	 * Looks up the tapped marker's page id and opens that page's details; a marker missing from
	 * the map or with an empty id does nothing.
	 */
	private   GoogleMap.OnInfoWindowClickListener mapInfoWindowClickListener =new GoogleMap.OnInfoWindowClickListener(){

		@Override
		public void onInfoWindowClick(Marker marker) {

			if(markersToPagesMap!=null ){
				if(markersToPagesMap.containsKey(marker)){
					Intent i = new Intent(context,StoreDetailsView.class);
					String pageId =markersToPagesMap.get(marker);
					if(pageId!=null && pageId.length()>0){
						i.putExtra("pageId",pageId);
						i.putExtra("showOffers", true);
						activity.startActivity(i);

						if(activity.getParent()==null){

							activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
						}else{

							activity.getParent().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
						}

					}
				}
			}

		}

		
	};
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final FacebookPage page =dataToFill.get(position);



		// Only this item becomes the map row, and the marker loop below skips it.
		if(page.getFacebookId().equals("map-cell-id")){
			view =convertView;
			if(view==null){
				view = inflatedMapLayoutView;
			}
			
			// add a marker for every store
			// 1. check if map was created
			if(this.mapView!=null){
				// if true return mapView 
				return this.mapView;
			}else{
				// else create map , add markers and return mapView
				
				SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapview);
				// The map comes from the activity's fragment with id mapview, not from the row
				// view, so that fragment must be attached when this row is first drawn.
				GoogleMap map= mapFragment.getMap();
				 map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	             map.setMyLocationEnabled(true);
	             // Here both coordinates must be non-zero, while the distance code below falls
	             // back only when both are zero. So a fixed point with one zero coordinate centres
	             // the map on the device location but still measures distances from the fixed
	             // point.
	             if(ConstantData.LAT !=0 && ConstantData.LNG !=0){
	            	 CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(ConstantData.LAT, ConstantData.LNG));
	            	 CameraUpdate zoom =CameraUpdateFactory.zoomTo(13);
	            	 // moveCamera jumps to the centre at once, and the zoom to level 13 then
	            	 // animates from there.
	            	 map.moveCamera(center);
	            	 map.animateCamera(zoom);

	            	 // Outer circle of 1000 metres around the fixed point, outlined in light blue
	            	 // with a one-pixel stroke.
	            	 CircleOptions  ciOptions = new CircleOptions();
	            	 ciOptions.center(new LatLng(ConstantData.LAT, ConstantData.LNG));
	            	 ciOptions.radius(1000);
	            	 ciOptions.fillColor(activity.getResources().getColor(R.color.transparent_white));
	            	 ciOptions.strokeColor(activity.getResources().getColor(R.color.lite_blue));
	            	 ciOptions.strokeWidth(1);
	                  map.addCircle(ciOptions);
	            	
	            	
	            	 // A small 50-metre filled dot with a thick stroke marks the fixed point
	            	 // itself.
	            	 CircleOptions  ceOptions = new CircleOptions();
	            	 ceOptions.center(new LatLng(ConstantData.LAT, ConstantData.LNG));
	            	 ceOptions.radius(50);
	            	 ceOptions.fillColor(activity.getResources().getColor(R.color.lite_blue));
	            	 ceOptions.strokeColor(activity.getResources().getColor(R.color.lite_blue));
	            	 ceOptions.strokeWidth(10);
	                                  map.addCircle(ceOptions);
	                               
	            	 
	             }else if(SelletraController.getLocation()!=null){
	            	
	            	 CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(SelletraController.getLocation().getLatitude(), SelletraController.getLocation().getLongitude()));
	            	 CameraUpdate zoom =CameraUpdateFactory.zoomTo(13);
	            	 map.moveCamera(center);
	            	 map.animateCamera(zoom);
	            	
	             }
	             
	             
	             
	             
	             // Each located place other than the map item gets a marker titled with its name;
	             // unlike the distance text, places at (0,0) are not filtered out here.
	             for(FacebookPage pageToDrow :dataToFill){
	            	 
	            	 if(!pageToDrow.getFacebookId().equals("map-cell-id")){
	            		if( pageToDrow.getLocation() !=null){
	            			MarkerOptions marOptions = new MarkerOptions();
	            			marOptions.position( new LatLng(pageToDrow.getLocation().getLatitude(),pageToDrow.getLocation().getLongitude()) );
	            			marOptions.title(pageToDrow.getName());

	            			
	            			Marker marker =map.addMarker(marOptions); 
	            			if(markersToPagesMap==null){
	            				markersToPagesMap = new HashMap<Marker, String>();
	            			}
	            			// Keyed by the Marker object that addMarker returns, which is the same
	            			// object the info window listener receives.
	            			markersToPagesMap.put(marker, pageToDrow.getFacebookId());

	            		}
	            		 
	            		 
	            	 }
	             }
	            
				map.setOnInfoWindowClickListener(mapInfoWindowClickListener);
				// Caching the view makes this map setup run only once per adapter.
				this.mapView =view;
				return view;
			}
		

		}else{

			// Store rows are recycled, unlike the map row, so every field set below must also be
			// reset on a reused view.
			view =convertView;
			if(view==null){
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.facebook_page_row, null);
			}else{
				// A recycled view without page_image is the map row, which must not be reused as a
				// store row, so a fresh row is inflated instead.
				ImageView pageImage =(ImageView)view.findViewById(R.id.page_image);
				if (pageImage==null){
					LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.facebook_page_row, null);
				}
			}
			// Replaces any listener left on a recycled view and binds it to this position's page.
			view.setOnClickListener(new View.OnClickListener(){ 
				@Override 
				public void onClick(View v) { 
					Intent i = new Intent(context,StoreDetailsView.class);
					String pageId =page.getFacebookId();
					// A place with no Facebook id of its own opens its parent page's details
					// instead.
					if(pageId==null||pageId.length()==0){
						pageId =page.getParent_id();
					}
					i.putExtra("pageId",pageId);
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
			SelletraController.retainingActivity.getImagesDownloader()
			.loadImage(page.getPicture(),pageImage,ImageWorker.ImageParams.DEFAULT_FACEBOOK_PAGE,null);

			TextView pageName =(TextView)view.findViewById(R.id.page_name);
			pageName.setText(page.getName());


			TextView numberOfOffers =(TextView)view.findViewById(R.id.number_of_offers);
			// Offer and follower counts are not shown for places, so both fields are hidden on
			// every row.
			numberOfOffers.setVisibility(View.INVISIBLE);

			TextView numberOfFollowers =(TextView)view.findViewById(R.id.number_of_followers);
			numberOfFollowers.setVisibility(View.INVISIBLE);

			if(page.getLocation()==null){
				hideDistance(view);

			}else{
				if(page.getLocation().getLatitude() ==0&& page.getLocation().getLongitude() ==0 ){
					hideDistance(view);
				}else{
					TextView destance =(TextView)view.findViewById(R.id.destance);
					// Made visible again because a recycled row may have hidden its distance for
					// an earlier place.
					destance.setVisibility(View.VISIBLE);
					// Same origin choice as in the pages adapter: the fixed point unless both its
					// coordinates are zero, then the device location, and with neither no
					// distance.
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
		// The position doubles as the id, so ids do not stay the same for a page when the list
		// changes.
		return location;
	}


	/**
	 * Must be called before the map item is first drawn without a convertView, or getView has no
	 * view to return for it.
	 */
	public void setInflatedMapLayoutView(View inflatedMapLayoutView) {
		this.inflatedMapLayoutView = inflatedMapLayoutView;
	}


	public View getInflatedMapLayoutView() {
		return inflatedMapLayoutView;
	}



}
