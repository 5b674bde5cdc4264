/*
 * Holds intent action string constants, each equal to its own field name, for opening the
 * dashboard, syncing a tag by id or name, and marking user-induced actions.
 */
package ch.garnefen.watson.model.vo;

/**
 * Wrapper Class for known intent action constants
 */
public class WAIntentActions
{
	public static final String	OPEN_DASHBOARD_MESSAGE			= "OPEN_DASHBOARD_MESSAGE";
	
	public static final String	OPEN_DASHBOARD					= "OPEN_DASHBOARD";

	public static final String	SYNC_TAG_BY_ID					= "SYNC_TAG_BY_ID";

	public static final String	SYNC_TAG_BY_NAME				= "SYNC_TAG_BY_NAME";

	public static final String	USER_INDUCED					= "USER_INDUCED";
}
