package ch.garnefen.watson.model.vo;

import org.json.JSONObject;

/**
 * this is basically a cell data object which contains sizing & positional data for that cell
 */
public class WAVoClusterCell
{
	/**
	 * The gridUnitSize fields keep the raw grid units; factorX and factorY are divided by the
	 * cluster's gridUnitsX.
	 */
	public int	fontSizeAuthor;
	public int	belowOf;
	public int	cell;
	public int	fontSizeL;
	public int	fontSizeM;
	public int	fontSizeS;
	public int	fontSizeUpperTitle;
	public JSONObject customData;
	public int	leftOf;
	public float	factorX;
	public float	factorY;
	public float	gridUnitSizeX;
	public float	gridUnitSizeY;
}
