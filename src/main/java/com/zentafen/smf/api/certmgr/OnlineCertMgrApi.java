/*
 * Maps certificate-management requests onto calls to smfApi for an online endpoint. Each operation
 * reads its inputs from a CertMgrConfig or UserConfig and makes one smfApi call. It passes the
 * SmfApiResult to updateResponse, sometimes copying an extra field such as the revoke message,
 * certificate list or auth response onto the result. initClient sets up the local environment and
 * keeps the returned context on this instance. initAuth and doAuth choose credential fields by
 * AuthType, casting the config to the subtype that carries them.
 */
package com.zentafen.smf.api.certmgr;

import com.zentafen.smf.constant.AuthType;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.config.auth.doauth.DoAuthConfig;
import com.zentafen.smf.model.config.auth.doauth.PwdDoAuthConfig;
import com.zentafen.smf.model.config.auth.doauth.SmDoAuthConfig;
import com.zentafen.smf.model.config.auth.doauth.ThirdSmDoAuthConfig;
import com.zentafen.smf.model.config.auth.doauth.ThirdSmDoAuthWithVirtualUserConfig;
import com.zentafen.smf.model.config.auth.initauth.InitAuthConfig;
import com.zentafen.smf.model.config.auth.initauth.PwdInitAuthConfig;
import com.zentafen.smf.model.config.auth.initauth.SmInitAuthConfig;
import com.zentafen.smf.model.config.auth.initauth.ThirdSmInitAuthConfig;
import com.zentafen.smf.model.config.auth.initauth.ThirdSmInitAuthWithVirtualUserConfig;
import com.zentafen.smf.model.config.cert.CertMgrConfig;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.BaseResponse;
import com.zentafen.smf.model.response.cert.CertMgrResponse;

class OnlineCertMgrApi extends AbstractCertMgrApi {

    @Override
    protected BaseResponse initClient(UserConfig user_cfg, CertMgrResponse response) {
        String uid = user_cfg.getUserId();
        String cert_url = user_cfg.getCertServerUrl();
        String cert_dir = user_cfg.getCertDir();
        String dev_dfk = user_cfg.getDevDfk();
        String sparam = user_cfg.getParam();

        // Passes the user's id, certificate server URL, certificate directory, getDevDfk value and
        // extra parameter straight through; the context in the result is stored on this instance
        // via setCtx and also copied onto the returned response.
        SmfApiResult res = smfApi.initLocalEnvInit(uid, cert_url, cert_dir, dev_dfk, sparam);
        setCtx(res.getCtx());
        return updateResponse(res, response).setCtx(res.getCtx());
    }

    @Override
    protected BaseResponse prepareJob(CertMgrConfig cfg) {
        // Returns the response member rather than the parameterless config's data, so no
        // preparation work runs before an operation.
        return response;
    }

    @Override
    protected BaseResponse certEnroll(CertMgrConfig cfg, CertMgrResponse response) {
        String pin = cfg.getPin();
        // The config's PIN is handed to certEnroll unchanged; the response carries only what
        // updateResponse maps from the result.
        SmfApiResult res = smfApi.certEnroll(pin);

        return updateResponse(res, response);
    }

    @Override
    protected BaseResponse certDelay(CertMgrConfig cfg, CertMgrResponse response) {
        // cfg is not read here or in certRevoke, since both smfApi calls take no arguments.
        SmfApiResult res = smfApi.certDelay();
        return updateResponse(res, response);
    }

    @Override
    protected BaseResponse certRevoke(CertMgrConfig cfg, CertMgrResponse response) {
        SmfApiResult res = smfApi.certRevoke();
        return updateResponse(res, response);
    }

    @Override
    protected BaseResponse certRevokeByCid(CertMgrConfig cfg, CertMgrResponse response) {
        String cid = cfg.getCertId();
        SmfApiResult res = smfApi.certRevokeByCid(cid);
        return updateResponse(res, response);
    }

    @Override
    protected BaseResponse certRevokeByCids(CertMgrConfig cfg, CertMgrResponse response) {
        String[] cids = cfg.getCertIds();
        // Joins the ids with ';' and no trailing separator: {"a","b","c"} becomes "a;b;c", a
        // single id stays as it is, and an empty array sends an empty string.
        StringBuilder cidsSb = new StringBuilder();
        for (int i = 0; i < cids.length; i++) {
            cidsSb.append(cids[i]);
            if (i < cids.length - 1) {
                cidsSb.append(";");
            }
        }
        SmfApiResult res = smfApi.certRevokeByCids(cidsSb.toString());
        // Besides the common fields, copies the revoke message from the result onto the response.
        return updateResponse(res, response).setRevokeMessage(res.getRevokeMessage());
    }

    @Override
    protected BaseResponse certUpdateAlias(CertMgrConfig cfg, CertMgrResponse response) {
        String cid = cfg.getCertId();
        String alias = cfg.getCertAlias();
        SmfApiResult res = smfApi.certUpdateAlias(cid, alias);
        return updateResponse(res, response);
    }

    @Override
    protected BaseResponse certQueryAllEndpoint(CertMgrConfig cfg, CertMgrResponse response) {
        SmfApiResult res = smfApi.certQueryAllEndpoint();
        // Copies the certificate list from the result onto the response.
        return updateResponse(res, response).setCertList(res.getCertList());
    }

    @Override
    protected BaseResponse certUnlock(CertMgrConfig cfg, CertMgrResponse response) {
        String new_pin = cfg.getPin();
        // The PIN in the config is used as the new PIN for pinReset; no old PIN is read.
        SmfApiResult res = smfApi.pinReset(new_pin);

        return updateResponse(res, response);
    }

    public BaseResponse initAuth(InitAuthConfig cfg) {

        // A new response is created per call, unlike the overrides above, which fill one passed
        // in.
        CertMgrResponse response = new CertMgrResponse();
        String authParam = null;
        String authIdNo = null;
        String authExt = null;
        String uid = cfg.getUserAccount();
        AuthType auth_type = cfg.getAuthType();
        // Only the fields the chosen type needs are read; the rest stay null when passed to
        // initAuthEx. SM and SM_THIRD_1 send a phone and an id number, SM_THIRD_2 only a phone,
        // and PWD and PWD_THIRD only the auth extension. Each case casts cfg to its own subtype,
        // so a config whose class does not match its auth type throws ClassCastException.
        switch (auth_type) {
            case SM:
                authParam = ((SmInitAuthConfig) cfg).getPhone();
                authIdNo = ((SmInitAuthConfig) cfg).getUserCardID();
                break;

            case SM_THIRD_1:
                authParam = ((ThirdSmInitAuthConfig) cfg).getPhone();
                authIdNo = ((ThirdSmInitAuthConfig) cfg).getIdNumber();
                break;

            case SM_THIRD_2:
                authParam = ((ThirdSmInitAuthWithVirtualUserConfig) cfg).getPhone();
                break;

            case PWD:
            case PWD_THIRD:
                authExt = ((PwdInitAuthConfig) cfg).getUserAuthExt();
                break;

            default:
                // Any other AuthType returns ERROR_PARAM_NULL without calling smfApi.
                ErrorCode errorCode = ErrorCode.ERROR_PARAM_NULL;
                return response.setCode(errorCode.getCode()).setMsg(errorCode.getMessage());
        }

        SmfApiResult res = smfApi.initAuthEx(auth_type, authParam, uid, authIdNo, authExt);
        return updateResponse(res, response).setAuthResp(res.getAuthResp());
    }

    public BaseResponse doAuth(DoAuthConfig config) {
        CertMgrResponse response = new CertMgrResponse();

        String authUser = config.getUserAccount();
        String authPass = null;
        // authCode has no initial value; every case that goes on to doAuthEx assigns it.
        String authCode;
        // digest stays false for every type except PWD.
        boolean digest = false;

        AuthType authType = config.getAuthType();
        switch (authType) {
            case SM:
                SmDoAuthConfig smDoAuthConfig = (SmDoAuthConfig) config;
                authCode = smDoAuthConfig.getSmsAuth();
                break;
            case SM_THIRD_1:
                ThirdSmDoAuthConfig thirdSmDoAuthConfig = (ThirdSmDoAuthConfig) config;
                authCode = thirdSmDoAuthConfig.getAuthSms();
                break;
            case SM_THIRD_2:
                ThirdSmDoAuthWithVirtualUserConfig vuThirdSmDoAuthConfig = (ThirdSmDoAuthWithVirtualUserConfig) config;
                authCode = vuThirdSmDoAuthConfig.getAuthSms();
                break;
            case PWD:
                PwdDoAuthConfig pwdDoAuthConfig = (PwdDoAuthConfig) config;
                authPass = pwdDoAuthConfig.getUserPwd();
                authCode = pwdDoAuthConfig.getAuthCode();
                // For PWD, digest is true when the config is not third-party auth and false when
                // it is.
                digest = !pwdDoAuthConfig.isThirdAuth();
                break;
            default:
                // Any type not listed above returns ERROR_PARAM_NULL without calling smfApi.
                ErrorCode errorCode = ErrorCode.ERROR_PARAM_NULL;
                return response.setCode(errorCode.getCode()).setMsg(errorCode.getMessage());
        }

        SmfApiResult res = smfApi.doAuthEx(authUser, authPass, authCode, digest);
        // The auth outcome is written into response; the local certificate state is then queried
        // whether or not auth succeeded, and only its status is added, so code and message still
        // come from doAuthEx.
        updateResponse(res, response);
        CertMgrResponse certMgrResponse = certLocalState();
        return response.setCertStatus(certMgrResponse.getCertStatus());
    }
}
