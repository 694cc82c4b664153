/*
 * Integer error codes: 0 for no error, 1 to 4 for missing or incorrect account and device
 * identifiers, 31 to 38 for invalid speed, bearing or coordinates and for declaration limits, and
 * 9001 and 9002 for server and internal failures.
 */
package com.mivovik.enums;

public class Errors {

	public static final int NO_ERROR = 0;
	public static final int ACCOUNT_ID_MISSING = 1;
	public static final int ACCOUNT_ID_INCORRECT = 2;
	public static final int DEVICE_ID_MISSING = 3;
	public static final int DEVICE_ID_INCORRECT = 4;
	public static final int PROCESSING_ERROR = 99;
	public static final int NO_ADS = 20;
	public static final int SERVER_NOT_RESPONDING = 9001;
	public static final int INTERNAL_ERROR = 9002;

	public static final int SPEED_INVALID = 31;
	public static final int BEARING_INVALID = 32;
	public static final int COORD_INVALID = 33;
	public static final int MIN_TIME_DECLARATION_NOT_PASSED = 34;
    public static final int MAX_603_DECLARATION_REACHED = 35;
    public static final int MAX_DECLARATION_REACHED = 36;
    public static final int DECLARATION_ALREADY_EXIST = 37;
    public static final int USER_BLACKLISTED = 38;

}
