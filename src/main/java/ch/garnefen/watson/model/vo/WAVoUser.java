/*
 * Holds a public user profile parsed from JSON and passed between Android components as a
 * Parcelable. jsonToVo fills it from API keys, the has* helpers tell which optional profile parts
 * are filled, and writeToParcel with the private Parcel constructor carry the fields across.
 */
package ch.garnefen.watson.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

import ch.garnefen.watson.util.DDUtils;

import java.util.Calendar;

import org.json.JSONObject;

public class WAVoUser implements Parcelable{

    public String username;
	public String avatar;
	public Calendar created;
	public int age;
	public int score;
	public int achievements;
	public String gender;
	public String home;
	public String work;
	public String badgePath;
	
	public boolean hasGender(){
		return DDUtils.hasContent(gender);
	}
	
	public boolean hasAge(){
		// optInt yields 0 for a missing age, so an absent age reads as not set.
		return age > 0;
	}
	
	private boolean hasAvatar(){
		return DDUtils.hasContent(avatar);
	}
	
	public boolean hasHome(){
		return DDUtils.hasContent(home);
	}
	
	public boolean hasWork(){
		return DDUtils.hasContent(work);
	}
	
	public WAVoUser() {

	}
	
	public static WAVoUser jsonToVo(JSONObject jsonObject) {
		WAVoUser vo = null;
		
		if(jsonObject == null) {
			
		}else{			
			vo = new WAVoUser();
			
			vo.username = DDUtils.getStringParam(jsonObject, "username");
			vo.avatar = DDUtils.getStringParam(jsonObject, "avatar");
			// created is parsed from the "created" string by DDUtils.StringToDate.
			vo.created = DDUtils.StringToDate(DDUtils.getStringParam(jsonObject, "created"));
			vo.age = jsonObject.optInt("age");
			vo.score = jsonObject.optInt("score");
			vo.achievements = jsonObject.optInt("achievements");
			vo.gender = DDUtils.getStringParam(jsonObject, "gender");
			// home and work come from the "living_city" and "working_address" keys.
			vo.home = DDUtils.getStringParam(jsonObject, "living_city");
			vo.work = DDUtils.getStringParam(jsonObject, "working_address");
			vo.badgePath = DDUtils.getStringParam(jsonObject, "badge");
		}
		
		return vo;
		
	}


    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match the Parcel constructor read for read; adding a field on one
		// side only shifts every later value.
		out.writeString(username);
		out.writeString(avatar);
		// The Calendar is written as a serialized object and cast back to Calendar when read.
		out.writeSerializable(created);
		out.writeInt(age);
		out.writeInt(score);
		out.writeInt(achievements);
		out.writeString(gender);
		out.writeString(home);
		out.writeString(work);
	}

	public static final Parcelable.Creator<WAVoUser> CREATOR = new Parcelable.Creator<WAVoUser>() {
		@Override
		public WAVoUser createFromParcel(Parcel in) {
			return new WAVoUser(in);
		}

		@Override
		public WAVoUser[] newArray(int size) {
			return new WAVoUser[size];
		}
	};

	/**
	 * Private, so instances come from a Parcel only through CREATOR.
	 */
	private WAVoUser(Parcel in) {
        username = in.readString();
		avatar = in.readString();
		created = (Calendar)in.readSerializable();
		age = in.readInt();
		score = in.readInt();
		achievements = in.readInt();
		gender = in.readString();
		home = in.readString();
		work = in.readString();
	}
}
