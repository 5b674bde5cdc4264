/*
 * Carries an image path, its position and a selection flag across Android Parcels.
 */
package ch.garnefen.watson.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

public class WAVoImageParcelable implements Parcelable {

	public String imagePath;
	public int position;
	public boolean selected;
	
	public WAVoImageParcelable(String imagePath, int position, boolean selected) {
		this.imagePath = imagePath;
		this.position = position;
		this.selected = selected;		
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one side without
	 * the other corrupts every later field.
	 */
	public WAVoImageParcelable(Parcel in) {
		this.imagePath = in.readString();
		this.position = in.readInt();
		// The boolean travels as an int, 1 for true and 0 for false, so any other value reads as
		// false.
		this.selected = in.readInt() == 1;		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imagePath);
		dest.writeInt(position);
		dest.writeInt(selected ? 1 : 0);
	}
	
	/**
	 * Android looks up this static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<WAVoImageParcelable> CREATOR = 
		new Parcelable.Creator<WAVoImageParcelable>() {
			public WAVoImageParcelable createFromParcel(Parcel in) {
				return new WAVoImageParcelable(in);			
			}
			
			public WAVoImageParcelable[] newArray(int size) {
				return new WAVoImageParcelable[size];
			}
		};

}
