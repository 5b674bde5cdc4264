package ch.dordario.apgconnect.networking;

import java.io.Serializable;
import java.util.Map;

/**
 * An event's payload on its way to NetworkService as an intent extra. Used for location, ad and
 * publisher events alike.
 */
public class LocationMessage implements Serializable {

  /**
   * Sent as the request's "payload".
   */
  final Map<String, Object> payload;

  public LocationMessage(Map<String, Object> payload) {
    this.payload = payload;
  }
}
