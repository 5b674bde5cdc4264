/*
 * Holds one iBeacon sighting in two forms: as a Parcelable, so it can travel in a Parcel, and as
 * an object whose field names become the JSON keys of the server payload. The public constructor
 * fills every field except background, which setBackground sets afterwards. writeToParcel and the
 * private Parcel constructor must write and read fields in the same order.
 */
package ch.dordario.apgconnect.networking.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import ch.dordario.apgconnect.beacon.adapter.BackgroundSettable;
import ch.dordario.apgconnect.networking.ProguardVisible;

/**
 * One ranged iBeacon as sent in the event/ibeacon/ payload. Field names are the JSON keys.
 */
@SuppressWarnings("unused")
public class IBeaconReading implements Parcelable, BackgroundSettable, ProguardVisible {

  private String timestamp;
  private String uuid;
  private int major;
  private int minor;
  private String address;
  private int rssi;
  private int tx_power;
  private double distance;
  private boolean background;

  public IBeaconReading(String timestamp, String uuid, int major, int minor, String address, int rssi, int txPower, double distance) {
    this.timestamp = timestamp;
    this.uuid = uuid;
    this.major = major;
    this.minor = minor;
    this.address = address;
    this.rssi = rssi;
    this.tx_power = txPower;
    this.distance = distance;
  }

  private IBeaconReading(Parcel in) {
    // Reads in the order writeToParcel writes: two strings, two ints, one string, two ints, one
    // double, then background. The string and int reads alternate here, so a reordered field
    // corrupts the fields after it.
    this(in.readString(), in.readString(), in.readInt(), in.readInt(), in.readString(), in.readInt(), in.readInt(), in.readDouble());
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
    out.writeString(uuid);
    out.writeInt(major);
    out.writeInt(minor);
    out.writeString(address);
    out.writeInt(rssi);
    out.writeInt(tx_power);
    out.writeDouble(distance);
    // A Parcel is given the boolean as 1 or 0, and any nonzero value is read back as true.
    out.writeInt(background ? 1 : 0);
  }

  public static final Creator<IBeaconReading> CREATOR = new Creator<IBeaconReading>() {
    @Override
    public IBeaconReading createFromParcel(Parcel in) {
      return new IBeaconReading(in);
    }

    @Override
    public IBeaconReading[] newArray(int size) {
      return new IBeaconReading[size];
    }
  };
}
