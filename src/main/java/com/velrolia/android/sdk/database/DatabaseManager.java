/*
 * Caches ad creatives in one SQLite table so that an ad can be served from the device by the same
 * request attributes it was fetched with. storeCreative writes a row that holds the creative's
 * JSON text plus its lookup columns. fetchCreative picks one matching row at random and rebuilds
 * an AdDAO from that JSON. Both run under the same write lock, and each opens the shared db handle
 * through openDatabase and releases it through closeDatabase before returning. getInstance hands
 * out a single process-wide instance.
 */
package com.velrolia.android.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrolia.android.sdk.dao.AdDAO;
import com.velrolia.android.sdk.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is just a simple database mainly for storing Json contents as String for offline usage.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	/**
	 * Column and table names are kept as constants here so that the schema string, the query
	 * selection and the ContentValues keys all use the same spelling.
	 */
	static class AditionDatabaseContract {
		public static class Tables {
			/**
			 * The table descriptor for the creatives.
			 */
			public static final String CREATIVE = "creative";
		}

		public static class CreativeColumns {
			/**
			 * The ID of a creative, composed of "networkId_campaignId_bannerId_contentunitId".
			 */
			public static final String CREATIVE_ID = "creative_id";
	
			/**
			 * Network ID.
			 */
			public static final String NETWORK_ID = "network_id";
	
			/**
			 * Content unit ID
			 */
			public static final String CONTENT_UNIT_ID = "content_unit_id";

			/**
			 * Keyword for banner addition
			 */
			public static final String KEYWORD = "keyword";

			/**
			 * Human language
			 */
			public static final String HUMAN_LANGUAGE = "human_language";
	
			/**
			 * Tracking group
			 */
			public static final String TRACKING_GROUP_NAME = "tracking_group_name";
	
			/**
			 * Max width of creative.
			 */
			public static final String MAX_WIDTH = "max_width";
	
			/**
			 * Max height of creative.
			 */
			public static final String MAX_HEIGHT = "max_height";
	
			/**
			 * JSON creative content
			 */
			public static final String JSON_CREATIVE_CONTENT = "json_creative_content";
		}
	}

	/**
	 * Every column is NOT NULL, so an insert whose ContentValues leaves any column null or missing
	 * fails. The two size columns are INT, so fetchCreative's <= comparisons are numeric even
	 * though their arguments are passed as strings.
	 */
	private static final String TABLE_CREATIVE_DEFINITION = "CREATE TABLE " + AditionDatabaseContract.Tables.CREATIVE + "( " + 
			AditionDatabaseContract.CreativeColumns.CREATIVE_ID + " TEXT NOT NULL, " + 
			AditionDatabaseContract.CreativeColumns.NETWORK_ID + " TEXT NOT NULL, " +
			AditionDatabaseContract.CreativeColumns.CONTENT_UNIT_ID + " TEXT NOT NULL, " +
			AditionDatabaseContract.CreativeColumns.KEYWORD + " TEXT NOT NULL, " +
			AditionDatabaseContract.CreativeColumns.HUMAN_LANGUAGE + " TEXT NOT NULL, " +
			AditionDatabaseContract.CreativeColumns.TRACKING_GROUP_NAME + " TEXT NOT NULL," +
			AditionDatabaseContract.CreativeColumns.MAX_WIDTH + " INT NOT NULL, " +
			AditionDatabaseContract.CreativeColumns.MAX_HEIGHT + " INT NOT NULL, " +
			AditionDatabaseContract.CreativeColumns.JSON_CREATIVE_CONTENT + " TEXT NOT NULL)";

	private static final String DATABASE_NAME = "adition.db";
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Set on the first getInstance call and reused for the rest of the process.
	 */
	private static DatabaseManager instance = null;

	/**
	 * Database instance
	 */
	private SQLiteDatabase db = null;


	/**
	 * Read/Write lock to guarantee consistent database access.
	 */
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	/**
	 * Both public operations take writeLock, including the read in fetchCreative, because each one
	 * opens and closes the shared db field and must not overlap another call doing the same.
	 */
	private final Lock readLock = rwl.readLock();
	private final Lock writeLock = rwl.writeLock();

	/**
	 * Constructor should be private to prevent direct instantiation. make call to static method "getInstance()" instead
	 */
	private DatabaseManager(final Context context) {
		// No cursor factory is given, so SQLite's default is used. The version number is what
		// drives onCreate and onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * This is a singleton class, so this is the next level of indirection
	 */
	public static DatabaseManager getInstance(final Context context) {
		if (instance == null) {
			// The application context is stored rather than the caller's, so holding the singleton
			// does not keep an Activity alive.
			instance = new DatabaseManager(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {		
		// This runs from getWritableDatabase inside openDatabase while the same thread already
		// holds writeLock. It does not deadlock because the write lock of a ReentrantReadWriteLock
		// is reentrant.
		writeLock.lock();
		try {
			db.execSQL(TABLE_CREATIVE_DEFINITION);
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	/**
	 * Returns null when no row matches or when the stored JSON cannot be parsed.
	 */
	public AdDAO fetchCreative(final String contentUnitId, final String networkId, final String keyword, final String trackingGroupName,
							   final String humanLanguage, int maxWidth, int maxHeight) {
        writeLock.lock();
        try {
			openDatabase();
			AdDAO adDAO = null;

			// The text columns must match exactly, while the stored size only has to fit inside
			// the requested one. For example, a request for 320x50 can return a creative stored as
			// 300x50 but not one stored as 320x100.
			String selection = AditionDatabaseContract.CreativeColumns.CONTENT_UNIT_ID + " = ? AND " +
					AditionDatabaseContract.CreativeColumns.NETWORK_ID + " = ? AND " +
					AditionDatabaseContract.CreativeColumns.KEYWORD + " = ? AND " +
					AditionDatabaseContract.CreativeColumns.TRACKING_GROUP_NAME + " = ? AND " +
					AditionDatabaseContract.CreativeColumns.HUMAN_LANGUAGE + " = ? AND " +
					AditionDatabaseContract.CreativeColumns.MAX_WIDTH + " <= ? AND " +
					AditionDatabaseContract.CreativeColumns.MAX_HEIGHT + " <= ?";
			String[] selectionArgs = {contentUnitId, networkId, keyword, trackingGroupName, humanLanguage, String.valueOf(maxWidth), String.valueOf(maxHeight)};

			// The last argument becomes the ORDER BY clause, so "RANDOM() LIMIT 1" shuffles the
			// matching rows and keeps one, which spreads repeated lookups over every cached match.
			Cursor c = db.query(AditionDatabaseContract.Tables.CREATIVE, null, selection, selectionArgs, null, null, "RANDOM() LIMIT 1");
			if (c.moveToFirst()) {
				try {
					// A parse failure is only logged, and adDAO stays null.
					adDAO = new AdDAO(new JSONObject(c.getString(c.getColumnIndex(AditionDatabaseContract.CreativeColumns.JSON_CREATIVE_CONTENT))));
				} catch (JSONException e) {
					Log.d("problem creating ad from db in DatabaseManager");
				}
			}
			// The cursor is closed before closeDatabase so that no open cursor refers to the
			// handle when it is released.
			c.close();

			closeDatabase();

			return adDAO;
		} finally {
    		writeLock.unlock();
    	}
	}

	public void storeCreative(final AdDAO creative, final String contentUnitID, final String networkID, final String keyword, final int maxWidth, final int maxHeight,
							  final String trackingGroupName, final String humanLanguage) {

    	writeLock.lock();
    	try {
			// Builds the row ID from four creative fields joined by underscores; for example,
			// networkId 12, campaignId 34, bannerId 56 and contentunitId 78 give "12_34_56_78".
			String creativeId = String.format("%s_%s_%s_%s", creative.networkId, creative.campaignId, creative.bannerId, creative.contentunitId);

    		openDatabase();
    		
        	ContentValues valuesCreative = new ContentValues();
        	valuesCreative.put(AditionDatabaseContract.CreativeColumns.CREATIVE_ID, creativeId);
        	// The network and content-unit columns take the creative's own fields, and
        	// fetchCreative later matches its contentUnitId and networkId arguments against these
        	// values.
        	valuesCreative.put(AditionDatabaseContract.CreativeColumns.NETWORK_ID, creative.networkId);
        	valuesCreative.put(AditionDatabaseContract.CreativeColumns.CONTENT_UNIT_ID, creative.contentunitId);
        	valuesCreative.put(AditionDatabaseContract.CreativeColumns.KEYWORD, keyword);
        	valuesCreative.put(AditionDatabaseContract.CreativeColumns.HUMAN_LANGUAGE, humanLanguage);
        	valuesCreative.put(AditionDatabaseContract.CreativeColumns.TRACKING_GROUP_NAME, trackingGroupName);
        	valuesCreative.put(AditionDatabaseContract.CreativeColumns.MAX_WIDTH, maxWidth);
        	valuesCreative.put(AditionDatabaseContract.CreativeColumns.MAX_HEIGHT, maxHeight);
        	// The whole JSON object is stored as text so that fetchCreative can rebuild the AdDAO
        	// from it without any other column.
        	valuesCreative.put(AditionDatabaseContract.CreativeColumns.JSON_CREATIVE_CONTENT, creative.json.toString());
        	db.replace(AditionDatabaseContract.Tables.CREATIVE, null, valuesCreative);
        	
        	closeDatabase();
    	} finally {
    		writeLock.unlock();
    	}
	}
	
	/**
	 * Opens the handle only when none is held, so a second call before closeDatabase reuses it. An
	 * exception while opening is swallowed and leaves db null.
	 */
	private void openDatabase() {	
		try {
			if (db == null) {
				db = getWritableDatabase();
			}	
		} catch (Exception e) {}
	}
	
	private void closeDatabase() {
		// Setting db to null after closing makes the next openDatabase call request a fresh handle
		// instead of reusing a closed one.
		if (db != null) {
			db.close();
			db = null;
		}		
	}
}
