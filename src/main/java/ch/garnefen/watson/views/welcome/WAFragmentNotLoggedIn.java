/*
 * Shows a "not logged in" screen built on the register-info layout. It reuses the parent's scroll
 * view, buttons and delayed layout pass, but uses its own image and top-aligns the content. Its
 * next button runs a callback supplied by the caller instead of the parent's action. The parent's
 * layout pass calls the overridden viewDidLayoutSubviewsScrollView, so the margins set here
 * replace the parent's.
 */
package ch.garnefen.watson.views.welcome;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.garnefen.watson.R;
import ch.garnefen.watson.util.DDUtils;

public class WAFragmentNotLoggedIn extends WAFragmentRegisterInfo {

    /**
     * Resolved to pixels once, when the fragment is constructed; the tablet branch of the layout
     * pass uses it for the side and bottom margins.
     */
    private int padding = DDUtils.dpToPxRounded(20.0f);
    /**
     * Set through setClosedCallback and may stay null, in which case tapping the next button does
     * nothing.
     */
    private Runnable fragmentClosedCallback;

    public void setClosedCallback(Runnable closeFragment) {
        fragmentClosedCallback = closeFragment;
    }

    @Override
    public void createButtons(Context context) {
        super.createButtons(context);

        // Replaces the listener that super.createButtons installed, so the tap neither records the
        // welcome flag nor opens the front screen. This must follow the super call, because
        // _nextButton is created there.
        _nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentClosedCallback != null) {
                    fragmentClosedCallback.run();
                }
            }
        });
    }

    @Override
    public void createContentImage() {
        contentView.setGravity(Gravity.TOP);
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // On tablets the image is pinned to the top of the content layout as well as centred
        // horizontally.
        if (DDUtils.isPad()) {
            contentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }

        imageView = new ImageView(getActivity());
        // The id is required because the parent's button rules align to imageView's id.
        imageView.setId(DDUtils.generateViewId());
        imageView.setLayoutParams(contentLayoutParams);
        imageView.setImageResource(DDUtils.isPad() ? R.drawable.notloggedin_screen_pad : R.drawable.notloggedin_screen);

        contentView.addView(imageView);
    }

    public void viewDidLayoutSubviewsScrollView() {

        Boolean scrollContent = (scrollView.getHeight() < contentView.getHeight());
        RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        if (scrollContent) {
            contentLayoutParams.topMargin = DDUtils.dpToPxRounded(20.0f);
            contentLayoutParams.bottomMargin = DDUtils.dpToPxRounded(40.0f);

        } else {
            if (DDUtils.isPad()) {
                // On tablets the image gets a 200 dp top margin and the 20 dp padding on the other
                // three sides.
                contentLayoutParams.setMargins(padding,(DDUtils.isPad() ? DDUtils.dpToPxRounded(200) : padding),padding,padding);

            } else {
                // Centres the image vertically on phones; for example, a 1000 px scroll view and a
                // 600 px image give a 200 px top margin.
                contentLayoutParams.topMargin = (scrollView.getHeight() - imageView.getHeight()) / 2;
                contentLayoutParams.bottomMargin = 0;

            }
        }


    }


}
