/*
 * Turns a skin color, stored as a six-digit hex string plus a separate alpha, into Android color
 * ints. Both getters return 0 when parsing fails.
 */
package ch.garnefen.watson.model.vo;

import android.graphics.Color;

import ch.garnefen.watson.L;

public class VoSkinColor
{
	public int getAlphaColor()
	{
		int r = 0;

		// Alpha is padded to two hex digits, so alpha 128 with color "ff0000" gives "#80FF0000".
		// An alpha above 255 gives three digits, which parseColor rejects, so the result is 0.
		String alphaHex = Integer.toHexString(alpha);
		if (alphaHex.length() == 1)
		{
			alphaHex = "0" + alphaHex;
		}
		String colorString = "#" + alphaHex + color.toUpperCase();
		try
		{
			r = Color.parseColor(colorString);
		}
		catch (Exception e)
		{
			L.v("Main", e.toString());
		}

		return r;
	}

	public int getColor()
	{
		int r = 0;

		try
		{
			r = Color.parseColor("#" + color);
		}
		catch (Exception e)
		{
			L.v("Main", e.toString());
		}

		return r;
	}

	public String	color;
	public short	alpha;

	{
		color = "000000";
		alpha = 0x00;
	}
}
