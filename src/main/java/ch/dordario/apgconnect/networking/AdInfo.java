package ch.dordario.apgconnect.networking;

import android.content.Context;

import ch.dordario.apgconnect.storage.UserIdStore;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The user as the server knows them: the user ID it gave out and the device's advertising ID. Field
 * names are the JSON keys sent to the server. The lookups may block, so it is built off the main
 * thread.
 */
public class AdInfo implements ProguardVisible {

  /**
   * Null until the server has given one.
   */
  public String user_id;
  private String advertising_id;

  private transient Context context;

  public AdInfo(Context context) {
    this.context = context;
    user_id = new UserIdStore(context).getUserId();
    advertising_id = getAdId();
  }

  public String getAdId() {
    return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
  }
}
