/*
 * Holds integer codes as public static final constants with no behaviour: message types in steps
 * of ten from 100 to 150, response codes between 0 and 255, and further codes from 900 up plus
 * 1024, 1025 and 10001.
 */
package com.torsarix.cm.lib.core.managers;

public class WISPrConstants {

    /**
     * Message types share values with response codes: 100 equals WISPR_RESPONSE_CODE_LOGIN_FAILED
     * and 150 equals WISPR_RESPONSE_CODE_LOGOFF_SUCCEEDED, so one switch cannot take both as case
     * labels.
     */
    public static final int WISPR_MESSAGE_TYPE_INITIAL = 100;
    public static final int WISPR_MESSAGE_TYPE_PROXY_NOTIFICATION = 110;
    public static final int WISPR_MESSAGE_TYPE_AUTH_NOTIFICATION = 120;
    public static final int WISPR_MESSAGE_TYPE_LOGOFF_NOTIFICATION = 130;
    public static final int WISPR_MESSAGE_TYPE_RESPONSE_AUTH_POLL = 140;
    public static final int WISPR_MESSAGE_TYPE_RESPONSE_ABORT_LOGIN = 150;
    /**
     * 1024 and 1025 lie above every WISPR_RESPONSE_CODE value, so they never collide with those
     * codes.
     */
    public static final int WISPR_NOT_PRESENT = 1024;
    public static final int WISPR_RESPONSE_CODE_LOGOFF_SUCCEEDED = 150;
    public static final int WISPR_RESPONSE_CODE_INTERNAL_ERROR = 255;
    public static final int ALREADY_CONNECTED = 1025;
    public static final int WISPR_RESPONSE_CODE_NETWORK_ADMIN_ERROR = 105;
    public static final int WISPR_RESPONSE_CODE_NO_ERROR = 0;
    public static final int WISPR_RESPONSE_CODE_PROXY_DETECTION = 200;
    public static final int WISPR_RESPONSE_CODE_AUTH_PENDING = 201;
    /*Stop Login response codes*/
    public static final int WISPR_RESPONSE_CODE_LOGING_ABORTED = 151;
    /**
     * Codes 900 to 912, 923 and 924 form their own block, and some names come in variants with
     * distinct values, such as 901, 923 and 924 for NOT_ENOUGH_CREDIT, so a test for the group
     * must list each value.
     */
    public static final int NOT_ENOUGH_CREDIT = 901;
    public static final int INVALID_CREDENTIALS = 902;
    public static final int CREDENTIALS_ERROR = 10001;
    public static final int INVALID_CREDENTIALS_ALT = 900;
    public static final int USER_IN_BLACK_LIST = 903;
    public static final int AUTHORIZATION_CONNECTION_ERROR = 912;
    public static final int WISPR_RESPONSE_CODE_LOGIN_FAILED = 100;
    public static final int SPOT_LIMIT_EXCEEDED = 906;
    public static final int UNKNOWN_ERROR = 910;
    public static final int WISPR_RESPONSE_CODE_LOGIN_SUCCEEDED = 50;
    public static final int WISPR_RESPONSE_CODE_RADIUS_ERROR = 102;
    public static final int NOT_ENOUGH_CREDIT_2 = 923;
    public static final int NOT_ENOUGH_CREDIT_3 = 924;
    public static final int NOT_AUTHORIZED = 907;
    public static final int CUSTOMIZED_ERROR = 908;
    public static final int INVALID_TEMPORARY_CREDENCIAL = 911;
    public static final int USER_LIMIT_EXCEEDED = 905;
    public static final int INTERNAL_ERROR = 909;

}
