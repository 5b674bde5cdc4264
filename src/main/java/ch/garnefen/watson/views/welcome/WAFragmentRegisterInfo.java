/*
 * Builds a welcome info screen in code: a scroll view holds a relative layout with one image and
 * three transparent buttons placed over regions of that image. The next button covers a 60 dp
 * strip at the bottom of the image, and the register and sign-in buttons cover the left and right
 * halves of a strip at the top. Each tap records the welcome-completed flag in shared preferences,
 * then opens the front screen, sign-up or login. onCreateView builds the image before the buttons,
 * because the button rules refer to the image's id. A task posted just afterwards runs
 * viewDidLayoutSubviews, which sets the margins and fits the button widths to the measured image.
 */
package ch.garnefen.watson.views.welcome;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.views.front.WAViewControllerFront;

public class WAFragmentRegisterInfo extends Fragment {

    /**
     * The root view returned from onCreateView; its height is compared with contentView's height
     * to decide whether the content has to scroll.
     */
    protected ScrollView scrollView;
    /**
     * Wraps its children's height, so its height reflects the image plus its margins.
     */
    protected RelativeLayout contentView;
    /**
     * Its id anchors all three buttons and its measured width sets their widths.
     */
    protected ImageView imageView;
    protected Button _nextButton;
    protected Button _registerButton;
    protected Button _signInButton;


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public WAFragmentRegisterInfo() {
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout.LayoutParams layoutParams;

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView = new ScrollView(getActivity());
        scrollView.setId(DDUtils.generateViewId());
        scrollView.setLayoutParams(layoutParams);
        scrollView.setBackgroundColor(WASettings.WA_COLOR_MAGENTA_2);

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentView = new RelativeLayout(getActivity());
        contentView.setId(DDUtils.generateViewId());
        contentView.setLayoutParams(layoutParams);
        scrollView.addView(contentView);

        // The image has to exist first: createButtons reads imageView.getId() for its alignment
        // rules.
        createContentImage();

        createButtons(getActivity());

        // Defers sizing to a later message on the main thread, after the returned view is
        // attached. Before layout, getWidth and getHeight return 0, which would give every button
        // zero width.
        contentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewDidLayoutSubviews();
            }
        }, 1);

        return scrollView;
    }

    protected void createContentImage() {
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        imageView = new ImageView(getActivity());
        imageView.setLayoutParams(contentLayoutParams);
        imageView.setId(DDUtils.generateViewId());
        imageView.setImageResource(R.drawable.welcome_screen_4);

        contentView.addView(imageView);
    }

    protected void createButtons(Context context) {
        RelativeLayout.LayoutParams contentLayoutParams;


        // The full-width value is temporary; viewDidLayoutSubviews later replaces it with the
        // image width.
        contentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DDUtils.dpToPxRounded(60.0f));
        // Bottom and left alignment place the button over the bottom strip of the image.
        contentLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, imageView.getId());
        contentLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, imageView.getId());

        _nextButton = new Button(context);
        _nextButton.setId(DDUtils.generateViewId());
        _nextButton.setContentDescription("WelcomeRegisterContinueAnonymous");
        _nextButton.setLayoutParams(contentLayoutParams);
        // 0xffffff has zero alpha, so the button is fully transparent and the image artwork shows
        // through as the tap target.
        _nextButton.setBackgroundColor(0xffffff);
        _nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag is stored before the front activity starts; this fragment's activity is
                // not finished here.
                completeWelcomeScreens();

                Intent intent = new Intent()
                        .setClass(getActivity(), WAViewControllerFront.class);
                getActivity().startActivity(intent);

            }
        });

        contentView.addView(_nextButton);

        contentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DDUtils.dpToPxRounded(60.0f));
        // Top and left alignment place this button over the upper-left part of the image; its
        // width is halved later.
        contentLayoutParams.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());
        contentLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, imageView.getId());

        _registerButton = new Button(context);
        _registerButton.setLayoutParams(contentLayoutParams);
        _registerButton.setBackgroundColor(0xffffff);
        _registerButton.setId(DDUtils.generateViewId());
        _registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the hosting activity to be a DDViewController; any other host
                // throws ClassCastException here.
                completeWelcomeScreens();
                ((DDViewController) getActivity()).getController().showSignUpScreen(getActivity(), -1);
            }
        });

        contentView.addView(_registerButton);

        contentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DDUtils.dpToPxRounded(60.0f));
        contentLayoutParams.addRule(RelativeLayout.ALIGN_TOP, imageView.getId());
        // Right alignment puts the sign-in button over the upper-right half, beside the register
        // button.
        contentLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, imageView.getId());

        _signInButton = new Button(context);
        _signInButton.setLayoutParams(contentLayoutParams);
        _signInButton.setBackgroundColor(0xffffff);
        _signInButton.setId(DDUtils.generateViewId());
        _signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeWelcomeScreens();
                ((DDViewController) getActivity()).getController().showLoginScreen(getActivity(), -1);
            }
        });

        contentView.addView(_signInButton);
    }


    /**
     * Sets the margins first, then sizes the buttons from the image width. For a 720 px image, the
     * next button gets 720 and the other two 360 each; an odd width such as 721 still gives 360
     * each because of integer division.
     */
    public void viewDidLayoutSubviews() {

        viewDidLayoutSubviewsScrollView();

        int width = imageView.getWidth();

        RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) _nextButton.getLayoutParams();
        contentLayoutParams.width = width;
        _nextButton.setLayoutParams(contentLayoutParams);

        contentLayoutParams = (RelativeLayout.LayoutParams) _registerButton.getLayoutParams();
        contentLayoutParams.width = width / 2;
        _registerButton.setLayoutParams(contentLayoutParams);

        contentLayoutParams = (RelativeLayout.LayoutParams) _signInButton.getLayoutParams();
        contentLayoutParams.width = width / 2;
        _signInButton.setLayoutParams(contentLayoutParams);
    }

    /**
     * Writes the same key that WAViewControllerIntro reads to choose its start page and to skip
     * the register-info page.
     */
    private void completeWelcomeScreens() {
        SharedPreferences settings = ((DDViewController) getActivity()).getController().getSharedPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("WA_DID_COMPLETE_WELCOME_SCREEN", true);
            // apply() commits to memory at once and writes to disk asynchronously, so the flag is
            // visible to the next read even before it is saved.
            editor.apply();
        }
    }

    /**
     * Content taller than the scroll view gets fixed 20 dp and 40 dp margins so it scrolls.
     * Otherwise the image is centred: a 1200 px scroll view and an 800 px image give a 200 px top
     * margin. contentView's height includes the margins in force at that moment.
     */
    public void viewDidLayoutSubviewsScrollView() {

        Boolean scrollContent = (scrollView.getHeight() < contentView.getHeight());
        RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        if (scrollContent) {
            contentLayoutParams.topMargin = DDUtils.dpToPxRounded(20.0f);
            contentLayoutParams.bottomMargin = DDUtils.dpToPxRounded(40.0f);

        } else {
            contentLayoutParams.topMargin = (scrollView.getHeight() - imageView.getHeight()) / 2;
            contentLayoutParams.bottomMargin = 0;

        }
    }
}
