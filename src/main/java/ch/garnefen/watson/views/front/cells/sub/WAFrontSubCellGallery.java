/*
 * Shows a gallery element as a black, horizontally paged panel inside a front cell, with a
 * next-page arrow, a fullscreen button and two page counters laid over the pager. setData installs
 * a fresh inner pager adapter that builds an image page for each image item of the element. The
 * pager's page-selected callback writes the index back into the element, and invalidateIndex reads
 * it from there to refresh the overlays. The adapter reads _vo, _pageWidthMultiplier and the
 * caption flag from the enclosing view, so changing the element or the multiplier changes what the
 * adapter reports. Created pages are kept in a list of weak references so a caption toggle can
 * reach the ones still alive.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementGallery;
import ch.garnefen.watson.model.vo.WAVoGalleryImage;
import ch.garnefen.watson.model.vo.WAVoGalleryItem;
import ch.garnefen.watson.model.vo.WAVoSessionUser;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;
import ch.garnefen.watson.views.front.cells.sub.gallery.WAGalleryPageIndicator;
import ch.garnefen.watson.views.gallery.imagePage.WAViewControllerImagePage;
import ch.garnefen.watson.views.gallery.imagePage.WAViewControllerPage;
import ch.garnefen.watson.views.gallery.imagePage.WAViewControllerPageDelegate;

import com.dudagroup.collector.Collector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lint's constructor warning is suppressed because this view is only built in code through the
 * Activity constructor, never inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class WAFrontSubCellGallery extends RelativeLayout implements WAFrontCell.WAICell, WAViewControllerPageDelegate {
    /**
     * Shared caption state: toggleImageCaption flips it, and each newly created page receives it,
     * so pages built after a toggle match the ones built before.
     */
    private boolean _imageCaptionVisible = true;
    /**
     * Fraction of the pager width each page takes, except the last one. A value of 0.9 leaves a
     * peek of the next page, and the same value sets how far the arrow is shifted left.
     */
    private float _pageWidthMultiplier;
    private Activity _activity;
    private WAController _controller;
    private WAVoElementGallery _vo;
    private ViewPager _scrollView;
    private ImageView _fullScreenIndicator;
    private ImageView _galleryIndicator;
    private ImageView _topLeftBgImage;
    private TextView _topLeftPageIndicator;
    private WAGalleryPageIndicator _centerPageIndicator;

    private WAPagerAdapter _adapter;
    /**
     * Pages are held weakly so this list does not keep removed pages in memory; references that
     * have been cleared are skipped when captions are toggled.
     */
    private ArrayList<WeakReference<WAViewControllerPage>> _pageInstances = new ArrayList<WeakReference<WAViewControllerPage>>();

    public WAFrontSubCellGallery(Activity activity) {
        super(activity);

        _pageWidthMultiplier = 0.9f;

        _activity = activity;

        // The controller is only set when the activity is a DDViewController. Otherwise it stays
        // null, openGallery does nothing and tracking reports user id 0.
        if (activity instanceof DDViewController) {
            _controller = ((DDViewController) activity).getController();
        }

        setBackgroundColor(Color.BLACK);

        // - - - add scrollview - - - //
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _scrollView = new ViewPager(activity);
        _scrollView.setId(DDUtils.generateViewId());
        _scrollView.setPageMargin(DDUtils.dpToPxRounded(8));
        _scrollView.setLayoutParams(lp);
        _scrollView.setHorizontalScrollBarEnabled(false);
        _scrollView.setBackgroundColor(Color.BLACK);
        _scrollView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The element stores the new index. Only when it reports that the index actually
                // changed is the interaction tracked.
                boolean changed = _vo.setPageIndexAndTrackWemf(position, false, true);
                if (changed) {
                    userInteraction();
                }
                // The overlays are refreshed even when the element reports no change, so they
                // always match the pager.
                invalidateIndex();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        addView(_scrollView);

        // - - - add arrow - - - //
        final int margin = DDUtils.dpToPxRounded(DDUtils.isPad() ? 15f : 11f);
        LayoutParams lp1 = new LayoutParams(
                DDUtils.dpToPxRounded(49),
                DDUtils.dpToPxRounded(49)
        );
        lp1.rightMargin = DDUtils.dpToPxRounded(10);
        lp1.addRule(CENTER_VERTICAL);
        lp1.addRule(ALIGN_PARENT_RIGHT);
        _galleryIndicator = new ImageView(activity);
        _galleryIndicator.setId(DDUtils.generateViewId());
        _galleryIndicator.setLayoutParams(lp1);
        _galleryIndicator.setImageResource(R.drawable.icon_gallery);
        _galleryIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances one page. ViewPager clamps the index to the last page, and the arrow is
                // only visible on the first page anyway.
                _scrollView.setCurrentItem(_scrollView.getCurrentItem() + 1);
            }
        });
        addView(_galleryIndicator);

        int fullScreenIndicatorSize = DDUtils.dpToPxRounded((DDUtils.isPad() ? 20f : 18f));
        LayoutParams fullScreenLp = new LayoutParams(fullScreenIndicatorSize, fullScreenIndicatorSize);
        fullScreenLp.addRule(ALIGN_PARENT_TOP);
        fullScreenLp.addRule(ALIGN_PARENT_RIGHT);
        fullScreenLp.setMargins(0, margin, margin, 0);
        _fullScreenIndicator = new ImageView(getContext());
        _fullScreenIndicator.setId(DDUtils.generateViewId());
        _fullScreenIndicator.setImageResource(R.drawable.image_gallery_fullscreen);
        _fullScreenIndicator.setAlpha(0.7f);
        _fullScreenIndicator.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
            }
        });
        addView(_fullScreenIndicator, fullScreenLp);

        // The background image is added before the counter text so the text is drawn on top of it.
        RelativeLayout.LayoutParams topLeftBgImageLp = new RelativeLayout.LayoutParams(DDUtils.dpToPxRounded(120), DDUtils.dpToPxRounded(120));
        _topLeftBgImage = new ImageView(this.getContext());
        _topLeftBgImage.setId(DDUtils.generateViewId());
        _topLeftBgImage.setLayoutParams(topLeftBgImageLp);
        _topLeftBgImage.setImageResource(R.raw.image_gallery_top_left_bg);
        addView(_topLeftBgImage);

        LayoutParams topLeftMarginLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        topLeftMarginLp.topMargin = margin;
        topLeftMarginLp.leftMargin = margin;
        _topLeftPageIndicator = new TextView(this.getContext());
        _topLeftPageIndicator.setId(DDUtils.generateViewId());
        _topLeftPageIndicator.setLayoutParams(topLeftMarginLp);
        _topLeftPageIndicator.setLines(1);
        _topLeftPageIndicator.setTextColor(Color.WHITE);
        _topLeftPageIndicator.setTypeface(Skin.FontGudeaBold());
        _topLeftPageIndicator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        addView(_topLeftPageIndicator);

        RelativeLayout.LayoutParams centerPageIndicatorLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        centerPageIndicatorLp.addRule(CENTER_HORIZONTAL);
        centerPageIndicatorLp.topMargin = DDUtils.dpToPxRounded(DDUtils.isPad() ? 20f : 16f);
        _centerPageIndicator = new WAGalleryPageIndicator(this.getContext());
        _centerPageIndicator.setId(DDUtils.generateViewId());
        _centerPageIndicator.setLayoutParams(centerPageIndicatorLp);
        addView(_centerPageIndicator);
    }

    /**
     * Example: with pageIndex 0 of 5 pages, the arrow is visible and the counter reads "1/5". On
     * any later page the arrow is hidden but still takes up its space.
     */
    private void invalidateIndex() {
        if (_vo != null) {
            _galleryIndicator.setVisibility(_vo.pageIndex == 0 ? VISIBLE : INVISIBLE);
            _topLeftPageIndicator.setText((_vo.pageIndex + 1) + "/" + _vo.getTotalPages());
            _centerPageIndicator.setTotalPagesWithIndex(_vo.getTotalPages(), _vo.pageIndex);
        }
    }

    /**
     * Builds a "slideshow.view" event from nested user, device and page maps and hands it to the
     * shared collector. This only happens when the element says this is the first interaction. The
     * user id stays 0 when there is no controller or no session user.
     */
    private void userInteraction() {
        if (_vo.isFirstUserInteraction()) {
            Integer userId = 0;
            if (_controller != null) {
                WAVoSessionUser user = _controller.getSessionUser();
                if (user != null) {
                    userId = user.userId;
                }
            }

            HashMap<String, Object> user = new HashMap<String, Object>();
            user.put("id", userId);

            HashMap<String, Object> device = new HashMap<String, Object>();
            device.put("user_agent", DDUtils.getUserAgent());
            device.put("os", "Android");
            device.put("type", "app");

            // The page entry carries a fixed site address, the slideshow id and title from the
            // element, and a constant front entry.
            HashMap<String, Object> page = new HashMap<String, Object>();
            page.put("url", "http://www.newsportal.example/");
            page.put("id", _vo.slideshowId);
            page.put("title", _vo.title);
            page.put("front", "front");

            HashMap<String, Object> properties = new HashMap<String, Object>();
            properties.put("user", user);
            properties.put("device", device);
            properties.put("page", page);
            Collector.getSharedCollector().collect("slideshow.view", properties);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Shifts the arrow left by the width of the peek, so it sits over the current page rather
        // than the peeking one. Example: w = 1000 and a multiplier of 0.9 give about -100 px; a
        // multiplier of 1.0 gives 0.
        _galleryIndicator.setTranslationX(w * -(1 - _pageWidthMultiplier));
    }

    @Override
    public void openGallery() {
        // Without a controller, a tap on the fullscreen button neither opens the gallery nor
        // tracks anything.
        if (_controller != null) {
            _controller.openGalleryByVoElementGallery(_vo, _activity);
            userInteraction();
        }
    }

    @Override
    public void setData(Object data, WACellTouchDelegate touchDelegate) {
        // Passing the same element again is ignored, so the pager keeps its pages and position.
        // Null or non-gallery data leaves the previous element in place.
        if (data != _vo) {
            if (data != null && data instanceof WAVoElementGallery) {
                _vo = (WAVoElementGallery) data;
                if (_vo.showPeekPreview) {
                    _pageWidthMultiplier = 0.9f;
                } else {
                    _pageWidthMultiplier = 1.0f;
                }
                // The offset is reapplied here because onSizeChanged only fires when the size
                // changes. Before the first layout getWidth() is 0, and onSizeChanged corrects the
                // offset later.
                _galleryIndicator.setTranslationX(getWidth() * -(1 - _pageWidthMultiplier));
                // A new adapter for each element makes the pager drop every page of the previous
                // element.
                _adapter = new WAPagerAdapter(_controller);
                _scrollView.setAdapter(_adapter);
                // Restores the page the element last recorded, so a recycled cell shows the same
                // page as before.
                _scrollView.setCurrentItem(_vo.pageIndex);
                invalidateIndex();
            }
        }
    }

    @Override
    public void unsetData() {
        _vo = null;
        // With _vo null, getCount returns 0, and because getItemPosition answers POSITION_NONE,
        // the pager removes every page.
        _adapter.notifyDataSetChanged();
    }

    @Override
    public void setVoClusterCell(WAVoClusterCell cell, int width, int height) {
        // do nothing
    }

    @Override
    public void toggleImageCaption(WAViewControllerPage activeView) {
        // One flag is flipped and pushed to every live image page. The second argument tells each
        // page whether it is the one that was tapped.
        _imageCaptionVisible = !_imageCaptionVisible;

        for (WeakReference<WAViewControllerPage> galleryImageWeakReference : _pageInstances) {
            WAViewControllerPage viewGalleryImage = galleryImageWeakReference.get();
            if (viewGalleryImage != null && viewGalleryImage instanceof WAViewControllerImagePage) {
                WAViewControllerImagePage viewControllerImagePage = (WAViewControllerImagePage) viewGalleryImage;
                viewControllerImagePage.setTextIsVisible(_imageCaptionVisible, activeView == viewGalleryImage);
            }
        }
    }

    @Override
    public void onReload(int scrollPos) {
        // Because of POSITION_NONE, each notify makes the pager rebuild all of its pages.
        _adapter.notifyDataSetChanged();
    }

    @Override
    public void redrawFooterText() {
        _adapter.notifyDataSetChanged();
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - //
    // inner class WAPagerAdapter //
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - //

    private class WAPagerAdapter extends PagerAdapter {
        private WAController waController;

        public WAPagerAdapter(WAController waController) {
            this.waController = waController;
        }

        @Override
        public int getCount() {
            return _vo != null ? _vo.getTotalPages() : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that no existing page is still valid, so every
            // notifyDataSetChanged recreates the pages.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page view is its own key object, as returned from instantiateItem.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            // The count comes from getTotalPages, so the items list is checked separately. A
            // position past the list, or an item that is not an image, yields null and no view.
            if (_vo != null && _vo.items != null && _vo.items.size() > position) {
                WAVoGalleryItem galleryItem = _vo.items.get(position);
                if (galleryItem instanceof WAVoGalleryImage) {
                    WAVoGalleryImage voGalleryImage = (WAVoGalleryImage) galleryItem;
                    WAViewControllerImagePage viewGalleryImage = new WAViewControllerImagePage(viewGroup.getContext(), true, _vo.showPeekPreview, waController);
                    viewGalleryImage.setId(DDUtils.generateViewId());
                    viewGroup.addView(viewGalleryImage, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    // Registering this cell as the delegate lets a page call back into
                    // toggleImageCaption and openGallery.
                    viewGalleryImage.setDelegate(WAFrontSubCellGallery.this);
                    _pageInstances.add(new WeakReference<WAViewControllerPage>(viewGalleryImage));
                    // The current caption flag is passed in so a page built after a toggle shows
                    // the same caption state as the others.
                    viewGalleryImage.setVo(voGalleryImage, _imageCaptionVisible);
                    return viewGalleryImage;
                }
            }
            return null;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }

        @Override
        public float getPageWidth(int position) {
            // The last page takes the full width so no empty peek area follows it. Example: 3
            // pages with a multiplier of 0.9 give widths 0.9, 0.9 and 1.0.
            return (position == getCount() - 1) ? 1f : _pageWidthMultiplier;
        }
    }
}
