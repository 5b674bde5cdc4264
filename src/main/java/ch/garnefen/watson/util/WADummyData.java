/*
 * Builds a list of extra navigation tags for testing, filled only when the remote environment is
 * development and empty in every other environment. Each tag is a WAVoTag with the same yellow
 * color and font sizes. The first links to an external web page. The other four use watson: links
 * whose prefixes WAJavaScriptBridge dispatches to controller actions.
 */
package ch.garnefen.watson.util;

import android.graphics.Color;

import ch.garnefen.watson.RemoteEnvironment;
import ch.garnefen.watson.model.vo.WAVoTag;

import java.util.ArrayList;

public class WADummyData {


    public static ArrayList<WAVoTag> getAdditionalNaviTags() {

            ArrayList<WAVoTag> additionalTestTags = new ArrayList<>();

            // Outside development the method returns the empty list rather than null, so callers
            // can append the result without a check.
            if (RemoteEnvironment.TYPE == RemoteEnvironment.Type.DEVELOPMENT) {

            WAVoTag vo;

            vo = new WAVoTag();
            // Ids run from 90000 upward, one per tag.
            vo.tagId = 90000;
            vo.tag = "External Link";
            vo.color = Color.YELLOW;
            vo.fontSizePhone = 24f;
            vo.fontSizeTablet = 36f;
            vo.fontSizeDesktop = 32f;
            vo.link = "http://www.agency.example";
            additionalTestTags.add(vo);

            vo = new WAVoTag();
            vo.tagId = 90001;
            vo.tag = "push settings";
            vo.color = Color.YELLOW;
            vo.fontSizePhone = 24f;
            vo.fontSizeTablet = 36f;
            vo.fontSizeDesktop = 32f;
            vo.link = "watson://push_settings";
            additionalTestTags.add(vo);

            vo = new WAVoTag();
            vo.tagId = 90002;
            vo.tag = "w bubble click";
            vo.color = Color.YELLOW;
            vo.fontSizePhone = 24f;
            vo.fontSizeTablet = 36f;
            vo.fontSizeDesktop = 32f;
            vo.link = "watson://actions/w_bubble_click";
            additionalTestTags.add(vo);

            vo = new WAVoTag();
            vo.tagId = 90003;
            vo.tag = "open user input";
            vo.color = Color.YELLOW;
            vo.fontSizePhone = 24f;
            vo.fontSizeTablet = 36f;
            vo.fontSizeDesktop = 32f;
            vo.link = "watson://actions/open_user_input";
            additionalTestTags.add(vo);

            vo = new WAVoTag();
            vo.tagId = 90004;
            vo.tag = "open gallery by id";
            vo.color = Color.YELLOW;
            vo.fontSizePhone = 24f;
            vo.fontSizeTablet = 36f;
            vo.fontSizeDesktop = 32f;
            // WALinkHandler.showGallery reads the query parameter id=872 as gallery id "872".
            // There is no slide_index parameter, so the slide index stays 0.
            vo.link = "watson://actions/open_gallery_by_id?id=872";
            additionalTestTags.add(vo);
        }

        return additionalTestTags;
    }

}
