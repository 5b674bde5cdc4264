/*
 * Owns a translucent backdrop and three panels laid over a parent layout: a tag cloud, a dashboard
 * (built only when DDUtils.isPad() is true) and a fan corner, with one open flag per panel.
 * deployMenuOnView must run first, because it records the activity and parent and builds the views
 * that every open and close method uses. Open methods show the backdrop, set the flag and animate
 * the panel in. Close methods clear the flag, animate the panel out, optionally fade the backdrop
 * and then post a completion callback. Pause and resume reach only panels that exist and are open;
 * activity results reach only an existing dashboard.
 */
package ch.garnefen.watson.views.menu;

import android.app.Activity;
import android.content.Intent;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.controller.WAControllerCompletionBlock;
import ch.garnefen.watson.controller.WAControllerTagCloudMenu;
import ch.garnefen.watson.model.vo.WAVoSessionUser;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.util.WATrackerWEMF;

import com.dudagroup.collector.Collector;

/**
 * Manages the tag cloud, the fan corner and the dashboard.
 */
public class WAViewControllerMenu implements View.OnClickListener, WaMenuDelegate {

    /**
     * Taken from the activity at construction; it is passed to every panel and used for login,
     * sync and the phone dashboard.
     */
    public WAController _controller;
    public WAControllerTagCloudMenu controllerTagCloudMenu;

    private RelativeLayout _parentView;
    private Activity _parentViewController;
    /**
     * Shared dimming layer behind all panels; a tap on it closes every menu through onClick.
     */
    private RelativeLayout _bg;


    private WAViewTagCloudMenu _menuTagsCloud;
    private WAViewDashBoardMenu _menuDashBoard;
    private WAViewFanCorner _menuFancorner;


    /**
     * Open flags are set when an open starts and cleared as soon as a close starts, before any
     * animation finishes.
     */
    private boolean _tagCloudIsOpen;
    private boolean _dashBoardIsOpen;
    private boolean _fancornerIsOpen;

    /**
     * Only tablets build the dashboard, so on phones results are dropped here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_menuDashBoard != null) {
            _menuDashBoard.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Builds no views; deployMenuOnView must be called before any open, close or toggle method
     * touches the panels or backdrop.
     */
    public WAViewControllerMenu(DDViewController activity, WAControllerTagCloudMenu controllerTagCloudMenu) {
        _controller = activity.getController();
        this.controllerTagCloudMenu = controllerTagCloudMenu;
    }

    @Override
    public void onClick(View view) {
        // Only the backdrop is registered with this listener (in bg()), so a tap anywhere outside
        // a panel closes all menus.
        if (view == _bg) {
            closeMenus();
        }
    }

    public boolean onLongClickHome() {
        return false;
    }

    /**
     * Closes the dashboard and fades out the background.
     */
    public void closeDashBoard(Runnable completionHandler)
    {
        // Before the dashboard exists, which is always the case on phones, this returns without
        // running completionHandler.
        if (_menuDashBoard != null)
        {
            closeDashBoardAndBackground(true, completionHandler);
        }
    }

    /**
     * Closes the tag cloud menu and fades out the background.
     */
    public void closeTagMenu(Runnable completionHandler)
    {
        if (_menuTagsCloud != null)
        {
            closeTagCloudMenuAndBackground(true, completionHandler);
        }
    }
    /**
     * Closes the fan corner and fades out the background.
     */
    public void closeFanCorner(Runnable completionHandler)
    {
        if (_menuFancorner != null)
        {
            closeFanCornerAndBackground(true, completionHandler);
        }
    }

    /**
     * Adds the menu views to the passed parent view.
     */
    public void deployMenuOnView(Activity viewController, RelativeLayout parentView, RelativeLayout contentView)
    {
        // Stored first because bg() and the panel builders use it as context, and getMenuWidth
        // reads its display.
        _parentViewController = viewController;

        _parentView = parentView;
        // The order of adding sets the stacking: backdrop lowest, then tag cloud, dashboard, and
        // fan corner on top.
        _parentView.addView(bg());
        _parentView.addView(menuTagsCloud());

        // dashboard
        if (DDUtils.isPad()) {
            _parentView.addView(menuDashBoard());
        }
        _parentView.addView(menuFanCorner());
        _parentView.invalidate();
        _parentView.requestLayout();

    }


    /**
     * Loads the persisted tag cloud and W button, then syncs them after a delay.
     */
    public void syncMenuDelayed()
    {
        // Persisted state loads at once so the menus show the last known values; the full sync is
        // deferred by 5000 ms and run on the UI thread.
        controllerTagCloudMenu.loadPersistedTagCloud();
        _controller.loadPersistedWButton();
        DDUtils.runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                syncMenu();
            }
        }, 5000);
    }


    /**
     * Syncs the tag number and WA button.
     */
    public void syncMenu()
    {

        controllerTagCloudMenu.syncTagCloud();
        _controller.syncWButton();


    }

    /**
     * Removes the menu from the view.
     */
    public void tearDownMenuFromView()
    {
        // Skipped if deployMenuOnView never ran.
        if (_parentView != null)
        {
            _parentView.removeView(_bg);
            _parentView.removeView(_menuTagsCloud);
            // dashboard
            if (DDUtils.isPad()) {
                _parentView.removeView(_menuDashBoard);
            }
            _parentView.removeView(_menuFancorner);
        }

        // Only the tag cloud is released and nulled. The backdrop, dashboard and fan corner
        // objects are kept, so a later deployMenuOnView re-adds them and builds a fresh tag cloud.
        if (_menuTagsCloud != null)
        {
            _menuTagsCloud.dealloc();
            _menuTagsCloud = null;
        }

    }


    public void onPause() {
        // A panel is paused or resumed only while its flag says open; the close methods already
        // pause a panel as it closes.
        if (_menuDashBoard != null && _dashBoardIsOpen) {
            _menuDashBoard.onPause();
        }

        if (_menuTagsCloud != null&&_tagCloudIsOpen) {
            _menuTagsCloud.onPause();
        }


    }

    public void onResume() {
        if (_menuDashBoard != null&&_dashBoardIsOpen) {
            _menuDashBoard.onResume();
        }

        if (_menuTagsCloud != null&&_tagCloudIsOpen) {
            _menuTagsCloud.onResume();
        }


    }


    private RelativeLayout bg() {
        if (_bg == null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            _bg = new RelativeLayout(_parentViewController);
            _bg.setId(DDUtils.generateViewId());
            _bg.setLayoutParams(layoutParams);
            // The colour is ARGB: black at partial opacity, so content behind stays faintly
            // visible.
            _bg.setBackgroundColor(0x99000000);
            _bg.setVisibility(RelativeLayout.INVISIBLE);
            _bg.setOnClickListener(this);
        }
        return _bg;
    }


    /**
     * Built once and reused; after tearDownMenuFromView nulls it, the next call builds a new one.
     */
    public WAViewTagCloudMenu menuTagsCloud() {
        if (_menuTagsCloud == null) {

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getMenuWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);
            // -1 is RelativeLayout.TRUE, pinning the panel to the right edge, the side it slides
            // in from.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,-1);
            _menuTagsCloud = new WAViewTagCloudMenu(_parentViewController, this, controllerTagCloudMenu,_controller);
            _menuTagsCloud.setId(DDUtils.generateViewId());
            _menuTagsCloud.setLayoutParams(layoutParams);
            _menuTagsCloud.setVisibility(View.INVISIBLE);
        }
        return _menuTagsCloud;
    }

    private WAViewDashBoardMenu menuDashBoard() {
        // Returns null on phones, where the dashboard is opened through the controller instead.
        if (_menuDashBoard == null && DDUtils.isPad()) {

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getMenuWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);
            _menuDashBoard = new WAViewDashBoardMenu(_parentViewController, _controller, this);

            _menuDashBoard.setId(DDUtils.generateViewId());
            _menuDashBoard.setLayoutParams(layoutParams);
            _menuDashBoard.setVisibility(View.INVISIBLE);
        }
        return _menuDashBoard;
    }

    private WAViewFanCorner menuFanCorner() {
        if (_menuFancorner == null) {

            int width;
            // Phones give the fan corner the full width below a 44 dp top margin; tablets use the
            // menu width, a 64 dp margin and centre the panel.
            if(DDUtils.isPad()){
                width = getMenuWidth();
            } else {
                width = RelativeLayout.LayoutParams.MATCH_PARENT;
            }



            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);


            layoutParams.topMargin = DDUtils.dpToPxRounded(44);
            if(DDUtils.isPad()){
                layoutParams.topMargin = DDUtils.dpToPxRounded(64);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            }

            _menuFancorner = new WAViewFanCorner(_parentViewController, _controller,this);
            _menuFancorner.setId(R.id.fancorner_view);
            _menuFancorner.setLayoutParams(layoutParams);
            _menuFancorner.setVisibility(View.INVISIBLE);
        }
        return _menuFancorner;
    }



    public boolean isTagCloudOpen() {
        return _tagCloudIsOpen;
    }

    public boolean isDashboardOpen() {
        return _dashBoardIsOpen;
    }


    /**
     * Launches the tag cloud menu, the menu is either open or closed.
     */
    public void toggleTagCloudMenu()
    {

        if (_tagCloudIsOpen)
        {
            closeTagCloudMenuAndBackground(true, null);
        }
        else
        {
            openTagCloudMenu();

        }

    }

    private void gotoHome()
    {
        _controller.openFront(_parentViewController,true);
    }

    /**
     * If the user is in tryOut mode -> silent login first, alert on failure.
     * Then the dashboard is toggled.
     */
    public void wButtonHandler()
    {
        wButtonHandler(null);
    }

    /**
     * If the user is in tryOut mode -> silent login first, alert on failure.
     * Then the dashboard is toggled.
     * @param offlineMessage The offline text that should be displayed.
     */
    public void wButtonHandler(final String offlineMessage)
    {
        // Trial users first get a silent login that requests a VALID session. The dashboard
        // toggles only if that login succeeds; otherwise a translated alert is shown and nothing
        // opens.
        if (_controller.isTryOutUser())
        {
            _controller.silentLogin(new WAControllerCompletionBlock() {
                @Override
                public void run() {
                    if(success) {
                        toggleDashBoard(offlineMessage);
                    } else {
                        DDUtils.makeAlert(_parentViewController, Translate.translate("tryout phase alert"));
                    }
                }
            },WAVoSessionUser.SESSION_STATE.VALID);
        }
        else
        {
            toggleDashBoard(offlineMessage);
        }

    }

    public void toggleDashBoard(String offlineMessage)
    {
        // Tablets toggle the in-place panel; phones hand off to the controller with the activity
        // and the offline message.
        if (DDUtils.isPad())
        {
            if (_dashBoardIsOpen) {

                // The backdrop fades out along with the dashboard.
                closeDashBoardAndBackground(true, null);
            }
            else
            {
                // openDashBoard builds nothing, so deployMenuOnView must already have created the
                // panel.
                openDashBoard();
                _menuDashBoard.openDashboard(offlineMessage);

                // die beiden traymenüs schliessen sich gegenseitig
                closeTagCloudMenuAndBackground(false, null);

                // The event action tells an automatic open (an offline message was passed) from a
                // manual one (null), and the label gives the login state.
                WAGoogleAnalytics.sendEvent("Mein watson",offlineMessage == null ? "Dashboard manuell geöffnet" : "Dashboard automatisch geöffnet",_controller.isLoggedIn() ? "User eingeloggt" : "User nicht eingeloggt");
            }
        }
        else
        {
            _controller.openDashBoard(_parentViewController, offlineMessage);
        }
    }

    /**
     * Launches the tag cloud menu.
     */
    public void openTagCloudMenu() {
        // Opening an already open cloud does nothing. The backdrop and panel used below come from
        // deployMenuOnView, which must have run first.
        if (!_tagCloudIsOpen) {


            if(_menuTagsCloud!=null) {
                _menuTagsCloud.resetTagCloudMenu();
            }

            // Background
            //backlight
            _bg.setVisibility(View.VISIBLE);


            // Cloud einblenden
            _menuTagsCloud.reset();
            _menuTagsCloud.setVisibility(View.VISIBLE);
            _menuTagsCloud.onResume();

            // The flag is set before the slide, so a toggle during the 300 ms animation closes the
            // cloud instead of opening it again.
            _tagCloudIsOpen = true;

            // Animation for hide/show menu


            AnimationSet set = new AnimationSet(true);



            // X moves from one panel width to the right, which is offscreen for a right-aligned
            // panel, to its resting place, slowing down over 300 ms.
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, +1.0f,
                    Animation.RELATIVE_TO_SELF,  0.0f,
                    Animation.RELATIVE_TO_SELF,  0.0f,
                    Animation.RELATIVE_TO_SELF,  0.0f
            );

            animation.setInterpolator(new DecelerateInterpolator(2.0f));

            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            set.addAnimation(animation);

            LayoutAnimationController controller =
                    new LayoutAnimationController(set, 0.25f);



            _menuTagsCloud.setAnimation(animation);
            controller.start();

            // The fade starts from fully transparent.
            Animation fadeInAnimation = new AlphaAnimation(0f, 1f);
            fadeInAnimation.setDuration(300);
            // The backdrop fade-in runs alongside the 300 ms slide.
            _bg.startAnimation(fadeInAnimation);



            _menuTagsCloud.setVisibility(View.VISIBLE);
            // Records a tags.view event with the shared collector on every open.
            Collector.getSharedCollector().collect("tags.view",null);
        }

    }

    /**
     * Closes the tag cloud menu and optionally fades out the background.
     */
    public void closeTagCloudMenuAndBackground(boolean isFade, final Runnable completionHandler) {
        // A cloud that is already closed returns at once, and completionHandler is not run in that
        // case.
        if (_tagCloudIsOpen) {
            _menuTagsCloud.onPause();
            _tagCloudIsOpen = false;


            AnimationSet set = new AnimationSet(true);



            // Reverse of the opening slide: from rest to one panel width right, speeding up over
            // 300 ms.
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF,  +1.0f,
                    Animation.RELATIVE_TO_SELF,  0.0f,
                    Animation.RELATIVE_TO_SELF,  0.0f
            );



            animation.setInterpolator(new AccelerateInterpolator(2.0f));


            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // The panel is hidden only after the slide ends, then completionHandler is
                    // posted to the UI thread, so it runs after the panel is gone.
                    _menuTagsCloud.setVisibility(View.INVISIBLE);

                    if (completionHandler != null)
                    {
                        DDUtils.runOnUiThread(completionHandler);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            set.addAnimation(animation);

            LayoutAnimationController controller =
                    new LayoutAnimationController(set, 0.25f);



            _menuTagsCloud.setAnimation(animation);
            controller.start();

            // Callers pass false when another panel is opening and still needs the backdrop, as
            // toggleDashBoard does.
            if (isFade)
            {
                closeBackGround();
            }

        }
    }

    public void openDashBoard()
    {
        // Tablet only: _menuDashBoard is null on phones.
        if (!_dashBoardIsOpen)
        {

            _bg.setVisibility(View.VISIBLE);

            _menuDashBoard.setVisibility(View.VISIBLE);
            // bringToFront moves the panel to the top of the parent's stacking order, above the
            // fan corner that deployMenuOnView added last.
            _menuDashBoard.bringToFront();
            _menuDashBoard.onResume();
            _dashBoardIsOpen = true;



            // Animation for hide/show menu


            AnimationSet set = new AnimationSet(true);



            // Slides in from one panel width to the left, because the dashboard has no alignment
            // rule and sits at the parent's left edge.
            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF,  0.0f,
                    Animation.RELATIVE_TO_SELF,  0.0f,
                    Animation.RELATIVE_TO_SELF,  0.0f
            );

            animation.setInterpolator(new DecelerateInterpolator(2.0f));


            animation.setDuration(300);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            set.addAnimation(animation);

            LayoutAnimationController controller =
                    new LayoutAnimationController(set, 0.25f);



            _menuDashBoard.setAnimation(animation);
            controller.start();

            Animation fadeInAnimation = new AlphaAnimation(0f, 1f);
            fadeInAnimation.setDuration(300);
            _bg.startAnimation(fadeInAnimation);
        }
    }


    private void closeDashBoardAndBackground(boolean isFade, final Runnable completionHandler)
    {

        if (_dashBoardIsOpen)
        {
            _menuDashBoard.onPause();
            // The flag clears even when no slide follows.
            _dashBoardIsOpen = false;
            // If the panel is open but not visible, no animation runs and completionHandler is
            // never called; the backdrop still fades when isFade is true.
            if (_menuDashBoard.getVisibility() == View.VISIBLE)
            {
                _menuDashBoard.setSelected(false);

                AnimationSet set = new AnimationSet(true);



                // Leaves toward the left, mirroring the opening slide.
                Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF,  -1.0f,
                        Animation.RELATIVE_TO_SELF,  0.0f,
                        Animation.RELATIVE_TO_SELF,  0.0f
                );



                animation.setInterpolator(new AccelerateInterpolator(2.0f));


                animation.setDuration(300);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        _menuDashBoard.setVisibility(View.INVISIBLE);

                        if (completionHandler != null)
                        {
                            DDUtils.runOnUiThread(completionHandler);
                        }


                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                set.addAnimation(animation);

                LayoutAnimationController controller =
                        new LayoutAnimationController(set, 0.25f);



                _menuDashBoard.setAnimation(animation);
                controller.start();
            }
            if (isFade)
            {

                closeBackGround();
            }

        }
    }

    public void toggleFanCorner() {
        if (_fancornerIsOpen) {
            closeFanCornerAndBackground(true, null);
        } else {
            openFanCorner();
        }

    }

    public void openFanCorner() {
        // Unlike the other panels, the fan corner appears without a slide and the backdrop is
        // shown without a fade-in.
        if (!_fancornerIsOpen) {

            // Background
            //backlight
            _bg.setVisibility(View.VISIBLE);


            // Fan corner einblenden
            _menuFancorner.setVisibility(View.VISIBLE);
            _menuFancorner.update();
            _fancornerIsOpen=true;
            // Each open sends three tracking events: to the collector, to Google Analytics and to
            // the WEMF tracker.
            Collector.getSharedCollector().collect("fancorner.view",null);
            WAGoogleAnalytics.sendEvent("Navigation","Navigation geöffnet",null);
            WATrackerWEMF.trackWemf();

        }

    }
    /**
     * The fan corner hides at once, with no slide, and completionHandler runs afterwards. When
     * isFade is true the backdrop fades even if the fan corner was already closed.
     */
    public void closeFanCornerAndBackground(boolean isFade, final Runnable completionHandler) {

        if (_fancornerIsOpen)
        {
            _fancornerIsOpen = false;
            _menuFancorner.setVisibility(View.INVISIBLE);

            // Only a real close is reported; calls on a fan corner that is already closed send
            // nothing.
            WAGoogleAnalytics.sendEvent("Navigation","Navigation geschlossen",null);

        }
        if (isFade)
        {

            closeBackGround();
        }

        if (completionHandler != null)
        {
            DDUtils.runOnUiThread(completionHandler);
        }

    }
    private void closeBackGround()
    {
        // Starts from the view's own alpha property, not from the alpha of a running fade-in, and
        // lasts 300 ms.
        Animation fadeOutAnimation = new AlphaAnimation(_bg.getAlpha(), 0f);
        fadeOutAnimation.setDuration(300);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                // Hiding at the start still lets the fade be drawn, because a view group keeps
                // drawing a child that has an animation even while it is invisible; the backdrop
                // stays hidden once the fade ends.
                _bg.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        _bg.startAnimation(fadeOutAnimation);
    }

    public void closeMenus() {
        // Each existing panel is closed with a fade. closeFanCornerAndBackground fades the
        // backdrop whatever the fan corner's state, so the backdrop fades even when no menu was
        // open.
        if (_menuTagsCloud != null) {
            closeTagCloudMenuAndBackground(true, null);
        }
        if (_menuDashBoard != null) {
            closeDashBoardAndBackground(true, null);
        }
        if (_menuFancorner != null) {
            closeFanCornerAndBackground(true, null);
        }

    }

    public int getMenuWidth() {


        Display display = _parentViewController.getWindowManager().getDefaultDisplay();
        android.graphics.Point screenDim = new android.graphics.Point();
        display.getSize(screenDim);
        int width = screenDim.x;
        // A width of 0 or less falls back to the configured maximum. Example: if WA_MENU_MAX_WIDTH
        // converts to 960 px, a 720 px wide screen gives 720 px and a 1200 px screen gives 960 px.
        if (width > 0) {
            return Math.min(DDUtils.dpToPxRounded(WASettings.WA_MENU_MAX_WIDTH), width);
        } else {
            return DDUtils.dpToPxRounded(WASettings.WA_MENU_MAX_WIDTH);
        }


    }


}
