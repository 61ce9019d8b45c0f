/*
 * Password-based variant of the online certificate manager. Enrollment, delay, revocation, unlock
 * and the fastAuth login each become one certFastMgr call. That call carries a command type plus
 * the account, password, auth extension and PIN from a SimpleCertMgrConfig, using PWD_THIRD
 * instead of PWD when the config marks third-party auth. Revoke by id, revoke by ids, alias update
 * and the endpoint query reuse the parent's calls. When the result code is one of three login or
 * token failures, they log in with fastAuth and repeat the call once.
 */
package com.zentafen.smf.api.certmgr;

import com.zentafen.smf.constant.AuthType;
import com.zentafen.smf.constant.CertMgrCmdType;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.config.cert.CertMgrConfig;
import com.zentafen.smf.model.config.cert.SimpleCertMgrConfig;
import com.zentafen.smf.model.response.BaseResponse;
import com.zentafen.smf.model.response.cert.CertMgrResponse;

class SimpleCertMgrApi extends OnlineCertMgrApi {

    @Override
    protected BaseResponse prepareJob(CertMgrConfig cfg) {
        return response;
    }

    @Override
    protected BaseResponse fastAuth(CertMgrConfig cfg, CertMgrResponse response) {
        // cfg must be a SimpleCertMgrConfig or the cast throws ClassCastException; the same holds
        // for every override here that casts.
        SimpleCertMgrConfig simple_cfg = (SimpleCertMgrConfig) cfg;
        AuthType auth_type = AuthType.PWD;

        if (simple_cfg.isThirdAuth()) {
            auth_type = AuthType.PWD_THIRD;
        }

        String uid = simple_cfg.getUserAccount();
        String pwd = simple_cfg.getUserPwd();
        String pin = cfg.getPin();
        String auth_ext = simple_cfg.getUserAuthExt();

        // INIT_AUTH carries the login itself; the retry paths below call this method to log in
        // again before repeating an operation.
        SmfApiResult res = smfApi.certFastMgr(
            CertMgrCmdType.INIT_AUTH, auth_type, uid, pwd, auth_ext, pin);

        return updateResponse(res, response);
    }

    @Override
    protected BaseResponse certEnroll(CertMgrConfig cfg, CertMgrResponse response) {
        SimpleCertMgrConfig simple_cfg = (SimpleCertMgrConfig) cfg;
        AuthType auth_type = AuthType.PWD;

        if (simple_cfg.isThirdAuth()) {
            auth_type = AuthType.PWD_THIRD;
        }

        String uid = simple_cfg.getUserAccount();
        String pwd = simple_cfg.getUserPwd();
        String pin = cfg.getPin();
        String auth_ext = simple_cfg.getUserAuthExt();

        // Enrollment goes through certFastMgr, so the account credentials are sent in the same
        // call as the PIN instead of the parent's PIN-only certEnroll.
        SmfApiResult res = smfApi.certFastMgr(
            CertMgrCmdType.ENROLL_CERT, auth_type, uid, pwd, auth_ext, pin);

        return updateResponse(res, response);
    }

    @Override
    protected BaseResponse certDelay(CertMgrConfig cfg, CertMgrResponse response) {
        SimpleCertMgrConfig simple_cfg = (SimpleCertMgrConfig) cfg;
        AuthType auth_type = AuthType.PWD;

        if (simple_cfg.isThirdAuth()) {
            auth_type = AuthType.PWD_THIRD;
        }

        String uid = simple_cfg.getUserAccount();
        String pwd = simple_cfg.getUserPwd();
        String pin = cfg.getPin();
        String auth_ext = simple_cfg.getUserAuthExt();

        SmfApiResult res = smfApi.certFastMgr(
            CertMgrCmdType.DELAY_CERT, auth_type, uid, pwd, auth_ext, pin);

        return updateResponse(res, response);
    }

    @Override
    protected BaseResponse certRevoke(CertMgrConfig cfg, CertMgrResponse response) {
        SimpleCertMgrConfig simple_cfg = (SimpleCertMgrConfig) cfg;
        AuthType auth_type = AuthType.PWD;

        if (simple_cfg.isThirdAuth()) {
            auth_type = AuthType.PWD_THIRD;
        }

        String uid = simple_cfg.getUserAccount();
        String pwd = simple_cfg.getUserPwd();
        String pin = cfg.getPin();
        String auth_ext = simple_cfg.getUserAuthExt();

        // The PIN is sent even for revocation, since every certFastMgr call here takes the same
        // six arguments.
        SmfApiResult res = smfApi.certFastMgr(
            CertMgrCmdType.REVOKE_CERT, auth_type, uid, pwd, auth_ext, pin);

        return updateResponse(res, response);
    }

    @Override
    protected BaseResponse certRevokeByCid(CertMgrConfig cfg, CertMgrResponse response) {
        // The parent's return value is ignored: the outcome is read back from response, so this
        // relies on the parent writing its result into that same object.
        super.certRevokeByCid(cfg, response);

        // 如果判断本地端点用户未登录，尝试重新执行一次
        if (response.getCode() == ErrorCode.ERROR_USER_NOT_LOGIN.getCode()
            || response.getCode() == ErrorCode.SMF_USER_OR_PASS_ERROR.getCode()
            || response.getCode() == ErrorCode.SMF_TOKEN_VERIFY_FAILED.getCode()) {
            // If this login fails, its code replaces the original failure in response and the
            // operation is not repeated.
            fastAuth(cfg, response);
            if (!response.isSuccessful()) {
                return response;
            }
            // The second attempt is the last: whatever it leaves in response is returned, even the
            // same login error again.
            super.certRevokeByCid(cfg, response);
        }

        return response;
    }

    @Override
    protected BaseResponse certRevokeByCids(CertMgrConfig cfg, CertMgrResponse response) {
        super.certRevokeByCids(cfg, response);

        // 如果判断本地端点用户未登录，尝试重新执行一次
        if (response.getCode() == ErrorCode.ERROR_USER_NOT_LOGIN.getCode()
            || response.getCode() == ErrorCode.SMF_USER_OR_PASS_ERROR.getCode()
            || response.getCode() == ErrorCode.SMF_TOKEN_VERIFY_FAILED.getCode()) {
            fastAuth(cfg, response);
            if (!response.isSuccessful()) {
                return response;
            }
            // On the retry the parent sets the revoke message again, so the first attempt's
            // message is replaced by the second's.
            super.certRevokeByCids(cfg, response);
        }

        return response;
    }

    @Override
    protected BaseResponse certUpdateAlias(CertMgrConfig cfg, CertMgrResponse response) {
        super.certUpdateAlias(cfg, response);

        // 如果判断本地端点用户未登录，尝试重新执行一次
        if (response.getCode() == ErrorCode.ERROR_USER_NOT_LOGIN.getCode()
            || response.getCode() == ErrorCode.SMF_USER_OR_PASS_ERROR.getCode() 
            || response.getCode() == ErrorCode.SMF_TOKEN_VERIFY_FAILED.getCode()) {
            fastAuth(cfg, response);
            if (!response.isSuccessful()) {
                return response;
            }
            super.certUpdateAlias(cfg, response);
        }

        return response;
    }

    @Override
    protected BaseResponse certUnlock(CertMgrConfig cfg, CertMgrResponse response) {
        // Unlock sends UNLOCK_CERT through certFastMgr with the config's PIN instead of using the
        // parent's pinReset.
        SimpleCertMgrConfig simple_cfg = (SimpleCertMgrConfig) cfg;

        AuthType auth_type = AuthType.PWD;

        if (simple_cfg.isThirdAuth()) {
            auth_type = AuthType.PWD_THIRD;
        }

        String uid = simple_cfg.getUserAccount();
        String pwd = simple_cfg.getUserPwd();
        String pin = cfg.getPin();
        String auth_ext = simple_cfg.getUserAuthExt();

        SmfApiResult res = smfApi.certFastMgr(
            CertMgrCmdType.UNLOCK_CERT, auth_type, uid, pwd, auth_ext, pin);

        return updateResponse(res, response);
    }

    @Override
    protected BaseResponse certQueryAllEndpoint(CertMgrConfig cfg, CertMgrResponse response) {
        super.certQueryAllEndpoint(cfg, response);

        // 如果判断本地端点用户未登录，尝试重新执行一次
        if (response.getCode() == ErrorCode.ERROR_USER_NOT_LOGIN.getCode()
            || response.getCode() == ErrorCode.SMF_USER_OR_PASS_ERROR.getCode()
            || response.getCode() == ErrorCode.SMF_TOKEN_VERIFY_FAILED.getCode()) {
            fastAuth(cfg, response);
            if (!response.isSuccessful()) {
                return response;
            }
            // A successful retry replaces the certificate list with the one from the second query.
            super.certQueryAllEndpoint(cfg, response);
        }

        return response;
    }
}
