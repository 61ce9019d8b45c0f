package com.zentafen.smf.constant;

/**
 * <ul>
 * <li>业务描述：证书状态常量类</li>
 * </ul>
 */
public enum CertStatus {

	/** 未定义 */
	NOT_FOUND(-99, "未定义"),

	/** 未注册 */
	CERT_ST_NOT_REGISTERED(-2, "未注册"),
	/** 已注销 */
	CERT_ST_UNREGISTERED(-1, "已注销"),
	/** 证书不存在 */
	CERT_ST_NOT_EXIST(0, "证书不存在"),
	/** 证书存在 */
	CERT_ST_EXIST(1, "证书存在"),
	/** 证书申请待审核 */
	CERT_ST_REGISTER2REVIEW(1000, "证书申请待审核"),
	/** 证书申请审核未通过 */
	CERT_ST_ISSUE_REFUSED(1001, "证书申请审核未通过"),
	/** 待发证 */
	CERT_ST_TOBE_ISSUE(1002, "待发证"),
	/** 已发证 */
	CERT_ST_ISSUED(2000, "已发证"),
	/** 更新待审核 */
	CERT_ST_UPDATE2REVIEW(2001, "更新待审核"),
	/** 待更新 */
	CERT_ST_TOBE_UPDATE(2002, "待更新"),
	/** 延期待审核 */
	CERT_ST_POSTPONE2REVIEW(2003, "延期待审核"),
	/** 待延期 */
	CERT_ST_TOBE_POSTPONE(2004, "待延期"),
	/** 已冻结 */
	CERT_ST_FREEZED(2005, "已冻结"),
	/** 证书已废除 */
	CERT_ST_CERT_REVOKED(2006, "证书已废除"),
	/** 重发待审核 */
	CERT_ST_REAPPLY2REVIEW(2007, "重发待审核"),
	/** 待恢复 */
	CERT_ST_TOBE_RECOVER(2008, "待恢复"),
	/** 待重发 */
	CERT_ST_TOBE_REISSUE(2009, "待重发"),
	/** 冻结待审核 */
	CERT_ST_FREEZE2REVIEW(2010, "冻结待审核"),
	/** 待冻结 */
	CERT_ST_TOBE_FREEZE(2011, "待冻结"),
	/** 解冻待审核 */
	CERT_ST_UNFREEZE2REVIEW(2012, "解冻待审核"),
	/** 待解冻 */
	CERT_ST_TOBE_UNFREEZE(2013, "待解冻"),
	/** 密钥更新待审核 */
	CERT_ST_KEYUPDATE2REVIEW(2014, "密钥更新待审核"),
	/** 待更新密钥 */
	CERT_ST_TOBE_KEYUPDATE(2015, "待更新密钥"),
	/** 恢复待审核 */
	CERT_ST_RECOVER2REVIEW(2016, "恢复待审核"),
	/** 废除待审核 */
	CERT_ST_REVOKED2REVIEW(2017, "废除待审核"),
	/** 冻结废除待审核 */
	CERT_ST_REVOKED2REVIEW2(2018, "冻结废除待审核"),

	/** 待废除 */
	CERT_ST_TOBE_REVOKED(2019, "待废除"),

	/** 冻结待废除 */
	CERT_ST_FREEZED2REVOKED(2021, "冻结待废除"),
	/** 解锁待审核 */
	CERT_ST_UNLOCK2REVIEW(2022, "解锁申请待审核"),
	/** 证书待解锁 */
	CERT_ST_TOBE_UNLOCKED(2023, "证书待解锁"),
	/** 证书锁定 */
	CERT_ST_LOCKED(2024, "证书锁定"),
	/** 已过期 */
	CERT_ST_EXPIRED(2025, "证书已过期"),
	/** 未生效 */
	CERT_ST_UNEFFECT(2026, "证书未生效"),

	/** 即将过期 */
	CERT_ST_EXPIRED_SOON(2027, "证书即将过期");

	/**
	 * 根据证书状态值获取对应的证书状态
	 * 
	 * @param status
	 * @return 证书状态
	 */
	public static CertStatus getCertStatusByStatus(int status) {
		// An unknown status gives NOT_FOUND, never null. For example, 2020 has no constant and
		// maps to NOT_FOUND.
		for (CertStatus certStatus : values()) {
			if (status == certStatus.status) {
				return certStatus;
			}
		}
		return NOT_FOUND;
	}

	/** 证书状态 */
	private int status;
	/** 证书状态说明 */
	private String desc;

	/**
	 * Both values live on the enum constant itself, so they are shared by every caller.
	 */
	private CertStatus(int status, String desc) {
		this.status = status;
		this.desc = desc;
	}

	/**
	 * 获取证书状态
	 * 
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * 设置证书状态
	 * 
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		// This changes the status for the whole JVM, and lookups by the old value then return
		// NOT_FOUND. If a duplicate value is set, the constant declared first is matched.
		this.status = status;
	}

	/**
	 * 获取证书状态说明
	 * 
	 * @return the desc
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * 设置证书状态说明
	 * 
	 * @param desc
	 *            the desc to set
	 */
	public void setDesc(String desc) {
		// This replaces the description every caller sees for this status.
		this.desc = desc;
	}

}
