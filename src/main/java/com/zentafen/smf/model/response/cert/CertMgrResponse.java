/*
 * Carries the result of a client certificate operation back to callers: the inherited status code,
 * message, detail message and context bytes, plus whichever certificate, key, signature, cipher,
 * speed and retry fields the caller sets. Every setter returns this, so a response can be built in
 * one chained expression. The overrides of the inherited setters narrow the return type, so such a
 * chain can continue into this class's own setters. Fields left unset stay null or zero, except
 * the certificate status.
 */
package com.zentafen.smf.model.response.cert;

import com.zentafen.smf.constant.CertStatus;
import com.zentafen.smf.model.response.BaseResponse;

import java.util.Arrays;

/**
 * 客户端证书接口输出结构体(适用于单证和双证)。
 */
public class CertMgrResponse extends BaseResponse {


    /**
     * 证书状态
     */
    private CertStatus certStatus = CertStatus.NOT_FOUND;

    /**
     * 证书请求
     */
    private byte[] certReq;

    /**
     * 认证应答
     */
    private byte[] authResp;

    /**
     * 签名证书
     */
    private String signCert;

    /**
     * 加密证书
     */
    private String encCert;

    /**
     * 签名公钥
     */
    private String signPubkey;

    /**
     * 加密公钥
     */
    private String encPubkey;

    /**
     * 证书cid
     */
    private String certCid;

    /**
     * 证书信息
     */
    private String certInfo;

    /**
     * 证书剩余使用天数
     */
    private int leftDays;

    /**
     * 签名消息
     */
    private byte[] signedMsg;

    /**
     * 原始数据内容
     */
    private byte[] originData;

    /**
     * PKCS7消息
     */
    private byte[] pkcs7Msg;

    /**
     * 证书列表
     */
    private byte[] certList;

    /**
     * 重试次数
     */
    private int retryCount;

    /**
     * 吊销信息
     */
    private String revokeMessage;

    /**
     * 密文
     */
    private byte[] cipherText;

    /**
     * 数据
     */
    private String data;

    /**
     * 加/解密速度的倍数
     */
    private double speedTimes;

    /**
     * 加/解密速度
     */
    private double speed;

    /**
     * 接收到的消息
     */
    private byte[] receiveMsg;

    /**
     * 明文消息
     */
    private byte[] plainTxt;

    /**
     * Returns a copy typed as this class, so callers need no cast; the checked
     * CloneNotSupportedException declared by super.clone is rethrown as an unchecked
     * RuntimeException, which keeps it out of this method's signature.
     */
    @Override
    public CertMgrResponse clone() {
        try {
            return (CertMgrResponse) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Like setMsg, setDetailMsg and setCtx, this only delegates to the base setter and returns
     * this; the narrowed return type lets a chain such as new
     * CertMgrResponse().setCode(0).setCertStatus(CertStatus.NOT_FOUND) compile without a cast.
     */
    @Override
    public CertMgrResponse setCode(int code) {
        super.setCode(code);
        return this;
    }

    @Override
    public CertMgrResponse setMsg(String msg) {
        super.setMsg(msg);
        return this;
    }

    @Override
    public CertMgrResponse setDetailMsg(String detailMsg) {
        super.setDetailMsg(detailMsg);
        return this;
    }

    /**
     * Returns CertStatus.NOT_FOUND until setCertStatus is called, because the field starts at that
     * value rather than null; passing null to the setter replaces that default.
     */
    public CertStatus getCertStatus() {
        return certStatus;
    }

    public CertMgrResponse setCertStatus(CertStatus certStatus) {
        this.certStatus = certStatus;
        return this;
    }

    @Override
    public CertMgrResponse setCtx(byte[] ctx) {
        super.setCtx(ctx);
        return this;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it are also seen through this
     * response; every byte[] getter in this class works the same way.
     */
    public byte[] getCertReq() {
        return certReq;
    }

    /**
     * Takes a String but stores bytes: certReq.getBytes() encodes with the platform default
     * charset, so "MIIB" becomes the four bytes 77, 73, 73, 66 under an ASCII-compatible charset;
     * a null argument throws NullPointerException before the field changes.
     */
    public CertMgrResponse setCertReq(String certReq) {
        this.certReq = certReq.getBytes();
        return this;
    }

    public byte[] getAuthResp() {
        return authResp;
    }

    /**
     * Unlike the String-taking setters, this stores the caller's array reference as given and
     * accepts null; setCipherText, setReceiveMsg and setPlainTxt behave the same way.
     */
    public CertMgrResponse setAuthResp(byte[] authResp) {
        this.authResp = authResp;
        return this;
    }

    public String getSignCert() {
        return signCert;
    }

    public CertMgrResponse setSignCert(String signCert) {
        this.signCert = signCert;
        return this;
    }

    public String getSignPubkey() {
        return signPubkey;
    }

    public CertMgrResponse setSignPubkey(String signPubkey) {
        this.signPubkey = signPubkey;
        return this;
    }

    public String getEncPubkey() {
        return encPubkey;
    }

    public CertMgrResponse setEncPubkey(String encPubkey) {
        this.encPubkey = encPubkey;
        return this;
    }

    public String getEncCert() {
        return encCert;
    }

    public CertMgrResponse setEncCert(String encCert) {
        this.encCert = encCert;
        return this;
    }

    public String getCertCid() {
        return certCid;
    }

    public CertMgrResponse setCertCid(String certCid) {
        this.certCid = certCid;
        return this;
    }

    public String getCertInfo() {
        return certInfo;
    }

    public CertMgrResponse setCertInfo(String certInfo) {
        this.certInfo = certInfo;
        return this;
    }

    public int getLeftDays() {
        return leftDays;
    }

    /**
     * Stored without a check, so zero or negative day counts pass through unchanged.
     */
    public CertMgrResponse setLeftDays(int leftDays) {
        this.leftDays = leftDays;
        return this;
    }

    public byte[] getSignedMsg() {
        return signedMsg;
    }

    /**
     * Follows the same encoding rule as setCertReq: the text is converted with the default charset
     * at call time, and getSignedMsg later returns those bytes, not the original String.
     */
    public CertMgrResponse setSignedMsg(String signedMsg) {
        this.signedMsg = signedMsg.getBytes();
        return this;
    }

    public byte[] getOriginData() {
        return originData;
    }

    public CertMgrResponse setOriginData(String originData) {
        this.originData = originData.getBytes();
        return this;
    }

    public byte[] getPkcs7Msg() {
        return pkcs7Msg;
    }

    public CertMgrResponse setPkcs7Msg(String pkcs7Msg) {
        this.pkcs7Msg = pkcs7Msg.getBytes();
        return this;
    }

    public byte[] getCertList() {
        return certList;
    }

    public CertMgrResponse setCertList(String certList) {
        this.certList = certList.getBytes();
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public CertMgrResponse setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public String getRevokeMessage() {
        return revokeMessage;
    }

    public CertMgrResponse setRevokeMessage(String revokeMessage) {
        this.revokeMessage = revokeMessage;
        return this;
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    public CertMgrResponse setCipherText(byte[] cipherText) {
        this.cipherText = cipherText;
        return this;
    }

    public String getData() {
        return data;
    }

    public CertMgrResponse setData(String data) {
        this.data = data;
        return this;
    }

    public double getSpeedTimes() {
        return speedTimes;
    }

    /**
     * Both speed values are plain doubles with no range check, so NaN and infinities are stored as
     * given.
     */
    public CertMgrResponse setSpeedTimes(double speedTimes) {
        this.speedTimes = speedTimes;
        return this;
    }

    public double getSpeed() {
        return speed;
    }

    public CertMgrResponse setSpeed(double speed) {
        this.speed = speed;
        return this;
    }

    public byte[] getReceiveMsg() {
        return receiveMsg;
    }

    public CertMgrResponse setReceiveMsg(byte[] receiveMsg) {
        this.receiveMsg = receiveMsg;
        return this;
    }

    public byte[] getPlainTxt() {
        return plainTxt;
    }

    public CertMgrResponse setPlainTxt(byte[] plainTxt) {
        this.plainTxt = plainTxt;
        return this;
    }

    /**
     * Lists only the inherited code, msg, detailMsg and ctx, leaving out the certificate, key and
     * message fields. Arrays.toString renders ctx element by element, for example [1, 2], or as
     * null when it is unset.
     */
    @Override
    public String toString() {
        return "CertMgrResponse{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", detailMsg='" + detailMsg + '\'' +
                ", ctx=" + Arrays.toString(ctx) +
                '}';
    }
}
