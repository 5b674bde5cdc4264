/*
 * Dispatches watson: links to app actions by testing the URL against fixed prefixes in order. The
 * first prefix that matches runs its action, and a URL that matches none does nothing. Because
 * matching uses startsWith, anything after the prefix, such as a query string, is allowed and is
 * passed along where the action needs it.
 */
package ch.garnefen.watson.util;

import android.app.Activity;

import ch.garnefen.watson.L;
import ch.garnefen.watson.controller.WAController;

public class WAJavaScriptBridge {


    public static void performJavaScriptBridge(String url, WAController controller, Activity context, int storyId) {

               if (url.startsWith("watson://app_sharing")) {

                   // Sharing needs the activity to be a WASharingActivity. For any other activity
                   // the request is only logged and then dropped.
                   if (context instanceof WASharingActivity) {
                       WASharingActivity sharingActivity = (WASharingActivity) context;

                       WASharing sharing = new WASharing(sharingActivity);
                       sharing.shareFromWebView(url, controller, sharingActivity, storyId);
                   } else {
                       L.d("[Sharing] Trying to share in a controller not supporting it. Aborting.");
                   }
               }

               else if (url.startsWith("watson://header_message")) {

                   // The whole URL is passed through; showHeaderMessageBox parses it.
                   controller.showHeaderMessageBox(url);
               }


               // Private protocol: Open push settings pane
               else if(url.startsWith("watson://push_settings")) {
                   controller.openSettings(context);
               }

               // Private protocol: w bubble action
               else if(url.startsWith("watson://actions/w_bubble_click")) {
                   controller.openDashBoard(context, null);
               }

               // Private protocol: open user input
               else if(url.startsWith("watson://actions/open_user_input")) {
                   controller.presentUserInputFormModal(context);
               }

               // Private protocol: open gallery by id
               else if(url.startsWith("watson://actions/open_gallery_by_id")) {
                   // The full URL goes to showGallery, which reads the id and slide_index query
                   // parameters from it.
                   WALinkHandler.showGallery(url, controller, context);
               }

               else if (url.startsWith("watson://actions/push_settings")) {
                   controller.openSettings(context);
               }
           }

}
