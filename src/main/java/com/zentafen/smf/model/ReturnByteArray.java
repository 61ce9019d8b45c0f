/*
 * Holds a byte buffer that stays null until resize allocates a zeroed array; until then getValue
 * returns an empty array.
 */
package com.zentafen.smf.model;

public class ReturnByteArray {

    private byte[] value;

    /**
     * 未分配时返回空数组
     */
    public byte[] getValue() {

        if (value != null) {
            return value;
        }
        return "".getBytes();
    }

    /**
     * 按给定大小重新分配
     */
    public void resize(int size) {

        value = new byte[size];
    }
}
