/*
 * Loads the layout of a tag's front page from the web API, or from a local asset for one
 * development tag, and turns its JSON into an ordered list of WAVoCluster rows. When a load ends,
 * Observers are told on the UI thread with WA_OBSERVER_KEY_TAG_FRONT, whether the load succeeded
 * or failed. syncFrontTag, syncTagByTagId and syncTagByTagName each start a GET. The shared
 * isLoading flag drops any further network request until WAFrontReloadBlock.run clears it. On a
 * 200 response, parse builds the list, replaces tagFront at the end and refreshes tagId, tagName,
 * isFront and tagColor from the response; reload uses these to pick its next request. The static
 * live ticker methods are separate: they fetch one ticker and hand a WAVoTicker or null to a
 * completion block on the UI thread.
 */
package ch.garnefen.watson.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import ch.garnefen.watson.L;
import ch.garnefen.watson.RemoteEnvironment;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.model.vo.WACellsInVo;
import ch.garnefen.watson.model.vo.WAVoCluster;
import ch.garnefen.watson.model.vo.WAVoElementBreakingNews;
import ch.garnefen.watson.model.vo.WAVoElementFlipper;
import ch.garnefen.watson.model.vo.WAVoElementSpacer;
import ch.garnefen.watson.model.vo.WAVoElementStack;
import ch.garnefen.watson.model.vo.WAVoElementTeaser;
import ch.garnefen.watson.model.vo.WAVoElementTeaserSlider;
import ch.garnefen.watson.model.vo.WAVoElementWebView;
import ch.garnefen.watson.model.vo.WAVoFrontSection;
import ch.garnefen.watson.model.vo.WAVoTicker;
import ch.garnefen.watson.util.AMServiceRequest2;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.util.WAResultBlock2;
import ch.garnefen.watson.util.WATrackerWEMF;
import ch.garnefen.watson.util.WAVersionStartupCheck;

import com.dudagroup.collector.Collector;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Observers get WA_OBSERVER_KEY_TAG_FRONT as the notifyObservers argument and are expected to read
 * the new state through the getters.
 */
@SuppressWarnings("unused")
public class WAControllerFront extends Observable
{
    private int tagColor;
    /**
     * A positive value makes reload request the tag by id. parse overwrites it with tag_id from
     * each successful response, or 0 when that key is missing.
     */
    private int tagId;             // tagid von nativen Tag. Bei Start ist es 0.
    private String tagName;
    /**
     * Every successful parse rewrites it from is_default, so it can go back to false. It also
     * picks the analytics view name.
     */
    private boolean isFront = false;        // false by default and we set it to true once we have the front info

    /**
     * Rows of the current front in display order. parse replaces the whole list and never appends
     * to an existing one.
     */
    private ArrayList<WAVoCluster> tagFront = new ArrayList<WAVoCluster>();
    private Context context;

    /**
     * Within this class it is only ever cleared, by any user-induced load.
     */
    public boolean allowWemfTrack = false;
    /**
     * Set before each network request and cleared at the end of WAFrontReloadBlock.run. The
     * development asset path neither checks nor sets it.
     */
    private boolean isLoading = false;
    /**
     * While true, a no-connection failure shows no alert of its own.
     */
    private boolean _isOfflineScreenOpen;
    /**
     * Absolute form of the redirect_url from the last successful parse, or null when there is
     * none.
     */
    private String redirectUrl;


    public WAControllerFront(Context context)
    {
        this.context = context;
    }

    public static final String WA_OBSERVER_KEY_TAG_FRONT = "WA_OBSERVER_KEY_TAG_FRONT";

    public ArrayList<WAVoCluster> getTagFront()
    {
        // Returns the live list itself, not a copy. The null fallback only guards, since the field
        // is initialised and parse always assigns a new list.
        return tagFront == null ? new ArrayList<WAVoCluster>() : tagFront;
    }

    public int getTagId()
    {
        return tagId;
    }

    public String getTagName()
    {
        return tagName;
    }


    public int getTagColor()
    {
        return tagColor;
    }

    public boolean getIsFront()
    {
        return isFront;
    }


    public boolean isEmpty()
    {
        // parse fills tagName through optString, which gives "" rather than null, so after any
        // successful parse this returns false.
        return tagName == null && !isFront;// on start we dont have a front yet
    }

    public boolean hasContent()
    {
        // The count includes the top padding row that parse always adds, so this is true after any
        // successful parse.
        return tagFront != null && tagFront.size() > 0;
    }

    public String getRedirectUrl()
    {
        return redirectUrl;
    }


    /**
     * A non-200 reply is sent to analytics and then passed to the parser as null, so the block is
     * still called exactly once, with success false.
     */
    public static void getLiveTickerById(final int tickerId, final Object customData, final WAControllerCompletionBlock block)
    {
        URL url = DDUtils.createUrlRelativeToApiUrl("/livetickers/get_liveticker.json?id=" + tickerId + "&compact=true");

        L.v("getLiveTickerById=%s", url.toString());

        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.GET);
        req.setCopletionBlock(new WAResultBlock2()
        {

            public void run()
            {
                if (request.statusCode == 200)
                {
                    parseLiveTickerResult(request.result, customData, block);
                }
                else
                {

                    WAGoogleAnalytics.trackError("WAControllerFront.getLiveTickerById=" + tickerId + " statusCode=" + request.statusCode);
                    // api error
                    parseLiveTickerResult(null, customData, block);
                }
            }
        });

        req.start();
    }


    /**
     * A null or unparsable result makes the JSONObject constructor throw. That is caught and ends
     * in a failure callback. Success needs status > 0, a data object and a string
     * data.Eventtype.class.
     */
    public static void parseLiveTickerResult(String result, Object customData, WAControllerCompletionBlock block)
    {
        JSONObject jsonResult = null;
        try
        {
            jsonResult = new JSONObject(result);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (jsonResult == null)
        {
            handleBlock(null, customData, block);
        }
        else
        {
            // A missing status counts as 0 and is treated as failure.
            int status = jsonResult.optInt("status", 0);
            if (status > 0)
            {
                JSONObject data = jsonResult.optJSONObject("data");
                if (data == null)
                {
                    handleBlock(null, customData, block);
                }
                else
                {
                    try
                    {
                        // tickers without an event type class are rejected
                        JSONObject eveentType = data.getJSONObject("Eventtype");
                        String classType = eveentType.getString("class");
                    }
                    catch (JSONException e)
                    {
                        handleBlock(null, customData, block);
                        return;
                    }
                    // Reached only when the Eventtype check above did not throw.
                    WAVoTicker liveTicker = WAVoTicker.jsonToVo(data);
                    handleBlock(liveTicker, customData, block);
                }
            }
            else
            {
                handleBlock(null, customData, block);
            }
        }

    }

    /**
     * success is true exactly when result is non-null. The block's fields are set before it is
     * posted to the UI thread. With a null block the result is dropped.
     */
    private static void handleBlock(Object result, Object customData, WAControllerCompletionBlock block)
    {
        if (block != null)
        {
            block.success = result != null;
            block.customData = customData;
            block.result = result;
            DDUtils.runOnUiThread(block);
        }
    }


    /**
     * Read by WAFrontReloadBlock to decide whether to show the no-connection alert.
     */
    public void setIsOfflineScreenOpen(boolean open)
    {
        this._isOfflineScreenOpen = open;
    }

    /**
     * Loads the front of the given tag; the development test tag is read from local assets
     */
    public void syncTagByTagName(Activity activity, String tagName, boolean userInduced)
    {
        // An empty name returns at once, with no observer notification.
        if (!DDUtils.hasContent(tagName))
        {
            return;
        }
        if (userInduced)
        {
            allowWemfTrack = false;
        }
        String nameForWebservice;
        try
        {
            // UTF-8 is a charset every Java platform must support, so the catch branch is not
            // expected to run.
            nameForWebservice = URLEncoder.encode(tagName, "utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return;
        }

        // The development tag "Panorama" is parsed from the asset synchronously on the calling
        // thread. It ignores isLoading, and this.tagName is set only by parse from the JSON.
        if (RemoteEnvironment.TYPE == RemoteEnvironment.Type.DEVELOPMENT && tagName != null && tagName.equals("Panorama"))
        {
            String result = DDUtils.readAssetFile(activity, "test_front.json");

            parse(result, activity, userInduced);
        }
        else
        {
            // load from network
            if (isLoading)
            {
                // A request made while another is loading is dropped silently. The caller then
                // relies on the running load's notification.
                return;
            }
            isLoading = true;
            // The name is stored before the request, so reload retries it even if the load fails.
            // tagId keeps its old value, though: if tag 5 was loaded and then name "X" failed,
            // reload requests id 5.
            this.tagName = tagName;

            WAResultBlock2 resultBlock = new WAFrontReloadBlock(activity, userInduced, "syncTagByTagName=" + tagName);
            URL url = DDUtils.createUrlRelativeToApiUrl("/tags/layout.json?name=" + nameForWebservice);

            L.v("syncTagByTagName=%s", url.toString());

            AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.GET);
            req.setCopletionBlock(resultBlock);
            req.start();
        }

    }

    /**
     * tagId is not validated; 0 or a negative value is still sent as the tag parameter.
     */
    public void syncTagByTagId(Activity activity, final int tagId, boolean userInduced)
    {
        L.v("syncTagByTagId=%s", tagId);
        if (userInduced)
        {
            allowWemfTrack = false;
        }
        if (isLoading)
        {
            return;
        }
        isLoading = true;
        this.tagId = tagId;

        WAResultBlock2 resultBlock = new WAFrontReloadBlock(activity, userInduced, "syncTagByTagId=" + tagId);
        URL url = DDUtils.createUrlRelativeToApiUrl("/tags/layout.json?tag=" + tagId);

        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.GET);
        req.setCopletionBlock(resultBlock);
        req.start();
    }

    /**
     * Preference order: a positive tagId, then a non-empty tagName, then the default front. At
     * startup tagId is 0 and tagName is null, so syncFrontTag runs.
     */
    public void reload(Activity activity, boolean userInduced)
    {
        if (userInduced)
        {
            allowWemfTrack = false;
        }
        if (tagId > 0)
        {
            syncTagByTagId(activity, tagId, userInduced);
        }
        else if (DDUtils.hasContent(tagName))
        {
            syncTagByTagName(activity, tagName, userInduced);
        }
        else
        {
            this.syncFrontTag(activity, userInduced);
        }
    }

    public void syncFrontTag(Activity activity, boolean userInduced)
    {
        if (userInduced)
        {
            // user swiped to waRefreshControl -> do not wemf track
            this.allowWemfTrack = false;

            // Runs before the isLoading check, so the launch event is recorded even when the
            // request itself is dropped.
            WAVersionStartupCheck.appLaunchedEvent(activity);
        }

        if (isLoading)
        {
            return;
        }
        isLoading = true;

        // With no query parameter the server picks the front; parse then sets isFront from
        // is_default.
        URL url = DDUtils.createUrlRelativeToApiUrl("/tags/layout.json");
        AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.GET);
        WAResultBlock2 resultBlock = new WAFrontReloadBlock(activity, userInduced, "syncFrontTag");
        req.setCopletionBlock(resultBlock);
        req.start();
    }

    /**
     * Shared completion block of the three network syncs. It carries the activity and the
     * user-induced flag into parse, and method is used only to label analytics errors.
     */
    private class WAFrontReloadBlock extends WAResultBlock2
    {
        private Activity activity;
        private boolean userInduced;
        private String method;

        public WAFrontReloadBlock(Activity activity, boolean userInduced, String method)
        {
            super();
            this.activity = activity;
            this.userInduced = userInduced;
            // A null label becomes "" so the error string never contains "null".
            this.method=method==null?"":method;
        }

        public void run()
        {
            if (request.statusCode == 200)
            {
                WAControllerFront.this.parse(request.result, activity, userInduced);
            }
            else
            {
                // Observers are notified on failure too, so they can end a refresh. tagFront is
                // left unchanged and the old rows stay visible.
                WAControllerFront.this.notify(WA_OBSERVER_KEY_TAG_FRONT);
                // api error
                if (request.statusCode == AMServiceRequest2.WA_STATUS_NO_INTERNET_CONNECTION && !_isOfflineScreenOpen)
                {
                    // If there is no connection but the offline screen is open, control falls to
                    // the next branch, so an error dialog can still appear when content exists.
                    DDUtils.makeAlert(activity, Translate.translate("not_connected_to_internet"));
                }
                else if (WAControllerFront.this.hasContent())
                {
                    DDUtils.handleError(activity, 0, request.reasonPhrase);
                }
                WAGoogleAnalytics.trackError("WAControllerFront."+method+" statusCode=" + request.statusCode);
            }

            // Cleared only after parse or the error handling has run, so a new request cannot
            // start while this result is being applied.
            isLoading = false;
        }
    }

    /**
     * Each of the three failure exits notifies observers, shows an error, tracks it and returns
     * before any field is changed. Only a valid response with a clusters array updates state.
     */
    private void parse(String result, Activity activity, boolean userInduced)
    {
        JSONObject jsonResult = null;
        try
        {
            jsonResult = new JSONObject(result);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (jsonResult == null)
        {
            notify(WA_OBSERVER_KEY_TAG_FRONT);
            // api error
            DDUtils.handleError(activity, 0, null);
            WAGoogleAnalytics.trackError("WAControllerFront.parse resultEmptyOrjsonParsingError");
            return;
        }

        // A missing error key counts as 0, meaning no error.
        int error = jsonResult.optInt("error", 0);
        if (error != 0)
        {
            notify(WA_OBSERVER_KEY_TAG_FRONT);
            // api error
            String message = jsonResult.optString("message");
            DDUtils.handleError(activity, 0, message);
            WAGoogleAnalytics.trackError("WAControllerFront.parse apiError=" + error);

            return;
        }


        // lets parse the clusters
        JSONArray clusters = jsonResult.optJSONArray("clusters");
        if (clusters == null)
        {
            notify(WA_OBSERVER_KEY_TAG_FRONT);
            // api error
            DDUtils.handleError(activity, 0, null);
            WAGoogleAnalytics.trackError("WAControllerFront.parse noClustersDefined");
            return;
        }

        // Missing keys give tag id 0 and an empty name. A response for the default front may
        // therefore reset tagId so that reload falls back to the name or the default.
        tagId = jsonResult.optInt("tag_id");
        tagName = jsonResult.optString("name");
        isFront = jsonResult.optBoolean("is_default", false);
        // font_color is read as a hex colour, with white as the fallback.
        tagColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonResult, "font_color"),1,Color.WHITE);

        // Release info is stored, and the update alert checked, on every successful parse, not
        // only at launch.
        WAVersionStartupCheck startupCheck = new WAVersionStartupCheck(DDUtils.getSharedPreferences(activity),activity);
        startupCheck.storeReleaseInfo(jsonResult.optJSONObject("app_info"));
        startupCheck.showUpdateAlertIfNecessary();

        URL rUrl = DDUtils.createUrlRelativeToBaseUrl(DDUtils.getStringParam(jsonResult, "redirect_url"));
        redirectUrl = rUrl == null ? null : rUrl.toString();
        // A response carrying a redirect suppresses tracking for this parse, as if it were not
        // user induced.
        if (DDUtils.hasContent(redirectUrl))
        {
            // redirect
            userInduced = false;

        }
        ArrayList<WAVoCluster> arr = new ArrayList<WAVoCluster>();
        // Threaded through ParseCell calls in normal clusters; each call returns the updated value
        // through getHeaderId.
        int logoContainerIndex = 0;
        // ParseCell can advance currentSection as cells are read. Later rows then point at the new
        // section, while introSection is attached only to the padding row.
        WAVoFrontSection currentSection = WAVoFrontSection.emptySection();
        WAVoFrontSection introSection = WAVoFrontSection.emptySection();

        // add top padding cell
        int paddingTop = 0;
        // A fixed-height single-cell row placed first in every front. With paddingTop at 0 it
        // takes no space but still carries introSection.
        WAVoCluster topPaddingCluster = new WAVoCluster();
        topPaddingCluster.section = currentSection;
        topPaddingCluster.data = new ArrayList<>();
        topPaddingCluster.clusterSize = WAVoCluster.WAClusterSize.WAClusterSize_1Cell;
        topPaddingCluster.clusterMask = 1;
        topPaddingCluster.clusterType = WAVoCluster.WAClusterType.WAClusterType_Default;
        topPaddingCluster.specialType = WAVoCluster.WA_1erClusterSize.WA_1erClusterSize_FixedHeight;
        topPaddingCluster.heightSmartPhone = paddingTop;
        topPaddingCluster.heightTablet = paddingTop;
        topPaddingCluster.heightDesktop = paddingTop;
        topPaddingCluster.backgroundColor = Color.WHITE;
        topPaddingCluster.data.add(introSection);
        arr.add(topPaddingCluster);

        // we add the breaking news..
        JSONObject breakingNewsAsJson = jsonResult.optJSONObject("breakingnews");
        // May receive null when the key is absent; a null result adds no row.
        WAVoElementBreakingNews voBreakingNews = WAVoElementBreakingNews.jsonToVo(breakingNewsAsJson);
        if (voBreakingNews != null)
        {
            WAVoCluster vo = new WAVoCluster();
            vo.section = currentSection;
            vo.data = new ArrayList<>();
            vo.clusterSize = WAVoCluster.WAClusterSize.WAClusterSize_1Cell;
            vo.clusterMask = 1;
            vo.clusterType = WAVoCluster.WAClusterType.WAClusterType_Default;
            vo.specialType = WAVoCluster.WA_1erClusterSize.WA_1erClusterSize_IntrinsicHeight;
            vo.backgroundColor = Color.WHITE;
            vo.data.add(voBreakingNews);
            arr.add(vo);

        }

        // we add the header html
        String headerHtml = jsonResult.optString("header");

        // optString gives "" for a missing key, so hasContent skips the row.
        if (DDUtils.hasContent(headerHtml))
        {
            WAVoCluster vo = new WAVoCluster();
            vo.section = currentSection;
            vo.data = new ArrayList<>();
            vo.clusterSize = WAVoCluster.WAClusterSize.WAClusterSize_1Cell;
            vo.clusterMask = 1;
            vo.clusterType = WAVoCluster.WAClusterType.WAClusterType_Default;
            vo.backgroundColor = Color.WHITE;

            // we initialize the webview with the custom material
            WAVoElementWebView voElementWebView = new WAVoElementWebView();
            voElementWebView.html = headerHtml;

            vo.data.add(voElementWebView);

            arr.add(vo);
        }

        for (int clusterId = 0; clusterId < clusters.length(); clusterId++)
        {
            JSONObject voClusterAsJson = clusters.optJSONObject(clusterId);
            // A cluster that fails to convert, or that has no data array, is skipped entirely.
            WAVoCluster voCluster = WAVoCluster.jsonToVo(voClusterAsJson, currentSection);
            if (voCluster == null)
            {
                continue;
            }
            JSONArray voCellsAsJson = voClusterAsJson.optJSONArray("data");
            if (voCellsAsJson == null)
            {
                continue;
            }
            // Each stack on a phone becomes one square row (aspect ratio 1) holding a
            // WAVoElementStack. On tablets, stacks take the slider branch instead.
            if (voCluster.isStack && !DDUtils.isPad())
            {
                // we support stacks for smartphone
                WAVoElementStack stackVo = new WAVoElementStack();
                // logoContainerIndex is passed by value here and not read back, so stacks and
                // sliders do not advance it for later clusters.
                parseCellsIntoVoWithSectionArray(activity, voCluster, voCellsAsJson, stackVo, logoContainerIndex);
                if (stackVo.countIndices() > 0)
                {
                    // prevent empty stacks
                    WAVoCluster vo = new WAVoCluster();
                    vo.section = currentSection;
                    vo.data = new ArrayList<>();
                    vo.clusterSize = WAVoCluster.WAClusterSize.WAClusterSize_1Cell;
                    vo.clusterMask = 1;
                    vo.clusterType = WAVoCluster.WAClusterType.WAClusterType_Default;
                    vo.specialType = WAVoCluster.WA_1erClusterSize.WA_1erClusterSize_AspectRatio;
                    vo.aspectRatio = DDUtils.isPad() ? 1 : 1;
                    vo.backgroundColor = Color.WHITE;
                    vo.data.add(stackVo);
                    arr.add(vo);
                }
            }
            else if (voCluster.isSlider || (voCluster.isStack && DDUtils.isPad()))
            {
                // sliders on both smartphones and tablets, stacks on tablets are shown as sliders
                WAVoElementTeaserSlider stackVo = new WAVoElementTeaserSlider();
                // Every slider row gets a fixed height of 300 on phone, tablet and desktop alike.
                parseCellsIntoVoWithSectionArray(activity, voCluster, voCellsAsJson, stackVo, logoContainerIndex);
                if (stackVo.countIndices() > 0)
                {
                    // prevent empty sliders
                    WAVoCluster vo = new WAVoCluster();
                    vo.section = currentSection;
                    vo.data = new ArrayList<>();
                    vo.clusterSize = WAVoCluster.WAClusterSize.WAClusterSize_1Cell;
                    vo.clusterMask = 1;
                    vo.clusterType = WAVoCluster.WAClusterType.WAClusterType_Default;
                    vo.specialType = WAVoCluster.WA_1erClusterSize.WA_1erClusterSize_FixedHeight;
                    vo.heightTablet = 300;
                    vo.heightDesktop = 300;
                    vo.heightSmartPhone = 300;
                    vo.backgroundColor = Color.WHITE;
                    vo.data.add(stackVo);
                    arr.add(vo);
                }
            }
            else
            {
                // Parse cells
                int i = 0;
                boolean abort = false;
                boolean isStickySpacer = false;
                for (int cellId = 0; cellId < voCellsAsJson.length() && !abort; cellId++)
                {
                    JSONObject jsonObject = voCellsAsJson.optJSONObject(cellId);
                    String type = jsonObject.optString("type");
                    // A breaker cell first adds a spacer row to arr, before the cluster row
                    // itself, so the gap appears above the cluster. The cell is still passed to
                    // ParseCell afterwards.
                    if ("breaker".equals(type)){
                        WAVoCluster cluster = new WAVoCluster();
                        cluster.section = currentSection;
                        cluster.data = new ArrayList<>();

                        WAVoElementSpacer spacer = new WAVoElementSpacer();
                        cluster.data.add(spacer);

                        cluster.clusterSize = WAVoCluster.WAClusterSize.WAClusterSize_1Cell;
                        cluster.clusterMask = 1;
                        cluster.clusterType = WAVoCluster.WAClusterType.WAClusterType_Default;
                        cluster.specialType = WAVoCluster.WA_1erClusterSize.WA_1erClusterSize_FixedHeight;
                        // Gap heights: 41 on tablet and desktop, 34 on phone.
                        cluster.heightTablet = 41;
                        cluster.heightDesktop = 41;
                        cluster.heightSmartPhone = 34;
                        cluster.backgroundColor = Color.WHITE;
                        arr.add(cluster);
                    }

                    // ParseCell gets the running abort flag, cell index and section. Its results
                    // are copied back right after invoke. Once abort is true, the loop stops after
                    // this cell.
                    ParseCell parseCell = new ParseCell(activity, logoContainerIndex, currentSection,voCluster,i,abort,voCellsAsJson.optJSONObject(cellId));
                    Object oVo = parseCell.invoke();
                    logoContainerIndex = parseCell.getHeaderId();
                    abort = parseCell.isAbort();
                    currentSection = parseCell.getSection();
                    // Overwritten for each cell, so only the last parsed cell decides whether the
                    // sticky gap is added.
                    isStickySpacer = parseCell.isStickySpacer();
                    if (oVo == null)
                    {
                        i++;
                        continue;
                    }

                    voCluster.data.add(oVo);
                    i++;
                }

                // The cluster is not in arr yet, so the extra bottom gap goes to the row before
                // it, which can be a breaker spacer just added.
                if (arr.size() > 0 && isStickySpacer){
                    WAVoCluster lastCluster = arr.get(arr.size() - 1);
                    lastCluster.paddingBottom += WASettings.WA_FRONT_GAP_PX();
                }


                // A cluster of undefined size is dropped, but spacer rows and section changes made
                // while parsing its cells remain.
                if (voCluster.clusterSize != WAVoCluster.WAClusterSize.WAClusterSize_Undefined)
                {
                    arr.add(voCluster);
                }
            }

        }

        // The list is swapped in only after it is fully built, so observers never see a half-built
        // front.
        tagFront = arr;

        notify(WA_OBSERVER_KEY_TAG_FRONT);

        // Tracking runs after the notification is posted, with the tag fields just parsed.
        if (userInduced)
        {
            this.trackingAll();
        }
    }

    /**
     * Fills a stack or slider from the cluster's cells. Each cell is parsed against a shared
     * pseudo cluster, with index 0 and no section. Teasers are added directly, flippers are
     * unwrapped to their teaser with isFlipper cleared, and any other type is dropped.
     */
    private void parseCellsIntoVoWithSectionArray(Activity activity, WAVoCluster voCluster, JSONArray clusterData,
                                                  WACellsInVo stackVo, int headerId)
    {
        List<Integer> tagIds = voCluster.tagIds;
        // This changes voCluster's own tagIds list, since the same reference is passed on.
        // Integer.valueOf makes remove take an element, not an index, and only the first match is
        // removed.
        tagIds.remove(Integer.valueOf(tagId));  // just in case the stack or slider has a link to its own tag
        stackVo.setTagIds(tagIds);

        WAVoCluster pseudoCluster = WAVoCluster.createSpacialClusterforSliderAndStack();

        boolean abort = false;
        for (int i = 0; i < clusterData.length() && !abort; i++)
        {
            ParseCell parseCell = new ParseCell(activity, headerId, null, pseudoCluster, 0, abort, clusterData.optJSONObject(i));
            Object oVo = parseCell.invoke();
            // headerId is a local parameter, so its updated value stays within this call.
            headerId = parseCell.getHeaderId();
            abort = parseCell.isAbort();
            if (oVo == null)
            {
                continue;
            }
            else if (oVo instanceof WAVoElementTeaser)
            {
                stackVo.addTeaserVo((WAVoElementTeaser) oVo);
            }
            else if (oVo instanceof WAVoElementFlipper)
            {
                WAVoElementTeaser teaser = ((WAVoElementFlipper)oVo).teaser;
                teaser.isFlipper = false;
                stackVo.addTeaserVo(teaser);
            }
        }

    }

    /**
     * Sends one page view to each of three trackers; parse calls it only for user-induced loads
     * without a redirect.
     */
    public void trackingAll()
    {
        WATrackerWEMF.trackWemf();
        trackGoogleAnalytics();
        trackSplunk();
    }

    private void trackGoogleAnalytics(){
        if (isFront){
            // The default front is tracked as "Front"; any other tag as "Front " plus its name,
            // for example "Front Sport".
            WAGoogleAnalytics.trackView("Front");
        }
        else{
            WAGoogleAnalytics.trackView("Front "+tagName);
        }
    }

    private void trackSplunk()
    {
        // Builds a nested map, {tag: {id, name}}, sent as the "front.view" event.
        HashMap<String, Object> properties =new HashMap<String,Object>();
        HashMap<String,Object> tagProperties = new HashMap<String, Object>();
        tagProperties.put("id",tagId);
        tagProperties.put("name",tagName);
        properties.put("tag",tagProperties);

        Collector.getSharedCollector().collect("front.view", properties);
    }



    /**
     * setChanged must be called in the same run before notifyObservers, or Observable sends
     * nothing. Posting the runnable makes observers run on the UI thread, whatever thread parse
     * ran on.
     */
    private void notify(final Object data)
    {

        Runnable runnable = new Runnable()
        {

            public void run()
            {
                setChanged();
                notifyObservers(data);
            }
        };
        DDUtils.runOnUiThread(runnable);
    }
}
