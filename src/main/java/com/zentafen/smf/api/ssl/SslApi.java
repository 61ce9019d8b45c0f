/*
 * Wraps the smfApi calls for one SSL session, keeping the session context sctx returned by sslNew
 * and passing it to each later call. A shared SslResponse template gets the ctx from init and the
 * sctx from a successful sslNew. The sslNew and connect methods update and return that template
 * itself, while the other methods work on a clone of it. Calls are expected in order: init,
 * sslNew, a connect, then send, recv and pending, and finally shutdown and free.
 */
package com.zentafen.smf.api.ssl;

import com.zentafen.smf.api.AbstractSmfApi;
import com.zentafen.smf.model.SmfApiResult;
import com.zentafen.smf.model.response.ssl.SslResponse;

class SslApi extends AbstractSmfApi<SslResponse> {

	protected SslResponse response = new SslResponse();

	/**
	 * Stays null until an sslNew overload succeeds; a failed sslNew keeps the previous value, so
	 * later calls pass null or the old context.
	 */
	private byte[] sctx = null;

	protected void init(byte[] ctx) {
		smfApi.setCtx(ctx);
		response.setCtx(ctx);
	}

	protected SslResponse sslNew() {
		SmfApiResult result = smfApi.sslNew();
		updateResponse(result, response);
		// Only a zero code counts as success here, so on failure neither sctx nor the template's
		// sctx changes.
		if (response.getCode() == 0) {
			sctx = result.getSctx();
			response.setSctx(result.getSctx());
		}
		return response;
	}

	protected SslResponse sslNew(boolean useCertFlag) {
		SmfApiResult result = smfApi.sslNewEx(useCertFlag);
		updateResponse(result, response);
		if (response.getCode() == 0) {
			sctx = result.getSctx();
			response.setSctx(result.getSctx());
		}
		return response;
	}

	protected SslResponse sslConnect(String serverAddr, int serverPort, int timeout) {
		updateResponse(smfApi.sslConnect(sctx, serverAddr, serverPort, timeout), response);
		// The socket number is fetched through sslGetSocket only after the connect succeeds, and
		// the lookup's result is then run into the same response.
		if (response.isSuccessful()) {
			SmfApiResult smfApiResult = smfApi.sslGetSocket(sctx);
			updateResponse(smfApiResult, response);
			if (response.isSuccessful()) {
				response.setSocket(smfApiResult.getSocket());
			}
		}
		return response;
	}

	protected SslResponse sslConnectSynSocket(int socket) {
		updateResponse(smfApi.sslConnectSynSocket(sctx, socket), response);
		if (response.isSuccessful()) {
			SmfApiResult smfApiResult = smfApi.sslGetSocket(sctx);
			updateResponse(smfApiResult, response);
			if (response.isSuccessful()) {
				response.setSocket(smfApiResult.getSocket());
			}
		}
		return response;
	}

	protected SslResponse sslConnectAsynSocket(int socket) {
		updateResponse(smfApi.sslConnectAsynSocket(sctx, socket), response);
		if (response.isSuccessful()) {
			SmfApiResult smfApiResult = smfApi.sslGetSocket(sctx);
			updateResponse(smfApiResult, response);
			if (response.isSuccessful()) {
				response.setSocket(smfApiResult.getSocket());
			}
		}
		return response;
	}

	protected SslResponse sslGetClientAddress() {
		SslResponse response = this.response.clone();
		SmfApiResult result = smfApi.sslGetClientAddress(sctx);
		updateResponse(result, response);
		if (response.getCode() == 0) {
			response.setAddress(result.getAddress());
		}
		return response;
	}

	protected SslResponse sslSend(byte[] sendMsg) {
		SslResponse response = this.response.clone();
		SmfApiResult result = smfApi.sslSend(sctx, sendMsg);
		updateResponse(result, response);
		// The send length is copied even when the code is non-zero.
		response.setSendLength(result.getSendLength());
		return response;
	}

	protected SslResponse sslRecv() {
		SslResponse response = this.response.clone();
		SmfApiResult result = smfApi.sslRecv(sctx);
		updateResponse(result, response);
		if (response.getCode() == 0) {
			response.setReceiveMsg(result.getReceiveMsg());
		}
		return response;
	}

	protected SslResponse sslShutdown() {
		SslResponse response = this.response.clone();
		updateResponse(smfApi.sslShutdown(sctx), response);
		return response;
	}

	protected SslResponse sslFree() {
		SslResponse response = this.response.clone();
		updateResponse(smfApi.sslFree(sctx), response);
		return response;
	}

	protected SslResponse sslSetSocket(int socket) {
		SslResponse response = this.response.clone();
		updateResponse(smfApi.sslSetSocket(sctx, socket), response);
		return response;
	}

	protected SslResponse sslGetSocket() {
		SslResponse response = this.response.clone();
		SmfApiResult result = smfApi.sslGetSocket(sctx);
		updateResponse(result, response);
		if (response.getCode() == 0) {
			response.setSocket(result.getSocket());
		}
		return response;
	}

	protected SslResponse sslPending() {
		SslResponse response = this.response.clone();
		SmfApiResult result = smfApi.sslPending(sctx);
		// The raw code is copied unchanged because SslClient.sslRecv keeps reading while this code
		// is above zero; a message is attached only for a negative code.
		int code = result.getCode();
		response.setCode(code);
		if (code < 0) {
			response.setMsg(result.getMessage());
		}
		return response;
	}

}
