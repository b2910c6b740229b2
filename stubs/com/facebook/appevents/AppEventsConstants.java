// Stand-in for the Facebook Android SDK (com.facebook.appevents.AppEventsConstants).
package com.facebook.appevents;

public final class AppEventsConstants {
	public static final String EVENT_NAME_ACHIEVED_LEVEL = "fb_mobile_level_achieved";
	public static final String EVENT_NAME_COMPLETED_TUTORIAL = "fb_mobile_tutorial_completion";
	public static final String EVENT_NAME_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";

	private AppEventsConstants() {
	}
}
