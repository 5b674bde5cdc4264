/*
 * Badge value object built from JSON, with the image URL resolved against the base URL plus a
 * border flag. It can be passed between Android components as a Parcelable.
 */
package ch.garnefen.watson.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import ch.garnefen.watson.util.DDUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class WAVoBadge implements Parcelable
{
	public boolean	hasBorder;
	public URL		imageUrl;

	{
		hasBorder = false;
	}

	public WAVoBadge()
	{
	}

	public static WAVoBadge jsonToVo(JSONObject jso)
	{
		WAVoBadge vo = new WAVoBadge();
		vo.imageUrl = DDUtils.createUrlRelativeToBaseUrl(DDUtils.getStringParam(jso, "badge"));
		vo.hasBorder = DDUtils.getBooleanValue(jso, "border");
		return vo;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The URL string is written before the border byte, the exact order the Parcel constructor
		// reads them back. imageUrl must be non-null at this point.
		dest.writeString(this.imageUrl.toString());
		dest.writeByte((byte) (this.hasBorder ? 1 : 0)); // Konvertiere boolean zu byte
	}

	public static final Creator<WAVoBadge> CREATOR = new Creator<WAVoBadge>()
													{
														@Override
														public WAVoBadge createFromParcel(Parcel source)
														{
															return new WAVoBadge(source);
														}

														@Override
														public WAVoBadge[] newArray(int size)
														{
															return new WAVoBadge[size];
														}
													};

	// Konstruktor, der von Parcelable verwendet wird
	private WAVoBadge(Parcel in)
	{
		try
		{
			// A malformed string is only logged and leaves imageUrl null. The border byte is still
			// read afterwards, so the parcel stays aligned.
			this.imageUrl = new URL(in.readString());
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		this.hasBorder = in.readByte() != 0; // Byte in Boolean konvertieren
	}
}
