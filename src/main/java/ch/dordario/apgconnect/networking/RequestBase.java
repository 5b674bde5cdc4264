/*
 * The request body shared by all server calls: a session ID, device, user, app and locale
 * sections, and an optional payload. The Context constructor gathers the sections. The payload
 * constructor sets only the payload, and fillUp then copies the sections by reference from a fully
 * built instance.
 */
package ch.dordario.apgconnect.networking;

import android.content.Context;

import ch.dordario.apgconnect.APGSDKManager;

/**
 * Common functionality for all calls made to the server.
 */
@SuppressWarnings("unused") //These fields are used in Moshi serializing
class RequestBase implements ProguardVisible {

  private String session_id;
  private DeviceInfo device;
  public AdInfo user;
  private AppInfo app;
  private LocaleInfo locale;

  private Object payload;

  RequestBase() {}

  RequestBase(Context context) {
    session_id = APGSDKManager.getSessionID();
    device = new DeviceInfo(context);
    user = new AdInfo(context);
    app = new AppInfo(context);
    locale = new LocaleInfo(context);
  }

  public RequestBase(Object anObject) {
    this();
    payload = anObject;
  }

  void fillUp(RequestBase other) {
    device = other.device;
    user = other.user;
    app = other.app;
    locale = other.locale;
    session_id = other.session_id;
  }
}
