/*
 * Fills a store screen from one page passed in the facebook-page intent extra. It shows the name,
 * phone and picture, plus the address, distance, type, website, a static map and a directions
 * button when the page has a location. Both images come through the image downloader held by
 * SelletraController.retainingActivity. The page must be present, and its phone must be non-null.
 * When the page has a location, its zip must be non-null too, since both are compared with equals.
 */
package com.selletra.android.details.stores;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.FacebookPage;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.main.R;
import com.selletra.android.main.SelletraController;
import com.selletra.android.utils.DistanceCalculation;
import com.selletra.android.utils.SZLoader;

/**
 * 
 * @Explanation View all the Details for specific facebook page
 * 
 */
public class StoreDetailsView extends Activity {

	/**
	 * Public and set in onCreate; the directions listener and onBackPressed use it to start
	 * activities and set transitions.
	 */
	public Activity activity = null;
	private TextView phoneNumber = null;
	private TextView city = null;
	private TextView street = null;
	private TextView storeName = null;
	private TextView postallCode = null;
	private TextView type = null;
	private TextView distance = null;
	private TextView description = null;
	ImageView map = null;
	ImageView pageImage = null;
	private Button getDirection = null;
	private FacebookPage page = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.store_more_details);
		activity = this;
		page = (FacebookPage) getIntent().getSerializableExtra("facebook-page");
		initViewsToUse();
		storeName.setText(page.getName());
		// An empty phone leaves the view blank and not clickable. Otherwise a tap opens the dialer
		// with the number filled in, without placing the call.
		if(!page.getPhone().equals("")){
			phoneNumber.setText(page.getPhone());
			phoneNumber.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:"+page.getPhone()));
					startActivity(intent);
				}
			});
		}
		SelletraController.retainingActivity.getImagesDownloader().loadImage(page.getPicture(), pageImage, ImageWorker.ImageParams.DEFAULT_FACEBOOK_PAGE, null);
		if(page.getLocation() != null){
			street.setText(page.getLocation().getStreet() +"(st.)");
			city.setText(page.getLocation().getCity());
			// Distance starts at 0 and stays 0 when there is neither a fixed center nor a device
			// location, so that case is formatted as 0.
			double dis = 0;
			// LAT and LNG both 0 mean no fixed center is set, the same test the post details
			// screen uses.
			if(ConstantData.LAT == 0 && ConstantData.LNG == 0){
				if(SelletraController.getLocation() != null){
					dis = DistanceCalculation.distanceCalc(SelletraController.getLocation().getLatitude(), SelletraController.getLocation().getLongitude(), page.getLocation().getLatitude(), page.getLocation().getLongitude());					
				}
			}else{
				dis = DistanceCalculation.distanceCalc(ConstantData.LAT, ConstantData.LNG, page.getLocation().getLatitude(), page.getLocation().getLongitude());
				
			}
			distance.setText(DistanceCalculation.getDistanceString(dis, activity));
			if(!page.getLocation().getZip().equals("")){				
				postallCode.setText("ZIP code: " + page.getLocation().getZip());
			}
			type.setText(page.getType());
			description.setText(page.getWebsite());			
			// The marker labeled P sits at the page's coordinates, and the image is 300x120 at
			// zoom 14.
			String mapUrl = "https://maps.googleapis.com/maps/api/staticmap?" +
					"zoom=14&maptype=roadmap&size=300x120&scale=1&sensor=false&er=" + 
			page.getLocation().getLatitude() + "," + page.getLocation().getLongitude() + "&markers=label:P|" + page.getLocation().getLatitude() + "," + page.getLocation().getLongitude();
			SelletraController.retainingActivity.getImagesDownloader().loadImage(mapUrl, map, ImageWorker.ImageParams.INFO_FACEBOOK_PAGE, null);
			getDirection.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The destination is the page's coordinates, and setClassName sends the intent
					// straight to the Maps app's activity instead of offering a chooser.
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,   
				            Uri.parse("http://maps.google.com/maps?daddr="+page.getLocation().getLatitude()+","+
				         		   page.getLocation().getLongitude()));
				    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
					activity.startActivity(intent);
					if(activity.getParent() == null){
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
					}else{
					activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
					}
				}
			});
		}else{
			// Without a location only the postal code is cleared; the map stays unloaded and the
			// directions button gets no listener.
			postallCode.setText("");
		}
	}

	/**
	 * Must run after setContentView, since findViewById searches the layout set there; onCreate
	 * calls it before any view is used.
	 */
	private void initViewsToUse() {
		getDirection = (Button) findViewById(R.id.direction);
		map = (ImageView) findViewById(R.id.map_img);
		pageImage = (ImageView) findViewById(R.id.page_image);
		storeName = (TextView) findViewById(R.id.store_name);
		street = (TextView) findViewById(R.id.store_street);
		city = (TextView) findViewById(R.id.store_city);
		distance = (TextView) findViewById(R.id.store_distance);
		phoneNumber = (TextView) findViewById(R.id.store_phone);
		postallCode = (TextView) findViewById(R.id.postal_code);
		type = (TextView) findViewById(R.id.store_type);
		description = (TextView) findViewById(R.id.discription);

	}

	@Override
	public void onBackPressed() {
		try {
			// The shared loader is hidden only when it is actually showing.
			if (SZLoader.isDialogInView()) {
				SZLoader.SZLoaderHide();
			}
			finish();
		} catch (ActivityNotFoundException e) {
		}
		super.onBackPressed();
		// When this screen is hosted inside a parent activity, the slide transition is set on the
		// parent instead.
		if(activity.getParent() == null){
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}else{
			activity.getParent().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}

}
