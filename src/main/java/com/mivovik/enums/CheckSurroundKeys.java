/*
 * String keys stored as constants, each holding a short field name. Several constant names differ
 * from their strings, for example PROTOCOL is "zone" and SD_QUALITY is "rank", so the constant
 * must be used rather than a string guessed from its name.
 */
package com.mivovik.enums;

public class CheckSurroundKeys {
    public static final String MODE = "mode";
    public static final String PROTOCOL = "zone";
    public static final String ROAD_NAME = "road";
    public static final String SD_NUMBER = "nbSd";
    public static final String MY_SIDE_SD_NUMBER = "mySideSdNb";
    public static final String OTHER_SIDE_SD_NUMBER = "otherSideSdNb";
    public static final String TOTAL_SD_NUMBER = "totalSdNb";
    public static final String SD_QUALITY = "rank";
    public static final String MY_SIDE_SD_QUALITY = "mySideQualitySd";
    public static final String OTHER_SIDE_SD_QUALITY = "otherSideQualitySd";
    public static final String SD_DISTANCE = "nextDistance";
    public static final String DISTANCE = "distance";
    public static final String SPEED_LIMIT = "speedLimit";
    public static final String RTA_NUMBER = "rtaNumber";
    public static final String SD_PSEUDO = "pseudo";
    public static final String MESSAGE_ICON_ID = "idIcon";
    public static final String MESSAGE_MIN_SPEED_NOT_REACHED = "minNotReached";
    public static final String MESSAGE_TIME = "time";
    public static final String MESSAGE_HTML = "html";
    /**
     * Paired with MESSAGE_HTML; the constant ends in IS_HTML, but the key itself is just "isHtml".
     */
    public static final String MESSAGE_HTML_IS_HTML = "isHtml";
    public static final String UNIT = "unit";
    public static final String DRIVE_SIDE = "driveSide";
}
