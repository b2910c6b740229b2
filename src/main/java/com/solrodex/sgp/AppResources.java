/*
 * Gives the rest of the app one place to name its resource ids, copying each from the
 * aapt-generated R class into nested classes by kind: layouts, strings, view ids and the menu.
 * Every field equals the R entry of the same name, so renaming or removing a resource breaks the
 * build here, next to the mapping, while callers keep compiling against these names. The values
 * are ids assigned when the app is built and may differ from one build to the next, so they are
 * only good for lookups at run time and should not be stored.
 */
package com.solrodex.sgp;

import com.solrodex.game.android.cndef.R;

/**
 * Maps the resource names that the code uses onto the R class that aapt makes.
 */
public final class AppResources {

    /**
     * Screen and dialog layouts for setContentView or inflation; the names repeat the layout file
     * names unchanged.
     */
    public static final class layout {
        public static final int sgp_movie_layout_land = R.layout.sgp_movie_layout_land;
        public static final int sgp_splash_layout_land = R.layout.sgp_splash_layout_land;
        public static final int sgp_top_layout_land = R.layout.sgp_top_layout_land;
        public static final int sgp_top_layout_land_push_receive = R.layout.sgp_top_layout_land_push_receive;
        public static final int sgp_version_dialog_layout = R.layout.sgp_version_dialog_layout;
        public static final int sgp_webview_layout_land = R.layout.sgp_webview_layout_land;
    }

    /**
     * Caption and message strings shown in dialogs and labels; several of them are tied to server
     * statuses, as AccountTest checks.
     */
    public static final class StringIds {
        public static final int SGP_CAPTION_INIT = R.string.SGP_CAPTION_INIT;
        public static final int SGP_CAPTION_RELOAD = R.string.SGP_CAPTION_RELOAD;
        public static final int SGP_CAPTION_RERTY = R.string.SGP_CAPTION_RERTY;
        public static final int SGP_CAPTION_WAIT = R.string.SGP_CAPTION_WAIT;
        public static final int SGP_CAPTION_WAIT_TITLE = R.string.SGP_CAPTION_WAIT_TITLE;
        public static final int SGP_MSG_CONFIRM_EXIT = R.string.SGP_MSG_CONFIRM_EXIT;
        /**
         * Shown when a Facebook sign-in brings back an auth code for another account than the
         * stored one; the positive button switches accounts and the negative one logs out of
         * Facebook.
         */
        public static final int SGP_MSG_CONFIRM_FACEBOOK = R.string.SGP_MSG_CONFIRM_FACEBOOK;
        public static final int SGP_MSG_CONFIRM_INIT = R.string.SGP_MSG_CONFIRM_INIT;
        public static final int SGP_MSG_CONFIRM_WEBVIEW_RELOAD = R.string.SGP_MSG_CONFIRM_WEBVIEW_RELOAD;
        /**
         * Message for status 404 from the account get request; in the same way 432 gives
         * ACCOUNT_UPPER_LIMIT, 433 gives NOT_REGISTER_GOOGLEID and 434 gives
         * INVALID_INVITATION_CODE.
         */
        public static final int SGP_MSG_ERR_ACCOUNT_UNKNOWN = R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN;
        public static final int SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT = R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT;
        public static final int SGP_MSG_ERR_BILLING_UNAVAILABLE = R.string.SGP_MSG_ERR_BILLING_UNAVAILABLE;
        public static final int SGP_MSG_ERR_EXTERNAL_STORAGE = R.string.SGP_MSG_ERR_EXTERNAL_STORAGE;
        public static final int SGP_MSG_ERR_INVALID_INVITATION_CODE = R.string.SGP_MSG_ERR_INVALID_INVITATION_CODE;
        /**
         * Shown when the server marks the account as restricted; confirming it ends the process.
         */
        public static final int SGP_MSG_ERR_LIMIT_PLAY = R.string.SGP_MSG_ERR_LIMIT_PLAY;
        /**
         * Shown when the request gets no response at all, status 0; its positive button sends the
         * request again.
         */
        public static final int SGP_MSG_ERR_NETWORK = R.string.SGP_MSG_ERR_NETWORK;
        public static final int SGP_MSG_ERR_NOT_REGISTER_GOOGLEID = R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID;
        /**
         * Used for any other failing status, followed by a second line that names it, for example
         * CODE:GS503.
         */
        public static final int SGP_MSG_ERR_OTHER = R.string.SGP_MSG_ERR_OTHER;
        public static final int SGP_MSG_ERR_UNSUPPORTED = R.string.SGP_MSG_ERR_UNSUPPORTED;
        public static final int SGP_MSG_INFO_COPIED_CLIPBOARD = R.string.SGP_MSG_INFO_COPIED_CLIPBOARD;
        public static final int SGP_MSG_INFO_USE_NEW_VERSION = R.string.SGP_MSG_INFO_USE_NEW_VERSION;
        public static final int SGP_TITLE_CONFIRM_FACEBOOK = R.string.SGP_TITLE_CONFIRM_FACEBOOK;
    }

    /**
     * Ids of views inside the layouts above, for findViewById.
     */
    public static final class ViewIds {
        public static final int container = R.id.container;
        public static final int facebookSpase = R.id.facebookSpase;
        public static final int sgpAnalyze = R.id.sgpAnalyze;
        public static final int sgpMenuItemAbout = R.id.sgpMenuItemAbout;
        public static final int sgpMenuItemExit = R.id.sgpMenuItemExit;
        public static final int sgpMenuItemHeart = R.id.sgpMenuItemHeart;
        public static final int sgpMenuItemHistory = R.id.sgpMenuItemHistory;
        public static final int sgpMenuItemHost = R.id.sgpMenuItemHost;
        public static final int sgpMenuItemPush = R.id.sgpMenuItemPush;
        public static final int sgpMenuItemToTop = R.id.sgpMenuItemToTop;
        public static final int sgpMenuTapjoyCoin = R.id.sgpMenuTapjoyCoin;
        public static final int sgpMenuTapjoyOffeewall = R.id.sgpMenuTapjoyOffeewall;
        public static final int sgpMovieBtn = R.id.sgpMovieBtn;
        public static final int SgpMovieFrame = R.id.SgpMovieFrame;
        /**
         * The top screen's mypage button; a press runs the account request and opens the web
         * screen on success.
         */
        public static final int sgpMyPageBtn = R.id.sgpMyPageBtn;
        public static final int sgpPushReceiveBase = R.id.sgpPushReceiveBase;
        public static final int sgpSplashBase = R.id.sgpSplashBase;
        public static final int sgpTopBase = R.id.sgpTopBase;
        /**
         * The top screen's Facebook button, which starts the sign-in whose answer the account flow
         * then uses.
         */
        public static final int sgpTopFacebookBtn = R.id.sgpTopFacebookBtn;
        public static final int sgpVersionBuild = R.id.sgpVersionBuild;
        public static final int sgpVersionCopyButton = R.id.sgpVersionCopyButton;
        public static final int sgpVersionInvitBase = R.id.sgpVersionInvitBase;
        public static final int sgpVersionInvite = R.id.sgpVersionInvite;
        public static final int sgpVersionLabelInvite = R.id.sgpVersionLabelInvite;
        public static final int sgpVersionLabelLinked = R.id.sgpVersionLabelLinked;
        public static final int sgpVersionLinked = R.id.sgpVersionLinked;
        public static final int SgpVideoView = R.id.SgpVideoView;
        public static final int sgpWebView = R.id.sgpWebView;
        public static final int sgpWebviewBase = R.id.sgpWebviewBase;
        public static final int sgpWebviewProgress = R.id.sgpWebviewProgress;
        public static final int topBaseContent = R.id.topBaseContent;
    }

    public static final class MenuRes {
        public static final int sgp_menu_layout = R.menu.sgp_menu_layout;
    }
}
