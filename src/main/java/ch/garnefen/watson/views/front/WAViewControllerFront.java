/*
 * Builds the app's front screen in code: a gesture-aware root layout with a navigation bar, a list
 * with sticky section headers inside a pull-to-refresh wrapper, a floating dashboard button, a
 * splash loading layer and, on first run, a tutorial overlay. The activity asks WAControllerFront
 * to sync a tag by id, by name or the home front. The controller answers through Observer.update,
 * which passes the clusters to the inner DDListAdapter; its cells call back through the
 * WACellTouchDelegate methods to open stories or tags. Scrolling slides the bar and the button off
 * screen by the list's scroll delta, and they snap fully in or out when scrolling stops. Lifecycle
 * callbacks are passed on to the menu and to web views and ad elements held in the cluster data.
 */
package ch.garnefen.watson.views.front;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.controller.WAControllerFront;
import ch.garnefen.watson.controller.WAControllerTagCloudMenu;
import ch.garnefen.watson.model.vo.WAVoCluster;
import ch.garnefen.watson.model.vo.WAVoElementAdition;
import ch.garnefen.watson.model.vo.WAVoElementDoubleClick;
import ch.garnefen.watson.model.vo.WAVoElementTeaser;
import ch.garnefen.watson.model.vo.WAVoElementWebView;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.util.WALinkHandler;
import ch.garnefen.watson.util.WAVersionStartupCheck;
import ch.garnefen.watson.util.WAWebView;
import ch.garnefen.watson.views.customViews.WAActivityIndicatorView;
import ch.garnefen.watson.views.customViews.WAGestureViewGroup;
import ch.garnefen.watson.views.customViews.WANavigationBar;
import ch.garnefen.watson.views.customViews.WANavigationBarDelegate;
import ch.garnefen.watson.views.customViews.WAOfflineScreen;
import ch.garnefen.watson.views.customViews.WAViewWButton;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;
import ch.garnefen.watson.views.front.cells.sub.WASectionHeaderView;
import ch.garnefen.watson.views.menu.WADashboardOpener;
import ch.garnefen.watson.views.menu.WAViewControllerMenu;
import ch.garnefen.watson.views.story.WAViewControllerStory;

import java.net.URL;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Activity for the front, acting as its own scroll listener, cell delegate, observer of both the
 * front and the menu controllers, dashboard opener and navigation bar delegate.
 */
public class WAViewControllerFront extends DDViewController implements AbsListView.OnScrollListener, WACellTouchDelegate, Observer, WADashboardOpener, WANavigationBarDelegate {

  /**
   * Header height in pixels, refreshed by each createHeader call; the header's translation is kept
   * within -headerHeight to 0.
   */
  private int headerHeight;

  /**
   * Gap kept between the dashboard button and the screen's left and bottom edges, also added to
   * the distance the button slides down to hide.
   */
  private final int dashboardButtonPadding = DDUtils.dpToPxRounded(4);

  // public variables -----------------------------------------------

  public static final int STORY_DETAIL_VIEW = 0;

  // private variables ----------------------------------------------

  private WAControllerFront _controllerFront;

  /**
   * Root view passed to setContentView; all other views are its children, and it turns menu swipe
   * gestures into tag cloud open and close calls.
   */
  private WAGestureViewGroup _content;

  /**
   * Menu controller deployed onto _content; its controller is also observed, for news updates.
   */
  private WAViewControllerMenu _menu;

  //Header of the app
  private WANavigationBar _header;

  //Footer
  private WAViewWButton _btnDashBoard;

  /**
   * Black splash layer with the scaled logo and a progress bar. It is added last in onCreate so it
   * covers the rest, and it is hidden unless the launching intent asked for the alternative
   * loading screen.
   */
  private RelativeLayout _loadingContainer;
  private WAActivityIndicatorView _indicatorView;
  private ProgressBar _progressBar;

  /**
   * Wrapper around _tableView that drives userReload and must be told when a refresh has finished.
   */
  private PullToRefreshLayout pullToRefreshLayout;

  //Pointer to the table view
  private WAStickyListView _tableView;

  /**
   * Created the first time the front comes back empty and reused after that; hidden again by a
   * reload from its own button.
   */
  private WAOfflineScreen _offlineScreen;

  /**
   * Present only until the first touch after the tutorial is shown; the fade-out end handler sets
   * it and its four text views back to null.
   */
  private FrameLayout _tutorialOverlay;
  private TextView _tagCloudTextView;
  private TextView _tagCloudDescriptionTextView;
  private TextView _dashboardTextView;
  private TextView _dashboardDescriptionTextView;

  /**
   * Whether onResume should open the dashboard once, taken from OPEN_DASHBOARD and cleared after
   * use.
   */
  private boolean _startDashboard = false;
  private String _startDashboardMessage;

  /**
   * System.nanoTime at the last onPause. It stays 0 until the first pause, which keeps onResume
   * from reloading on the first start.
   */
  private long _pauseTime;

  public WAControllerFront get_controllerFront() {
    return _controllerFront;
  }

  /**
   * Init on create
   */

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // Cells are warmed up and the controller exists before any view is built, since createHeader
    // already reads the controller's state.
    super.onCreate(savedInstanceState);

    //Make some cells all ready
    WAFrontCell.createSomeCells(this);

    // The controller needs the activity as context; the views below are created in a fixed order,
    // because the pull-to-refresh layout adopts the table view and resetHeaderPosition uses the
    // header, the button and the table.
    _controllerFront = new WAControllerFront(this);

    // Create views	   	
    createContentView();
    createStatusBar();
    createHeader();
    createTableView();
    createPullToRefresh();
    createDashboardButton();

    // A centered activity indicator is shown over the content until update hides it, once the
    // first non-empty front arrives.
    RelativeLayout.LayoutParams lpActivityIndicator = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    lpActivityIndicator.addRule(RelativeLayout.CENTER_IN_PARENT);

    _indicatorView = new WAActivityIndicatorView(this, false, true);
    _indicatorView.setLayoutParams(lpActivityIndicator);
    _content.addView(_indicatorView);

    //load loading images
    float width, height, paddingX, paddingY;

    //determine to use the <tableType> image
    Display display = getWindowManager().getDefaultDisplay();
    // Screen size in pixels, used to fit the splash logo inside the screen minus a margin share.
    Point size = new Point();
    display.getSize(size);

    // Tablets keep 40 % of each side as margin and phones 30 % of the width and 40 % of the
    // height; width and height are the base logo proportions scaled below.
    if (DDUtils.isPad()) {
      paddingX = size.x * 0.4f;
      paddingY = size.y * 0.4f;
      width = 1010;
      height = 280;
    } else {
      paddingX = size.x * 0.3f;
      paddingY = size.y * 0.4f;
      width = 468;
      height = 336;
    }

    //calculate the largest possible sizex:
    float factorX = (size.x - paddingX) / width;
    float factorY = (size.y - paddingY) / height;
    float factor = Math.min(factorX, factorY);

    _loadingContainer = new RelativeLayout(this);
    _loadingContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    _loadingContainer.setBackgroundColor(Color.BLACK);

    // The logo gets a fixed id so the progress bar can be placed below it with
    // RelativeLayout.BELOW.
    RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(Math.round(width * factor), Math.round(height * factor));
    logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);

    ImageView logo = new ImageView(this);
    logo.setId(R.id.loading_screen_logo);
    logo.setLayoutParams(logoParams);

    //determine to use the <tableType> image
    boolean tableType = DDUtils.isPad();
    if (tableType) {
      logo.setImageResource(R.drawable.splashscreen_tablets);
    } else {
      logo.setImageResource(R.drawable.splashscreen_phones);
    }

    // The image matches the same tablet check used for the sizes above, so the drawable fits the
    // proportions computed for it.
    _loadingContainer.addView(logo);

    RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    progressParams.addRule(RelativeLayout.BELOW, R.id.loading_screen_logo);
    progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    _progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleInverse);
    _progressBar.setLayoutParams(progressParams);
    _loadingContainer.addView(_progressBar);

    //reorder view elements

    _content.bringChildToFront(_header);

    // The loading layer is added after the header is brought forward, so it ends up the topmost
    // child and covers the whole front while visible.
    _content.addView(_loadingContainer);

    // Starts with the header fully shown, the button at rest and the list padded by the full
    // header height.
    resetHeaderPosition();

    // The splash layer is only kept visible when the launching intent sets
    // alternativeLoadingScreen; otherwise just the small indicator shows while loading.
    if (!getIntent().getBooleanExtra("alternativeLoadingScreen", false)) {
      _loadingContainer.setVisibility(View.GONE);
    }

    // The menu is attached to the content and header after they exist, and its controller is
    // observed so update can refresh the news badge on the dashboard button.
    _menu = new WAViewControllerMenu(this, new WAControllerTagCloudMenu(this));
    _menu.deployMenuOnView(this, _content, _header);

    // Observers are registered before loadData, so results from the sync started below reach
    // update.
    _menu._controller.addObserver(this);

    //All set up, register for updates from the controller
    _controllerFront.addObserver(this);

    showTutorialIfNecessary();
    showChangelogIfNecessary();

    //Controller will load data or listen on future changes
    boolean userInduced = getUserInduced(savedInstanceState);
    // USER_INDUCED is true on a fresh launch without the extra and false when restored from a
    // saved state without it.
    loadData(savedInstanceState, userInduced);

    // The dashboard request is only stored here; onResume acts on it once the activity is visible.
    _startDashboard = getBooleanIntentProperty(savedInstanceState, "OPEN_DASHBOARD", false, false);
    _startDashboardMessage = getStringIntentProperty(savedInstanceState, "OPEN_DASHBOARD_MESSAGE");
  }


  /**
   * Reads USER_INDUCED, defaulting to false on restore and true on a fresh launch.
   */
  private boolean getUserInduced(Bundle savedInstanceState) {
    return getBooleanIntentProperty(savedInstanceState, "USER_INDUCED", false, true);
  }

  /**
   * Reads a flag from the saved state when there is one, and otherwise from the launching intent;
   * defaultValue covers a missing key on restore, startValue a missing extra on first launch.
   */
  private boolean getBooleanIntentProperty(Bundle savedInstanceState, String intentProperty, boolean defaultValue, boolean startValue) {
    boolean userInduced;
    if (savedInstanceState != null) {
      userInduced = savedInstanceState.getBoolean(intentProperty, defaultValue);
    } else {
      userInduced = getIntent().getBooleanExtra(intentProperty, startValue);
    }
    return userInduced;
  }

  /**
   * Same source choice as getBooleanIntentProperty; returns null when the key is missing in
   * whichever source is used.
   */
  private String getStringIntentProperty(Bundle savedInstanceState, String intentProperty) {
    String propertyValue;
    if (savedInstanceState != null) {
      propertyValue = savedInstanceState.getString(intentProperty);
    } else {
      propertyValue = getIntent().getStringExtra(intentProperty);
    }
    return propertyValue;
  }

  /**
   * Opens the changelog when the startup check reports a version change since the last start.
   */
  private void showChangelogIfNecessary() {
    if (WAVersionStartupCheck.hasVersionChangedSinceLastStart(this)) {
      getController().openChangelog(this);
    }
  }

  private void createContentView() {
    RelativeLayout.LayoutParams lpContent = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    // Returns true only for the two menu swipes, and only once _menu exists; other gestures return
    // false and are handled elsewhere.
    _content = new WAGestureViewGroup(this);
    _content.setId(R.id.front_content);
    _content.setLayoutParams(lpContent);
    _content.setBackgroundColor(Color.WHITE);
    _content.setOnGestureListener(new WAGestureViewGroup.OnGestureListener() {

      @Override
      public boolean onGesture(WAGestureViewGroup.DETECTED_GESTURE detectedGesture, MotionEvent ev) {
        boolean handled = true;
        if (_menu != null && detectedGesture == WAGestureViewGroup.DETECTED_GESTURE.MENU_SWIPE_IN) {
          _menu.openTagCloudMenu();
        } else if (_menu != null && detectedGesture == WAGestureViewGroup.DETECTED_GESTURE.MENU_SWIPE_OUT) {
          _menu.closeTagCloudMenuAndBackground(true, null);
        } else {
          handled = false;
        }

        return handled;
      }
    });
    // The gesture group becomes the activity's whole content, so every later addView stacks onto
    // it.
    setContentView(_content);
  }

  /**
   * Must run after createTableView, since _tableView is moved into this layout. The view delegate
   * lets the library tell when the sticky list is at its top, and a pull starts userReload.
   */
  private void createPullToRefresh() {
    RelativeLayout.LayoutParams lokRel = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    pullToRefreshLayout = new PullToRefreshLayout(this);
    pullToRefreshLayout.setId(R.id.front_pull_to_refresh);
    pullToRefreshLayout.setLayoutParams(lokRel);
    _content.addView(pullToRefreshLayout);

    pullToRefreshLayout.addView(_tableView);

    ActionBarPullToRefresh.from(this)
        .allChildrenArePullable()
        .useViewDelegate(WAStickyListView.class, new WAStickyListViewDelegate())
        .listener(new OnRefreshListener() {
          @Override
          public void onRefreshStarted(View view) {
            userReload();
          }
        })
        .setup(pullToRefreshLayout);
  }

  /**
   * Creates the WATSON Table with the needed constraints
   */

  private void createTableView() {

    // The list is black with no divider height and no overscroll glow; header clicks go to the
    // adapter, which follows the section's link if it has one.
    RelativeLayout.LayoutParams lpTableView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    _tableView = new WAStickyListView(this);
    _tableView.setId(R.id.front_table_view);
    _tableView.setLayoutParams(lpTableView);
    _tableView.setDividerHeight(0);
    _tableView.setBackgroundColor(Color.WHITE);
    _tableView.setDivider(new ColorDrawable(Color.WHITE));
    _tableView.setOnScrollListener(this);
    _tableView.setBackgroundColor(Color.BLACK);
    _tableView.setOverScrollMode(View.OVER_SCROLL_NEVER);


    _tableView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
      @Override
      public void onHeaderClick(StickyListHeadersListView stickyListHeadersListView, View view, int position, long headerId, boolean currentlySticky) {
        // The adapter is assigned after this listener is set, so the null check covers a header
        // click arriving before setAdapter.
        if (adapter != null) {
          adapter.executeClickOnHeader(position);
        }
      }
    });

    adapter = new DDListAdapter(this);
    _tableView.setAdapter(adapter);
  }

  /**
   * Create a the Dashboard Button, just needs to be initialized, not data setup right now
   */
  private void createDashboardButton() {

    // The 44 dp square button sits in the bottom-left corner, inset by dashboardButtonPadding; a
    // tap resets the W button state and runs the menu's dashboard handler.
    int btnSize = DDUtils.dpToPxRounded(44);

    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(btnSize, btnSize);

    lp.setMargins(dashboardButtonPadding, 0, 0, dashboardButtonPadding);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    _btnDashBoard = new WAViewWButton(this);
    _btnDashBoard.setId(R.id.front_btn_dash_board);
    _btnDashBoard.setContentDescription("FrontWBubble");
    _btnDashBoard.setLayoutParams(lp);

    _btnDashBoard.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        toggleDashBoard();
      }
    });
    _content.addView(_btnDashBoard);
  }


  /**
   * A tag id wins over a tag name; with neither in the saved state or the intent, the home front
   * is synced.
   */
  private void loadData(Bundle savedInstanceState, boolean userInduced) {
    if (!loadDataByTagId(savedInstanceState, userInduced) && !loadDataByTagName(savedInstanceState, userInduced)) {
      openTagFrontHome();
    }
  }

  /**
   * Returns true and starts a sync by name when SYNC_TAG_BY_NAME is set; otherwise returns false
   * and leaves loading to the caller.
   */
  private boolean loadDataByTagName(Bundle savedInstanceState, boolean userInduced) {
    String tagName;
    if (savedInstanceState != null) {
      tagName = savedInstanceState.getString("SYNC_TAG_BY_NAME");
    } else {
      tagName = getIntent().getStringExtra("SYNC_TAG_BY_NAME");
    }

    final boolean loaded;
    if (tagName != null) {
      _controllerFront.syncTagByTagName(this, tagName, userInduced);
      loaded = true;
    } else {
      loaded = false;
    }
    return loaded;
  }

  /**
   * -1 marks a missing id. onSaveInstanceState stores the current tag id, so a restored activity
   * usually takes this path.
   */
  private boolean loadDataByTagId(Bundle savedInstanceState, boolean userInduced) {
    int tagId;
    if (savedInstanceState != null) {
      tagId = savedInstanceState.getInt("SYNC_TAG_BY_ID", -1);
    } else {
      tagId = getIntent().getIntExtra("SYNC_TAG_BY_ID", -1);
    }

    final boolean loaded;
    if (tagId != -1) {
      _controllerFront.syncTagByTagId(this, tagId, userInduced);
      loaded = true;
    } else {
      loaded = false;
    }
    return loaded;
  }

  /**
   * The overlay is shown until the has_seen_tutorial flag in this activity's private preferences
   * becomes true; that only happens on the first touch of the overlay.
   */
  private void showTutorialIfNecessary() {

    //Check the need for the tutorial overlay view
    final SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
    //@warning: change the string in here in order to display it again
    boolean hasSeenTutorial = sharedPreferences.getBoolean("has_seen_tutorial", false);
    if (!hasSeenTutorial) {

      RelativeLayout.LayoutParams lpOverlay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      _tutorialOverlay = new FrameLayout(this);
      _tutorialOverlay.setId(DDUtils.generateViewId());
      _tutorialOverlay.setLayoutParams(lpOverlay);
      _content.addView(_tutorialOverlay);

      //add Listener
      _tutorialOverlay.setOnTouchListener(new View.OnTouchListener() {
        @Override
        @SuppressLint("CommitPrefEdits")
        public boolean onTouch(View view, MotionEvent motionEvent) {

          boolean handled = true;
          // A running fade leaves getAnimation non-null, so touches during the 400 ms fade are
          // passed through and do not restart it or write the flag again.
          if (_tutorialOverlay != null && _tutorialOverlay.getAnimation() == null) {
            //Set the tutorial as seen
            SharedPreferences.Editor editor;
            editor = sharedPreferences.edit();
            editor.putBoolean("has_seen_tutorial", true);
            editor.apply();

            AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(400);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {

              @Override
              public void onAnimationStart(Animation animation) {
              }

              @Override
              public void onAnimationRepeat(Animation animation) {
              }

              @Override
              public void onAnimationEnd(Animation animation) {
                // Removing the overlay and dropping the references lets later touches reach the
                // views below and stops them being held.
                _content.removeView(_tutorialOverlay);
                _tutorialOverlay = null;
                _tagCloudTextView = null;
                _tagCloudDescriptionTextView = null;
                _dashboardTextView = null;
                _dashboardDescriptionTextView = null;
              }
            });
            _tutorialOverlay.startAnimation(fadeOut);
          } else {
            handled = false;
          }
          return handled;
        }
      });

      //inflate the view
      View.inflate(this, R.layout.tutorial_overlay, _tutorialOverlay);

      _tutorialOverlay.setContentDescription("TutorialView");

      _tagCloudTextView = (TextView) this.findViewById(R.id.tag_cloud_text_view);
      _tagCloudDescriptionTextView = (TextView) this.findViewById(R.id.tag_cloud_description_text_view);
      _dashboardTextView = (TextView) this.findViewById(R.id.dashboard_text_view);
      _dashboardDescriptionTextView = (TextView) this.findViewById(R.id.dashboard_description_text_view);

      // The two title views are used without a null check, while the two description views are
      // only styled and filled when the layout provides them.
      _tagCloudTextView.setTypeface(Skin.FontGudea());
      _tagCloudTextView.setText(Translate.translate("explanation_tag_cloud"));

      if (_tagCloudDescriptionTextView != null) {
        _tagCloudDescriptionTextView.setTypeface(Skin.FontGudea());
        _tagCloudDescriptionTextView.setText(Translate.translate("explanation_tag_cloud_description"));
      }

      _dashboardTextView.setTypeface(Skin.FontGudea());
      _dashboardTextView.setText(Translate.translate("explanation_watson_bubble"));

      if (_dashboardDescriptionTextView != null) {
        _dashboardDescriptionTextView.setTypeface(Skin.FontGudea());
        _dashboardDescriptionTextView.setText(Translate.translate("explanation_watson_bubble_description"));
      }

    }
  }

  /**
   * ----------------------------------------------------------
   * <p/>
   * Instance Calls from DDViewController
   * <p/>
   * ----------------------------------------------------------
   */

  @Override
  protected void onResume() {
    // Web view timers are resumed here and paused again in onPause, matching the activity's
    // visible period.
    super.onResume();
    WAWebView.waResumeTimers();

    // Example: with a pause longer than WA_FRONT_REFRESH_TIMEOUT_NS, deltaNs goes over it and the
    // front reloads without user induction; a short pause or the first resume (_pauseTime 0) does
    // nothing.
    long deltaNs = System.nanoTime() - _pauseTime;
    if (_pauseTime > 0 && deltaNs > WASettings.WA_FRONT_REFRESH_TIMEOUT_NS) {
      systemReload();
    }

    _menu.onResume();

    adapter.onResume();

    // An OPEN_DASHBOARD request is handled on the first resume only, then cleared so later resumes
    // do not reopen the dashboard.
    if (_startDashboard) {
      openDashBoard(_startDashboardMessage);
      _startDashboard = false;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stores the pause time that onResume compares against the refresh timeout.
    _pauseTime = System.nanoTime();
    _menu.onPause();

    adapter.onPause();

    WAWebView.waPauseTimers();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The adapter is told to redraw, since cells had their data unset in onStop.
    _menu.syncMenuDelayed();

    adapter.notifyDataSetChanged();

    // allowWemfTrack is set when a story is opened, so returning from a story triggers trackingAll
    // once and the flag is cleared right away.
    if (_controllerFront.allowWemfTrack) {
      _controllerFront.allowWemfTrack = false;
      _controllerFront.trackingAll();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Unsets the data of every created cell while the activity is not visible.
    adapter.onStop();
  }

  @Override
  protected void onDestroy() {

    super.onDestroy();

    //Remove self form the obeserver list
    _menu._controller.deleteObserver(this);

    _controllerFront.deleteObserver(this);

    adapter.onDestroy();

    //clean up the menu
    _menu.tearDownMenuFromView();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A story screen that finishes with RESULT_OK can point the front at a new tag: a name is
    // checked before an id, a negative or missing id falls back to home, and all other results go
    // to the menu.
    if (requestCode == STORY_DETAIL_VIEW && resultCode == RESULT_OK) {
      boolean userInduced = data.getBooleanExtra("USER_INDUCED", true);
      String tagName = data.getStringExtra("SYNC_TAG_BY_NAME");
      if (tagName != null) {
        _controllerFront.syncTagByTagName(this, tagName, userInduced);
      } else {
        int tagId = data.getIntExtra("SYNC_TAG_BY_ID", -1);
        if (tagId >= 0) {
          _controllerFront.syncTagByTagId(this, tagId, userInduced);
        } else {
          openTagFrontHome();
        }
      }
    } else {
      _menu.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Close the WCloud or WBubble view on back press
   */
  @Override
  public void onBackPressed() {

    //No menu open -> finish activity
    if (_menu.isTagCloudOpen() || _menu.isDashboardOpen()) {
      if (_menu.isTagCloudOpen()) {
        _menu.closeTagMenu(null);
      }
      if (_menu.isDashboardOpen()) {
        _menu.closeDashBoard(null);
      }
    } else {
      this.finish();
    }
  }

  /**
   * ----------------------------------------------------------
   * <p/>
   * Handler for notification calls
   * <p/>
   * ----------------------------------------------------------
   */

  @Override
  public void update(Observable observable, Object data) {

    // Two notification keys are handled: a finished front sync and a news count change.
    if (data != null && data instanceof String) {

      //The Front operations are ready to continue once again
      if (data == "WA_OBSERVER_KEY_TAG_FRONT") {
        //Check if we should redirect to story view
        if (DDUtils.hasContent(_controllerFront.getRedirectUrl())) {
          URL baseUrl = DDUtils.createUrlRelativeToBaseUrl(_controllerFront.getRedirectUrl());
          finish();
          getController().evilCatchStoryOrTagMethod(this, baseUrl.toString(), true);
        } else {
          //update the data of the table
          if (_controllerFront.getTagFront().size() <= 0) {
            //block everything and show off screen
            showOfflineScreen();
          } else {
            createHeader();

            WAVoCluster[] clusters = _controllerFront.getTagFront().toArray(new WAVoCluster[_controllerFront.getTagFront().size()]);
            adapter.setData(clusters);
            adapter.notifyDataSetChanged();

            _tableView.setSelection(0);

            _indicatorView.setVisibility(View.GONE);
            _loadingContainer.setVisibility(View.GONE);
          }
          // The pull-to-refresh spinner is stopped in both the empty and the filled case.
          pullToRefreshLayout.setRefreshComplete();
        }
      } else if (data == "WA_OBSERVER_NEWS") {
        //We should check the number of new blogs
        _btnDashBoard.setBatch(_menu._controller.getNewsBatch());
      }
    }
  }

  @Override
  public void openDashBoard() {
    // Opens the dashboard with an empty message.
    openDashBoard("");
  }

  /**
   * ----------------------------------------------------------
   * <p/>
   * Scroll Listener and Tag Front Cell Delegates
   * <p/>
   * ----------------------------------------------------------
   */

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // Once scrolling stops, the header and button snap to fully shown or fully hidden instead of
    // staying half moved.
    if (scrollState == SCROLL_STATE_IDLE) {
      animatePositions();
    }
  }

  /**
   * First-child top and visible count from the previous onScroll event, used to work out the
   * scroll delta between events.
   */
  private int visibleItemCount = 0;
  private int top = 0;

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    // The scroll delta is the first child's old top minus its new top, so scrolling the content up
    // gives a positive value. Example: a top going from -40 to -70 gives dif 30.
    View c = _tableView.getListView().getChildAt(0); //this is the first child in the list
    int scrolly = (c == null) ? 0 : c.getTop();
    int dif = 0;
    // When the visible item count changed since the last event, dif stays 0 and this event moves
    // neither bar.
    if (this.visibleItemCount == visibleItemCount) {
      dif = this.top - scrolly;
    }

    this.visibleItemCount = visibleItemCount;
    this.top = scrolly;

    //scroll elements
    setButtonPosition(dif);
    setHeaderPosition(dif);
  }

  /**
   * Call to view the story view on click
   */
  @Override
  public void gotoStoryById(int storyId, String link) {
    // The analytics click event is only sent on the home front, labelled by tablet or phone.
    if (_controllerFront.getIsFront()) {
      WAGoogleAnalytics.sendEvent("Front-Klick", DDUtils.isPad() ? "Tablet-App" : "Smartphone-App", "undefined");
    }

    // Allows onStart to run trackingAll once on return from the story.
    _controllerFront.allowWemfTrack = true;
    Intent intent = new Intent(this, WAViewControllerStory.class);
    intent.putExtra("STORY_ID", storyId);
    intent.putExtra("STORY_LINK", link);
    // Opened for result under STORY_DETAIL_VIEW, so onActivityResult can sync a different tag when
    // the story screen asks for one.
    startActivityForResult(intent, STORY_DETAIL_VIEW);

  }

  /**
   * Implementation of the WACellTouchDelegate
   */
  @Override
  public void gotoStory(WAVoElementTeaser data) {
    // A null teaser is ignored. A teaser with an external link goes to the link handler; otherwise
    // the story screen opens with the teaser and the current tag's name and color.
    if (data != null) {
      if (_controllerFront.getIsFront()) {
        WAGoogleAnalytics.sendEvent("Front-Klick", DDUtils.isPad() ? "Tablet-App" : "Smartphone-App", "undefined");
      }

      if (DDUtils.hasContent(data.externalLink)) {
        WALinkHandler.handleLink(data.externalLink, getController(), this, data.story_id);
      } else {
        _controllerFront.allowWemfTrack = true;

        Intent intent = new Intent(this, WAViewControllerStory.class);
        intent.putExtra("TAG_NAME", _controllerFront.getTagName());
        intent.putExtra("TAG_COLOR", _controllerFront.getTagColor());

        intent.putExtra("VO_ELEMENT_TEASER", data);
        startActivityForResult(intent, STORY_DETAIL_VIEW);
      }
    }
  }

  @Override
  public void openTagFrontByTagNameCell(String name) {
    if (getController() != null) {
      getController().openTagFrontByTagName(this, name, true);
    }
  }

  /**
   * Implementation of the WACellTouchDelegate
   */

  @Override
  public DDUtils.WA_DISPLAY_MODE getDisplayMode() {
    // The display mode is derived from the root view's current width, which is 0 before the first
    // layout.
    return DDUtils.getDisplayMode(_content.getWidth());
  }

  /**
   * Opens the dashboard
   */

  @Override
  public void openDashBoard(String message) {
    // Passes the message to the menu's dashboard handler.
    _menu.wButtonHandler(message);
  }

  /**
   * Creates and configures the header view
   */

  private void createHeader() {

    // Called once from onCreate and again after each non-empty front update. The bar itself is
    // only created on the first call; later calls refresh the height and the bar's logo state.
    headerHeight = WANavigationBar.headerHeight();

    //Header Frame
    if (_header == null) {
      RelativeLayout.LayoutParams lpHeader = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
      _header = new WANavigationBar(this, this);
      _header.setLayoutParams(lpHeader);
      _content.addView(_header);
    }

    // An empty front hides the logo, the home front shows the main bar, and any other tag shows
    // its name and color.
    if (_controllerFront.isEmpty()) {
      _header.hideLogo();
    } else if (_controllerFront.getIsFront()) {
      _header.showFront();
    } else {
      _header.showTagFront(_controllerFront.getTagName(), _controllerFront.getTagColor());
    }

    // The secondary logo URL comes from a translation key and is resolved against the base URL.
    _header.setSecondaryLogo(DDUtils.createUrlRelativeToBaseUrl(Translate.translate("secondary_logo_image_url")));

  }

  /**
   * Open the DashBoard on User click
   */

  private void toggleDashBoard() {
    // Resets the W button state before the menu's dashboard handler runs.
    WAController.getSharedInstance(this).resetWButton();
    _menu.wButtonHandler();
  }

  /**
   * Open the tag cloud menu
   */

  private void toggleTagCloudMenu() {
    // After toggling, the tag cloud view is raised above the content's other children so it draws
    // on top.
    _menu.toggleTagCloudMenu();
    _content.bringChildToFront(_menu.menuTagsCloud());
  }

  /**
   * Open the fan corner
   */

  private void openFanCorner() {
    _menu.toggleFanCorner();
  }

  /**
   * Opens the standard of the WATSON table
   */
  public void openTagFrontHome() {
    // Syncs the home front, marked as user induced.
    _controllerFront.syncFrontTag(this, true);
  }

  /**
   * Scrolling helper Section
   */

  private void setButtonPosition(float positionDelta) {
    // The raw delta is added to the scroll stats before clamping. The button translation stays
    // within 0 to its height plus padding. Example: a 132 px button and 12 px padding at 130 with
    // delta 30 is clamped to 144, fully off screen.
    getController().statsAddScrollAmount(positionDelta);
    if (_btnDashBoard != null) {
      float buttonPos = _btnDashBoard.getTranslationY();
      float delta = buttonPos + positionDelta;

      //limit the delta
      delta = Math.max(0, delta);
      delta = Math.min(_btnDashBoard.getHeight() + dashboardButtonPadding, delta);

      // Changes under 0.01 px are skipped to avoid redundant updates.
      if (!(Math.abs(delta - buttonPos) < 0.01)) {
        _btnDashBoard.setTranslationY(delta);
      }
    }
  }

  /**
   * Set the header position in relation of the given injected value
   */
  private void setHeaderPosition(float positionDelta) {
    if (_header != null) {
      float navBarPos = _header.getTranslationY();
      // The header moves opposite to the button and is kept within -headerHeight to 0. Example:
      // headerHeight 150, translation -20, delta 50 gives -70, and the list padding becomes 150 -
      // 70 = 80.
      float delta = navBarPos + (-1 * positionDelta);

      //limit the delta
      float minValue = 0;
      float maxValue = -headerHeight;

      delta = Math.min(minValue, delta);
      delta = Math.max(maxValue, delta);

      //Update view (avoid to much update on the same value)
      if (!(Math.abs(delta - navBarPos) < 0.01)) {
        _header.setTranslationY(delta);
        // The list's top padding follows the visible part of the header, so content sits right
        // under it; the header and then the loading layer are raised again, keeping the loading
        // layer above the header.
        setTopPadding((int) (headerHeight + delta));
        _content.bringChildToFront(_header);
        _content.bringChildToFront(_loadingContainer);
      }
    }
  }

  /**
   * Move things back into important fields
   */

  private void resetHeaderPosition() {
    // Restores the header, the button and the padding to the fully shown state.
    _btnDashBoard.setTranslationY(0);
    _header.setTranslationY(0);
    setTopPadding(headerHeight);
  }

  private void setTopPadding(int headerTranslation) {
    int padding = headerTranslation;
    // Both the sticky list wrapper and its inner list view are padded, then a layout pass is
    // requested.
    _tableView.setPadding(0, padding, 0, 0);
    _tableView.getListView().setPadding(0, padding, 0, 0);
    _tableView.requestLayout();
  }

  /**
   * Animate the header and button position to top or bottom
   */

  public void animatePositions() {
    float wBubbleTranslation;
    float navigationBarTranslation = _header.getTranslationY();

    // The threshold uses integer division. Example with headerHeight 150: the limit is -75, so a
    // header at -60 snaps back to 0 and one at -100 hides fully at -150; the button follows in the
    // same direction.
    if (navigationBarTranslation > -headerHeight / 2) {
      wBubbleTranslation = 0;
      navigationBarTranslation = 0;
    } else {
      wBubbleTranslation = _btnDashBoard.getHeight() + dashboardButtonPadding;
      navigationBarTranslation = -headerHeight;
    }

    // Both bars animate over 250 ms, but the list padding is set to its end value at once.
    _header.animate().translationY(navigationBarTranslation).setDuration(250);
    _btnDashBoard.animate().translationY(wBubbleTranslation).setDuration(250);
    setTopPadding((int) (headerHeight + navigationBarTranslation));
  }

  /**
   * Reload started by the app after a long pause, not marked as user induced.
   */
  private void systemReload() {
    _controllerFront.reload(this, false);
  }

  /**
   * Reload from pull to refresh or the offline screen, marked as user induced.
   */
  private void userReload() {
    _controllerFront.reload(this, true);
  }

  /**
   * The indicator is shown again because showOfflineScreen hid it, then the offline screen closes
   * and a user reload starts.
   */
  private void userReloadAfterOffline() {
    _indicatorView.setVisibility(View.VISIBLE);

    hideOfflineScreen();
    userReload();
  }

  private void showOfflineScreen() {
    // The offline screen is built once and inserted at child index 3 of the content, not on top,
    // so children after it keep drawing above it.
    if (_offlineScreen == null) {
      RelativeLayout.LayoutParams lpOffline = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      _offlineScreen = new WAOfflineScreen(this, WAOfflineScreen.TYPE.FRONT);
      _offlineScreen.setId(DDUtils.generateViewId());
      _offlineScreen.setBackgroundColor(Color.BLACK);
      _offlineScreen.setLayoutParams(lpOffline);

      _offlineScreen.btnReload.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          userReloadAfterOffline();
        }
      });

      _content.addView(_offlineScreen, 3);
    }

    _offlineScreen.open();
    // The controller is told the offline screen is open, and hideOfflineScreen clears it again.
    _controllerFront.setIsOfflineScreenOpen(true);

    //hide everything else
    _indicatorView.setVisibility(View.GONE);
    _loadingContainer.setVisibility(View.GONE);

  }

  private void hideOfflineScreen() {
    // Does nothing if the offline screen was never created.
    if (_offlineScreen != null) {
      _offlineScreen.close();
      _controllerFront.setIsOfflineScreenOpen(false);
    }
  }

  /**
   * Load the current version of the App
   */
  public String getVersionName() {
    // Returns an empty string when the package lookup throws.
    String versionName = "";
    try {
      versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return versionName;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Only the current tag id is saved; on restore, loadDataByTagId syncs that tag again.
    outState.putInt("SYNC_TAG_BY_ID", _controllerFront.getTagId());
    super.onSaveInstanceState(outState);
  }

  @Override
  public void didTouchBackButton() {

  }

  @Override
  public void didTouchTagCloudButton() {
    toggleTagCloudMenu();
  }

  @Override
  public void didTouchWatsonLogo() {
    openFanCorner();
  }

  @Override
  public void didTouchSecondaryLogo() {
    // The target comes from a translation key and is only opened when it has content, without the
    // sharing option.
    String linkUrl = Translate.translate("secondary_logo_url");
    if (DDUtils.hasContent(linkUrl)) {
      WALinkHandler.handleLinkWithoutSharing(linkUrl, getController(), this, false);
    }
  }

  /**
   * Created in createTableView; the lifecycle methods above call it directly, so it must exist
   * before onResume.
   */
  private DDListAdapter adapter;

  /**
   * Adapter over an array of clusters: one WAFrontCell per row and one WASectionHeaderView per
   * sticky header. It keeps every cell it creates so their data can be unset on stop or destroy.
   */
  public class DDListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Starts empty, so getCount is 0 until setData; every index method reads this array directly.
     */
    private WAVoCluster[] list = {};
    /**
     * Every cell created by getView is added here and never removed until onDestroy replaces the
     * list.
     */
    private ArrayList<WAFrontCell> cellLibraries = new ArrayList<WAFrontCell>();
    private Activity activity;

    public DDListAdapter(Activity act) {
      activity = act;
    }

    public void executeClickOnHeader(int position) {
      // Follows the clicked cluster's section link through the controller, which opens it as a
      // story or tag; empty links are ignored.
      String link = list[position].section.link;
      if (DDUtils.hasContent(link)) {
        getController().evilCatchStoryOrTagMethod(activity, link, true);
      }
    }

    public void setData(WAVoCluster[] l) {
      // A null array is ignored and the previous clusters are kept.
      if (l != null) {
        list = l;
      }
    }

    /**
     * Unsets cell data and destroys web and ad views before clearing the clusters and the cell
     * list, so the destroy loop still sees the old data.
     */
    public void onDestroy() {
      cleanupCells();
      cleanupWebviews();

      list = new WAVoCluster[0];
      cellLibraries = new ArrayList<WAFrontCell>();
    }

    public void onStop() {
      cleanupCells();
    }

    /**
     * Pauses web view, Adition and DoubleClick elements in every cluster; other element types are
     * skipped.
     */
    public void onPause() {
      for (WAVoCluster vo : list) {
        for (Object obj : vo.data) {
          if (obj instanceof WAVoElementWebView) {
            WAVoElementWebView waVoElementWebView = (WAVoElementWebView) obj;
            waVoElementWebView.onPause();
          } else if (obj instanceof WAVoElementAdition) {
            WAVoElementAdition waVoElementAdViews = (WAVoElementAdition) obj;
            waVoElementAdViews.onPause();
          } else if (obj instanceof WAVoElementDoubleClick) {
            WAVoElementDoubleClick waVoElementAdViews = (WAVoElementDoubleClick) obj;
            waVoElementAdViews.onPause();
          }
        }
      }
    }

    /**
     * Resumes the same three element types that onPause pauses.
     */
    public void onResume() {
      for (WAVoCluster vo : list) {
        for (Object obj : vo.data) {
          if (obj instanceof WAVoElementWebView) {
            WAVoElementWebView waVoElementWebView = (WAVoElementWebView) obj;
            waVoElementWebView.onResume();
          } else if (obj instanceof WAVoElementAdition) {
            WAVoElementAdition waVoElementAdViews = (WAVoElementAdition) obj;
            waVoElementAdViews.onResume();
          } else if (obj instanceof WAVoElementDoubleClick) {
            WAVoElementDoubleClick waVoElementAdViews = (WAVoElementDoubleClick) obj;
            waVoElementAdViews.onResume();
          }
        }
      }
    }

    private void cleanupCells() {
      for (WAFrontCell cellLibrary : cellLibraries) {
        cellLibrary.unsetData();
      }
    }

    /**
     * Destroys the web view or ad view held by each matching element; after this the elements are
     * only dropped, not reused.
     */
    private void cleanupWebviews() {
      for (WAVoCluster vo : list) {
        for (Object obj : vo.data) {
          if (obj instanceof WAVoElementWebView) {
            WAVoElementWebView waVoElementWebView = (WAVoElementWebView) obj;
            waVoElementWebView.destroyWebView();
          } else if (obj instanceof WAVoElementAdition) {
            WAVoElementAdition waVoElementAdition = (WAVoElementAdition) obj;
            waVoElementAdition.destroyAdsView();
          } else if (obj instanceof WAVoElementDoubleClick) {
            WAVoElementDoubleClick waVoElementDoubleClick = (WAVoElementDoubleClick) obj;
            waVoElementDoubleClick.destroyAdsView();
          }
        }
      }
    }

    @Override
    public int getCount() {
      return list.length;
    }

    @Override
    public Object getItem(int position) {
      return list[position];
    }

    @Override
    public long getItemId(int position) {
      // The row position serves as the id, so ids are not stable across setData calls.
      return position;
    }

    /**
     * @param position    list position of the item
     * @param convertView the view of the item
     * @param parent      parent of the item
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      WAVoCluster cluster = list[position];

      WAFrontCell cell;
      // A new cell is created only when there is no recycled view, and it is recorded for cleanup;
      // a recycled view is assumed to be a WAFrontCell.
      if (convertView == null) {
        cell = new WAFrontCell(activity);
        cell.setId(DDUtils.generateViewId());
        cellLibraries.add(cell);
      } else {
        cell = (WAFrontCell) convertView;
      }
      // Every returned cell, new or recycled, is bound to its cluster with this activity as touch
      // delegate.
      cell.setData(cluster, WAViewControllerFront.this);
      return cell;
    }

    @Override
    public View getHeaderView(int position, View convertedView, ViewGroup viewGroup) {
      WAVoCluster cluster = list[position];
      WASectionHeaderView view = (WASectionHeaderView) convertedView;
      // A recycled header is reused when given; its data is set to the cluster's section each
      // time.
      if (view == null) {
        view = new WASectionHeaderView(WAViewControllerFront.this, true);
      }
      FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
      view.setData(cluster.section, null);
      view.setLayoutParams(layoutParams);
      return view;
    }

    @Override
    public long getHeaderId(int position) {
      WAVoCluster cluster = list[position];
      // Rows whose sections share a headerId are grouped under one sticky header by the list.
      return cluster.section.headerId;
    }
  }

}
