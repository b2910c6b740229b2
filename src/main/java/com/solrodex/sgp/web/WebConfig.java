/*
 * Holds process-wide web settings in static fields: the host URL and a server debug flag, which
 * SgpWebView reads only to add logging when loading pages.
 */
package com.solrodex.sgp.web;

import com.solrodex.sgp.logging.Logger;

public class WebConfig
{
    static final String logTag = WebConfig.class.getSimpleName();

    public static String hostUrl = null;
    public static boolean serverDebug = false;

	public static void setHostUrl(final String url)
	{
		Logger.info(logTag, "hostUrl = " + url);
		hostUrl = url;
	}
    
	public static String getHostUrl() {
		return hostUrl;
	}
	
	public static void setServerDebug(final boolean enabled)
	{
		serverDebug = enabled;
	}
}
