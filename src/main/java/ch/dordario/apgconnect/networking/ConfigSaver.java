package ch.dordario.apgconnect.networking;

import android.content.Context;

import ch.dordario.apgconnect.storage.KeywordsRepository;
import ch.dordario.apgconnect.storage.SettingsSyncer;
import ch.dordario.apgconnect.storage.UserIdStore;

import java.util.Set;

/**
 * The body of every server reply: the user's ID, the ad keywords and the scan configs. Field names
 * are the JSON keys read from the server.
 */
@SuppressWarnings("unused")
public class ConfigSaver implements ProguardVisible {

  private String user_id;
  private Set<String> keywords;
  private BeaconConfiguration config;

  /**
   * Stores what the reply holds, so the keyword, config and user ID listeners pick it up.
   */
  public void save(Context context) {
    if (keywords != null) {
      new KeywordsRepository(context).updateKeywords(keywords);
    }
    if (config != null) {
      new SettingsSyncer(context).sync(config);
    }
    if (user_id != null) {
      new UserIdStore(context).setUserId(user_id);
    }
  }
}
