/*
 * SdkState builds each request from one of these constants and hands getValue back with the
 * answer, so listeners tell the actions apart by code.
 */
package com.aldatia.vip;

/**
 * The VIP server's actions; each name is also the last segment of its URL. Codes start at 100 so
 * they never equal a toollist_three ApiEndpoint code (0-19), which ToolListHttpClient compares
 * them with.
 */
public enum ApiAction {
    VIPMemberQualifications(100),
    GoldVIPQualifications(101),
    GameToolsGameBindVIP(102),
    CheckBirthdaySerial(103),
    FianlCheckBinded(104),
    ;
    private final int code;

    ApiAction(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the same value as getCode.
     */
    public int getValue() {
        return code;
    }
}
