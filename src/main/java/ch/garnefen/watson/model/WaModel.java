/*
 * Holds the user's tag list in memory and stores it as Gson JSON under one SharedPreferences key.
 * The constructor first restores the list from preferences. If that fails, it reads the older
 * SQLite "Tags" table and writes that result to preferences, so later starts load from
 * preferences. setTags replaces the list and saves it at once.
 */
package ch.garnefen.watson.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ch.garnefen.watson.L;
import ch.garnefen.watson.model.vo.WAVoTag;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WaModel {
	
	private static final String PREFERENCES = "preferences";
	private static final String TAGS_JSON = "tagsJson";
	
	private MySQLiteOpenHelper _mySQLiteOpenHelper;
	private Gson _gson;
	private SharedPreferences _sharedPreferences;
	

	private List<WAVoTag> _tags;
	
	public WaModel(Context context) {
		_gson = new Gson();
		_tags = new ArrayList<>();
		_mySQLiteOpenHelper = new MySQLiteOpenHelper(context);
		_sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

		// Migration runs only when restoring fails, for example when the key is missing or its
		// JSON cannot be parsed.
		if(! restoreTags()) {
			migrateSqliteStorage();
		}
	}

	public void setTags(List<WAVoTag> tags) {
		// A null argument is ignored, and the current list stays in place.
		if(tags != null) {
			_tags = tags;
			persistTags();
		}
	}

	public WAVoTag[] getTags() {
		// Each call gives back a new array, though the tag objects in it are shared with the list.
		return _tags.toArray(new WAVoTag[_tags.size()]);
	}




	/**
	 * Preferences storage
	 */

	private boolean restoreTags() {
		boolean success = false;
		final String tagsJson = _sharedPreferences.getString(TAGS_JSON, null);
		// TypeToken keeps the generic List<WAVoTag> type, which Gson needs to build WAVoTag
		// elements.
		Type listType = new TypeToken<List<WAVoTag>>() {}.getType();
		if (tagsJson != null) {
			try {
				List<WAVoTag> tags = _gson.fromJson(tagsJson, listType);
				if (tags != null) {
					_tags = tags;
					success = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	private void persistTags() {
		String json = _gson.toJson(_tags);
		SharedPreferences.Editor editor = _sharedPreferences.edit();
		editor.putString(TAGS_JSON, json);
		editor.apply();
	}




	/**
	 * SQLite storage
	 */

	private void migrateSqliteStorage() {
		WAVoTag[] tags = getSqliteTags();
		if(tags != null) {
			// Arrays.asList gives a fixed-size list backed by the array.
			_tags = Arrays.asList(tags);
			persistTags();
		}
	}


	public WAVoTag[] getSqliteTags() {
		// If the database does not exist, getWritableDatabase creates it through onCreate.
		// Migration then returns an empty array, which is saved as an empty list, so the next
		// restore succeeds.
		SQLiteDatabase db = _mySQLiteOpenHelper.getWritableDatabase();
		
		String[] columns = {"tagId","tag","subscribed", "tagDescription"};
		Cursor cTags= db.query(true, "Tags", columns, null, null, null, null, null, null);
		
		if(cTags== null)
			return null;
		// The array is sized from the cursor count and filled in cursor order.
		WAVoTag[] ret= new WAVoTag[cTags.getCount()];
		
		int i= 0;
		while (cTags.moveToNext()) {
			WAVoTag vTag= new WAVoTag();
			vTag.tagId = cTags.getInt(0);
			vTag.tag = cTags.getString(1);
			// The flag is stored as an integer; only 1 means subscribed.
			vTag.subscribed = (cTags.getInt(2)== 1);
			vTag.tagDescription = cTags.getString(3);
			ret[i++]= vTag;
		}
		cTags.close();
		
		return ret;
	}
	
	private class MySQLiteOpenHelper extends SQLiteOpenHelper{
		private static final String DATABASE_NAME = "Watson";
		/**
		 * Version 2 matches the tagDescription column that onUpgrade adds when moving from version
		 * 1.
		 */
		private static final int DATABASE_VERSION= 2;
		private static final String DATABASE_CREATE= "create table Tags(tagId integer primary key, tag text not null, subscribed integer, tagDescription text)";
		private static final String DATABASE_CREATE2 = "create table SessionUser(userId integer primary key, username text, email text, avatar text, mobilePhone, tryOutPhase integer )";
		

		
		public MySQLiteOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
	
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
			db.execSQL(DATABASE_CREATE2);
		}
	
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			L.v(MySQLiteOpenHelper.class.getName(),"Upgrading database from version " + oldVersion + " to " + newVersion);
			// Only a 1 to 2 upgrade changes the schema. Any other version pair leaves the tables
			// as they are.
			if (oldVersion == 1 && newVersion == 2){
				db.execSQL("ALTER TABLE Tags ADD COLUMN tagDescription text");
			}
		}
	
	}

}
