/*
 * Turns one teaser entry of a JSON feed into a mutable view-model that a front page uses to decide
 * what to draw for a cell. The JSON constructor copies text, link and color values from the
 * object. It then looks up the teaser's cell at elementIndex in the cluster's mobile, tablet and
 * desktop layouts to pick font sizes and custom data for each device class. Last, it freezes four
 * private display flags from the cluster's type, size and mask. The front*IsVisible methods
 * combine those flags with content checks and the current display mode. The Parcelable methods
 * write and read a subset of the fields, in one fixed order that both sides must share.
 */
package ch.garnefen.watson.model.vo;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import ch.garnefen.watson.L;
import ch.garnefen.watson.util.DDUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and mutable; the JSON constructor fills them only when it gets a non-null
 * object, otherwise every field keeps its Java default.
 */
public class WAVoElementTeaser implements Parcelable {

    /**
     * Cluster whose type, size and mask drive every is*Cluster check; the JSON constructor sets it
     * to the given cluster or to a built default.
     */
    public WAVoCluster voCluster;
    /**
     * Position of this teaser inside its cluster; it indexes the subCells lists of each layout
     * size and tells the first theme-cluster cell apart from the others.
     */
    public int elementIndex;
    public String link;
    public String externalLink;
    public int story_id;
    public int liveTickerId;
    public String upperTitle;
    public int upperTitleColor;
    public int upperTitleLineColor;
    public int upperTitleBackgroundColor;
    public float upperTitleFontSizePhone;
    public float upperTitleFontSizeTablet;
    public float upperTitleFontSizeDesktop;
    public int upperTitleAlignment;
    public String title;
    public int     titleColor;
    public int     titleBackgroundColor;
    /**
     * Raw size key from the JSON: "font_s" and "font_m" select the S and M cell sizes, and any
     * other value, null included, selects L.
     */
    public String titleFontSize;
    public float  titleFontSizePhone;
    public float  titleFontSizeTablet;
    public float  titleFontSizeDesktop;
    public String titleFont;
    public String lead;
    public int leadColor;
    public int leadBackgroundColor;
    public String background;
    public String author;
    public String authorPhoto;
    public float authorFontSizePhone;
    public float authorFontSizeTablet;
    public float authorFontSizeDesktop;
    public boolean has_media_video;
    public String source;
    public String topCornerBadge;
    public List<WAVoBadge> badges;
    public int discussionId;
    public boolean isFlipper;
    public int comments_count = 0;

    public boolean framed;
    public String borderPng;
    public int borderColor;
    public String borderText;

    /**
     * Stays null when the JSON has no "social_shares" object or that object has no keys.
     */
    public HashMap<String, Integer> socialShares;
    public String teaserIconPath;
    public WAVoElementTeaserBubbles teaserIcons;
    public List<WAVoCommentHighlighted> highlightedComments;
    public WAVoTicker liveTickerVo;
    public int backgroundColor;

    public String shareImage;
    public String shareLink;
    public String shareText;

    public JSONObject customDataPhone;
    public JSONObject customDataTablet;
    public JSONObject customDataDesktop;

    /**
     * Computed once at the end of the JSON constructor; later changes to badges, authorPhoto,
     * liveTickerId or voCluster do not update them.
     */
    private boolean _frontDisplaysLiveTicker;
    private boolean _frontDisplaysBadge;
    private boolean _frontDisplaysBubbles;
    private boolean _frontDisplaysAuthorFoto;


    /**
     * @param _voCluster   Can be null; a default 1-cell cluster is used then
     */
    public WAVoElementTeaser(JSONObject jsonObject, int _elementIndex, WAVoCluster _voCluster) {
        // A null object skips all parsing, so every field including voCluster keeps its default;
        // jsonToVo returns null for that case instead.
        if (jsonObject != null) {
            // The substitute is a 1-cell, mask-1, default-type cluster, so isThemeCluster,
            // isSmall6erCluster and isTiny6erCluster are all false and the display flags depend
            // only on content.
            if(_voCluster == null) {
                _voCluster = new WAVoCluster();
                _voCluster.clusterSize = WAVoCluster.WAClusterSize.WAClusterSize_1Cell;
                _voCluster.clusterMask = 1;
                _voCluster.clusterType = WAVoCluster.WAClusterType.WAClusterType_Default;
                _voCluster.specialType = WAVoCluster.WA_1erClusterSize.WA_1erClusterSize_Default;
                _voCluster.backgroundColor = 0xffffffff;
            }

            this.elementIndex = _elementIndex;
            this.voCluster = _voCluster;

            // optInt yields 0 for a missing or non-numeric key, so 0 means no story or no live
            // ticker; the live-ticker flag below tests for a value above 0.
            story_id = jsonObject.optInt("story_id");
            liveTickerId = jsonObject.optInt("liveticker_id");
            link = DDUtils.getStringParam(jsonObject, "link");
            externalLink = DDUtils.getStringParam(jsonObject, "external_link");
            upperTitle = DDUtils.getStringParam(jsonObject, "upper_title");
            // Text colors pass 1.0 as the second argument, while background colors pass the
            // matching "*_transparent" double, which optDouble reports as NaN when that key is
            // absent.
            upperTitleColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "upper_title_text_color"), 1.0f, 0xff000000);
            upperTitleLineColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "upper_title_line_color"), 1.0f, 0x00000000);
            upperTitleBackgroundColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "upper_title_background_color"), (float) jsonObject.optDouble("upper_title_background_color_transparent"), 0xccffffff);
            String upperTitleAlignmentString = DDUtils.getStringParam(jsonObject, "upper_title_align");
            // Start alignment is the default; only the exact lowercase strings "center" and
            // "right" change it, so "left", "Center" or a missing key all stay Gravity.START.
            upperTitleAlignment = Gravity.START;
            if (upperTitleAlignmentString != null) {
                if (upperTitleAlignmentString.equals("center")) {
                    upperTitleAlignment = Gravity.CENTER;
                } else if (upperTitleAlignmentString.equals("right")) {
                    upperTitleAlignment = Gravity.END;
                }
            }
            title = DDUtils.getStringParam(jsonObject, "title");
            titleColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "title_text_color"), 1.0f, 0xff000000);
            titleBackgroundColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "title_background_color"), (float) jsonObject.optDouble("title_background_color_transparent"), 0xccffffff);
            titleFontSize = DDUtils.getStringParam(jsonObject, "title_font_size");  // font_s, font_m, font_l

            // The mobile layout must exist and hold more subCells than elementIndex; for example
            // index 2 with only 2 subCells takes the else branch and gets 16f for all three phone
            // sizes. voCluster and _voCluster are the same object here, assigned just above.
            if(voCluster.voClusterSizeMobile != null && voCluster.voClusterSizeMobile.subCells != null && _voCluster.voClusterSizeMobile.subCells.size() > _elementIndex) {
                WAVoClusterCell cellMobile = voCluster.voClusterSizeMobile.subCells.get(_elementIndex);
                // A null key is mapped to "" because switching on a null String throws a
                // NullPointerException; "" then falls to the default L size.
                switch (titleFontSize != null ? titleFontSize : "") {
                    case "font_s":
                        titleFontSizePhone = cellMobile.fontSizeS;
                        break;
                    case "font_m":
                        titleFontSizePhone = cellMobile.fontSizeM;
                        break;
                    default:
                        titleFontSizePhone = cellMobile.fontSizeL;
                        break;
                }
                authorFontSizePhone = cellMobile.fontSizeAuthor;
                upperTitleFontSizePhone = cellMobile.fontSizeUpperTitle;
                // customDataPhone is only assigned here, so it stays null when the mobile cell is
                // missing.
                customDataPhone = cellMobile.customData;
            } else {
                titleFontSizePhone = 16f;
                authorFontSizePhone = 16f;
                upperTitleFontSizePhone = 16f;
            }

            // Same lookup as for mobile, against the tablet layout; customDataTablet stays null on
            // the fallback path.
            if(voCluster.voClusterSizeTablet != null && voCluster.voClusterSizeTablet.subCells != null && _voCluster.voClusterSizeTablet.subCells.size() > _elementIndex) {
                WAVoClusterCell cellTablet = voCluster.voClusterSizeTablet.subCells.get(_elementIndex);
                switch (titleFontSize != null ? titleFontSize : "") {
                    case "font_s":
                        titleFontSizeTablet = cellTablet.fontSizeS;
                        break;
                    case "font_m":
                        titleFontSizeTablet = cellTablet.fontSizeM;
                        break;
                    default:
                        titleFontSizeTablet = cellTablet.fontSizeL;
                        break;
                }
                authorFontSizeTablet = cellTablet.fontSizeAuthor;
                upperTitleFontSizeTablet = cellTablet.fontSizeUpperTitle;
                customDataTablet = cellTablet.customData;
            } else {
                titleFontSizeTablet = 16f;
                authorFontSizeTablet = 16f;
                upperTitleFontSizeTablet = 16f;
            }

            // Same lookup against the desktop layout; customDataDesktop stays null on the fallback
            // path.
            if(voCluster.voClusterSizeDesktop != null && voCluster.voClusterSizeDesktop.subCells != null && _voCluster.voClusterSizeDesktop.subCells.size() > _elementIndex) {
                WAVoClusterCell cellDesktop = voCluster.voClusterSizeDesktop.subCells.get(_elementIndex);
                switch (titleFontSize != null ? titleFontSize : "") {
                    case "font_s":
                        titleFontSizeDesktop = cellDesktop.fontSizeS;
                        break;
                    case "font_m":
                        titleFontSizeDesktop = cellDesktop.fontSizeM;
                        break;
                    default:
                        titleFontSizeDesktop = cellDesktop.fontSizeL;
                        break;
                }
                authorFontSizeDesktop = cellDesktop.fontSizeAuthor;
                upperTitleFontSizeDesktop = cellDesktop.fontSizeUpperTitle;
                customDataDesktop = cellDesktop.customData;
            } else {
                titleFontSizeDesktop = 16f;
                authorFontSizeDesktop = 16f;
                upperTitleFontSizeDesktop = 16f;
            }

            titleFont = DDUtils.getStringParam(jsonObject, "title_font");
            lead = DDUtils.getStringParam(jsonObject, "lead");
            leadColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "lead_text_color"), 1.0f, 0xff000000);
            leadBackgroundColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "lead_background_color"), (float) jsonObject.optDouble("lead_background_color_transparent"), 0xccffffff);
            background = DDUtils.getStringParam(jsonObject, "background");
            backgroundColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "background_color"), 1.0f, 0xff999999);
            author = DDUtils.getStringParam(jsonObject, "author");
            authorPhoto = DDUtils.getStringParam(jsonObject, "author_photo");
            has_media_video = jsonObject.optBoolean("has_media_video");
            source = DDUtils.getStringParam(jsonObject, "source");
            topCornerBadge = DDUtils.getStringParam(jsonObject, "top_corner_badge");
            // getJSONArray throws JSONException when "badges" is missing or not an array; the
            // catch leaves an empty list, so badges is never null after this constructor.
            try {
                badges = parseBadges(jsonObject.getJSONArray("badges"));
            } catch (JSONException e) {
                e.printStackTrace();
                badges = new ArrayList<>();
            }
            comments_count = jsonObject.optInt("comments_count");
            shareImage = DDUtils.getStringParam(jsonObject, "share_image");
            shareLink = DDUtils.getStringParam(jsonObject, "share_link");
            shareText = DDUtils.getStringParam(jsonObject, "share_text");
            discussionId = jsonObject.optInt("discussion_id");
            isFlipper = jsonObject.optBoolean("is_flipper");
            framed = jsonObject.optBoolean("framed");
            borderPng = DDUtils.getStringParam(jsonObject, "border_png");
            borderColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(jsonObject, "border_color"), 1.0f, 0xff999999);
            borderText = DDUtils.getStringParam(jsonObject, "border_text");
            teaserIconPath = DDUtils.getStringParam(jsonObject, "teaser_icon_path");
            teaserIcons = new WAVoElementTeaserBubbles();
            teaserIcons.setEnabled(DDUtils.getBooleanValue(jsonObject, "teaser_icon_update"), WAVoElementTeaserBubbles.TeaserBubbleType.updateIcon);
            teaserIcons.setEnabled(DDUtils.getBooleanValue(jsonObject, "teaser_icon_live"), WAVoElementTeaserBubbles.TeaserBubbleType.liveIcon);

            // Social Shares HashMap
            JSONObject jsonObjectSocialShares = jsonObject.optJSONObject("social_shares");
            if(jsonObjectSocialShares != null) {
                Iterator<?> keys = jsonObjectSocialShares.keys();
                // The map is created lazily on the first key, so an empty "social_shares" object
                // leaves socialShares null, which getTotalSocialShares counts as 0.
                socialShares = null;
                while (keys.hasNext() ) {
                    if(socialShares == null) {
                        socialShares = new HashMap<>();
                    }
                    String key = (String)keys.next();
                    // optInt gives 0 for a non-numeric value; keys that DDUtils.hasContent rejects
                    // are skipped.
                    int val = jsonObjectSocialShares.optInt(key);
                    if(DDUtils.hasContent(key)) {
                        socialShares.put(key, val);
                    }
                }
            }
            // optJSONArray returns null for a missing or non-array key, and the parser then
            // returns an empty list, so frontHighlightedCommentsVisible can call size() safely.
            highlightedComments = parseHighlightedComments(jsonObject.optJSONArray("highlighted_comments"));

            // These run last because they read badges, authorPhoto, liveTickerId and the cluster
            // set above. The theme-cluster test excludes only elements after the first, so index 0
            // of a theme cluster can still show a ticker, badge, bubbles and author photo.
            _frontDisplaysLiveTicker = liveTickerId > 0 && !isThemeCluster() && !isSmall6erCluster() && !isTiny6erCluster();
            _frontDisplaysBadge = !isThemeCluster() && DDUtils.hasContent(badges) && !isSmall6erCluster() && !isTiny6erCluster();
            _frontDisplaysBubbles = !isThemeCluster() && !isSmall6erCluster() && !isTiny6erCluster();
            _frontDisplaysAuthorFoto = !isThemeCluster() && DDUtils.hasContent(authorPhoto) && !isSmall6erCluster() && !isTiny6erCluster();
        }
    }

    /**
     * Factory that returns null for a null object rather than building an empty teaser.
     */
    public static WAVoElementTeaser jsonToVo(JSONObject jsonObject, int _elementIndex, WAVoCluster _voCluster) {
        return jsonObject == null ? null : new WAVoElementTeaser(jsonObject, _elementIndex, _voCluster);
    }

    /**
     * Entries that are not JSON objects are logged and skipped, so the result can be shorter than
     * the array; a null array gives an empty list.
     */
    private List<WAVoCommentHighlighted> parseHighlightedComments(JSONArray jsonArray) {
        List<WAVoCommentHighlighted> parsedComments = new ArrayList<>();
        if (jsonArray != null) {
            for (int index = 0; index < jsonArray.length(); index++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(index);
                    parsedComments.add(WAVoCommentHighlighted.jsonToVo(jsonObject));
                } catch (JSONException e) {
                    L.e("Could not get JSON object belonging to a highlighted comment. Ignoring.");
                }
            }
        }
        return parsedComments;
    }

    /**
     * The caller must pass a non-null array; the only call passes the result of getJSONArray. Each
     * entry read by get(index) is cast to JSONObject, and a JSONException for an entry only prints
     * a trace and skips it.
     */
    private List<WAVoBadge> parseBadges(JSONArray jsonArray) {
        List<WAVoBadge> badges = new ArrayList<>();

        for (int index = 0; index < jsonArray.length(); index++) {
            try {
                JSONObject jsonObject = (JSONObject)jsonArray.get(index);
                badges.add(WAVoBadge.jsonToVo(jsonObject));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return badges;
    }

    /**
     * Compares the color ints as converted in the constructor, not the raw JSON strings.
     */
    public boolean upperTittleHasHisOwnBackgroundColor() {
        return leadBackgroundColor != upperTitleBackgroundColor;
    }
    /**
     * Gives "0" when the JSON had no count.
     */
    public String getCommentsCount() {
        return String.valueOf(comments_count);
    }

    /**
     * True for every element of a theme cluster except the first; index 0 is covered by
     * isThemeClusterBig instead, and index 1 is also isThemeClusterWithArrow.
     */
    public boolean isThemeCluster() {
        return voCluster.clusterType == WAVoCluster.WAClusterType.WAClusterType_Theme && elementIndex > 0;
    }

    /**
     * Sums all share counts, so {"a":3,"b":4} gives 7; a null map gives 0.
     */
    public int getTotalSocialShares() {
        int totalShares = 0;
        if(socialShares != null) {
            for (Map.Entry<String, Integer> entry : socialShares.entrySet()) {
                totalShares += entry.getValue();
            }
        }
        return totalShares;
    }

    public boolean isThemeClusterBig() {
        return voCluster.clusterType == WAVoCluster.WAClusterType.WAClusterType_Theme && elementIndex == 0;
    }

    public boolean isThemeClusterWithArrow() {
        return voCluster.clusterType == WAVoCluster.WAClusterType.WAClusterType_Theme && elementIndex == 1;
    }

    /**
     * Needs the exact string "font_cursive"; a null font is not italic.
     */
    public boolean isItalic() {
        return this.titleFont != null && titleFont.equals("font_cursive");
    }

    /**
     * optInt stores 0 for a missing id, so only a positive id counts.
     */
    public boolean hasDiscussion() {
        return discussionId > 0;
    }

    public boolean isWBridgeAdElement() {
        // the second element of a WBridge cluster is the ad element
        return voCluster.clusterType == WAVoCluster.WAClusterType.WAClusterType_WBridge && elementIndex == 1;
    }

    /**
     * Any mode other than desktop or tablet, null included, falls through to the phone size.
     */
    public float getTitleFontSize(DDUtils.WA_DISPLAY_MODE displayMode) {
        if(displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_DESKTOP) {
            return titleFontSizeDesktop;
        } else if(displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_TABLET) {
            return titleFontSizeTablet;
        } else {
            return titleFontSizePhone;
        }
    }

    /**
     * Same mode selection as getTitleFontSize, over the upper-title sizes.
     */
    public float getUpperTitleFontSize(DDUtils.WA_DISPLAY_MODE displayMode) {
        if(displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_DESKTOP) {
            return upperTitleFontSizeDesktop;
        } else if(displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_TABLET) {
            return upperTitleFontSizeTablet;
        } else {
            return upperTitleFontSizePhone;
        }
    }

    /**
     * Same mode selection as getTitleFontSize, over the author sizes.
     */
    public float getAuthorFontSize(DDUtils.WA_DISPLAY_MODE displayMode) {
        if(displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_DESKTOP) {
            return authorFontSizeDesktop;
        } else if(displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_TABLET) {
            return authorFontSizeTablet;
        } else {
            return authorFontSizePhone;
        }
    }

    /**
     * Fixed sizes, not taken from the cluster cell: only MOBILE gets 13; tablet, desktop and any
     * other mode get 16.
     */
    public float getLeadFontSize(DDUtils.WA_DISPLAY_MODE displayMode) {
        if(displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE) {
            return 13f;
        } else {
            return 16f;
        }
    }

    /**
     * Needs a positive discussion id, at least one comment and the bubbles flag, which is false in
     * theme, small 6er and tiny 6er clusters.
     */
    public boolean frontCommentsBubbleIsVisible() {
        return hasDiscussion() && comments_count > 0 && _frontDisplaysBubbles;
    }

    /**
     * Threshold on the summed shares: a total of 4 hides the bubble and 5 shows it.
     */
    public boolean frontSocialMediaBubbleIsVisible() {
        return getTotalSocialShares() >= 5 && _frontDisplaysBubbles;
    }

    /**
     * Hidden whenever the live ticker is shown, so the ticker and the icon bubbles never appear
     * together.
     */
    public boolean frontBubblesIsVisible() {
        return teaserIcons.isShownAny() && !_frontDisplaysLiveTicker && _frontDisplaysBubbles;
    }

    public boolean frontBadgeIsVisible() {
        return _frontDisplaysBadge;
    }

    public boolean frontAuthorPhotoIsVisible() {
        return _frontDisplaysAuthorFoto;
    }

    /**
     * Unlike the lead, the author stays visible in small 6er clusters and is hidden only in tiny
     * ones.
     */
    public boolean frontAuthorIsVisible() {
        return DDUtils.hasContent(author) && !isTiny6erCluster();
    }

    public boolean frontLeadIsVisible() {
        return DDUtils.hasContent(lead) && !isSmall6erCluster() && !isTiny6erCluster();
    }

    public boolean frontUpperTitleIsVisible() {
        return DDUtils.hasContent(upperTitle) && !isTiny6erCluster();
    }

    public boolean frontUpperTitleLineIsVisible() {
        // A line color of 0, which the constructor passes as the third conversion argument when
        // the key is absent, hides the line.
        return DDUtils.hasContent(upperTitle) && upperTitleLineColor != 0 && !isTiny6erCluster();
    }

    public boolean frontBackgroundImageIsVisible() {
        // in theme clusters and in tiny 6er clusters bg images are not visible
        return DDUtils.hasContent(background) && !isThemeCluster() && !isTiny6erCluster();
    }

    public boolean frontLiveTickerIsVisible() {
        // in theme clusters and in small and tiny 6er clusters live ticker is not visible
        return _frontDisplaysLiveTicker;
    }

    /**
     * The check is inclusive: a cell whose gridUnitSizeY equals the threshold passes. The cell is
     * looked up at elementIndex in the layout for the given mode, and a missing layout for that
     * mode returns false.
     */
    public boolean isVisibleWhenCellTallerThan(float gridUnitSizeY, DDUtils.WA_DISPLAY_MODE displayMode) {
        if(displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_DESKTOP) {
            if(voCluster.voClusterSizeDesktop != null) {
                WAVoClusterCell cellDesktop = voCluster.voClusterSizeDesktop.subCells.get(elementIndex);
                return cellDesktop.gridUnitSizeY >= gridUnitSizeY;
            } else {
                return false;
            }
        } else if(displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_TABLET) {
            if(voCluster.voClusterSizeTablet != null) {
                WAVoClusterCell cellTablet = voCluster.voClusterSizeTablet.subCells.get(elementIndex);
                return cellTablet.gridUnitSizeY >= gridUnitSizeY;
            } else {
                return false;
            }
        } else {
            if(voCluster.voClusterSizeMobile != null) {
                WAVoClusterCell cellMobile = voCluster.voClusterSizeMobile.subCells.get(elementIndex);
                return cellMobile.gridUnitSizeY >= gridUnitSizeY;
            } else {
                return false;
            }
        }
    }

    public boolean frontLiveTickerIsVisibleForDisplayMode(DDUtils.WA_DISPLAY_MODE displayMode) {
        // Also needs the cell to be at least 1 grid unit tall in the given mode.
        return frontLiveTickerIsVisible() && isVisibleWhenCellTallerThan(1.0f, displayMode); // theme cluster and small 6er cluster will also be filtered out
    }

    /**
     * Needs at least one comment and a cell at least 2 grid units tall, so a cell of 1.5 units
     * hides the comments even outside theme and 6er clusters.
     */
    public boolean frontHighlightedCommentsVisible(DDUtils.WA_DISPLAY_MODE displayMode) {
        return (highlightedComments.size() > 0) && isVisibleWhenCellTallerThan(2.0f, displayMode) && !isThemeCluster() && !isSmall6erCluster() && !isTiny6erCluster();
    }

    /**
     * Only tiny 6er clusters shorten the title, to about 90 letters on word boundaries; the other
     * clusters return it unchanged.
     */
    public String getFrontTitle() {
        return this.isTiny6erCluster() ? truncateString(title, 90) : title;
    }

    /**
     * Matches on the size and mask pair alone: 6 cells with mask 2, or 3 cells with mask 7.
     */
    public boolean isSmall6erCluster() {
        return voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_6Cells && voCluster.clusterMask == 2 ||
                voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_3Cells && voCluster.clusterMask == 7;
    }

    /**
     * Same kind of pair check: 6 cells with mask 3, or 3 cells with mask 8.
     */
    public boolean isTiny6erCluster() {
        return voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_6Cells && voCluster.clusterMask == 3 ||
                voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_3Cells && voCluster.clusterMask == 8;
    }

    /**
     * Same kind of pair check: 6 cells with mask 5, or 3 cells with mask 9.
     */
    public boolean isSmallSimpleTeaser() {
        return voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_6Cells && voCluster.clusterMask == 5 ||
                voCluster.clusterSize == WAVoCluster.WAClusterSize.WAClusterSize_3Cells && voCluster.clusterMask == 9;
    }

    /**
     * The limit counts only word letters, not spaces. Once the running total passes it, the
     * trailing space is dropped and "..." is appended. For example, "ab cd ef" with limit 4 keeps
     * "ab" (2) and "cd" (4), then "ef" brings the total to 6 and the result is "ab cd...". A value
     * rejected by DDUtils.hasContent returns null.
     */
    private String truncateString(String value, int limit) {
        if(DDUtils.hasContent(value)) {
            int count = 0;
            StringBuilder trimmedString = new StringBuilder();
            // Splitting on a single space turns each extra space between words into an empty word
            // of length 0.
            String[] splittedString = value.split(" ");
            for (String word : splittedString) {
                count += word.length();
                if (count > limit) {
                    trimmedString.deleteCharAt(trimmedString.length() - 1);
                    trimmedString.append("...");
                    return trimmedString.toString();
                }
                trimmedString.append(word).append(" ");
            }
            // Every word fit, so only the space appended after the last word is removed.
            trimmedString.deleteCharAt(trimmedString.length()-1);
            return trimmedString.toString();
        } else {
            return null;
        }
    }


    // PARCELABLE METHODS


    private WAVoElementTeaser(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them; fields not in the
        // parcel, such as voCluster, liveTickerId, upperTitleLineColor and the private display
        // flags, keep their Java defaults.
        story_id = in.readInt();
        link = in.readString();
        externalLink = in.readString();
        upperTitle = in.readString();
        upperTitleColor = in.readInt();
        upperTitleBackgroundColor = in.readInt();
        upperTitleFontSizePhone = in.readFloat();
        upperTitleFontSizeTablet = in.readFloat();
        upperTitleFontSizeDesktop = in.readFloat();
        title = in.readString();
        titleColor = in.readInt();
        titleBackgroundColor = in.readInt();
        titleFontSizePhone = in.readFloat();
        titleFontSizeTablet = in.readFloat();
        titleFontSizeDesktop = in.readFloat();
        titleFont = in.readString();
        lead = in.readString();
        leadColor = in.readInt();
        leadBackgroundColor = in.readInt();
        background = in.readString();
        backgroundColor = in.readInt();
        author = in.readString();
        authorFontSizePhone = in.readFloat();
        authorFontSizeTablet = in.readFloat();
        authorFontSizeDesktop = in.readFloat();
        // Booleans travel as a byte, and any non-zero value reads back as true.
        has_media_video = in.readByte() != 0;
        source = in.readString();
        // Pairs with writeTypedList on the writing side and rebuilds each badge through
        // WAVoBadge.CREATOR.
        badges = in.createTypedArrayList(WAVoBadge.CREATOR);
        elementIndex = in.readInt();
        comments_count = in.readInt();
        shareImage = in.readString();
        shareLink = in.readString();
        shareText = in.readString();
        discussionId = in.readInt();
        isFlipper = in.readByte() != 0;
        framed = in.readByte() != 0;
    }


    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The write order must match the Parcel constructor step for step; a new field has to be
        // added at the same position on both sides, or every later read gets the wrong value.
        dest.writeInt(story_id);
        dest.writeString(link);
        dest.writeString(externalLink);
        dest.writeString(upperTitle);
        dest.writeInt(upperTitleColor);
        dest.writeInt(upperTitleBackgroundColor);
        dest.writeFloat(upperTitleFontSizePhone);
        dest.writeFloat(upperTitleFontSizeTablet);
        dest.writeFloat(upperTitleFontSizeDesktop);
        dest.writeString(title);
        dest.writeInt(titleColor);
        dest.writeInt(titleBackgroundColor);
        dest.writeFloat(titleFontSizePhone);
        dest.writeFloat(titleFontSizeTablet);
        dest.writeFloat(titleFontSizeDesktop);
        dest.writeString(titleFont);
        dest.writeString(lead);
        dest.writeInt(leadColor);
        dest.writeInt(leadBackgroundColor);
        dest.writeString(background);
        dest.writeInt(backgroundColor);
        dest.writeString(author);
        dest.writeFloat(authorFontSizePhone);
        dest.writeFloat(authorFontSizeTablet);
        dest.writeFloat(authorFontSizeDesktop);
        dest.writeByte((byte) (has_media_video ? 1 : 0));
        dest.writeString(source);
        dest.writeTypedList(badges);
        dest.writeInt(elementIndex);
        dest.writeInt(comments_count);
        dest.writeString(shareImage);
        dest.writeString(shareLink);
        dest.writeString(shareText);
        dest.writeInt(discussionId);
        dest.writeByte((byte) (isFlipper ? 1 : 0));
        dest.writeByte((byte) (framed ? 1 : 0));
    }

    /**
     * Parcelable requires this static CREATOR: createFromParcel hands the parcel to the private
     * constructor, and newArray builds typed arrays for the framework.
     */
    public static final Creator<WAVoElementTeaser> CREATOR = new Creator<WAVoElementTeaser>() {
        @Override
        public WAVoElementTeaser createFromParcel(Parcel in) {
            return new WAVoElementTeaser(in);
        }

        @Override
        public WAVoElementTeaser[] newArray(int size) {
            return new WAVoElementTeaser[size];
        }
    };


}
