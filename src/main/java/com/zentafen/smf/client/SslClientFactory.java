/*
 * Builds an SslClient from a CertMgrClient that is either passed in directly or found by tid
 * through CertMgrClientFactory.
 */
package com.zentafen.smf.client;

import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.api.ssl.SslClient;

/**
 * <ul>
 * <li>业务描述：SSL安全客户端工厂类获取安全客户端</li>
 * </ul>
 * 
 */
public class SslClientFactory {
	/**
	 * 功能描述：根据 证书管理客户端获取ssl客户端
	 * 返回类型：sslClient
	 */
	public static SslClient getInstance(CertMgrClient certMgrClient) {
		return new SslClient(certMgrClient);
	}

	/**
	 * 功能描述：根据用户在Smf存放的标志id获得相应的CertMgrClient客户端，然后构造SSL的客户端对象
	 * 
	 * 所需参数：tid 用户在创建certmgr客户端时候的标志
	 * 返回类型：SslClient安全客户端
	 * 异常类型：RuntimeException
	 */
	public static SslClient getInstance(String tid) {
		// An unknown tid throws a RuntimeException here, before any channel or selector is opened.
		CertMgrClient certMgrClient = CertMgrClientFactory.getInstance(tid);
		return getInstance(certMgrClient);
	}

}
