/*
 * Parses the skin string value as a float and yields 0 on failure. The int form truncates, so
 * "2.9" gives 2.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.L;

public class VoSkinValue
{
	public int getIntValue()
	{
		return (int) getFloatValue();
	}

	public float getFloatValue()
	{
		float r = 0;
		try
		{
			r = Float.parseFloat(value);
		}
		catch (Exception e)
		{
			L.v("all", e.toString());
		}
		return r;
	}

	public String	value;

	{
		value = "";
	}
}
