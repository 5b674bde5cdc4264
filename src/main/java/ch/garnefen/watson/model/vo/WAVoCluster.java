/*
 * Describes one front-page cluster parsed from JSON: its cell count, layout mask, background
 * color, sizing hints, stack or slider mode and tag ids. jsonToVo reads these fields and derives
 * specialType. It then looks up the per-device cell layouts that WAVoClusterSize loaded earlier,
 * keyed by device width, size and mask, so WAVoClusterSize.initCells must have succeeded before
 * any cluster is built. A cluster with no layout for any one of the three device widths is
 * rejected, and the cluster type is taken from the desktop layout.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.L;
import ch.garnefen.watson.WASettings;
import ch.garnefen.watson.util.DDUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WAVoCluster
{
	/**
	 * Ordinals 1 to 6 match the cell counts, and Undefined sits at 0. This lets jsonToVo index
	 * values() directly by the JSON size.
	 */
	public static enum WAClusterSize
	{
		WAClusterSize_Undefined,
		WAClusterSize_1Cell,
		WAClusterSize_2Cells,
		WAClusterSize_3Cells,
		WAClusterSize_4Cells,
		WAClusterSize_5Cells,
		WAClusterSize_6Cells,
		WAClusterSizeCount
	}

	public static enum WA_1erClusterSize
	{
		WA_1erClusterSize_Default,
		WA_1erClusterSize_IntrinsicHeight,
		WA_1erClusterSize_FixedHeight,
		WA_1erClusterSize_AspectRatio
	}

	public static enum WAClusterType
	{
		WAClusterType_Default,
		WAClusterType_Theme,
		WAClusterType_WBridge,
		WAClusterType_Headlines,
		WAClusterType_SimpleTeaser
	}

	public int						backgroundColor;
	public int						clusterMask;
	public WAClusterSize			clusterSize;
	public WAClusterType			clusterType;
	public ArrayList<Object>		data;
	public boolean					isStack;
	// stack & slider
	public boolean					isSlider;
	// sizing
	public int						heightDesktop;
	public int						heightSmartPhone;
	public int						heightTablet;
	public float					aspectRatio;
	public WA_1erClusterSize		specialType;
	public int						paddingBottom;
	public WAVoFrontSection			section;
	public List<Integer>			tagIds;

	public WAVoClusterSize			voClusterSizeDesktop;
	public WAVoClusterSize			voClusterSizeTablet;
	public WAVoClusterSize			voClusterSizeMobile;

	/**
	 * Mask used for the synthetic one-cell cluster that hosts sliders and stacks. The loaded
	 * layout table must contain this mask for the lookups to find it.
	 */
	static final int WA_CLUSTER_MASK_FOR_SLIDER_AND_BUZZ_STACK = 0b1111101001;

	{
		// Every new cluster starts with the configured front gap as bottom padding and a non-null
		// empty section, including clusters not built from JSON.
		paddingBottom = WASettings.WA_FRONT_GAP_PX();
		section = WAVoFrontSection.emptySection();
	}

	public void setClusterSize(WAVoCluster.WAClusterSize clusterSize)
	{
		this.clusterSize = clusterSize;
	}

	/**
	 * Aspect ratio wins over fixed heights; fixed height needs all three heights positive,
	 * otherwise specialType stays as it is.
	 */
	public void setSpecialTypeBySize()
	{
		// For example, aspect ratio 1.5 picks AspectRatio even when all heights are set, while
		// heights 200, 300 and 0 pick nothing.
		if (aspectRatio > 0)
		{
			specialType = WA_1erClusterSize.WA_1erClusterSize_AspectRatio;
		}
		else if (heightSmartPhone > 0 && heightTablet > 0 && heightDesktop > 0)
		{
			specialType = WA_1erClusterSize.WA_1erClusterSize_FixedHeight;
		}
	}

	public static WAVoCluster jsonToVo(JSONObject json, WAVoFrontSection section)
	{
		WAVoCluster vo = null;
		// Returns null for null json or section, an undefined size, a non-positive mask, or any
		// missing device layout.
		if (json != null && section != null)
		{
			vo = new WAVoCluster();
			vo.section = section;
			vo.data = new ArrayList<Object>();
			// A missing size reads as 0, i.e. Undefined, and is rejected below. A value outside
			// 0..7 throws ArrayIndexOutOfBoundsException.
			vo.clusterSize = WAClusterSize.values()[json.optInt("size")];
			vo.clusterMask = json.optInt("mask");

			vo.backgroundColor = DDUtils.hexStringToUiColor(DDUtils.getStringParam(json, "background_color"), 1.0f, 0);
			vo.heightSmartPhone = json.optInt("height_smartphone");
			vo.heightTablet = json.optInt("height_tablet");
			vo.heightDesktop = json.optInt("height_desktop");

			vo.aspectRatio = (float) json.optDouble("aspect_ratio", 0);

			// Both flags require "stack" to be true. stack_type "stack" sets isStack, "stripe"
			// sets isSlider, and any other value leaves both false.
			vo.isStack = DDUtils.getBooleanValue(json, "stack") && "stack".equals(DDUtils.getStringParam(json, "stack_type"));
			vo.isSlider = DDUtils.getBooleanValue(json, "stack") && "stripe".equals(DDUtils.getStringParam(json, "stack_type"));

			// This runs on a fresh object, so specialType stays null unless the aspect ratio or
			// all three heights are positive.
			vo.setSpecialTypeBySize();

			
			/* with mask & size known, look up the per-device cluster sizes from WAVoClusterSize,
			 * where the sub cells are structured
			*/
			if(vo.clusterSize == WAClusterSize.WAClusterSize_Undefined)
			{
				L.v("*******WARNING******* WAVoCluster.clusterSize is undefined !!!!!!!!!");
				return null;
			}
			if(vo.clusterMask <= 0)
			{
				L.v("*******WARNING******* WAVoCluster.clusterMask is undefined !!!!!!!!!");
				return null;
			}

			// device widths: desktop, tablet, smartphone
			vo.voClusterSizeDesktop = WAVoClusterSize.getClusterSizeByDevice(DDUtils.WA_MAX_WIDTH_DESKTOP, vo.clusterSize, vo.clusterMask);
			vo.voClusterSizeTablet = WAVoClusterSize.getClusterSizeByDevice(DDUtils.WA_MAX_WIDTH_TABLET, vo.clusterSize, vo.clusterMask);
			vo.voClusterSizeMobile = WAVoClusterSize.getClusterSizeByDevice(DDUtils.WA_MAX_WIDTH_MOBILE, vo.clusterSize, vo.clusterMask);

			// Every device layout is required; the cluster is dropped rather than returned
			// half-built.
			if(vo.voClusterSizeDesktop == null || vo.voClusterSizeTablet == null || vo.voClusterSizeMobile == null)
			{
				return null;
			}
			else
			{	// by the way, the clusterType can be taken from the desktop voClusterSize
				vo.clusterType = vo.voClusterSizeDesktop.clusterType;
			}

			// Tag ids are parsed last, only for clusters that passed every check.
			vo.tagIds = parseTagIds(json);
		}
		return vo;
	}
	
	public static WAVoCluster createSpacialClusterforSliderAndStack()
	{
		// Builds the synthetic one-cell white cluster with default type and special type; section
		// and padding come from the instance initializer. The type is then replaced by the desktop
		// layout's type, which requires that layout to be present for this size and mask.
		WAVoCluster vo = new WAVoCluster();
		vo.clusterSize = WAClusterSize.WAClusterSize_1Cell;
		vo.clusterMask = WA_CLUSTER_MASK_FOR_SLIDER_AND_BUZZ_STACK;
		vo.clusterType = WAClusterType.WAClusterType_Default;
		vo.specialType = WA_1erClusterSize.WA_1erClusterSize_Default;
		vo.backgroundColor = 0xFFFFFFFF; // white
		vo.voClusterSizeDesktop = WAVoClusterSize.getClusterSizeByDevice(DDUtils.WA_MAX_WIDTH_DESKTOP, vo.clusterSize, vo.clusterMask);
		vo.voClusterSizeTablet = WAVoClusterSize.getClusterSizeByDevice(DDUtils.WA_MAX_WIDTH_TABLET, vo.clusterSize, vo.clusterMask);
		vo.voClusterSizeMobile = WAVoClusterSize.getClusterSizeByDevice(DDUtils.WA_MAX_WIDTH_MOBILE, vo.clusterSize, vo.clusterMask);
		vo.clusterType = vo.voClusterSizeDesktop.clusterType;
		
		return vo;
	}

	private static List<Integer> parseTagIds(JSONObject json)
	{
		// Always returns a list, which is empty when "tags" is absent. Entries that getInt cannot
		// read as an int are skipped silently.
		List<Integer> tagsIds = new ArrayList<Integer>();
		JSONArray jsonArray = json.optJSONArray("tags");
		if (jsonArray != null)
		{
			for (int i = 0; i < jsonArray.length(); i++)
			{
				Integer tagId = 0;
				try
				{
					tagId = jsonArray.getInt(i);
					tagsIds.add(tagId);
				}
				catch (JSONException e)
				{
				}
			}
		}
		return tagsIds;
	}

	public boolean isThemeCluster()
	{
		return (clusterType == WAClusterType.WAClusterType_Theme);
	}

	public boolean isHeadlinesCluster()
	{
		return (clusterType == WAClusterType.WAClusterType_Headlines);
	}

	public boolean isSimpleTeaserCluster()
	{
		return (clusterType == WAClusterType.WAClusterType_SimpleTeaser);
	}

	@Override
	public String toString()
	{
		return "clusterSize=" + clusterSize + " clusterMask=" + clusterMask;
	}
}
