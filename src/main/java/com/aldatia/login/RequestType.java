/*
 * Lists the kinds of login and account requests, each with a fixed integer code that getValue
 * returns.
 */
package com.aldatia.login;

public enum RequestType {
	OpenIDLogin(0),
	GuestLogin(1),
	QueryOpenID(2),
	BindingOpenID(3),
	GetAccTransferToken(4),
	TransferTokenQuery(5),
	/**
	 * UseAccountMigrate has code 7 and DeactiveAccount has code 6, so for these two constants
	 * getValue differs from ordinal(); for every other constant the two match.
	 */
	UseAccountMigrate(7),
	DeactiveAccount(6),
	QALogin(8),
	SwitchOpenID(9),
	AccountMigrateLogin(10),
	GetHelmetInfo(11),
	GetToolListState(12),
	GetToolListBookmark(13),
	QueryFBConnection(14),
	FBBinding(15),
	FBSwitch(16),
	FBLogin(17),
	QuerySwitchOpenID(18),
	SendDebugLog(19),
	QueryVIP(20),
	WebAccountLogin(21),
        GuestLogout(22),
        GoogleLogout(23),
        FBLogout(24);

    private final int value;

    private RequestType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
