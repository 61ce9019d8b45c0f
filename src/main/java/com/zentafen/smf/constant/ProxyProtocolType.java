/*
 * Proxy protocol choice for network calls: HTTP has code 0 and SOCKS5 has code 1.
 */
package com.zentafen.smf.constant;

/**
 * 代理协议枚举
 */
public enum ProxyProtocolType {
    /**
     * HTTP代理
     **/
    HTTP(0),
    /**
     * SOCKS5代理
     **/
    SOCKS5(1);

    private final int code;

    ProxyProtocolType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
