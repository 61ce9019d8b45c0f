/*
 * Mutable holder for one double result; the public field is written in place and read back
 * afterwards.
 */
package com.zentafen.smf.model;

public class ReturnDouble {

    /**
     * 由本地库写入
     */
    public double value;

    public double getValue() {
        return value;
    }
}
