/*
 * Adapts SmfApi's algorithm calls to BasicAlgorithmResponse objects: each method calls SmfApi,
 * copies status through updateResponse, and adds the payload only when the call succeeded.
 * One-shot operations such as encryption, digest and key generation build a fresh response per
 * call. The streaming cipher, the cipher2 key agreement and several conversion and signing calls
 * instead write into the shared response field, whose cctx carries the native context between
 * calls. The streaming order is cipherInit, then cipherUpdate any number of times, then one of the
 * final calls, then cipherFree; the cipher2 order is cipher2GetHeft, cipher2GenKey, then cipher2.
 */
package com.zentafen.smf.api.algorithm;

import com.zentafen.smf.api.AbstractSmfApi;
import com.zentafen.smf.constant.CertChainType;
import com.zentafen.smf.constant.CertChainVerifyCertType;
import com.zentafen.smf.constant.DigestType;
import com.zentafen.smf.constant.KeyAlgoType;
import com.zentafen.smf.constant.MacType;
import com.zentafen.smf.constant.PubkeyType;
import com.zentafen.smf.constant.SctRole;
import com.zentafen.smf.constant.SignFormatType;
import com.zentafen.smf.constant.SymAlgoType;
import com.zentafen.smf.constant.SymmetricAlgorithmType;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.response.algorithm.BasicAlgorithmResponse;

/**
 * 算法相关api工具类
 */
class BasicAlgorithmApi extends AbstractSmfApi<BasicAlgorithmResponse> {
    /**
     * 全局对称算法请求返回对象，
     * 后续调用对称算法相关方法时，会从中取上下文传入 smfApi 方法中
     */
    protected BasicAlgorithmResponse response = new BasicAlgorithmResponse();



    /**
     * 公钥加密数据
     * 
     * @param pubkeyType 公钥类型{@link PubkeyType}
     * @param b64Pubkey base64公钥
     * @param b64OriData base64原文
     * @param EncryptedDataType 加密数据类型
     * @return 返回状态及密文base64
     */
    public BasicAlgorithmResponse encryptDataByPubkey(PubkeyType pubkeyType, String b64Pubkey, String b64OriData,
            int EncryptedDataType) {
        SmfApiResult res = smfApi.encryptDataByPubkey(pubkeyType.getCode(), b64Pubkey, b64OriData, EncryptedDataType);
        BasicAlgorithmResponse response = new BasicAlgorithmResponse();
        updateResponse(res, response);
        // Code 0 marks success; on any other code the cipher text stays unset and the caller reads
        // the failure from code and messages.
        if (response.getCode() == 0) {
            response.setCipherText(res.getCipherText());
        }

        return response;
    }

    /**
     * 私钥解密数据
     * 
     * @param b64Prikey base64私钥
     * @param isRsa 是否是rsa密钥，false表示sm2
     * @param b64EncData base64密文数据
     * @param EncryptDataType 密文数据类型
     * @return 返回处理状态和原文base64
     */
    public BasicAlgorithmResponse decryptDataByPrikey(String b64Prikey, boolean isRsa, String b64EncData,
            int EncryptDataType) {
        SmfApiResult res = smfApi.decryptDataByPrikey(b64Prikey, isRsa, b64EncData, EncryptDataType);
        BasicAlgorithmResponse response = new BasicAlgorithmResponse();
        updateResponse(res, response);
        // The decrypted result is exposed through the cipher-text field, the same one encryption
        // uses.
        if (response.getCode() == 0) {
            response.setCipherText(res.getCipherText());
        }
        return response;
    }

    /**
     * 验签
     * 
     * @param b64PublicKey base64公钥
     * @param pubkeyType 公钥类型 {@link PubkeyType}
     * @param digestType 摘要算法 {@link DigestType}
     * @param b64OriginData base64原文
     * @param b64SignedData base64签名
     * @return 返回处理状态
     */
    public BasicAlgorithmResponse verifyData(String b64PublicKey,PubkeyType pubkeyType,
            DigestType digestType, String b64OriginData, String b64SignedData) {
        // No payload is copied, so the outcome is carried by code and messages alone.
        SmfApiResult res = smfApi.verifyData(b64PublicKey,pubkeyType,digestType,b64OriginData,b64SignedData);
        BasicAlgorithmResponse response = new BasicAlgorithmResponse();
        updateResponse(res, response);
        return response;
    }

    /**
     * Starts key agreement on the shared response, storing the new context and this side's session
     * key heft; cipher2GenKey and cipher2 later read that context from the same field, so calling
     * cipherInit in between replaces it.
     */
    protected BasicAlgorithmResponse cipher2GetHeft(SctRole role, int option) {
        SmfApiResult res = smfApi.cipher2GetHeft(role, option);
        updateResponse(res, response);
        if (response.getCode() == 0) {
            response.setCctx(res.getCctx());
            response.setSession_key_heft(res.getSession_heft());
        }
        return response;
    }

    protected BasicAlgorithmResponse cipher2GenKey(byte[] peer_heft) {
        // Uses the context saved by cipher2GetHeft together with the peer heft; no new payload is
        // copied, only status.
        SmfApiResult res = smfApi.cipher2GenKey(response.getCctx(), peer_heft);
        updateResponse(res, response);
        return response;
    }

    protected BasicAlgorithmResponse cipher2(SymmetricAlgorithmType type, byte[] iv, byte[] origin, boolean encryptFlag) {
        // The native call takes an int mode: encrypt maps to 1, decrypt to 0.
        int mode = encryptFlag ? 1 : 0;
        SmfApiResult res = smfApi.cipher2(response.getCctx(), type, iv, origin, mode);
        updateResponse(res, response);
        if (response.getCode() == 0) {
            response.setCipherText(res.getCipherText());
        }
        return response;
    }

    protected BasicAlgorithmResponse cipher(SymmetricAlgorithmType type, byte[] key, byte[] iv, byte[] origin,
            boolean encryptFlag) {
        SmfApiResult res = smfApi.cipher(type, key, iv, origin, encryptFlag);
        // Unlike cipher2, this one-shot call takes the key directly and needs no stored context,
        // so it uses a local response and leaves the shared one untouched.
        BasicAlgorithmResponse response = new BasicAlgorithmResponse();
        updateResponse(res, response);
        if (response.getCode() == 0) {
            response.setCipherText(res.getCipherText());
        }
        return response;
    }

    protected BasicAlgorithmResponse cipherInit(SymmetricAlgorithmType type, byte[] key, byte[] iv,
            boolean encryptFlag) {
        // Replacing the shared response drops any context and output left from an earlier stream
        // or cipher2 exchange, so each stream starts from an empty response.
        response = new BasicAlgorithmResponse();
        SmfApiResult res = smfApi.cipherInit(type, key, iv, encryptFlag);
        updateResponse(res, response);
        if (response.getCode() == 0) {
            response.setCctx(res.getCctx());
        }
        return response;
    }

    protected BasicAlgorithmResponse cipherUpdate(byte[] origin) {
        // Relies on the context stored by cipherInit; the returned object is the shared response,
        // so its cipher text is overwritten by the next update or final call.
        SmfApiResult res = smfApi.cipherUpdate(response.getCctx(), origin);
        updateResponse(res, response);
        // Success is judged by the result's own flag here rather than by the copied code.
        if (res.isSuccess()) {
            response.setCipherText(res.getCipherText());
        }
        return response;
    }

    protected BasicAlgorithmResponse cipherUpdate(byte[] origin, byte[] aad) {
        // Variant for modes with additional authenticated data, passed alongside each chunk.
        SmfApiResult res = smfApi.cipherUpdate(response.getCctx(), origin, aad);
        updateResponse(res, response);
        if (res.isSuccess()) {
            response.setCipherText(res.getCipherText());
        }
        return response;
    }

    protected BasicAlgorithmResponse cipherFinal() {
        // Emits the remaining output held in the context; releasing the context is a separate
        // cipherFree call.
        SmfApiResult res = smfApi.cipherFinal(response.getCctx());
        updateResponse(res, response);
        if (res.isSuccess()) {
            response.setCipherText(res.getCipherText());
        }
        return response;
    }

    protected BasicAlgorithmResponse cipherFinalExtEnc() {
        // Encryption finish that also returns a verify flag, which the decrypting side must later
        // pass to cipherFinalExtDec.
        SmfApiResult res = smfApi.cipherFinalExtEnc(response.getCctx());
        updateResponse(res, response);
        if (response.getCode() == 0) {
            response.setCipherText(res.getCipherText());
            response.setCipherVerifyFlag(res.getCipherVerifyFlag());
        }
        return response;
    }

    protected BasicAlgorithmResponse cipherFinalExtDec(byte[] cipherVerifyFlag) {
        // Takes the flag produced by cipherFinalExtEnc; only when the code is 0 is the final
        // plaintext written to the cipher-text field.
        SmfApiResult res = smfApi.cipherFinalExtDec(response.getCctx(), cipherVerifyFlag);
        updateResponse(res, response);
        if (response.getCode() == 0) {
            response.setCipherText(res.getCipherText());
        }
        return response;
    }

    protected BasicAlgorithmResponse cipherFree() {
        // Releases the context stored in the shared response; the cctx field itself is left as is,
        // and the next cipherInit replaces the whole response.
        SmfApiResult res = smfApi.cipherFree(response.getCctx());
        updateResponse(res, response);
        return response;
    }

    protected BasicAlgorithmResponse digest(DigestType digestType, byte[] origin) {
        SmfApiResult res = smfApi.digest(digestType, origin);
        BasicAlgorithmResponse response = new BasicAlgorithmResponse();
        updateResponse(res, response);
        if (response.getCode() == 0) {
            response.setDigestText(res.getDigestText());
        }
        return response;
    }

    protected BasicAlgorithmResponse genRandom(int length) {
        // Length is a byte count passed through unchanged; the bytes are copied only on success.
        SmfApiResult res = smfApi.genRandom(length);
        BasicAlgorithmResponse response = new BasicAlgorithmResponse();
        updateResponse(res, response);
        if (response.getCode() == 0) {
            response.setRandom(res.getRandom());
        }
        return response;
    }

    protected BasicAlgorithmResponse genSessionKey(SymAlgoType keyType, int mode) {
        // The session key is returned through the cipher-text field.
        SmfApiResult res = smfApi.genSessionKey(keyType, mode);
        BasicAlgorithmResponse response = new BasicAlgorithmResponse();
        updateResponse(res, response);
        if (response.getCode() == 0) {
            response.setCipherText(res.getCipherText());
        }
        return response;
    }

    protected BasicAlgorithmResponse genKeyPair(KeyAlgoType keyAlgoType,int rsaBitLength,byte[] password) {
        SmfApiResult res = smfApi.genKeyPair(keyAlgoType,rsaBitLength,password);
        BasicAlgorithmResponse response = new BasicAlgorithmResponse();
        updateResponse(res,response);
        if (response.getCode() == 0){
            // Both setters are chained, so setPublicKey returns the response itself.
            response.setPublicKey(res.getPublicKey()).setPrivateKey(res.getPrivateKey());
        }
        return response;
    }

    protected BasicAlgorithmResponse verifyCert(CertChainType certChainType,byte[] certChainFilePath,byte[] userCert,CertChainVerifyCertType certChainVerifyCertType,int flag){
        SmfApiResult res = smfApi.verifyCert(certChainType, certChainFilePath, userCert,certChainVerifyCertType,flag);
        BasicAlgorithmResponse response = new BasicAlgorithmResponse();
        updateResponse(res,response);
        return response;
    }

    protected BasicAlgorithmResponse publicKeyConvert(PubkeyType inPubKeyType,byte[] pubKey,
            PubkeyType outPubKeyType){
        SmfApiResult res = smfApi.publicKeyConvert(inPubKeyType, pubKey, outPubKeyType);
        // Writes into the shared response rather than a fresh one, so the returned object is the
        // same instance that the streaming and cipher2 methods use.
        updateResponse(res,response);
        if (response.getCode() == 0){
            response.setPublicKey(res.getPublicKey());
        }
        return response;
    }

    protected BasicAlgorithmResponse privateKeyConvert(KeyAlgoType keyAlgoType,byte[] password,byte[] inputData){
        SmfApiResult res = smfApi.privateKeyConvert(keyAlgoType, password, inputData);
        updateResponse(res,response);
        if (response.getCode() == 0){
            response.setPublicKey(res.getPrivateKey());
        }
        return response;
    }

    protected BasicAlgorithmResponse signDataByPriKey(String privateKeyBase64, boolean isRSA, String originBase64,
            SignFormatType format) {
        SmfApiResult res = smfApi.signDataByPriKey(privateKeyBase64,isRSA,originBase64,format);
        // Also uses the shared response; the signature comes from the result's received message.
        updateResponse(res,response);
        if (response.getCode() == 0){
            response.setSignData(res.getReceiveMsg());
        }
        return response;
    }

    /**
     * 生成P10请求签名接口
     * 
     * @param b64Pubkey base64公钥
     * @param b64PriKey base64私钥
     * @param isRSA false:生成sm2的p10 true:生成rsa的p10
     * @param certDN 主题项
     * @param certDNSplit 主题项分隔符
     * @return 生成的p10信息
     */
    public BasicAlgorithmResponse genPKCS10Req(String b64Pubkey, String b64PriKey, boolean isRSA, String certDN,
            String certDNSplit) {
        SmfApiResult res = smfApi.GenPKCS10Req(b64Pubkey,b64PriKey,isRSA,certDN,certDNSplit);
        // The result's certificate request is exposed as pkcs10 on success; the response object is
        // the shared one.
        updateResponse(res,response);
        if (response.getCode() == 0){
            response.setPkcs10(res.getCertRequest());
        }
        return response;
    }

    /**
     * mac运算
     *
     * @param macType 运算类型 {@link MacType}
     * @param data 运算数据
     * @param key 密钥数据
     * @return 数据运算结果
     */
    public BasicAlgorithmResponse mac( MacType macType, byte[] data, byte[] key){
        // Calls the native mac2 entry point; the computed MAC is returned through the cipher-text
        // field, which the client's verifyMac compares against the expected value.
        SmfApiResult res = smfApi.mac2(macType,data,key);
        updateResponse(res, response);
        if(response.getCode() == 0)
            response.setCipherText(res.getReceiveMsg());
        return response;
    }
}
