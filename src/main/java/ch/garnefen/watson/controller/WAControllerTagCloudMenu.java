/*
 * Loads the tag cloud (tags and navigation tags) and runs a two-step search: a tag search, then a
 * story count search. Results are kept in memory and reported to observers on the UI thread under
 * WA_OBSERVER_TAG_CLOUD or WA_OBSERVER_SEARCH_RESULT. The tag cloud JSON and its sync time are
 * persisted in SharedPreferences, and that stored copy is used when a fetch fails or at startup.
 * Search results from both steps build up in one list, with a special row for the story count or
 * for "no result" placed in it.
 */
package ch.garnefen.watson.controller;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;

import ch.garnefen.watson.L;
import ch.garnefen.watson.RemoteEnvironment;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.model.vo.WAVoTag;
import ch.garnefen.watson.util.AMServiceRequest2;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WAResultBlock2;

import com.dudagroup.collector.Collector;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Observable;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WAControllerTagCloudMenu extends Observable {

    public static final String WA_OBSERVER_TAG_CLOUD = "WA_OBSERVER_TAG_CLOUD";
    public static final String WA_OBSERVER_SEARCH_RESULT = "WA_OBSERVER_SEARCH_RESULT";

    public static final String WA_LAST_TAG_CLOUD_SYNC = "lastTagCloudSync";
    public static final String WA_TAG_CLOUD = "WA_TAG_CLOUD";

    public final static int WA_SPECIAL_STORIES_TAG = -333; // special tag id that holds the story count of a search
    public final static int WA_SPECIAL_SEARCH_NO_RESULT = -444; // special tag id that will contain the 'no result' data

    /**
     * Both lists are replaced as a whole on each successful parse, and the getters hand out these
     * live lists.
     */
    private ArrayList<WAVoTag> tags = new ArrayList<WAVoTag>(0);
    private ArrayList<WAVoTag> naviTags = new ArrayList<WAVoTag>(0);

    /**
     * Null until a search completes. Tag results go in first, then the story count row is inserted
     * at index 0.
     */
    private ArrayList<WAVoTag> searchResult;

    private SharedPreferences sharedPreferences;

    /**
     * Set as soon as a search starts, before any response arrives.
     */
    private String _searchString;

    public WAControllerTagCloudMenu(Activity activity) {
        sharedPreferences = activity.getSharedPreferences("WatsonSharedPreferences", 0);
    }

    public String getSearchString() {
        return _searchString;
    }

    public ArrayList<WAVoTag> getTags() {
        return tags;
    }

    public ArrayList<WAVoTag> getNaviTags() {
        return naviTags;
    }

    public ArrayList<WAVoTag> getSearchResult() {
        return searchResult;
    }

    public void syncTagCloud() {
        Calendar date = GregorianCalendar.getInstance();
        long lastTagCloudSync = sharedPreferences.getLong(WA_LAST_TAG_CLOUD_SYNC, 0);
        // This is the negative age of the last sync. Example: a sync 3 minutes ago gives -180,000,
        // and with no stored sync the default 0 gives a very large negative age.
        long timeIntervalSinceNow = lastTagCloudSync - date.getTimeInMillis();
        // The threshold is negative to match: 24 hours in STORE builds and 5 minutes otherwise.
        // With -180,000 > -300,000, a non-store build skips the fetch.
        long updateInterval = RemoteEnvironment.TYPE == RemoteEnvironment.Type.STORE ? -1000 * 60 * 60 * 24 : -1000 * 60 * 5;

        // The fetch is skipped only when some tags are already in memory and the last sync is
        // recent enough. An empty cloud is fetched regardless of time.
        if ((tags.size() + naviTags.size()) > 0 && timeIntervalSinceNow > updateInterval) {
            return;
        }

        URL url = DDUtils.createUrlRelativeToApiUrl("/tags.json?filter=navitags");
        L.v("load discussionId=%s", url);

        WAResultBlock2 resultBlock = new WAResultBlock2() {
            @Override
            public void run() {
                if (request.statusCode == 200) {
                    parseTagCloud(request.result);
                } else {
                    // On any non-200 status, the persisted copy is shown instead.
                    parseTagCloud(null);
                }
            }
        };
        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);
        req.setCopletionBlock(resultBlock);
        req.start();
    }

    /**
     * Shows the stored cloud without a network call; it does nothing if none was stored.
     */
    public void loadPersistedTagCloud() {
        parseTagCloud(null);
    }

    private void parseTagCloud(String result) {
        boolean persistTagCloud = true;

        // Null or empty input means "use the stored copy". persistTagCloud is then false, so the
        // sync time is not refreshed and the next syncTagCloud tries again.
        if (!DDUtils.hasContent(result)) {
            result = sharedPreferences.getString(WA_TAG_CLOUD, null);
            persistTagCloud = false;

            if (result == null) {
                // no persisted value found, nothing to do
                return;
            }
        }

        JSONObject jsonResult = null;

        try {
            jsonResult = new JSONObject(result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Unparsable JSON leaves both lists unchanged and sends no notification. Valid JSON
        // without "items" empties both lists but still notifies and persists.
        if (jsonResult != null) {
            JSONObject items = jsonResult.optJSONObject("items");
            tags = getJSONTagsByParentName(items, "tags");
            naviTags = getJSONTagsByParentName(items, "navitags");
            notify(WA_OBSERVER_TAG_CLOUD);

            Calendar date = GregorianCalendar.getInstance();

            if (persistTagCloud) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(WA_LAST_TAG_CLOUD_SYNC, date.getTimeInMillis());
                // The raw response is saved so loadPersistedTagCloud can rebuild the lists later.
                editor.putString(WA_TAG_CLOUD, result);
                editor.apply();
            }
        }
    }

    private ArrayList<WAVoTag> getJSONTagsByParentName(JSONObject items, String parentName) {
        ArrayList<WAVoTag> voTags = new ArrayList<WAVoTag>();

        if (items != null) {
            // A missing array gives an empty list.
            JSONArray json_tags = items.optJSONArray(parentName);
            if (json_tags != null) {
                for (int i = 0; i < json_tags.length(); i++) {
                    WAVoTag vo = WAVoTag.jsonToVo(json_tags.optJSONObject(i).optJSONObject("Tag"));
                    voTags.add(vo);
                }
            }
        }
        return voTags;
    }

    public void searchByString(final Activity activity, final String searchString) {
        String query;
        try {
            // The same URL encoding is repeated in searchStoriesByString for the story query.
            query = URLEncoder.encode(searchString, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        _searchString = searchString;

        final URL url = DDUtils.createUrlRelativeToApiUrl("/tags.json?q=" + query);

        L.v("searchByString=%s", url);

        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);
        req.setCopletionBlock(new WAResultBlock2() {
            @Override
            public void run() {
                if (request.statusCode == 200) {
                    // On success, the story search is started from parseSearchResult. On failure,
                    // the story search starts directly, so a search always ends with a story count
                    // or a "no result" notification unless the story URL encoding fails.
                    parseSearchResult(activity, request.result, searchString);
                } else {
                    searchStoriesByString(activity, searchString);
                }
            }
        });
        req.start();

        // Records an analytics event for every search as soon as the request starts, regardless of
        // its outcome.
        HashMap<String, Object> properties = new HashMap<String, Object>();
        HashMap<String, Object> tagProperties = new HashMap<String, Object>();
        properties.put("tag_search", tagProperties);
        tagProperties.put("search_term", searchString);
        Collector.getSharedCollector().collect("tag.search", properties);
    }

    private void parseSearchResult(Activity activity, String result, String searchString) {
        ArrayList<WAVoTag> arr;
        JSONObject jsonResult = null;

        try {
            jsonResult = new JSONObject(result);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        if (jsonResult != null) {
            arr = new ArrayList<WAVoTag>();

            JSONArray items = jsonResult.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    WAVoTag vo = WAVoTag.jsonToVo(items.optJSONObject(i).optJSONObject("Tag"));
                    // Wraps each case-insensitive match in bold, keeping the tag's own casing
                    // through $1. Pattern.quote makes characters such as '.' in the search
                    // literal. Example: searching "bern" in "Bern Kanton" gives "<b>Bern</b>
                    // Kanton".
                    vo.formatedTag = vo.tag.replaceAll("((?i)" + Pattern.quote(searchString) + ")", "<b>$1</b>");
                    arr.add(vo);
                }
            }

            // If the JSON cannot be parsed, searchResult is left as it was; the story search runs
            // either way.
            searchResult = arr;
        }
        searchStoriesByString(activity, searchString);
    }

    private void searchStoriesByString(Activity activity, String searchString) {
        String query;

        try {
            query = URLEncoder.encode(searchString, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        URL url = DDUtils.createUrlRelativeToApiUrl("/articles/search.json.json?q=" + query);

        L.v("searchStoriesByString=%s", url);

        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);
        req.setCopletionBlock(new WAResultBlock2() {
            @Override
            public void run() {
                if (request.statusCode == 200) {
                    parseStoriesSearchResult(request.result);
                } else {
                    parseStoriesSearchResult(null);
                }
            }
        });
        req.start();
    }

    private void parseStoriesSearchResult(String result) {
        JSONObject jsonResult = null;

        if (result != null) {
            try {
                jsonResult = new JSONObject(result);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // A failed request or unparsable body is treated as zero stories.
        if (result == null || jsonResult == null) {
            noResult();
            return;
        }

        int count = 0;
        String storiesString;

        try {
            // A missing "info" object or "count" leaves count at 0, which leads to noResult.
            count = jsonResult.getJSONObject("info").getInt("count");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (count <= 0) {
            noResult();
        } else {
            if (count == 1) {
                storiesString = Translate.translate("numStory");
            } else {
                storiesString = Translate.translate("numStories");
            }
            // Example: count 12 picks the "numStories" text and turns "#count#" into "<b>12</b>";
            // count 1 picks "numStory".
            storiesString = storiesString.replace("#count#", "<b>" + count + "</b>");

            WAVoTag vo = new WAVoTag();
            vo.tagId = WA_SPECIAL_STORIES_TAG;
            vo.formatedTag = storiesString;
            vo.color = WASettings.WA_COLOR_MAGENTA;

            if (searchResult == null) {
                searchResult = new ArrayList<WAVoTag>();
            }

            WAVoTag v = null;
            if (searchResult.size() > 0) {
                v = searchResult.get(0);
            }

            // An existing count row at index 0 is replaced rather than stacked, so repeated story
            // results keep a single count row at the top.
            if (v != null && v.tagId == WA_SPECIAL_STORIES_TAG) {
                searchResult.set(0, vo);
            } else {
                searchResult.add(0, vo);
            }


            notify(WA_OBSERVER_SEARCH_RESULT);
        }
    }

    /**
     * Adds the 'no result' row only when searchResult is empty; tag results found are shown alone.
     */
    private void noResult() {
        if (searchResult == null) {
            searchResult = new ArrayList<WAVoTag>();
        }

        if (searchResult.size() <= 0) {
            WAVoTag vo = new WAVoTag();
            vo.tagId = WA_SPECIAL_SEARCH_NO_RESULT;
            vo.formatedTag = Translate.translate("no_search_results");
            vo.color = Color.BLACK;

            searchResult.add(vo);
        }
        // Observers are notified even when the "no result" row was not added because tag results
        // exist.
        notify(WA_OBSERVER_SEARCH_RESULT);
    }

    private void notify(final Object data) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setChanged();
                notifyObservers(data);
            }
        };
        // Observable.notifyObservers only fires after setChanged; posting to the UI thread lets
        // observers touch views.
        DDUtils.runOnUiThread(runnable);
    }
}
