package ch.dordario.apgconnect.networking;

import android.content.Context;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device's language, country and time zone. Field names are the JSON keys sent to the server.
 */
@SuppressWarnings("unused")
class LocaleInfo implements ProguardVisible {

  private String language;
  private String country;
  private String time_zone;

  LocaleInfo(Context context) {
    Locale locale = context.getResources().getConfiguration().locale;
    language = locale.getLanguage();
    country = locale.getCountry();
    time_zone = TimeZone.getDefault().getID();
  }
}
