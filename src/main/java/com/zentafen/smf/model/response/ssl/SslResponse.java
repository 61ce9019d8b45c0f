/*
 * Holds the outcome of an SSL operation: the inherited status fields plus the SSL context handle
 * bytes, address bytes, received bytes, socket id and the count of bytes sent. Its setters return
 * void, so unlike the certificate response it is filled by separate statements rather than a
 * chain.
 */
package com.zentafen.smf.model.response.ssl;

import com.zentafen.smf.model.response.BaseResponse;

import java.util.Arrays;

public class SslResponse extends BaseResponse {

    /**
     * SSL上下文句柄
     */
    private byte[] sctx;

    /**
     * 地址
     */
    private byte[] address;

    /**
     * 收到的消息
     */
    private byte[] receiveMsg;

    /**
     * 套接字ID
     */
    private int socket;

    /**
     * 实际发送的数据长度
     */
    private int sendLength;


    /**
     * Returns a copy typed as this class; the checked CloneNotSupportedException from super.clone
     * is rethrown as a RuntimeException.
     */
    @Override
    public SslResponse clone() {
        try {
            return (SslResponse) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public byte[] getSctx() {
        return sctx;
    }

    public void setSctx(byte[] sctx) {
        this.sctx = sctx;
    }

    public byte[] getAddress() {
        return address;
    }

    public void setAddress(byte[] address) {
        this.address = address;
    }

    public byte[] getReceiveMsg() {
        return receiveMsg;
    }

    public void setReceiveMsg(byte[] receiveMsg) {
        this.receiveMsg = receiveMsg;
    }

    public int getSocket() {
        return socket;
    }

    public void setSocket(int socket) {
        this.socket = socket;
    }

    public int getSendLength() {
        return sendLength;
    }

    public void setSendLength(int sendLength) {
        this.sendLength = sendLength;
    }

    /**
     * Prints every field of this class and every inherited one, including sdkVersion.
     * Arrays.toString shows byte arrays as decimal element lists such as [0, 7], and shows null
     * arrays as null.
     */
    @Override
    public String toString() {
        return "SslResponse{" +
                "sctx=" + Arrays.toString(sctx) +
                ", address=" + Arrays.toString(address) +
                ", receiveMsg=" + Arrays.toString(receiveMsg) +
                ", socket=" + socket +
                ", sendLength=" + sendLength +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                ", detailMsg='" + detailMsg + '\'' +
                ", ctx=" + Arrays.toString(ctx) +
                ", sdkVersion='" + sdkVersion + '\'' +
                '}';
    }
}
