/*
 * A section header cell shows a single-line title at the bottom left and an optional promo badge
 * at the bottom right, and each opens its own link when tapped. setData binds a WAVoFrontSection,
 * sets the text and colour, and starts an asynchronous image load; the loader callback sizes the
 * badge to 21 dp high and asks for a new layout. onMeasure picks the font size, padding and height
 * from the display mode that the width implies, and onLayout anchors both children to the bottom
 * edge. preferredHeightForDisplayMode measures a detached throwaway header to get a height without
 * showing it. Sticky headers inset both children by the front gap on each side.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoFrontSection;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.SmartImageLoader;
import ch.garnefen.watson.util.SmartImageLoaderHandler;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

import java.lang.ref.WeakReference;

/**
 * Context MUST implement DDViewController, else Link functionality of this cell will be lost.
 */
public class WASectionHeaderView extends RelativeLayout implements WAFrontCell.WAICell, View.OnClickListener {

    /**
     * Tablet values apply to every display mode except mobile, because the switches below only
     * override for mobile.
     */
    final static int FontSizeTablet   = DDUtils.dpToPxRounded(27);
    final static int FontSizeMobile   = DDUtils.dpToPxRounded(21);

    final static int LabelPaddingTablet = DDUtils.dpToPxRounded(9);
    final static int LabelPaddingMobile = DDUtils.dpToPxRounded(4);

    final static int LogoPaddingTablet = DDUtils.dpToPxRounded(9);
    final static int LogoPaddingMobile = DDUtils.dpToPxRounded(7);

    /**
     * Used only when the height is unconstrained, plus 5 dp.
     */
    final static int ParentHeightTablet = DDUtils.dpToPxRounded(42);
    final static int ParentHeightMobile = DDUtils.dpToPxRounded(33);

    /**
     * Null when the context is not a DDViewController, and then handleLink ignores taps.
     */
    private WAController   _controller;
    private TextView       _title;
    private ImageView      _promoBadge;
    private WAVoFrontSection _vo;
    private SmartImageLoader smartImageLoader;
    /**
     * When true, both children are inset by WASettings.WA_FRONT_GAP_PX() on the left and right.
     */
    private boolean _isSticky;
    /**
     * Zero until a badge image has loaded, so the badge measures 0 x 0 and the title gets almost
     * the full width.
     */
    private int imageSizeWidth;
    private int imageSizeHeight;

    public WASectionHeaderView(Context context, boolean isSticky) {
        super(context);
        initialize(context, isSticky);
    }

    public WASectionHeaderView(Context context) {
        super(context);
        initialize(context, false);
    }

    private void initialize(Context context, boolean isSticky) {
        this.smartImageLoader = SmartImageLoader.getSharedInstance(context);
        this._isSticky = isSticky;

        if (context instanceof DDViewController) {
            this._controller = ((DDViewController) context).getController();
        }

        this.setBackgroundColor(0xffffffff);
        // A tap anywhere opens the section link; the badge has its own listener, so a tap on it
        // opens imageLink instead.
        this.setOnClickListener(this);

        _title = new TextView(context);
        _title.setSingleLine(true);
        _title.setEllipsize(TextUtils.TruncateAt.END);
        _title.setTypeface(Skin.FontOpenSansBold());
        this.addView(_title);

        _promoBadge = new ImageView(context);
        _promoBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads _vo when the tap happens, so it follows the latest bind.
                WASectionHeaderView.this.handleLink(WASectionHeaderView.this._vo.imageLink);
            }
        });
        this.addView(_promoBadge);
    }


    @Override
    public void onClick(View view) {
        handleLink(_vo.link);
    }

    private void handleLink(String link) {
        // A tap does nothing unless the link has content, a controller exists and the context is
        // an Activity.
        if (DDUtils.hasContent(link) && _controller != null && getContext() instanceof Activity) {
            _controller.evilCatchStoryOrTagMethod((Activity) getContext(), link, true);
        }
    }

    @Override
    public void unsetData() {
    }

    @Override
    public void setVoClusterCell(WAVoClusterCell voCluster, int cellWidth, int contentHeight) {
    }


    @Override
    public void setData(Object data, WACellTouchDelegate delegate) {

        // Rebinding the same vo skips everything but the invalidate at the end, so the badge is
        // not loaded again.
        if(data != null && data instanceof WAVoFrontSection && data != _vo) {
            _vo = (WAVoFrontSection) data;
            _title.setText(_vo.title);
            _title.setTextColor(_vo.textColor);

            // Weak references let a pending image load finish without keeping the cell or the vo
            // alive.
            final WeakReference<WASectionHeaderView> weakReference = new WeakReference<WASectionHeaderView>(this);
            final WeakReference<WAVoFrontSection> weakVo = new WeakReference<WAVoFrontSection>(this._vo);

            // The old badge is hidden and its size zeroed before loading, so a previous vo's image
            // neither shows nor takes space.
            _promoBadge.setVisibility(View.INVISIBLE);
            imageSizeWidth = 0;
            imageSizeHeight = 0;
            if (DDUtils.hasContent(this._vo.image)) {
                this.smartImageLoader.getImageBitmap(DDUtils.createUrlRelativeToBaseUrl(this._vo.image), null, new SmartImageLoaderHandler(){

                    @Override
                    public void run(){
                        WASectionHeaderView subCell = weakReference.get();
                        WAVoFrontSection voFrontSection = weakVo.get();
                        try {
                            // The vo captured when the load started must still match the cell's
                            // current vo; after a rebind the bitmap is dropped. A cleared
                            // reference throws and ends in the catch below.
                            if(voFrontSection.image.equals(subCell._vo.image)){
                                // The width keeps the bitmap's aspect ratio at a fixed height of
                                // 21 dp; these are fields of the enclosing cell, read by
                                // onMeasure.
                                imageSizeWidth = (int) Math.ceil(bitmap.getWidth() * (DDUtils.dpToPx(21) / bitmap.getHeight()));
                                imageSizeHeight = DDUtils.dpToPxRounded(21);

                                subCell._promoBadge.setImageBitmap(bitmap);
                                subCell._promoBadge.setVisibility(View.VISIBLE);
                                // A new layout pass re-measures the title with the badge width
                                // taken off.
                                subCell.requestLayout();
                            }
                        } catch(Exception e) {
                            // views were recycled
                        }
                    }
                });
            }
        }

        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int layoutWidth = 0;
        int layoutHeight = 0;

        // Without a title the header measures 0 x 0 and takes no space.
        if (DDUtils.hasContent(_vo.title)) {

            DDUtils.WA_DISPLAY_MODE mode = DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_DESKTOP;
            // With an unconstrained width the mode stays desktop, which uses the tablet values.
            if(widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
                mode = DDUtils.getDisplayMode(widthSize);
            }

            int FontSize = FontSizeTablet;
            int LabelPadding = LabelPaddingTablet;
            int ParentHeight = ParentHeightTablet;
            switch(mode){
                case WA_DISPLAY_MODE_MOBILE:
                    FontSize = FontSizeMobile;
                    LabelPadding = LabelPaddingMobile;
                    ParentHeight = ParentHeightMobile;
                    break;
                default:
                    break;
            }

            int PADDING = 0;
            if (_isSticky) {
                PADDING = WASettings.WA_FRONT_GAP_PX();
            }

            _title.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);

            _promoBadge.measure(MeasureSpec.makeMeasureSpec(imageSizeWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageSizeHeight, MeasureSpec.EXACTLY));
            // Title width is the available width minus the badge, an 8 dp gap and the sticky inset
            // on both sides; e.g. 1080 px, a 126 px badge, 24 px gap and no inset give 930 px. The
            // unspecified height yields the natural height of a single line.
            _title.measure(MeasureSpec.makeMeasureSpec(widthSize-imageSizeWidth-DDUtils.dpToPxRounded(8) - 2 * PADDING, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            int calculatedTitleWidth = _title.getMeasuredWidth();

            // A constrained width is used in full; an unconstrained one wraps the title plus label
            // padding on both sides.
            if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY) {
                layoutWidth = widthSize;
            } else {
                layoutWidth = calculatedTitleWidth + (2 * LabelPadding);
            }

            if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY) {
                layoutHeight = heightSize;
            } else {
                // E.g. mobile gives 33 + 5 = 38 dp.
                layoutHeight = ParentHeight + DDUtils.dpToPxRounded(5);
            }
        }

        this.setMeasuredDimension(layoutWidth, layoutHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // The mode comes from the actual width here, so onLayout picks the same mobile or tablet
        // padding as onMeasure for a constrained width.
        DDUtils.WA_DISPLAY_MODE mode = DDUtils.getDisplayMode(getWidth());
        int LabelPadding = LabelPaddingTablet;
        int LogoPadding = LogoPaddingTablet;
        switch(mode){
            case WA_DISPLAY_MODE_MOBILE:
                LabelPadding = LabelPaddingMobile;
                LogoPadding = LogoPaddingMobile;
                break;
            default:
                break;
        }

        int width = getWidth();
        int height = getHeight();
        int titleHeight = _title.getMeasuredHeight();
        int titleWidth = _title.getMeasuredWidth();

        int promoBadgeWidth = _promoBadge.getMeasuredWidth();
        int promoBadgeHeight = _promoBadge.getMeasuredHeight();

        int PADDING = 0;
        if (_isSticky) {
            PADDING = WASettings.WA_FRONT_GAP_PX();
        }

        // The badge sits against the right edge minus the sticky inset, LogoPadding above the
        // bottom.
        int promoBadgeLeft = width - promoBadgeWidth - PADDING;
        int promoBadgeTop = height - promoBadgeHeight - LogoPadding;
        int promoBadgeRight = width - PADDING;
        int promoBadgeBottom = height - LogoPadding;

        _promoBadge.layout(promoBadgeLeft, promoBadgeTop, promoBadgeRight, promoBadgeBottom);

        // The title starts at the inset, with its bottom LabelPadding above the header's bottom
        // edge.
        int titleLeft = PADDING;
        int titleTop = height - LabelPadding - titleHeight;
        int titleRight = PADDING + titleWidth;
        int titleBottom = height - LabelPadding;
        _title.layout(titleLeft, titleTop, titleRight, titleBottom);
    }

    /**
     * Returns 0 when the title is null; otherwise the height comes from a measure pass with the
     * mode's maximum width as AT_MOST and an unspecified height, which gives ParentHeight plus 5
     * dp for that mode.
     */
    public static int preferredHeightForDisplayMode(Context context, WAVoFrontSection sectionVo, DDUtils.WA_DISPLAY_MODE mode){

        int sectionHeight = 0;
        if (sectionVo.title != null) {
            WASectionHeaderView measurementSectionHeader = new WASectionHeaderView(context);
            // setData also starts a badge image load for this throwaway view, but the returned
            // height doesn't depend on it.
            measurementSectionHeader.setData(sectionVo, null);

            int width = DDUtils.WA_MAX_WIDTH_DESKTOP;
            switch(mode){
                case WA_DISPLAY_MODE_MOBILE:
                    width = DDUtils.WA_MAX_WIDTH_MOBILE;
                    break;
                case WA_DISPLAY_MODE_TABLET:
                    width = DDUtils.WA_MAX_WIDTH_TABLET;
                    break;
                default:
                    break;
            }

            // The maximum widths are in dp and are converted to px for the spec.
            measurementSectionHeader.measure(MeasureSpec.makeMeasureSpec(DDUtils.dpToPxRounded(width), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            sectionHeight = measurementSectionHeader.getMeasuredHeight();
        }

        return sectionHeight;
    }
}
