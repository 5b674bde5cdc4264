/*
 * Full-screen gallery screen that gets a gallery either as a serialized object (from the intent or
 * saved state) or as an id to fetch from the API, then pages through its items in a ViewPager.
 * onCreate builds the view tree with the adapter still empty, onStart fills it or starts the
 * network load, and onStop empties it again. Each page change records the index in the gallery
 * object and refreshes both page indicators. Caption visibility is one shared flag pushed to every
 * live image page through weak references, and load failures show an offline screen whose reload
 * button runs initGallery again.
 */
package ch.garnefen.watson.views.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.model.vo.WAVoElementGallery;
import ch.garnefen.watson.model.vo.WAVoGalleryImage;
import ch.garnefen.watson.model.vo.WAVoGalleryItem;
import ch.garnefen.watson.util.AMServiceRequest2;
import ch.garnefen.watson.util.AMServiceRequest2.WARequestMethod;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.util.WAResultBlock2;
import ch.garnefen.watson.util.WATrackerWEMF;
import ch.garnefen.watson.views.customViews.WALogo;
import ch.garnefen.watson.views.customViews.WAOfflineScreen;
import ch.garnefen.watson.views.front.cells.sub.gallery.WAGalleryPageIndicator;
import ch.garnefen.watson.views.gallery.imagePage.WAViewControllerImagePage;
import ch.garnefen.watson.views.gallery.imagePage.WAViewControllerPage;
import ch.garnefen.watson.views.gallery.imagePage.WAViewControllerPageDelegate;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as delegate for its own pages, so taps, reloads and redraw requests from a page come back
 * here and mostly end in a full adapter refresh.
 */
public class WAViewControllerGallery extends DDViewController implements WAViewControllerPageDelegate {

	/**
	 * These keys serve both as intent extras and as saved-state keys, so onCreate reads both
	 * sources the same way.
	 */
	public static final String VO_ELEMENT_GALLERY = "VO_ELEMENT_GALLERY";
	public static final String GALLERY_ID = "GALLERY_ID";
	public static final String GALLERY_SLIDE_INDEX = "GALLERY_SLIDE_INDEX";

	private ViewPager _scrollView;
	private String _galleryId;
	/**
	 * Only used when the gallery is loaded by id; it is copied into the parsed object's pageIndex
	 * once the response arrives.
	 */
	private int _initialSlideIndex;
	private WAPagerAdapter _adapter;
	private WAVoElementGallery _vo;
	/**
	 * Shared caption state: new pages take the current value, and toggleTextFooter flips it for
	 * all pages at once.
	 */
	private boolean _textIsVisible = true;
	private ImageView _topLeftBgImage;
	private TextView _topLeftPageIndicator;
	private WAGalleryPageIndicator _centerPageIndicator;
	private WAOfflineScreen _offlineScreen;
	private RelativeLayout _contentView;
	/**
	 * Grows by one entry for every page the adapter instantiates; weak references let destroyed
	 * pages be collected, so entries may be cleared.
	 */
	private ArrayList<WeakReference<WAViewControllerPage>> _pageInstances = new ArrayList<WeakReference<WAViewControllerPage>>();
	/**
	 * True only when a gallery object was handed in; it goes to WEMF tracking and decides whether
	 * onSaveInstanceState stores the object.
	 */
	private boolean _isStartedFromFront;

	@Override
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// determine params
        int margin;
        // Outer margin for the overlays: 15dp on tablets, 11dp on phones.
        if (DDUtils.isPad())
        {
        	margin = DDUtils.dpToPxRounded(15);
        }
        else
        {
        	margin = DDUtils.dpToPxRounded(11);
        }
        
		int btnSize = DDUtils.dpToPxRounded(44);
		
		// A saved state takes priority over the intent, so after recreation the saved index wins
		// over the one originally passed.
		if(icicle != null)
		{
			// restore id and started route from savedInstance State
			Serializable element = icicle.getSerializable(VO_ELEMENT_GALLERY);
			if(element != null && element instanceof WAVoElementGallery)
			{
				_vo = (WAVoElementGallery) element;
				_isStartedFromFront = true;
			}
			else
			{
				_isStartedFromFront = false;
			}

			_galleryId = icicle.getString(GALLERY_ID, null);
			_initialSlideIndex = icicle.getInt(GALLERY_SLIDE_INDEX, 0);
		}
		else
		{
			Intent intent = getIntent();
			
			Serializable element = intent.getSerializableExtra(VO_ELEMENT_GALLERY);
			if(element != null && element instanceof WAVoElementGallery)
			{
				_vo = (WAVoElementGallery) element;
				_isStartedFromFront = true;
			}
			else
			{
				_isStartedFromFront = false;
			}
			
			_galleryId = intent.getStringExtra(GALLERY_ID);
			_initialSlideIndex = intent.getIntExtra(GALLERY_SLIDE_INDEX, 0);		}

		// A handed-in object overrides any passed id, e.g. slideshowId 42 gives _galleryId "42",
		// which is used for analytics and reloads.
		if(_vo != null)
		{
			_galleryId = _vo.slideshowId + "";
		}
		
		// base view
		LayoutParams contentLayout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		_contentView = new RelativeLayout(this);
		_contentView.setId(R.id.gallery_contentview);
		_contentView.setLayoutParams(contentLayout);
		_contentView.setBackgroundColor(Color.BLACK);
		setContentView(_contentView);

		// header 
		RelativeLayout.LayoutParams headerLayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, btnSize + DDUtils.dpToPxRounded(6));
		RelativeLayout header = new RelativeLayout(this);
		header.setId(R.id.gallery_header);
		header.setLayoutParams(headerLayout);
		header.setBackgroundColor(Color.WHITE);
		_contentView.addView(header);

		/*
		 * logo view
		 */
		LayoutParams logoLayout = new LayoutParams(DDUtils.dpToPxRounded(110), btnSize);
		logoLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		WALogo logo = new WALogo(this, Color.BLACK, WASettings.WA_COLOR_MAGENTA);
		logo.setId(R.id.gallery_logo);
		logo.setLayoutParams(logoLayout);
		logo.setPadding(DDUtils.dpToPxRounded(10), DDUtils.dpToPxRounded(10), 
			DDUtils.dpToPxRounded(10), DDUtils.dpToPxRounded(10));
		header.addView(logo);
		
		/*
		 * scroll view and scroll view as page index delegate
		 */		
        LayoutParams scrollLayout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        scrollLayout.addRule(RelativeLayout.BELOW, header.getId());
		_scrollView = new ViewPager(this);
		_scrollView.setId(R.id.gallery_view_pager);
		_scrollView.setLayoutParams(scrollLayout);
		_scrollView.setBackgroundColor(Color.BLACK);
		_scrollView.setPageMargin(DDUtils.dpToPxRounded(40));
		// Listener only fires once the adapter has pages, which happens only after populateView
		// has set _vo.
		_scrollView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int index) {
				// Storing the index in the gallery object is what lets onSaveInstanceState restore
				// the current slide.
				_vo.setPageIndexAndTrackWemf(index, true, _isStartedFromFront);
				setIndex(index);
			}
		});
		// Inserted at child index 0 so the pager is drawn beneath the header and all overlays
		// added after it.
		_contentView.addView(_scrollView, 0);
        
		/*
		 * top left footer info + background
		 */
		RelativeLayout.LayoutParams topLeftBgLayout = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(120), DDUtils.dpToPxRounded(120));
		topLeftBgLayout.addRule(RelativeLayout.BELOW, header.getId());
		_topLeftBgImage = new ImageView(this);
		_topLeftBgImage.setId(DDUtils.generateViewId());
		_topLeftBgImage.setLayoutParams(topLeftBgLayout);
		_topLeftBgImage.setImageResource(R.raw.image_gallery_top_left_bg);
		_contentView.addView(_topLeftBgImage);

		RelativeLayout.LayoutParams topLeftIndicatorLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		topLeftIndicatorLayout.addRule(RelativeLayout.BELOW, header.getId());
		topLeftIndicatorLayout.topMargin = margin;
		topLeftIndicatorLayout.leftMargin = margin;
		_topLeftPageIndicator = new TextView(this);
		_topLeftPageIndicator.setId(DDUtils.generateViewId());
		_topLeftPageIndicator.setLayoutParams(topLeftIndicatorLayout);
		_topLeftPageIndicator.setLines(1);
		_topLeftPageIndicator.setTextColor(Color.WHITE);
		_topLeftPageIndicator.setTypeface(Skin.FontGudeaBold());
		_topLeftPageIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		_contentView.addView(_topLeftPageIndicator);
		
		/*
		 * center page indicator
		 */
		RelativeLayout.LayoutParams centerIndicatorLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		centerIndicatorLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		centerIndicatorLayout.addRule(RelativeLayout.BELOW, header.getId());
		// Center indicator sits a little lower than the counter: 11+4=15dp on phones, 15+5=20dp on
		// tablets.
		int pageIndicatorMargin = margin;
		if (DDUtils.isPad())
		{
			pageIndicatorMargin += DDUtils.dpToPxRounded(5);
		}
		else
		{
			pageIndicatorMargin += DDUtils.dpToPxRounded(4);
		}
		centerIndicatorLayout.topMargin = pageIndicatorMargin;
		_centerPageIndicator = new WAGalleryPageIndicator(this);
		_centerPageIndicator.setId(DDUtils.generateViewId());
		_centerPageIndicator.setLayoutParams(centerIndicatorLayout);
		_contentView.addView(_centerPageIndicator);
		
		/*
		 * create scroll view adapter
		 */
		_adapter = new WAPagerAdapter(getController());
		_scrollView.setAdapter(_adapter);
		
		createStatusBar();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on every start because onStop empties the adapter; with a known gallery this only
		// repopulates, otherwise it fetches again.
		initGallery();
		
		WATrackerWEMF.trackWemf();
		WAGoogleAnalytics.sendEvent("Slideshow", "fullscreen-on", _galleryId);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// notify adapter change to drop all pages
		_adapter.vo = null;
		// With vo null, getCount returns 0 and POSITION_NONE makes the pager destroy every page,
		// releasing the views while stopped.
		_adapter.notifyDataSetChanged();
		
		WAGoogleAnalytics.sendEvent("Slideshow", "fullscreen-off", _galleryId);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// only a gallery handed over as an object is kept, one loaded by id is loaded again
		if(_isStartedFromFront && _vo != null)
		{
			outState.putSerializable(VO_ELEMENT_GALLERY, _vo);
		}
		outState.putString(GALLERY_ID, _galleryId);
		// Saves the live index when a gallery is present, otherwise keeps the index that was
		// requested before loading finished.
		outState.putInt(GALLERY_SLIDE_INDEX, _vo != null ? _vo.pageIndex : _initialSlideIndex);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// recreate the pages for the new configuration
		_adapter.notifyDataSetChanged();
	}
	
	/*
	 ******** Events and Callbacks ****************
	 */
	
	@Override
	public void toggleImageCaption(WAViewControllerPage controllerPage) {
		toggleTextFooter(controllerPage);
	}
	
	@Override
	public void openGallery() {
		// dont react to stuff, since we are alredy in the gallery
	}
	
	/*
	 ******** Controller Page Delegate **************
	 */
	@Override
	public void onReload(int index) {
		// Reloading a single page still rebuilds all pages, since the adapter cannot refresh just
		// one position.
		_adapter.notifyDataSetChanged();
	}
	
	@Override
	public void redrawFooterText() {
		_adapter.notifyDataSetChanged();
	}
	
	/*
	 ******** Private Methods **************
	 */
	private void initGallery() {
		// Either shows the gallery already in memory or fetches it; the fetch ends in populateView
		// on success.
		if(_vo != null)
		{
			populateView();
		}
		else
		{
			loadGalleryById(_galleryId);
		}
	}
	
	private void populateView() {
		
		if(_vo != null)
		{
			_adapter.vo = _vo;
			_adapter.notifyDataSetChanged();
			
			// go to index and set indicator text
			_scrollView.setCurrentItem(_vo.pageIndex);
			// Called directly because the page-change listener does not fire when the pager is
			// already at that index, e.g. pageIndex 0 on first display.
			setIndex(_vo.pageIndex);
		}
		else
		{
			showOfflineScreen();
		}
	}
	
	private void loadGalleryById(String galleryId) {
		// dont load if id is empty or null
		if(DDUtils.hasContent(galleryId)){
			// E.g. id "42" requests /slides.json?id=42 relative to the API base URL.
			URL url = DDUtils.createUrlRelativeToApiUrl("/slides.json?id=" + galleryId);
		
			AMServiceRequest2 req = new AMServiceRequest2(url, WARequestMethod.POST); 	
			req.setCopletionBlock(new WAResultBlock2() {				
				@Override
				public void run() {
					// Any status other than 200 shows the offline screen, from which the user can
					// retry.
					if (request.statusCode == 200) {
						handleResult(request.result);
					}else{
						showOfflineScreen();
					}
				}			
			});
			req.start();		
		}
	}
	
	/**
	 * Parses the slides response and builds the gallery object; view work is posted to the UI
	 * thread below.
	 */
	private void handleResult(String responseObject) {
		if(responseObject != null)
		{
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(responseObject);
			} catch (JSONException e) {
				e.printStackTrace();
				showOfflineScreen();
			}
			if (jsonObject != null)
			{	
				JSONArray items = jsonObject.optJSONArray("items");
				// avoid NPE
				if (items == null || items.length() == 0)
				{
					// A response without items returns silently, with no offline screen.
					return;
				}
				// always take the first item
				JSONObject someOtherRedundantObject = items.optJSONObject(0);
				_vo = WAVoElementGallery.jsonToVo4API(someOtherRedundantObject);
				// Applies the requested or restored slide so populateView scrolls there.
				_vo.pageIndex = _initialSlideIndex;
				
				// go to populate view
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						populateView();
					}
				});
			}
		}
	}

	/**
	 * this is the toggle result of tapping on a image of the prev showing text or not
	 * @param activeView the page that was tapped
	 */
	public void toggleTextFooter(WAViewControllerPage activeView)
	{
		// The flag is flipped before the loop so every page receives the same new state.
		_textIsVisible = !_textIsVisible;
		
		// go through all view instances and start transition
		for(WeakReference<WAViewControllerPage> galleryImageWeakReference : _pageInstances) {
			WAViewControllerPage viewGalleryImage = galleryImageWeakReference.get();
			
			// the weak reference may already have been cleared
			if(viewGalleryImage != null && viewGalleryImage instanceof WAViewControllerImagePage)
			{
				WAViewControllerImagePage viewControllerImagePage = (WAViewControllerImagePage) viewGalleryImage;
				// The second argument is true only for the page that was tapped, so it can be told
				// apart from the other pages.
				viewControllerImagePage.setTextIsVisible(_textIsVisible, activeView == viewGalleryImage);
			}
		}
	}
	
	private void showOfflineScreen() {
		// Created lazily on first failure and reused afterwards; later calls only open it again.
		if(_offlineScreen == null)
		{
			LayoutParams offlineLayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			_offlineScreen = new WAOfflineScreen(this, WAOfflineScreen.TYPE.FRONT);
			_offlineScreen.setId(DDUtils.generateViewId());
			_offlineScreen.setBackgroundColor(Color.BLACK);
			_offlineScreen.setLayoutParams(offlineLayout);
			_offlineScreen.btnReload.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					userReloadAfterOffline();
				}
			});
			
			// Index 1 places it right above the pager but below the header and overlays.
			_contentView.addView(_offlineScreen, 1);
		}
		
		_offlineScreen.open();
	}
	
	private void hideOfflineScreen() {
		if(_offlineScreen != null)
		{
			_offlineScreen.close();
		}
	}
	
	private void userReloadAfterOffline() {
		hideOfflineScreen();
		initGallery();
	}

	private void setIndex(int index) {
		// Counter is 1-based: index 2 of 10 pages shows "3/10".
		_topLeftPageIndicator.setText((index + 1) + "/" + _vo.getTotalPages());
		_centerPageIndicator.setTotalPagesWithIndex(_vo.getTotalPages(), index);
	}
	
	/**
	 * Simple page adapter, recreates its pages on each data change (notifyDataSetChanged())
	 */
	private class WAPagerAdapter extends PagerAdapter {
		// initial vo data of the gallery
		public WAVoElementGallery vo;
		private WAController waController;
		
		public WAPagerAdapter(WAController waController) {
			this.waController = waController;
		}

		@Override
		public int getCount() {
			return vo != null ? vo.getTotalPages() : 0;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// -2 -> views need to be destroyed and recreated, +x -> views only needs to be moved
			return POSITION_NONE;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page views themselves serve as the key objects returned from instantiateItem.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			
			// check for availability
			if(vo != null && vo.items != null && vo.items.size() > position){
				WAVoGalleryItem galleryItem = vo.items.get(position);
				
				// Instantiate based on type
				if(galleryItem instanceof WAVoGalleryImage)
				{
					WAVoGalleryImage voGalleryImage = (WAVoGalleryImage) galleryItem;
					
					// return image Page
					WAViewControllerImagePage viewGalleryImage = new WAViewControllerImagePage(container.getContext(), false, false, this.waController);
					viewGalleryImage.setId(DDUtils.generateViewId());
					container.addView(viewGalleryImage, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
					
					// register instance to be able to update if text shoud be visible on all instances
					viewGalleryImage.setDelegate(WAViewControllerGallery.this);
					_pageInstances.add(new WeakReference<WAViewControllerPage>(viewGalleryImage));
					
					// set image data
					viewGalleryImage.setVo(voGalleryImage, WAViewControllerGallery.this._textIsVisible);
					view = viewGalleryImage;
				}
			}
			
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// just get rid of the page from view hierarchy, gc will clean up
			container.removeView((View) object);
		}
	}
}
