/*
 * Runs each server call that an intent requests on the IntentService worker thread. onHandleIntent
 * reads the call type and payload extras and wraps them with the cached device, user, app and
 * locale data from getBaseServerInformation. It then picks the matching Retrofit method and
 * enqueues the call; onResponse saves the ConfigSaver body that comes back. The server URL and the
 * logging flag are static and resolved once per process from manifest meta-data, while the
 * Retrofit client and the request data are cached per service instance. A UserIdStore listener
 * writes new user IDs into that cached request data.
 */
package ch.dordario.apgconnect.networking;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import ch.dordario.apgconnect.APGSDKManager;
import ch.dordario.apgconnect.networking.beacon.EddystoneReading;
import ch.dordario.apgconnect.networking.beacon.IBeaconReading;
import ch.dordario.apgconnect.storage.UserIdListener;
import ch.dordario.apgconnect.storage.UserIdStore;
import ch.dordario.apgconnect.util.SdkLog;

import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class NetworkService extends IntentService implements UserIdListener, Callback<ConfigSaver> {

  /** Intent extra keys **/
  public static final String NETWORK_CALL_TYPE = "networkCallType";
  /**
   * Key of the LocationMessage that PUBLISHER, AD and GPS calls read.
   */
  public static final String NETWORK_CALL_EVENT_PAYLOAD = "networkCallEventPayload";
  /**
   * Key of the parcelable list that IBEACON and EDDYSTONE calls read.
   */
  public static final String NETWORK_CALL_EVENT_PAYLOAD_LIST = "networkCallEventList";

  /** Types of background calls **/
  public static final int INITIALIZE           = 0;
  /**
   * A missing NETWORK_CALL_TYPE extra is read as INITIALIZE, and a value outside these seven
   * creates no call.
   */
  public static final int KEYWORDS             = 1;
  public static final int PUBLISHER            = 2;
  public static final int GPS                  = 3;
  public static final int IBEACON              = 4;
  public static final int EDDYSTONE            = 5;
  public static final int AD                   = 6;

  private INetworkMethods mNetworkMethods;
  /**
   * Built lazily on first use and then shared by every call and by newUserID, so later calls reuse
   * the same snapshot of device and app data.
   */
  private RequestBase mBaseServerInformation;
  private Context mContext;

  /**
   * Static, and set only while sBaseServerURL is still unset, so both keep their first resolution
   * for the life of the process.
   */
  static private boolean sUseLogging;
  static private String sBaseServerURL;

  private UserIdStore mUserIDStore;


  private static final String META_KEY_STAGE = "apgconnect-stage"; //These values need to be defined in parent manifest
  private static final String META_KEY_LOGGING = "apgconnect-enableLogging";
  private static final String META_KEY_SERVER = "apgconnect-server"; // optional base URL that replaces both servers
  private static final String SERVER_STAGE = "https://sdk-service-staging.gotthard.dordario.ch/";
  private static final String SERVER_PRODUCTION = "https://sdk-service.gotthard.dordario.ch/";

  /**
   * getBaseServerInformation builds the request data if it does not exist yet, so the ID lands in
   * the same object that later calls send.
   */
  @Override public void newUserID(String userID) {
    getBaseServerInformation().user.user_id = userID;
  }

  public NetworkService() {
    super("APGconnect Network Service");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Must run before getNetworkMethods, which reads sBaseServerURL and sUseLogging when it builds
    // Retrofit.
    initializeStaticFields();

    // A new store is created and subscribed for each intent handled.
    mUserIDStore = new UserIdStore(getContext());
    mUserIDStore.setListener(this);

    final int type = intent.getIntExtra(NETWORK_CALL_TYPE, INITIALIZE);
    // Null when the intent has no such extra; the list request types do not use it.
    final LocationMessage payload = (LocationMessage) intent.getSerializableExtra(NETWORK_CALL_EVENT_PAYLOAD);
    final ArrayList parcelableList = intent.getParcelableArrayListExtra(NETWORK_CALL_EVENT_PAYLOAD_LIST);
    SdkLog.debug(SdkLog.LogCategory.NETWORKING, "type: " + type);

    Call<ConfigSaver> call = null;
    // Built only once an API token is present; until then this returns null.
    INetworkMethods networkMethods = getNetworkMethods();
    RequestBase request = getBaseServerInformation();
    // PUBLISHER, AD and GPS wrap the single payload in an EventRequest. IBEACON and EDDYSTONE wrap
    // the list in a ParcelableListRequest. INITIALIZE and KEYWORDS send only the base data.
    switch (type) {
      case INITIALIZE:
        call = networkMethods.initialize(request);
        break;
      case KEYWORDS:
        call = networkMethods.updateKeywords(request);
        break;
      case PUBLISHER:
        call = networkMethods.sendPublisherEvent(new EventRequest(request, payload));
        break;
      case AD:
        call = networkMethods.sendAdEvent(new EventRequest(request, payload));
        break;
      case GPS:
        call = networkMethods.sendGPSEvent(new EventRequest(request, payload));
        break;
      case IBEACON:
        call = networkMethods.sendBeaconEvent(new ParcelableListRequest<IBeaconReading>(request, parcelableList));
        break;
      case EDDYSTONE:
        call = networkMethods.sendEddystoneEvent(new ParcelableListRequest<EddystoneReading>(request, parcelableList));
        break;
    }

    if (call != null) {
      // enqueue returns at once, and the result arrives later in onResponse or onFailure on this
      // instance.
      call.enqueue(this);
    } else {
      SdkLog.error(SdkLog.LogCategory.NETWORKING, "Call couldn't be created: " + type);
    }
  }

  /**
   * On a successful response it saves the parsed ConfigSaver; otherwise it logs the raw error body
   * as text. Any exception, including one from a missing body, is caught and logged as an
   * unexpected response.
   */
  @Override
  public void onResponse(Call<ConfigSaver> call, Response<ConfigSaver> response) {
    try {
      if (response.isSuccessful()) {
        final ConfigSaver responseBody = response.body();
        responseBody.save(getContext());
      } else {
        final String errorMsg = new String(response.errorBody().bytes());
        SdkLog.error(SdkLog.LogCategory.NETWORKING, errorMsg);
      }
    } catch(Exception e){
      SdkLog.errorWithCause(SdkLog.LogCategory.NETWORKING, "Unexpected Response", e);
    }

  }

  /**
   * Failures such as a lost connection or a conversion error are only logged; nothing is retried.
   */
  @Override
  public void onFailure(Call<ConfigSaver> call, Throwable t) {
    SdkLog.errorWithCause(SdkLog.LogCategory.NETWORKING, "Server Error", t);
  }


  // region - Helpers
  private RequestBase getBaseServerInformation() {
    // RequestBase(Context) gathers device, user, app and locale data, so it is created once and
    // then reused.
    if (mBaseServerInformation == null) {
      mBaseServerInformation = new RequestBase(getContext());
    }
    return mBaseServerInformation;
  }

  private Context getContext() {
    // Uses the application context rather than the service itself.
    if (mContext == null) {
      mContext = getApplicationContext();
    }
    return mContext;
  }

  private INetworkMethods getNetworkMethods() {
    // Builds the Retrofit client once, and only after an API token exists.
    if (mNetworkMethods == null && !TextUtils.isEmpty(APGSDKManager.getAPIToken())) {
      OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
          .addInterceptor(new Interceptor() {
            // Reads the token on every request, so the header follows the current value even
            // though the client is built only once; a token "abc" gives "Token abc".
            @Override public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
              Request original = chain.request();
              Request request = original.newBuilder()
                  .header("Authorization", "Token " + APGSDKManager.getAPIToken())
                  .method(original.method(), original.body())
                  .build();
              return chain.proceed(request);
            }
          });


      // Switched on by the apgconnect-enableLogging meta-data. BODY level logs headers and full
      // bodies.
      if (sUseLogging) {
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        clientBuilder.addInterceptor(logInterceptor);
      }
      OkHttpClient httpClient = clientBuilder.build();
      // PrimitiveJsonAdapters lets JSON nulls decode into primitive fields as false, 0 or 0.0.
      Moshi moshi = new Moshi.Builder()
          .add(new PrimitiveJsonAdapters())
          .build();
      // withNullSerialization writes null fields as JSON null instead of leaving them out, so
      // values such as carrier_name still appear as keys when they are empty.
      Retrofit retrofit = new Retrofit.Builder()
          .baseUrl(sBaseServerURL)
          .addConverterFactory(MoshiConverterFactory.create(moshi).withNullSerialization())
          .client(httpClient)
          .build();
      mNetworkMethods = retrofit.create(INetworkMethods.class);
    }
    return mNetworkMethods;
  }

  private void initializeStaticFields() {
    // Resolved once per process. The server is production unless the meta-data flag selects
    // staging, or apgconnect-server names another.
    if (sBaseServerURL == null || sBaseServerURL.isEmpty()) {
      // Production is kept when the meta-data is missing or the package lookup fails.
      String baseURL = SERVER_PRODUCTION;
      try {
        ApplicationInfo app = getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = app.metaData;

        // No meta-data at all in the manifest: keep the production server without logging.
        if (bundle != null) {
          // getBoolean returns false for an absent key, so a missing flag keeps the production
          // server.
          Boolean useStageServer = bundle.getBoolean(META_KEY_STAGE); //true for stage server, false (default) for production server.
          sUseLogging = bundle.getBoolean(META_KEY_LOGGING);

          if (useStageServer) {
            baseURL = SERVER_STAGE;
          }
          // Checked after the staging flag, so a non-empty apgconnect-server value wins even when
          // staging is true.
          if (!TextUtils.isEmpty(bundle.getString(META_KEY_SERVER))) {
            baseURL = bundle.getString(META_KEY_SERVER);
          }
        }
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
      sBaseServerURL = baseURL;
    }
  }
  // endregion

}
