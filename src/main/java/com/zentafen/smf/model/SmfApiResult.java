/*
 * Carries the outcome of one API call: a numeric code with messages, plus optional payload fields
 * that a given call fills and others leave null or zero. Most setters return this, so fields can
 * be set in one chained expression; setB64EncData and setSession_heft return nothing and end a
 * chain. Arrays are stored and returned by reference, so changing a returned array changes the
 * result. isSuccess depends only on code.
 */
package com.zentafen.smf.model;

import com.zentafen.smf.constant.CertStatus;

public class SmfApiResult {

    /**
     * 错误码
     */
    private int code;

    /**
     * 错误信息
     */
    private String message;

    /**
     * 详细错误信息
     */
    private String detail_message;

    /**
     * context数据
     */
    private byte[] ctx;

    /**
     * context数据
     */
    private byte[] cctx;

    /**
     * context数据
     */
    private byte[] dctx;

    /**
     * context数据
     */
    private byte[] sctx;

    /**
     * 用base64编码后的证书
     */
    private String b64Cert;

    /**
     * 用base64编码后的公钥
     */
    private String b64PublicKey;

    /**
     * 证书链
     */
    private String certList;

    /**
     * 签名数据
     */
    private String signedMsg;

    /**
     * 证书状态
     */
    private CertStatus certStatus;

    /**
     * 鉴别响应数据
     */
    private byte[] authResp;

    /**
     * 重试次数
     */
    private int retryCount;

    /**
     * 证书请求
     */
    private byte[] certRequest;
    /**
     * 请求标识
     */
    private String certCid;

    /**
     * 证书信息
     */
    private String certInfo;

    /**
     * 撤销信息
     */
    private String revokeMessage;

    /**
     * 剩余有效期(天数)
     */
    private int leftDays;

    /**
     * 原文
     */
    private byte[] original;

    /**
     * p7信息
     */
    private String pkcs7Msg;

    /**
     * base64编码后的加密数据
     */
    private String b64EncData;

    /**
     * 密文
     */
    private byte[] cipherText;

    /**
     * Read through getCipherVerifyFlag and written through setCipherVerifyFlag, which keep the
     * camel-case name apart from this snake_case field.
     */
    private byte[] cipher_verify_flag;

    /**
     * 摘要
     */
    private byte[] digestText;

    /**
     * 随机数
     */
    private byte[] random;

    /**
     * 接收的数据
     */
    private byte[] receiveMsg;

    /**
     * 地址
     */
    private byte[] address;

    /**
     * 发送数据长度
     */
    private int sendLength;

    /**
     * socket的id
     */
    private int socket;

    /**
     * 版本号
     */
    private String sdkVersion;



    /**
     * Reached only through getSession_heft and setSession_heft. That setter returns void, unlike
     * most setters here.
     */
    private byte[] session_heft;

    /**
     * 响应信息
     */
    private String data;

    /**
     * Both double fields default to 0.0 until set; nothing here derives them from other fields.
     */
    private double spendTimes;

    private double speed;

    /**
     * The key arrays are kept as the caller passed them, with no copy made.
     */
    private byte[] publicKey;

    private byte[] privateKey;

    /**
     * Leaves code at 0, so a result built this way reports isSuccess true until setCode changes
     * it.
     */
    public SmfApiResult() {
    }

    /**
     * Message and detail message stay null here, so readers of getMessage must allow for null.
     */
    public SmfApiResult(int code) {
        this.code = code;
    }

    public SmfApiResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * 错误码
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns this, so new SmfApiResult().setCode(c).setMessage(m) builds a result in one
     * expression.
     */
    public SmfApiResult setCode(int code) {
        this.code = code;
        return this;
    }

    /**
     * 错误信息
     */
    public String getMessage() {
        return message;
    }

    public SmfApiResult setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * 详细错误信息
     */
    public String getDetailMessage() {
        return detail_message;
    }

    /**
     * A Java-style setter name for the snake_case field detail_message.
     */
    public SmfApiResult setDetailMessage(String detail_message) {
        this.detail_message = detail_message;
        return this;
    }

    public String getRevokeMessage() {
        return revokeMessage;
    }

    public SmfApiResult setRevokeMessage(String revokeMessage) {
        this.revokeMessage = revokeMessage;
        return this;
    }

    public byte[] getCtx() {
        return ctx;
    }

    public SmfApiResult setCtx(byte[] ctx) {
        this.ctx = ctx;
        return this;
    }

    public byte[] getCctx() {
        return cctx;
    }

    public SmfApiResult setCctx(byte[] cctx) {
        this.cctx = cctx;
        return this;
    }

    public byte[] getDctx() {
        return dctx;
    }

    public SmfApiResult setDctx(byte[] dctx) {
        this.dctx = dctx;
        return this;
    }

    public byte[] getSctx() {
        return sctx;
    }

    public SmfApiResult setSctx(byte[] sctx) {
        this.sctx = sctx;
        return this;
    }

    public String getB64Cert() {
        return b64Cert;
    }

    public SmfApiResult setB64Cert(String b64Cert) {
        this.b64Cert = b64Cert;
        return this;
    }

    public String getB64PublicKey() {
        return b64PublicKey;
    }

    public SmfApiResult setB64PublicKey(String b64PublicKey) {
        this.b64PublicKey = b64PublicKey;
        return this;
    }

    public String getCertList() {
        return certList;
    }

    public SmfApiResult setCertList(String certList) {
        this.certList = certList;
        return this;
    }

    public String getSignedMsg() {
        return signedMsg;
    }

    public SmfApiResult setSignedMsg(String signedMsg) {
        this.signedMsg = signedMsg;
        return this;
    }

    /**
     * Null until set; no default status is assigned.
     */
    public CertStatus getCertStatus() {
        return certStatus;
    }

    public SmfApiResult setCertStatus(CertStatus certStatus) {
        this.certStatus = certStatus;
        return this;
    }

    public byte[] getAuthResp() {
        return authResp;
    }

    public SmfApiResult setAuthResp(byte[] authResp) {
        this.authResp = authResp;
        return this;
    }

    /**
     * Starts at 0 when never set, which cannot be told apart from an explicit count of zero.
     */
    public int getRetryCount() {
        return retryCount;
    }

    public SmfApiResult setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public byte[] getCertRequest() {
        return certRequest;
    }

    public SmfApiResult setCertRequest(byte[] certRequest) {
        this.certRequest = certRequest;
        return this;
    }

    public String getCertCid() {
        return certCid;
    }

    public SmfApiResult setCertCid(String certCid) {
        this.certCid = certCid;
        return this;
    }

    public String getCertInfo() {
        return certInfo;
    }

    public SmfApiResult setCertInfo(String certInfo) {
        this.certInfo = certInfo;
        return this;
    }

    /**
     * Like retryCount, 0 means either "never set" or a real value of zero days.
     */
    public int getLeftDays() {
        return leftDays;
    }

    public SmfApiResult setLeftDays(int leftDays) {
        this.leftDays = leftDays;
        return this;
    }

    public byte[] getOriginal() {
        return original;
    }

    public SmfApiResult setOriginal(byte[] original) {
        this.original = original;
        return this;
    }

    public String getPkcs7Msg() {
        return pkcs7Msg;
    }

    public SmfApiResult setPkcs7Msg(String pkcs7Msg) {
        this.pkcs7Msg = pkcs7Msg;
        return this;
    }

    /**
     * Returns the field b64EncData. The getter name drops the B64 prefix that its setter
     * setB64EncData carries.
     */
    public String getEncData() {
        return b64EncData;
    }

    /**
     * Returns void, so it cannot sit inside a setter chain and must be called as a separate
     * statement.
     */
    public void setB64EncData(String encData) {
        this.b64EncData = encData;
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    public SmfApiResult setCipherText(byte[] cipherText) {
        this.cipherText = cipherText;
        return this;
    }

    public byte[] getCipherVerifyFlag() {
        return cipher_verify_flag;
    }

    public SmfApiResult setCipherVerifyFlag(byte[] cipherVerifyFlag) {
        this.cipher_verify_flag = cipherVerifyFlag;
        return this;
    }

    public byte[] getDigestText() {
        return digestText;
    }

    public SmfApiResult setDigestText(byte[] digestText) {
        this.digestText = digestText;
        return this;
    }

    public byte[] getAddress() {
        return address;
    }

    public SmfApiResult setAddress(byte[] address) {
        this.address = address;
        return this;
    }

    public byte[] getReceiveMsg() {
        return receiveMsg;
    }

    public SmfApiResult setReceiveMsg(byte[] receiveMsg) {
        this.receiveMsg = receiveMsg;
        return this;
    }

    public int getSocket() {
        return socket;
    }

    public SmfApiResult setSocket(int socket) {
        this.socket = socket;
        return this;
    }

    public int getSendLength() {
        return sendLength;
    }

    public SmfApiResult setSendLength(int sendLength) {
        this.sendLength = sendLength;
        return this;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public SmfApiResult setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }

    public byte[] getSession_heft() {
        return session_heft;
    }

    /**
     * Stores the given array itself and returns void, like setB64EncData.
     */
    public void setSession_heft(byte[] session_heft) {
        this.session_heft = session_heft;
    }

    public byte[] getRandom() {
        return random;
    }

    public SmfApiResult setRandom(byte[] random) {
        this.random = random;
        return this;
    }

    public String getData() {
        return data;
    }

    public SmfApiResult setData(String data) {
        this.data = data;
        return this;
    }

    public double getSpendTimes() {
        return spendTimes;
    }

    public SmfApiResult setSpendTimes(double spendTimes) {
        this.spendTimes = spendTimes;
        return this;
    }

    public double getSpeed() {
        return speed;
    }

    public SmfApiResult setSpeed(double speed) {
        this.speed = speed;
        return this;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public SmfApiResult setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    /**
     * Stores the array reference as given. Overwriting the caller's array afterwards also changes
     * what getPrivateKey returns.
     */
    public SmfApiResult setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    /**
     * 错误码为0时为true
     */
    public boolean isSuccess() {
        // Only the code is tested, so messages or payload fields set alongside do not change the
        // answer. Any nonzero value, such as -1 or 1, yields false.
        return code == 0;
    }
}
