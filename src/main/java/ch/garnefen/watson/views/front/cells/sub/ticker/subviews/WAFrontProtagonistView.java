/*
 * Shows a match between two sides: their names in a top row split by a pulsing live dot, their
 * images below at the left and right edges, and a centred result with an info label beside it and
 * an optional score line underneath. setData fills the views, sets whether the images get a frame,
 * starts two asynchronous image loads, and then calls layoutSubviews, which sizes everything for
 * the delegate's display mode. layoutSubviews reads shadowRadius and _hasGoals, which only setData
 * assigns, so images and result are sized for a binding only after setData has run. A generation
 * counter drops image callbacks from earlier bindings, and a Handler delays the dot's pulse by one
 * second for games still running.
 */
package ch.garnefen.watson.views.front.cells.sub.ticker.subviews;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.L;
import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.model.vo.WAVoTicker;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.SmartImageLoader;
import ch.garnefen.watson.util.SmartImageLoaderHandler;
import ch.garnefen.watson.views.customViews.WARoundedImageView;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;

import java.lang.ref.WeakReference;

public class WAFrontProtagonistView extends WAFrontHeaderView {




   /* --- Instance variables. ------------------------------------------------------------ */
    private WeakReference<WACellTouchDelegate> weakDelegate;
    private LinearLayout _protagonistLayout;
    private TextView _protagonist1, _protagonist2, _resultLabel, _resultInfoLabel, _scoreLabel;
    private WARoundedImageView _protagonist1Image, _protagonist2Image;
    /**
     * Evaluated once per instance in rounded pixels: a 10dp general margin and a 13dp inset of the
     * images from the side edges.
     */
    private int padding = DDUtils.dpToPxRounded(10);
    private int paddingImage = DDUtils.dpToPxRounded(13);
    /**
     * Set by setData to 9dp when the images get a frame, else 0; layoutSubviews enlarges each
     * image by twice this value and pulls its margins in by it, making room for the shadow.
     */
    private int shadowRadius = 0;
    /**
     * Copied from the data by setData; in layoutSubviews it picks the larger result font and the
     * smaller gap above the result.
     */
    private boolean _hasGoals;
    /**
     * Bound to the looper of the constructing thread; setData clears its pending posts so a
     * delayed pulse from a previous binding cannot fire.
     */
    final Handler handler = new Handler();
    private View _dot;
    private SmartImageLoader _imageLoader;
    /**
     * Bumped on every setData; each image callback compares it with the value captured when its
     * load was started.
     */
    private int _bindGeneration = 0;


    public WAFrontProtagonistView(Context context) {
        super(context);
        setId(DDUtils.generateViewId());
        this._imageLoader = SmartImageLoader.getSharedInstance(context);
        // 90% opaque white: floor(255 * 0.9) = 229 as alpha.
        this.setBackgroundColor(Color.argb((int) Math.floor(255 * 0.9), 255, 255, 255));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full-width row at the top, inset 10dp on the left, top and right.
        lp.setMargins(this.padding, this.padding, this.padding, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this._protagonistLayout = new LinearLayout(context);
        this._protagonistLayout.setOrientation(LinearLayout.HORIZONTAL);
        this._protagonistLayout.setId(DDUtils.generateViewId());
        this._protagonistLayout.setLayoutParams(lp);
        this.addView(_protagonistLayout);

        // Both names use MATCH_PARENT with weight 1, so they split what the dot leaves of the row
        // equally: on a row W wide with a dot d wide, each gets (W - d) / 2.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        this._protagonist1 = new TextView(this.getContext());
        this._protagonist1.setId(DDUtils.generateViewId());
        this._protagonist1.setTypeface(Skin.FontOpenSansBold());
        this._protagonist1.setTextColor(0xff222222);
        this._protagonist1.setGravity(Gravity.CENTER_HORIZONTAL);
        this._protagonist1.setLayoutParams(llp);
        this._protagonistLayout.addView(_protagonist1);

        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centres the dot between the names; its width and height come from layoutSubviews.
        llp1.gravity = Gravity.CENTER;

        this._dot = new View(this.getContext());
        this._dot.setId(DDUtils.generateViewId());
        this._dot.setBackgroundResource(R.drawable.circle_cyan);
        this._dot.setLayoutParams(llp1);
        this._protagonistLayout.addView(_dot);

        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        this._protagonist2 = new TextView(this.getContext());
        this._protagonist2.setId(DDUtils.generateViewId());
        this._protagonist2.setTypeface(Skin.FontOpenSansBold());
        this._protagonist2.setTextColor(0xff222222);
        this._protagonist2.setGravity(Gravity.CENTER_HORIZONTAL);
        this._protagonist2.setLayoutParams(llp2);
        this._protagonistLayout.addView(_protagonist2);


        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Both images hang below the name row at opposite edges; their margins and size are set by
        // layoutSubviews.
        lp1.addRule(RelativeLayout.BELOW, this._protagonistLayout.getId());
        lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        this._protagonist1Image = new WARoundedImageView(this.getContext());
        this._protagonist1Image.setLayoutParams(lp1);
        this._protagonist1Image.setId(DDUtils.generateViewId());
        this.addView(this._protagonist1Image);


        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.BELOW, this._protagonistLayout.getId());
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this._protagonist2Image = new WARoundedImageView(this.getContext());
        this._protagonist2Image.setLayoutParams(lp2);
        this._protagonist2Image.setId(DDUtils.generateViewId());
        this.addView(this._protagonist2Image);


        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The result sits below the name row, centred horizontally between the two images.
        lp3.addRule(RelativeLayout.BELOW, this._protagonistLayout.getId());
        lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this._resultLabel = new TextView(this.getContext());
        this._resultLabel.setId(DDUtils.generateViewId());
        this._resultLabel.setTypeface(Skin.FontOpenSansBold());
        this._resultLabel.setTextColor(WASettings.WA_COLOR_CYAN_2);
        this._resultLabel.setGravity(Gravity.CENTER_HORIZONTAL);
        this._resultLabel.setLayoutParams(lp3);
        this._resultLabel.setId(DDUtils.generateViewId());
        this.addView(_resultLabel);


        RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Sits just right of the result with the bottoms aligned; layoutSubviews gives it a 2dp
        // left gap and a bottom margin that lifts it above that shared edge.
        lp4.addRule(RelativeLayout.ALIGN_BOTTOM, this._resultLabel.getId());
        lp4.addRule(RelativeLayout.RIGHT_OF, this._resultLabel.getId());
        this._resultInfoLabel = new TextView(this.getContext());
        this._resultInfoLabel.setLayoutParams(lp4);
        this._resultInfoLabel.setId(DDUtils.generateViewId());
        this._resultInfoLabel.setTypeface(Skin.FontOpenSansBold());
        this._resultInfoLabel.setTextColor(WASettings.WA_COLOR_CYAN_2);
        this._resultInfoLabel.setGravity(Gravity.START);
        this.addView(_resultInfoLabel);

        RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Score line under the result with a 10dp bottom margin; its placeholder text is replaced
        // or hidden by every setData.
        lp5.addRule(RelativeLayout.BELOW, this._resultLabel.getId());
        lp5.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp5.setMargins(0, 0, 0, this.padding);
        this._scoreLabel = new TextView(this.getContext());
        this._scoreLabel.setLayoutParams(lp5);
        this._scoreLabel.setId(DDUtils.generateViewId());
        this._scoreLabel.setTypeface(Skin.FontOpenSansBold());
        this._scoreLabel.setTextColor(WASettings.WA_COLOR_CYAN_2);
        this._scoreLabel.setGravity(Gravity.CENTER);
        this._scoreLabel.setText("SCORE");
        this.addView(_scoreLabel);


    }

    /* --- Other public Instance Methods (incl. Listener Interface Methods)----------- */

    public void setData(WAVoTicker data, WACellTouchDelegate delegate) {

        this.weakDelegate = new WeakReference<WACellTouchDelegate>(delegate);
        this._protagonist1.setText(data.protagonistLeft);
        this._protagonist2.setText(data.protagonistRight);
        // Hidden up front so the later startAnimation finds it INVISIBLE and can start the pulse.
        this._dot.setVisibility(View.INVISIBLE);

        // Framed images are drawn rounded on a grey fill, with a 9dp shadow offset 2dp right and
        // down in 20% black (0x33 alpha); otherwise rounding and shadow are removed and the fill
        // is fully transparent.
        if (data.showProtagonistFrame) {
            this.shadowRadius = DDUtils.dpToPxRounded(9);
            this._protagonist1Image.setDrawRounded(true);
            this._protagonist1Image.setBackgroundColor(0xff999999);
            this._protagonist1Image.setShadow(this.shadowRadius, DDUtils.dpToPx(2), DDUtils.dpToPx(2), 0x33000000);
            this._protagonist2Image.setDrawRounded(true);
            this._protagonist2Image.setBackgroundColor(0xff999999);
            this._protagonist2Image.setShadow(this.shadowRadius, DDUtils.dpToPx(2), DDUtils.dpToPx(2), 0x33000000);
        } else {
            this.shadowRadius = 0;
            this._protagonist1Image.setDrawRounded(false);
            this._protagonist1Image.removeShadow();
            this._protagonist1Image.setBackgroundColor(0x00ffffff);
            this._protagonist2Image.setDrawRounded(false);
            this._protagonist2Image.removeShadow();
            this._protagonist2Image.setBackgroundColor(0x00ffffff);
        }

        // Captured in final locals for the callbacks. Both images are cleared first, and a
        // callback from an earlier binding is ignored.
        final int generation = ++this._bindGeneration;
        final WARoundedImageView img1 = this._protagonist1Image;
        // Cleared before loading, so a reused view does not show the previous side's image while
        // the new one arrives.
        img1.setImageBitmap(null);
        this._imageLoader.getImageBitmap(DDUtils.createUrlRelativeToBaseUrl(data.protagonistLeftImage), null, new SmartImageLoaderHandler() {
            @Override
            public void run() {
                // Sets the bitmap only if the load delivered one and no later setData has bumped
                // the counter; e.g. binding A captures 1, binding B makes it 2, and A's late
                // callback is discarded.
                if (this.bitmap != null && generation == WAFrontProtagonistView.this._bindGeneration) {
                    img1.setImageBitmap(this.bitmap);
                }
            }
        });

        final WARoundedImageView img2 = this._protagonist2Image;
        img2.setImageBitmap(null);
        // Same guard as the left image, sharing this binding's generation value.
        this._imageLoader.getImageBitmap(DDUtils.createUrlRelativeToBaseUrl(data.protagonistRightImage), null, new SmartImageLoaderHandler() {
            @Override
            public void run() {
                if (this.bitmap != null && generation == WAFrontProtagonistView.this._bindGeneration) {
                    img2.setImageBitmap(this.bitmap);
                }
            }
        });
        this._resultLabel.setText(data.formattedResult());
        // Must be set before the layoutSubviews call below, which reads it to choose the result
        // font and gap.
        this._hasGoals = data.hasGoals;
        this._resultInfoLabel.setText(data.resultText);

        // Without hockey result text the score line is GONE and takes no room below the result.
        if (DDUtils.hasContent(data.hockeyResultText)) {
            this._scoreLabel.setText(data.hockeyResultText);
            this._scoreLabel.setVisibility(View.VISIBLE);
        } else {
            this._scoreLabel.setVisibility(View.GONE);
        }

        // Runs after shadowRadius and _hasGoals are set for this binding, so the image sizes and
        // result font match the new data.
        this.layoutSubviews();

        // Cancels a delayed start from an earlier binding and any running pulse before deciding on
        // the new one.
        handler.removeCallbacksAndMessages(null);
        this._dot.clearAnimation();
        // Finished games keep the dot hidden; running games begin pulsing after 1000ms.
        if (data.gameFinished) {
            stopanimation();
        } else {
            startAnimationAfterDelay();
        }

    }


    /* --- Internal Methods ----------------------------------------------------------------- */

    public void layoutSubviews() {
        final DDUtils.WA_DISPLAY_MODE displayMode;
        {
            // Falls back to the mobile sizes when the delegate was never set or has been
            // collected.
            final WACellTouchDelegate tmpDelegate = this.getDelegate();
            displayMode = tmpDelegate != null
                    ? tmpDelegate.getDisplayMode()
                    : DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE;
        }

        final int protagonistTextSize, resultInfoLabelTextSize, imageSizeDimension,
                shadowOffsetTopOfImages, resultTextSize, scoreLabelSize, topPaddingOfResultLabel,
                dotSizeDimension;

        // Mobile gets one set of sizes, tablet and desktop another, and any other mode is logged
        // and uses the tablet set; the result font and its top gap also depend on goals, e.g. on
        // mobile 29sp with a 6dp gap with goals and 16sp with 10dp without.
        switch (displayMode) {
            case WA_DISPLAY_MODE_MOBILE:
                protagonistTextSize = 14;
                resultInfoLabelTextSize = 12;
                scoreLabelSize = 12;
                resultTextSize = (this._hasGoals) ? 29 : 16;
                topPaddingOfResultLabel = (this._hasGoals) ? DDUtils.dpToPxRounded(6) : DDUtils.dpToPxRounded(10);
                imageSizeDimension = DDUtils.dpToPxRounded(42);
                shadowOffsetTopOfImages = DDUtils.dpToPxRounded(5);
                dotSizeDimension = DDUtils.dpToPxRounded(6);
                break;
            case WA_DISPLAY_MODE_TABLET:
            case WA_DISPLAY_MODE_DESKTOP:
                protagonistTextSize = 16;
                resultInfoLabelTextSize = 16;
                scoreLabelSize = 16;
                resultTextSize = (this._hasGoals) ? 40 : 20;
                topPaddingOfResultLabel = (this._hasGoals) ? DDUtils.dpToPxRounded(6) : DDUtils.dpToPxRounded(13);
                imageSizeDimension = DDUtils.dpToPxRounded(54);
                shadowOffsetTopOfImages = DDUtils.dpToPxRounded(7);
                dotSizeDimension = DDUtils.dpToPxRounded(8);
                break;

            default:
                L.e(String.format("ERROR: unsupported display mode: %s", displayMode));
                protagonistTextSize = 16;
                resultInfoLabelTextSize = 16;
                scoreLabelSize = 16;
                resultTextSize = (this._hasGoals) ? 40 : 20;
                topPaddingOfResultLabel = (this._hasGoals) ? DDUtils.dpToPxRounded(6) : DDUtils.dpToPxRounded(13);
                imageSizeDimension = DDUtils.dpToPxRounded(54);
                shadowOffsetTopOfImages = DDUtils.dpToPxRounded(7);
                dotSizeDimension = DDUtils.dpToPxRounded(8);
                break;
        }

        // setTextSize without a unit takes scaled pixels (sp).
        this._protagonist1.setTextSize(protagonistTextSize);
        {
            // The dot's params are edited in place, keeping its centre gravity in the row.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)this._dot.getLayoutParams();
            layoutParams.height = dotSizeDimension;
            layoutParams.width = dotSizeDimension;

        }
        this._protagonist2.setTextSize(protagonistTextSize);
        this._protagonistLayout.invalidate();

        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this._protagonist1Image.getLayoutParams();
            // In dp on mobile with a frame: the view is 42 + 2 * 9 = 60 square, with margins left
            // 13 - 9 = 4, top 10 / 2 - 9 = -4, right -9 and bottom 10 - 9 = 1, so it reaches 9dp
            // past the unframed 42dp area on every side.
            layoutParams.setMargins(this.paddingImage - this.shadowRadius, this.padding / 2 - this.shadowRadius, 0 - this.shadowRadius, padding - this.shadowRadius);
            layoutParams.width = imageSizeDimension + (this.shadowRadius * 2);
            layoutParams.height = imageSizeDimension + (this.shadowRadius * 2);
        }

        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this._protagonist2Image.getLayoutParams();
            // Mirror of the left image: the 13dp inset is on the right edge, and the left margin
            // is -shadowRadius.
            layoutParams.setMargins(0 - this.shadowRadius, this.padding / 2 - this.shadowRadius, this.paddingImage - this.shadowRadius, this.padding - this.shadowRadius);
            layoutParams.width = imageSizeDimension + (this.shadowRadius * 2);
            layoutParams.height = imageSizeDimension + (this.shadowRadius * 2);
        }

        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this._resultLabel.getLayoutParams();
            // The gap above the result is smaller when goals are shown, because the result font is
            // larger then.
            layoutParams.setMargins(0, topPaddingOfResultLabel, 0, 0);
        }
        this._resultLabel.setTextSize(resultTextSize);


        {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this._resultInfoLabel.getLayoutParams();
            // The bottom margin is padding plus the shadow offset (on mobile 10 + 5 = 15dp) and
            // lifts the info label above the result's bottom edge, to which it is aligned.
            layoutParams.setMargins(DDUtils.dpToPxRounded(2), 0, 0, this.padding + shadowOffsetTopOfImages);
        }
        this._resultInfoLabel.setTextSize(resultInfoLabelTextSize);

        this._scoreLabel.setTextSize(scoreLabelSize);

        this.invalidate();
    }

    private void startAnimationAfterDelay() {
        // The pulse starts one second after binding, unless the next setData removes this post
        // first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAnimation();
            }
        }, 1000);
    }

    private void startAnimation() {
        // The guard keeps a running pulse from being restarted.
        if (this._dot.getVisibility() == View.INVISIBLE) {
            // Alpha goes from 0 to 1 over 900ms, reversed and repeated forever, so a full fade
            // cycle takes 1800ms.
            AlphaAnimation _animation = new AlphaAnimation(0.0f, 1.0f);
            _animation.setInterpolator(new LinearInterpolator());
            _animation.setDuration(900);
            _animation.setRepeatCount(Animation.INFINITE);
            _animation.setRepeatMode(Animation.REVERSE);
            this._dot.setVisibility(View.VISIBLE);
            this._dot.startAnimation(_animation);
        }
    }

    private void stopanimation() {
        // Acts only while the dot is showing; the endless animation is cleared before the dot is
        // hidden.
        if (this._dot.getVisibility() == View.VISIBLE) {
            this._dot.clearAnimation();
            this._dot.setVisibility(View.INVISIBLE);
        }
    }




    private WACellTouchDelegate getDelegate() {
        // Null when setData has not run yet or the delegate has been collected.
        return this.weakDelegate != null ? this.weakDelegate.get() : null;
    }

}
