/*
 * Holds one media string per screen density bucket, each empty by default.
 */
package ch.garnefen.watson.model.vo;

public class VoSkinMedia
{
	public String hdpi;
	public String ldpi;
	public String mdpi;
	public String xdpi;

	{
		hdpi = "";
		ldpi = "";
		mdpi = "";
		xdpi = "";
	}

}
