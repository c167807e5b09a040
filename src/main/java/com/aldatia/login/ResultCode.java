/*
 * Maps the integer codes the login flow reports to named constants. fromCode scans values() in
 * declaration order and returns Other for any code without its own constant.
 */
package com.aldatia.login;

/**
 * Codes LoginManager2 dispatches to its EventListener, as the listener in MainActivity switches on
 * them. Codes without a constant of their own (2 not signed in, -1 login failed, -21, -500 ...)
 * come back as Other.
 */
public enum ResultCode {
    NPSignInSuccess(1),
    SignOutSuccess(0),
    GooglePlaySignInSuccess(10),
    BindindSuccess(24),
    SwitchAccountSuccess(25),
    SwitchAccountError(-25),
    SwitchBindDialogClose(-26),
    AccountTransferSuccess(35),
    AccountTransferDialogClose(-35),
    InformalLoginSuccess(45),
    // Nothing dispatches this code yet.
    PermissionsDenied(-2),
    /**
     * fromCode(-100099) also returns Other, so this exact number cannot be told apart from an
     * unknown code.
     */
    Other(-100099);

    private int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Linear search over all constants, e.g. fromCode(25) gives SwitchAccountSuccess and
     * fromCode(2) gives Other.
     */
    public static ResultCode fromCode(int x) {
        for (ResultCode resultCode : values()) {
            if (resultCode.code == x) {
                return resultCode;
            }
        }
        return Other;
    }
}
