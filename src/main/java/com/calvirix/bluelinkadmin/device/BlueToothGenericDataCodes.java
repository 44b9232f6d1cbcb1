/*
 * Translates status codes into localized messages read from string resources through the
 * application context. Zero means success and 0x80 to 0x85 are specific errors. Any other value,
 * for example 0x01 or 0x86, maps to the unknown-error string.
 */
package com.calvirix.bluelinkadmin.device;

import com.calvirix.bluelinkadmin.BTApplication;
import com.calvirix.bluelinkadmin.R;

public class BlueToothGenericDataCodes {
	
	public final static int BLUELINK_APP_SUCCESS					= 0x00;
	public final static int BLUELINK_APP_ERR_UNSUPPORTED            = 0x80;
	public final static int BLUELINK_APP_ERR_INVALID_RIGHTS         = 0x81;
	public final static int BLUELINK_APP_ERR_SERVICE_BUSY           = 0x82;
	public final static int BLUELINK_APP_ERR_INVALID_LENGTH			= 0x83;
	public final static int BLUELINK_APP_ERR_INVALID_VALUE 			= 0x84;
	public final static int BLUELINK_APP_ERR_TIME_SET_ERROR			= 0x85;
	
	
	/**
	 * Looks up the string again on each call, so the text follows the current resource
	 * configuration; it needs BTApplication.getContext() to return a usable context.
	 */
	public static String getDescription(int code) {
		switch (code) {
		case BLUELINK_APP_SUCCESS:	
			return BTApplication.getContext().getString(R.string.BLUELINK_APP_SUCCESS);
		case BLUELINK_APP_ERR_UNSUPPORTED:
			return BTApplication.getContext().getString(R.string.BLUELINK_APP_ERR_UNSUPPORTED);
		case BLUELINK_APP_ERR_INVALID_RIGHTS:
			return BTApplication.getContext().getString(R.string.BLUELINK_APP_ERR_INVALID_RIGHTS);
		case BLUELINK_APP_ERR_SERVICE_BUSY:
			return BTApplication.getContext().getString(R.string.BLUELINK_APP_ERR_SERVICE_BUSY);	
		case BLUELINK_APP_ERR_INVALID_LENGTH:
			return BTApplication.getContext().getString(R.string.BLUELINK_APP_ERR_INVALID_LENGTH);
		case BLUELINK_APP_ERR_INVALID_VALUE:
			return BTApplication.getContext().getString(R.string.BLUELINK_APP_ERR_INVALID_VALUE);
		case BLUELINK_APP_ERR_TIME_SET_ERROR:
			return BTApplication.getContext().getString(R.string.BLUELINK_APP_ERR_TIME_SET_ERROR);
		default:
			return BTApplication.getContext().getString(R.string.BLUELINK_APP_ERR_UNKNOWN);

		}
	}
	
	
}
