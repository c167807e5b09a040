/*
 * Lists VIP page kinds, each with a fixed code from 0 to 4 matching its declaration order, which
 * getCode returns.
 */
package com.aldatia.toollist_three.network;

public enum VipPage {
    VIP_MAIN_PAGE(0),
    VIP_BINDING(1),
    VIP_NEWS(2),
    VIP_SERIAL_NUMBER(3),
    VIP_STORE(4),
    ;
    private int code;

    VipPage(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
