package com.zentafen.smf.api.certmgr;

import com.zentafen.smf.constant.CertMgrType;
import com.zentafen.smf.constant.CertOption;
import com.zentafen.smf.constant.CertType;
import com.zentafen.smf.constant.CipherOption;
import com.zentafen.smf.constant.CipherType;
import com.zentafen.smf.constant.DigestType;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.constant.MacType;
import com.zentafen.smf.constant.ProxyProtocolType;
import com.zentafen.smf.constant.PubkeyType;
import com.zentafen.smf.constant.SessionKeyMode;
import com.zentafen.smf.constant.SignDataItem;
import com.zentafen.smf.constant.SignFlag;
import com.zentafen.smf.constant.SignFormatType;
import com.zentafen.smf.constant.SpeedTestFlag;
import com.zentafen.smf.constant.SymmetricAlgorithmType;
import com.zentafen.smf.constant.UserInfo;
import com.zentafen.smf.constant.UserOption;
import com.zentafen.smf.exception.SmfException;
import com.zentafen.smf.helper.StringUtils;
import com.zentafen.smf.model.config.auth.doauth.DoAuthConfig;
import com.zentafen.smf.model.config.auth.initauth.InitAuthConfig;
import com.zentafen.smf.model.config.cert.CertMgrConfig;
import com.zentafen.smf.model.config.cert.OfflineCertMgrConfig;
import com.zentafen.smf.model.config.cert.OnlineCertMgrConfig;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.cert.CertMgrResponse;

import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Facade over one certificate-manager backend chosen at construction. Online-only and offline-only
 * calls cast that backend and throw ClassCastException when the client was built with a different
 * CertMgrType.
 */
public class CertMgrClient {
    //当前共享库client缓存，tid为key，提供tid号从而查找client
    public final static Map<String, CertMgrClient> CERT_MGR_CLIENT_MAP = new ConcurrentHashMap<>();

    /**
     * Fixed for the life of the client. Every call except the static resetAllData goes through
     * this one instance.
     */
    private final AbstractCertMgrApi certMgrApi;
    /**
     * Stays null until initSmf runs. It is also the key of this client's entry in
     * CERT_MGR_CLIENT_MAP.
     */
    private String tid;

    public byte[] getCtx() {
        return certMgrApi.getCtx();
    }

    public CertMgrResponse getResponse() {
        return certMgrApi.getResponse();
    }

    /**
     * Switching on a null certMgrType throws NullPointerException. The default branch is reached
     * only by an enum constant not listed here.
     */
    public CertMgrClient(CertMgrType certMgrType) {
        switch (certMgrType) {
            case CERT_MGR_ONLINE:
                certMgrApi = new OnlineCertMgrApi();
                break;
            case CERT_MGR_SIMPLE:
                certMgrApi = new SimpleCertMgrApi();
                break;
            case CERT_MGR_OFFLINE:
                certMgrApi = new OfflineCertMgrApi();
                break;
            default:
                throw new RuntimeException("证书管理类型错误");
        }
    }

    /**
     * 初始化接口
     *
     * @param config 用户配置
     * @return CertMgrResponse
     */
    public CertMgrResponse initSmf(UserConfig config) {
        // The user id is stored before the backend call, so it is kept even when initialisation
        // fails. releaseResource later removes this client's own entry under this id either way.
        this.tid = config.getUserId();
        CertMgrResponse response = (CertMgrResponse) certMgrApi.initSmf(config);
        // The client is registered only when the id is non-empty and the response code is 0. A
        // later successful client with the same id replaces this one in the map.
        if (!StringUtils.isEmpty(tid) && response.getCode() == 0) {
            //设置CertMgrClient实例在集合中便于销毁
            CERT_MGR_CLIENT_MAP.put(tid, this);
        }
        return response;
    }

    /**
     * 初始化后再 设置其他一些信息类属性
     */
    public CertMgrClient setOption(UserOption option, Object value) throws SmfException {
        // A value of the wrong type for the option is rejected with ERROR_PARAM before the backend
        // is called.
        if (!option.typeCheck(value)) {
            throw new SmfException(ErrorCode.ERROR_PARAM.getCode(), ErrorCode.ERROR_PARAM.getMessage());
        }
        CertMgrResponse response = certMgrApi.setOption(option, value);

        // Any failing backend response becomes an SmfException. On success the client is returned
        // so calls can be chained.
        if (!response.isSuccessful()) {
            throw new SmfException(response.getCode(), response.getMsg());
        }
        return this;
    }

    /**
     * 获取属性
     */
    public UserInfo getInfo(UserInfo info) throws SmfException {
        // The argument itself is returned. The caller sees only what the backend call put into
        // that object, and any failure throws instead.
        CertMgrResponse response = certMgrApi.getInfo(info);
        if (!response.isSuccessful()) {
            throw new SmfException(response.getCode(), response.getMsg());
        }
        return info;
    }

    /**
     * 获取证书服务器状态
     *
     * @return CertMgrResponse
     */
    public CertMgrResponse certServerState() {
        // Delegates to the backend's certServerCert.
        return certMgrApi.certServerCert();
    }

    /**
     * 获取本地证书状态
     *
     * @return CertMgrResponse
     */
    public CertMgrResponse certLocalState() {
        return certMgrApi.certLocalState();
    }

    /**
     * 证书管理操作
     *
     * @param config 证书配置
     * @return CertMgrResponse
     */
    public CertMgrResponse certMgr(CertMgrConfig config) {
        return certMgrApi.certMgr(config);
    }

    /**
     * 验证密码
     *
     * @param pin 密码
     */
    public CertMgrResponse verifyPin(String pin) {
        return certMgrApi.verifyPin(pin);
    }

    /**
     * 初始化治能盾状态，锁定后初始化使用
     *
     * @param config 初始化配置
     * @return CertMgrResponse
     */
    public CertMgrResponse initAuth(InitAuthConfig config) {
        // Valid only for a client built with CERT_MGR_ONLINE. Other types fail here with
        // ClassCastException.
        OnlineCertMgrApi onlineCertMgrApi = (OnlineCertMgrApi) certMgrApi;
        return (CertMgrResponse) onlineCertMgrApi.initAuth(config);
    }

    /**
     * 执行获取证书后续步骤
     *
     * @param config 执行获取证书的相关配置
     * @return CertMgrResponse
     */
    public CertMgrResponse doAuth(DoAuthConfig config) {
        // Same online-only cast as initAuth.
        OnlineCertMgrApi onlineCertMgrApi = (OnlineCertMgrApi) certMgrApi;
        return (CertMgrResponse) onlineCertMgrApi.doAuth(config);
    }

    /**
     * 查询与治能盾绑定的所有证书
     *
     * @param cfg 证书管理配置，如PIN等
     * @return CertMgrResponse
     */
    public CertMgrResponse certQueryAllEndpoint(CertMgrConfig cfg) {
        // A new empty response is handed in to be filled, and the returned value is cast back to
        // CertMgrResponse.
        CertMgrResponse response = new CertMgrResponse();
        return (CertMgrResponse) certMgrApi.certQueryAllEndpoint(cfg, response);
    }

    /**
     * 查询本地默认路径下保存的所有证书（不依赖设备）
     *
     * @param cfg 证书管理配置，如PIN等
     * @return CertMgrResponse
     */
    public CertMgrResponse certQueryAllLocal(CertMgrConfig cfg) {
        return (CertMgrResponse) certMgrApi.certQueryAllLocal(cfg);
    }


    /**
     * 离线安装证书
     *
     * @param signCert 签名证书（必须）
     * @param encCert  加密证书（可选）
     * @param keyPair  密钥对（可选）
     * @return 返回
     */
    public CertMgrResponse certInstallOffline(String signCert, String encCert, String keyPair) {
        // Valid only for a client built with CERT_MGR_OFFLINE. Other types fail here with
        // ClassCastException.
        OfflineCertMgrApi offlineCertMgrApi = (OfflineCertMgrApi) certMgrApi;
        return offlineCertMgrApi.certInstallOffline(signCert, encCert, keyPair);
    }

    /**
     * 离线安装证书
     *
     * @param signCert 签名证书（必须）
     * @return 返回
     */
    public CertMgrResponse certInstallOffline(String signCert) {
        // Sign-certificate-only form. It passes null for both the encryption certificate and the
        // key pair.
        return this.certInstallOffline(signCert, null, null);
    }

    /**
     * 导出签名+加密证书，无需密码简化接口
     *
     * @return 导出证书 response
     */
    public CertMgrResponse exportSignAndEncCert() {
        String signCert = exportCertByCertType(CertType.SIGN).getSignCert();
        return exportCertByCertType(CertType.ENC).setSignCert(signCert);
    }

    /**
     * 导出签名证书，无需密码简化接口
     *
     * @return 导出证书 response
     */
    public CertMgrResponse exportSignCert() {
        return exportCertByCertType(CertType.SIGN);
    }


    /**
     * 根据证书类型，导出证书
     *
     * @param certType 证书类型（签名，加密，都导出）
     * @return 导出证书 response
     */
    public CertMgrResponse exportCertByCertType(CertType certType) {
        return (CertMgrResponse) certMgrApi.exportCertificate(certType);
    }

    /**
     * 导出公钥
     *
     * @param pubkeyType 公钥类型
     * @return 公钥 response
     */
    public CertMgrResponse exportPublicKey(CertType type, PubkeyType pubkeyType) {
        return (CertMgrResponse) certMgrApi.exportPublicKey(type, pubkeyType);
    }

    /**
     * 修改治安盾PIN码
     *
     * @param oldPin 旧PIN
     * @param newPin 新PIN
     * @return 修改密码 response
     */
    public CertMgrResponse changePin(String oldPin, String newPin) {
        return (CertMgrResponse) certMgrApi.changePin(oldPin, newPin);
    }

    /**
     * 重置设备
     *
     * @return 重置设备
     */
    public CertMgrResponse resetAll() {
        return (CertMgrResponse) certMgrApi.resetAll();
    }

    /**
     * 线下解锁PIN码
     * </p>
     * 特别注意： 为了安全，建议尽量线上解锁，线下解锁里面带了管理员密码，使用时可能有风险
     *
     * @param adminPin    管理员pin
     * @param newPin      新pin
     * @return 解锁 response
     */
    public CertMgrResponse pinResetOffline(String adminPin, String newPin) {
        // The unlock goes through the generic certMgr path with CERTMGR_CERT_UNLOCK. The new PIN
        // sits in the config's PIN slot and the admin PIN is set separately; the offline unlock
        // handler reads both from there.
        OfflineCertMgrConfig cfg = new OfflineCertMgrConfig(newPin, "");
        cfg.setCertOption(CertOption.CERTMGR_CERT_UNLOCK);
        cfg.setAdminPin(adminPin);
        return certMgrApi.certMgr(cfg);
    }

    /**
     * 在线解锁PIN码
     *
     * @param newPin 新pin
     * @return 解锁pin response
     */
    public CertMgrResponse pinReset(String newPin) {
        // The online unlock carries only the new PIN.
        OnlineCertMgrConfig cfg = new OnlineCertMgrConfig(newPin);
        cfg.setCertOption(CertOption.CERTMGR_CERT_UNLOCK);
        return certMgrApi.certMgr(cfg);
    }

    /**
     * 获取版本号
     */
    public CertMgrResponse getSdkVersion() {
        return (CertMgrResponse) certMgrApi.getSdkVersion();
    }

    public CertMgrResponse getCid() {
        return (CertMgrResponse) certMgrApi.getCid();
    }


    /**
     * 根据证书类型，获取证书指定项
     *
     * @param certType 证书类型
     * @param key      证书信息项
     */
    public CertMgrResponse getCertInfo(CertType certType, String key) {
        return (CertMgrResponse) certMgrApi.getCertInfo(certType, key);
    }

    /**
     * 根据OID，获取证书指定项
     *
     * @param certType 证书类型
     * @param oid      证书项OID
     */
    public CertMgrResponse getCertInfoByOid(CertType certType, String oid) {
        return (CertMgrResponse) certMgrApi.getCertInfoByOid(certType, oid);
    }

    /**
     * 获取证书过期时间
     */
    public CertMgrResponse getCertExpired() {
        return (CertMgrResponse) certMgrApi.getCertExpired();
    }

    /**
     * 设置代理协议信息
     *
     * @param type       代理协议类型
     * @param proxyParam 代理信息
     */
    public CertMgrResponse setProxyParam(ProxyProtocolType type, String proxyParam) {
        return (CertMgrResponse) certMgrApi.setProxyParam(type, proxyParam);
    }

    /**
     * 导入签名pfx证书
     *
     * @param pfxCert pfx证书
     * @param pfxPwd  pfx密码
     */
    public CertMgrResponse importSignPfx(byte[] pfxCert, byte[] pfxPwd) {
        return (CertMgrResponse) certMgrApi.importSignPfx(pfxCert, pfxPwd);
    }

    /**
     * 导入加密pfx证书
     *
     * @param pfxCert pfx证书
     * @param pfxPwd  pfx密码
     */
    public CertMgrResponse importEncPfx(byte[] pfxCert, byte[] pfxPwd) {
        return (CertMgrResponse) certMgrApi.importEncPfx(pfxCert, pfxPwd);
    }

    /**
     * 导入签名加密pfx证书
     *
     * @param signPfx 签名pfx证书
     * @param encPfx  加密pfx证书
     * @param pfxPwd  pfx证书密码
     */
    public CertMgrResponse importSignAndEncPfx(byte[] signPfx, byte[] encPfx, byte[] pfxPwd) {
        return (CertMgrResponse) certMgrApi.importSignAndEncPfx(signPfx, encPfx, pfxPwd);
    }

    /**
     * 签名数据操作（如果SignFlag为枚举操作需要传入b64）
     *
     * @param b64OriginData 原始数据
     */
    public CertMgrResponse signData(String b64OriginData) {
        return (CertMgrResponse) certMgrApi.signData(b64OriginData);
    }

    /**
     * 签名数据操作（如果SignFlag为枚举操作需要传入b64）
     *
     * @param b64OriginData 待签名原始数据
     * @param digestType    摘要算法类型
     * @param outFormat     签名输出格式
     */
    public CertMgrResponse signData(String b64OriginData, DigestType digestType, int outFormat) {
        return (CertMgrResponse) certMgrApi.signData(b64OriginData, digestType, outFormat);
    }

    /**
     * 签名数据操作（如果SignFlag为枚举操作需要传入b64）
     *
     * @param b64OriginData 待签名原始数据
     * @param digestType    签名算法
     * @param signFormatType      签名格式
     */
    public CertMgrResponse signData(String b64OriginData, DigestType digestType, SignFormatType signFormatType) {
        // Overload for the enum form; forwards the format's code to the int-based call. A null
        // signFormatType throws NullPointerException.
        return (CertMgrResponse) certMgrApi.signData(b64OriginData, digestType, signFormatType.getCode());
    }

    /**
     * 验证数据签名
     *
     * @param b64Cert       X509签名证书 （ASN1编码）
     * @param b64OriginData 原始数据
     * @param b64SignData   签名后数据 （原始二进制格式）
     */
    public CertMgrResponse verifyData(DigestType digestType, String b64Cert, String b64OriginData, String b64SignData) {
        return (CertMgrResponse) certMgrApi.verifyData(digestType, b64Cert, b64OriginData, b64SignData);
    }

    /**
     * 计算mac
     *
     * @param data 待MAC的数据
     * @param key  mac密钥
     * @return 返回mac
     */
    public CertMgrResponse mac(MacType macType, byte[] data, byte[] key) {
        return (CertMgrResponse) certMgrApi.mac(macType, data, key);
    }

    /**
     * 签名操作（外部证书）
     *
     * @param b64OriginData 待签名原始数据
     */
    public CertMgrResponse signMessage(String b64OriginData) {
        return (CertMgrResponse) certMgrApi.signMessage(b64OriginData);
    }

    /**
     * 签名操作（外部证书）
     *
     * @param b64OriginData 待签名原始数据
     * @param digestType    摘要类型
     * @param signFlag      是否附带签名原数据
     */
    public CertMgrResponse signMessage(String b64OriginData, DigestType digestType, SignFlag signFlag) {
        return (CertMgrResponse) certMgrApi.signMessage(b64OriginData, digestType, signFlag);
    }

    /**
     * 验证签名结果
     *
     * @param signedMessage 签名数据
     */
    public CertMgrResponse verifyMessage(String signedMessage) {
        return (CertMgrResponse) certMgrApi.verifyMessage(signedMessage);
    }


    /**
     * 验签名操作（外部证书）
     *
     * @param signedMessage 签名数据
     * @param isOutB64      是否以base64格式输出
     */
    public CertMgrResponse verifyMessage(String signedMessage, boolean isOutB64) {
        return (CertMgrResponse) certMgrApi.verifyMessage(signedMessage, isOutB64);
    }

    /**
     * 验签名(函数对签名的 PKCS7 数据(P7S) 的验证，可以灵活的设置详细的验证方式）
     *
     * @param b64OriginData   原数据base64格式
     * @param b64Cert         签名证书base64格式
     * @param b64Pkcs7Message pkcs7签名数据（不带签名原数据）
     */
    public CertMgrResponse verifyMessage(String b64OriginData, String b64Cert, String b64Pkcs7Message) {
        return (CertMgrResponse) certMgrApi.verifyMessage(b64OriginData, b64Cert, b64Pkcs7Message);
    }

    /**
     * 验签名(函数对签名的 PKCS7 数据(P7S) 的验证，可以灵活的设置详细的验证方式）
     *
     * @param b64OriginData   原数据base64格式
     * @param b64Cert         签名证书base64格式
     * @param b64Pkcs7Message pkcs7签名数据（不带签名原数据）
     */
    public CertMgrResponse verifyMessageOnline(String b64OriginData, String b64Cert, String b64Pkcs7Message) {
        return (CertMgrResponse) certMgrApi.verifyMessageOnline(b64OriginData, b64Cert, b64Pkcs7Message);
    }
    

    /**
     * 产生Pkcs7加密数据包
     *
     * @param rcvrB64Certs  SM2加密证书
     * @param b64OriginData 原始p7加密数据
     */
    public CertMgrResponse encryptMessage(String[] rcvrB64Certs, String b64OriginData) {
        return (CertMgrResponse) certMgrApi.encryptMessage(rcvrB64Certs, b64OriginData);
    }

    /**
     * 解密PKCS7数据包
     *
     * @param b64Pkcs7Msg pkcs7加密数据
     */
    public CertMgrResponse decryptMessage(String b64Pkcs7Msg) {
        return (CertMgrResponse) certMgrApi.decryptMessage(b64Pkcs7Msg);
    }

    /**
     * 对方法数据做会话密钥加密
     *
     * @param oriData    待加密数据
     * @param cipherType 会话密钥加密算法类型
     * @param exParam    会话密钥算法附加参数（对于SM4为16字节初始向量）
     * @return 加密数据
     */
    public CertMgrResponse encryptDataBySessionKey(byte[] oriData, SymmetricAlgorithmType cipherType, byte[] exParam) {
        return (CertMgrResponse) certMgrApi.encryptDataBySessionKey(oriData, cipherType, exParam);
    }

    /**
     * 解密数据
     *
     * @param encData 待解密数据
     * @param exParam 附加参数（对于SM4为16字节初始向量）
     * @return 原始数据
     */
    public CertMgrResponse decryptDataBySessionKey(byte[] encData, byte[] exParam) {
        return (CertMgrResponse) certMgrApi.decryptDataBySessionKey(encData, exParam);
    }

    /**
     * 产生Pkcs7加密数据包
     *
     * @param keyId         证书对应的key标识
     * @param b64OriginData 原始p7加密数据
     * @param b64Cert       加密证书
     * @param pubKeyType    加密证书证书类型
     * @param cipherType    加密算法
     */
    public CertMgrResponse encryptMessage(String b64OriginData, String keyId, String b64Cert, PubkeyType pubKeyType, SymmetricAlgorithmType cipherType) {
        return (CertMgrResponse) certMgrApi.encryptMessage(b64OriginData, keyId, b64Cert, pubKeyType, cipherType);
    }

    /**
     * 解密PKCS7数据包
     *
     * @param b64Pkcs7Message pkcs7加密数据
     * @param cipherName      加密算法
     */
    public CertMgrResponse decryptMessage(String b64Pkcs7Message, SymmetricAlgorithmType cipherName) {
        return (CertMgrResponse) certMgrApi.decryptMessage(b64Pkcs7Message, cipherName);
    }

    /**
     * session key加密 + 签名(SES64 格式:加密数据长度+(sk加密数据 + 0x00 + 签名)Base64)
     *
     * @param b64SessionKey session key
     * @param b64PubKey     公钥
     * @param pubkeyType    公钥签名
     */
    public CertMgrResponse encSessionKeyAndSign(String b64SessionKey, String b64PubKey, PubkeyType pubkeyType) {
        return (CertMgrResponse) certMgrApi.encSessionKeyAndSign(b64SessionKey, b64PubKey, pubkeyType);
    }

    /**
     * 解密session key + 验证签名
     *
     * @param b64EncSessionKey session key
     * @param b64PubKey        公钥
     * @param pubkeyType       公钥签名
     * @param mode             加密模式
     */
    public CertMgrResponse decSessionKeyAndVerify(String b64EncSessionKey, String b64PubKey, PubkeyType pubkeyType, int mode) {
        return (CertMgrResponse) certMgrApi.decSessionKeyAndVerify(b64EncSessionKey, b64PubKey, pubkeyType, mode);
    }

    public CertMgrResponse decSessionKeyAndVerify(String b64EncSessionKey, String b64PubKey, PubkeyType pubkeyType, SessionKeyMode sessionKeyMode) {
        // Forwards the mode's code to the int-based overload. A null sessionKeyMode throws
        // NullPointerException.
        return (CertMgrResponse) certMgrApi.decSessionKeyAndVerify(b64EncSessionKey, b64PubKey, pubkeyType, sessionKeyMode.getCode());
    }

    /**
     * 对session key做解密
     *
     * @return 明文session key
     */
    public CertMgrResponse decryptSessionKey(String b64EncSessionKey, CipherType cipherType, int mode) {
        return (CertMgrResponse) certMgrApi.decryptSessionKey(b64EncSessionKey, cipherType, mode);
    }

    public CertMgrResponse decryptSessionKey(String b64EncSessionKey, CipherType cipherType, SessionKeyMode sessionKeyMode) {
        // Forwards the mode's code to the int-based overload. A null sessionKeyMode throws
        // NullPointerException.
        return (CertMgrResponse) certMgrApi.decryptSessionKey(b64EncSessionKey, cipherType, sessionKeyMode.getCode());
    }


    /**
     * 数据对称算法加密、解密
     *
     * @param mode       加密或解密
     * @param cipherName cbc、ebc、eks、ss
     * @param keyId      密钥id 例如：tid + uid+ “1234”
     * @param iv         是否需要初始化向量(根据加密算法来决定)
     * @param in         原文
     */
    public CertMgrResponse cipherByKeyId(int mode, SymmetricAlgorithmType cipherName, String keyId, byte[] iv, byte[] in) {
        return (CertMgrResponse) certMgrApi.cipherByKeyId(mode, cipherName, keyId, iv, in);
    }

    public CertMgrResponse cipherByKeyId(CipherOption cipherOption, SymmetricAlgorithmType cipherName, String keyId, byte[] iv, byte[] in) {
        // Forwards the option's code as the int mode. A null cipherOption throws
        // NullPointerException.
        return (CertMgrResponse) certMgrApi.cipherByKeyId(cipherOption.getCode(), cipherName, keyId, iv, in);
    }

    /**
     * 对Pkcs7数据包做SM2的解密
     *
     * @param b64EncData      待解密数据包（https后台返回值格式）
     * @param encryptDataType 加密数据类型
     */
    public CertMgrResponse eccDecryptData(String b64EncData, int encryptDataType) {
        return (CertMgrResponse) certMgrApi.eccDecryptData(b64EncData, encryptDataType);
    }

    public CertMgrResponse eccDecryptData(String b64EncData, CipherType cipherType) {
        // Forwards the cipher type's code as encryptDataType. A null cipherType throws
        // NullPointerException.
        return (CertMgrResponse) certMgrApi.eccDecryptData(b64EncData, cipherType.getCode());
    }


    /**
     * 释放资源
     */
    public CertMgrResponse releaseResource() {
        // Resources are released first. The map entry is then removed whatever the release
        // response says, but only while it still holds this client.
        CertMgrResponse response = (CertMgrResponse) certMgrApi.releaseResource();
        // The id is null when initSmf was never called. A registry keyed by a concurrent map
        // cannot take a null key.
        if (this.tid != null) {
            CERT_MGR_CLIENT_MAP.remove(tid, this);
        }
        return response;
    }

    /**
     * SSL协商测试(此函数会break掉init的ctx，慎用)
     *
     * @param server        主机地址 IP或域名均可
     * @param port          主机端口
     * @param timeout       执行SSL测试的超时(ms)
     * @param dataLen       测试的最大数据长度
     * @param useGmProtocol 是否用国密
     * @return res
     */
    public CertMgrResponse SSLConnectTest(String server, int port, int timeout, int dataLen, boolean useGmProtocol) {
        return (CertMgrResponse) certMgrApi.SSLConnectTest(server, port, timeout, dataLen, useGmProtocol);
    }

    /**
     * SSL协商测试(此函数会break掉init的ctx，慎用)
     *
     * @param server   主机地址 IP或域名均可
     * @param port     主机端口
     * @param timeout  执行SSL测试的超时(ms)
     * @param dataLen  测试的最大数据长度
     * @param testFlag TEST_ALL=-1,        第一次连接，传送，接收数据耗时
     *                 TEST_FIRST=1,
     *                 TEST_TRANS=2,
     *                 TEST_RECV=3
     * @return res
     */
    public CertMgrResponse sslSpeedTest(String server, int port, int timeout, int dataLen, SpeedTestFlag testFlag) {
        return (CertMgrResponse) certMgrApi.sslSpeedTest(server, port, timeout, dataLen, testFlag);
    }


    /**
     * 注册治安盾
     *
     * @param uid      治安盾UUID
     * @param pwd      治安盾PIN
     * @param phone    用户手机号
     * @param userType 用户类型，默认填“自然人”
     * @return 注册结果 res
     */
    public CertMgrResponse RegisteUser(String uid, String pwd, String phone, String userType) {
        return (CertMgrResponse) certMgrApi.RegisteUser(uid, pwd, phone, userType);
    }

    /**
     * 解析pkcs7签名数据
     * @param b64SignedData pkcs7签名数据
     * @param signIndex 用户信息索引（批签或N签）第几个签名用户，从0开始
     * @param signDataItem 将解析出来的信息放到该类中
     * @return 解析结果
     */
    public CertMgrResponse parseSignedMessage(String b64SignedData, int signIndex, SignDataItem signDataItem) {
        return (CertMgrResponse) certMgrApi.parseSignedMessage(b64SignedData,signIndex,signDataItem);
    }

    /**
     * 清除token
     * @return 清除token结果
     */
    public CertMgrResponse clearAuthToken() {
        return (CertMgrResponse) certMgrApi.clearAuthToken();
    }

    /**
     * 获取额外信息，如尚不支持的flag等
     * @return  额外信息
     */
    public CertMgrResponse getExtraAuthData() {
        return (CertMgrResponse) certMgrApi.getExtraAuthData();
    }

    /**
     * 重置所有
     * 身份认证接口跟单设备重置接口，特异性需集成在本接口，无需设备初始化和设备证书申请流程即可调用
     *
     * @return 重置结果
     */
    public static CertMgrResponse resetAllData(){
        // Static, so it needs no client instance, no initSmf and no backend choice.
        return (CertMgrResponse) AbstractCertMgrApi.resetAllData();
    }

    /**
     * 验证mac, 单验证
     *
     * @param mac      待验证的mac
     * @param macType  摘要算法类型
     * @param data     待验证mac的数据
     * @param key      mac 随机数
     * @return 验证结果，mac不一致时返回ERROR_JAVA_MAC_NOT_EQUAL错误码
     */
    public CertMgrResponse verifyMac(byte[] mac, MacType macType, byte[] data, byte[] key) {
        // The MAC is recomputed locally with the same type, data and key. A failed computation is
        // returned as is.
        CertMgrResponse response = mac(macType, data, key);
        if (response.isSuccessful()) {
            byte[] localMac = response.getReceiveMsg();
            // MessageDigest.isEqual compares in time that does not depend on where the arrays
            // first differ.
            boolean flag = MessageDigest.isEqual(localMac, mac);
            if (flag) {
                return response;
            } else {
                // On mismatch the same response object is given the ERROR_JAVA_MAC_NOT_EQUAL code
                // and message. Its received message still holds the locally computed MAC.
                response.setCode(ErrorCode.ERROR_JAVA_MAC_NOT_EQUAL.getCode());
                response.setMsg(ErrorCode.ERROR_JAVA_MAC_NOT_EQUAL.getMessage());
                return response;
            }
        }
        return response;
    }

    public CertMgrResponse encryptMessageAndSign(String[] rcvrB64Certs, String b64OriginData) {
        return (CertMgrResponse) certMgrApi.encryptMessageAndSign(rcvrB64Certs,b64OriginData);
    }

    public CertMgrResponse decryptMessageAndVerify(String b64Pkcs7Msg) {
        return (CertMgrResponse) certMgrApi.decryptMessageAndVerify(b64Pkcs7Msg);
    }
}
