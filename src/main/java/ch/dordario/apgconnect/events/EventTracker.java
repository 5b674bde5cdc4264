package ch.dordario.apgconnect.events;

import ch.dordario.apgconnect.APGSDKManager;
import ch.dordario.apgconnect.networking.LocationMessage;
import ch.dordario.apgconnect.util.DateFormatter;
import ch.dordario.apgconnect.util.SdkLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks individual events.
 * <p>
 * <i>Usage:</i> call the <code>sendAdClickEvent(...)</code> and pass in the
 * <code>creativeID</code> string associated to the ad that was clicked.
 * </p>
 */
public class EventTracker {
  /**
   * Static-only entry point; it cannot be instantiated.
   */
  private EventTracker() {
  }



  private static final String AD_CLICK_EVENT_TYPE =      "click";
  private static final String AD_IMPRESSION_EVENT_TYPE = "impression";


  /**
   * Sends a tracking event whenever a user clicks on an ad.
   *
   * @param creativeID the unique identifier for the ad.
   *
   * @return false if no event has been sent out. This happens when the creativeID is not provided.
   */
  public static boolean sendAdClickEvent(String creativeID) {
    return checkAndPublish(AD_CLICK_EVENT_TYPE, creativeID);
  }

  /**
   * Sends a tracking event whenever a user sees an ad impression.
   *
   * @param creativeID the unique identifier for the ad.
   *
   * @return false if no event has been sent out. This happens when the creativeID is not provided.
   */
  public static boolean sendAdImpressionEvent(String creativeID) {
    return checkAndPublish(AD_IMPRESSION_EVENT_TYPE, creativeID);
  }

  /**
   * Sends a tracking event with custom data.
   *
   * @param info The map containing the data which represents your event.
   *
   * @return always <code>true</code>.
   */
  public static boolean sendPublisherEvent(Map<String, Object> info) {
    return publishEvent(EventKind.PUBLISHER, info);
  }

  /**
   * A null or empty creativeID sends nothing, logs a warning and returns false.
   */
  private static boolean checkAndPublish(String type, String creativeID) {
    boolean allOk;
    if (creativeID != null && !creativeID.isEmpty()) {
      // The keys timestamp, type and creative form the ad event's payload.
      Map<String, Object> info = new HashMap<String, Object>();
      // The timestamp is taken at call time, not at delivery.
      info.put("timestamp", DateFormatter.format(new Date()));
      info.put("type", type);
      info.put("creative", creativeID);

      allOk = publishEvent(EventKind.AD, info);
    } else {
      SdkLog.debug(SdkLog.LogCategory.SYSTEM, "Warning: please provide a creativeID for sending an event!");
      allOk = false;
    }

    return allOk;
  }

  /**
   * Hands the event to the SDK manager and returns true without waiting, so true reports hand-off,
   * not delivery.
   */
  private static boolean publishEvent(EventKind kind, Map<String, Object> info) {
    APGSDKManager.sendEvent(kind, new LocationMessage(info));
    return true;
  }
}
