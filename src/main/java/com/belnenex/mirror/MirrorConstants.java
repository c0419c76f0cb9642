/*
 * Holds fixed values for H.264 screen mirroring: encoder settings, packet header types, ports,
 * status codes and broadcast action strings. It also holds a few non-final static fields that
 * serve as shared, process-wide state for whatever code reads or writes them.
 */
package com.belnenex.mirror;

public class MirrorConstants {

    /**
     * MIME type string that Android media APIs use for H.264/AVC video.
     */
    public static final String VIDEO_FORMAT = "video/avc";
    /**
     * Evaluates to 4194304.
     */
    public static final int VIDEO_BITRATE = 4 * 1024 * 1024;
    public static final int VIDEO_FRAME_PER_SECOND = 20;
    public static final int VIDEO_I_FRAME_INTERVAL = 24 * 60 * 60; //24 hours

    public static final int REQUEST_MEDIA_PROJECTION = 100;

    /**
     * The values 0x100 to 0x103 are reused by the STATUS_ERROR codes below, so a number alone does
     * not tell which set it belongs to.
     */
    public static final int HEADER_TYPE_SPS_PPS = 0x100;
    public static final int HEADER_TYPE_RAW_H264 = 0x101;
    public static final int HEADER_TYPE_STARTMIRROR = 0x102;
    public static final int HEADER_TYPE_STOPMIRROR = 0x103;

    public static final int MIRROR_RTSP_PORT = 51040;
    public static final int MIRROR_STAREAM_H264_PORT = 51030;

    public static final int STATUS_MIRROR_CONNECTED = 0;
    public static final int STATUS_MIRROR_DISCONNECTED = 1;
    public static final int STATUS_ERROR_RTSP_CONNECT = 0x100;
    public static final int STATUS_ERROR_RTSP_SETUP = 0x101;
    public static final int STATUS_ERROR_RTSP_OPTIONS = 0x102;
    public static final int STATUS_ERROR_STREAM_H264 = 0x103;
    public static final int STATUS_ERROR_STREAM_H264_CONNECT = 0x104;

    public static final int STATUS_AUDIO_CAST_START = 0x0b;
    public static final int STATUS_AUDIO_CAST_STOP = 0x0c;

    public static final String ACTION_MIRROR_DISCONNECTED = "com.belnenex.action.mirror.disconnected";
    public static final String ACTION_MIRROR_CONNECTED = "com.belnenex.action.mirror.connected";

    /**
     * Fields without final, from here down, are mutable statics. Each starts at the value given
     * here, and any class can overwrite it.
     */
    public static long lastActiveTime = 0;

    public static String rxAPIP = "";
    public static String rxAPSSID = "";
    public static int carPicMode = 1;

    public static int CAST_WITH_BLUETOOTH = 0;

    public static final String ACTION_BUTTON = "com.belnenex.mirror.ButtonClick";
    public static final int RECONNECT_COUNT = 6;
	public static int timeoutCount = 0;

    public static final String ACTION_MIRROR_OFF = "com.belnenex.mirror.stopmirror";
    public static final String ACTION_MIRROR_PAUSE = "com.belnenex.mirror.pausemirror";
    public static final String ACTION_MIRROR_ON = "com.belnenex.mirror.startmirror";

    public static boolean pauseCast = false;
}
