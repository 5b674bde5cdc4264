/*
 * Loads and serves the static table of cluster layouts. For each device width, cluster size and
 * mask, it keeps the grid dimensions, a cluster type and the ordered list of sub-cells with
 * position links, size factors and font sizes. initCells parses the whole layout JSON into a
 * temporary map through addDevice. It swaps that map into the shared static one only when at least
 * one entry was built, so an empty load keeps the previous table. The lookup methods read the
 * static map and need a successful initCells first, because the map stays null until then.
 */
package ch.garnefen.watson.model.vo;

import android.content.Context;

import ch.garnefen.watson.model.vo.WAVoCluster.WAClusterSize;
import ch.garnefen.watson.model.vo.WAVoCluster.WAClusterType;
import ch.garnefen.watson.util.DDUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WAVoClusterSize
{
	public float					gridUnitsX;
	public float					gridUnitsY;
	public WAClusterType			clusterType;

	public ArrayList<WAVoClusterCell>	subCells;

	/**
	 * Keyed as deviceWidth, enum name and mask joined by underscores, e.g. ending in
	 * "_WAClusterSize_2Cells_5". Only initCells assigns it.
	 */
	private static HashMap<String, WAVoClusterSize> clusters;

	public static void addDevice(int deviceWidth, WAClusterType clusterType, WAClusterSize clusterSize, int clusterMask, float gridUnitsY,
								 float gridUnitsX, int cellId, int leftIndex, int belowIndex, float factorX, float factorY, 
								 int fontSizeS, int fontSizeM, int fontSizeL, int fontSizeUpdperTitle, int fontSizeAuthor,
								 HashMap<String, WAVoClusterSize> tmpClusters, JSONObject customData)
	{
		// Builds one sub-cell and appends it to the layout for its key, creating that layout on
		// first use.
		WAVoClusterCell data = new WAVoClusterCell();
		data.cell = cellId;
		data.leftOf = leftIndex;
		data.belowOf = belowIndex;
		
		// The raw grid-unit sizes are kept beside the normalized factors below.
		data.gridUnitSizeX = factorX;
		data.gridUnitSizeY = factorY;
		
		// For example, factorX 2 and factorY 1 on a grid 4 units wide give 0.5 and 0.25.
		data.factorX = factorX / gridUnitsX; // relative to the total grid width
		data.factorY = factorY / gridUnitsX; // relative to the total grid width
		
		data.fontSizeS = fontSizeS;
		data.fontSizeM = fontSizeM;
		data.fontSizeL = fontSizeL;
		data.fontSizeUpperTitle = fontSizeUpdperTitle;
		data.fontSizeAuthor = fontSizeAuthor;
		
		data.customData = customData;

		String key =  deviceWidth + "_" + clusterSize + "_" + clusterMask;

		WAVoClusterSize vo;
		// Later cells with the same key join the existing layout. The grid units and type from the
		// first cell are kept, and later values are ignored.
		if (tmpClusters.containsKey(key) == true)
		{
			vo = tmpClusters.get(key);
		}
		else
		{
			vo = new WAVoClusterSize();
			vo.gridUnitsX = gridUnitsX;
			vo.gridUnitsY = gridUnitsY;
			vo.clusterType = clusterType;
			vo.subCells = new ArrayList<WAVoClusterCell>();
			tmpClusters.put(key, vo);
		}

		// Cells keep their JSON order within a layout.
		vo.subCells.add(data);
	}

	/**
	 * Returns true only when the table was replaced. Null arguments or no usable cluster return
	 * false.
	 */
	public static boolean initCells(Context context, JSONObject jso)
	{
		boolean res = false;
		if(context != null && jso != null)
		{
			// The table is built aside so that lookups never see a half-filled table.
			HashMap<String, WAVoClusterSize> tmpClusters = new HashMap<String, WAVoClusterSize>();

			Iterator<?> keys = jso.keys();
			while(keys.hasNext())
			{
				JSONArray jsa = null;
				String key = (String) keys.next();
				// Each top-level key names a device class and maps to an array of cluster
				// definitions.
				jsa = jso.optJSONArray(key);
				for(int j = 0; j < jsa.length(); ++j)
				{
					JSONObject jsoCluster = jsa.optJSONObject(j);
					if (jsoCluster != null)
					{
						int deviceWidth = DDUtils.WA_MAX_WIDTH_MOBILE;
						// "DESKTOP" and "TABLET" map to their own widths; any other key is treated
						// as mobile.
						switch(key){
						case "DESKTOP":
							deviceWidth = DDUtils.WA_MAX_WIDTH_DESKTOP;
							break;
						case "TABLET":
							deviceWidth = DDUtils.WA_MAX_WIDTH_TABLET;
							break;
						default:
							deviceWidth = DDUtils.WA_MAX_WIDTH_MOBILE;
							break;
						}

						// type 
						WAClusterType clusterType = WAClusterType.WAClusterType_Default;
						// A missing or unknown type string falls back to Default.
						switch(jsoCluster.optString("type")){
						case "Theme":
							clusterType = WAClusterType.WAClusterType_Theme;
							break;
						case "WBridge":
							clusterType = WAClusterType.WAClusterType_WBridge;
							break;
						case "Headlines":
							clusterType = WAClusterType.WAClusterType_Headlines;
							break;
						case "SimpleTeaser":
							clusterType = WAClusterType.WAClusterType_SimpleTeaser;
							break;
						default:
							clusterType = WAClusterType.WAClusterType_Default;
							break;
						}

						// size 
						int csize = jsoCluster.optInt("size");
						WAClusterSize clusterSize = WAClusterSize.WAClusterSize_1Cell;
						if(csize==6)					clusterSize = WAClusterSize.WAClusterSize_6Cells;
						else if(csize==5)				clusterSize = WAClusterSize.WAClusterSize_5Cells;
						else if(csize==4)				clusterSize = WAClusterSize.WAClusterSize_4Cells;
						else if(csize==3)				clusterSize = WAClusterSize.WAClusterSize_3Cells;
						else if(csize==2)				clusterSize = WAClusterSize.WAClusterSize_2Cells;
						else							clusterSize = WAClusterSize.WAClusterSize_1Cell;
						
						// mask
						int clusterMask = jsoCluster.optInt("mask");

						// grid units
						float gridUnitsY = (float) jsoCluster.optDouble("gridUnitsY");
						float gridUnitsX = (float) jsoCluster.optDouble("gridUnitsX");

						// cells
						JSONArray cells;
						try
						{
							// A cluster without an "elements" array is skipped whole by the outer
							// catch.
							cells = jsoCluster.getJSONArray("elements");

							for(int k=0; k<cells.length(); ++k)
							{
								try{
									JSONObject cell = cells.getJSONObject(k);

									int cellId  	= cell.optInt("cellId");
									// The JSON "rightOf" link is stored as leftOf.
									int leftIndex	= cell.optInt("rightOf");
									int belowIndex	= cell.optInt("belowOf");
									
									
									float factorX = (float) cell.optDouble("factorX");
									float factorY = (float) cell.optDouble("factorY");
									
									// A cell without a titleFontSize object throws here, and only
									// that cell is skipped.
									JSONObject oTitleFontSize = cell.getJSONObject("titleFontSize");
									
									int fontSizeS 			= oTitleFontSize.optInt("s");
									int fontSizeM 			= oTitleFontSize.optInt("m");
									int fontSizeL 			= oTitleFontSize.optInt("l");
									int fontSizeUpdperTitle 	= cell.optInt("upperTitleFontSize");
									int fontSizeAuthor 		= cell.optInt("authorFontSize");
									
									JSONObject customData 		= cell.optJSONObject("customData");

									addDevice(deviceWidth, clusterType, clusterSize, clusterMask,
											gridUnitsY,	gridUnitsX,
											cellId, leftIndex, belowIndex,
											factorX, factorY,
											fontSizeS, fontSizeM, fontSizeL, fontSizeUpdperTitle, fontSizeAuthor,
											tmpClusters, customData);
								}
								catch (JSONException e)
								{
									continue;
								}
							}
						}
						catch (JSONException e)
						{
							continue;
						}
					}
				}
			}
			// An empty result leaves the previously loaded table in place.
			if(tmpClusters.size()>0)
			{
				clusters = tmpClusters;
				res = true;
			}
		}
		return res;

	}

	/**
	 * Returns the live sub-cell list of the matching layout, or null when no layout has that key.
	 */
	public static ArrayList<WAVoClusterCell> getClusterCellByDevice(int deviceSize, WAClusterSize clusterSize, int clusterMask)
	{
		ArrayList<WAVoClusterCell> cells = null;
		String key =  deviceSize + "_" + clusterSize + "_" + clusterMask;
		WAVoClusterSize vo = null;
		if(clusters.containsKey(key))
		{
			vo = clusters.get(key);
		}

		if(vo != null)
		{
			cells = vo.subCells;
		}
		return cells;
	}

	public static WAVoClusterSize getClusterSizeByDevice(int deviceSize, WAClusterSize clusterSize, int clusterMask)
	{
		// Uses the same key format as addDevice, so the device size must be one of the DDUtils
		// width constants used while loading.
		String key =  deviceSize + "_" + clusterSize + "_" + clusterMask;
		return clusters.containsKey(key) ? clusters.get(key) : null;
	}
}
