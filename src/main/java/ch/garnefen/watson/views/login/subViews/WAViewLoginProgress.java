/*
 * A full-screen white overlay for login progress, showing a robot image scaled to fit the screen
 * with a logo placed near the robot's top-right corner. The constructor builds and sizes both
 * views once and leaves the overlay invisible. open() shows it, loads the robot drawable and fades
 * it in; close() fades it out, then hides it and drops the drawable. The image is loaded only by
 * open(), so the two calls are meant to alternate.
 */
package ch.garnefen.watson.views.login.subViews;

import android.app.Activity;
import android.graphics.Color;
import android.view.Display;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.customViews.WALogo;

public class WAViewLoginProgress extends RelativeLayout {
    ProgressBar _indicatorView;
    ImageView _robi;
    WALogo _logo;

    public WAViewLoginProgress(Activity context) {
        super(context);
        this.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(layoutParams);

        // Starts hidden; only open() makes the overlay visible.
        this.setVisibility(INVISIBLE);

        // Reference size of the robot artwork; the robot box keeps this 486:657 ratio at every
        // scale.
        float baseWidht = 486;
        float baseHeight = 657;

        int pad = 0;

        // pad
        if (DDUtils.isPad()) {
            pad = DDUtils.dpToPxRounded(200);
        } else {
            pad = DDUtils.dpToPxRounded(20);
        }
        Display display = context.getWindowManager().getDefaultDisplay();
        android.graphics.Point screenDim = new android.graphics.Point();
        display.getSize(screenDim);

        // The pad is taken off each screen dimension once, and the smaller ratio wins so the box
        // fits both ways. Example: a 1080x1920 px screen with a 60 px pad gives dx = 1020/486 ≈
        // 2.099 and dy = 1860/657 ≈ 2.831, so factor ≈ 2.099 and the robot box is 1020 x 1379 px.
        float dx = (screenDim.x - pad) / baseWidht;
        float dy = (screenDim.y - pad) / baseHeight;
        float factor = Math.min(dx, dy);


        //  robot
        RelativeLayout.LayoutParams robotLayoutParams = new RelativeLayout.LayoutParams(
                Math.round(factor * baseWidht),
                Math.round(factor * baseHeight)
        );

        robotLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        _robi = new ImageView(context);
        // The id must exist before the logo's ALIGN_TOP and ALIGN_RIGHT rules refer to it below.
        _robi.setId(DDUtils.generateViewId());
        _robi.setLayoutParams(robotLayoutParams);
        // Bottom padding shrinks the area FIT_CENTER draws into, which lifts the robot image
        // inside its centred box.
        _robi.setPadding(0, 0, 0, DDUtils.dpToPxRounded(100));
        _robi.setScaleType(ImageView.ScaleType.FIT_CENTER);
        this.addView(_robi);


        // WA logo
        RelativeLayout.LayoutParams waLogoLayoutParams = new RelativeLayout.LayoutParams(
                Math.round(factor * 150),
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        // The margins are scaled by factor, like the width. They offset the logo inward
        // from the robot's top-right corner.
        waLogoLayoutParams.setMargins(0, Math.round(factor * 80), Math.round(factor*26), 0);
        waLogoLayoutParams.addRule(ALIGN_TOP, _robi.getId());
        waLogoLayoutParams.addRule(ALIGN_RIGHT, _robi.getId());

        _logo = new WALogo(context, Color.BLACK, WASettings.WA_COLOR_GREEN);
        _logo.setId(DDUtils.generateViewId());
        _logo.setLayoutParams(waLogoLayoutParams);
        this.addView(_logo);
    }

    public void open() {
        this.setVisibility(VISIBLE);

        this.invalidate();
        _robi.invalidate();
        // The drawable is loaded here and cleared again by close(), so it is held only while the
        // overlay is showing.
        _robi.setImageResource(R.drawable.robo_login);

        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(500);

        this.startAnimation(animation);
    }


    public void close() {
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding waits for the end of the fade so the fade can be seen; resource 0 clears
                // the robot image until the next open().
                WAViewLoginProgress.this.setVisibility(INVISIBLE);
                _robi.setImageResource(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        this.startAnimation(animation);
    }
}
