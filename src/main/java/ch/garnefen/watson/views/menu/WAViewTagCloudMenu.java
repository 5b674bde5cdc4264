/*
 * Builds a full-screen menu panel in code, with a header of a close button and a search field, a
 * scrollable area of navigation tags, a tag cloud, footer links, settings buttons and the app
 * version, and two result layers (a list of matching tags and a web view of story results) stacked
 * over that area. The panel observes a tag cloud controller: on the tag cloud key it rebuilds the
 * tags, and on the search result key it fills or hides the list. Typing schedules a debounced
 * search through the controller, whose results come back through the observer. Taps on tags, list
 * rows, links and buttons are forwarded to the main controller, and `dealloc` must be called to
 * stop observing.
 */
package ch.garnefen.watson.views.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.RemoteEnvironment;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.controller.WAControllerTagCloudMenu;
import ch.garnefen.watson.model.vo.WAVoTag;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WAEnvironment;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.util.WALinkHandler;
import ch.garnefen.watson.util.WAWebView;
import ch.garnefen.watson.util.WAWebViewClient;
import ch.garnefen.watson.views.customViews.WAButton;

import com.dudagroup.collector.Collector;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("ViewConstructor")
public class WAViewTagCloudMenu extends RelativeLayout implements View.OnClickListener, Observer {
    private Activity activity;
    /**
     * Held weakly so the menu does not keep its delegate alive; `closeTagCloud` checks for a
     * cleared reference.
     */
    private WeakReference<WaMenuDelegate> weakDelegate;
    /**
     * Created on the constructing thread, normally the UI thread, so the debounced search runs
     * there and may touch the views.
     */
    private Handler handler = new Handler();
    private RelativeLayout _naviTagCloud;
    private TextView _tagCloud;
    private WAButton _developerSettingsButton;
    private WAButton _settingsButton;
    private EditText searchBar;
    private WAWebView _storiesResultView;
    private ListView _tableView;
    /**
     * Set once in the constructor and read later by `createTags`, which may run again long after
     * construction when the controller reports new tags.
     */
    private float bigTextSize;
    /**
     * Created lazily on the first non-empty search result and reused afterwards, so `openTagFront`
     * relies on it only after a result list has been shown.
     */
    private DDListAdapter adapter;

    public WAControllerTagCloudMenu controllerTagCloudMenu;
    public WAController controller;
    
    /**
     * Token compared by identity: each accepted search replaces it with a fresh object, and
     * `performSearch` only forwards a request whose token is still the current one.
     */
    private Object _uniqueId;
    /**
     * One shared instance, so `removeCallbacks` in the text watcher can cancel the pending search
     * before posting a new one.
     */
    private SearchRunnable delayedSearchRunnable;
    
    /**
     * Posted with a delay by the text watcher; it keeps only a weak reference so a pending
     * callback does not keep a discarded menu alive, and it does nothing if the view was already
     * collected.
     */
    public static class SearchRunnable implements Runnable {
        private WeakReference<WAViewTagCloudMenu> viewRef;
        
        public SearchRunnable(WAViewTagCloudMenu view) {
            this.viewRef = new WeakReference<WAViewTagCloudMenu>(view);
        }
        
        @Override
        public void run() {
            WAViewTagCloudMenu viewTagCloudMenu = viewRef.get();
            if (viewTagCloudMenu != null) {
                viewTagCloudMenu.onSearch();
            }
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    public WAViewTagCloudMenu(Activity activity, WaMenuDelegate delegate, WAControllerTagCloudMenu tagCloudMenu, WAController controller) {
        super(activity);
        this.activity = activity;
        
        float smallTextSize;
        int standardMargin;
        int searchBarHeight;
        int settingsBarHeight;
        // Picks one of two size sets; on a phone, for example, the header is 41 dp tall and
        // navigation tags use 21 dp text, against 53 dp and 27 dp on a pad.
        if (DDUtils.isPad()) {
            smallTextSize = 16.f;
            bigTextSize = 27.f;
            standardMargin = DDUtils.dpToPxRounded(53.f);
            searchBarHeight = DDUtils.dpToPxRounded(29.f);
            settingsBarHeight = DDUtils.dpToPxRounded(33.f);
        } else {
            smallTextSize = 12.f;
            bigTextSize = 21.f;
            standardMargin = DDUtils.dpToPxRounded(41.f);
            searchBarHeight = DDUtils.dpToPxRounded(22.f);
            settingsBarHeight = DDUtils.dpToPxRounded(26.f);
        }
        
        this.setBackgroundColor(0xFF111111);
        
        ///////////////////////////////////////////////////////////////////////////////////
        //// HEADER
        ///////////////////////////////////////////////////////////////////////////////////
        LayoutParams lp;

        
        // HEADER
        RelativeLayout header;
        {
            // The header height equals `standardMargin`, so the square close button below fills it
            // exactly.
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, standardMargin);
            header = new RelativeLayout(activity);
            header.setId(DDUtils.generateViewId());
            header.setLayoutParams(lp);
            this.addView(header);
        }
        
        // HEADER BUTTON TAG CLOUD
        {
            lp = new LayoutParams(standardMargin, standardMargin);
            lp.setMargins(0, 0, 0, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            ImageButton btnTagCloud = new ImageButton(activity);
            btnTagCloud.setId(R.id.tag_cloud_btn_tag_cloud);
            btnTagCloud.setLayoutParams(lp);
            btnTagCloud.setImageResource(R.drawable.icon_tag_cloud);
            btnTagCloud.setBackgroundColor(Color.TRANSPARENT);
            // Closes the menu through the delegate rather than removing the view itself.
            btnTagCloud.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    WAViewTagCloudMenu.this.closeTagCloud();
                }
            });
            header.addView(btnTagCloud);
        }

        
        // SEARCHBAR
        {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, searchBarHeight);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            // Side margins of `standardMargin` keep the search field clear of the square button at
            // the right edge.
            lp.setMargins(standardMargin, 0, standardMargin, 0);
            searchBar = new EditText(activity, DDUtils.getWhiteCursor(activity));
            searchBar.setPadding(DDUtils.dpToPxRounded(4),0,0,0);
            searchBar.setId(R.id.tag_cloud_input_search);
            searchBar.setLayoutParams(lp);
            searchBar.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            searchBar.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            searchBar.setHint(Translate.translate("search"));
            searchBar.setHintTextColor(0xFFFFFFFF);
            searchBar.setTextColor(0xFFFFFFFF);
            searchBar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
            searchBar.setTypeface(Skin.FontOpenSans());
            searchBar.setBackgroundColor(Color.GRAY);
            // Leaving the field clears the query, hides the result list and hides the keyboard.
            searchBar.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        WAViewTagCloudMenu.this.searchBarTextDidEndEditing();
                    }
                }
            });
            // Pressing the keyboard's search key runs the search at once, without waiting for the
            // one-second debounce.
            searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        WAViewTagCloudMenu.this.onSearch();
                        handled = true;
                    }
                    return handled;
                }
            });
            searchBar.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void afterTextChanged(Editable s) {
                    handler.removeCallbacks(delayedSearchRunnable);
                    handler.postDelayed(delayedSearchRunnable, 1000L);
                }
            });
            header.addView(searchBar);
        }
        ///////////////////////////////////////////////////////////////////////////////////
        //// END HEADER
        ///////////////////////////////////////////////////////////////////////////////////
        
        ///////////////////////////////////////////////////////////////////////////////////
        //// SCROLL AREA
        ///////////////////////////////////////////////////////////////////////////////////
        
        //SCROLLVIEW
        ScrollView _scrollView;
        {
            // Fills the space under the header; the result list and web view added later use the
            // same bounds.
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.BELOW, header.getId());
            _scrollView = new ScrollView(activity);
            _scrollView.setId(R.id.tag_cloud_scroll_view);
            _scrollView.setLayoutParams(lp);
            this.addView(_scrollView);
        }

        // Scrollable Content
        RelativeLayout scrollableContentView;
        {
            // A `ScrollView` holds a single child, so all scrollable items go into this one
            // relative layout and are chained with `BELOW` rules.
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            scrollableContentView = new RelativeLayout(activity);
            scrollableContentView.setId(DDUtils.generateViewId());
            scrollableContentView.setLayoutParams(flp);
            _scrollView.addView(scrollableContentView);
        }
        
        // NAVI TAG CLOUD
        {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, searchBar.getId());
            lp.setMargins(standardMargin, standardMargin, standardMargin, standardMargin);
            // Filled by `createTags` with one button per navigation tag, stacked vertically.
            _naviTagCloud = new RelativeLayout(activity);
            _naviTagCloud.setId(R.id.tag_cloud_navi_tag_cloud);
            _naviTagCloud.setLayoutParams(lp);
            scrollableContentView.addView(_naviTagCloud);
        }
        
        // Other TAG CLOUD
        {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, _naviTagCloud.getId());
            lp.setMargins(standardMargin, 0, standardMargin, standardMargin);
            _tagCloud = new TextView(activity);
            _tagCloud.setId(R.id.tag_cloud_tag_cloud);
            _tagCloud.setLayoutParams(lp);
            _tagCloud.setTypeface(Skin.FontOpenSans());
            _tagCloud.setLineSpacing(0, 1.2f);
            _tagCloud.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
            _tagCloud.setTextColor(WASettings.WA_COLOR_GREY);
            // The custom movement method makes the clickable spans written by `createSpanText`
            // respond to taps.
            _tagCloud.setMovementMethod(new WAACustomLinkMovementMethod());
            scrollableContentView.addView(_tagCloud);
        }

        // FOOTER
        TextView _footerButtonHolder;
        {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(standardMargin, 0, standardMargin, standardMargin);
            lp.addRule(RelativeLayout.BELOW, _tagCloud.getId());
            
            _footerButtonHolder = new TextView(activity);
            _footerButtonHolder.setId(R.id.tag_cloud_btn_holder);
            _footerButtonHolder.setLayoutParams(lp);
            _footerButtonHolder.setTypeface(Skin.FontOpenSans());
            _footerButtonHolder.setLineSpacing(0, 1.2f);
            _footerButtonHolder.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
            _footerButtonHolder.setTextColor(WASettings.WA_COLOR_GREY);
            _footerButtonHolder.setMovementMethod(new WAACustomLinkMovementMethod());
            scrollableContentView.addView(_footerButtonHolder);
            
            // Each footer entry is a map read through the keys "name", "link" and
            // "google_analytics"; the name is translated and its spaces made non-breaking so that
            // one entry never wraps across lines.
            ArrayList<HashMap<String, String>> footerItems = WASettings.menuFooterItems;
            ArrayList<WASpannableTextItem> spanItems = new ArrayList<>();
            for (final HashMap<String, String> footerItem : footerItems) {
                // Uses the constructor without a color, so the item stays white and
                // `createSpanText` adds no color span, which leaves the holder's grey text color
                // in effect.
                WASpannableTextItem item = new WASpannableTextItem(DDUtils.stringWithNonBreakingSpaces(Translate.translate(footerItem.get("name"))), new WatsonClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Opens the entry's link through the shared link handler, then sends an
                        // analytics event labelled with the entry's analytics value.
                        WALinkHandler.handleLinkWithoutSharing(footerItem.get("link"), controller, activity, false);
                        WAGoogleAnalytics.sendEvent("Navigation", "Footer", footerItem.get("google_analytics"));
                    }
                });
                spanItems.add(item);
            }
            createSpanText(spanItems, _footerButtonHolder);
        }


        {
            // Tracks the lowest item placed so far, so the settings button always sits directly
            // below the footer or, in the development environment, below the developer settings
            // button.
            int lowestView = _footerButtonHolder.getId();
            // The developer settings button exists only in the development environment; elsewhere
            // its field stays null, and `onClick` then never matches it.
            if (RemoteEnvironment.ENVIRONMENT == WAEnvironment.ENV_DEVELOPMENT) {

                
                //DEVELOPER SETTINGS BUTTON
                lp = new LayoutParams(LayoutParams.MATCH_PARENT, settingsBarHeight);
                lp.setMargins(standardMargin, 0, standardMargin, DDUtils.dpToPxRounded(10));
                lp.addRule(RelativeLayout.BELOW, _footerButtonHolder.getId());
                _developerSettingsButton = new WAButton(activity);
                _developerSettingsButton.setId(R.id.tag_cloud_btn_developer_settings_button);
                _developerSettingsButton.setLayoutParams(lp);
                _developerSettingsButton.setPadding(0, 0, 0, 0);
                _developerSettingsButton.setTypeface(Skin.FontOpenSans());
                _developerSettingsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
                _developerSettingsButton.setText("Developer Settings".toUpperCase());
                _developerSettingsButton.setOnClickListener(this);
                _developerSettingsButton.setTextColor(Color.WHITE);
                _developerSettingsButton.setCornerRadius(DDUtils.dpToPxRounded(2));
                _developerSettingsButton.setBackgroundColor(0xFF00C1F6);
                scrollableContentView.addView(_developerSettingsButton);
                lowestView = _developerSettingsButton.getId();
            }
            
            //SETTINGS BUTTON
            {
                lp = new LayoutParams(LayoutParams.MATCH_PARENT, settingsBarHeight);
                lp.setMargins(standardMargin, 0, standardMargin, 0);
                lp.addRule(RelativeLayout.BELOW, lowestView);
                _settingsButton = new WAButton(activity);
                _settingsButton.setId(R.id.tag_cloud_btn_settings);
                _settingsButton.setLayoutParams(lp);
                _settingsButton.setPadding(0, 0, 0, 0);
                _settingsButton.setTypeface(Skin.FontOpenSans());
                _settingsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
                _settingsButton.setText(Translate.translate("push_settings").toUpperCase());
                _settingsButton.setOnClickListener(this);
                _settingsButton.setTextColor(Color.WHITE);
                _settingsButton.setCornerRadius(DDUtils.dpToPxRounded(2));
                _settingsButton.setBackgroundColor(0xFF00C1F6);
                scrollableContentView.addView(_settingsButton);    
            }
            
            
        }

        
        TextView _appVersion;
        {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(standardMargin, 0, standardMargin, 0);
            lp.addRule(RelativeLayout.BELOW, _settingsButton.getId());
            
            
            _appVersion = new TextView(activity);
            _appVersion.setId(R.id.tag_cloud_app_version);
            _appVersion.setLayoutParams(lp);
            // Shows the translated label followed by the app version name in parentheses; tapping
            // it opens the changelog.
            _appVersion.setText(Translate.translate("(App-Version") + " " + DDUtils.getAppVersionName() + ")");
            _appVersion.setTypeface(Skin.FontOpenSans());
            _appVersion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSize);
            _appVersion.setTextColor(WASettings.WA_COLOR_GREY);
            // Vertical padding scales with the text size, for example 12 * 0.3 = 3.6 dp, rounded
            // to about 4 dp on a phone, which enlarges the tap area.
            _appVersion.setPadding(0, DDUtils.dpToPxRounded(smallTextSize*.3f), 0, DDUtils.dpToPxRounded(smallTextSize*.3f));
            _appVersion.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    controller.openChangelog(activity);
                }
            });
            scrollableContentView.addView(_appVersion);
        }
        
        
        ///////////////////////////////////////////////////////////////////////////////////
        //// END SCROLL AREA
        ///////////////////////////////////////////////////////////////////////////////////
        
        ///////////////////////////////////////////////////////////////////////////////////
        //// RESULT VIEW
        ///////////////////////////////////////////////////////////////////////////////////
        // RESULT TABLE VIEW
        {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.BELOW, header.getId());
            // Search result list, hidden until `populateView` receives a non-empty result; a
            // tapped row is resolved by position in `openTagFront`.
            _tableView = new ListView(activity);
            _tableView.setId(R.id.tag_cloud_table_view);
            _tableView.setLayoutParams(lp);
            _tableView.setVisibility(View.INVISIBLE);
            _tableView.setBackgroundColor(0xFFFFFFFF);
            _tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    WAViewTagCloudMenu.this.openTagFront(position);
                }
            });
            this.addView(_tableView);            
        }

        // Created after the text watcher is attached but before any user input, since the watcher
        // passes this field to the handler.
        delayedSearchRunnable = new SearchRunnable(this);

        
        {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.BELOW, header.getId());
            // Shows story search results loaded by `searchStories`; it starts hidden and is
            // cleared and hidden again whenever the list or the menu is reset.
            _storiesResultView = new WAWebView(activity);
            _storiesResultView.setId(R.id.tag_cloud_stories_result_view);
            _storiesResultView.setLayoutParams(lp);
            
            _storiesResultView.getSettings().setJavaScriptEnabled(true);
            _storiesResultView.setVisibility(View.INVISIBLE);
            _storiesResultView.setWebViewClient(new WAWebViewClient() {
                @Override
                public void onReceivedHttpAuthRequest(WebView view, @NonNull HttpAuthHandler handler, String host, String realm) {
                    // HTTP authentication is answered with the configured credentials only for the
                    // development environment type; every other challenge is cancelled, so the
                    // page then does not load.
                    if (RemoteEnvironment.TYPE == RemoteEnvironment.Type.DEVELOPMENT) {
                        handler.proceed(RemoteEnvironment.HTTP_AUTH_USER, RemoteEnvironment.HTTP_AUTH_PASSWORD);
                    } else {
                        handler.cancel();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Every navigation inside the web view goes through the link handler, whose
                    // boolean result decides whether the web view itself still loads the URL.
                    return WALinkHandler.handleLinkWithoutSharing(url, WAViewTagCloudMenu.this.controller, activity, true);
                }
            });
            this.addView(_storiesResultView);
        }

        this.controller = controller;
        controllerTagCloudMenu = tagCloudMenu;
        // From here on the controller holds this view as an observer, so `dealloc` must be called
        // when the menu is discarded, or it keeps receiving updates and stays referenced.
        controllerTagCloudMenu.addObserver(this);

        weakDelegate = new WeakReference<>(delegate);

        // Draws the tags the controller already has; later changes arrive through `update`.
        createTags(controllerTagCloudMenu.getNaviTags(), controllerTagCloudMenu.getTags());

        bringChildToFront(searchBar);
    }
    

    /**
     * Forwards the activity's resume and pause to the web view so its page can pause and resume
     * with the screen.
     */
    public void onResume() {
        _storiesResultView.onResume();
    }
    
    public void onPause() {
        _storiesResultView.onPause();
    }

    
    /**
     * Counterpart of the `addObserver` call in the constructor.
     */
    public void dealloc() {
        controllerTagCloudMenu.deleteObserver(this);
    }
    
    /**
     * Requires more than two characters: "ab" is ignored and "abc" issues a search. Each accepted
     * search gets a new token before the request is made.
     */
    private void onSearch() {
        Editable editable = searchBar.getText();
        if (editable != null) {
            String searchText = editable.toString();
            if(searchText.length() > 2) {
                _uniqueId = new Object();
                performSearch(searchText, _uniqueId);
            }
        }
    }
    
    /**
     * Runs when the search field loses focus. Setting the text fires the text watcher, which
     * schedules a search that then rejects the empty text.
     */
    private void searchBarTextDidEndEditing() {
        searchBar.setText("");
        _tableView.setVisibility(View.INVISIBLE);
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
    }
    
    /**
     * Maps a tapped row back to its tag through the adapter's list. The no-result placeholder row
     * does nothing, the special stories row switches to the web story search, and any other row
     * opens that tag's page and hides both result layers.
     */
    private void openTagFront(int position) {
        WAVoTag tag = adapter.list.get(position);
        if (tag.tagId != WAControllerTagCloudMenu.WA_SPECIAL_SEARCH_NO_RESULT) {
            if (tag.tagId == WAControllerTagCloudMenu.WA_SPECIAL_STORIES_TAG) {
                searchStories();
            } else {
                controller.openTagFrontByTagId(activity, tag.tagId, true);

                _tableView.setVisibility(View.INVISIBLE);
                _storiesResultView.clearCache(false);
                _storiesResultView.setVisibility(View.INVISIBLE);

                requestLayout();
            }
        }
    }

    /**
     * Runs on each search result notification. A non-empty result creates the adapter on first
     * use, or swaps in the new data and refreshes it, then shows the list over the scroll area; a
     * null or empty result hides both result layers, so the tag cloud shows again.
     */
    private void populateView() {
        ArrayList<WAVoTag> searchResult = controllerTagCloudMenu.getSearchResult();
        if (searchResult != null && searchResult.size() > 0) {
            if (adapter == null) {
                adapter = new DDListAdapter(activity, searchResult);
                _tableView.setAdapter(adapter);
            } else {
                adapter.setData(searchResult);
                adapter.notifyDataSetChanged();
            }
            _tableView.setVisibility(View.VISIBLE);
            _storiesResultView.clearCache(false);
            _storiesResultView.setVisibility(View.INVISIBLE);

            requestLayout();
        } else {
            _tableView.setVisibility(View.INVISIBLE);
            _storiesResultView.clearCache(false);
            _storiesResultView.setVisibility(View.INVISIBLE);

            requestLayout();
        }
    }

    /**
     * Hides both result layers and clears the web view's cache, leaving the search text as it is.
     */
    public void reset() {
        _tableView.setVisibility(View.INVISIBLE);
        _storiesResultView.clearCache(false);
        _storiesResultView.setVisibility(View.INVISIBLE);

        requestLayout();
    }



    /**
     * Forwards the query to the controller only when the token still matches the current one;
     * results come back later through `update` with the search result key.
     */
    private void performSearch(String searchText, Object uniqueId) {
        if (uniqueId == _uniqueId) {
            controllerTagCloudMenu.searchByString(activity, searchText);
        }
    }
    
    private void openSettings() {
        controller.openSettings(activity);
    }
    
    private void openDeveloperSettings() {
        controller.openDeveloperSettings(activity);
    }
    
    /**
     * Rebuilds both tag areas from scratch: the old navigation buttons are removed first, so
     * repeated updates do not pile up buttons, while the tag cloud text is replaced by
     * `createSpanText`.
     */
    private void createTags(ArrayList<WAVoTag> naviTagArray, ArrayList<WAVoTag> tagArray) {
        LayoutParams lp;
        Button previousTagButton = null;
        _naviTagCloud.removeAllViews();
        for (WAVoTag naviTag : naviTagArray) {
            final int tagId = naviTag.tagId;
            // -2 is `WRAP_CONTENT` for both sizes; every button after the first is placed `BELOW`
            // the one before, giving a single column.
            lp = new LayoutParams(-2, -2);
            if(previousTagButton != null) {
                lp.addRule(RelativeLayout.BELOW, previousTagButton.getId());
            }

            WAButton naviTagButton = new WAButton(activity);
            // Zeroing the minimum sizes lets each button shrink to its text instead of the default
            // button size.
            naviTagButton.setMinHeight(0);
            naviTagButton.setMinimumHeight(0);
            naviTagButton.setMinWidth(0);
            naviTagButton.setMinimumWidth(0);
            naviTagButton.setId(DDUtils.generateViewId());
            naviTagButton.setLayoutParams(lp);
            naviTagButton.setText(naviTag.tag.toUpperCase());
            naviTagButton.setTextColor(naviTag.color);
            naviTagButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, bigTextSize);
            naviTagButton.setTypeface(Skin.FontOpenSansBold());
            // Negative vertical padding of 14% of the text size trims the font's line spacing;
            // with 21 dp text that is 2.94 dp, rounded to about 3 dp off the top and bottom.
            naviTagButton.setPadding(0, -DDUtils.dpToPxRounded(bigTextSize*0.14f), 0, -DDUtils.dpToPxRounded(bigTextSize*0.14f));
            // The tag id is copied into a final local so each listener keeps its own tag's id.
            naviTagButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    WAViewTagCloudMenu.this.handleTagClick(tagId);
                }
            });
            
            _naviTagCloud.addView(naviTagButton);
            previousTagButton = naviTagButton;
        }
        
        ArrayList<WASpannableTextItem> spanItems = new ArrayList<>();
        for (WAVoTag tag : tagArray) {
            final int tagId = tag.tagId;
            // Cloud tags keep their own color; a white color gets no color span and so appears in
            // the holder's grey.
            WASpannableTextItem item = new WASpannableTextItem(tag.getTagWithNonBreakingSpaces(), tag.color, new WatsonClickableSpan() {
                @Override
                public void onClick(View view) {
                    WAViewTagCloudMenu.this.handleTagClick(tagId);
                }
            });
            spanItems.add(item);
        }
        
        // The tag cloud text is preceded by a translated title line.
        createSpanText(spanItems, _tagCloud, Translate.translate("current topics"));
    }
    
    private void createSpanText(ArrayList<WASpannableTextItem> spanItems, TextView holder) {
        this.createSpanText(spanItems, holder, null);
    }
    
    private void createSpanText(ArrayList<WASpannableTextItem> spanItems, TextView holder, String title) {
        // An empty or null title adds nothing, so the item offsets start at 0.
        title = DDUtils.hasContent(title) ? title + "\n" : "";
        String spanText = title;
        String separator = "\u00a0| ";
        ArrayList<Number> starts = new ArrayList<>();
        ArrayList<Number> ends = new ArrayList<>();
        ArrayList<Number> separatorStarts = new ArrayList<>();
        ArrayList<Number> separatorEnds = new ArrayList<>();
        ArrayList<ForegroundColorSpan> colors = new ArrayList<>();
        
        for (int i = 0; i < spanItems.size(); i++) {
            WASpannableTextItem item = spanItems.get(i);
            String itemString = item.getText();
            int start = spanText.length();
            spanText += itemString;
            int end = spanText.length();
            // No separator follows the last item.
            if (i < spanItems.size()-1) {
                spanText += separator;
                separatorStarts.add(end);
                separatorEnds.add(spanText.length());
            }
            ForegroundColorSpan color = new ForegroundColorSpan(item.getColor());
            
            starts.add(start);
            ends.add(end);
            colors.add(color);
        }
        if (spanText.length() > title.length()) {
            Spannable span = new SpannableString(spanText);
            for (int index = 0; index < spanItems.size(); index++) {
                WASpannableTextItem item = spanItems.get(index);
                span.setSpan(item.getClickableSpan(), starts.get(index).intValue(), ends.get(index).intValue(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // White means no color was given, so the span is skipped and the holder's text
                // color shows through.
                if (colors.get(index).getForegroundColor() != Color.WHITE) {
                    span.setSpan(colors.get(index), starts.get(index).intValue(), ends.get(index).intValue(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            holder.setText(span);
        }
    }
    
    @Override
    public void onClick(View view) {
        if (view == _settingsButton) {
            this.openSettings();
        } else if (view == _developerSettingsButton) {
            this.openDeveloperSettings();
        }
    }
    
    /**
     * Pairs a text with its color and click action for `createSpanText`; the two-argument
     * constructor uses white, which `createSpanText` treats as no color.
     */
    private class WASpannableTextItem {
        private String text;
        private int color;
        private WatsonClickableSpan clickableSpan;
        
        public WASpannableTextItem(String text, WatsonClickableSpan clickableSpan) {
            this(text, Color.WHITE, clickableSpan);
        }
        
        public WASpannableTextItem(String text, int color, WatsonClickableSpan clickableSpan) {
            this.text = text;
            this.color = color;
            this.clickableSpan = clickableSpan;
        }
        
        public String getText() {
            return text;
        }
        
        public int getColor() {
            return color;
        }
        
        public WatsonClickableSpan getClickableSpan() {
            return clickableSpan;
        }
    }
    
    @Override
    public void update(Observable observable, Object arg) {
        if (arg != null && arg instanceof String) {
            String key = (String)arg;
            if (key.equals("WA_OBSERVER_TAG_CLOUD")) {
                createTags(controllerTagCloudMenu.getNaviTags(), controllerTagCloudMenu.getTags());
            } else if (key.equals("WA_OBSERVER_SEARCH_RESULT")) {
                populateView();
            }
        }
    }
    
    /**
     * Base for the clickable spans in the tag cloud and footer; each use overrides `onClick`, and
     * the empty default does nothing.
     */
    public class WatsonClickableSpan extends ClickableSpan {
        @Override
        public void onClick(View view) {
        }
        
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }
    
    /**
     * Handles link taps inside the tag cloud and footer text views.
     */
    public class WAACustomLinkMovementMethod extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event ) {
            boolean handled = true;
            int action = event.getAction();
            
            // Only a finger lift is checked for a `URLSpan`; all other events, and lifts that hit
            // no `URLSpan`, go to `LinkMovementMethod`, which fires the `ClickableSpan` items
            // built by `createSpanText`.
            if (action == MotionEvent.ACTION_UP) {
                int x = (int)event.getX();
                int y = (int)event.getY();
                
                // Converts the touch point from view coordinates to text layout coordinates by
                // removing the padding and adding the scroll offset, then finds the line and the
                // character offset under it.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                
                x += widget.getScrollX();
                y += widget.getScrollY();
                
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                
                // A zero-width query at the touched offset returns the `URLSpan` objects that
                // cover that character.
                URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
                
                if (link.length != 0) {
                    String url = link[0].getURL();
                    handleLink(url);
                    return handled;
                }
            }
            handled = super.onTouchEvent( widget, buffer, event );
            return handled;
        }
    }
    
    public void handleLink(String url) {
        String id = url.replace("watson://tagid=", "");
        controller.openTagFrontByTagId(activity, Integer.valueOf(id), true);
    }

    /**
     * Looks up the tag id among the cloud tags first and then the navigation tags, taking the
     * first match. A tag with a link is opened through the link handler, otherwise its tag page is
     * opened. A view event carrying the tag's name and id is then recorded, and an id found in
     * neither list does nothing at all.
     */
    public void handleTagClick(int tagId) {
        WAVoTag selectedTag = null;
        ArrayList<WAVoTag> allTags = new ArrayList<>();
        allTags.addAll(controllerTagCloudMenu.getTags());
        allTags.addAll(controllerTagCloudMenu.getNaviTags());
        for (WAVoTag tag : allTags) {
            if (tag.tagId == tagId) {
                selectedTag = tag;
                break;
            }
        }
        if (selectedTag != null) {
            if (DDUtils.hasContent(selectedTag.link)) {
                WALinkHandler.handleLinkWithoutSharing(selectedTag.link, controller, activity, true);
            } else {
                controller.openTagFrontByTagId(activity, selectedTag.tagId, true);
            }

            // The event data is nested, as {"tag": {"name": ..., "id": ...}}.
            HashMap<String, Object> properties = new HashMap<String, Object>();
            HashMap<String, Object> tagProperties = new HashMap<String, Object>();
            properties.put("tag", tagProperties);
            tagProperties.put("name", selectedTag.tag);
            tagProperties.put("id", tagId);
            Collector.getSharedCollector().collect("tag.view", properties);
        }
        
    }
    
    
    ///////////////////////////////////////////////////////////////////////////////////
    //// LIST ADAPTER
    ///////////////////////////////////////////////////////////////////////////////////
    public class DDListAdapter extends BaseAdapter {
        
        /**
         * Backs the search result rows; `setData` replaces it with the controller's list rather
         * than copying it.
         */
        private ArrayList<WAVoTag> list = new ArrayList<>();
        private Activity activity;

        public DDListAdapter(Activity tagActivity, ArrayList<WAVoTag> tags) {
            this.activity = tagActivity;
            if (list != null) {
                list = tags;
            }
        }
        
        /**
         * A null argument is ignored, so the adapter keeps showing its previous rows.
         */
        public void setData(ArrayList<WAVoTag> tags) {
            if (tags != null) {
                list = tags;
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions, matching the position lookup in `openTagFront`.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView;
            WAVoTag tag = list.get(position);
            if (convertView == null) {
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DDUtils.dpToPxRounded(44));
                textView = new TextView(activity);
                textView.setId(DDUtils.generateViewId());
                // Rows are recycled, so the generated ids need no saved state.
                textView.setSaveEnabled(false);
                textView.setTypeface(Skin.FontOpenSans());
                textView.setPadding(DDUtils.dpToPxRounded(10), 0, DDUtils.dpToPxRounded(10), 0);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setBackgroundColor(0xFFFFFFFF);
                textView.setLayoutParams(lp);
            } else {
                textView = (TextView)convertView;
            }
            textView.setTextColor(tag.color);
            // The row text comes from the tag's HTML-formatted form.
            textView.setText(Html.fromHtml(tag.formatedTag));
            return textView;
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////
    //// END LIST ADAPTER
    ///////////////////////////////////////////////////////////////////////////////////
    
    public void resetTagCloudMenu() {
        
        _tableView.setVisibility(View.INVISIBLE);
        _storiesResultView.clearCache(false);
        _storiesResultView.setVisibility(View.INVISIBLE);
        requestLayout();
        
    }
    
    /**
     * Asks the delegate to close the menu, and does nothing if the delegate has already been
     * collected.
     */
    private void closeTagCloud() {
        if (weakDelegate != null) {
            WaMenuDelegate delegate = weakDelegate.get();
            if (delegate != null) {
                delegate.closeTagMenu(null);
            }
        }
    }
    
    /**
     * Clears the previous page before loading, since `clearView` is only used below API level 18
     * and "about:blank" from 18 on. It hides the keyboard, loads the search page for the
     * controller's current query and switches from the result list to the web view.
     */
    private void searchStories() {
        if (Build.VERSION.SDK_INT < 18) {
            _storiesResultView.clearView();
        } else {
            _storiesResultView.loadUrl("about:blank");
        }
        InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
        
        String encodedSearch;
        try {
            // The query is URL-encoded as UTF-8, so "foo bar" becomes "foo+bar". If encoding
            // fails, the method returns after clearing the page and leaves the list visible.
            encodedSearch = URLEncoder.encode(controllerTagCloudMenu.getSearchString(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        // The encoded query goes after the "#", in the fragment, which is not sent to the server
        // and is left for the page's script to read; JavaScript is enabled in the constructor.
        URL url = DDUtils.createUrlRelativeToBaseUrl("/u/search?mobile=#" + encodedSearch);
        _storiesResultView.loadUrl(url.toString());
        _tableView.setVisibility(View.INVISIBLE);
        _storiesResultView.setVisibility(View.VISIBLE);
    }
}
