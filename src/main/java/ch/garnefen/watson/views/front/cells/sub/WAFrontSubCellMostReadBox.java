/*
 * A front-page cell that shows three swipeable pages of ranked story lists (most read, most
 * commented, most shared) in a ViewPager, with a row of indicator dots below it. setData fills
 * each page's vertical table with numbered rows, reusing row views already there, then rebuilds
 * the adapter and returns to page 0. setVoClusterCell stores the cell and its size, and
 * re-measures only when one of them changed. The display mode comes from the weakly held delegate,
 * or is mobile when there is none, and it drives paddings, text sizes, page widths and dot
 * highlighting. Tapping a row sends its story id and link to the delegate.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.L;
import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementMostReadBox;
import ch.garnefen.watson.model.vo.WAVoMostRead;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WAFrontSubCellMostReadBox
    extends RelativeLayout
    implements
        WAFrontCell.WAICell,
        View.OnClickListener
{
    /**
     * Last size passed to setVoClusterCell; getPageWidth divides by _width to turn the 12dp page
     * gap into a fraction of the cell width, so it is only meaningful after a non-zero width has
     * been set.
     */
    private int _width = 0;
    private int _height = 0;

    /**
     * Raised by setVoClusterCell when the cell or size changes, and cleared by populateView before
     * it calls doMeasuring, so each change causes one re-measure.
     */
    private boolean _needsUpdate;
    
    /**
     * A weak reference does not keep the delegate reachable; once get() returns null, display mode
     * falls back to mobile and row taps are ignored.
     */
    private WeakReference<WACellTouchDelegate> weakDelegate;
    
    /**
     * Compared by identity in setData to decide whether the rows must be refilled; while it is
     * null the adapter reports zero pages.
     */
    private WAVoElementMostReadBox _vo;
    private WAVoClusterCell _cell;

    private Activity _activity;
    
    private WAViewPager _scrollView;
    private LinearLayout _pagingView;
    private WAPagerAdapter _adapter;
    /**
     * Both lists are built once in the constructor with three entries each; page i, dot i and
     * label i belong together.
     */
    private ArrayList<WAMostReadRelativeLayout> _pages;
    private ArrayList<View> _dots;


    public WAFrontSubCellMostReadBox(Activity activity) {
        super(activity);
        _activity = activity;
        
        // setup _scrollView
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        _scrollView = new WAViewPager(activity);
        _scrollView.setId(DDUtils.generateViewId());
        _scrollView.setLayoutParams(lp);
        _scrollView.setHorizontalScrollBarEnabled(false);
        
        // add OnPageChangeListener
        _scrollView.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {}

            @Override
            public void onPageSelected(int position) {
                setPageControl(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });
        
        addView(_scrollView);
        
        // setup paging
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(CENTER_HORIZONTAL);
        // The BELOW rule needs the pager's generated id, which places the centred dot row under
        // the pages.
        lp1.addRule(BELOW, _scrollView.getId());

        _pagingView = new LinearLayout(activity);
        _pagingView.setId(DDUtils.generateViewId());
        _pagingView.setLayoutParams(lp1);
        addView(_pagingView);
        
        // setup pages
        String[] labels = new String[] { "most_read", "most_commented", "most_shared" };
        _pages = new ArrayList<>();
        _dots = new ArrayList<>();
        
        // The count of 3 must match the labels array and the _pages.size() == 3 check in setData.
        for (int i=0; i<3; i++) {
            WAMostReadRelativeLayout pageLayout = new WAMostReadRelativeLayout(activity);
            pageLayout.setId(DDUtils.generateViewId());
            
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Leaves a 4dp gap between the page heading and its table below it.
            lp2.setMargins(0, 0, 0, DDUtils.dpToPxRounded(4));

            TextView label = new TextView(activity);
            label.setId(DDUtils.generateViewId());
            label.setLayoutParams(lp2);
            label.setText(Translate.translate(labels[i]).toUpperCase());
            label.setTypeface(Skin.FontOpenSansBold());
            label.setTextColor(WASettings.WA_COLOR_MAGENTA);
            label.setIncludeFontPadding(false);
            pageLayout.setLabel(label);    

            RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp3.addRule(BELOW, label.getId());
            
            LinearLayout table = new LinearLayout(activity);
            table.setId(DDUtils.generateViewId());
            table.setLayoutParams(lp3);
            table.setOrientation(LinearLayout.VERTICAL);
            pageLayout.setTable(table);                
            
            _pages.add(pageLayout);
            
            // Each dot is 5dp square with 2dp on either side, so one dot takes 9dp and the row of
            // three is about 27dp wide.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(DDUtils.dpToPxRounded(5), DDUtils.dpToPxRounded(5));
            llp.setMargins(DDUtils.dpToPxRounded(2), 0, DDUtils.dpToPxRounded(2), 0);

            View dot = new View(getContext());
            dot.setId(DDUtils.generateViewId());
            dot.setBackgroundResource(R.drawable.circle_light_grey);
            dot.setLayoutParams(llp);
            _pagingView.addView(dot);
            _dots.add(dot);
        }

        // setClipChildren(false); allow to render the neighbour pages
        setClipChildren(false);
    }

    
    // set the data and rebuild the pages
    //
    @Override
    public void setData(Object data, WACellTouchDelegate delegate) {
        // Replaced on every call, even when the data is unchanged, so display mode and taps always
        // use the newest delegate.
        weakDelegate = new WeakReference<>(delegate);
        
        // Passing the same object again skips refilling the rows; data of another type keeps the
        // previous _vo, but the adapter below is still rebuilt.
        if (data!=null && data instanceof WAVoElementMostReadBox && data != _vo) {
            _vo = (WAVoElementMostReadBox) data;

            if (_vo!=null && _pages.size() == 3) {
                setTableSubViews(_pages.get(0).getTable(), _vo.mostRead);
                setTableSubViews(_pages.get(1).getTable(), _vo.mostCommented);
                setTableSubViews(_pages.get(2).getTable(), _vo.mostShared);
            }
        }
        // The adapter is created only here, and unsetData and doMeasuring call
        // notifyDataSetChanged on it, so setData must run before either of them.
        _adapter = new WAPagerAdapter(_pages);
        _scrollView.setAdapter(_adapter);
        _scrollView.setCurrentItem(0);
        setPageControl(0);
        // Does nothing unless setVoClusterCell has flagged a change since the last measure.
        populateView();
    }    

    /**
     * Reuses children by index: with 5 rows in the table and a list of 3, rows 0 to 2 get new data
     * and rows 3 and 4 are removed by the second loop. A null list leaves the table as it is.
     */
    private void setTableSubViews(LinearLayout table, ArrayList<WAVoMostRead> mostReadArrayList) {
        if (mostReadArrayList != null) {
            for (int i=0; i<mostReadArrayList.size(); i++) {
                // lastCell makes the row drop its bottom margin in doMeasuring.
                boolean lastCell = i == mostReadArrayList.size()-1;
                
                View subView = table.getChildAt(i);
                
                if (subView == null) {
                    WACellMostRead mostReadCell = new WACellMostRead(_activity);
                    // Ranks are 1-based, so list index 0 shows "1".
                    mostReadCell.setData(mostReadArrayList.get(i), i+1, lastCell);
                    // Only newly created rows need the listener; reused rows already have it.
                    mostReadCell.setOnClickListener(this);
                    table.addView(mostReadCell);
                }
                else if (subView instanceof WACellMostRead) {
                    WACellMostRead mostReadCell = (WACellMostRead) subView;
                    mostReadCell.setData(mostReadArrayList.get(i), i+1, lastCell);
                }
                else {
                    // Removing the foreign child shifts the next one into index i, and the
                    // decrement makes the loop look at that index again.
                    table.removeViewAt(i);
                    i--;
                }
            }
            
            // remove child views that are not needed
            for (int i=table.getChildCount()-1; i>=mostReadArrayList.size(); i--) {
                table.removeViewAt(i);
            }
        }
    }
    
    
    // clear data in child views
    //
    @Override
    public void unsetData() {
        // With _vo null, getCount returns 0, so the notify below makes the pager drop its pages,
        // and the next setData refills the rows whatever object it gets.
        _vo = null;
        
        for (WAMostReadRelativeLayout pageLayout : _pages) {
            unsetDataOfChildViews(pageLayout.getTable());
        }

        _adapter.notifyDataSetChanged();
    }
    
    /**
     * Only rank rows are blanked; their text is cleared, but getVo still returns the old data.
     */
    public void unsetDataOfChildViews(LinearLayout table) {
        int childCount = table.getChildCount();
        for (int i=0; i<childCount; i++) {
            View cell = table.getChildAt(i);
            if (cell instanceof WACellMostRead) {
                ((WACellMostRead) cell).unsetData();
            }
        }
    }
    
    private void gotoStory(int storyId, String link) {
        WACellTouchDelegate delegate = getDelegate();
        if (delegate != null) {
            delegate.gotoStoryById(storyId, link);
        }
    }

    // set the cluster cell and its size
    //
    @Override
    public void setVoClusterCell(WAVoClusterCell cell, int width, int height) {
        // The cell is compared by identity; the same cell with the same size leaves the flag as it
        // was.
        if (cell != _cell || width != _width || height != _height) {
            _needsUpdate = true;
            _cell = cell;
            _width = width;
            _height = height;
        }
        populateView();
    }


    // populate child views with data
    //
    private void populateView() {
        if (_needsUpdate) {
            _needsUpdate = false;
            doMeasuring();
        }
    }


    // measure
    //
    private void doMeasuring() {
        // The default branch leaves all four at 0, so pager margin, label size and paddings become
        // 0 and the dots keep their previous visibility.
        int padding, paddingTop, paddingBottom, textSize;
        padding = paddingTop = paddingBottom = textSize = 0;
        DDUtils.WA_DISPLAY_MODE displayMode = getDisplayMode();

        switch (displayMode) {
            case WA_DISPLAY_MODE_MOBILE:
                textSize = 14;
                padding = DDUtils.dpToPxRounded(8);
                paddingTop = DDUtils.dpToPxRounded(21);
                paddingBottom = DDUtils.dpToPxRounded(9);
                _pagingView.setVisibility(View.VISIBLE);
                break;

            case WA_DISPLAY_MODE_TABLET:
                textSize = 15;
                padding = DDUtils.dpToPxRounded(12);
                paddingBottom = DDUtils.dpToPxRounded(7);
                paddingTop = DDUtils.dpToPxRounded(27);
                _pagingView.setVisibility(View.VISIBLE);
                break;

            case WA_DISPLAY_MODE_DESKTOP:
                textSize = 15;
                padding = DDUtils.dpToPxRounded(12);
                paddingTop = DDUtils.dpToPxRounded(27);
                paddingBottom = DDUtils.dpToPxRounded(7);
                // INVISIBLE hides the dots but keeps their space, so paddingBottom below them
                // still shapes the cell on desktop.
                _pagingView.setVisibility(View.INVISIBLE);
                break;

            default:
                L.e(String.format("ERROR: unsupported display mode: %s", displayMode));
                break;
        }
        
        // The gap between pages; on tablet and desktop it is the same 12dp that getPageWidth
        // subtracts.
        _scrollView.setPageMargin(padding);
        
        for (WAMostReadRelativeLayout pageLayout : _pages) {
            pageLayout.getLabel().setTextSize(textSize);
            measureSubviews(pageLayout.getTable());
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) _scrollView.getLayoutParams();
        // Top margin depends on the mode, with 8dp under the pager before the dots.
        lp.setMargins(0, paddingTop, 0, DDUtils.dpToPxRounded(8));
        
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) _pagingView.getLayoutParams();
        lp1.setMargins(0, 0, 0, paddingBottom);
        
        // Because getItemPosition returns POSITION_NONE, this makes the pager re-create every
        // page, which picks up the new widths from getPageWidth.
        _adapter.notifyDataSetChanged();
    }
    

    /**
     * Only rank rows are re-measured; any other child is skipped.
     */
    private void measureSubviews(LinearLayout table) {
        for (int i=0; i<table.getChildCount(); i++) {
            View view = table.getChildAt(i);
            if (view instanceof WACellMostRead) {
                ((WACellMostRead) view).doMeasuring();
            }
        }
    }
    
    
 
        
    // get the delegate link
    //
    private WACellTouchDelegate getDelegate() {
        // Null both when no delegate has been set and when it has been collected.
        return (weakDelegate != null) ? weakDelegate.get() : null;
    }

    
    // get the display mode: MOBILE, TABLET or DESKTOP
    //
    private DDUtils.WA_DISPLAY_MODE getDisplayMode() {
        WACellTouchDelegate delegate = getDelegate();
        DDUtils.WA_DISPLAY_MODE displayMode = DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE;
        if (delegate != null) {
            displayMode = delegate.getDisplayMode();
        }
        return displayMode;
    }
    
    
    // goto story
    //
    @Override
    public void onClick(View v) {
        // Clicks on anything other than a rank row are ignored.
        if (v instanceof WACellMostRead) {
            WAVoMostRead mostReadVo = ((WACellMostRead) v).getVo();
            gotoStory(mostReadVo.story_id, mostReadVo.link);
        }
    }
    
    /**
     * Measures each attached page with unlimited height and fixes its own height to the tallest
     * one, so the box fits its content; with no pages attached the height is 0.
     */
    private class WAViewPager extends ViewPager {
        public WAViewPager(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int maxHeight = 0;

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                
                // Pages are measured with the pager's full width, not their page-width fraction.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                                
                int h = child.getMeasuredHeight();
                if (h > maxHeight) {
                    maxHeight = h;
                }
            }
            
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    

    private class WAPagerAdapter extends PagerAdapter {
        private ArrayList<WAMostReadRelativeLayout> _pageList;

        public WAPagerAdapter(ArrayList<WAMostReadRelativeLayout> pageList) {
            _pageList = pageList;
        }

        @Override
        public int getCount() {
            // No pages while there is no data, even though the three page views exist.
            return _vo != null ? _pageList.size() : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            // Treats every page as changed, so notifyDataSetChanged always re-creates them.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            
            // Returns null when there is no data or the position is past the list.
            if (_vo != null && _pageList != null && _pageList.size() > position) {
                view = _pageList.get(position);
                // Page views persist across adapters; destroyItem detaches a page before it can be
                // added again, since a view can have only one parent.
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Tablet example with width 1000px and 12dp = 24px: pages get (976/1000)*0.95/2 ≈ 0.464
         * and the last gets 1 - (0.464 + 0.024) ≈ 0.512, so the last two fill the width at the
         * end. Desktop: (1000 - 48)/1000/3 ≈ 0.317 each, and three pages plus two 24px gaps fill
         * exactly 1.0. Mobile shows 0.9 of a page with a slice of the next.
         */
        @Override
        public float getPageWidth(int position) {
            float pageWidthMultiplier = 1f;
            float lastPageWidthMultiplier = 1f;

            float width = (float)_width;
            DDUtils.WA_DISPLAY_MODE displayMode = getDisplayMode();

            switch (displayMode) {
                case WA_DISPLAY_MODE_MOBILE:
                    pageWidthMultiplier = 0.9f;
                    lastPageWidthMultiplier = 1f;
                    break;

                case WA_DISPLAY_MODE_TABLET:
                    pageWidthMultiplier = (width - (float) DDUtils.dpToPxRounded(12)) / width * 0.95f / 2;
                    lastPageWidthMultiplier = 1f - (pageWidthMultiplier + ((float) DDUtils.dpToPxRounded(12)) / width);
                    break;

                case WA_DISPLAY_MODE_DESKTOP:
                    pageWidthMultiplier = (width - DDUtils.dpToPxRounded(12) * 2) / width / 3;
                    lastPageWidthMultiplier = pageWidthMultiplier;
                    break;

                default:
                    L.e(String.format("ERROR: unsupported display mode: %s", displayMode));
                    break;
            }
            
            // With data present getCount()-1 is 2, so only the third page uses the last-page
            // width.
            return position == getCount()-1 ? lastPageWidthMultiplier : pageWidthMultiplier;
        }
    }

    
    /**
     * One page: the heading above the table of rows; each setter also adds its view, so each
     * should be called only once per instance.
     */
    private class WAMostReadRelativeLayout extends RelativeLayout {
        private TextView label;
        private LinearLayout table;

        public WAMostReadRelativeLayout(Context context) {
            super(context);
        }

        public TextView getLabel() {
            return label;
        }

        public void setLabel(TextView label) {
            this.label = label;
            addView(label);
        }

        public LinearLayout getTable() {
            return table;
        }

        public void setTable(LinearLayout table) {
            this.table = table;
            addView(table);        
        }
    }
    
    
    /**
     * One row: a square, grey rank box on the left and a title of up to two ellipsized lines on
     * the right.
     */
    private class WACellMostRead extends LinearLayout {
        private TextView _ranking;
        private TextView _title;
        
        private WAVoMostRead data;
        private boolean lastCell;
        
        public WACellMostRead(Context context) {
            super(context);
            
            setOrientation(HORIZONTAL);
            
            _ranking = new TextView(context);
            _ranking.setId(DDUtils.generateViewId());
            _ranking.setBackgroundColor(0xffeeeeee);
            _ranking.setTextColor(0xff222222);
            _ranking.setTypeface(Skin.FontOpenSansBold());
            _ranking.setGravity(Gravity.CENTER);
            addView(_ranking);
            
            _title = new TextView(context);
            _title.setId(DDUtils.generateViewId());
            _title.setBackgroundColor(0xffffffff);
            _title.setTextColor(0xff222222);
            _title.setTypeface(Skin.FontOpenSansBold());
            _title.setLineSpacing(0f, 0.8f);
            _title.setEllipsize(TextUtils.TruncateAt.END);
            _title.setGravity(Gravity.CENTER_VERTICAL);
            _title.setMaxLines(2);
            addView(_title);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Re-applying sizes on every layout keeps the row matched to the current display mode
            // and to its lastCell flag.
            doMeasuring();
            
            super.onLayout(changed, l, t, r, b);
        }

        public void doMeasuring() {
            int margin, cellHeight, rankingTextSize, titleTextSize;
            margin = cellHeight = rankingTextSize = titleTextSize = 0;
            DDUtils.WA_DISPLAY_MODE displayMode = getDisplayMode();

            switch (displayMode) {
                case WA_DISPLAY_MODE_MOBILE:
                    // The last row has no bottom margin, so the table ends flush with its last
                    // row.
                    margin = lastCell ? 0 : DDUtils.dpToPxRounded(8);
                    cellHeight = DDUtils.dpToPxRounded(40);
                    rankingTextSize = 25;
                    titleTextSize = 14;
                    break;

                case WA_DISPLAY_MODE_TABLET:
                case WA_DISPLAY_MODE_DESKTOP:
                    margin = lastCell ? 0 : DDUtils.dpToPxRounded(12);
                    cellHeight = DDUtils.dpToPxRounded(48);
                    rankingTextSize = 32;
                    titleTextSize = 15;
                    break;

                default:
                    L.e(String.format("ERROR: unsupported display mode: %s", displayMode));
                    // Unknown modes get the same sizes as tablet and desktop, so rows still get a
                    // usable height.
                    margin = lastCell ? 0 : DDUtils.dpToPxRounded(12);
                    cellHeight = DDUtils.dpToPxRounded(48);
                    rankingTextSize = 32;
                    titleTextSize = 15;
                    break;
            }
            
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, cellHeight);
            lp.setMargins(0, 0, 0, margin);
            setLayoutParams(lp);
            
            // The rank box is cellHeight wide, making it square, with an 8dp gap before the title.
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(cellHeight, LayoutParams.MATCH_PARENT);
            llp.setMargins(0, 0, DDUtils.dpToPxRounded(8), 0);
            _ranking.setTextSize(rankingTextSize);
            _ranking.setLayoutParams(llp);
            
            LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            _title.setTextSize(titleTextSize);
            _title.setLayoutParams(llp1);
        }
        
        /**
         * requestLayout makes onLayout run doMeasuring again with the new lastCell value.
         */
        public void setData(WAVoMostRead data, int ranking, boolean lastCell) {
            this.data = data;
            _ranking.setText(Integer.toString(ranking));
            _title.setText(data.title);
            this.lastCell = lastCell;
            requestLayout();
        }
        
        /**
         * Only the text is cleared; the data reference stays for getVo.
         */
        public void unsetData() {
            _ranking.setText("");
            _title.setText("");
        }
     
        public WAVoMostRead getVo() {
            return data;
        }
    }
    
    
    // update the page control
    //
    private void setPageControl(int position) { 
        // Mobile marks only the selected dot. Tablet shows two pages at once, so it marks the
        // selected dot and the next one: position 1 marks dots 1 and 2, while position 2 marks
        // only dot 2. Desktop leaves the dots unchanged, since they are invisible there.
        DDUtils.WA_DISPLAY_MODE displayMode = getDisplayMode();

        switch (displayMode) {
            case WA_DISPLAY_MODE_MOBILE:
                for (int i=0; i<_dots.size(); i++) {
                    View dot = _dots.get(i);
                    if (i==position) {
                        dot.setBackgroundResource(R.drawable.circle_grey);
                    }
                    else {
                        dot.setBackgroundResource(R.drawable.circle_light_grey);
                    }
                }
                break;

            case WA_DISPLAY_MODE_TABLET:
                for (int i=0; i<_dots.size(); i++) {
                    View dot = _dots.get(i);
                    if (i==position || i==position+1) {
                        dot.setBackgroundResource(R.drawable.circle_grey);
                    }
                    else {
                        dot.setBackgroundResource(R.drawable.circle_light_grey);
                    }
                }
                break;

            case WA_DISPLAY_MODE_DESKTOP:
                break;

            default:
                L.e(String.format("ERROR: unsupported display mode: %s", displayMode));
                break;
        }
    }

}
