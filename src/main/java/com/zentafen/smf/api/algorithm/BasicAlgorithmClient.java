package com.zentafen.smf.api.algorithm;

import com.zentafen.smf.constant.CertChainType;
import com.zentafen.smf.constant.CertChainVerifyCertType;
import com.zentafen.smf.constant.CipherType;
import com.zentafen.smf.constant.DigestType;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.constant.KeyAlgoType;
import com.zentafen.smf.constant.MacType;
import com.zentafen.smf.constant.PubkeyType;
import com.zentafen.smf.constant.SctRole;
import com.zentafen.smf.constant.SessionKeyMode;
import com.zentafen.smf.constant.SignFormatType;
import com.zentafen.smf.constant.SymAlgoType;
import com.zentafen.smf.constant.SymmetricAlgorithmType;
import com.zentafen.smf.model.response.algorithm.BasicAlgorithmResponse;

import java.security.MessageDigest;

/**
 * 算法接口调用者
 */
public class BasicAlgorithmClient {
    /**
     * Each client holds one BasicAlgorithmApi, so its streaming and cipher2 contexts belong to
     * this client. Share a client only when its calls run one after another.
     */
    BasicAlgorithmApi basicAlgorithmApi = new BasicAlgorithmApi();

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
        // The int overload passes the type code through unchecked.
        return basicAlgorithmApi.encryptDataByPubkey(pubkeyType, b64Pubkey, b64OriData, EncryptedDataType);
    }

    /**
     * 公钥加密数据
     *
     * @param pubkeyType 公钥类型{@link PubkeyType}
     * @param b64Pubkey base64公钥
     * @param b64OriData base64原文
     * @param cipherType 加密数据类型 {@link CipherType}
     * @return 返回状态及密文base64
     */
    public BasicAlgorithmResponse encryptDataByPubkey(PubkeyType pubkeyType, String b64Pubkey, String b64OriData,
                                                      CipherType cipherType) {
        // cipherType must be non-null because its code is read before SmfApi is called.
        return basicAlgorithmApi.encryptDataByPubkey(pubkeyType, b64Pubkey, b64OriData, cipherType.getCode());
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
        return basicAlgorithmApi.decryptDataByPrikey(b64Prikey, isRsa, b64EncData, EncryptDataType);
    }

    /**
     * 私钥解密数据
     *
     * @param b64Prikey base64私钥
     * @param isRsa 是否是rsa密钥，false表示sm2
     * @param b64EncData base64密文数据
     * @param cipherType 密文数据类型 {@link CipherType}
     * @return 返回处理状态和原文base64
     */
    public BasicAlgorithmResponse decryptDataByPrikey(String b64Prikey, boolean isRsa, String b64EncData,
                                                      CipherType cipherType) {
        // As with encryption, a null cipherType throws before SmfApi is called.
        return basicAlgorithmApi.decryptDataByPrikey(b64Prikey, isRsa, b64EncData, cipherType.getCode());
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
    public BasicAlgorithmResponse verifyData(String b64PublicKey, PubkeyType pubkeyType, DigestType digestType,
            String b64OriginData, String b64SignedData) {
        return basicAlgorithmApi.verifyData(b64PublicKey, pubkeyType, digestType, b64OriginData, b64SignedData);
    }
    /**
     * 启动第二代对称加密
     *
     * @param role 角色类型{@link SctRole}
     * @param option 加密方式
     * @return 返回此次上下文和临时公钥的信息
     */
    public BasicAlgorithmResponse cipher2GetHeft(SctRole role, int option) {
        // Starts the sequence cipher2GetHeft, then cipher2GenKey with the peer's heft, then
        // cipher2Enc or cipher2Dec. All steps use the context stored in this client's shared
        // response.
        return basicAlgorithmApi.cipher2GetHeft(role, option);
    }

    /**
     * <p>
     * 设置对端传递到过来的临时公钥信息，然后本地使用对端提供的临时公钥信息与自己本地计算出来的临时私钥协商出会话密钥，并将会话密钥保存到上下文信息中。
     * <p>
     * 调用前必须先调用cipher2GetHeft方法。
     *
     * @param peer_heft 对端提供的临时公钥信息
     * @return 返回本地上下文信息
     */
    public BasicAlgorithmResponse cipher2GenKey(byte[] peer_heft) {
        return basicAlgorithmApi.cipher2GenKey(peer_heft);
    }

    /**
     * 对称加密
     * 
     * @param type 对称算法类型 {@link SymmetricAlgorithmType}
     * @param key 密钥
     * @param iv 向量
     * @param origin 原文
     * @return 返回处理状态和密文
     */
    public BasicAlgorithmResponse cipherEnc(SymmetricAlgorithmType type, byte[] key, byte[] iv, byte[] origin) {
        // One-shot call with its own response object. It does not disturb a cipherInit context in
        // progress.
        return basicAlgorithmApi.cipher(type, key, iv, origin, true);
    }

    /**
     * 对称解密
     * 
     * @param type 类型 {@link SymmetricAlgorithmType}
     * @param key 密钥
     * @param iv 向量
     * @param enc_data 密文
     * @return 返回处理状态和原文
     */
    public BasicAlgorithmResponse cipherDec(SymmetricAlgorithmType type, byte[] key, byte[] iv, byte[] enc_data) {
        return basicAlgorithmApi.cipher(type, key, iv, enc_data, false);
    }

    /**
     *
     * 使用已经启用的第二代加密上下文，装载对称密钥，然后进行对称加密
     *
     *
     * @param type 对称算法类型 {@link SymmetricAlgorithmType}
     * @param iv 向量
     * @param origin 原文数据
     * @return 返回处理状态和加密后数据
     */
    public BasicAlgorithmResponse cipher2Enc(SymmetricAlgorithmType type, byte[] iv, byte[] origin) {
        // Requires cipher2GetHeft and cipher2GenKey first. Any cipherInit in between replaces the
        // stored context.
        return basicAlgorithmApi.cipher2(type, iv, origin, true);

    }

    /**
     * 使用已经启用的第二代加密上下文，装载对称密钥，然后进行对称解密
     * 
     * @param type 对称算法类型 {@link SymmetricAlgorithmType}
     * @param iv 向量
     * @param enc_data 密文数据
     * @return 处理状态和原文数据
     */
    public BasicAlgorithmResponse cipher2Dec(SymmetricAlgorithmType type, byte[] iv, byte[] enc_data) {
        return basicAlgorithmApi.cipher2(type, iv, enc_data, false);
    }

    /**
     *
     * 初始化对称运算上下文，供后续cipherUpdate/cipherFinal使用。
     *
     *
     * @param type 算法类型
     * @param key 密钥
     * @param iv 向量
     * @param isEncrypt 是否加密 true:加密，false：解密
     * @return 返回处理状态和上下文数据
     */
    public BasicAlgorithmResponse cipherInit(SymmetricAlgorithmType type, byte[] key, byte[] iv, boolean isEncrypt) {
        // Streaming order is cipherInit, then cipherUpdate calls, then cipherFinal or an Ext
        // variant, then cipherFree. Each step after init returns the same response object, so copy
        // data out before the next call.
        return basicAlgorithmApi.cipherInit(type, key, iv, isEncrypt);
    }

    /**
     * 根据cipherInit初始化的上下文，对传入的数据进行加解密。
     *
     * @param data 待处理数据
     * @return 返回处理状态和处理后的数据
     */
    public BasicAlgorithmResponse cipherUpdate(byte[] data) {
        return basicAlgorithmApi.cipherUpdate(data);
    }

    /**
     * 根据cipherInit初始化的上下文，对传入的数据进行加解密。
     *
     * @param data 待处理数据
     * @param aad 附加验证数据
     * 
     * @return 返回处理状态和处理后的数据
     */
    public BasicAlgorithmResponse cipherUpdate(byte[] data, byte[] aad) {
        return basicAlgorithmApi.cipherUpdate(data, aad);
    }

    /**
     * 结束对称运算，根据cipherInit初始化的上下文输出剩余数据
     *
     * @return 返回处理状态和处理后的数据
     */
    public BasicAlgorithmResponse cipherFinal() {
        return basicAlgorithmApi.cipherFinal();
    }


    /**
     * 结束对称加密，与cipherInit()函数配合使用
     *
     * @return 返回处理状态和密文数据,以及对应的tag信息
     */
    public BasicAlgorithmResponse cipherFinalExtEnc() {
        // Keep the verify flag from this response and pass it to cipherFinalExtDec when
        // decrypting.
        return basicAlgorithmApi.cipherFinalExtEnc();
    }

    /**
     * 结束对称解密，与cipherInit()函数配合使用
     *
     * @param verifyFlag 加密时得到的tag信息
     *
     * @return 返回处理状态和解密后的数据
     */

    public BasicAlgorithmResponse cipherFinalExtDec(byte[] verifyFlag) {
        return basicAlgorithmApi.cipherFinalExtDec(verifyFlag);
    }

    /**
     * 释放对称运算上下文
     *
     * @return 返回处理状态
     */
    public BasicAlgorithmResponse cipherFree() {
        // Call this after the final step. The context stays in the response object, so do not
        // reuse it afterwards.
        return basicAlgorithmApi.cipherFree();
    }

    /**
     * 计算摘要
     * <p>
     * 根据传入的消息摘要类型，计算传入的数据消息摘要
     * 
     * @param digestType 摘要算法类型 {@link DigestType}
     * @param origin 原文
     * @return 处理状态及摘要
     */
    public BasicAlgorithmResponse digest(DigestType digestType, byte[] origin) {
        return basicAlgorithmApi.digest(digestType, origin);
    }

    /**
     * 随机数
     * <p>
     * 根据传入的长度，生成随机数
     * 
     * @param length 生成的随机数字节长度
     * @return 返回处理状态及随机数
     */
    public BasicAlgorithmResponse random(int length) {
        // The length is in bytes and is passed through without checking.
        return basicAlgorithmApi.genRandom(length);
    }

    /**
     * 生成会话密钥
     * 
     * @param keyType 生成的密钥种类 {@link SymAlgoType}
     * @param mode 密钥生成方式
     * @return 处理状态及会话密钥
     */
    public BasicAlgorithmResponse genSessionKey(SymAlgoType keyType, int mode) {

        // mode is a raw code. The SessionKeyMode overload passes mode.getCode() to the same call.
        return basicAlgorithmApi.genSessionKey(keyType, mode);
    }

    /**
     * 生成会话密钥
     *
     * @param keyType 生成的密钥种类 {@link SymAlgoType}
     * @param mode 密钥生成方式 {@link SessionKeyMode}
     * @return 处理状态及会话密钥
     */
    public BasicAlgorithmResponse genSessionKey(SymAlgoType keyType, SessionKeyMode mode ) {
        return basicAlgorithmApi.genSessionKey(keyType, mode.getCode());
    }


    /**
     * 根据用户密码生成密钥对
     *
     * @param keyAlgoType 密钥种类 {@link KeyAlgoType}
     * @param rsaBitLength 生成的RSA密钥对的位数
     * @param password 用户密码 【用于保护私钥】
     * @return 返回处理状态，以及生成的密钥对的公私钥
     */

    public BasicAlgorithmResponse genKeyPair(KeyAlgoType keyAlgoType, int rsaBitLength, byte[] password) {
        return basicAlgorithmApi.genKeyPair(keyAlgoType, rsaBitLength, password);
    }

    /**
     * <p>
     * 验证证书有效性。<br>
     * 
     * @param certChainType 证书链信息类型 {@link CertChainType}
     * @param certChainFilePath 证书链
     * @param userCert 用户证书
     * @param certChainVerifyCertType 证书链验证类型 {@link CertChainVerifyCertType}
     * @param flag 验证标志
     * @return 返回验证状态
     */
    public BasicAlgorithmResponse verifyCert(CertChainType certChainType, byte[] certChainFilePath, byte[] userCert,CertChainVerifyCertType certChainVerifyCertType,int flag){
        return basicAlgorithmApi.verifyCert(certChainType, certChainFilePath, userCert, certChainVerifyCertType, flag);
    }

    /**
     * <p>
     * 公钥转格式
     *
     * @param inPubKeyType 输入公钥类型 {@link PubkeyType}
     * @param pubKey 公钥
     * @param outPubKeyType 输出公钥类型 {@link PubkeyType}
     * @return 返回公钥
     */
    public BasicAlgorithmResponse publicKeyConvert(PubkeyType inPubKeyType,byte[] pubKey,PubkeyType outPubKeyType) {
        // Returns the shared response object, so its cctx and fields from earlier calls may also
        // be set.
        return basicAlgorithmApi.publicKeyConvert(inPubKeyType, pubKey, outPubKeyType);
    }

    /**
     * 私钥转格式
     *
     * @param keyAlgoType 密钥种类 {@link KeyAlgoType}
     * @param password 私钥保护密码
     * @param inputData 私钥
     * @return 返回处理状态及转换结果
     */
    public BasicAlgorithmResponse privateKeyConvert(KeyAlgoType keyAlgoType,byte[] password,byte[] inputData) {
        return basicAlgorithmApi.privateKeyConvert(keyAlgoType, password, inputData);
    }

    /**
     * 使用原文签名
     *
     * @param privateKeyBase64 私钥（Base64）
     * @param isRSA  true:RSA false:SM2
     * @param originBase64 原文
     * @param format 签名格式 {@link SignFormatType}
     * @return 签名信息
     */
    public BasicAlgorithmResponse signDataByPriKey(String privateKeyBase64, boolean isRSA, String originBase64,
            SignFormatType format) {
        return basicAlgorithmApi.signDataByPriKey(privateKeyBase64,isRSA,originBase64,format);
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
    public  BasicAlgorithmResponse genPKCS10Req(String b64Pubkey, String b64PriKey, boolean isRSA, String certDN, String certDNSplit){
        return basicAlgorithmApi.genPKCS10Req(b64Pubkey, b64PriKey, isRSA, certDN, certDNSplit);
    }

    /**
     * mac算法接口
     * @param macType 运算类型 {@link MacType}
     * @param data 数据
     * @param key 密钥
     * @return 处理状态及mac值
     */
    public BasicAlgorithmResponse mac(MacType macType, byte[] data, byte[] key){
        // The MAC is carried in the cipherText of the returned response.
        return basicAlgorithmApi.mac(macType,data,key);
    }

    /**
     * mac校验接口
     * @param mac mac值
     * @param macType 运算类型 {@link MacType}
     * @param data 数据
     * @param key 密钥
     * @return 校验结果
     */
    public BasicAlgorithmResponse verifyMac(byte[] mac, MacType macType, byte[] data, byte[] key){
        // If the MAC calculation fails, its error response is returned unchanged and no comparison
        // is made.
        BasicAlgorithmResponse response = this.mac(macType,data,key);
        if (response.isSuccessful()){
            byte[] localMac = response.getCipherText();
            // MessageDigest.isEqual does not stop at the first differing byte. A null on only one
            // side counts as unequal.
            boolean flag = MessageDigest.isEqual(localMac,mac);
            if (flag){
                return response;
            }else {
                // On mismatch the computed MAC stays in cipherText, but callers see
                // ERROR_JAVA_MAC_NOT_EQUAL in place of success.
                response.setCode(ErrorCode.ERROR_JAVA_MAC_NOT_EQUAL.getCode());
                response.setMsg(ErrorCode.ERROR_JAVA_MAC_NOT_EQUAL.getMessage());
            }
        }
        return response;
    }
}
