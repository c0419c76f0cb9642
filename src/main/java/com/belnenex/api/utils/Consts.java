/*
 * Gathers the constants the library shares: CMD_ and KEY_ name strings, operation codes, broadcast
 * and port numbers, packet sizes, preference keys, URL templates, intent action strings and
 * storage paths. Every member is static and the private constructor keeps the class from being
 * instantiated. Most members are final, but MAX_VOLUME and mShowNotifycation are plain static
 * fields.
 */
package com.belnenex.api.utils;

import android.os.Environment;

/**
 * constants
 */

public final class Consts {

	public static final int REQUEST_MEDIA_PROJECTION = 100;

	public static final String SPACE = " ";
	/**
	 * ENTER is one CR LF pair and DOUBLE_ENTER is two, which yields an empty line after the
	 * current one.
	 */
	public static final String ENTER = "\r\n";
	public static final String DOUBLE_ENTER = "\r\n\r\n";
	public static final String EMPTY = "";
	/**
	 * The value is "replyInfo", not the "reportInfo" held by MsgKey.REPORT_INFO, so the two
	 * constants are not interchangeable.
	 */
	public static final String CMD_REPORT_INFO = "replyInfo";
	public static final String CMD_DISCON_WITH_SERVER = "disconnectWithServer";
	public static final String CMD_ASSIGN_CAST = "assignClientCast";
	public static final String CMD_EXIT_FULLSCREEN = "exitFullscreen";
	public static final String KEY_CLIENT_NAME = "clientName";
	public static final String KEY_CLIENT_IP = "clientIP";
	public static final String KEY_CLIENT_OS_TYPE = "clientType";
	public static final String KEY_CLIENT_VERSIONNAME = "versionName";
	public static final String KEY_CLIENT_VERSION_CODE = "versionCode";
	public static final String KEY_REPORT_CLIENT_INFO = "reportClientInfo";
	public static final String KEY_CLIENT_IS_TOUCHABLE = "isTouchable";
	public static final String KEY_DISCONNECT = "disconnect";
	public static final String CMD_ACCEPT_HOST = "replyModeratorAdd";
	public static final String CMD_ASSIGN_HOST = "assignHost";
	public static final String CMD_ASSIGN_FULLCAST = "assignFullScreen";
	public static final String CMD_GET_PEER_CLIENT = "getClientList";
	public static final String CMD_CANCEL_CAST_REQUEST = "cancelCastRequest";
	public static final String CMD_CAST_REQUEST = "requestCast";
	public static final String CMD_ALLOW_CAST = "allowClientCast";
	public static final String CMD_ACCEPT_CAST_INVITATION = "replyCastInvite";
	/**
	 * Evaluated once when Consts is first loaded, so SDCARD_PATH and BELNENEX_PATH keep the
	 * storage path seen at that moment.
	 */
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String BELNENEX_PATH = SDCARD_PATH + "/BelneNex";
	/**
	 * These two start with a slash and hold no base directory, so they only form a full path after
	 * a base is prefixed.
	 */
	public static final String IMAGE_PATH_720 = "/.esharecache/720p";
	public static final String IMAGE_PATH_1080 = "/.esharecache/1080p";
	public static final int OP_FIND_DEVICE_REQUEST = 0;
	public static final int OP_SEND_JPG_PACKET = 1;
	public static final int OP_GET_JPG_PACKET = 26;
	public static final String BROADCAST_IP = "255.255.255.255";
	public static final int BROADCAST_PORT = 48689;
	public static final int MEDIA_STATUS_PORT = 8989;
	public static final int PACKET_SIZE = 1450;
	public static final int PACKET_JPG_SIZE = 1400;
	public static final int OS_ANDROID = 1;

	//control peripheral
	public static final String CMD_CHANGE_PERIPHERAL_REQUEST = "requestChangePeripheralState";
	public static final String CMD_PERIPHERAL_EXPECT_VALUE = "expectedState";

	public static final float DEFAULT_SENSITY = 0.85F;
	public static final String KEY_SENSITIVITY = "com.ecloud.belnenex.lib.key.SENSITIVITY";
	public static final String KEY_WIRELESS_STORAGE = "com.ecloud.belnenex.lib.key.WIRELESS_STORAGE";
	public static final String KEY_DEVICE_NAME = "com.ecloud.belnenex.lib.key.DEVICE_NAME";
	public static final String KEY_LOCAL_CLIENT_NAME = "com.ecloud.belnenex.lib.key.CLIENT_NAME";
	public static final String URI_WIFI_CONTROL = "http://%1$s/remote/wifi_control";
	public static final String KEY_RX_MACADDRESS = "com.ecloud.belnenex.lib.key.RX_MACADDRESS";
	public static final String EXTRA_ROTATION = "ROTATION";

	/**
	 * Name of the preferences file that every FileUtils getter and setter opens in private mode.
	 */
	public static final String KEY_SHAREDPREFERENCE_NAME = "com.belnenex.client.prefers";
	public static final String PKG_NAME = "com.ecloud.belnenex.lib";
	public static final String ACTION_APP_BACKGROUND = "com.belnenex.action.app_background";
	public static final String ACTION_APP_FOREGROUND = "com.belnenex.action.app_foreground";
	public static final String URI_GET_WIFI_LIST = "http://%1$s/remote/get_wifi_list";
	public static final String URI_GET_CURRENT_WIFI = "http://%1$s/remote/get_wifi_info";

	public static final String ACTION_SHUT_TV_MIRROR = "com.belnenex.action.shut_tv_mirror";
	/**
	 * Unlike the other ACTION_ constants, which are strings, this one is an int.
	 */
	public static final int ACTION_SENSOR = -1;

	/**
	 * Neither MAX_VOLUME nor mShowNotifycation is final, so any code can reassign them at run
	 * time.
	 */
	public static int MAX_VOLUME = 30;
	public static boolean mShowNotifycation = false;
	public static final String EXTRA_IP_ADDRESS = "com.ecloud.belnenex.lib.extra.IP_ADDRESS";

	private Consts() {
	}
}
