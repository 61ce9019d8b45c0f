/*
 * Offline backend of the certificate manager: each lifecycle hook maps a config onto an offline
 * call of smfApi and copies the result into the caller's response through updateResponse. Hooks
 * with no offline call build an ERR_NOT_SUPPORT_FUNC result locally instead. certInstallOffline
 * chains installing the signing certificate, a state check, an optional encryption certificate
 * install and a final sync, stopping at the first failure.
 */
package com.zentafen.smf.api.certmgr;

import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.helper.StringUtils;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.config.cert.CertMgrConfig;
import com.zentafen.smf.model.config.cert.OfflineCertMgrConfig;
import com.zentafen.smf.model.config.user.UserConfig;
import com.zentafen.smf.model.response.BaseResponse;
import com.zentafen.smf.model.response.cert.CertMgrResponse;

class OfflineCertMgrApi extends AbstractCertMgrApi {

    @Override
    protected BaseResponse prepareJob(CertMgrConfig cfg) {
        return null;
    }

    @Override
    protected BaseResponse initClient(UserConfig user_cfg, CertMgrResponse out) {
        String uid = user_cfg.getUserId();
        String sparam = user_cfg.getParam();
        String cert_dir = user_cfg.getCertDir();
        String dev_dfk = user_cfg.getDevDfk();
        // The context returned here is stored on this instance so later getCtx calls see it, and
        // it is also copied into the response.
        SmfApiResult res = smfApi.initializeOfflineEx(uid, sparam, cert_dir, dev_dfk);
        setCtx(res.getCtx());
        return updateResponse(res, out).setCtx(res.getCtx());
    }

    @Override
    protected BaseResponse certEnroll(CertMgrConfig cfg, CertMgrResponse out) {
        // The config must be an OfflineCertMgrConfig, or this cast throws ClassCastException.
        OfflineCertMgrConfig offline_cfg = (OfflineCertMgrConfig) cfg;
        String pin = offline_cfg.getPin();
        String dn = offline_cfg.getCertDn();
        SmfApiResult res = smfApi.certEnrollOffline(pin, dn);
        // The certificate request bytes become a String using the platform default charset.
        return updateResponse(res, out).setCertReq(new String(res.getCertRequest()));
    }

    @Override
    protected BaseResponse certDelay(CertMgrConfig cfg, CertMgrResponse out) {
        SmfApiResult res = smfApi.certDelayOffline();
        return updateResponse(res, out).setCertReq(new String(res.getCertRequest()));
    }

    @Override
    protected BaseResponse certRevoke(CertMgrConfig cfg, CertMgrResponse out) {
        SmfApiResult res = smfApi.certRevokeOffline();
        return updateResponse(res, out);
    }

    @Override
    protected BaseResponse certRevokeByCid(CertMgrConfig cfg, CertMgrResponse out) {
        // No backend operation runs here; the response just carries the not-supported error code.
        SmfApiResult res = smfApi.updateResult(ErrorCode.ERR_NOT_SUPPORT_FUNC.getCode());
        return updateResponse(res, out);
    }

    @Override
    protected BaseResponse certRevokeByCids(CertMgrConfig cfg, CertMgrResponse out) {
        SmfApiResult res = smfApi.updateResult(ErrorCode.ERR_NOT_SUPPORT_FUNC.getCode());
        return updateResponse(res, out);
    }

    @Override
    protected BaseResponse certUpdateAlias(CertMgrConfig cfg, CertMgrResponse out) {
        SmfApiResult res = smfApi.updateResult(ErrorCode.ERR_NOT_SUPPORT_FUNC.getCode());
        return updateResponse(res, out);
    }

    @Override
    protected BaseResponse certQueryAllEndpoint(CertMgrConfig cfg, CertMgrResponse out) {
        SmfApiResult res = smfApi.updateResult(ErrorCode.ERR_NOT_SUPPORT_FUNC.getCode());
        return updateResponse(res, out);
    }

    @Override
    protected BaseResponse certUnlock(CertMgrConfig cfg, CertMgrResponse out) {
        // CertMgrClient.pinResetOffline builds this config with the new PIN and the admin PIN.
        OfflineCertMgrConfig offline_cfg = (OfflineCertMgrConfig) cfg;
        String admin_pin = offline_cfg.getAdminPin();
        String new_pin = offline_cfg.getPin();
        SmfApiResult res = smfApi.pinResetOffline(admin_pin, new_pin);
        return updateResponse(res, out);
    }

    public CertMgrResponse certInstallOffline(String signCert, String encCert, String keyPair) {
        CertMgrResponse response = new CertMgrResponse();
        // Only the signing certificate is installed first; encCert and keyPair are used further
        // down.
        SmfApiResult result = smfApi.certInstallOffline(signCert);
        updateResponse(result, response);
        if (!response.isSuccessful()) {
            return response;
        }
        // certState refreshes the certificate state into the same response, and a failure there
        // returns before any encryption certificate is installed.
        certState(response);
        if (!response.isSuccessful()) {
            return response;
        }

        // A null or empty encCert skips this step, so keyPair is then ignored.
        if (!StringUtils.isEmpty(encCert)) {
            result = smfApi.encCertInstallOffline(encCert, keyPair);
            updateResponse(result, response);
            if (!response.isSuccessful()) {
                return response;
            }
        }
        // Sync runs only after every earlier step has succeeded.
        syncResponse(response);
        return response;
    }
}
