/*
 * Selects which timing a communication speed test reports: -1 for all three, 1 first connection, 2
 * sending, 3 receiving.
 */
package com.zentafen.smf.constant;

/**
 * 通信速率测试选项枚举
 */
public enum SpeedTestFlag {
    /**
     * 第一次连接，传送，接收数据耗时
     **/
    TEST_ALL(-1),
    /**
     * 第一次连接耗时
     **/
    TEST_FIRST(1),
    /**
     * 传送数据耗时
     **/
    TEST_TRANS(2),
    /**
     * 接收数据耗时
     **/
    TEST_RECV(3);

    private final int code;

    SpeedTestFlag(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
