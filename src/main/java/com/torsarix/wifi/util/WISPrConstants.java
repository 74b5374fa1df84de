/*
 * Fixed integer outcome codes for a WISPr hotspot login, kept as public static final ints for
 * callers to compare against; the class holds no state and has no methods.
 */
package com.torsarix.wifi.util;

public class WISPrConstants {
	
	public static final int WISPR_RESPONSE_CODE_NO_ERROR = 0;
	public static final int WISPR_RESPONSE_CODE_LOGIN_FAILED = 100;
	public static final int CREDENTIALS_ERROR = 10001;
	
	/**
	 * 923 and 924 carry the same not-enough-credit meaning as 901, so a check for that case must
	 * compare against all three.
	 */
	public static final int NOT_ENOUGH_CREDIT_2 = 923;
	public static final int NOT_ENOUGH_CREDIT_3 = 924;
	
	public static final int NOT_ENOUGH_CREDIT = 901;
	/**
	 * 900 and 902 both mean invalid credentials; 904 is not assigned in this block.
	 */
	public static final int INVALID_CREDENTIALS_ALT = 900;
	public static final int INVALID_CREDENTIALS = 902;
	public static final int USER_IN_BLACK_LIST = 903;
	
	public static final int USER_LIMIT_EXCEEDED = 905;
	public static final int SPOT_LIMIT_EXCEEDED = 906;
	public static final int NOT_AUTHORIZED = 907;
	public static final int CUSTOMIZED_ERROR = 908;
	public static final int INTERNAL_ERROR = 909;
	public static final int UNKNOWN_ERROR = 910;
	public static final int INVALID_TEMPORARY_CREDENCIAL = 911;
	public static final int AUTHORIZATION_CONNECTION_ERROR = 912;
	
}
