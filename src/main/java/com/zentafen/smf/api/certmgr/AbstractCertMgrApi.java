/*
 * Wraps a lower-level smfApi object for certificate management, PIN handling, signing, encryption
 * and SSL tests, turning each SmfApiResult into a CertMgrResponse. Subclasses supply the
 * job-specific steps (client setup, enroll, delay, revoke, unlock, alias update, endpoint query),
 * and certMgr picks one of them by CertOption. initSmf has to run before the other calls: it
 * stores the user config, configures smfApi and calls initClient. After a call that changes state,
 * certState re-reads the local certificate status, and syncResponse copies code, status and
 * context into the shared response field that getResponse returns. Several crypto methods replace
 * that shared field with their own new response.
 */
package com.zentafen.smf.api.certmgr;

import com.zentafen.smf.api.AbstractSmfApi;
import com.zentafen.smf.api.SmfApi;
import com.zentafen.smf.constant.CertOption;
import com.zentafen.smf.constant.CertStatus;
import com.zentafen.smf.constant.CertType;
import com.zentafen.smf.constant.CipherType;
import com.zentafen.smf.constant.DigestType;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.constant.LocalOnly;
import com.zentafen.smf.constant.MacType;
import com.zentafen.smf.constant.ProxyProtocolType;
import com.zentafen.smf.constant.PubkeyType;
import com.zentafen.smf.constant.SignDataItem;
import com.zentafen.smf.constant.SignFlag;
import com.zentafen.smf.constant.SpeedTestFlag;
import com.zentafen.smf.constant.SymmetricAlgorithmType;
import com.zentafen.smf.constant.UserInfo;
import com.zentafen.smf.constant.UserOption;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.config.cert.CertMgrConfig;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.BaseResponse;
import com.zentafen.smf.model.response.cert.CertMgrResponse;

public abstract class AbstractCertMgrApi extends AbstractSmfApi<CertMgrResponse> {

    /**
     * Long-lived response returned by getResponse. syncResponse copies only code, certStatus and
     * ctx into it. The three-argument signData, the key-based encryptMessage and decryptMessage,
     * the session-key methods and cipherByKeyId each assign a new object here. mac writes into
     * whatever object is current, without creating a new one.
     */
    protected CertMgrResponse response;

    /**
     * Stays null until initSmf stores the caller's config. RegisteUser reads the certificate
     * server URL from it, so initSmf must have run before that call.
     */
    protected UserConfig userConfig;

    /**
     * Runs at the start of every certMgr call, before the option is read from cfg.
     */
    protected abstract BaseResponse prepareJob(CertMgrConfig cfg);

    /**
     * Reports its outcome by writing into the response passed in. initSmf checks that response's
     * isSuccessful, not the returned value.
     */
    protected abstract BaseResponse initClient(UserConfig user_cfg, CertMgrResponse response);

    /**
     * Like the other hooks below, this is called by certMgr for one CertOption. It reports through
     * the response argument, which certMgr checks before it refreshes status and syncs.
     */
    protected abstract BaseResponse certEnroll(CertMgrConfig cfg, CertMgrResponse response);

    protected abstract BaseResponse certDelay(CertMgrConfig cfg, CertMgrResponse response);

    protected abstract BaseResponse certRevoke(CertMgrConfig cfg, CertMgrResponse response);

    /**
     * Also serves as the fallback for CERTMGR_CERT_REVOKE when PIN verification returns
     * ERROR_APP_NEED_RESET. In that case certMgr first puts the id from getCid into cfg.
     */
    protected abstract BaseResponse certRevokeByCid(CertMgrConfig cfg, CertMgrResponse response);

    protected abstract BaseResponse certRevokeByCids(CertMgrConfig cfg, CertMgrResponse response);

    protected abstract BaseResponse certUpdateAlias(CertMgrConfig cfg, CertMgrResponse response);

    protected abstract BaseResponse certQueryAllEndpoint(CertMgrConfig cfg, CertMgrResponse response);

    protected abstract BaseResponse certUnlock(CertMgrConfig cfg, CertMgrResponse response);

    /**
     * The default leaves the response untouched, so CERTMGR_CERT_FASTAUTH does nothing unless a
     * subclass overrides this hook.
     */
    protected BaseResponse fastAuth(CertMgrConfig cfg,CertMgrResponse response){ return response; }

    /**
     * The shared response exists from construction, so getResponse never returns null. userConfig
     * stays empty until initSmf.
     */
    public AbstractCertMgrApi() {
        this.response = new CertMgrResponse();
        this.userConfig = null;
    }

    public CertMgrResponse getResponse() {return response;}

    /**
     * The order of steps matters. The config is stored and pushed into smfApi before initClient,
     * which may rely on it. The status is read only after initClient succeeds. On failure the
     * method returns early without syncResponse, so the shared response keeps the previous call's
     * code.
     */
    public BaseResponse initSmf(UserConfig user_cfg) {

        CertMgrResponse resp = new CertMgrResponse();
        this.userConfig = user_cfg;
        this.smfApi.initConfig(user_cfg);
        this.initClient(user_cfg, resp);
        if (!resp.isSuccessful()) return resp;
        this.certState(resp);
        this.syncResponse(resp);
        return resp;
    }

    /**
     * Each call builds a new response and routes it to one hook by cfg's CertOption. Only a
     * successful outcome is followed by a local status refresh and a sync into the shared
     * response.
     */
    public CertMgrResponse certMgr(CertMgrConfig cfg) {

        CertMgrResponse resp = new CertMgrResponse();
        this.prepareJob(cfg);
        CertOption op = cfg.getCertOption();
        if (op == CertOption.CERTMGR_CERT_ENROLL) {
            certEnroll(cfg, resp);
        } else if (op == CertOption.CERTMGR_CERT_DELAY) {
            // Extending a certificate needs the PIN first. A wrong PIN returns at once, and the
            // status may already be marked CERT_ST_LOCKED when no retries remain.
            this.verifyPin(cfg.getPin(), resp);
            if (!resp.isSuccessful()) return resp;
            certDelay(cfg, resp);
        } else if (op == CertOption.CERTMGR_CERT_REVOKE) {
            // The resp variable is replaced here by the public verifyPin's response, which has
            // already been synced into the shared field. certRevoke then writes onto that same
            // object.
            resp = this.verifyPin(cfg.getPin());
            if (resp.isSuccessful()) {
                certRevoke(cfg, resp);
            } else if (resp.getCode() == ErrorCode.ERROR_APP_NEED_RESET.getCode()) {
                // getCid is declared to return BaseResponse, but it builds a CertMgrResponse, so
                // this cast holds.
                CertMgrResponse res = (CertMgrResponse) this.getCid();
                if (!res.isSuccessful()) return res;
                cfg.setCertId(res.getCertCid());
                certRevokeByCid(cfg, resp);
            } else {
                return resp;
            }
        } else if (op == CertOption.CERTMGR_CERT_REVOKE_BY_CID) {
            certRevokeByCid(cfg, resp);
        } else if (op == CertOption.CERTMGR_CERT_REVOKE_BY_CIDS) {
            certRevokeByCids(cfg, resp);
        } else if (op == CertOption.CERTMGR_CERT_UNLOCK) {
            certUnlock(cfg, resp);
        } else if (op == CertOption.CERTMGR_QUERY_CERT_ALLENDPOINT) {
            certQueryAllEndpoint(cfg, resp);
        } else if (op == CertOption.CERTMGR_QUERY_CERT_ALLLOCAL) {
            certQueryAllLocal(cfg, resp);
        }else if (op == CertOption.CERTMGR_UPDATE_CERTALIAS_BY_CID) {
            certUpdateAlias(cfg, resp);
        }else if (op == CertOption.CERTMGR_CERT_FASTAUTH) {
            fastAuth(cfg, resp);
        }else {
            // An option with no branch, including null, ends here with ERR_WRONG_CERT_OPTION and
            // then returns at the success check below.
            resp.setCode(ErrorCode.ERR_WRONG_CERT_OPTION.getCode());
            resp.setMsg(ErrorCode.ERR_WRONG_CERT_OPTION.getMessage());
        }
        // A failed operation returns without a status refresh or sync, so getResponse still shows
        // the earlier outcome.
        if (!resp.isSuccessful()) return resp;
        this.certState(resp);
        this.syncResponse(resp);
        return resp;
    }

    /**
     * Forwards the option straight to smfApi. It neither refreshes the status nor syncs the shared
     * response.
     */
    public CertMgrResponse setOption(UserOption option, Object value) {
        CertMgrResponse resp = new CertMgrResponse();
        SmfApiResult result = smfApi.setOption(option, value);
        return updateResponse(result, resp);
    }

    public CertMgrResponse getInfo(UserInfo info) {
        CertMgrResponse resp = new CertMgrResponse();
        SmfApiResult result = smfApi.getInfo(info);
        return updateResponse(result, resp);
    }

    /**
     * Always queries LOCAL state. It records the status both on this object and on the response
     * given. It does not sync; each caller calls syncResponse itself.
     */
    protected void certState(CertMgrResponse response) {
        SmfApiResult result = smfApi.certState(LocalOnly.LOCAL);
        this.setCertStatus(result.getCertStatus());
        /* region 设置证书状态 */
        updateResponse(result, response).setCertStatus(result.getCertStatus());
        /* endregion */
    }

    /**
     * The public counterpart of certState. It works on a new response and syncs it into the shared
     * field.
     */
    public CertMgrResponse certLocalState() {
        CertMgrResponse resp = new CertMgrResponse();
        SmfApiResult result = smfApi.certState(LocalOnly.LOCAL);
        this.setCertStatus(result.getCertStatus());
        /* region 设置证书状态 */
        updateResponse(result, resp).setCertStatus(result.getCertStatus());
        /* endregion */
        this.syncResponse(resp);
        return resp;
    }

    public CertMgrResponse certServerCert() {
        CertMgrResponse resp = new CertMgrResponse();
        // Same as certLocalState, but asks for the SERVER-side state, and that status then
        // replaces the locally stored one.
        SmfApiResult result = smfApi.certState(LocalOnly.SERVER);
        this.setCertStatus(result.getCertStatus());
        /* region 设置证书状态 */
        updateResponse(result, resp).setCertStatus(result.getCertStatus());
        /* endregion */
        this.syncResponse(resp);
        return resp;
    }

    /**
     * Public entry point: verifies the PIN on a new response and syncs the result. certMgr's
     * revoke branch relies on this sync.
     */
    public CertMgrResponse verifyPin(String pin) {
        CertMgrResponse resp = new CertMgrResponse();
        this.verifyPin(pin, resp);
        this.syncResponse(resp);
        return resp;
    }

    /**
     * On success the certificate status is refreshed. On failure the remaining retry count decides
     * whether the status becomes locked.
     */
    protected void verifyPin(String pin, CertMgrResponse response) {
        SmfApiResult res = smfApi.verifyPin(pin);
        updateResponse(res, response).setRetryCount(res.getRetryCount());
        if (response.isSuccessful()) {
            this.certState(response);
        } else if (res.getRetryCount() <= 0) {
            response.setCertStatus(CertStatus.CERT_ST_LOCKED);
            this.setCertStatus(CertStatus.CERT_ST_LOCKED);
        }
    }

    /**
     * 导出证书
     *
     * 导出成功后会设置 CertMgrResponse 的 signCert 或 encCert
     *
     * @param type  CertType.SIGN  CertType.ENC
     * @return      BaseResponse   用来封装base64格式的证书
     */
    public BaseResponse exportCertificate(CertType type) {
        // Only a successful result fills a certificate field, and any type other than
        // CertType.SIGN goes into encCert.
        SmfApiResult res = smfApi.exportCertificate(type);
        // 填充错误信息
        CertMgrResponse resp = this.updateResponse(res, new CertMgrResponse());
        // 处理所需数据
        if(resp.isSuccessful()){
            if (type.equals(CertType.SIGN))
                resp.setSignCert(res.getB64Cert());
            else
                resp.setEncCert(res.getB64Cert());
        }

        return resp;
    }

    /**
     * Same routing as exportCertificate: SIGN goes to signPubkey, every other type to encPubkey,
     * in base64 form.
     */
    public BaseResponse exportPublicKey(CertType type, PubkeyType pubkeyType) {
        SmfApiResult res = smfApi.exportPublicKey(type, pubkeyType);
        // 填充错误信息
        CertMgrResponse resp = this.updateResponse(res, new CertMgrResponse());
        // 处理所需数据
        if(resp.isSuccessful()){
            if (type.equals(CertType.SIGN))
                resp.setSignPubkey(res.getB64PublicKey());
            else
                resp.setEncPubkey(res.getB64PublicKey());
        }

        return resp;
    }

    /**
     * Public form of the query: builds its own response and does not sync it. certMgr uses the
     * protected overload below, which writes into the caller's response.
     */
    public BaseResponse certQueryAllLocal(CertMgrConfig cfg){
        CertMgrResponse resp = new CertMgrResponse();
        String certDir = cfg.getCertDir();
        String devDfk = cfg.getDevDfk();
        SmfApiResult res = smfApi.certQueryAllLocal(certDir, devDfk);


        return updateResponse(res, resp).setCertList(res.getCertList());
    }

    /**
     * Reads the certificate directory and devDfk from cfg, and stores the returned list on the
     * shared certMgr response so the status refresh follows on it.
     */
    protected BaseResponse certQueryAllLocal(CertMgrConfig cfg, CertMgrResponse response) {
        String certDir = cfg.getCertDir();
        String devDfk = cfg.getDevDfk();
        SmfApiResult res = smfApi.certQueryAllLocal(certDir, devDfk);


        return updateResponse(res, response).setCertList(res.getCertList());
    }

    public BaseResponse changePin(String oldPin, String newPin) {
        CertMgrResponse resp = new CertMgrResponse();
        SmfApiResult res = smfApi.changePin(oldPin,newPin);

        // The retry-count handling matches verifyPin: success refreshes the status, and a count of
        // 0 or less marks the certificate locked.
        updateResponse(res, resp).setRetryCount(res.getRetryCount());
        if (resp.isSuccessful()) {
            // certState writes its own status-query result into resp. The change-pin result is
            // therefore applied again below, so it is the last one written.
            this.certState(resp);
        } else if (res.getRetryCount() <= 0) {
            resp.setCertStatus(CertStatus.CERT_ST_LOCKED);
            this.setCertStatus(CertStatus.CERT_ST_LOCKED);
        }
        /* region change pin 返回数据*/
        updateResponse(res, resp);
        /* endregion */
        this.syncResponse(resp);
        return resp;
    }

    public BaseResponse resetAll() {
        CertMgrResponse resp = new CertMgrResponse();
        // A reset that succeeds re-reads the status, since the local certificates may have
        // changed. The outcome is synced whether the reset succeeded or not.
        SmfApiResult res = smfApi.resetAll();
        /* region reset 返回数据*/
        updateResponse(res, resp);
        /* endregion */
        if (resp.isSuccessful()) {
            this.certState(resp);
        }
        this.syncResponse(resp);
        return resp;
    }

    /**
     * Plain query wrappers follow (version, cid, cert info, expiry, proxy). None of them touches
     * the shared response or the stored status.
     */
    public BaseResponse getSdkVersion(){
        CertMgrResponse resp = new CertMgrResponse();
        SmfApiResult res = smfApi.getSdkVersion();

        updateResponse(res, resp)
                .setSdkVersion(res.getSdkVersion());

        return resp;
    }

    public BaseResponse getCid(){
        CertMgrResponse resp = new CertMgrResponse();
        SmfApiResult res = smfApi.getCid();

        updateResponse(res, resp)
                .setCertCid(res.getCertCid());

        return resp;
    }

    public BaseResponse getCertInfo(CertType certType, String certItem) {
        CertMgrResponse resp = new CertMgrResponse();
        SmfApiResult res = smfApi.getCertInfo(certType, certItem);

        updateResponse(res, resp)
                .setCertInfo(res.getCertInfo());

        return resp;
    }

    public BaseResponse getCertInfoByOid(CertType certType, String oid) {
        CertMgrResponse resp = new CertMgrResponse();
        SmfApiResult res = smfApi.getCertInfoByOid(certType, oid);

        updateResponse(res, resp)
                .setCertInfo(res.getCertInfo());

        return resp;
    }

    public BaseResponse getCertExpired(){
        CertMgrResponse resp = new CertMgrResponse();

        // The remaining validity is returned as a day count in leftDays.
        SmfApiResult res = smfApi.getCertExpired();
        updateResponse(res, resp)
                .setLeftDays(res.getLeftDays());
        return resp;
    }

    public BaseResponse setProxyParam(ProxyProtocolType type, String proxyParam){
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.setProxyParam(type, proxyParam);
        updateResponse(res, resp);
        return resp;
    }

    public BaseResponse importSignPfx(byte[] pfxCert, byte[] pwd){
        CertMgrResponse resp = new CertMgrResponse();

        // The boolean picks the key slot: true imports a signing PFX, false an encryption PFX, as
        // importEncPfx shows.
        SmfApiResult res = smfApi.importPfx(true, pfxCert, pwd);
        updateResponse(res, resp);
        if (resp.isSuccessful()) {
            this.certState(resp);
        }
        this.syncResponse(resp);
        return resp;
    }

    public BaseResponse importEncPfx(byte[] pfxCert, byte[] pwd){
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.importPfx(false, pfxCert, pwd);
        updateResponse(res, resp);
        if (resp.isSuccessful()) {
            this.certState(resp);
        }
        this.syncResponse(resp);
        return resp;
    }

    /**
     * The encryption PFX is imported only if the signing import succeeded and encPfx has length
     * greater than zero; a null encPfx throws at .length. For example, encPfx of length 0 imports
     * only the signing pair and then refreshes the status. Both imports use the same pwd.
     */
    public BaseResponse importSignAndEncPfx(byte[] signPfx, byte[] encPfx, byte[] pwd) {
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.importPfx(true, signPfx, pwd);
        updateResponse(res, resp);
        if (resp.isSuccessful() && encPfx.length > 0){
            res = smfApi.importPfx(false, encPfx, pwd);
            updateResponse(res, resp);
        }
        if (resp.isSuccessful()) {
            this.certState(resp);
        }
        this.syncResponse(resp);
        return resp;
    }

    /**
     * The one-argument form returns the signature in signedMsg on a new response.
     */
    public BaseResponse signData(String b64OriginData) {
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.signData(b64OriginData);
        /* region 设置签名信息*/
        updateResponse(res, resp)
                .setSignedMsg(res.getSignedMsg());
        /* endregion */
        return resp;
    }

    /**
     * The overload with a digest type and an int algorithm replaces the shared response and
     * returns the output in receiveMsg, not signedMsg.
     */
    public BaseResponse signData(String b64OriginData, DigestType type, int algo){
        response = new CertMgrResponse();

        SmfApiResult res = smfApi.signData(b64OriginData, type, algo);
        /* region 生成的签名值 */
        updateResponse(res, response)
                .setReceiveMsg(res.getReceiveMsg());

        /* endregion */
        return response;
    }

    public BaseResponse verifyData(DigestType digest_type, String b64_cert, String b64_ori_data, String b64_signed_data) {
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.verifyData(digest_type, b64_cert, b64_ori_data, b64_signed_data);
        /* region verifyData 接口返回 */
        updateResponse(res, resp);
        /* endregion */
        return resp;
    }

    public BaseResponse mac(MacType mac_type, byte[] ori_data, byte[] ex_param) {
        SmfApiResult res = smfApi.mac(mac_type, ori_data, ex_param);
        // Unlike its neighbours, this writes into the current shared response without creating a
        // new one, so fields set by an earlier call stay on it.
        updateResponse(res, response)
                .setReceiveMsg(res.getReceiveMsg());

        return response;
    }

    public BaseResponse signMessage(String b64OriData) {
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.signMessage(b64OriData);
        /* region 服务器返回 */
        updateResponse(res, resp)
                .setSignedMsg(res.getSignedMsg());
        /* endregion */
        return resp;
    }

    /**
     * This overload goes through signMessageEx with an explicit digest and sign flag. The output
     * still lands in signedMsg.
     */
    public BaseResponse signMessage(String b64OriData, DigestType digest_type, SignFlag flag){
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.signMessageEx(b64OriData, digest_type, flag);
        /* region 服务器返回 */
        updateResponse(res, resp)
                .setSignedMsg(res.getSignedMsg());
        /* endregion */
        return resp;
    }

    public BaseResponse verifyMessage(String signedMessage) {
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.verifyMessage(signedMessage);
        /* region verifyMessage 接口返回 */
        updateResponse(res, resp);
        /* endregion */
        return resp;
    }

    public BaseResponse verifyMessage(String signedMessage, boolean output_base){
        CertMgrResponse resp = new CertMgrResponse();

        // The original bytes become a String using the platform default charset. A null original
        // would throw here.
        SmfApiResult res = smfApi.verifyMessageEx(signedMessage, output_base);
        /* region verifyMessage 接口返回 */
        updateResponse(res, resp)
                .setOriginData(new String(res.getOriginal()));
        /* endregion */
        return resp;
    }

    public BaseResponse verifyMessage(String b64_ori_data, String b64_cert, String b64_signedMessage) {
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.verifyMessageEx(b64_ori_data, b64_cert, b64_signedMessage);
        /* region verifyMessage 接口返回 */
        updateResponse(res, resp);
        /* endregion */
        return resp;
    }

    public BaseResponse verifyMessageOnline(String b64_ori_data, String b64_cert, String b64_signedMessage) {
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.verifyMessageOnline(b64_ori_data, b64_cert, b64_signedMessage);
        /* region verifyMessage 接口返回 */
        updateResponse(res, resp);
        /* endregion */
        return resp;
    }

    public BaseResponse encryptMessage(String[] receivers, String b64OriginData) {
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.encryptMessage(receivers, b64OriginData);
        /* region 设置 pkcs7 数据 */
        updateResponse(res, resp)
                .setPkcs7Msg(res.getPkcs7Msg());
        /* endregion */
        return resp;
    }

    /**
     * The decrypted bytes are turned into originData with the default charset. Compare
     * decryptMessageAndVerify, which keeps the raw bytes.
     */
    public BaseResponse decryptMessage(String b64Pkcs7Message) {
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.decryptMessage(b64Pkcs7Message);
        /* region 设置 原始数据 */
        updateResponse(res, resp)
                .setOriginData(new String(res.getOriginal()));
        /* endregion */
        return resp;
    }

    public BaseResponse encryptDataBySessionKey(byte[] ori_data, SymmetricAlgorithmType cipher_type, byte[] ex_param){
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.encryptDataBySessionKey(ori_data, cipher_type, ex_param);
        /* region 设置 密文 数据 */
        updateResponse(res, resp)
                .setCipherText(res.getCipherText());
        /* endregion */
        return resp;
    }

    /**
     * The decrypted output is stored through setCipherText, the same field that
     * encryptDataBySessionKey fills.
     */
    public BaseResponse decryptDataBySessionKey(byte[] enc_data, byte[] ex_param){
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.decryptDataBySessionKey(enc_data, ex_param);
        /* region 设置 密文 数据 */
        updateResponse(res, resp)
                .setCipherText(res.getCipherText());
        /* endregion */
        return resp;
    }

    public BaseResponse encryptMessage(String b64OriginData, String receiver_id, String b64Cert, PubkeyType pubKeyType, SymmetricAlgorithmType cipherName){
        // From here to cipherByKeyId, each call replaces the shared response, so getResponse
        // afterwards returns this call's result.
        response = new CertMgrResponse();

        SmfApiResult res = smfApi.encryptMessage(b64OriginData, receiver_id, b64Cert, pubKeyType, cipherName);
        /* region 设置 pkcs7 数据 */
        updateResponse(res, response)
                .setPkcs7Msg(res.getPkcs7Msg());
        /* endregion */
        return response;
    }

    public BaseResponse decryptMessage(String b64_pkcs7_msg, SymmetricAlgorithmType cipher_type){
        response = new CertMgrResponse();

        // Sets two fields from one result: the decoded original as originData, and receiveMsg.
        SmfApiResult res = smfApi.decryptMessage(b64_pkcs7_msg, cipher_type);
        /* region 设置 原始数据 */
        updateResponse(res, response)
                .setOriginData(new String(res.getOriginal()))
                .setReceiveMsg(res.getReceiveMsg());

        /* endregion */
        return response;
    }

    public BaseResponse encSessionKeyAndSign(String b64_session_key, String b64_cipher_msg, PubkeyType pubkey_type){
        response = new CertMgrResponse();

        SmfApiResult res = smfApi.encSessionKeyAndSign(b64_session_key, b64_cipher_msg, pubkey_type);
        updateResponse(res, response)
                .setCipherText(res.getCipherText());

        return response;
    }

    public BaseResponse decSessionKeyAndVerify(String b64_cipher_msg, String b64_signature, PubkeyType pubkey_type, int algo_type){
        response = new CertMgrResponse();

        SmfApiResult res = smfApi.decSessionKeyAndVerify(b64_cipher_msg, b64_signature, pubkey_type, algo_type);
        updateResponse(res, response)
                .setCipherText(res.getCipherText());

        return response;
    }

    public BaseResponse decryptSessionKey(String b64_plain_key, CipherType init_option, int symm_alg){
        response = new CertMgrResponse();

        SmfApiResult res = smfApi.decryptSessionKey(b64_plain_key, init_option, symm_alg);
        updateResponse(res, response)
                .setCipherText(res.getCipherText());

        return response;
    }

    public BaseResponse cipherByKeyId(int crypt_mode, SymmetricAlgorithmType cipher_name,
                                         String keyId, byte[] iv, byte[] in) {
        response = new CertMgrResponse();

        // crypt_mode, keyId, iv and in are passed to smfApi unchanged. The output is returned in
        // cipherText.
        SmfApiResult res = smfApi.cipherByKeyId(crypt_mode, cipher_name, keyId, iv, in);
        updateResponse(res, response)
                .setCipherText(res.getCipherText());

        return response;
    }


    /* region ecc加解密数据接口实现 */
    public BaseResponse eccDecryptData(String b64OriData, int encryptDataType) {
        // Decrypts with the given encryptDataType and converts the output to a String with the
        // default charset.
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.eccDecryptData(b64OriData, encryptDataType);
        // 数据取出按照实际需要处理
        updateResponse(res, resp)
                .setOriginData(new String(res.getOriginal()));

        return resp;
    }

    public BaseResponse releaseResource() {
        CertMgrResponse resp = new CertMgrResponse();

        // Calls smfApi.unInitialize and syncs the outcome, so getResponse reflects the release.
        SmfApiResult res = smfApi.unInitialize();
        /* region release 接口 资源释放 */
        updateResponse(res, resp);
        /* endregion */
        this.syncResponse(resp);
        return resp;
    }

    /* endregion*/

    /* region SSL 连接及速度测试 */
    public BaseResponse SSLConnectTest(String server , int port, int timeout,int dataLen, boolean use_gm_protocol ){
        // Reports only success or failure. No timing data is copied, unlike sslSpeedTest.
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.sslConnectTest(server, port, timeout, dataLen, use_gm_protocol);
        updateResponse(res, resp);
        return resp;
    }

    public BaseResponse sslSpeedTest(String server, int port, int timeout, int dataLen, SpeedTestFlag flag){
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.sslSpeedTest(server, port, timeout, dataLen, flag);

        // The result's spendTimes is copied into speedTimes, and the measured speed into speed.
        updateResponse(res, resp)
                .setSpeedTimes(res.getSpendTimes())
                .setSpeed(res.getSpeed());

        return resp;
    }
    /* endregion */

    public BaseResponse RegisteUser(String uid, String pwd, String phone, String user_type){
        CertMgrResponse resp = new CertMgrResponse();

        // The registration goes to the certificate server URL from the config stored by initSmf,
        // together with the given uid, password, phone and user type.
        SmfApiResult res = smfApi.registerUser(this.userConfig.getCertServerUrl(), uid, pwd, phone, user_type);
        updateResponse(res, resp);

        return resp;
    }

    public BaseResponse parseSignedMessage(String b64SignedData, int signIndex, SignDataItem signDataItem){
        CertMgrResponse resp = new CertMgrResponse();

        // Extracts one item, chosen by signDataItem, from the signer at signIndex, and returns it
        // in data.
        SmfApiResult res = smfApi.parseSignedMessage(b64SignedData, signIndex, signDataItem);
        updateResponse(res, resp)
                .setData(res.getData());

        return resp;
    }

    public BaseResponse clearAuthToken(){
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.clearAuthToken();
        updateResponse(res, resp);

        return resp;
    }

    public BaseResponse getExtraAuthData(){
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.getExtraAuthData();
        updateResponse(res, resp)
        .setData(res.getData());

        return resp;
    }

    /**
     * Static and independent of any instance: it builds its own SmfApi. It copies code and message
     * only when the reset fails; otherwise it returns a response in its initial state.
     */
    static BaseResponse resetAllData() {
        SmfApi api = new SmfApi();
        SmfApiResult res = api.resetAllData();
        CertMgrResponse response = new CertMgrResponse();
        if (!res.isSuccess()) {
            response.setCode(res.getCode());
            response.setMsg(res.getMessage());
        }
        return response;
    }
    /**
     * Copies only code, certStatus and ctx. Fields such as msg or retryCount stay on the per-call
     * response. This method is synchronized, but the direct writes to response elsewhere in the
     * class are not.
     */
    protected synchronized void syncResponse(CertMgrResponse resp) {
        this.response.setCode(resp.getCode());
        this.response.setCertStatus(resp.getCertStatus());
        this.response.setCtx(resp.getCtx());
    }

    /**
     * 加密并签名
     *
     * @param rcvrB64Certs         接收者加密证书 b64
     * @param b64OriginData         待加密数据 b64
     */
    public BaseResponse encryptMessageAndSign(String[] rcvrB64Certs, String b64OriginData) {
        // Takes the receivers' base64 certificates and returns the encrypted, signed output in
        // data.
        CertMgrResponse resp = new CertMgrResponse();

        SmfApiResult res = smfApi.encryptMessageAndSign(rcvrB64Certs, b64OriginData);
        // 数据取出按照实际需要处理
        updateResponse(res, resp)
                .setData(res.getData());

        return resp;
    }

    /**
     * 解密并验签
     *
     * @param b64EncData      加密签名的数据
     */
    public BaseResponse decryptMessageAndVerify(String b64EncData) {
        CertMgrResponse resp = new CertMgrResponse();

        // The plaintext is stored as the raw bytes from getOriginal, with no String conversion.
        SmfApiResult res = smfApi.SMF_DecryptMessageAndVerify(b64EncData);
        // 数据取出按照实际需要处理
        updateResponse(res, resp)
                .setPlainTxt(res.getOriginal());

        return resp;
    }

}
