/*
 * Wraps a native security library for Java callers: each public method converts its arguments
 * (strings to byte arrays, enums to codes or descriptions, booleans to 1 or 0), calls the matching
 * method on smfApih with holder objects that receive outputs, and copies those outputs into an
 * SmfApiResult. Every path ends in updateResult, which records the return code and, when the
 * result is not successful, fills in message and detail text fetched from the native side. The
 * only state the instance keeps is the ctx byte array: the initialization methods fill it through
 * the shared retCtx holder, most later calls pass it back, and unInitialize clears it on success.
 * Cipher, digest and SSL calls instead return their own handles (cctx, dctx, sctx) inside the
 * result; the caller must hold each handle and pass it back to the later calls, because this class
 * keeps no copy.
 */
package com.zentafen.smf.api;

import com.zentafen.smf.constant.AuthType;
import com.zentafen.smf.constant.CertChainType;
import com.zentafen.smf.constant.CertChainVerifyCertType;
import com.zentafen.smf.constant.CertItemName;
import com.zentafen.smf.constant.CertMgrCmdType;
import com.zentafen.smf.constant.CertStatus;
import com.zentafen.smf.constant.CertType;
import com.zentafen.smf.constant.CipherType;
import com.zentafen.smf.constant.DigestType;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.constant.KeyAlgoType;
import com.zentafen.smf.constant.LocalOnly;
import com.zentafen.smf.constant.MacType;
import com.zentafen.smf.constant.ProxyProtocolType;
import com.zentafen.smf.constant.PubkeyType;
import com.zentafen.smf.constant.SctRole;
import com.zentafen.smf.constant.SignDataItem;
import com.zentafen.smf.constant.SignFlag;
import com.zentafen.smf.constant.SignFormatType;
import com.zentafen.smf.constant.SpeedTestFlag;
import com.zentafen.smf.constant.SymAlgoType;
import com.zentafen.smf.constant.SymmetricAlgorithmType;
import com.zentafen.smf.constant.UserInfo;
import com.zentafen.smf.constant.UserOption;
import com.zentafen.smf.helper.StringUtils;
import com.zentafen.smf.model.ReturnByteArray;
import com.zentafen.smf.model.ReturnDouble;
import com.zentafen.smf.model.ReturnInt;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf_api.SmfApiJavah;

import java.nio.charset.StandardCharsets;

public class SmfApi {

  /**
   * One binding object per SmfApi instance; every native call in this class goes through it.
   */
  final SmfApiJavah smfApih = new SmfApiJavah();
  /**
   * Context handle returned by the native initialization calls. It stays null until one of the
   * initialize methods runs. It is passed as the first argument to context-bound calls and to the
   * error lookups in updateResult.
   */
  private byte[]    ctx;

  public byte[] getCtx() {
    return ctx;
  }

  /**
   * Lets a caller put back a context taken from an earlier result or from another instance. The
   * value is stored as given, with no check, and every later context-bound call uses it.
   */
  public void setCtx(byte[] ctx) {
    this.ctx = ctx;
  }

  /**
   * Output holder shared by every initialization method. Each of those methods copies its value
   * into ctx right after the native call, so a later initialization overwrites the context left by
   * an earlier one.
   */
  ReturnByteArray retCtx = new ReturnByteArray();

  /**
   * 加载动态库
   */
  public SmfApi() {
    // The library is loaded each time an instance is built. Catching Error also covers
    // UnsatisfiedLinkError. The failure is rethrown as a new Error that carries the ErrorCode
    // message and keeps the original as its cause, so construction never returns a half-usable
    // object.
    try {
      System.loadLibrary("smfapi_jni");
    } catch (Error e) {
      throw new Error(ErrorCode.ERROR_LOAD_SO_FAILED.getMessage(), e);
    }
  }

  /*** 【应用接口】 ***/

  /**
   * 设置本地用户策略配置
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult initUserPolicy() {
    // Needs ctx to be set first, so it is meant to run after one of the initialization methods.
    int code = smfApih.SMF_InitUserPolicy(ctx);
    return updateResult(code);
  }

  /**
   * 初始化配置参数
   *
   * @param config
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult initConfig(UserConfig config) {
    // Takes the config object as it is and passes no ctx, so it does not depend on the context.
    int code = smfApih.SMF_ConfigInit(config);
    return updateResult(code);
  }

  /**
   * 设置外部输入参数
   *
   * @param option option
   * @param value  value
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult setOption(UserOption option, Object value) {
    // The value is passed through as a plain Object with no conversion here, so the caller must
    // supply whatever type the native call expects for that option.
    int code = smfApih.SMF_SetOption(ctx, option.code(), value);
    return updateResult(code);
  }

  /**
   * 获取信息
   *
   * @param info info
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult getInfo(UserInfo info) {
    // Both arguments come from the UserInfo constant. The returned result carries only the code
    // and messages; nothing is copied from info.object() into it.
    int code = smfApih.SMF_GetInfo(ctx, info.code(), info.object());
    return updateResult(code);
  }

  /**
   * 初始化本地环境
   *
   * @param tid     tid
   * @param url     公钥读取地址
   * @param certDir 证书路径
   * @param devDfk  设备dfk
   * @param sparam  扩展参数
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult initLocalEnvInit(String tid, String url, String certDir, String devDfk, String sparam) {

    // Every string argument goes through the same StringUtils.stringToBytes conversion used across
    // this class before it reaches the native layer.
    byte[] tidBytes = StringUtils.stringToBytes(tid);
    byte[] urlBytes = StringUtils.stringToBytes(url);
    byte[] certDirBytes = StringUtils.stringToBytes(certDir);
    byte[] devDfkBytes = StringUtils.stringToBytes(devDfk);
    byte[] sparamBytes = StringUtils.stringToBytes(sparam);
    // The new context comes back through the shared retCtx holder, not as a return value.
    int code = smfApih.SMF_LocalEnvInit(tidBytes, urlBytes, certDirBytes, devDfkBytes, sparamBytes, retCtx);

    // ctx is assigned before updateResult and whatever the code is. A failure's message lookup
    // therefore runs against the context this call just produced, and the same value is attached
    // to the result by setCtx.
    this.ctx = retCtx.getValue();
    return updateResult(code).setCtx(ctx);

  }

  /**
   * 创建快速证书
   *
   * @param cmdType
   * @param authType  扩展的认证类型
   * @param uid       用户标识
   * @param pwd       用户口令
   * @param authCode  验证码
   * @param pin       PIN码
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certFastMgr(CertMgrCmdType cmdType, AuthType authType, String uid, String pwd, String authCode, String pin) {

    // 参数转换
    byte[] uidBytes = StringUtils.stringToBytes(uid);
    byte[] pwdBytes = StringUtils.stringToBytes(pwd);
    byte[] authCodeBytes = StringUtils.stringToBytes(authCode);
    byte[] pinBytes = StringUtils.stringToBytes(pin);

    // The command and auth types go to the native side as their integer codes; uid, password, auth
    // code and PIN all go as converted byte arrays.
    int code = smfApih.SMF_CertFastMgr(ctx, cmdType.getCode(), authType.getCode(), uidBytes, pwdBytes, authCodeBytes, pinBytes);

    return updateResult(code);

  }

  /**
   * 设置代理信息
   *
   * @param type      代理协议
   * @param proxyAddr 代理地址和端口
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult setProxyParam(ProxyProtocolType type, String proxyAddr) {

    // 参数转换
    byte[] proxyAddrBytes = StringUtils.stringToBytes(proxyAddr);

    // No ctx is passed, so proxy settings can be applied before any initialization.
    int code = smfApih.SMF_SetProxyParam(type.getCode(), proxyAddrBytes);
    return updateResult(code);

  }

  /**
   * 初始化
   *
   * @param tid Tenant ID
   * @param url KCEM服务接口
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult initialize(String tid, String url) {

    // 参数转换
    byte[] tidBytes = StringUtils.stringToBytes(tid);
    byte[] urlBytes = StringUtils.stringToBytes(url);

    // Same pattern as the other initializers: the context arrives in retCtx, is stored in ctx even
    // on failure, and is returned in the result.
    int ret = smfApih.SMF_Initialize(tidBytes, urlBytes, retCtx);
    this.ctx = retCtx.getValue();
    return updateResult(ret).setCtx(ctx);

  }

  /**
   * 初始化(扩展)
   *
   * @param tid     Tenant ID
   * @param url     KCEM服务接口
   * @param certDir 证书路径
   * @param devDfk  设备dfk
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult initializeEx(String tid, String url, String certDir, String devDfk) {

    // 参数转换
    byte[] tidBytes = StringUtils.stringToBytes(tid);
    byte[] urlBytes = StringUtils.stringToBytes(url);
    byte[] certDirBytes = StringUtils.stringToBytes(certDir);
    byte[] devDfkBytes = StringUtils.stringToBytes(devDfk);

    // Extends initialize with a certificate directory and device dfk; the handling of the returned
    // context is the same.
    int ret = smfApih.SMF_InitializeEx(tidBytes, urlBytes, certDirBytes, devDfkBytes, retCtx);
    this.ctx = retCtx.getValue();

    return updateResult(ret).setCtx(ctx);

  }

  /**
   * @param tid     Tenant ID
   * @param uid     用户标识
   * @param url     KCEM服务接口
   * @param certDir 证书路径
   * @param devDfk  设备dfk
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult initializeTidUid(String tid, String uid, String url, String certDir, String devDfk) {

    // 参数转换
    byte[] tidBytes = StringUtils.stringToBytes(tid);
    byte[] uidBytes = StringUtils.stringToBytes(uid);
    byte[] urlBytes = StringUtils.stringToBytes(url);
    byte[] certDirBytes = StringUtils.stringToBytes(certDir);
    byte[] devDfkBytes = StringUtils.stringToBytes(devDfk);

    // Adds a uid to the initializeEx arguments; the context is captured the same way.
    int ret = smfApih.SMF_InitializeTidUid(tidBytes, uidBytes, urlBytes, certDirBytes, devDfkBytes, retCtx);
    this.ctx = retCtx.getValue();
    return updateResult(ret).setCtx(ctx);

  }

  /**
   * 初始化（离线模式）
   *
   * @param tid     Tenant ID
   * @param param   离线参数
   * @return 0x00000000	成功
   */
  public SmfApiResult initializeOffline(String tid, String param) {

    // 参数转换
    byte[] tidBytes = StringUtils.stringToBytes(tid);
    byte[] paramBytes = StringUtils.stringToBytes(param);

    // Offline variant: the tid and an offline parameter string replace the service URL, and the
    // context handling is the same.
    int ret = smfApih.SMF_InitializeOffline(tidBytes, paramBytes, retCtx);
    this.ctx = retCtx.getValue();
    return updateResult(ret).setCtx(ctx);

  }

  /**
   * 初始化（离线模式）(扩展)
   *
   * @param tid     TID.
   * @param param   离线参数.
   * @param certDir 证书路径
   * @param devDfk  设备dfk
   * @return 0x00000000	成功
   */
  public SmfApiResult initializeOfflineEx(String tid, String param, String certDir, String devDfk) {

    // 参数转换
    byte[] tidBytes = StringUtils.stringToBytes(tid);
    byte[] paramBytes = StringUtils.stringToBytes(param);
    byte[] certDirBytes = StringUtils.stringToBytes(certDir);
    byte[] devDfkBytes = StringUtils.stringToBytes(devDfk);

    // Offline variant with a certificate directory and device dfk, storing the context the same
    // way as the online initializers.
    int ret = smfApih.SMF_InitializeOffline_Ex(tidBytes, paramBytes, certDirBytes, devDfkBytes, retCtx);
    this.ctx = retCtx.getValue();
    return updateResult(ret).setCtx(ctx);
  }

  /**
   * 初始化
   *
   * @param certDir  证书路径
   * @param certItem 查找方式
   * @param certId   查找值
   * @return 0x00000000	成功
   */
  public SmfApiResult offInitByFindCert(String certDir, CertItemName certItem, String certId) {
    // Receives the status of the certificate found during initialization.
    ReturnInt certStatus = new ReturnInt();
    SmfApiResult result = new SmfApiResult();

    // 参数转换
    byte[] certDirBytes = StringUtils.stringToBytes(certDir);
    byte[] certIdBytes = StringUtils.stringToBytes(certId);

    // certItem picks the search mode by its code, and certId is the value matched under that mode.
    int ret = smfApih.SMF_OffInitByFindCert(certDirBytes, certItem.getCode(), certIdBytes, certStatus, retCtx);

    this.ctx = retCtx.getValue();
    // The status is mapped whether or not the call succeeded. On failure it reflects whatever
    // value the holder holds.
    result.setCertStatus(CertStatus.getCertStatusByStatus(certStatus.getValue()));

    // Passing the prepared result into updateResult keeps the certificate status already set on
    // it, then adds the code and messages.
    return updateResult(ret,result).setCtx(ctx);
  }

  /**
   * 反初始化
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult unInitialize() {

    int ret = smfApih.SMF_Uninitialize(ctx);
    // The context is dropped only when the native call returns 0. On any other code ctx stays in
    // place, so the error lookup in updateResult and any retry still have it.
    if (ret == 0) {
      this.ctx = null;
    }
    return updateResult(ret);

  }

  /**
   * 身份认证初始化
   *
   * @param authType  扩展的认证类型
   * @param authParam 扩展参数<认证OID, 认证值>；格式如下：Base64("OID=Value〖&OID=Value...〗")
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult initAuth(AuthType authType, String authParam) {

    // 参数转换
    byte[] authParamBytes = StringUtils.stringToBytes(authParam);
    // The result is created here so the auth response can be attached before updateResult adds the
    // code.
    SmfApiResult result = new SmfApiResult();
    ReturnByteArray authResp = new ReturnByteArray();
    int ret = smfApih.SMF_InitAuth(ctx, authType.getCode(), authParamBytes, authResp);
    // The auth response is copied only on return code 0; on failure the result's authResp is left
    // unset.
    if (ret == 0) {
      result.setAuthResp(authResp.getValue());
    }
    return updateResult(ret, result);

  }

  /**
   * 私钥认证初始化，动态口令
   *
   * @param authType  扩展的认证类型
   * @param authParam 扩展参数<认证OID, 认证值>；格式如下：Base64("OID=Value〖&OID=Value...〗")
   * @param authName 认证名称
   * @param authidNo 认证标识
   * @param authExt
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult initAuthEx(AuthType authType, String authParam, String authName, String authidNo, String authExt) {
    SmfApiResult result = new SmfApiResult();

    // 参数转换
    byte[] authParamBytes = StringUtils.stringToBytes(authParam);
    byte[] authNameBytes = StringUtils.stringToBytes(authName);
    byte[] authidNoBytes = StringUtils.stringToBytes(authidNo);
    byte[] authExtBytes = StringUtils.stringToBytes(authExt);

    ReturnByteArray authResp = new ReturnByteArray();
    // Same flow as initAuth with the extra name, id number and extension arguments; the response
    // is kept only on 0.
    int ret = smfApih.SMF_InitAuth_Ex(ctx, authType.getCode(), authParamBytes, authNameBytes, authidNoBytes, authExtBytes, authResp);
    if (ret == 0) {
      result.setAuthResp(authResp.getValue());
    }
    return updateResult(ret, result);

  }

  /**
   * 身份认证逻辑
   *
   * @param authUser
   * @param authPass
   * @param authCode
   * @return 0x00000000 成功
   */
  public SmfApiResult doAuth(String authUser, String authPass, String authCode) {

    // 参数转换
    byte[] authUserBytes = StringUtils.stringToBytes(authUser);
    byte[] authPassBytes = StringUtils.stringToBytes(authPass);
    byte[] authCodeBytes = StringUtils.stringToBytes(authCode);
    // Only the return code comes back; the authentication outcome lives in the native state behind
    // ctx.
    int ret = smfApih.SMF_DoAuth(ctx, authUserBytes, authPassBytes, authCodeBytes);
    return updateResult(ret);

  }

  /**
   * 身份认证逻辑(扩展)
   *
   * @param authUser
   *          用户标识
   * @param authPass
   *          用户口令
   * @param authCode
   *          验证码
   * @param digest
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult doAuthEx(String authUser, String authPass, String authCode, boolean digest) {

    // 参数转换
    byte[] authUserBytes = StringUtils.stringToBytes(authUser);
    byte[] authPassBytes = StringUtils.stringToBytes(authPass);
    byte[] authCodeBytes = StringUtils.stringToBytes(authCode);
    // The digest flag is passed through unchanged as a boolean, next to the same three converted
    // credentials as doAuth.
    int ret = smfApih.SMF_DoAuthEx(ctx, authUserBytes, authPassBytes, authCodeBytes, digest);
    return updateResult(ret);

  }

  /**
   * 清除硬件设备上的所有内容
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult resetAll() {

    // Works on the device behind ctx; resetAllData, further down, takes no context.
    int ret = smfApih.SMF_ResetAll(ctx);
    return updateResult(ret);

  }

  /**
   * 重置PIN码（需开启PIN码策略）
   *
   * @param newPin 新PIN码
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult pinReset(String newPin) {

    // 参数转换
    byte[] newPinBytes = StringUtils.stringToBytes(newPin);
    // Only the new PIN is sent; any other check is left to the native side under the current ctx.
    int ret = smfApih.SMF_PinReset(ctx, newPinBytes);
    return updateResult(ret);

  }

  /**
   * 重置PIN码（需开启PIN码策略）
   *
   * @param adminPin 管理员PIN码
   * @param newPin 新PIN码
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult pinResetOffline(String adminPin, String newPin) {

    // 参数转换
    byte[] adminPinBytes = StringUtils.stringToBytes(adminPin);
    byte[] newPinBytes = StringUtils.stringToBytes(newPin);
    // Offline variant that takes an admin PIN along with the new PIN.
    int ret = smfApih.SMF_PinResetOffline(ctx, adminPinBytes, newPinBytes);
    return updateResult(ret);

  }

  /**
   * 验证PIN码
   *
   * @param pin PIN码
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult verifyPin(String pin) {

    // 参数转换
    byte[] pinBytes = StringUtils.stringToBytes(pin);
    ReturnInt retryCount = new ReturnInt();
    // The remaining retry count arrives through a ReturnInt holder.
    int ret = smfApih.SMF_VerifyPin(ctx, pinBytes, retryCount);
    // The retry count is copied on success and on failure alike, so a caller can show the attempts
    // left after a wrong PIN.
    return updateResult(ret).setRetryCount(retryCount.getValue());

  }

  /**
   * 修改PIN码
   *
   * @param oldPin 原PIN码
   * @param newPin 新PIN码
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult changePin(String oldPin, String newPin) {

    // 参数转换
    byte[] oldPinBytes = StringUtils.stringToBytes(oldPin);
    byte[] newPinBytes = StringUtils.stringToBytes(newPin);
    ReturnInt retryCount = new ReturnInt();
    // Same as verifyPin: the retry count from the holder is attached to the result whatever the
    // code.
    int ret = smfApih.SMF_ChangePin(ctx, oldPinBytes, newPinBytes, retryCount);
    return updateResult(ret).setRetryCount(retryCount.getValue());

  }

  /**
   * 获取指定磁盘证书状况
   *
   * @param localOnly 是否仅从终端存储获取证书信息
   * @return 0x00000000 成功
   */
  public SmfApiResult certState(LocalOnly localOnly) {

    ReturnInt certStatus = new ReturnInt();
    // localOnly is sent as its code; the status comes back as an integer and is mapped to a
    // CertStatus constant below.
    int ret = smfApih.SMF_CertState(ctx, localOnly.getCode(), certStatus);
    return updateResult(ret).setCertStatus(CertStatus.getCertStatusByStatus(certStatus.getValue()));

  }

  /**
   * 签名证书申请
   *
   * @param pin
   *          PIN码
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certEnroll(String pin) {

    // 参数转换
    byte[] userPinBytes = StringUtils.stringToBytes(pin);

    // Online enrollment: the native call returns only a code, and no certificate data is copied
    // into the result.
    int ret = smfApih.SMF_CertEnroll(ctx, userPinBytes);
    return updateResult(ret);

  }

  /**
   * 申请证书（离线申请）
   *
   * @param pin
   * @param dn
   * @return 0x00000000 成功
   */
  public SmfApiResult certEnrollOffline(String pin, String dn) {
    ReturnByteArray certReqB64Buf = new ReturnByteArray();

    // 参数转换
    byte[] userPinBytes = StringUtils.stringToBytes(pin);
    byte[] dnBytes = StringUtils.stringToBytes(dn);

    // The offline enrollment output comes back in certReqB64Buf and is attached as raw bytes with
    // setCertRequest.
    int ret = smfApih.SMF_CertEnrollOffline(ctx, userPinBytes, dnBytes, certReqB64Buf);
    return updateResult(ret).setCertRequest(certReqB64Buf.getValue());

  }

  /**
   * 查询远程专有证书列表
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certQueryAllEndpoint() {

    ReturnByteArray certListBuf = new ReturnByteArray();
    int ret = smfApih.SMF_CertQueryAllEndpoint(ctx, certListBuf);
    // The list bytes are decoded with the platform default charset, and every NUL character is
    // removed, not only trailing ones. For example, the bytes of "a,b" followed by two zero bytes
    // become "a,b".
    return updateResult(ret).setCertList(new String(certListBuf.getValue()).replace("\0", ""));

  }

  /**
   * 查询本地公用证书列表
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certQueryAllLocal(String certDir, String certDfk) {

    ReturnByteArray certListBuf = new ReturnByteArray();

    // 参数转换
    byte[] certDirBytes = StringUtils.stringToBytes(certDir);
    byte[] certDfkBytes = StringUtils.stringToBytes(certDfk);

    // No ctx is used; the list is read from the given directory with the given dfk.
    int ret = smfApih.SMF_CertQueryAllLocal(certDirBytes, certDfkBytes, certListBuf);
    return updateResult(ret).setCertList(new String(certListBuf.getValue()).replace("\0", ""));

  }

  /**
   * 远程证书标识更新
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certUpdateAlias(String cid, String alias) {

    // cid and alias are passed as Java strings, unlike most methods, which convert to byte arrays
    // first.
    int ret = smfApih.SMF_CertAliasUpdate(ctx, cid, alias);
    return updateResult(ret);

  }

  /**
   * 恢复证书
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certRecover(String pin, String encCertSn, String signCertSn) {

    // 参数转换
    byte[] pinBytes = StringUtils.stringToBytes(pin);
    byte[] encCertSnBytes = StringUtils.stringToBytes(encCertSn);
    byte[] signCertSnBytes = StringUtils.stringToBytes(signCertSn);

    // The PIN and both serial numbers are converted to bytes; only the code is returned.
    int ret = smfApih.SMF_CertRecover(ctx, pinBytes, encCertSnBytes, signCertSnBytes);
    return updateResult(ret);

  }

  /**
   * 下载证书，分签名和加密证书
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certDelay() {

    int ret = smfApih.SMF_CertDelay(ctx);
    return updateResult(ret);

  }

  /**
   * 证书下载(离线)
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certDelayOffline() {
    ReturnByteArray certRequest = new ReturnByteArray();

    // The offline output arrives in certRequest and is attached unchanged as bytes.
    int ret = smfApih.SMF_CertDelayOffline(ctx, certRequest);
    return updateResult(ret).setCertRequest(certRequest.getValue());

  }

  /**
   * 下载证书，分签名和加密证书
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certRenew() {

    int ret = smfApih.SMF_CertRenew(ctx);
    return updateResult(ret);

  }

  /**
   * 证书重申请(离线)
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certRenewOffline() {
    ReturnByteArray certRequest = new ReturnByteArray();

    // Same pattern as certDelayOffline, with the renewal call.
    int ret = smfApih.SMF_CertRenewOffline(ctx, certRequest);
    return updateResult(ret).setCertRequest(certRequest.getValue());

  }

  /**
   * 下载证书
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certUpdate() {

    int ret = smfApih.SMF_CertUpdate(ctx);
    return updateResult(ret);

  }

  /**
   * 证书申请(离线)
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certUpdateOffline() {
    ReturnByteArray certRequest = new ReturnByteArray();

    // Same pattern again, for the offline update call.
    int ret = smfApih.SMF_CertUpdateOffline(ctx, certRequest);
    return updateResult(ret).setCertRequest(certRequest.getValue());

  }

  /**
   * 注销双证
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certRevoke() {

    int ret = smfApih.SMF_CertRevoke(ctx);
    return updateResult(ret);

  }

  /**
   * 按证书CID注销证书
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certRevokeByCid(String certCid) {

    // 参数转换
    byte[] certCidBytes = StringUtils.stringToBytes(certCid);

    // Revokes one certificate identified by the converted CID bytes.
    int ret = smfApih.SMF_CertRevokeByCid(ctx, certCidBytes);
    return updateResult(ret);

  }

  /**
   * 按多个证书CID注销证书
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certRevokeByCids(String certCids) {
    ReturnByteArray byteArray = new ReturnByteArray();

    // Several CIDs go as one Java string, and the native text reply is stored as the revoke
    // message after NUL removal.
    int ret = smfApih.SMF_CertRevokeByCids(ctx, certCids, byteArray);
    return updateResult(ret).setRevokeMessage(new String(byteArray.getValue()).replace("\0", ""));

  }

  /**
   * 解析签名数据
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult parseSignedMessage(String b64SignedData, int signIndex, SignDataItem signDataItem) {
    ReturnByteArray byteArray = new ReturnByteArray();

    // No ctx is needed: the signed data, the signer index and the item code fully describe the
    // request.
    int ret = smfApih.SMF_ParseSignedMessage(b64SignedData, signIndex, signDataItem.getCode(), byteArray);
    return updateResult(ret).setData(new String(byteArray.getValue()).replace("\0", ""));

  }

  /**
   * 注销证书（离线）
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certRevokeOffline() {

    // Offline revocation that uses only the context.
    int ret = smfApih.SMF_CertRevokeOffline(ctx);
    return updateResult(ret);

  }

  /**
   * 安装证书
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult certInstall() {

    // Installs through the context with no certificate argument; certInstallOffline below takes
    // the certificate explicitly.
    int ret = smfApih.SMF_CertInstall(ctx);
    return updateResult(ret);

  }

  /**
   * 安装证书（离线）
   *
   * @param b64Cert 证书，Base64编码
   * @return 0x00000000 成功
   */
  public SmfApiResult certInstallOffline(String b64Cert) {
    // 参数转换
    byte[] b64CertBytes = StringUtils.stringToBytes(b64Cert);

    // The Base64 certificate text is converted to bytes and handed over together with ctx.
    int ret = smfApih.SMF_CertInstallOffline(ctx,b64CertBytes);
    return updateResult(ret);

  }

  /**
   * 安装加密证书（离线）
   *
   * @param b64Cert    加密证书，Base64编码
   * @param b64KeyPair 加密密钥对，Base64编码
   * @return 0x00000000 成功
   */
  public SmfApiResult encCertInstallOffline(String b64Cert,String b64KeyPair) {
    // 参数转换
    byte[] b64CertBytes = StringUtils.stringToBytes(b64Cert);
    byte[] b64KeyPairBytes = StringUtils.stringToBytes(b64KeyPair);

    // The certificate and its key pair are sent together in one call.
    int ret = smfApih.SMF_EncCertInstallOffline(ctx,b64CertBytes,b64KeyPairBytes);
    return updateResult(ret);

  }

  /**
   * 取证书CID
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult getCid() {
    ReturnByteArray certCid = new ReturnByteArray();

    int ret = smfApih.SMF_GetCid(ctx, certCid);
    // The CID text is decoded and stripped of NUL characters like the other string outputs.
    return updateResult(ret).setCertCid(new String(certCid.getValue()).replace("\0", ""));

  }

  /**
   * 导出证书
   *
   * @param certType
   *          证书类型
   * @return 0x00000000 成功
   */
  public SmfApiResult exportCertificate(CertType certType) {
    ReturnByteArray b64Cert = new ReturnByteArray();

    // The certificate type is sent as its code, and the Base64 output is returned as a string.
    int ret = smfApih.SMF_ExportCertificate(ctx, certType.getCode(), b64Cert);
    return updateResult(ret).setB64Cert(new String(b64Cert.getValue()).replace("\0", ""));

  }

  /**
   * 导出公钥
   *
   * @param type
   *          证书类型，为签名证书时取签名公钥，否则取加密公钥
   * @param pubkeyType
   *          公钥格式
   * @return 0x00000000 成功
   */
  public SmfApiResult exportPublicKey(CertType type, PubkeyType pubkeyType) {
    ReturnByteArray b64PublicKey = new ReturnByteArray();

    // The native call takes a boolean: CertType.SIGN gives true, so the signing key is exported,
    // and any other type gives false.
    int ret = smfApih.SMF_ExportPublicKey(ctx, type.equals(CertType.SIGN), pubkeyType.getCode(), b64PublicKey);
    return updateResult(ret).setB64PublicKey(new String(b64PublicKey.getValue()).replace("\0", ""));

  }

  /**
   * 导入PFX证书
   *
   * @param signCertFlag
   *          是否为签名证书，传true为签名证书，传false为加密证书
   * @param pfxCert
   *          PFX证书
   * @param pfxPwd
   *          证书口令
   * @return
   */
  public SmfApiResult importPfx(boolean signCertFlag, byte[] pfxCert, byte[] pfxPwd) {

    // The PFX bytes and password bytes are passed as given, with no conversion.
    int ret = smfApih.SMF_ImportPfx(ctx, signCertFlag, pfxCert, pfxPwd);
    return updateResult(ret);

  }

  /**
   * 获取证书信息
   *
   * @param certType 证书类型
   * @param key      证书信息项
   * @return json字符串
   */
  public SmfApiResult getCertInfo(CertType certType, String key) {
    ReturnByteArray b64Cert = new ReturnByteArray();

    // 参数转换
    byte[] keyBytes = StringUtils.stringToBytes(key);

    // The key is converted to bytes; the native text output is stored as the certificate info
    // string.
    int ret = smfApih.SMF_GetCertInfo(ctx, certType.getCode(), keyBytes, b64Cert);
    return updateResult(ret).setCertInfo(new String(b64Cert.getValue()).replace("\0", ""));

  }

  /**
   * 获取证书信息
   *
   * @param certType
   * @param oid
   * @return
   */
  public SmfApiResult getCertInfoByOid(CertType certType, String oid) {
    ReturnByteArray b64Cert = new ReturnByteArray();

    // 参数转换
    byte[] oidBytes = StringUtils.stringToBytes(oid);

    // Same as getCertInfo but selects the field by OID.
    int ret = smfApih.SMF_GetCertInfoByOid(ctx, certType.getCode(), oidBytes, b64Cert);

    return updateResult(ret).setCertInfo(new String(b64Cert.getValue()).replace("\0", ""));

  }

  /**
   * 获取证书的剩余天数
   *
   * @return 证书的剩余天数
   */
  public SmfApiResult getCertExpired() {
    ReturnInt leftDays = new ReturnInt();

    // The remaining days arrive through a ReturnInt holder and are attached whatever the code.
    int ret = smfApih.SMF_GetCertExpired(ctx, leftDays);
    return updateResult(ret).setLeftDays(leftDays.getValue());

  }

  /**
   * 对原文签名
   *
   * @param b64OriginData
   *          待签名原文，使用Base64进行编码
   * @return 签名数据，经过Base64编码
   */
  public SmfApiResult signData(String b64OriginData) {
    ReturnByteArray b64SignDataBuf = new ReturnByteArray();

    // 参数转换
    byte[] b64OriginDataBytes = StringUtils.stringToBytes(b64OriginData);

    // The signature comes back as text: it is decoded and has its NUL characters removed.
    int ret = smfApih.SMF_SignData(ctx, b64OriginDataBytes, b64SignDataBuf);
    return updateResult(ret).setSignedMsg(new String(b64SignDataBuf.getValue()).replace("\0", ""));

  }

  /**
   * Unlike the one-argument signData, the output is attached as raw bytes through setReceiveMsg,
   * with no decoding or NUL removal. outFormat is passed as a plain int.
   */
  public SmfApiResult signData(String b64OriginData,DigestType digestType, int outFormat) {
    ReturnByteArray b64SignDataBuf = new ReturnByteArray();

    // 参数转换
    byte[] b64OriginDataBytes = StringUtils.stringToBytes(b64OriginData);

    int ret = smfApih.SMF_SignData_Ext(ctx, b64OriginDataBytes,digestType.getCode(), outFormat, b64SignDataBuf);
    return updateResult(ret).setReceiveMsg(b64SignDataBuf.getValue());

  }

  /**
   * 对原文签名
   *
   * @param b64OriginData
   *          待签名原文，使用Base64进行编码
   * @return 签名数据，经过Base64编码
   */
  public SmfApiResult signDataEx(String b64OriginData) {
    ReturnByteArray b64SignDataBuf = new ReturnByteArray();

    // 参数转换
    byte[] b64OriginDataBytes = StringUtils.stringToBytes(b64OriginData);

    // Same handling as signData, using the native _ex variant.
    int ret = smfApih.SMF_SignData_ex(ctx, b64OriginDataBytes, b64SignDataBuf);
    return updateResult(ret).setSignedMsg(new String(b64SignDataBuf.getValue()).replace("\0", ""));

  }

  /**
   * 使用指定私钥对原文签名
   * @param privateKeyBase64
   * @param isRSA
   * @param originBase64
   * @param format
   * @return
   */
  public SmfApiResult signDataByPriKey(String privateKeyBase64, boolean isRSA, String originBase64, SignFormatType format) {
    ReturnByteArray b64SignDataBuf = new ReturnByteArray();

    // 参数转换
    byte[] b64OriginDataBytes = StringUtils.stringToBytes(originBase64);

    byte[] privateKeyBase64Bytes = StringUtils.stringToBytes(privateKeyBase64);
    // No ctx is used: the caller supplies the private key, so this works without any
    // initialization.
    int ret = smfApih.SMF_SignDataByPriKey(privateKeyBase64Bytes, isRSA, b64OriginDataBytes,format.getCode(), b64SignDataBuf);

    return updateResult(ret).setReceiveMsg(b64SignDataBuf.getValue());

  }

  /**
   * 验证签名
   *
   * @param digestAlgType
   *          摘要算法
   * @param b64Cert
   *          合法签名证书，经过Base64编码
   * @param b64OriginData
   *          原文，经过Base64编码
   * @param b64SignData
   *          签名数据，经过Base64编码
   * @return 0x00000000 成功
   */
  public SmfApiResult verifyData(DigestType digestAlgType,String b64Cert, String b64OriginData, String b64SignData)  {

    // 参数转换
    byte[] b64CertBytes = StringUtils.stringToBytes(b64Cert);
    byte[] b64OriginDataBytes = StringUtils.stringToBytes(b64OriginData);
    byte[] b64SignDataBytes = StringUtils.stringToBytes(b64SignData);
    // The caller-supplied certificate, the digest code and both data strings are checked; only the
    // code comes back.
    int ret = smfApih.SMF_VerifyData(ctx, b64CertBytes,digestAlgType.getCode(), b64OriginDataBytes, b64SignDataBytes);
    return updateResult(ret);

  }

  /**
   * 计算MAC值
   *
   * @param macType mac算法
   * @param pOrgData 原始数据
   * @param byteKey 密钥
   * @return
   */
  public SmfApiResult mac(MacType macType,byte[] pOrgData, byte[] byteKey) {

    ReturnByteArray array  = new ReturnByteArray();
    // The MAC is computed with the current ctx.
    int ret = smfApih.SMF_Mac(ctx,macType.getCode(),pOrgData,byteKey,array);

    return updateResult(ret).setReceiveMsg(array.getValue());
  }

  /**
   * 计算MAC值，不使用上下文
   *
   * @param macType mac算法
   * @param pOrgData 原始数据
   * @param byteKey 密钥
   * @return
   */
  public SmfApiResult mac2(MacType macType,byte[] pOrgData, byte[] byteKey) {

    ReturnByteArray array  = new ReturnByteArray();
    // Passes null where mac passes ctx, so the calculation does not use the initialized context.
    int ret = smfApih.SMF_Mac(null,macType.getCode(),pOrgData,byteKey,array);

    return updateResult(ret).setReceiveMsg(array.getValue());
  }

  /**
   * 对消息进行签名
   *
   * @param b64OriginData
   *          待签名内容，使用Base64进行编码
   * @return 签名好的"PKCS#7"消息（Base64编码）
   */
  public SmfApiResult signMessage(String b64OriginData)  {
    ReturnByteArray b64Pkcs7MsgBuf = new ReturnByteArray();

    // 参数转换
    byte[] b64OriginDataBytes = StringUtils.stringToBytes(b64OriginData);

    // The PKCS#7 output is returned as text after NUL removal.
    int ret = smfApih.SMF_SignMessage(ctx, b64OriginDataBytes, b64Pkcs7MsgBuf);
    return updateResult(ret).setSignedMsg(new String(b64Pkcs7MsgBuf.getValue()).replace("\0", ""));

  }

  /**
   * 对消息进行签名
   *
   * @param originData
   *          待签名内容，使用Base64进行编码
   * @return 签名好的"PKCS#7"消息（Base64编码）
   */
  public SmfApiResult signMessageEx(String originData, DigestType digestType, SignFlag flag){
    ReturnByteArray b64Pkcs7MsgBuf = new ReturnByteArray();

    // 参数转换
    byte[] b64OriginDataBytes = StringUtils.stringToBytes(originData);

    // Adds a digest type and a sign flag, both sent as codes.
    int ret = smfApih.SMF_SignMessage_Ext(ctx, b64OriginDataBytes,digestType.getCode(), flag.getCode(), b64Pkcs7MsgBuf);
    return updateResult(ret).setSignedMsg(new String(b64Pkcs7MsgBuf.getValue()).replace("\0", ""));

  }

  /**
   * 对消息进行验签
   *
   * @param b64Pkcs7Message
   *          签名好的"PKCS#7"消息，需经过Base64编码
   * @return 0x00000000 成功
   */
  public SmfApiResult verifyMessage(String b64Pkcs7Message) {

    // 参数转换
    byte[] b64Pkcs7MessageBytes = StringUtils.stringToBytes(b64Pkcs7Message);

    // Only the code reports whether verification passed.
    int ret = smfApih.SMF_VerifyMessage(ctx, b64Pkcs7MessageBytes);
    return updateResult(ret);

  }

  /**
   * 对消息进行验签
   *
   * @param b64Pkcs7Message
   *          签名好的"PKCS#7"消息，需经过Base64编码
   * @param OutIsB64
   *          原文是否需要Base64编码
   * @return 验签通过的原文
   */
  public SmfApiResult verifyMessageEx(String b64Pkcs7Message, boolean OutIsB64){
    ReturnByteArray OrgBuf = new ReturnByteArray();

    // 参数转换
    byte[] b64Pkcs7MessageBytes = StringUtils.stringToBytes(b64Pkcs7Message);

    // The boolean is sent to the native call as 1 for true and 0 for false.
    int ret = smfApih.SMF_VerifyMessage_Ex(ctx, b64Pkcs7MessageBytes, OutIsB64 ? 1 : 0, OrgBuf);
    // The recovered original is attached as raw bytes through setOriginal.
    return updateResult(ret).setOriginal(OrgBuf.getValue());

  }

  /**
   * 对消息进行验签，使用外部提供的证书以及原始待签名数据进行验签操作。
   *
   * @param b64OriginData
   *          待验签的原文，使用Base64进行编码
   * @param b64Cert
   *          签名证书，使用Base64进行编码
   * @param b64Pkcs7Message
   *          需要验签的"pkcs#7"数据包，使用Base64进行编码
   * @return 0：验签成功；其它值：失败。
   */
  public SmfApiResult verifyMessageEx(String b64OriginData, String b64Cert, String b64Pkcs7Message){

    // 参数转换
    byte[] b64OriginDataBytes = StringUtils.stringToBytes(b64OriginData);
    byte[] b64CertBytes = StringUtils.stringToBytes(b64Cert);
    byte[] b64Pkcs7MessageBytes = StringUtils.stringToBytes(b64Pkcs7Message);

    // Verifies against a caller-supplied original and certificate instead of data carried in the
    // message.
    int ret = smfApih.SMF_VerifyMessage_Ext(ctx, b64OriginDataBytes,b64CertBytes, b64Pkcs7MessageBytes);
    return updateResult(ret);

  }

  /**
   * 联机对消息进行验签
   *
   * @param b64OriginData
   *          待验签的原文，使用Base64进行编码
   * @param b64Cert
   *          签名证书
   * @param b64Pkcs7Message
   *          需要验签的"pkcs#7"数据包，使用Base64进行编码
   *
   * @return 0：验签成功；其它值：失败。
   */
  public SmfApiResult verifyMessageOnline(String b64OriginData, String b64Cert, String b64Pkcs7Message){

    // All three values are passed as Java strings without conversion.
    int ret = smfApih.SMF_VerifyMessageOnline(ctx, b64OriginData, b64Cert, b64Pkcs7Message);
    return updateResult(ret);

  }

  /**
   * 对消息进行加密（消息为文本消息）
   *
   * @param rcvrB64Certs
   *          数组，装的是接收者们的格式为"Base64"加密证书
   * @param b64OriginData
   *          原始消息，使用"Base64"编码
   * @return 加密好的"PKCS#7"消息。（"Base64"编码）
   */
  public SmfApiResult encryptMessage(String[] rcvrB64Certs, String b64OriginData) {
    ReturnByteArray b64Pkcs7MsgBuf = new ReturnByteArray();
    byte[][] rcvrB64CertsBytes = null;
    // A null array gives a count of 0 and leaves the byte array null. An empty array also gives 0,
    // but produces a zero-length byte array.
    int rcvsNum = rcvrB64Certs == null ? 0 : rcvrB64Certs.length;
    if (rcvrB64Certs != null) {
      // Each certificate string is converted one by one. For example, three certificates give a
      // three-element array and a count of 3.
      rcvrB64CertsBytes = new byte[rcvsNum][];
      for (int i = 0; i < rcvsNum; i++) {
        rcvrB64CertsBytes[i] = StringUtils.stringToBytes(rcvrB64Certs[i]);
      }
    }
    byte[] b64OriginDataBytes = StringUtils.stringToBytes(b64OriginData);
    // The count travels next to the array, so the native side gets it even when the array is null.
    int ret = smfApih.SMF_EncryptMessage(ctx, rcvrB64CertsBytes, rcvsNum, b64OriginDataBytes, b64Pkcs7MsgBuf);
    return updateResult(ret).setPkcs7Msg(new String(b64Pkcs7MsgBuf.getValue()).replace("\0", ""));

  }

  /**
   * 对加密消息进行解密
   *
   * @param b64Pkcs7Envelop
   *          被加密且经过"base64"编码的"PKCS#7"消息
   * @return 解除加密的内容
   */
  public SmfApiResult decryptMessage(String b64Pkcs7Envelop) {
    ReturnByteArray b64OriginDataBuf = new ReturnByteArray();

    // 参数转换
    byte[] b64Pkcs7EnvelopBytes = StringUtils.stringToBytes(b64Pkcs7Envelop);

    int ret = smfApih.SMF_DecryptMessage(ctx, b64Pkcs7EnvelopBytes, b64OriginDataBuf);
    // The decrypted content is attached as raw bytes, not as text.
    return updateResult(ret).setOriginal(b64OriginDataBuf.getValue());

  }

  /**
   * 对二进制数据进行加密（二进制数据）
   *
   * @param oriData 原始数据（二进制数据）
   * @param cipherType 加密算法
   * @param exParam
   * @return 加密数据（二进制数据）
   */
  public SmfApiResult encryptDataBySessionKey(byte[] oriData, SymmetricAlgorithmType cipherType, byte[] exParam) {
    ReturnByteArray encData = new ReturnByteArray();

    // The algorithm is sent as its description string from getDesc, not as a numeric code.
    int ret = smfApih.SMF_EncryptDataBySessionKey(ctx, oriData, cipherType.getDesc(), exParam, encData);
    return updateResult(ret).setCipherText(encData.getValue());

  }

  /**
   * 对二进制数据进行解密（二进制数据）
   *
   * @param encData 密文数据
   * @param exParam 拓展参数
   * @return 解密后的原始数据
   */
  public SmfApiResult decryptDataBySessionKey(byte[] encData,byte[] exParam) {
    ReturnByteArray ori_data = new ReturnByteArray();

    int ret = smfApih.SMF_DecryptDataBySessionKey(ctx, encData, exParam, ori_data);
    // The decrypted bytes are stored through setCipherText, the same result field the encrypt
    // methods fill.
    return updateResult(ret).setCipherText(ori_data.getValue());

  }

  /**
   * 使用公钥加密
   *
   * @param PubKeyType 公钥类型
   * @param pubKey     公钥，Base64编码
   * @param oriData    原始数据
   * @param EncryptedDataType   加密数据格式
   * @return
   */
  public SmfApiResult encryptDataByPubkey(int PubKeyType,String pubKey, String oriData,int EncryptedDataType){
    ReturnByteArray b64OriginDataBuf = new ReturnByteArray();

    // No ctx is used; the key type and the output format are plain ints passed through.
    int ret = smfApih.SMF_EnCryptDataByPubKey(PubKeyType, pubKey, oriData,EncryptedDataType,b64OriginDataBuf);

    return updateResult(ret).setCipherText(b64OriginDataBuf.getValue());

  }

  /**
   * 使用私钥解密
   *
   * @param prikey            私钥，Base64编码
   * @param isRsa             true：传入的私钥为RSA密钥对的私钥
   *                          false：传入的私钥为SM2密钥对的私钥
   * @param encData           加密数据
   * @param EncryptDataType   加密数据格式
   * @return 解密结果
   */
  public SmfApiResult decryptDataByPrikey(String prikey,boolean isRsa,String encData,int EncryptDataType){
    ReturnByteArray b64DecData = new ReturnByteArray();

    // Decrypts with a caller-supplied private key, without ctx; the output is stored through
    // setCipherText.
    int ret = smfApih.SMF_DeCryptDataByPriKey(prikey, isRsa, encData,EncryptDataType,b64DecData);

    return updateResult(ret).setCipherText(b64DecData.getValue());
  }

  /**
   * 使用密钥标识和公钥加密消息
   *
   * @param b64OriginData 需要进行加密的原文，使用Base64进行编码
   * @param keyId         加密消息密钥物理ID
   * @param b64PubKey     第三方使用X509封装的公钥，使用Base64进行编码
   * @param pubKeyType    公钥算法类型
   * @param cipherName    加密算法
   * @return 加密后数据
   */
  public SmfApiResult encryptMessage(String b64OriginData,String keyId, String b64PubKey,PubkeyType pubKeyType,SymmetricAlgorithmType cipherName) {
    ReturnByteArray result = new ReturnByteArray();

    // Overload of encryptMessage that uses a key id and a public key; its text output is stripped
    // of NULs and stored as the PKCS#7 message.
    int ret = smfApih.SMF_EncryptMessageEx(ctx, b64OriginData, keyId, b64PubKey,pubKeyType.getCode(), cipherName.getDesc(), result);
    return updateResult(ret).setPkcs7Msg(new String(result.getValue()).replace("\0", ""));

  }

  /**
   * 解密数据。
   *
   * @param b64Pkcs7Envelop 要解密的加密数据，使用Base64进行编码
   * @param cipherName      解密算法，与加密时使用的算法必须一致
   * @return 返回解密后的原文
   */
  public SmfApiResult decryptMessage(String b64Pkcs7Envelop, SymmetricAlgorithmType cipherName) {
    ReturnByteArray oriData = new ReturnByteArray();
    ReturnByteArray businessData = new ReturnByteArray();

    // Two outputs come back: the original data and a second buffer.
    int ret = smfApih.SMF_DecryptMessageEx(ctx, b64Pkcs7Envelop, cipherName.getDesc() ,oriData,businessData);
    // The second buffer is attached through setReceiveMsg, next to the original.
    return updateResult(ret).setOriginal(oriData.getValue()).setReceiveMsg(businessData.getValue());

  }

  /**
   * 使用第三方公钥加密外部传入的SessionKey
   *
   * @param b64SessionKey       会话密钥（已base64编码）
   * @param b64PubKey           外部传入的公钥（X509封包，已base64编码）
   * @param pubkeyType          外部传入的公钥算法类型
   * @return                    加密后数据
   */
  public SmfApiResult encSessionKeyAndSign(String b64SessionKey, String b64PubKey, PubkeyType pubkeyType) {
    ReturnByteArray encData = new ReturnByteArray();

    // The encrypted output is attached as raw bytes.
    int ret = smfApih.SMF_EncSessionkeyAndSign(ctx, b64SessionKey, b64PubKey, pubkeyType.getCode(), encData);
    return updateResult(ret).setCipherText(encData.getValue());

  }

  /**
   * 解密SessionKey
   *
   * @param b64EncSessionKey SessionKey密文
   * @param b64PubKey 指定用来验签名的公钥
   * @param pubkeyType 指定公钥类型
   * @param mode 模式
   * @return 原文
   */
  public SmfApiResult decSessionKeyAndVerify(String b64EncSessionKey, String b64PubKey, PubkeyType pubkeyType, int mode) {
    ReturnByteArray result = new ReturnByteArray();

    // mode is passed as a plain int; the output is attached as raw bytes.
    int ret = smfApih.SMF_DecSessionkeyAndVerify(ctx, b64EncSessionKey, b64PubKey,pubkeyType.getCode(), mode, result);
    return updateResult(ret).setCipherText(result.getValue());

  }

  /**
   * 解密PKCS#7数字信封格式的SessionKey
   *
   * @param b64EncSessionKey    数字信封格式的SessionKey
   * @param cipherType          加密算法
   * @param mode                模式
   * @return                    SessionKey
   */
  public SmfApiResult decryptSessionKey(String b64EncSessionKey, CipherType cipherType, int mode) {
    ReturnByteArray result = new ReturnByteArray();

    // The cipher type is sent as its code here, unlike the methods that send getDesc.
    int ret = smfApih.SMF_DeryptSessionKey(ctx,  b64EncSessionKey, cipherType.getCode(), mode, result);
    return updateResult(ret).setCipherText(result.getValue());

  }

  /**
   * 通用密钥生成
   *
   * @param keyType 密钥算法
   * @param mode    模式
   * @return 生成的密钥
   */
  public SmfApiResult genSessionKey(SymAlgoType keyType,int mode) {
    ReturnByteArray result = new ReturnByteArray();

    // No ctx is used; key type code and mode are the only inputs.
    int ret = smfApih.SMF_GenSessionKey(keyType.getCode(), mode, result);
    // The key is decoded with the default charset, stripped of NUL characters and encoded back
    // with the default charset. Any zero byte inside the generated output is removed by this step.
    return updateResult(ret).setCipherText(new String(result.getValue()).replace("\0", "").getBytes());

  }

  /**
   * 离线生成密钥对
   *
   * @param keyAlgoType      密钥类型
   * @param rsaBitLength     模长
   * @param password         密钥保护口令，非空时使用AES128_CBC保护私钥
   * @return publicKey       公钥
   *         privateKey      私钥
   */
  public SmfApiResult genKeyPair(KeyAlgoType keyAlgoType,int rsaBitLength,byte[] password) {
    ReturnByteArray pubKey = new ReturnByteArray();
    ReturnByteArray priKey = new ReturnByteArray();
    byte[] cipherName = null;
    // A cipher name is set only for a non-null, non-empty password. Null or a zero-length array
    // leaves cipherName null, and the password is still passed as given.
    if (password != null && password.length > 0 ) {
      cipherName = "AES128_CBC".getBytes();
    }
    // rsaBitLength is passed for every key type; the public and private keys come back in separate
    // holders.
    int ret = smfApih.SMF_GenKeyPair(keyAlgoType.getCode(), rsaBitLength,cipherName,password,pubKey,priKey);
    return updateResult(ret).setPublicKey(pubKey.getValue()).setPrivateKey(priKey.getValue());

  }

  /**
   * 校验证书
   *
   * @param chainType 证书链类型
   * @param certChainFilePath 证书链证书文件
   * @param userCert 终端用户证书
   * @param verifyCertType  校验证书类型
   * @param flag 校验选项
   * @return 0x00000000 成功
   */
  public SmfApiResult verifyCert(CertChainType chainType, byte[] certChainFilePath,byte[] userCert,CertChainVerifyCertType verifyCertType,int flag) {
    // No ctx is used; the chain path and user certificate go as raw bytes, and flag is a plain
    // int.
    int ret = smfApih.SMF_VerifyCert(chainType.getCode(), certChainFilePath, userCert,verifyCertType.getCode(),flag);
    return updateResult(ret);
  }

  /**
   * 公钥格式转换
   *
   * @param inPubKeyType  输入公钥类型
   * @param pubKey 公钥
   * @param outPubKeyType 输出公钥类型
   * @return 0x00000000 成功
   */
  public SmfApiResult publicKeyConvert(PubkeyType inPubKeyType, byte[] pubKey, PubkeyType outPubKeyType) {
    ReturnByteArray publicKey = new ReturnByteArray();

    // Input and output formats are sent as codes; the converted key is attached with setPublicKey.
    int ret = smfApih.SMF_PublicKeyConvert(inPubKeyType.getCode(),pubKey,outPubKeyType.getCode(),publicKey);
    return updateResult(ret).setPublicKey(publicKey.getValue());
  }

  /**
   * 私钥格式转换
   *
   * @param keyAlgoType 密钥类型
   * @param password 口令密码
   * @param inputData 输入数据
   * @return
   */
  public SmfApiResult privateKeyConvert(KeyAlgoType keyAlgoType, byte[] password, byte[] inputData) {
    ReturnByteArray privateKey = new ReturnByteArray();

    // The password and input are passed as raw bytes; the converted key is attached with
    // setPrivateKey.
    int ret = smfApih.SMF_PrivateKeyConvert(keyAlgoType.getCode(),password,inputData,privateKey);
    return updateResult(ret).setPrivateKey(privateKey.getValue());
  }

  /**
   * 分组密钥计算
   *
   * @param mode 模式
   * @param cipherName
   * @param keyId
   * @param iv
   * @param in
   * @return
   */
  public SmfApiResult cipherByKeyId(int mode,SymmetricAlgorithmType cipherName,String keyId, byte[] iv, byte[] in) {
    ReturnByteArray result = new ReturnByteArray();
    // Uses ctx together with a key id, so the key is named, not supplied; the output goes through
    // setCipherText.
    int ret = smfApih.SMF_CipherByKeyID(ctx, mode,cipherName.getDesc(),keyId, iv, in,result);
    return updateResult(ret).setCipherText(result.getValue());
  }

  /**
   * 验签
   *
   * @param b64PublicKey 签名公钥
   * @param pubkeyType 公钥算法类型
   * @param digestAlgType 签名摘要算法
   * @param b64OriginData 签名原文
   * @param b64SignedData 签名数据
   * @return 0x00000000 成功
   */
  public SmfApiResult verifyData(String b64PublicKey, PubkeyType pubkeyType, DigestType digestAlgType, String b64OriginData, String b64SignedData) {
    // Passes null for the context, so this overload depends only on the supplied public key.
    int ret = smfApih.SMF_VerifyData_ex(null,b64PublicKey,pubkeyType.getCode(),digestAlgType.getCode(),b64OriginData, b64SignedData);
    return updateResult(ret);

  }

  /**
   * ECC解密数据
   *
   * @param b64EncData 加密数据
   * @param encryptDataType 加密类型
   * @return 原始数据
   */
  public SmfApiResult eccDecryptData(String b64EncData, int encryptDataType) {
    ReturnByteArray b64OriginDataBuf = new ReturnByteArray();
    // The output is attached as raw bytes through setOriginal.
    int ret = smfApih.SMF_EccDeCryptData(ctx ,b64EncData,encryptDataType,b64OriginDataBuf);
    return updateResult(ret).setOriginal(b64OriginDataBuf.getValue());

  }

  /**
   * Role and Heft are sent as the role's code and a plain int. Two outputs come back: a context
   * and the session heft data.
   */
  public SmfApiResult cipher2GetHeft(SctRole Role, int Heft) {
    SmfApiResult result = new SmfApiResult();

    ReturnByteArray pData = new ReturnByteArray();
    ReturnByteArray cctx = new ReturnByteArray();

    int nRet = smfApih.SMF_Cipher2GetHeft(Role.getCode(),Heft,pData,cctx);
    // Both outputs are attached only on return code 0, so a failed call leaves cctx and
    // session_heft unset.
    if (nRet == 0) {
      result.setCctx(cctx.getValue());
      result.setSession_heft(pData.getValue());
    }

    // Uses the result-first overload so the fields set above are kept.
    return updateResult(result, nRet);
  }

  /**
   * 协商密钥
   */
  public SmfApiResult cipher2GenKey(byte[] Cctx, byte[] pData) {
    // Takes the context returned by cipher2GetHeft along with the peer data; only the code is
    // returned.
    int n_ret = smfApih.SMF_Cipher2GenKey(Cctx,pData);
    return updateResult(n_ret);
  }

  public SmfApiResult cipher2(byte[] Cctx, SymmetricAlgorithmType pName, byte[] pIv, byte[] pIn, int Mode) {
    ReturnByteArray pOut = new ReturnByteArray();

    // Mode is the last native argument here, after the output holder, unlike cipher, where the
    // output also comes before mode.
    int n_ret = smfApih.SMF_Cipher2(Cctx,pName.getDesc(),pIv,pIn,pOut,Mode);
    return updateResult(n_ret).setCipherText(pOut.getValue());
  }

  public SmfApiResult cipher(SymmetricAlgorithmType algorithmType, byte[] key, byte[] iv, byte[] origin, boolean encryptFlag){
    ReturnByteArray cipherTextBuff = new ReturnByteArray();
    // 参数转换
    byte[] algorithmTypeBytes = StringUtils.stringToBytes(algorithmType.getDesc());

    // encryptFlag becomes 1 for encryption and 0 for decryption.
    int mode = encryptFlag?1:0;
    // Passes null as the first argument, so this one-shot cipher does not use ctx.
    int ret = smfApih.SMF_Cipher(null, algorithmTypeBytes, key, iv,origin,cipherTextBuff,mode);
    return updateResult(ret).setCipherText(cipherTextBuff.getValue());

  }

  public SmfApiResult cipherInit(SymmetricAlgorithmType algorithmType, byte[] key, byte[] iv, boolean encryptFlag){
    ReturnByteArray cctx = new ReturnByteArray();
    // 参数转换
    byte[] algorithmTypeBytes = StringUtils.stringToBytes(algorithmType.getDesc());

    int mode = encryptFlag?1:0;
    // Returns a new cipher context in the result. The caller passes it to cipherUpdate, then
    // cipherFinal or one of the Ext finals, and finally cipherFree.
    int ret = smfApih.SMF_CipherInit(null, algorithmTypeBytes, key, iv,mode,cctx);
    return updateResult(ret).setCctx(cctx.getValue());
  }

  public SmfApiResult cipherUpdate(byte[] cctx, byte[] origin){
    ReturnByteArray out = new ReturnByteArray();
    // Each call returns only the output for the input given; the running state stays in the cctx
    // handle.
    int ret = smfApih.SMF_CipherUpdate(cctx,origin,out);
    return updateResult(ret).setCipherText(out.getValue());
  }

  public SmfApiResult cipherUpdate(byte[] cctx, byte[] origin, byte[] Aad){
    ReturnByteArray out = new ReturnByteArray();
    // The overload with Aad uses the Ext native call, which also takes additional data.
    int ret = smfApih.SMF_CipherUpdateExt(cctx,origin,Aad,out);
    return updateResult(ret).setCipherText(out.getValue());
  }

  public SmfApiResult cipherFinal(byte[] cctx){
    ReturnByteArray cipherText = new ReturnByteArray();
    // Completes the operation on cctx and returns the final output block.
    int ret = smfApih.SMF_CipherFinal(cctx,cipherText);
    return updateResult(ret).setCipherText(cipherText.getValue());
  }
  public SmfApiResult cipherFinalExtEnc(byte[] cctx){
    ReturnByteArray out = new ReturnByteArray();
    ReturnByteArray out_flag = new ReturnByteArray();
    // Besides the output, returns a verify flag that is stored with setCipherVerifyFlag.
    int ret = smfApih.SMF_CipherFinalExtEnc(cctx,out,out_flag);
    return updateResult(ret).setCipherText(out.getValue()).setCipherVerifyFlag(out_flag.getValue());
  }
  public SmfApiResult cipherFinalExtDec(byte[] cctx, byte[] verify_flag){
    ReturnByteArray out = new ReturnByteArray();
    // Takes a verify flag as input and returns the final output.
    int ret = smfApih.SMF_CipherFinalExtDec(cctx,verify_flag,out);
    return updateResult(ret).setCipherText(out.getValue());
  }

  public SmfApiResult cipherFree(byte[] cctx){
    // Releases the handle on the native side; the result carries only the code.
    int ret = smfApih.SMF_CipherFree(cctx);
    return updateResult(ret);
  }
  public SmfApiResult digest(DigestType digestType, byte[] origin){
    ReturnByteArray digestText = new ReturnByteArray();
    // One-shot digest that passes a null context.
    int ret = smfApih.SMF_Digest(null,digestType.getCode(),origin,digestText);
    return updateResult(ret).setDigestText(digestText.getValue());
  }
  public SmfApiResult digestInit(DigestType digestType){
    ReturnByteArray dctx = new ReturnByteArray();
    // Returns a digest context for digestUpdate and digestFinal.
    int ret = smfApih.SMF_DigestInit(null,digestType.getCode(),dctx);
    return updateResult(ret).setDctx(dctx.getValue());
  }
  public SmfApiResult digestUpdate(byte[] dctx, String origin){
    // 参数转换
    byte[] originBytes = StringUtils.stringToBytes(origin);
    int ret = smfApih.SMF_DigestUpdate(dctx,originBytes);
    return updateResult(ret);
  }
  public SmfApiResult digestFinal(byte[] dctx){
    ReturnByteArray digestText = new ReturnByteArray();
    // The digest value is attached as raw bytes.
    int ret = smfApih.SMF_DigestFinal(dctx,digestText);
    return updateResult(ret).setDigestText(digestText.getValue());
  }

  public SmfApiResult sslNew(){
    ReturnByteArray sctx = new ReturnByteArray();
    // Creates an SSL context from ctx; the returned sctx is the handle every later ssl method
    // takes.
    int ret = smfApih.SMF_SSLNew(ctx, sctx);
    return updateResult(ret).setSctx(sctx.getValue());
  }

  public SmfApiResult sslNewEx(boolean useCertFlag){
    ReturnByteArray sctx = new ReturnByteArray();
    // The flag is sent as 1 or 0.
    int useCert = useCertFlag ? 1 : 0;
    int ret = smfApih.SMF_SSLNew_Ex(ctx, useCert,sctx);
    return updateResult(ret).setSctx(sctx.getValue());
  }

  public SmfApiResult sslConnect(byte[] sctx, String serverAddr, int serverPort, int timeout){
    // 参数转换
    byte[] serverAddrBytes = StringUtils.stringToBytes(serverAddr);

    // The address string is converted to bytes; port and timeout are passed as ints.
    int ret = smfApih.SMF_SSLConnect(sctx,serverAddrBytes,serverPort,timeout);
    return updateResult(ret);
  }

  public SmfApiResult sslConnectSynSocket(byte[] sctx, int socket){
    // Attaches the SSL context to a socket given as an int descriptor.
    int ret = smfApih.SMF_SSLConnectSynSocket(sctx,socket);
    return updateResult(ret);
  }
  public SmfApiResult sslConnectAsynSocket(byte[] sctx, int socket){
    // Same as the synchronous variant but through the asynchronous native call.
    int ret = smfApih.SMF_SSLConnectAsynSocket(sctx,socket);
    return updateResult(ret);
  }
  public SmfApiResult sslGetClientAddress(byte[] sctx){
    ReturnByteArray address = new ReturnByteArray();
    // The address is attached as raw bytes.
    int ret = smfApih.SMF_SSLGetClientAddress(sctx,address);
    return updateResult(ret).setAddress(address.getValue());
  }
  public SmfApiResult sslSend(byte[] sctx, byte[] sendMsg){
    ReturnInt sendLength = new ReturnInt();
    // The number of bytes sent arrives through a ReturnInt holder.
    int ret = smfApih.SMF_SSLSendEx(sctx, sendMsg,sendLength);
    return updateResult(ret).setSendLength(sendLength.getValue());
  }
  public SmfApiResult sslRecv(byte[] sctx){
    ReturnByteArray receiveMsg = new ReturnByteArray();
    // The received data is attached as raw bytes through setReceiveMsg.
    int ret = smfApih.SMF_SSLRecv(sctx,receiveMsg);
    return updateResult(ret).setReceiveMsg(receiveMsg.getValue());
  }
  public SmfApiResult sslShutdown(byte[] sctx){
    // Shuts down the connection; sslFree releases the handle.
    int ret = smfApih.SMF_SSLShutdown(sctx);
    return updateResult(ret);
  }
  public SmfApiResult sslFree(byte[] sctx){
    int ret = smfApih.SMF_SSLFree(sctx);
    return updateResult(ret);
  }
  public SmfApiResult sslSetSocket(byte[] sctx, int socket){
    int ret = smfApih.SMF_SSLSetSocket(sctx,socket);
    return updateResult(ret);
  }
  public SmfApiResult sslGetSocket(byte[] sctx){
    ReturnInt returnInt = new ReturnInt();
    // The socket value arrives through a ReturnInt holder.
    int ret = smfApih.SMF_SSLGetSoket(sctx,returnInt);
    return updateResult(ret).setSocket(returnInt.getValue());
  }
  public SmfApiResult sslPending(byte[] sctx){
    // The return value is a count when it is not negative.
    int ret = smfApih.SMF_SSLPending(sctx);
    SmfApiResult smfApiResult = new SmfApiResult();
    // Only a negative value goes through updateResult. A value of 3, for example, becomes the code
    // with no message lookup, while -1 gets messages filled in first.
    if (ret < 0 ) { updateResult(ret,smfApiResult); }
    // The raw return value is stored as the code in both cases.
    return smfApiResult.setCode(ret);
  }
  public SmfApiResult getSdkVersion(){
    ReturnByteArray sdkVersion = new ReturnByteArray();
    int ret = smfApih.SMF_GetSdkVersion(sdkVersion);
    // The version text is decoded and stripped of NUL characters.
    return updateResult(ret).setSdkVersion(new String(sdkVersion.getValue()).replace("\0",""));
  }

  /**
   * 根据返回码生成结果，失败时附带错误信息和详细错误信息
   */
  public SmfApiResult updateResult(int code){
    // Starts from a fresh result for methods that have no extra fields.
    return updateResult(new SmfApiResult(), code);
  }

  /**
   * Argument-order variant that forwards to the result-first overload.
   */
  public SmfApiResult updateResult(int code,SmfApiResult result){
    return updateResult(result, code);
  }

  public SmfApiResult updateResult(SmfApiResult result,int code){

    // The code is set before isSuccess is checked, since that check reads the result.
    result.setCode(code);
    // On success both message fields are set to empty strings, which also clears any text an
    // earlier step left in a reused result.
    if (result.isSuccess()) {
      result.setMessage("");
      result.setDetailMessage("");
    } else {
      ReturnByteArray returnByte = new ReturnByteArray();

      // Error text is looked up with the current ctx. That ctx may be null before initialization
      // or after a successful unInitialize.
      smfApih.SMF_ErrString(ctx, code, returnByte);
      result.setMessage(new String(returnByte.getValue()).replace("\0",""));

      ReturnByteArray detail = new ReturnByteArray();
      // A second lookup adds the detail text, again decoded and stripped of NUL characters.
      smfApih.SMF_GetLastDetailError(ctx, code, detail);
      result.setDetailMessage(new String(detail.getValue()).replace("\0",""));
    }
    return result;

  }

  /**
   * 加密协议测试，使用指定参数发起协议测试。
   *
   * @param server 域名或IP地址
   * @param port 端口
   * @param timeout 超时时间
   * @param dataLen 传输数据长度
   * @param use_gm_protocol TRUE加密协议，FALSE=非加密协议
   *
   * @return 0：成功
   */
  public SmfApiResult sslConnectTest(String server, int port, int timeout, int dataLen, boolean use_gm_protocol){
    // The server, port, timeout, length and protocol flag are passed as given.
    int ret = smfApih.SMF_SSLConnectTest(server, port, timeout, dataLen, use_gm_protocol);
    return updateResult(ret);
  }

  /**
   *  注册用户
   *
   * @param url 接口地址
   * @param uid 用户账号
   * @param pwd 用户密码
   * @param phone 手机号
   * @param user_type 用户类型
   *
   * @return 0：成功
   *
   */
  public SmfApiResult registerUser(String url, String uid, String pwd, String phone, String user_type){
    // All five values go as Java strings; no ctx is used.
    int ret = smfApih.SMF_RegisterUser(url, uid, pwd, phone, user_type);
    return updateResult(ret);
  }

  /**
   * 获取指定长度随机数
   *
   * @param length 随机数长度
   * @return 随机数
   */
  public SmfApiResult genRandom(int length){

    ReturnByteArray returnByte = new ReturnByteArray();

    // length is passed unchanged; the random bytes are attached as raw bytes.
    int ret = smfApih.SMF_GenRandom(length,returnByte);
    return updateResult(ret).setRandom(returnByte.getValue());
  }

  /**
   * 通信速率测试
   *
   * @param server 测试服务器地址
   * @param port 端口号
   * @param timeout 超时时间
   * @param dataLen 发送数据长度
   * @param testFlag 测试选项
   *
   * @return 消耗时间和速率
   *
   */
  public SmfApiResult sslSpeedTest(String server, int port, int timeout, int dataLen, SpeedTestFlag testFlag){

    ReturnDouble spendTimes = new ReturnDouble();
    ReturnDouble speed = new ReturnDouble();

    // Elapsed time and speed arrive in two ReturnDouble holders and are attached whatever the
    // code.
    int ret = smfApih.SMF_SSLSpeedTest(server, port, timeout, dataLen, testFlag.getCode(), spendTimes,speed);
    return updateResult(ret).setSpendTimes(spendTimes.getValue()).setSpeed(speed.getValue());

  }

  /**
   * 清除个人令牌
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult clearAuthToken(){

    // Uses ctx; only the code comes back.
    int ret = smfApih.SMF_ClearAuthToken(ctx);
    return updateResult(ret);

  }

  /**
   * 获取额外认证数据
   *
   * @return 额外认证数据
   */
  public SmfApiResult getExtraAuthData(){

    ReturnByteArray returnByte = new ReturnByteArray();

    int ret = smfApih.SMF_GetExtraAuthData(ctx, returnByte);
    // The text output is stored through setData after NUL removal.
    return updateResult(ret).setData(new String(returnByte.getValue()).replace("\0",""));

  }

  /**
   * 清除SDK本地数据
   *
   * @return 0x00000000 成功
   */
  public SmfApiResult resetAllData(){

    // No ctx is passed, unlike resetAll.
    int ret = smfApih.SMF_ResetAllData();
    return updateResult(ret);

  }

  /**
   * 以P10请求格式生成证书请求
   *
   * @return 证书请求P10
   */
  public SmfApiResult GenPKCS10Req(String b64Pubkey,String b64PriKey, boolean isRSA, String certDN, String certDNSplit){

    ReturnByteArray returnByte = new ReturnByteArray();
    // Uses String.getBytes with the platform default charset instead of StringUtils, so all four
    // strings must be non-null.
    byte[] b64PubkeyBytes = b64Pubkey.getBytes();
    byte[] b64PriKeyBytes = b64PriKey.getBytes();
    byte[] certDNBytes = certDN.getBytes();
    byte[] certDNSplitBytes = certDNSplit.getBytes();

    // isRSA tells the native call which key type the pair is; the request is attached as raw
    // bytes.
    int ret = smfApih.SMF_GenCertReq(b64PubkeyBytes,b64PriKeyBytes,isRSA, certDNBytes,certDNSplitBytes, returnByte);
    return updateResult(ret).setCertRequest(returnByte.getValue());

  }

  /**
   * 对消息进行加密，同时对原文进行签名
   *
   * @param rcvrB64Certs   接收方证书
   * @param b64OriginData 需要加密的原文
   *
   * @return 加密好的"PKCS#7"消息。（"Base64"编码）
   */
  public SmfApiResult encryptMessageAndSign(String[] rcvrB64Certs,String b64OriginData){

    ReturnByteArray returnByte = new ReturnByteArray();
    byte[][] certs = null;
    int certNum = 0;
    // A null or empty array both leave certs null and certNum 0. Each element must be non-null,
    // because getBytes is called on it.
    if (rcvrB64Certs != null && rcvrB64Certs.length > 0) {
      certs = new byte[rcvrB64Certs.length][];
      for (int i = 0; i < rcvrB64Certs.length; i++) {
        certs[i] = rcvrB64Certs[i].getBytes(StandardCharsets.UTF_8);
      }
      certNum = rcvrB64Certs.length;
    }
    int ret = smfApih.SMF_EncryptMessageAndSign(ctx, certs, certNum, b64OriginData == null ? null : b64OriginData.getBytes(StandardCharsets.UTF_8), returnByte);
    // Like the other text results in this class, the string is decoded with the platform default
    // charset and every NUL is removed.
    return updateResult(ret).setData(new String(returnByte.getValue()).replace("\0",""));

  }

  /**
   * 对加密消息进行解密，同时验签
   *
   * @param b64Pkcs7Msg 要解密的数字信封，使用Base64进行编码
   *
   * @return 验签通过的原文
   */
  public SmfApiResult SMF_DecryptMessageAndVerify(String b64Pkcs7Msg){

    ReturnByteArray returnByte = new ReturnByteArray();

    // The message is encoded as UTF-8 and must be non-null; the verified original is attached as
    // raw bytes.
    int ret = smfApih.SMF_DecryptMessageAndVerify(ctx, b64Pkcs7Msg.getBytes(StandardCharsets.UTF_8), returnByte);
    return updateResult(ret).setOriginal(returnByte.getValue());

  }

}
