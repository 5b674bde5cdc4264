/*
 * Retrofit declaration of the server endpoints. Each method POSTs its body, serialized by Moshi,
 * to a path relative to the base URL and decodes the reply as ConfigSaver. The initialize and
 * keywords calls send only the base data; the event paths send an EventRequest or a
 * ParcelableListRequest.
 */
package ch.dordario.apgconnect.networking;

import ch.dordario.apgconnect.networking.beacon.EddystoneReading;
import ch.dordario.apgconnect.networking.beacon.IBeaconReading;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

interface INetworkMethods {
  @POST("sdk/initialize/")
  Call<ConfigSaver> initialize(@Body RequestBase baseServerInformation);

  @POST("sdk/keywords/")
  Call<ConfigSaver> updateKeywords(@Body RequestBase baseServerInformation);

  @POST("event/publisher/")
  Call<ConfigSaver> sendPublisherEvent(@Body EventRequest request);

  @POST("event/ad/")
  Call<ConfigSaver> sendAdEvent(@Body EventRequest request);

  @POST("event/gps/")
  Call<ConfigSaver> sendGPSEvent(@Body EventRequest map);

  @POST("event/ibeacon/")
  Call<ConfigSaver> sendBeaconEvent(@Body ParcelableListRequest<IBeaconReading> readings);

  @POST("event/eddystone/")
  Call<ConfigSaver> sendEddystoneEvent(@Body ParcelableListRequest<EddystoneReading> readings);
}
