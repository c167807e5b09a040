/*
 * Names each remote call with a fixed integer code, in declaration order from 0 for
 * GetToollistBanner up to 19 for BindPhoneAccount; getCode returns that number.
 */
package com.aldatia.toollist_three.network;

public enum ApiEndpoint {
    GetToollistBanner(0),
    GetAnnouncementListMainPage(1),
    GetAnnouncementListSecondPage(2),
    GetWebAccountLogin(3),
    GetCustomerServicePage(4),
    GetMemberListItemTitle(5),
    QRCodeLogin(6),
    GameToolsVVIPMainTitle(7),
    GetVIPMemberQualifications(8),
    GameToolsVVIPNewDiscountInfo(9),
    GetVIPGiftListInfo(10),
    VIPStoreLink(11),
    CSQuestionType(12),
    GetCustomerServicesInfo(13),
    CSUploadPicture(14),
    CheckBinded(15),
    FastLogin(16),
    PreLoginModal(17),
    CheckVerifyCode(18),
    BindPhoneAccount(19),
    ;
    /**
     * Set once by the constructor and never reassigned, so each constant's code is fixed.
     */
    private final int code;

    ApiEndpoint(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
