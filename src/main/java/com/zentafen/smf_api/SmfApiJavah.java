/*
 * Declares the Java side of a native security SDK through JNI. Each method is native, has no Java
 * body and returns an int status code; richer results are written into holder objects such as
 * ReturnByteArray, ReturnInt and ReturnDouble that the caller passes in. They are instance
 * methods, so callers create an object of this final class and call through it. The native
 * implementation must already be loaded into the JVM, or each call throws UnsatisfiedLinkError.
 * Many calls take a byte[] application handle produced by the initialisation functions, while the
 * SSL and HTTP calls take their own context handles.
 */
package com.zentafen.smf_api;

import com.zentafen.smf.constant.UserInfo;
import com.zentafen.smf.model.ReturnByteArray;
import com.zentafen.smf.model.ReturnDouble;
import com.zentafen.smf.model.ReturnInt;
import com.zentafen.smf.model.config.user.UserConfig;

/**
 * JNI binds each native method by name: the C symbol is Java_ followed by the package, class and
 * method, with each underscore written as _1, so SMF_InitUserPolicy resolves to
 * Java_com_zentafen_smf_1api_SmfApiJavah_SMF_1InitUserPolicy. Renaming the package, the class or
 * any method breaks that lookup unless the library registers its functions with RegisterNatives.
 * No two methods share a name, so the short symbol without a signature suffix is enough. Adding,
 * removing or retyping a parameter is not caught at link time, and the native function then reads
 * its arguments wrongly.
 */
public final class SmfApiJavah {

    /************************************************************************
            SMF init配置文件路径和SDK日志等级相关
     ***********************************************************************/
    public native int SMF_InitUserPolicy(byte[] pucRootPath);

    /**
     * Unlike SMF_InitUserPolicy, which takes the root path as raw bytes, this passes a whole
     * UserConfig object reference to native code; a null argument reaches the C side as a NULL
     * jobject.
     */
    public native int SMF_ConfigInit(UserConfig userConfig);

    /************************************************************************
            SMF_SetOption设置选项
     ***********************************************************************/
    public native int SMF_SetOption(byte[] smfhandle, int option, Object value);

    /************************************************************************
            信息获取
     ***********************************************************************/
    public native int SMF_GetInfo(byte[] smfhandle, int infotype, UserInfo.CommonValue val);

    /**
     * 函数描述：智能密钥设备本地化环境构建
     *
     * @param pucTID        [IN] ras注册成功时使用的tid
     * @param pucUID        [IN] ras注册成功时使用的uid
     * @param pucPIN        [IN] 个人数字身份的保护口令
     * @param pucServerCert [IN] RAS服务器证书
     * @param pucOptions    [IN] 附加信息，可通过该字段提供用于智能密钥设备本地环境构建的额外所需资源
     * @param ucLocalInfo   [OUT] 本地的用户的身份信息和密钥信息
     * @return 返回值为 0 时为正确返回，所有返回值查阅错误代码列表
     */
    public native int SMF_LocalEnvInit(byte[] pucTID, byte[] pucUID, byte[] pucPIN, byte[] pucServerCert, byte[] pucOptions, ReturnByteArray ucLocalInfo);

    /**
     * 函数描述：智能密钥设备快速管理接口
     *
     * @param pucPIN         (in) 密码数据
     * @param ulMode         (in) 接口功能选项
     * @param ulKeyLabel     (in) 密钥标识
     * @param pucSessionKey  (in) 密钥材料(base64)
     * @param pucIV          (in) 密钥材料(base64)
     * @param pucHMACKey     (in) 密钥材料(base64)
     * @param pucExtMaterial (in) 扩展数据
     * @return 返回值为 0 时为正确返回，所有返回值查阅错误代码列表
     */
    public native int SMF_CertFastMgr(byte[] pucPIN, int ulMode, int ulKeyLabel, byte[] pucSessionKey, byte[] pucIV, byte[] pucHMACKey, byte[] pucExtMaterial);

    /************************************************************************
            代理接口
     ***********************************************************************/
    public native int SMF_SetProxyParam(int pType, byte[] strDotIP);

    /************************************************************************
            环境管理
     ***********************************************************************/

    /**
     * 函数描述：客户端证书管理模块环境初始化
     *
     * @param handle (out) 应用句柄
     * @param param  (in)  初始化接口字符串
     * @param ret    (out) 返回结果
     * @return 返回值为 0 时为正确返回，所有返回值查阅错误代码列表
     */
    public native int SMF_Initialize(byte[] handle, byte[] param, ReturnByteArray ret);

    /**
     * 函数描述：客户端证书管理模块环境扩展初始化
     *
     * @param handle (out) 应用句柄
     * @param param   (in)  初始化接口字符串
     * @param certDir (in)  证书路径
     * @param devDfk  (in)  设备dfk
     * @param ret     (out) 返回结果
     * @return 返回值为 0 时为正确返回，所有返回值查阅错误代码列表
     */
    public native int SMF_InitializeEx(byte[] handle, byte[] param, byte[] certDir, byte[] devDfk, ReturnByteArray ret);

    /**
     * 函数描述：客户端证书管理模块环境初始化
     *
     * @param pucTID        [IN] 用户注册时终端的身份标识
     * @param pucUID        [IN] 用户注册时的UID
     * @param pucCtxStr     [IN] 初始化接口的json字符串
     * @param pucServerCert [IN] 注册服务器的证书
     * @param pucOptions    [IN] 选项
     * @param handle        [OUT] 应用句柄
     * @return 返回值为 0 时为正确返回，所有返回值查阅错误代码列表
     */
    public native int SMF_InitializeTidUid(byte[] pucTID, byte[] pucUID, byte[] pucCtxStr, byte[] pucServerCert, byte[] pucOptions, ReturnByteArray handle);

    /**
     * 函数描述：离线模式下的Initialize函数
     *
     * @param handle (out) 应用句柄
     * @param param  (in)  初始化接口字符串
     * @param ret    (out) 返回结果
     * @return 返回值为 0 时为正确返回，所有返回值查阅错误代码列表
     */
    public native int SMF_InitializeOffline(byte[] handle, byte[] param, ReturnByteArray ret);

    /**
     * 函数描述：离线模式下的扩展Initialize函数
     *
     * @param handle (out) 应用句柄
     * @param param  (in)  初始化接口字符串
     * @param certDir (in)  证书路径
     * @param devDfk (in)  设备dfk
     * @param ret    (out) 返回结果
     * @return 返回值为 0 时为正确返回，所有返回值查阅错误代码列表
     */
    public native int SMF_InitializeOffline_Ex(byte[] handle, byte[] param, byte[] certDir, byte[] devDfk, ReturnByteArray ret);

    /**
     * Returns two results through holders, the type flag in usTypeFlag and the handle in handle; a
     * plain int parameter could not carry a value back, because Java passes primitives by value.
     */
    public native int SMF_OffInitByFindCert(byte[] pucFindValue, int ucFindOption, byte[] pucExternInfo, ReturnInt usTypeFlag, ReturnByteArray handle);

    /**
     * Takes the handle bytes that SMF_Initialize or one of its variants filled. A native method
     * can neither resize a Java array nor rebind the caller's reference, so an (out) byte[] such
     * as that handle must be allocated at full size before initialisation. Java code here never
     * interprets a handle; it only passes the bytes back to native calls.
     */
    public native int SMF_Uninitialize(byte[] handle);

    /**
     * 函数描述：认证
     */
    public native int SMF_InitAuth(byte[] handle, int authType, byte[] input, ReturnByteArray result);

    /**
     * An extended form of SMF_InitAuth that passes four input arrays instead of one; the result
     * still arrives through a single ReturnByteArray.
     */
    public native int SMF_InitAuth_Ex(byte[] handle, int authType, byte[] input1, byte[] input2, byte[] input3, byte[] input4, ReturnByteArray result);

    public native int SMF_DoAuth(byte[] handle, byte[] authType, byte[] authpack, byte[] input);

    /**
     * wantAuthPack reaches native code as a jboolean, 1 for true and 0 for false.
     */
    public native int SMF_DoAuthEx(byte[] handle, byte[] authType, byte[] authpack, byte[] authresult, boolean wantAuthPack);

    public native int SMF_ResetAll(byte[] handle);

    /**
     * Unlike SMF_ResetAll, this takes no handle, so it is not tied to one initialised application
     * context.
     */
    public native int SMF_ResetAllData();

    /************************************************************************
            PIN管理
     ***********************************************************************/

    public native int SMF_PinReset(byte[] handle, byte[] h);

    public native int SMF_PinResetOffline(byte[] handle, byte[] password, byte[] cid);

    /**
     * The remaining PIN attempts come back in retryCount, which is also how SMF_ChangePin reports
     * them; the int return by itself only gives the status code.
     */
    public native int SMF_VerifyPin(byte[] handle, byte[] h, ReturnInt retryCount);

    public native int SMF_ChangePin(byte[] handle, byte[] oldPin, byte[] newPin, ReturnInt retryCount);

    /************************************************************************
            证书管理
     ***********************************************************************/

    public native int SMF_CertState(byte[] handle, int type, ReturnInt value);

    /**
     * The enrolment request is passed as bytes named jsondata, so any text must be encoded by the
     * caller, for example with getBytes, before the call.
     */
    public native int SMF_CertEnroll(byte[] handle, byte[] jsondata);

    public native int SMF_CertEnrollOffline(byte[] handle, byte[] authresult, byte[] extinfo, ReturnByteArray out);

    public native int SMF_CertQueryAllEndpoint(byte[] hadle, ReturnByteArray certInfos);

    public native int SMF_CertQueryAllLocal(byte[] handle, byte[] nv, ReturnByteArray certCount);

    /**
     * Takes the certificate CID and alias as String, which JNI passes as jstring references,
     * unlike the byte[] identifiers many other calls here use.
     */
    public native int SMF_CertAliasUpdate(byte[] handle, String certCID, String alias);

    public native int SMF_CertRecover(byte[] handle, byte[] newpassword, byte[] extData, byte[] jsondata);

    /**
     * 函数描述：延期
     */
    public native int SMF_CertDelay(byte[] handle);

    /**
     * The offline delay, renew and update variants return their output through a ReturnByteArray,
     * whereas the online SMF_CertDelay, SMF_CertRenew and SMF_CertUpdate take only the handle.
     */
    public native int SMF_CertDelayOffline(byte[] handle, ReturnByteArray returnByteArray);

    /**
     * 函数描述：更新
     */

    public native int SMF_CertRenew(byte[] handle);

    public native int SMF_CertRenewOffline(byte[] handle, ReturnByteArray out);

    /**
     * 函数描述：更新
     */
    public native int SMF_CertUpdate(byte[] handle);

    public native int SMF_CertUpdateOffline(byte[] handle, ReturnByteArray out);

    /**
     * 函数描述：吊销
     */
    public native int SMF_CertRevoke(byte[] handle);

    /**
     * Identifies the certificate by bytes passed in cert, while SMF_CertRevokeByCids takes its
     * request as a String and returns output through sdkJsonCtx.
     */
    public native int SMF_CertRevokeByCid(byte[] handle, byte[] cert);

    public native int SMF_CertRevokeOffline(byte[] handle);

    /**
     * 函数描述：安装
     */
    public native int SMF_CertInstall(byte[] handle);

    public native int SMF_CertInstallOffline(byte[] handle, byte[] cert);

    public native int SMF_EncCertInstallOffline(byte[] handle, byte[] signcert, byte[] enccert);


    /************************************************************************
            证书用户
     ***********************************************************************/

    public native int SMF_GetCid(byte[] handle, ReturnByteArray out);

    /**
     * certType selects what is exported; the selector values are interpreted by native code and
     * are not defined in this class.
     */
    public native int SMF_ExportCertificate(byte[] handle, int certType, ReturnByteArray cert);

    /**
     * Flags are boolean here but int in SMF_EccDeCryptData's isSign and SMF_SignMessage_Ext's
     * bIsDetach, and each call must be given its declared type.
     */
    public native int SMF_ExportPublicKey(byte[] handle, boolean isEnc, int pubKeyType, ReturnByteArray pubKey);

    public native int SMF_ImportPfx(byte[] handle, boolean bCertType, byte[] certData, byte[] PIN);

    public native int SMF_GetCertInfo(byte[] handle, int type, byte[] certs, ReturnByteArray result);

    public native int SMF_GetCertInfoByOid(byte[] handle, int type, byte[] certs, ReturnByteArray result);

    public native int SMF_GetCertExpired(byte[] handle, ReturnInt certs);

    public native int SMF_SignData(byte[] handle, byte[] text, ReturnByteArray sinedData);

    public native int SMF_SignData_ex(byte[] handle, byte[] text, ReturnByteArray sinedData);

    /**
     * Reports verification only through the return status; there is no output holder.
     */
    public native int SMF_VerifyData(byte[] handle, byte[] text, int hash_alg_id, byte[] sign_value, byte[] cert);

    /**
     * The original text's length travels as a separate int rather than being taken from the
     * String, so the caller computes and passes it.
     */
    public native int SMF_VerifyData_ex(byte[] handle, String InOriginText, int InOriginLength, int hash_alg_id, String InSign_value, String cert);

    public native int SMF_SignMessage(byte[] handle, byte[] text, ReturnByteArray sinedData);

    public native int SMF_SignMessage_Ext(byte[] handle, byte[] pucOriginalText, int unHashAlgID,
                                          int bIsDetach, ReturnByteArray ppucSignedData);

    public native int SMF_VerifyMessage(byte[] handle, byte[] sinedData);

    /**
     * The signed data's length is passed separately in ucSignedDataLen even though a Java array
     * carries its own length; the recovered original text comes back in ppucOriginalText.
     */
    public native int SMF_VerifyMessage_Ex(byte[] handle, byte[] pucSignedData, int ucSignedDataLen, ReturnByteArray ppucOriginalText);

    public native int SMF_VerifyMessage_Ext(byte[] handle, byte[] pucSignedData, byte[] pucOriginalText, byte[] signerCert);

    public native int SMF_VerifyMessageOnline(byte[] handle, String pucSignedData, String pucOriginalText, String signerCert);

    /**
     * Recipient certificates reach native code as one object array whose elements are byte arrays,
     * and their count is passed separately in recipientCount; SMF_EncryptMessageAndSign uses the
     * same layout.
     */
    public native int SMF_EncryptMessage(byte[] handle, byte[][] recipientCerts, int recipientCount, byte[] text, ReturnByteArray encedData);

    public native int SMF_DecryptMessage(byte[] handle, byte[] encedData, ReturnByteArray text);

    /**
     * Needs no application handle: the algorithm, data, public key and data length are all passed
     * directly, with data and key as Strings.
     */
    public native int SMF_EnCryptDataByPubKey(int asymalgid, String data, String pubkey, int datalen, ReturnByteArray out);

    public native int SMF_DeCryptDataByPriKey(String cid, boolean isSign, String priPwd, int datalen, ReturnByteArray ret);

    public native int SMF_EccDeCryptData(byte[] handle, String cid, int isSign, ReturnByteArray out);

    /**
     * 函数描述：获取对称密钥算法相关配置参数
     *
     * @param algID         (in) 对称密钥算法标识
     * @param cipherMode    (in) 输入的分组密码算法模式
     * @param result        (out) 获取到的分组密码算法模式
     * @param defPaddingMtd (out) 指定分组密码算法对空闲数据段的默认填充方法
     * @return 返回值为 0 时为正确返回，所有返回值查阅错误代码列表
     */
    public native int SMF_Cipher2GetHeft(int algID, int cipherMode, ReturnByteArray result, ReturnByteArray defPaddingMtd);

    /**
     * The output is a plain byte[] rather than a holder, so any result can land only in elements
     * the caller has already allocated.
     */
    public native int SMF_Cipher2GenKey(byte[] handle, byte[] result);

    /**
     * The algorithm and cipher mode travel together in one String, while SMF_Cipher passes them as
     * two byte arrays; isEnc is an int flag.
     */
    public native int SMF_Cipher2(byte[] handle, String algID_cipherMode, byte[] key, byte[] iv, ReturnByteArray result, int isEnc);


    /**
     * 函数描述：使用对称密钥算法加解密数据
     *
     * @param handle           (in) 应用句柄
     * @param algID            (in) 对称密钥算法标识
     * @param cipherMode       (in) 分组密码算法模式
     * @param key              (in) 对称密钥算法密钥数据
     * @param iv               (in) 对称密钥算法向量数据
     * @param result           (out) 加解密结果
     * @param encryptOrDecrypt (in) 标识本次操作是加密还是解密
     * @return 返回值为 0 时为正确返回，所有返回值查阅错误代码列表
     */
    public native int SMF_Cipher(byte[] handle, byte[] algID, byte[] cipherMode, byte[] key, byte[] iv, ReturnByteArray result, int encryptOrDecrypt);

    /**
     * Later SMF_CipherUpdate and SMF_CipherFinal calls take only the handle plus data, so no
     * cipher state passes back through Java between these calls.
     */
    public native int SMF_Cipher2Init(byte[] handle, String algID_cipherMode, byte[] key, int isEnc);

    /**
     * The Ext variants pass a miData value explicitly: SMF_CipherInit returns it,
     * SMF_CipherUpdateExt and SMF_CipherFinalExtDec take it back as input, and
     * SMF_CipherFinalExtEnc fills it as output.
     */
    public native int SMF_CipherInit(byte[] handle, byte[] algID, byte[] cipherMode, byte[] iv, int isEnc, ReturnByteArray miData);

    public native int SMF_CipherUpdate(byte[] handle, byte[] input, ReturnByteArray results);

    public native int SMF_CipherUpdateExt(byte[] handle, byte[] miData, byte[] input, ReturnByteArray results);

    public native int SMF_CipherFinal(byte[] handle, ReturnByteArray results);

    public native int SMF_CipherFinalExtEnc(byte[] handle, ReturnByteArray results, ReturnByteArray miData);

    public native int SMF_CipherFinalExtDec(byte[] handle, byte[] miData, ReturnByteArray results);
    public native int SMF_CipherFree(byte[] handle);

    public native int SMF_Digest(byte[] handle, int algID, byte[] text, ReturnByteArray result);

    /**
     * A context comes back through ctx, yet SMF_DigestUpdate and SMF_DigestFinal take only the
     * handle, so those calls do not receive that context from Java.
     */
    public native int SMF_DigestInit(byte[] handle, int algID, ReturnByteArray ctx);

    public native int SMF_DigestUpdate(byte[] handle, byte[] text);

    public native int SMF_DigestFinal(byte[] handle, ReturnByteArray nv);

    /**
     * 函数描述：新建一个SSL通信上下文对象
     *
     * @param handle    (in) 应用句柄
     * @param sslContex (out) 创建的SSL通信上下文句柄对象
     * @return 返回值为 0 时为正确返回，所有返回值查阅错误代码列表
     * @note sslContext对象，开发者必须在使用完毕后调用SMF_SSLFree接口释放。
     */
    public native int SMF_SSLNew(byte[] handle, ReturnByteArray sslContex);

    /**
     * Returns the same kind of output as SMF_SSLNew, plus an int mode selector whose values are
     * interpreted natively.
     */
    public native int SMF_SSLNew_Ex(byte[] handle, int mode, ReturnByteArray sslContex);

    /**
     * 函数描述：使用一个SSL通信上下文对象连接到指定的Server上
     *
     * @param sslContex (in) SSL通信上下文句柄对象
     * @param serverIP  (in) 要连接到的服务端IP地址
     * @param port      (in) 要连接到的服务端端口号
     * @param timeout   (in) 连接超时时间
     * @return 返回值为 0 时为正确返回，所有返回值查阅错误代码列表
     */
    public native int SMF_SSLConnect(byte[] sslContex, byte[] serverIP, int port, int timeout);

    /**
     * 函数描述：将已连接到Server端的同步Socket句柄跟启用SSL代理的数字证书封装到SSLContext对象中
     *
     * @param sslContext (in) SSL通信上下文句柄对象
     * @param iSocket    (in) 启用SSL代理功能的SOCKET句柄
     * @return 返回值为 0 时为正确返回，所有返回值查阅错误代码列表
     */
    public native int SMF_SSLConnectSynSocket(byte[] sslContext, int iSocket);

    /**
     * 函数描述：将已连接到Server端的异步Socket句柄跟启用SSL代理的数字证书封装到SSLContext对象中
     *
     * @param sslContext (in) SSL通信上下文句柄对象
     * @param iSocket    (in) 启用SSL代理功能的SOCKET句柄
     * @return 返回值为 0 时为正确返回，所有返回值查阅错误代码列表
     */
    public native int SMF_SSLConnectAsynSocket(byte[] sslContext, int iSocket);

    /**
     * 函数描述：获取SSL连接的客户端地址
     */
    public native int SMF_SSLGetClientAddress(byte[] nv, ReturnByteArray sslInfo);

    /**
     * Sends the whole array; SMF_SSLSendEx also reports the number of bytes actually sent through
     * sendLength, which matches the sendLength field of SslResponse.
     */
    public native int SMF_SSLSend(byte[] sslContext, byte[] text);

    public native int SMF_SSLSendEx(byte[] sslContext, byte[] text, ReturnInt sendLength);

    /**
     * Received bytes come back through the holder and match the receiveMsg field of SslResponse.
     */
    public native int SMF_SSLRecv(byte[] sslContext, ReturnByteArray text);

    public native int SMF_SSLShutdown(byte[] nv);

    public native int SMF_SSLFree(byte[] sslContext);

    public native int SMF_SSLSetSocket(byte[] sslContext, int iSocket);

    /**
     * A socket id is an int, so it comes back through a ReturnInt rather than a byte[] holder.
     */
    public native int SMF_SSLGetSoket(byte[] sslContext, ReturnInt iSocket);

    public native int SMF_SSLPending(byte[] sslContext);

    public native int SMF_GetSdkVersion(ReturnByteArray sdkVersion);

    /**
     * HTTP接口
     */
    public native int smf_http_init(byte[] url, byte[] host, int port, int sslFlag, int timeOut, ReturnByteArray handle);

    /**
     * The HTTP functions use their own handle from smf_http_init or smf_http_init_ex rather than
     * the application handle; smf_http_uninit takes a url array instead.
     */
    public native int smf_http_init_ex(byte[] mode, int port, int sslFlag, int timeOut, ReturnByteArray handle);

    public native int smf_http_close(byte[] httpHandle);

    public native int smf_http_uninit(byte[] url);

    public native int smf_http_set_url(byte[] httpHandle, byte[] url, int iRedirect);

    public native int smf_http_add_header(byte[] httpHandle, byte[] name, byte[] value);

    public native int smf_http_clear_header(byte[] httpHandle);

    public native int smf_http_set_version(byte[] httpHandle, int major, int minor);

    public native int smf_http_send_request(byte[] httpHandle, byte[] data);

    public native int smf_http_recv_response(byte[] httpHandle, ReturnByteArray data, int length);

    /**
     * Takes a raw buffer and header bytes and returns three results through holders: data, status
     * and a length in a ReturnInt.
     */
    public native int smf_http_parse_data(byte[] buffer, byte[] header, ReturnByteArray data, ReturnByteArray status, ReturnInt length);


    public native int smf_http_get_header_value(byte[] header, byte[] name, ReturnByteArray value);


    public native int smf_test();

    /**
     * Takes a code returned by another call and returns its result through the holder named cid,
     * as SMF_GetLastDetailError also does.
     */
    public native int SMF_ErrString(byte[] handle, int errCode, ReturnByteArray cid);

    public native int SMF_GetLastDetailError(byte[] handle, int errCode, ReturnByteArray cid);

    public native int SMF_SSLConnectTest(String url, int port, int sslType, int timeOut, boolean bDoAuth);

    /**
     * The two measurements come back through ReturnDouble holders, because a Java double argument
     * is passed by value and could not carry a result back.
     */
    public native int SMF_SSLSpeedTest(String url, int port, int sslType, int timeOut, int times, ReturnDouble aveTimes, ReturnDouble tps);

    /**
     * Takes every argument as a String and needs no handle; all inputs reach native code as
     * jstring references.
     */
    public native int SMF_RegisterUser(String cid, String tid, String uid, String serverCert, String logPath);

    public native int SMF_EncryptDataBySessionKey(byte[] handle, byte[] sessionKey, String inputData, byte[] pcCID, ReturnByteArray encryptedData);

    public native int SMF_DecryptDataBySessionKey(byte[] handle, byte[] sessionKey, byte[] encryptedData, ReturnByteArray decryptedData);

    public native int SMF_EncryptMessageEx(byte[] handle, String contentType, String encryptedAlgID, String privateKeyPassword, int isAddCert, String cid, ReturnByteArray sdkJsonCtx);

    public native int SMF_DecryptMessageEx(byte[] handle, String inputFromDer, String inputFromXml, ReturnByteArray sdkJsonCtx, ReturnByteArray mi_handle);

    public native int SMF_EncSessionkeyAndSign(byte[] handle, String addSign, String privateKeyPassword, int encKeyLen, ReturnByteArray sdkJsonCtx);

    public native int SMF_DecSessionkeyAndVerify(byte[] handle, String eccCipher, String privateKeyPassword, int derOrXml, int verifysign, ReturnByteArray sdkJsonCtx);

    public native int SMF_DeryptSessionKey(byte[] handle, String privateKeyPassword, int derOrXml, int verifySign, ReturnByteArray sdkJsonCtx);

    /**
     * Needs no application handle; only the key length and an int switch named derOrXml are given.
     */
    public native int SMF_GenSessionKey(int keyLen, int derOrXml, ReturnByteArray sdkJsonCtx);

    /**
     * Returns two results through separate holders, sdkJsonCtx and cid_handle, and takes the key
     * password and cid as byte arrays.
     */
    public native int SMF_GenKeyPair(int asymalgid, int keyLen, byte[] privateKeyPasswd, byte[] cid, ReturnByteArray sdkJsonCtx, ReturnByteArray cid_handle);

    /**
     * All five arguments are inputs and the outcome is the status code alone; iCrlFlag, iCertType
     * and flag are int selectors interpreted natively.
     */
    public native int SMF_VerifyCert(int iCrlFlag, byte[] signCert, byte[] crlFilePath, int iCertType, int flag);

    public native int SMF_PublicKeyConvert(int asymalgid, byte[] inputData, int inputDataLen, ReturnByteArray sdkJsonCtx);

    public native int SMF_PrivateKeyConvert(int asymalgid, byte[] inputData, byte[] privateKeyPassword, ReturnByteArray sdkJsonCtx);

    public native int SMF_SignData_Ext(byte[] handle, byte[] inData, int hashAlgID, int signedDataFlag,ReturnByteArray cid_handle);

    public native int SMF_Mac(byte[] handle, int algID, byte[] key, byte[] encData, ReturnByteArray sdkJsonCtx);

    public native int SMF_CipherByKeyID(byte[] handle, int algID, String cipherMode, String keyId, byte[] inputData, byte[] iv ,ReturnByteArray  encData);

    /**
     * The requested length ucLen is an int, and the random bytes come back through the holder
     * cHandle.
     */
    public native int SMF_GenRandom(int ucLen, ReturnByteArray cHandle);

    public native int SMF_CertRevokeByCids(byte[] handle,String pucRevokeRequest ,ReturnByteArray  sdkJsonCtx);

    public native int SMF_ParseSignedMessage(String signedData,int mode,int flag,ReturnByteArray  signedMsg);

    public native int SMF_ClearAuthToken(byte[] handle);

    public native int SMF_GetExtraAuthData(byte[] handle,ReturnByteArray sdkJsonCtx);
    public native int SMF_SignDataByPriKey(byte[] handle,boolean isEnc,byte[] data,int flag,ReturnByteArray sdkJsonCtx);
    /**
     * Returns the certificate request through the csr holder; subject, password and cid go in as
     * byte arrays and isEnc is a boolean.
     */
    public native int SMF_GenCertReq(byte[] handle,byte[] subject,boolean isEnc,byte[] pwd,byte[] cid,ReturnByteArray csr);
    public native int SMF_EncryptMessageAndSign(byte[] handle,byte[][] recipientCerts,int recipientCount,byte[] text,ReturnByteArray encMsg );
    /**
     * Takes the encrypted message as bytes and returns the recovered text in a holder, with the
     * same parameter layout as SMF_DecryptMessage.
     */
    public native int SMF_DecryptMessageAndVerify(byte[] handle,byte[] encMsg,ReturnByteArray text);
}
