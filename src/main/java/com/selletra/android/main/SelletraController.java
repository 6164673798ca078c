/*
 * Runs the app's main screen as a TabActivity with a header, a slide-out left menu and a tab
 * content area; each menu button adds a tab for its screen's activity and switches to it. onCreate
 * registers a connectivity receiver, builds the shared image downloader, and reads the saved user,
 * location and search radius from preferences. It starts GPS and network location updates, and
 * builds the tabs and menu only when a saved user exists. The menu's open state lives only in the
 * content view's left margin, which openMenu, closeMenu and isMenuOpened all read or write. A
 * timer polls the shopping-wall and notification badge counts and adds them into the main badge,
 * while static fields expose the location, connectivity flag and this instance to other screens.
 */
package com.selletra.android.main;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.selletra.android.connection.GetConnectionAdapter;
import com.selletra.android.constants.ConstantData;
import com.selletra.android.data.models.PrivacySetting;
import com.selletra.android.data.models.SZParsedResponse;
import com.selletra.android.data.models.SZResponse;
import com.selletra.android.followinvite.FollowAndInvite;
import com.selletra.android.img.downloader.util.ImageCache;
import com.selletra.android.img.downloader.util.ImageWorker;
import com.selletra.android.img.downloader.util.ImagesDownloader;
import com.selletra.android.img.downloader.util.RetainingActivity;
import com.selletra.android.myprofile.MyProfileView;
import com.selletra.android.nearby.offers.NearbyFacebookOffersView;
import com.selletra.android.nearby.places.NearbyFacebookPlacesView;
import com.selletra.android.notification.NotificationsView;
import com.selletra.android.parsers.SZResponseParser;
import com.selletra.android.shoppingwall.PinShoppingWall;
import com.selletra.android.usersprofiles.SelletraUser;
import com.selletra.android.utils.AsyncTask;
import com.selletra.android.utils.SZLoader;
import com.selletra.android.utils.SZSharedPreferences;
import com.selletra.android.utils.SendUserGeoLocationToSZServer;
import com.selletra.android.widgets.HeaderGestureListener;
import com.selletra.android.widgets.MainControllerGestureEventListener;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the RetainingActivity for image loading: it owns the ImagesDownloader and keeps an
 * ImageCache across configuration changes through onRetainNonConfigurationInstance.
 */
public class SelletraController extends TabActivity implements RetainingActivity{
	/**
	 * Fraction of the window width the content shifts right when the menu opens; on a 1080 px wide
	 * window the margin becomes (int)(1080 * 0.85) = 918 px.
	 */
	private float MENU_WIDTH = 0.85f;
	private RelativeLayout header;
	private RelativeLayout content;
	private RelativeLayout contentViewOverlay;
	private TextView userNameLable = null;
	private TabHost tabHost;
	private GestureDetector gestureScannerHeaderView;
	private GestureDetector gestureScannerBackButton;
	/**
	 * Two-step exit flag: the first back press sets it and shows a toast, and a second press while
	 * it is still set exits. onResume and every tab change clear it.
	 */
	private boolean isBackPressed = false;
	/**
	 * Keyed by tab tag (the activity class's toString()); every value put here is an empty string.
	 * It is created in setup(), so it is null until then.
	 */
	Map<String, String> mapActivityTitles;
	/**
	 * Concatenating a Class with "" gives its toString(), so the tag reads "class
	 * com.selletra.android.main.SelletraController".
	 */
	private static final String LOG_TAG = ""
			+ SelletraController.class;
	private LocationListener networkLocationListener=null;
	private LocationListener GPSLocationListener=null;
	private LocationManager locationManager;
	/**
	 * Static, so getLocation() works without an instance; both location listeners overwrite it,
	 * and it stays null until a provider reports or a last known fix is found.
	 */
	private static Location location;
	private MainControllerGestureEventListener gestureEventListenerHeaderView;
	private MainControllerGestureEventListener gestureEventListenerMenuButton;
	private SelletraUser user = null;
	private ImagesDownloader mImagesDownloader;
	private Object retainedObject;
	/**
	 * Set in onCreate to this instance; bindButtons loads the profile picture through it.
	 */
	public static RetainingActivity retainingActivity;
	/**
	 * Starts true and is recomputed by the connectivity receiver on each broadcast.
	 */
	public static boolean networkConnected = true;
	public static boolean reload = true;
	/**
	 * Always the sum of the two counts below, recomputed in modifyMainBadge().
	 */
	private int mainBadgeCount = 0;
	private int shoppingWallBadgeCount = 0;
	private int notificationBadgeCount = 0;
	/**
	 * Created in requestBadges() and cancelled in onDestroy(), so polling stops with this
	 * instance.
	 */
	private Timer badgesTimer = null;

	// badges
	TextView notificationBadge;
	TextView shoppingWallPadge;
	TextView mainBadge;

	// menu buttons
	ImageView myProfileButton;
	RadioButton notificationsButton;
	RadioButton nearbyOffersButton;
	RadioButton nearbyPalcesButton;
	RadioButton favePagesButton;
	RadioButton claimedOffersButton;
	RadioButton shoppingWallButton;
	RadioButton settingsButton;
	RadioButton inviteButton;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selletra_controller);
		
		// Registered first so the connectivity flag tracks changes from the start; it is
		// unregistered only on the exiting back press.
		this.registerReceiver(this.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Must be set before setup() runs, because bindButtons() reaches the image downloader
		// through this static field.
		SelletraController.retainingActivity = this;

		// Picks up an ImageCache kept by a previous instance of this activity, if any, before the
		// new cache is configured.
		restoreRetainedObject();

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "sz_thumbs");
	    cacheParams.setMemCacheSizePercent(0.125f); // Set memory cache to 12.5% of app memory

		// Created before setup(), since bindButtons() calls getImagesDownloader() to load the
		// profile picture.
		mImagesDownloader = new ImagesDownloader(this, 500, 500);
		mImagesDownloader.setLoadingImage(R.drawable.sz_bg);
		mImagesDownloader.addImageCache(this, cacheParams);

		//get saved user
		user = SZSharedPreferences.getSelletraUser("selletra-user",null);

		//init location manger.
		initLocationManger();

		//get saved location if available
		getSavedLocation();

		//get saved searh radius
		getRaduis();

		// Without a saved user the tab host, menu, badge polling and privacy fetch are never set
		// up, and no location is sent.
		if (user != null) {
			tabHost = getTabHost();

			// setup() has to precede addActivities(), because createActivity() writes into
			// mapActivityTitles, which setup() creates.
			setup();

			addActivities();

			// location may still be null here if no provider had a last known fix.
			new SendUserGeoLocationToSZServer(this).execute(location);
		}
	}
	
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on every CONNECTIVITY_ACTION broadcast and refreshes the static flag that other
			// code reads.
			networkConnected = isDataConnected();
		}
	};
	
	/**
	 * Returns false when there is no active network. getActiveNetworkInfo() then returns null, and
	 * the resulting exception is caught, leaving isConnected at false.
	 */
	private boolean isDataConnected() {
		boolean isConnected = false;
		try {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			isConnected = cm.getActiveNetworkInfo().isConnected();

		} catch (Exception ex) {
		}

		return isConnected;
	}
	
	/**
	 * Opens the nearby offers screen first, matching setSelectedButton(3) in bindButtons().
	 */
	private void addActivities(){
		createActivity(NearbyFacebookOffersView.class);
		tabHost.setCurrentTabByTag(NearbyFacebookOffersView.class.toString());
	}

	/**
	 * The tab tag is the class's toString(), e.g. "class
	 * com.selletra...NearbyFacebookOffersView"; closeMenuAndStartIntent() and
	 * setCurrentTabByTag() must use the same string. mapActivityTitles must already exist, so
	 * setup() has to run first.
	 */
	private void createActivity(Class<?> clazz){
		TabHost.TabSpec spec = tabHost.newTabSpec(clazz.toString());
		spec.setIndicator("");
		// Each tab hosts its screen as an activity started from this intent, with the NO_HISTORY
		// and CLEAR_TOP flags added.
		spec.setContent(new Intent(this, clazz).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		tabHost.addTab(spec);
		mapActivityTitles.put(clazz.toString(), "");
	}


	private void setup() {
		header = (RelativeLayout) findViewById(R.id.header); 
		content = (RelativeLayout) findViewById(R.id.tabLayout);
		contentViewOverlay = (RelativeLayout) findViewById(R.id.contentOverlay);
		// Created before bindButtons() so the click handlers' createActivity() calls have a map to
		// write to.
		mapActivityTitles = new HashMap<String, String>();
		
		createGestureEventListener();

		bindHeaderView();
		bindBackButton();
		bindContentViewOverlayOnTouchWhenMenuOpened();
		bindButtons();

		// Fades in the new tab's content after each switch. It also clears isBackPressed, so a
		// back press on a freshly shown tab shows the exit toast again instead of exiting.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				try{
					View currentView = tabHost.findViewById(android.R.id.tabcontent);
					
					if (currentView != null)
					{
						Animation animation = AnimationUtils.loadAnimation(SelletraController.this.getBaseContext(),
								android.R.anim.fade_in);
						currentView.startAnimation(animation);
						isBackPressed = false;

					}
				}catch (Exception e) {
				}
			}
		});
		
	
	}

	/**
	 * Create Gesture Event listener for the header view and the menu button.
	 */
	private void createGestureEventListener(){
		
		// Header gestures: a right swipe opens the menu and a left swipe closes it. Taps are
		// ignored, so touching the header does not toggle the menu.
		this.gestureEventListenerHeaderView = new MainControllerGestureEventListener() {
			
			@Override
			public void onSwipeRight() {
				if(!isMenuOpened())
				openMenu();
			}
			
			@Override
			public void onSwipeLeft() {
				if(isMenuOpened())
				closeMenu();
			}
			
			@Override
			public void onSwipeTop() {
			}
			
			@Override
			public void onSwipeBottom() {
			}
			
			@Override
			public void tapUp() {
				// Just ignore the child view on touch listener
			}

			@Override
			public void onScroll(float velocityX, float velocityY,
					float start_X, float start_Y, float end_X, float end_Y) {
			}
		};
		
		
		// The listener is handed to HeaderGestureListener, which serves as this detector's
		// callback object.
		this.gestureScannerHeaderView = new GestureDetector(getApplicationContext(),
				new HeaderGestureListener(this.gestureEventListenerHeaderView));
		
		// Same swipe handling as the header listener, but a tap on the menu button toggles the
		// menu open or closed.
		this.gestureEventListenerMenuButton = new MainControllerGestureEventListener() {
			
			@Override
			public void onSwipeRight() {
				if(!isMenuOpened())
				openMenu();
			}
			
			@Override
			public void onSwipeLeft() {
				if(isMenuOpened())
				closeMenu();
			}
			
			@Override
			public void onSwipeTop() {
			}
			
			@Override
			public void onSwipeBottom() {
			}
			
			@Override
			public void tapUp() {
				//toggle menu
				if(isMenuOpened())
					closeMenu();
					else
						openMenu();
			}

			@Override
			public void onScroll(float velocityX, float velocityY,
					float start_X, float start_Y, float end_X, float end_Y) {
			}
		};
		
		this.gestureScannerBackButton = new GestureDetector(getApplicationContext(),
				new HeaderGestureListener(this.gestureEventListenerMenuButton));
	
	}
	
	
	/**
	 * Bind Header view and put the Gesture listener on it
	 */
	private void bindHeaderView() {
		header.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The header consumes a touch only when the detector reports it as handled.
				return gestureScannerHeaderView.onTouchEvent(event); 
			}
		});
	}
	
	/**
	 * Shifts the center activity horizontally: the left margin is set to the given
	 * value and the right margin to its negative, keeping the content width.
	 * @param newLeftMargin
	 */
	private void manuallySetActivityLeftMargin(int newLeftMargin){
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		 
		// Get the parameter
		layoutParams = (RelativeLayout.LayoutParams) content.getLayoutParams();

		// set new left margin
		layoutParams.setMargins(newLeftMargin, 0, newLeftMargin * -1, 0);

		// Setting the params again makes the layout apply the changed margins. For 918 the margins
		// are (918, 0, -918, 0), which moves the content right without shrinking it.
		content.setLayoutParams(layoutParams);
	}

	
	/**
	 * @return true if the menu opened (manual layout set values) otherwise false menu closed. 
	 */
	public boolean isMenuOpened(){
	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			
			// Get the parameter
			layoutParams = (RelativeLayout.LayoutParams) content.getLayoutParams();
			
			// Any non-zero left margin counts as open. openMenu sets the margin only when its
			// slide ends, so this returns false while the opening animation runs. closeMenu zeroes
			// the margin before its slide, so the menu reads closed as soon as closing starts.
			return layoutParams.leftMargin !=0;
			
	}
			

	/**
	 * Bind the menu button and put the Gesture listener on it  
	 */
	private void bindBackButton() {
		// Press on the menu button
		ImageView menuButton = (ImageView) header.findViewById(R.id.menuButton); 
		// Menu button touches go to the detector whose listener also toggles the menu on tap.
		menuButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureScannerBackButton.onTouchEvent(event); 
			}
		});
	
	}
	
	/**
	 * Put the on touch to the view ( grey view over the center activity)
	 * If menu opened and the user click on the grey, menu must be closed. 
	 */
	private void bindContentViewOverlayOnTouchWhenMenuOpened(){
		// The overlay is visible only while the menu is open. A touch on it then closes the menu
		// and is not consumed (false); otherwise the touch is consumed (true).
		contentViewOverlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// if menu opened. If the user clicks on the grey must be closed. 
				if(isMenuOpened()){
					closeMenu();
					return false;
				}
				
				return true;
			}
		});
	}
	

	/**
	 * Slide the content to the right to show the menu.
	 */
	public void openMenu() {
		// The overlay is shown before the slide so the content is covered while the menu is open.
		contentViewOverlay.setVisibility(View.VISIBLE);
		Animation slide = AnimationUtils.loadAnimation(
				SelletraController.this.getApplicationContext(), R.anim.view_to_right);

		slide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Clear the animation
				content.clearAnimation();
				
				// The margin is applied only after the slide ends, so the content stays at its new
				// position once the animation is cleared. On a 720 px window this is (int)(720 *
				// 0.85) = 612 px.
				manuallySetActivityLeftMargin((int) (getWindowWidth() * MENU_WIDTH));
			}
		});
		
		content.startAnimation(slide);
	}
	
	/**
	 * @return the width of the device (portrait or Landscape according to current orientation)
	 */
	public int getWindowWidth() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// widthPixels follows the current orientation, so the menu offset differs between portrait
		// and landscape.
		return displayMetrics.widthPixels;
	}



	public void closeMenu() {

		// The overlay is hidden and the margin reset to 0 before the slide, the reverse order of
		// openMenu().
		contentViewOverlay.setVisibility(View.GONE);
		Animation slide = AnimationUtils.loadAnimation(
				SelletraController.this.getApplicationContext(), R.anim.view_to_left);

		slide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Clear the animation
				content.clearAnimation();
			}
		});
		
		manuallySetActivityLeftMargin(0);
		content.startAnimation(slide);
	}


	//////////////////////////////////////////////////////////////////////////
	//////////// Link buttons with there content and actions /// ///////////////
	
	/**
	 * Reset the color of all buttons, and set the selected with the header color.
	 * @param selectedButton
	 */
	private void setSelectedButton(int selectedButton) {

		// Codes: 1 notifications, 2 profile, 3 nearby offers, 4 fave pages, 5 nearby places, 6
		// claimed offers, 7 shopping wall, 8 settings, 9 invite; any other value leaves every
		// button unchecked. The notifications button's text color is not changed here. Case 2 sets
		// the same white that the reset already applied.
		int selectedColor = getResources().getColor(R.color.header_color);
		int defaultColor = getResources().getColor(R.color.left_menu_default_text_color);
		
		notificationsButton.setChecked(false);
		userNameLable.setTextColor(getResources().getColor(R.color.white));
		nearbyOffersButton.setChecked(false);
		nearbyOffersButton.setTextColor(defaultColor);
		nearbyPalcesButton.setChecked(false);
		nearbyPalcesButton.setTextColor(defaultColor);
		favePagesButton.setChecked(false);
		favePagesButton.setTextColor(defaultColor);
		claimedOffersButton.setChecked(false);
		claimedOffersButton.setTextColor(defaultColor);
		shoppingWallButton.setChecked(false);
		shoppingWallButton.setTextColor(defaultColor);
		settingsButton.setChecked(false);
		settingsButton.setTextColor(defaultColor);
		inviteButton.setChecked(false);
		inviteButton.setTextColor(defaultColor);
		
		switch(selectedButton){
		case 1: notificationsButton.setChecked(true); break;
		case 2: userNameLable.setTextColor(getResources().getColor(R.color.white)); break;
		case 3: nearbyOffersButton.setChecked(true); nearbyOffersButton.setTextColor(selectedColor);break;
		case 4: favePagesButton.setChecked(true);favePagesButton.setTextColor(selectedColor); break;
		case 5: nearbyPalcesButton.setChecked(true);nearbyPalcesButton.setTextColor(selectedColor); break;
		case 6: claimedOffersButton.setChecked(true); claimedOffersButton.setTextColor(selectedColor); break;
		case 7: shoppingWallButton.setChecked(true); shoppingWallButton.setTextColor(selectedColor); break;
		case 8: settingsButton.setChecked(true); settingsButton.setTextColor(selectedColor); break;
		case 9: inviteButton.setChecked(true); inviteButton.setTextColor(selectedColor); break;
		
		}
	}
	

	/**
	 * Link all buttons with the appropriate activity. Handle all on click events. 
	 */
	private void bindButtons() {

		notificationsButton = (RadioButton) findViewById(R.id.notification_btn);
		notificationBadge =(TextView)findViewById(R.id.notification_badge);
		shoppingWallPadge =(TextView)findViewById(R.id.shopping_wall_badge);
		// The badge views are looked up before requestBadges(), because the timer's first run is
		// immediate and its results write into these views.
		mainBadge = (TextView)findViewById(R.id.main_badge);
		requestBadges();
		// Relies on user being non-null for user.getUserId(); setup() only runs when a saved user
		// exists.
		getPrivacySettings();
		myProfileButton = (ImageView) findViewById(R.id.my_profile);
		userNameLable = (TextView)findViewById(R.id.user_name_label);
		nearbyOffersButton = (RadioButton) findViewById(R.id.nearby_offers_btn);
		nearbyPalcesButton = (RadioButton) findViewById(R.id.nearby_places_btn);
		favePagesButton = (RadioButton) findViewById(R.id.fave_stores_btn);
		claimedOffersButton = (RadioButton) findViewById(R.id.claimed_offer_btn);
		shoppingWallButton = (RadioButton) findViewById(R.id.shopping_wall_btn);
		settingsButton = (RadioButton) findViewById(R.id.settings_btn);
		inviteButton = (RadioButton) findViewById(R.id.invite_btn);
		
		// Matches the first tab opened by addActivities().
		setSelectedButton(3);

		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				createActivity(MyProfileView.class);
				
				// This static flag is set only on the settings path; the profile picture click
				// switches to the same tab without touching it.
				MyProfileView.isFromSettings = true;
				closeMenuAndStartIntent(MyProfileView.class.toString());
				
				setSelectedButton(8);
			}
		});

		inviteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				createActivity(FollowAndInvite.class);
				closeMenuAndStartIntent(FollowAndInvite.class.toString());
				setSelectedButton(9);
				
			}
		});

		notificationsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createActivity(NotificationsView.class);
				// Opening notifications zeroes its count and hides its badge locally. The next
				// poll replaces the count with the server's value.
				notificationBadgeCount = 0;
				modifyMainBadge();
				setSelectedButton(1);
				notificationBadge.setVisibility(View.INVISIBLE);
				closeMenuAndStartIntent(NotificationsView.class.toString());
			}
		});
		
		myProfileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createActivity(MyProfileView.class);
				closeMenuAndStartIntent(MyProfileView.class.toString());
				setSelectedButton(2);
			}
		});	
		
		// A first name over 12 characters is cut to its first 12 plus "...", so a 14-letter first
		// name shows 12 letters and "...". Otherwise the label is the first name, a space, the
		// last name's initial and ".", e.g. "Ana" and "Lee" give "Ana L.".
		if (user != null) {
			String userFacebookName = "";
			if(user.getFirstName().length() > 12)
			{
				userFacebookName = user.getFirstName().substring(0, 12) + "...";
			}else
			{
				userFacebookName = user.getFirstName()+" "+user.getLastName().charAt(0)+".";
			}
			userNameLable.setText(userFacebookName);
			// retainingActivity is this instance, so this loads through the downloader created in
			// onCreate.
			retainingActivity.getImagesDownloader().loadImage(user.getPictureURL(), myProfileButton, ImageWorker.ImageParams.DEFAULT_USER_PROFILE_IMAGE, null);
		}	

		nearbyOffersButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createActivity(NearbyFacebookOffersView.class);
				setSelectedButton(3);
			
				closeMenuAndStartIntent(NearbyFacebookOffersView.class.toString());
			}
		});

		favePagesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
       		 	createActivity(FavStoresPostsView.class);
				setSelectedButton(4);
				
				closeMenuAndStartIntent(FavStoresPostsView.class.toString());
			}
		});

		nearbyPalcesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//initialize the nearby facebook places
				createActivity(NearbyFacebookPlacesView.class);
				setSelectedButton(5);
				
				closeMenuAndStartIntent(NearbyFacebookPlacesView.class.toString());
			}
		});

		claimedOffersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// initialize the claimed facebook offers
				createActivity(ClaimedFacebookOffersView.class);
				setSelectedButton(6);
				
				closeMenuAndStartIntent(ClaimedFacebookOffersView.class.toString());

			}
		});
		
		shoppingWallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//init pin shopping wall
				createActivity(PinShoppingWall.class);
				// Same pattern as notifications: zero the count, recompute the main badge and hide
				// the shopping wall badge until the next poll.
				shoppingWallBadgeCount = 0;
				modifyMainBadge();
				shoppingWallPadge.setVisibility(View.INVISIBLE);
				
				setSelectedButton(7);
				closeMenuAndStartIntent(PinShoppingWall.class.toString());			
			}
		});

	}
	
	
	//////////////////////////////////////////////////////////////////////////
	/////////////////////// Social Share Settings ////////////////////////////
	
	
	private void getPrivacySettings(){
		// Fetches the user's privacy settings in the background and parses them.
		// ConstantData.SocialShare takes isShareFacebook() only on HTTP 200 with non-null data,
		// and false in every other case.
		new AsyncTask<String, Void, SZParsedResponse<PrivacySetting>>() {
		    @Override
		    protected SZParsedResponse<PrivacySetting> doInBackground(String... params) {
		    	// params[0] is the user id passed to execute().
		    	SZResponse response = GetConnectionAdapter.executeUserPrivcaySettings(params[0]);
		        return SZResponseParser.parseUserPrivacySetting(response);
		    }

		    @Override
		    protected void onPostExecute(SZParsedResponse<PrivacySetting> result) {
		    	PrivacySetting settings = null;

		    	if(result.getResponseCode() == HttpURLConnection.HTTP_OK)
		    		settings = result.getData();

		    	if(settings != null)
		    		ConstantData.SocialShare = settings.isShareFacebook();
		    	else
		    		ConstantData.SocialShare = false;
		    	
		    	// The loader is hidden whatever the result was.
		    	SZLoader.SZLoaderHide();
		    	
		        super.onPostExecute(result);
		    }
		 }.execute(user.getUserId());		
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	///////////////////// Methods for start new intent ///////////////////////
	
	private void startIntent(String s) {
		// Fades out the current content, then switches tabs; the tab change listener then fades
		// the new content in.
		View currentView = tabHost.findViewById(android.R.id.tabcontent);
		if (currentView != null)
		{
			Animation animation = AnimationUtils.loadAnimation(SelletraController.this.getBaseContext(),
					android.R.anim.fade_out);

			currentView.startAnimation(animation);
		}

		tabHost.setCurrentTabByTag(s);
	}

	private void closeMenuAndStartIntent(String intentTitle){
		closeMenu();
		// When the requested tab is already current, only the menu closes. Tags compare as class
		// toString() strings, as createActivity() sets them.
		if(!tabHost.getCurrentTabTag().equals(intentTitle))
			startIntent(intentTitle);	
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	////////////////// Search Radius //////////////////////////////////////////////
	private void getRaduis(){
		// ConstantData.RADIUS is overridden only when a radius was saved; otherwise its existing
		// value stays.
		Integer radius = SZSharedPreferences.getSearchRadiusSettings("search-radius",null);
		if(radius != null)
			ConstantData.RADIUS = radius;
	}
	
	
	//////////////////////////////////////////////////////////////////////
	//////////////////////// System Events	////////////////////////////

	@Override
	public void onBackPressed() {
		// An open menu is closed first. Otherwise the first press only warns, and the second press
		// exits.
		if(isMenuOpened())
			closeMenu();
		else{
			if(!isBackPressed){
				isBackPressed = true;
				makeToast("Press back again to exit.",0);
			}
			else{
				try{
					// Before exiting, the app unregisters from GCM and removes the connectivity
					// receiver. Any exception is logged, and the exit still goes ahead.
					GCMRegistrar.unregister(getApplicationContext());
					SelletraController.this.unregisterReceiver(receiver);
				}catch(Exception e){
					Log.e(LOG_TAG, e.getMessage(), e);
				}
				
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onResume() {
		// Returning to this screen resets the two-step exit, so two presses are needed again.
		isBackPressed = false;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The location updates and the badge timer end with this instance.
		locationManager.removeUpdates(GPSLocationListener);
		// Both listeners were registered in initLocationManger(), so both are removed here.
		locationManager.removeUpdates(networkLocationListener);
		if (badgesTimer != null)
			badgesTimer.cancel();
		super.onDestroy();
	}

	private void makeToast(String msg,int success){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.successfull_toast,
				(ViewGroup)findViewById(R.id.successfull_toast_root));

		TextView mesg = (TextView) layout.findViewById(R.id.textView1);
		ImageView img = (ImageView)layout.findViewById(R.id.imageView1);

		// success 0 shows the exit icon; any other value shows the no-connection icon.
		if(success == 0)
			img.setBackgroundResource(R.drawable.exit_icon);
		else
			img.setBackgroundResource(R.drawable.no_internt_connection);

		mesg.setText(msg);

		Toast toast = new Toast(getApplicationContext());
		// The toast is placed 300 px below the top of the screen.
		toast.setGravity(Gravity.TOP, 0, 300);
		toast.setDuration(3);
		toast.setView(layout);
		toast.show();
	}
	
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////// Location Manager /////////////////////////////////////

	/**
	 * @return current location that updated via location manager.
	 */
	public static Location getLocation(){
		// Static and shared with other screens. It returns null until a listener reports or a last
		// known fix was found at startup.
		return location;
	}
	
	/**
	 * Initialize the Location manager; location provider; and the location listener
	 * This method will prepare it all as well as call the location listener to start updating the current location
	 * 
	 */
	private void initLocationManger(){
		//location manager
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		// The GPS and network listeners both write the same static location, so whichever provider
		// reported most recently wins.
		GPSLocationListener = new LocationListener(){
			@Override
			public void onLocationChanged(Location location) {
				//update user location
				setLocation(location);	
			}
			@Override
			public void onProviderDisabled(String provider) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
		
		networkLocationListener = new LocationListener(){
			@Override
			public void onLocationChanged(Location location) {
				//update user location
				setLocation(location);	
			}
			@Override
			public void onProviderDisabled(String provider) {}
			@Override
			public void onProviderEnabled(String provider) {}
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
		
		//use the GPS provider
		locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER,0, 0, GPSLocationListener );
		
		//use the NETWORK provider
		locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER,0, 0, networkLocationListener );
		
		// An empty Criteria with enabledOnly true lists every enabled provider. The loop keeps the
		// first non-null last known fix, and later providers are skipped once location is set.
		Criteria crit = new Criteria();
		List<String> providers = locationManager.getProviders(crit, true);
		
		for(String provider: providers){
			if(location == null)
				location = locationManager.getLastKnownLocation(provider);
		}
		
		// The GPS prompt appears only when no enabled provider had any last known fix.
		if(location == null){
			// tell the user to enable location services
			notifyToOpenGPS();
		}
	}

	
	private void setLocation(Location location) {
		// The parameter shadows the static field, so the assignment names the class explicitly.
		SelletraController.location = location;
	}	
	
	
	/**
	 * Notify the user to open GPS if it's not opened
	 */
	private void notifyToOpenGPS() {
		
		// LOCATION_PROVIDERS_ALLOWED holds the enabled providers as a comma-separated list. The
		// dialog appears only when "gps" is not among them.
		String locationProviders = Settings.Secure.getString(getContentResolver(),Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		if (!(locationProviders.contains(LocationManager.GPS_PROVIDER)))
		{
			// show your dialog to go to Settings to enable GPS
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog.setContentView(R.layout.open_gps_dilaog);
			
			final Button openSettings=(Button)dialog.findViewById(R.id.dialog_settings);
			openSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the system location settings and closes the dialog; the close button
					// below only dismisses it.
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					dialog.dismiss();
				}
			});
			
			Button dialogButton = (Button) dialog.findViewById(R.id.close_dialog);
			// if button is clicked, close the custom dialog
			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			dialog.show();

		}
	}
	

	private void requestBadges(){
		// The handler binds to the thread that calls requestBadges(), here the UI thread via
		// onCreate. The timer's thread therefore posts the fetches there rather than running them
		// itself.
		final Handler handler = new Handler();
		badgesTimer = new Timer();
		
		TimerTask  getBadges = new TimerTask() {
			
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try{
							getShoppingWallPadge();
							// Exceptions from either fetch are swallowed so one failed run does
							// not stop the timer.
							getNotificationsPadge();
						}catch (Exception e) {}
					}
				});
			}
		};
		// No initial delay, then repeats every 900000 ms, i.e. every 15 minutes.
		badgesTimer.schedule(getBadges, 0, 900000);	
	}
	
	private void modifyMainBadge(){
		
		// A sum of 0 hides the badge and 1 to 98 shows the number. 99 or more shows the
		// more_than_99 string, e.g. 40 + 70 = 110.
		mainBadgeCount = shoppingWallBadgeCount + notificationBadgeCount;
		
		if(mainBadgeCount == 0)	
			mainBadge.setVisibility(View.INVISIBLE);
			else if(mainBadgeCount < 99){
				mainBadge.setVisibility(View.VISIBLE);
				mainBadge.setText(mainBadgeCount+"");
			}
			else{
				mainBadge.setVisibility(View.VISIBLE);
				mainBadge.setText(getString(R.string.more_than_99));
			}
	}
	
	/**
	 * The shopping wall count is an Integer parsed from the "badge" field on HTTP 200. Any other
	 * status, a null field or bad JSON yields null, which hides the badge and zeroes the count.
	 */
	private void getShoppingWallPadge(){
		new AsyncTask<Void, Void, Integer>() {
		    @Override
		    protected Integer doInBackground(Void... params) {
		    	Integer zookyBadge = null;
		    	SZResponse response = GetConnectionAdapter.executeNewShoppingWallPadge();
		    	
		    	if(response.getResponseCode() == HttpURLConnection.HTTP_OK){
		    		try{
		    			JSONObject jsonObj = new JSONObject(response.getResponseResult());
		    			
		    			if(!jsonObj.isNull("badge"))
		    				zookyBadge = jsonObj.getInt("badge");
		    		}catch (JSONException e) {
					}
		    	}		
		    	return zookyBadge;
		    }
		  
		    @Override
		    protected void onPostExecute(Integer result) {
		    	if(result != null){
		    		shoppingWallBadgeCount = result;
		    		
		    		// Same display thresholds as the main badge: 0 hidden, below 99 numeric,
		    		// otherwise the more_than_99 string.
		    		if(shoppingWallBadgeCount == 0)	
		    			shoppingWallPadge.setVisibility(View.INVISIBLE);
		    		else if(shoppingWallBadgeCount < 99){
		    			shoppingWallPadge.setVisibility(View.VISIBLE);
		    			shoppingWallPadge.setText(shoppingWallBadgeCount+"");
		    		}
		    		else{
		    			shoppingWallPadge.setVisibility(View.VISIBLE);
		    			shoppingWallPadge.setText(getString(R.string.more_than_99));
		    		}
		    		
		    		// The main badge is recomputed after each result, including a null one, so it
		    		// always reflects the latest pair of counts.
		    		modifyMainBadge();
		    		
		    		
		    	}else{
		    		shoppingWallPadge.setVisibility(View.INVISIBLE);
		    		shoppingWallBadgeCount = 0;
		    		modifyMainBadge();
		    	}
		    }
		 }.execute();
	}
	
	private void getNotificationsPadge(){
		// Skipped when there is no saved user, so the notification count keeps its last value.
		if(user != null){
			new AsyncTask<String, Void, Integer>() {
			    @Override
			    protected Integer doInBackground(String... params) {
			    	Integer zookyBadge = null;
			    	SZResponse respons = GetConnectionAdapter.executeNotificationsBadge();
			    	// Only HTTP 200 with a non-null "badge" field gives a count; failures fall
			    	// through to null.
			    	if(respons.getResponseCode() == HttpURLConnection.HTTP_OK)
			    	{
			    		try{
			    			JSONObject newObject = new JSONObject(respons.getResponseResult());
			    			
			    			if(!newObject.isNull("badge"))
			    				zookyBadge = newObject.getInt("badge");
			    		}catch (JSONException e) {
						}
			    	}
					return zookyBadge;
			    }

			    @Override
			    protected void onPostExecute(Integer result) {
			        if(result!=null){
			        	notificationBadgeCount = result;

			        	if(notificationBadgeCount == 0)	
			        		notificationBadge.setVisibility(View.INVISIBLE);
			        	else if(notificationBadgeCount < 99){
			        		notificationBadge.setVisibility(View.VISIBLE);
			        		notificationBadge.setText(""+result);
			        	}
			        	else {
			        		notificationBadge.setVisibility(View.VISIBLE);
			        		notificationBadge.setText(getString(R.string.more_than_99));
			        	} 
			        	
			        	modifyMainBadge();
			        	
			        }else{
			        	// A null result hides the badge and counts as 0 in the main badge.
			        	notificationBadge.setVisibility(View.INVISIBLE);
			        	notificationBadgeCount = 0;
			        	modifyMainBadge();
			        }
			        	
			    }
			 }.execute(user.getUserId(),"");
		}
	}
	
	private void getSavedLocation(){
		HashMap<String, Double> latMap = SZSharedPreferences.getUserLat("search-lat",null);
		if(latMap != null && user != null){
			// Saved coordinates are stored per user id; a missing map, user or entry sets 0.0.
			Double myLat = latMap.get(user.getUserId());
			if(myLat != null)
				ConstantData.LAT = myLat;
			else
				ConstantData.LAT = 0.0;
		}else
			ConstantData.LAT = 0.0;
		
		// Same per-user lookup as the latitude; a missing map, user or entry sets ConstantData.LNG
		// to 0.0.
		HashMap<String, Double> lngMap = SZSharedPreferences.getUserLng("search-lng",null);
		if(lngMap != null && user != null){
			Double myLng = lngMap.get(user.getUserId());
			if(myLng != null)
				ConstantData.LNG = myLng;
			else
				ConstantData.LNG = 0.0;
		}else
			ConstantData.LNG = 0.0;
	}
	
	@Override
	public Object getRetainedObject() {
		return retainedObject;
	}

	@Override
	public void setRetainedObject(Object object) {
		this.retainedObject = object;
	}

	@Override
	public void restoreRetainedObject() {
		// Only an ImageCache is restored; any other retained object is ignored, and retainedObject
		// keeps its current value.
		if (this.getLastNonConfigurationInstance() != null && this.getLastNonConfigurationInstance() instanceof ImageCache)
			this.retainedObject = this.getLastNonConfigurationInstance();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the retained object to the next instance, where restoreRetainedObject() reads it
		// back. With nothing retained, the default from the superclass is returned.
		return (this.retainedObject != null) ? this.retainedObject : super.onRetainNonConfigurationInstance();
	}

	@Override
	public ImagesDownloader getImagesDownloader() {
		return mImagesDownloader;
	}
}
