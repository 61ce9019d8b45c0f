package com.zentafen.smf.constant;

/**
 * 日志等级枚举
 */
public enum LogLevel {
    /**
     * 警告
     **/
    WARN
}
