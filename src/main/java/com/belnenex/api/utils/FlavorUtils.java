/*
 * Answers build-variant questions from private static boolean flags: the default app name, the
 * device find and reply command strings, and two feature switches. Only isFlavorCommon starts
 * true, and nothing in this class reassigns a flag, so each getter returns its initial value.
 */
package com.belnenex.api.utils;

public final class FlavorUtils {
    interface Flavor{
        String COMMON = "common";
        String BOXLIGHT = "boxlight";
        String INNOVATEAM = "innovateam";
        String SHENXINFU = "shenxinfu";
        String IMAGO = "imago";
        String HIKVISION = "hikvision";
        String BIRDCAST = "birdcast";
        String CONMONGOOGLE = "conmongoogle";
    }

    private static boolean isFlavorCommon = true;
    private static boolean isFlavorBoxlight = false;
    private static boolean isFlavorInnovateam = false;
    private static boolean isFlavorShenXinFu = false;
    private static boolean isFlavorIMAGO = false;
    private static boolean isFlavorHikvision = false;
    private static boolean isFlavorConmonGoogle = false;
    private static boolean isFlavorBirdCast = false;

    private FlavorUtils(){

    }

    public static boolean isFlavorCommon() {
        return isFlavorCommon;
    }

    public static boolean isFlavorBirdCast() {
        return isFlavorBirdCast;
    }

    public static boolean isFlavorBoxlight() {
        return isFlavorBoxlight;
    }

    public static boolean isFlavorHikvision() {
        return isFlavorHikvision;
    }

    public static boolean isFlavorShenXinFu() {
        return isFlavorShenXinFu;
    }

    public static boolean isFlavorIMAGO() {
        return isFlavorIMAGO;
    }

    public static boolean isFlavorInnovateam() {
        return isFlavorInnovateam;
    }

    public static boolean isFlavorConmongoogle() {
        return isFlavorConmonGoogle;
    }

    /**
     * Checks the flags in order and returns the first match's name; with the initial flags it
     * returns the final fallback.
     */
    public static String getDefaultAppName() {
        if(isFlavorBoxlight)
            return "Unplug'd";
        else if (isFlavorHikvision)
            return "HIK-share";
        return "BelneNex";
    }

    /**
     * This and getReplyDeviceCommand branch on the same flag, so the find and reply strings always
     * switch together.
     */
    public static String getFindDeviceCommand(){
        if(isFlavorBoxlight)
            return "FindBoxlight";
        return "FindECloudBox";
    }

    public static String getReplyDeviceCommand() {
        if(isFlavorBoxlight)
            return "BoxlightPro";
        return "ECloudBox516Pro";
    }

    /**
     * Returns true whatever the flags hold.
     */
    public static boolean isMultiScreen4Supported(){
        return true;
    }

    public static boolean isPenHideWhenCasting(){
        if(isFlavorBoxlight)
            return true;
        return false;
    }
}
