/*
 * Holds one Eddystone sighting in two forms: as a Parcelable, so it can travel in a Parcel, and as
 * an object whose field names become the JSON keys of the server payload. The public constructor
 * fills every field except background, which setBackground sets afterwards. writeToParcel and the
 * private Parcel constructor must agree exactly on field order.
 */
package ch.dordario.apgconnect.networking.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import ch.dordario.apgconnect.beacon.adapter.BackgroundSettable;
import ch.dordario.apgconnect.networking.ProguardVisible;

/**
 * One ranged Eddystone as sent in the event/eddystone/ payload. Field names are the JSON keys.
 */
@SuppressWarnings("unused")
public class EddystoneReading implements Parcelable, BackgroundSettable, ProguardVisible {

  private String timestamp;
  private String namespace_id;
  private String instance_id;
  private String url;
  private String address;
  private int rssi;
  private int tx_power;
  private double distance;
  /**
   * Not set by the public constructor, so it stays false until setBackground is called.
   */
  private boolean background;

  public EddystoneReading(String timestamp, String namespaceId, String instanceId, String url, String address, int rssi, int txPower, double distance) {
    this.timestamp = timestamp;
    this.namespace_id = namespaceId;
    this.instance_id = instanceId;
    this.url = url;
    this.address = address;
    this.rssi = rssi;
    this.tx_power = txPower;
    this.distance = distance;
  }

  private EddystoneReading(Parcel in) {
    // Reads fields in the order writeToParcel writes them: five strings, two ints, one double,
    // then background. Changing one side without the other shifts every later field.
    this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt(), in.readDouble());
    background = in.readInt() != 0;
  }

  @Override
  public void setBackground(boolean background) {
    this.background = background;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(timestamp);
    out.writeString(namespace_id);
    out.writeString(instance_id);
    out.writeString(url);
    out.writeString(address);
    out.writeInt(rssi);
    out.writeInt(tx_power);
    out.writeDouble(distance);
    // A Parcel is given the boolean as 1 or 0, and any nonzero value is read back as true.
    out.writeInt(background ? 1 : 0);
  }

  public static final Creator<EddystoneReading> CREATOR = new Creator<EddystoneReading>() {
    @Override
    public EddystoneReading createFromParcel(Parcel in) {
      return new EddystoneReading(in);
    }

    @Override
    public EddystoneReading[] newArray(int size) {
      return new EddystoneReading[size];
    }
  };
}
