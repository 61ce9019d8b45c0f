/*
 * Result object for basic cryptographic operations, adding byte-array fields for ciphertext,
 * digest, random data, a key pair, signature data, a PKCS#10 request and related context to the
 * common code and messages. The code, msg and detailMsg setters are overridden to return this
 * subclass so chained calls keep its type. clone gives a shallow copy, and toString reports only
 * the code.
 */
package com.zentafen.smf.model.response.algorithm;

import com.zentafen.smf.model.response.BaseResponse;

/**
 * 基础密码算法返回值对象
 */
public class BasicAlgorithmResponse extends BaseResponse {
	private byte[] cipherText;
	private byte[] cipherVerifyFlag;// 带验证标识的密文
	private byte[] digestText;
	private byte[] session_key_heft;
	private byte[] cctx;
    
    private byte[] random;
    private byte[] publicKey;
    private byte[] privateKey;
    private byte[] signData;// 签名完成的数据或者签名数据
    private byte[] pkcs10;

    /**
     * 浅复制，只复制自身实体类的所有成员变量<br/>
     *
     * @return 一个浅复制的对象
     */
    @Override
    public BasicAlgorithmResponse clone() {
        try {
            // super.clone succeeds because BaseResponse implements Cloneable; it copies field
            // references, so the clone and the original share the same byte arrays and a change to
            // an array's contents in one appears in both.
            return (BasicAlgorithmResponse) super.clone();
        } catch (CloneNotSupportedException e) {
            // Wraps the checked exception as unchecked so callers of clone need no throws clause;
            // with Cloneable implemented in the parent it is not expected here.
            throw new RuntimeException(e);
        }
    }

    /**
     * 设置Code
     *
     * @param code 设置Code
     */
    @Override
    public BasicAlgorithmResponse setCode(int code) {
        // Delegates to the parent and narrows the return type; setCtx and setSdkVersion are not
        // overridden, so a chain through them continues as BaseResponse.
        super.setCode(code);
        return this;
    }

    /**
     * 设置Msg
     *
     * @param msg 设置Msg
     */
    @Override
    public BasicAlgorithmResponse setMsg(String msg) {
        super.setMsg(msg);
        return this;
    }

    /**
     * 设置DetailMsg
     *
     * @param detailMsg 设置DetailMsg
     */
    @Override
    public BasicAlgorithmResponse setDetailMsg(String detailMsg) {
        super.setDetailMsg(detailMsg);
        return this;
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    public void setCipherText(byte[] cipherText) {
        this.cipherText = cipherText;
    }

    public byte[] getCipherVerifyFlag() {
        return cipherVerifyFlag;
    }

    public void setCipherVerifyFlag(byte[] cipherVerifyFlag) {
        this.cipherVerifyFlag = cipherVerifyFlag;
    }

    public byte[] getDigestText() {
        return digestText;
    }

    public void setDigestText(byte[] digestText) {
        this.digestText = digestText;
    }

    public byte[] getSession_key_heft() {
        return session_key_heft;
    }

    public void setSession_key_heft(byte[] session_key_heft) {
        this.session_key_heft = session_key_heft;
    }

    public byte[] getCctx() {
        return cctx;
    }

    public void setCctx(byte[] cctx) {
        this.cctx = cctx;
    }

    public byte[] getRandom() {
        return random;
    }

    /**
     * setRandom, setPublicKey and setPrivateKey return this for chaining, while the other
     * byte-array setters in this class return void.
     */
    public BasicAlgorithmResponse setRandom(byte[] random) {
        this.random = random;
        return this;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public BasicAlgorithmResponse setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public BasicAlgorithmResponse setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    @Override
    public String toString() {
        // Only the code is printed, so no byte-array contents such as keys, ciphertext or
        // signatures ever appear in this string.
        return "BasicAlgorithmResponse { " + "code= " + code + " }";
    }

    public byte[] getSignData() {
        return signData;
    }

    public void setSignData(byte[] signData) {
        this.signData = signData;
    }

    public byte[] getPkcs10() {
        return pkcs10;
    }

    public void setPkcs10(byte[] pkcs10) {
        this.pkcs10 = pkcs10;
    }
}
