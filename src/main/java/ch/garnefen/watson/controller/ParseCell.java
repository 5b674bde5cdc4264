/*
 * Turns one JSON element of a front cluster into a value object chosen by its "type". While doing
 * so, it adjusts the shared WAVoCluster's size, mask, heights and special type to fit what it
 * found. A caller builds an instance with the current header id, section and abort flag, calls
 * invoke, then reads those values back through the getters. This readback matters because a sticky
 * breaker replaces the section, increments the header id and sets abort. invoke returns null for a
 * null dict, for unknown types and for sticky breakers.
 */
package ch.garnefen.watson.controller;

import android.content.Context;

import ch.garnefen.watson.model.vo.WAVoCluster;
import ch.garnefen.watson.model.vo.WAVoElementAboTeaser;
import ch.garnefen.watson.model.vo.WAVoElementAdition;
import ch.garnefen.watson.model.vo.WAVoElementAuthorTeaser;
import ch.garnefen.watson.model.vo.WAVoElementDoubleClick;
import ch.garnefen.watson.model.vo.WAVoElementFlipper;
import ch.garnefen.watson.model.vo.WAVoElementGallery;
import ch.garnefen.watson.model.vo.WAVoElementHeadline;
import ch.garnefen.watson.model.vo.WAVoElementMostReadBox;
import ch.garnefen.watson.model.vo.WAVoElementMultiTeaser;
import ch.garnefen.watson.model.vo.WAVoElementMultiTeaserStory;
import ch.garnefen.watson.model.vo.WAVoElementPoll;
import ch.garnefen.watson.model.vo.WAVoElementPollAnswer;
import ch.garnefen.watson.model.vo.WAVoElementSimpleTeaser;
import ch.garnefen.watson.model.vo.WAVoElementTagTeaser;
import ch.garnefen.watson.model.vo.WAVoElementTeaser;
import ch.garnefen.watson.model.vo.WAVoElementWebView;
import ch.garnefen.watson.model.vo.WAVoFrontSection;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.sub.WASectionHeaderView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseCell {
    /**
     * headerId, section and abort are inputs that invoke may change; callers read the updated
     * values through the getters.
     */
    private int headerId;
    private WAVoFrontSection section;
    private WAVoCluster voCluster;
    private int position;
    private boolean abort;
    /**
     * Set only when invoke meets a sticky breaker.
     */
    private boolean _isStickySpacer = false;
    private JSONObject dict;
    /**
     * Used only to measure section header heights for non-sticky breakers.
     */
    private Context _context;

    public ParseCell(Context context, int headerId, WAVoFrontSection section, WAVoCluster voCluster, int position, boolean abort, JSONObject dict){
        this.headerId = headerId;
        this.section = section;
        this.voCluster = voCluster;
        this.position = position;
        this.abort = abort;
        this.dict = dict;
        this._context = context;
    }

    public boolean isStickySpacer() {
        return _isStickySpacer;
    }

    public int getHeaderId () {
        return headerId;
    }

    public WAVoFrontSection getSection() {
        return section;
    }

    public boolean isAbort() {
        return abort;
    }

    /**
     * Each call can change voCluster in place, so running it twice for one element can shrink the
     * cluster twice in the default branch.
     */
    public Object invoke() {

        if (dict == null) {
            return null;
        }

        // optString returns an empty string for a missing key, so an element without a type
        // reaches the default branch.
        String elementType = dict.optString("type");

        if (elementType == null) {
            return null;
        }
        JSONArray jsonArray;
        switch (elementType) {
            case "story":
                // The cluster kind decides which story object is built: headlines first, then
                // simple teaser, and otherwise a full teaser.
                if (voCluster.isHeadlinesCluster()) {
                    return WAVoElementHeadline.jsonToVo(dict, position, voCluster);
                }
                else if (voCluster.isSimpleTeaserCluster()) {
                    return WAVoElementSimpleTeaser.jsonToVo(dict, position, voCluster);
                }
                else {
                    WAVoElementTeaser teaser = WAVoElementTeaser.jsonToVo(dict, position, voCluster);

                    // A flipper wraps the teaser parsed from the same dict and is returned in its
                    // place.
                    if (teaser.isFlipper) {
                        WAVoElementFlipper flipper = WAVoElementFlipper.jsonToVo(dict);
                        flipper.teaser = teaser;
                        return flipper;
                    }
                    // Large teasers in theme clusters show the lead color as a background and
                    // switch the lead text to white. The order matters because leadColor is
                    // overwritten second.
                    if (voCluster.isThemeCluster() && teaser.isThemeClusterBig()){
                        teaser.leadBackgroundColor = teaser.leadColor;
                        teaser.leadColor = android.graphics.Color.WHITE;
                    }
                    return teaser;
                }
            case "slideshow":
                return WAVoElementGallery.jsonToVo(dict);
            case "webview":
                return WAVoElementWebView.jsonToVo(dict);
            // Fillers are parsed exactly like webviews.
            case "filler":
                return WAVoElementWebView.jsonToVo(dict);
            case "advertisement_dfp":
                // A single-cell cluster that holds an ad sizes to its content instead of using a
                // fixed height; larger clusters are left as they are.
                if (voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_1Cell){
                    voCluster.specialType = WAVoCluster.WA_1erClusterSize.WA_1erClusterSize_IntrinsicHeight;
                }
                return WAVoElementDoubleClick.jsonToVo(dict);
            case "advertisement_sdk":
                if (voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_1Cell) {
                    voCluster.specialType = WAVoCluster.WA_1erClusterSize.WA_1erClusterSize_IntrinsicHeight;
                }
                return WAVoElementAdition.jsonToVo(dict);
            case "advertisement":
                WAVoElementWebView vo = WAVoElementWebView.jsonToVo(dict);
                // Take the ad's dimensions only if the cluster has none yet
                if (voCluster.heightSmartPhone <= 0 && voCluster.heightTablet <= 0 && voCluster.heightDesktop <= 0 && voCluster.aspectRatio <= 0) {

                    // Absent keys give 0, and aspect_ratio falls back to 0, so an ad without size
                    // data leaves the cluster unsized.
                    voCluster.heightSmartPhone = dict.optInt("height_smartphone");
                    voCluster.heightTablet = dict.optInt("height_tablet");
                    voCluster.heightDesktop = dict.optInt("height_desktop");
                    voCluster.aspectRatio = (float) dict.optDouble("aspect_ratio", 0);
                    // the cell sizes by specialType
                    voCluster.setSpecialTypeBySize();
                }
                return vo;

            case "poll":
                WAVoElementPoll poll = WAVoElementPoll.jsonToVo(dict);
                // The list is always non-null and is empty when "answers" is missing. Entries that
                // are not objects are skipped, and the order of the rest is kept.
                poll.answers = new ArrayList<>();
                jsonArray = dict.optJSONArray("answers");
                if (jsonArray != null) {
                    for (int i=0; i< jsonArray.length(); i++) {
                        JSONObject answerJson = jsonArray.optJSONObject(i);
                        if (answerJson == null) continue;
                        WAVoElementPollAnswer voElementPollAnswer = WAVoElementPollAnswer.jsonToVo(answerJson);
                        poll.answers.add(voElementPollAnswer);
                    }
                }
                return poll;

            case "subscription_teaser":
                return WAVoElementAboTeaser.jsonToVo(dict);
            case "tag_teaser":
                return WAVoElementTagTeaser.jsonToVo(dict);
            case "multi_teaser":
                WAVoElementMultiTeaser multiTeaser = WAVoElementMultiTeaser.jsonToVo(dict);
                multiTeaser.stories = new ArrayList<>();
                jsonArray = dict.optJSONArray("stories");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.optJSONObject(i);
                        if (json == null) continue;

                        WAVoElementMultiTeaserStory multiTeaserStory = WAVoElementMultiTeaserStory.jsonToVo(json);
                        // Each story inherits the parent's text color, so the parent must be
                        // parsed before its stories.
                        multiTeaserStory.textColor = multiTeaser.textColor;

                        multiTeaser.stories.add(multiTeaserStory);
                    }
                }
                return multiTeaser;
            case "author_teaser":
                return WAVoElementAuthorTeaser.jsonToVo(dict);
            case "most_popular_combined":
                if (voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_1Cell) {
                    voCluster.specialType = WAVoCluster.WA_1erClusterSize.WA_1erClusterSize_IntrinsicHeight;
                }
                return WAVoElementMostReadBox.jsonToVo(dict);
            case "breaker":
                WAVoFrontSection newSection = WAVoFrontSection.jsonToVo(dict);
                // A sticky breaker starts a new section instead of producing a cell.
                if (newSection.sticky) {
                    // Section is sticky!
                    _isStickySpacer = true;
                    section = newSection;
                    // Pre-increment gives the new section the next id: for example, 3 becomes 4
                    // for both headerId and section.headerId.
                    section.headerId = ++headerId;
                    // Marks the cluster as having no size.
                    voCluster.clusterSize = WAVoCluster.WAClusterSize.WAClusterSize_Undefined;
                    abort = true;
                }else {
                    // In a one-cell cluster, the breaker's height is fixed from the header view's
                    // preferred pixel height for each display mode, converted to dp.
                    if (voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_1Cell) {
                        voCluster.heightSmartPhone = DDUtils.pxToDpRounded(WASectionHeaderView.preferredHeightForDisplayMode(_context, newSection, DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE));
                        voCluster.heightTablet = DDUtils.pxToDpRounded(WASectionHeaderView.preferredHeightForDisplayMode(_context, newSection, DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_TABLET));
                        voCluster.heightDesktop = DDUtils.pxToDpRounded(WASectionHeaderView.preferredHeightForDisplayMode(_context, newSection, DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_DESKTOP));
                        voCluster.specialType=WAVoCluster.WA_1erClusterSize.WA_1erClusterSize_FixedHeight;
                    }
                    // Bottom padding is cleared for every cluster size, not only for one-cell
                    // clusters.
                    voCluster.paddingBottom = 0;
                    return newSection;
                }
                // Leads to the final return null, so the caller gets no object and must read the
                // new section, header id and abort flag through the getters.
                break;
            default:
                // Unknown element: shrink the cluster to account for the skipped cell
                if (voCluster.clusterType == WAVoCluster.WAClusterType.WAClusterType_Default) {
                    // Steps clusterSize back to the previous enum constant unless it is already
                    // the first, e.g. ordinal 3 becomes ordinal 2.
                    if (voCluster.clusterSize.ordinal() > 0) {
                        voCluster.clusterSize = WAVoCluster.WAClusterSize.values()[voCluster.clusterSize.ordinal() - 1];
                    }
                    voCluster.clusterMask = 1;
                }else if (voCluster.clusterType == WAVoCluster.WAClusterType.WAClusterType_Theme) {
                    // An unknown first element in a theme cluster makes its size undefined.
                    if (position == 0) {
                        voCluster.clusterSize = WAVoCluster.WAClusterSize.WAClusterSize_Undefined;
                    } else {
                        if (voCluster.clusterSize.ordinal() > 0) {
                            voCluster.clusterSize = WAVoCluster.WAClusterSize.values()[voCluster.clusterSize.ordinal() - 1];
                        }

                        // After the step down, the mask follows the new size, and a single
                        // remaining cell turns the cluster into a default one.
                        if (voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_1Cell) {
                            voCluster.clusterType = WAVoCluster.WAClusterType.WAClusterType_Default;
                            voCluster.clusterMask = 1;
                        } else if (voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_2Cells) {
                            voCluster.clusterMask = 4;
                        } else if (voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_3Cells) {
                            voCluster.clusterMask = 5;
                        } else if (voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_4Cells) {
                            voCluster.clusterMask = 4;
                        } else if (voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_5Cells) {
                            voCluster.clusterMask = 4;
                        }
                    }
                }
                else if (voCluster.clusterType == WAVoCluster.WAClusterType.WAClusterType_WBridge) {
                    // WBridge, headline and simple-teaser clusters are not shrunk one step; their
                    // size becomes undefined instead.
                    voCluster.clusterSize = WAVoCluster.WAClusterSize.WAClusterSize_Undefined;
                }
                else if (voCluster.clusterType == WAVoCluster.WAClusterType.WAClusterType_Headlines) {
                    voCluster.clusterSize = WAVoCluster.WAClusterSize.WAClusterSize_Undefined;
                }
                else if(voCluster.clusterType == WAVoCluster.WAClusterType.WAClusterType_SimpleTeaser) {
                    voCluster.clusterSize = WAVoCluster.WAClusterSize.WAClusterSize_Undefined;
                }
            }
        // Reached by unknown types and by sticky breakers.
        return null;
    }
}
