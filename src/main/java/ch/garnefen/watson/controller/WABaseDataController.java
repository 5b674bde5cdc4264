package ch.garnefen.watson.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;

import ch.garnefen.watson.Environment;
import ch.garnefen.watson.L;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.model.vo.WAVoClusterSize;
import ch.garnefen.watson.util.AMServiceRequest2;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WAResultBlock2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the base data (clusters, translations, footer menu) from the server. It falls back to the
 * copy saved from an earlier load, then to the bundled asset.
 */
public class WABaseDataController {

	public static final String WA_LAST_BASE_DATA_SYNC_APP_VERSION = "lastBaseDataSyncAppVersion";
	public static final String WA_LAST_BASE_DATA_SYNC = "lastBaseDataSync";

	private Context _context;
	private boolean _isInitialized;
	private boolean requestPending = false;

	private static final Handler mHandler = new Handler();
	private SharedPreferences sharedPreferences;

	public WABaseDataController(Context context) {
		_context = context;
		_isInitialized = false;
		sharedPreferences = context.getSharedPreferences("WatsonSharedPreferences", Context.MODE_PRIVATE);
		initBaseData();
	}

	/**
	 * Methode zum Laden der BaseData.
	 * 
	 * Die BaseData werden zuerst lokal geladen, danach wird das verzoegerte Laden vom Server eingeplant.
	 */
	public void initBaseData() {
		// A new app version or a debug build discards the saved file, so data from an older
		// version is not parsed.
		if (Environment.TYPE == Environment.Type.DEBUG || DDUtils.getAppVersion() != sharedPreferences.getInt(WA_LAST_BASE_DATA_SYNC_APP_VERSION, 0)) {
			deletePersistedBaseData(_context);
		}

		if (!_isInitialized) {
			// Lokales Laden der Basedata
			prepareBaseData(null);
		}

		// Laden der Basedata vom Server
		syncBaseDataDelayed();
	}

	/**
	 * Startet die Synchronisation der BaseData.
	 */
	public void syncBaseDataDelayed() {
		if (Environment.TYPE == Environment.Type.DEBUG) {
			L.d("[BaseData] Debug environment detected. Skipping loading of basedata from server.");
			return;
		}

		// Only one fetch is scheduled at a time. The flag is reset when the request completes or
		// no update is needed.
		if (!requestPending) {
			requestPending = true;

			// Erstelle schwache Referenz auf den aktuellen Controller.
			final WeakReference<WABaseDataController> softRef = new WeakReference<WABaseDataController>(this);

			// Frueheste Startzeit ist 10 Minuten nach dem App-Start und die Verzoegerung ergibt sich aus der Zufallszeit.
			long updateTime = 1000 * 60 * 10 + getRandomTimeDuringUpdateWindow();
			// The delay runs from 10 minutes to just under 40, e.g. a random 15 minutes gives 25
			// minutes.
			L.d("[BaseData] Scheduling fetching of basedata in %d seconds (= %d min)", Math.round(updateTime / 1000), Math.round(updateTime / 1000 / 60));
			// The runnable holds only a weak reference. If the controller has been collected, the
			// fetch is dropped.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Checke ob die WABaseDataController Instanz noch existiert.
					WABaseDataController ref = softRef.get();
					if (ref != null) {
						ref.loadBaseDataFromServer();
					}
				}
			}, updateTime);
		}
	}

	/**
	 * Generiert eine zufaellige Zahl welche auf der Android-ID basiert.
	 * 
	 * @return Random-Zeit-Wert in Millisekunden im Bereich von 0 bis 30 Minuten.
	 */
	private long getRandomTimeDuringUpdateWindow() {
		Random generator;
		try {
			// Wird eine Zufallszahl aus der Android-ID generiert, so hat jedes Device ein eigenes Zeitfenster, welches aber vom Device
			// reproduziert werden kann.
			String id = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// A missing id or one that is not valid hex goes to the fallback below. Only the low
			// 64 bits seed the generator.
			BigInteger idInt = new BigInteger(id, 16);
			generator = new Random(idInt.longValue());
		}
		catch (NumberFormatException | NullPointerException e) {
			generator = new Random();
			L.d("[BaseData] Falling back to default random generator.");
		}
		// Maximale Verzoegerungszeit betraegt 30 Minuten (1000ms * 60s * 30m).
		return generator.nextInt(1000 * 60 * 30);
	}

	/**
	 * Ueberprueft, ob die BaseData vom Server neu geladen oder die lokale Kopie verwendet werden soll.
	 */
	private boolean isUpdateNeeded() {
		boolean updateNeeded = true;

		// Pruefe, wann die BaseData zum letzten Mal vom Server geladen wurden.
		long lastBaseDataSync = sharedPreferences.getLong(WA_LAST_BASE_DATA_SYNC, 0);
		// A missing or zero timestamp always forces an update.
		if (lastBaseDataSync <= 0) {
			L.d("[BaseData] Has never been synced.");
		}
		else {
			// Aktuelle Zeit - letzter Sync
			long timeIntervalSinceLastSync = GregorianCalendar.getInstance().getTimeInMillis() - lastBaseDataSync;

			// Aktualisiere Daten, wenn letzter Sync aelter als 1 Tag ist.
			long updateInterval = 1000 * 60 * 60 * 24;

			L.d("[BaseData] Using update interval of %d seconds.", updateInterval);
			L.d("[BaseData] Last time basedata was loaded was %d seconds ago.", timeIntervalSinceLastSync);
			// Vergleiche, wann die BaseData zu letzten Mal geladen wurden.
			if (timeIntervalSinceLastSync > updateInterval) {
				updateNeeded = true;
			}
			else {
				updateNeeded = false;
			}
		}

		return updateNeeded;
	}

	/**
	 * Einlesen der Basedata vom Server
	 */
	private void loadBaseDataFromServer() {
		if (isUpdateNeeded()) {
			L.d("[BaseData] Fetching basedata from server.");
			// The app version is part of the path, so each version gets its own base data.
			URL url = DDUtils.createUrlRelativeToBaseUrl("/cc/app/EVER/android_" + DDUtils.getAppVersion());
			AMServiceRequest2 req = new AMServiceRequest2(url, AMServiceRequest2.WARequestMethod.POST);
			req.setCopletionBlock(new WAResultBlock2() {
				@Override
				public void run() {
					L.d("[BaseData] Basedata from server received.");
					
					requestPending = false;

					// Parse das Ergebnis vom Server und speichere im lokalen Speicher falls Parsing erfolgreich.
					JSONObject loadedJsonBaseData = parseJSON(request.result);
					prepareBaseData(loadedJsonBaseData);
				}
			});
			req.start();
		}
		else {
			requestPending = false;
		}
	}

	/**
	 * Versucht die BaseData in dieser Reihenfolge zu parsen: <br>
	 * 1. Nimm die BaseData welche vom Server kommt. <br>
	 * 2. Wenn Server-BaseData nicht vorhanden oder nicht bearbeitbar gescheitert. Nehme lokale BaseData welche bereits
	 * vorher vom Server geladen wurden. <br>
	 * 3. Wenn kein Zugriff auf den Server moeglich bzw. kein Datensatz vom Server zurückgekommen ist, nehme lokale
	 * BaseData aus dem Projekt.
	 */
	private void prepareBaseData(JSONObject baseData) {
		/**
		 * @note Parsing sofern moeglich
		 */
		boolean baseDataIsValid = parseBaseData(baseData);

		// Only data that passes validation records a sync time. After a fallback, the next
		// scheduled load fetches again.
		if (baseDataIsValid) {
			/**
			 * @note wenn valid, speichere basedata lokal auf Festplatte
			 */
			Calendar date = GregorianCalendar.getInstance();
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong(WA_LAST_BASE_DATA_SYNC, date.getTimeInMillis());
			editor.putInt(WA_LAST_BASE_DATA_SYNC_APP_VERSION, DDUtils.getAppVersion());
			editor.apply();

			persistBaseData(_context, baseData);

			baseDataLoaded();
		}
		else if (parseBaseData(loadBaseDataFromDocumentsDirectory())) {
			/**
			 * @note versuche lokal gespeicherte daten zu nehmen
			 */
			baseDataLoaded();
		}
		else {
			/**
			 * @note versuche assets daten zu nehmen
			 */
			JSONObject jsonObject = loadBaseDataFromAssetsFolder();
			// The bundled asset records the app version but no sync time.
			if (parseBaseData(jsonObject)) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putInt(WA_LAST_BASE_DATA_SYNC_APP_VERSION, DDUtils.getAppVersion());
				editor.apply();

				persistBaseData(_context, jsonObject);

				baseDataLoaded();
			}
		}
	}

	private JSONObject loadBaseDataFromAssetsFolder() {
		String fileContent = DDUtils.readAssetFile(_context, "basedata.json");
		return parseJSON(fileContent);
	}

	private JSONObject loadBaseDataFromDocumentsDirectory() {
		String data = readFile(_context);
		return parseJSON(data);
	}

	private static JSONObject parseJSON(String json) {
		if (json == null) return null;
		JSONObject result = null;
		try {
			result = new JSONObject(json);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Valid only if the clusters initialize and at least one footer item exists. Clusters and
	 * translations are applied even if later checks fail.
	 */
	private boolean parseBaseData(JSONObject baseData) {
		boolean valid = false;
		if (baseData != null) {
			boolean clusterSettingsValid = WAVoClusterSize.initCells(_context, baseData.optJSONObject("clusters"));

			if (clusterSettingsValid) {

				// get translations from baseData
				JSONObject jsonTranslations = baseData.optJSONObject("translations");

				if (jsonTranslations != null && jsonTranslations.length() > 0) {

					HashMap<String, String> translations = new HashMap<String, String>();

					// iterate over all keys of json object
					Iterator<?> keys = jsonTranslations.keys();
					while (keys.hasNext()) {
						String keyTag = (String) keys.next();
						String value = jsonTranslations.optString(keyTag);

						// add tag and value to hashmap if both are valid
						if (DDUtils.hasContent(keyTag) && DDUtils.hasContent(value)) {
							translations.put(keyTag, value);
						}
					}

					if (translations.size() > 0) {
						Translate.setClang(translations);
					}
					else {
						// Translations that are present but have no usable entry make the data
						// invalid.
						return valid;
					}
				}
				
				JSONObject menuFooter = baseData.optJSONObject("menu_footer");
				
				ArrayList<HashMap<String, String>> footerItems = new ArrayList<HashMap<String,String>>();
				if (menuFooter !=null && menuFooter.length()>0){
					JSONArray items = menuFooter.optJSONArray("items");
					
					if(items != null && items.length()>0){
						for (int i = 0; i < items.length(); i++) {
							JSONObject obj = items.optJSONObject(i);
						
							if (obj != null){
								HashMap<String, String> footerItem = new HashMap<String, String>();								
								Iterator<?> keys = obj.keys();
								while (keys.hasNext()) {
									String keyTag = (String) keys.next();
									String value = obj.optString(keyTag);
									
									if (DDUtils.hasContent(keyTag) && DDUtils.hasContent(value)) {
										footerItem.put(keyTag, value);
									}
								}
								
								// An item whose values are all empty is still added, as an empty
								// map.
								footerItems.add(footerItem);
							}
						}
					}
				}
				
				if(footerItems.size() > 0){
					WASettings.menuFooterItems = footerItems;
					valid = true;
				}
			}
		}
		return valid;
	}

	/**
	 * The return value only tells whether a context was given; a failed write still returns true.
	 */
	private static boolean persistBaseData(Context context, JSONObject jsonBaseData) {
		if (context != null) {
			String baeDataString = jsonBaseData.toString();

			try {
				FileOutputStream outputStream;
				outputStream = context.openFileOutput("baseData.json", Context.MODE_PRIVATE);
				outputStream.write(baeDataString.getBytes());
				outputStream.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		return false;
	}

	private void deletePersistedBaseData(Context context) {
		File file = context.getFileStreamPath("baseData.json");
		if (file.exists()) {
			context.deleteFile("baseData.json");

			SharedPreferences.Editor editor = sharedPreferences.edit();
			// The sync time is removed only when the file existed.
			editor.remove(WA_LAST_BASE_DATA_SYNC);
			editor.apply();
		}
	}

	/**
	 * Returns null if the file is missing or unreadable. Lines are joined without separators.
	 */
	private static String readFile(Context context) {
		if (context != null) {
			try {
				FileInputStream in = context.openFileInput("baseData.json");
				InputStreamReader inputStreamReader = new InputStreamReader(in);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line);
				}
				return sb.toString();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	private void baseDataLoaded() {
		_isInitialized = true;
	}

}
