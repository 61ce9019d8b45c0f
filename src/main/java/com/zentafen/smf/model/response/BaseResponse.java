/*
 * Common result carrier for the API calls: a status code whose initial value 0 means success, a
 * message, a detail message, raw binary context and an SDK version string. Each setter returns
 * this so values can be chained, and subclasses override several of them to return their own type.
 */
package com.zentafen.smf.model.response;

/**
 * 各个API返回的基础类型<br/>
 */
public class BaseResponse implements Cloneable {
    protected int code = 0;// 返回码
    protected String msg;// 返回消息
    protected String detailMsg;// 更详细的描述信息
    protected byte[] ctx;// 二进制返回数据
    protected String sdkVersion;// SDK版本信息

    /**
     * Returns true only when code equals 0; any other value, positive or negative, counts as a
     * failure.
     */
    public boolean isSuccessful() {
        if (code == 0) {
            return true;
        }
        return false;
    }

    public int getCode() {
        return code;
    }

    public BaseResponse setCode(int code) {
        this.code = code;
        return this;
    }

    public String getMsg() {
        return msg;
    }

    public BaseResponse setMsg(String msg) {
        this.msg = msg;
        return this;
    }

    public String getDetailMsg() {
        return this.detailMsg;
    }

    public BaseResponse setDetailMsg(String detailMsg) {
        this.detailMsg = detailMsg;
        return this;
    }

    public byte[] getCtx() {
        return ctx;
    }

    public BaseResponse setCtx(byte[] ctx) {
        this.ctx = ctx;
        return this;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public BaseResponse setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }
}
