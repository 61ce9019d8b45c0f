/*
 * Lists option keys for API settings, each with the value type it accepts. code() numbers them
 * upward from 0x1000, and typeCheck tests a candidate value against the key's type.
 */
package com.zentafen.smf.constant;

/**
 * api设置时的一些特性
 */
public enum UserOption {

    SMF_CERTCHAIN_DIR(String.class),

    SMF_VERIFY_SERVER_CERT(Boolean.class),

    SMF_TRACE_ID(String.class),

    SMF_ENCRYPTED_DEVID(String.class),

    /**
     * 加密/签名填充方式
     */
    SMF_ENCRYPT_PADDING(Integer.class),

    SMF_SIGN_ID(String.class),

    SMF_USEROPT_CERT_SERVER(String.class),

    SMF_USEROPT_SKS_SERVER(String.class),

    SMF_USEROPT_TIMEOUT(Integer.class),

    SMF_USEROPT_CONNECT_TIMEOUT(Integer.class),

    SMF_USEROPT_PROXY_USERNAME(String.class),

    SMF_USEROPT_PROXY_USERPWD(String.class),

    SMF_USE_LAST_URL(Integer.class);

    static int base = 0x10 << 8;
    Class type;
    UserOption(Class type) {
        this.type = type;
    }

    public int code() {
        // SMF_VERIFY_SERVER_CERT is ordinal 1, so its code is 0x1000 + 1 = 0x1001.
        return ordinal() + base;
    }

    public boolean typeCheck(Object value){
        if (value == null) {
            return false;
        }
        // Requires an exact class match. An int autoboxed to Integer passes for
        // SMF_USEROPT_TIMEOUT, but a Long does not.
        return type.equals(value.getClass());
    }
}
