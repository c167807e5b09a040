/*
 * Two bookmark constants carrying 0 and 1. fromValue maps 0 and 1 back to them and returns null
 * for any other int.
 */
package com.aldatia.login;

public enum ToolListBookmark {
    TOOLLIST_BOOKMARK1(0),
    TOOLLIST_BOOKMARK2(1);

    private int value;

    ToolListBookmark(int value){
        this.value = value;
    }

    public static ToolListBookmark fromValue(int value){
        switch(value){
            case 0:
                return TOOLLIST_BOOKMARK1;
            case 1:
                return TOOLLIST_BOOKMARK2;
            default:
                return null;
        }
    }
}
