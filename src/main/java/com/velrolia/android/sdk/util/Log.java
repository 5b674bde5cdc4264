/*
 * Gates Android logcat output and remote error reports behind two static levels, LOG_LEVEL and
 * REPORT_LEVEL, which are both off by default. Each method writes to logcat once LOG_LEVEL reaches
 * its threshold. The d methods that take a tag or a Throwable, and every e method, also send an
 * ErrorReportTask report once REPORT_LEVEL reaches that threshold and both context and aditionView
 * are set. The single-argument d methods only write to logcat.
 */
package com.velrolia.android.sdk.util;

import android.content.Context;

import com.velrolia.android.sdk.AditionView;
import com.velrolia.android.sdk.ErrorReportTask;

public class Log {
	/**
	 * The levels are cumulative: with LOG_LEVEL at LEVEL_ERRORS (1), the e methods print but the d
	 * methods, which need 2, do not.
	 */
	public static int LEVEL_OFF = 0;
	public static int LEVEL_ERRORS = 1;
	public static int LEVEL_DEBUG = 2;
	
	public static int REPORT_LEVEL = LEVEL_OFF;
	public static int LOG_LEVEL = LEVEL_OFF;
	
	/**
	 * Reporting stays off until both of these are assigned, whatever REPORT_LEVEL is.
	 */
	public static Context context;
	public static AditionView aditionView;
	
	public static void setLevel(int level) {
		LOG_LEVEL = level;
	}
	
	public static void setReportLevel(int level) {
		REPORT_LEVEL = level;
	}

	public static void d(String message) {
		if (LOG_LEVEL >= LEVEL_DEBUG) {
			android.util.Log.d("AdSDK", message);
		}			
	}
	
	public static void d(int message) {
		if (LOG_LEVEL >= LEVEL_DEBUG) {
			android.util.Log.d("AdSDK", String.valueOf(message));
		}			
	}
	
	public static void d(float message) {
		if (LOG_LEVEL >= LEVEL_DEBUG) {
			android.util.Log.d("AdSDK", String.valueOf(message));
		}			
	}
	
	public static void d(String tag, String message) {
		if (LOG_LEVEL >= LEVEL_DEBUG) {
			android.util.Log.d(tag, message);
		}
		if (REPORT_LEVEL >= LEVEL_DEBUG && context != null && aditionView != null) {
			// The tag and message travel as the report's parameters, and a new ErrorReportTask is
			// made for each report.
			String[] params = {tag, message};
			new ErrorReportTask(context, aditionView).reportError(params);
		}
	}

	public static void d(String tag, String message, Throwable t) {
		if (LOG_LEVEL >= LEVEL_DEBUG) {
			android.util.Log.d(tag, message, t);
		}
		if (REPORT_LEVEL >= LEVEL_DEBUG && context != null && aditionView != null) {
			String[] params = {tag, message};
			new ErrorReportTask(context, aditionView).reportException(t, params);
		}		
	}
	
	public static void d(String message, Throwable t) {
		d("AdSDK", message, t);
	}
	
	public static void e(String tag, String message, Throwable t) {
		if (LOG_LEVEL >= LEVEL_ERRORS) {
			android.util.Log.e(tag, message, t);
		}
		if (REPORT_LEVEL >= LEVEL_ERRORS && context != null && aditionView != null) {
			String[] params = {tag, message};
			new ErrorReportTask(context, aditionView).reportException(t, params);
		}
	}
	
	public static void e(String message, Throwable t) {
		e("AdSDK", message, t);
	}

	public static void e(String tag, String message) {
		if (LOG_LEVEL >= LEVEL_ERRORS) {
			android.util.Log.e(tag, message);
		}
		if (REPORT_LEVEL >= LEVEL_ERRORS && context != null && aditionView != null) {
			String[] params = {tag, message};
			new ErrorReportTask(context, aditionView).reportError(params);
		}			
	}

	public static void e(Throwable t, String... params) {
		if (LOG_LEVEL >= LEVEL_ERRORS) {
			// The logcat message is the Throwable's own message, and the params are only passed on
			// to the report.
			android.util.Log.e("AdSDK", t.getMessage(), t);
		}
		if (REPORT_LEVEL >= LEVEL_ERRORS && context != null && aditionView != null) {
			new ErrorReportTask(context, aditionView).reportException(t, params);
		}			
	}
}
