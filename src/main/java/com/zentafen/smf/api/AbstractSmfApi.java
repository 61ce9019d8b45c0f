/*
 * Base for the wrappers that call SmfApi: each updateResponse overload copies a result's code,
 * message and detail message onto a typed response and returns that same object. The
 * CertMgrResponse overload also attaches the cert status and ctx that subclasses store through the
 * setters. It and the setters share this object's lock, so a single call copies a status and ctx
 * that no setter is changing midway.
 */
package com.zentafen.smf.api;

import com.zentafen.smf.constant.CertStatus;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.response.BaseResponse;
import com.zentafen.smf.model.response.algorithm.BasicAlgorithmResponse;
import com.zentafen.smf.model.response.cert.CertMgrResponse;
import com.zentafen.smf.model.response.ssl.SslResponse;

/**
 * 与JNI接口交互中转类
 */
public abstract class AbstractSmfApi<Response extends BaseResponse>  {
    protected SmfApi smfApi = new SmfApi();
    private CertStatus certStatus;
    private byte[] ctx;

    protected synchronized void setCertStatus(CertStatus certStatus) {
        this.certStatus = certStatus;
    }

    protected synchronized void setCtx(byte[] ctx) {
        this.ctx = ctx;
    }

    public synchronized byte[] getCtx() {
        return ctx;
    }

    /**
     * Returns resOut itself, so callers may ignore the return value.
     */
    protected synchronized CertMgrResponse updateResponse(SmfApiResult resIn, CertMgrResponse resOut) {
        resOut.setCode(resIn.getCode());
        resOut.setMsg(resIn.getMessage());
        resOut.setDetailMsg(resIn.getDetailMessage());
        resOut.setCertStatus(certStatus);
        resOut.setCtx(ctx);
        return resOut;
    }

    protected SslResponse updateResponse(SmfApiResult resIn, SslResponse resOut) {
        resOut.setCode(resIn.getCode());
        resOut.setMsg(resIn.getMessage());
        resOut.setDetailMsg(resIn.getDetailMessage());
        return resOut;
    }

    protected BasicAlgorithmResponse updateResponse(SmfApiResult resIn, BasicAlgorithmResponse resOut) {
        resOut.setCode(resIn.getCode());
        resOut.setMsg(resIn.getMessage());
        resOut.setDetailMsg(resIn.getDetailMessage());
        return resOut;
    }
}
