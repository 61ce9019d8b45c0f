package com.zentafen.smf.constant;

/**
 * <ul>
 * <li>业务描述：证书子项项名称常量类，解析证书时使用</li>
 * </ul>
 * 
 */
public enum CertItemName {

	/** 未定义 */
	NOT_FOUND(-99),

	/** 【X509Cert】证书序号（16 进制） */
	CERT_INFO_SERIALNUMBER(0),

	/** 【X509Cert】证书序号（10 进制） */
	CERT_INFO_DEC_SERIALNUMBER(1),

	/** 【X509Cert】证书颁发者的CN */
	CERT_INFO_ISSUER_CN(2),

	/** 【X509Cert】证书颁发者的E */
	CERT_INFO_ISSUER_E(3),

	/** 【X509Cert】证书颁发者的OU */
	CERT_INFO_ISSUER_OU(4),

	/** 【X509Cert】证书颁发者的O */
	CERT_INFO_ISSUER_O(5),

	/** 【X509Cert】证书颁发者的L */
	CERT_INFO_ISSUER_L(6),

	/** 【X509Cert】证书颁发者的S */
	CERT_INFO_ISSUER_S(7),

	/** 【X509Cert】证书颁发者的ST */
	CERT_INFO_ISSUER_ST(8),

	/** 【X509Cert】证书颁发者的C */
	CERT_INFO_ISSUER_C(9),

	/** 【X509Cert】证书颁发者的G */
	CERT_INFO_ISSUER_G(10),

	/** 【X509Cert】证书颁发者的I */
	CERT_INFO_ISSUER_I(11),

	/** 【X509Cert】证书颁发者的T */
	CERT_INFO_ISSUER_T(12),

	/** 【X509Cert】证书颁发者的DN */
	CERT_INFO_ISSUER_DN(13),

	/** 【X509Cert】证书主体的CN */
	CERT_INFO_SUBJECT_CN(14),

	/** 【X509Cert】证书主体的E */
	CERT_INFO_SUBJECT_E(15),

	/** 【X509Cert】证书主体的OU */
	CERT_INFO_SUBJECT_OU(16),

	/** 【X509Cert】证书主体的O */
	CERT_INFO_SUBJECT_O(17),

	/** 【X509Cert】证书主体的L */
	CERT_INFO_SUBJECT_L(18),

	/** 【X509Cert】证书主体的S */
	CERT_INFO_SUBJECT_S(19),

	/** 【X509Cert】证书主体的ST */
	CERT_INFO_SUBJECT_ST(20),

	/** 【X509Cert】证书主体的C */
	CERT_INFO_SUBJECT_C(21),

	/** 【X509Cert】证书主体的G */
	CERT_INFO_SUBJECT_G(22),

	/** 【X509Cert】证书主体的I */
	CERT_INFO_SUBJECT_I(23),

	/** 【X509Cert】证书主体的T */
	CERT_INFO_SUBJECT_T(24),

	/** 【X509Cert】证书主体的DN */
	CERT_INFO_SUBJECT_DN(25),

	/** 【X509Cert】获取证书body的BASE64字符串 */
	CERT_INFO_BODY_BASE64(26),

	/** 【X509Cert】获取证书的公钥 */
	CERT_INFO_PUBLIC_KEY(27),

	/** 【X509Cert】获取证书的公钥的HASH */
	CERT_KEY_HASH(28);

	/**
	 * 根据证书属性code转换成对应结果
	 * 
	 * @param code
	 * @return 证书子项
	 */
	public static CertItemName getCertItemNameByCode(int code) {
		// This is a linear scan in declaration order. An unknown code gives NOT_FOUND (-99), never
		// null.
		for (CertItemName certItemName : values()) {
			if (certItemName.code == code) {
				return certItemName;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * 编码
	 */
	private int code;

	/**
	 * Codes are unique as declared, so at most one constant matches a given code.
	 */
	private CertItemName(int code) {
		this.code = code;
	}

	/**
	 * 获取编码
	 * 
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * 设置编码
	 * 
	 * @param code
	 *            the code to set
	 */
	public void setCode(int code) {
		// This changes the constant for the whole JVM and alters what getCertItemNameByCode
		// matches. If two constants share a code, the one declared first wins.
		this.code = code;
	}

}
