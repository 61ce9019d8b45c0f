/*
 * Mutable holder for one int result; the public field is written in place and read back
 * afterwards.
 */
package com.zentafen.smf.model;

public class ReturnInt {

    /**
     * 由本地库写入
     */
    public int value;

    public int getValue() {
        return value;
    }
}
