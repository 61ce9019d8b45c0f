/*
 * Maps each numeric status code returned by the SDK and its services to a fixed Chinese message,
 * grouped by numeric range (SSL results, device, certificate, local checks, and the server-side
 * ranges), and turns any constant into an SmfException. Callers either look up a message for a raw
 * code through getErrorMessageByCode or take a constant and call one of its toException overloads.
 * Each of those overloads passes this constant's current code and message. Some of them also pass
 * a cause, an extra detail string, or both.
 */
package com.zentafen.smf.constant;

import com.zentafen.smf.exception.SmfException;

/**
 * 错误码枚举
 *
 */
public enum ErrorCode {

    /**
     * Zero is the only success value; every failure code in this enum is non-zero.
     */
    ERR_OK(0, "调用成功"),

    /**
     * The SSL group uses small positive codes from 1 to 6, with no member for 4.
     */
    SSL_ERROR_SSL(1, "SSL连接内部异常，请断线重连"),
    SSL_ERROR_WANT_READ(2, "有可读数据"),
    SSL_ERROR_WANT_WRITE(3, "有可写数据"),
    SSL_ERROR_SYSCALL(5, "发生系统错误，请获取系统错误码"),
    SSL_ERROR_ZERO_RETURN(6, "接收到对端断开连接的消息，请检查后台服务器是否正常"),

    ERR_NOT_SUPPORT_FUNC(-2, "不支持的接口"),
    ERR_LICENSE_EXPIRED(-3, "license已过期"),
    ERR_WRONG_CERT_OPTION(-4, "错误的证书操作"),

    /**
     * General SDK failure code, which sits outside the device, certificate and local numeric
     * groups below.
     */
    ERR_UNDEFINED(-100, "SDK内部错误"),

    ERROR_USER_LOGIN(-10009, "pin码验证失败"),
    ERROR_CHANGE_PIN(-10011, "pin码修改失败"),
    ERROR_UNLOCK_PIN(-10012, "pin码解锁失败"),
    ERROR_DEV_LOCK(-10013, "pin码错误次数过多，设备已锁定"),
    ERROR_KEYPAIR_NOT_FOUND(-10022, "密钥不存在"),
    ERROR_NOT_VERIFY_PIN(-10023, "没有验证pin码"),
    ERROR_SKS_SERVER_ERROR(-10024, "协同服务器处理失败"),
    ERROR_APP_NEED_RESET(-10025, "设备特征码改变导致应用不可用，请删除证书重新签发"),
    ERROR_USER_NOT_LOGIN(-10026, "用户没有认证"),
    ERROR_LOAD_SO_FAILED(-10028, "加载动态库失败"),
    ERROR_SKS_SERVER_CONNECT(-10029, "协同服务连接失败"),
    ERROR_SKS_SERVER_SSLERR(-10030, "协同服务时握手失败"),
    ERROR_PIN_LEN(-10031, "pin码长度小于6不满足安全要求"),

    ERROR_GEN_RSA_KEYPAIR(-20000, "生成rsa密钥对失败"),
    ERROR_GEN_SM2_KEYPAIR(-20001, "生成sm2密钥对失败"),
    ERROR_GEN_REQ(-20002, "生成证书请求失败"),
    ERROR_EXPORT_CERT(-20004, "导出证书失败"),
    ERROR_SIGN_P7_DATA(-20008, "生成PKCS#7签名失败"),
    ERROR_DEC_MESSAGE_DATA(-20011, "数字信封解密失败"),
    ERROR_EXPORT_PUBKEY(-20015, "导出公钥失败"),
    ERROR_CERT_UNFIND(-20020, "用户证书不存在"),
    ERROR_CERT_INVALID(-20021, "用户证书无效"),
    ERROR_CERT_EXPIRED(-20022, "用户证书过期"),
    ERROR_UNKNOWN_CA(-20023, "服务端验证客户端证书失败，未知的颁发者"),
    ERROR_SESSION_KEY(-20024, "错误的会话密钥"),
    ERROR_ENCORDEC_FAILED(-20025, "加解密失败"),

    //SMF本地错误码
    ERROR_PARAM(-30000, "参数错误"),
    /**
     * The local check codes run downward from -30000, which equals ERROR_LOCAL_FUNC_BASE, so
     * ERROR_PARAM is the first code of that group.
     */
    ERROR_URL_PARAM(-30002, "url为空"),
    ERROR_DIGEST_CTX_PARAM(-30005, "摘要上下文错误"),
    ERROR_CIPHER_CTX_PARAM(-30006, "加密上下文错误"),
    ERROR_CIPHER_TYPE_PARAM(-30008, "错误的加密算法"),
    ERROR_DIGEST_TYPE_PARAM(-30009, "错误的摘要算法"),
    ERROR_SSL_VERSION_PARAM(-30010, "不支持的ssl版本"),
    ERROR_SSL_CIPHER_PARAM(-30011, "错误的算法套件"),
    ERROR_GENERRATE_MID(-30017, "生成介质ID失败"),
    ERROR_TERMINAL_OS(-30020, "终端操作系统参数为空"),
    ERROR_DEVICE_SERIAL_NUM(-30022, "终端设备序列号为空"),
    ERROR_REQ_FUNC_ID(-30026, "cds请求的函数ID错误"),
    ERROR_REQ_GETURL_BY_FUNC_ID(-30027, "url为空，请检查证书服务地址格式是否正确"),
    ERROR_REQ_GET_PARAM_BY_FUNC_ID(-30028, "cds请求的函数参数错误"),
    ERROR_INIT_CURL_HERLPER(-30029, "初始化curl helper失败"),
    ERROR_REQ_SERVER_RETURN(-30031, "cds服务端返回了错误信息"),
    ERROR_DECODE_BASE64(-30033, "base64解码失败"),
    ERROR_PARSE_JSON(-30034, "服务端响应数据不正确"),
    ERROR_PARSE_JSON_RETURN_BODY(-30035, "解析json字段错误,没有biz_body字段"),
    ERROR_PARSE_JSON_RETURN_CERT_ST(-30036, "解析JSON数据错误，没有cert_status字段"),
    ERROR_PARAM_CERT_PUBKEY(-30038, "传入的公钥为空"),
    ERROR_PARAM_CID(-30040, "证书ID为空"),
    ERROR_PARAM_MID(-30041, "介质ID为空"),
    ERROR_PARAM_TID(-30042, "终端ID为空"),

    ERROR_ERROR_GEN_WID(-30043, "生成uuid失败"),
    ERROR_RSP_ERR_NO_ERRBODY(-30044, "cds返回的数据格式不对"),
    ERROR_PARAM_CERTTYPE(-30045, "证书类型参数为空"),
    ERROR_INVALID_P7_DATA(-30048, "传入的数据不正确,非PKCS#7格式数据"),
    ERROR_BUF_INSUFFICIENT(-30051, "输入的buf长度不够"),
    ERROR_SMF_UNINIT(-30053, "smf上下文为空，请先初始化"),
    ERROR_PARAM_NULL(-30054, "输入参数不正确"),
    ERROR_SSL_CONNECT(-30055, "业务服务握手失败"),
    ERROR_SSL_CTX_ERR(-30057, "ssl上下文错误"),
    ERROR_SSL_DISCONNECTED(-30064, "连接已断开，请重新连接"),
    SMF_SKS_CONNECT_DISCONNECTED(-30067, "协同服务异常"),
    SMF_ERROR_SSL_CONNECT_TIMEOUT(-30072, "业务服务握手超时"),
    SMF_SERVER_CONNECT_ERROR(-30074, "服务端网络不通"),

    SMF_SERVER_SITECERT_VERIFY_FAILED(-30075, "服务端站点证书验证失败"),
    SMF_SERVER_SSL_ERROR(-30076, "证书管理服务握手失败"),
    SMF_SERVER_RESPONSE_TIMEOUT(-30077, "服务响应超时"),
    SMF_SERVER_PATH_NOT_EXIST(-30079, "网络路径不存在，检查输入地址或环境配置"),

    SERVER_STATE_ERROR_TO_ISSUER(-30080, "服务端证书状态不正确，无法执行签发"),
    SERVER_STATE_ERROR_TO_POSTPONE(-30081, "服务端证书状态不正确，无法执行延期"),
    SERVER_STATE_ERROR_TO_REVOKE(-30082, "服务端证书状态不正确，无法执行吊销"),
    SERVER_STATE_ERROR_TO_RENEW(-30083, "服务端证书状态不正确，无法执行更新"),
    SERVER_STATE_ERROR_TO_UNBLOCK(-30084, "服务端证书状态不正确，无法执行解锁"),
    SERVER_STATE_ERROR_TO_INSTALL(-30085, "服务端证书状态不正确，无法执行安装"),

    ERROR_MALLOC_BUFF(-30086, "内存申请失败"),
    ERROR_PARAM_IV(-30088, "传入的iv错误"),
    ERROR_GENRANDOM(-30089, "获取随机数失败"),

    /**
     * cid服务公用错误码
     */
    SMF_USER_OR_PASS_ERROR(-333700009, "用户认证失败"),
    SMF_USER_AUTHCODE_ERROR(-333700010, "图形验证码验证失败"),
    SMF_SMS_SEND_FAILED(-333700012, "短信发送失败"),
    SMF_TOKEN_VERIFY_FAILED(-333700015, "用户tocken验证失败，需要重新认证"),
    SMF_USER_CERTTYPE_ERROR(-333700016, "用户申请的证书类型不正确"),
    SMF_PIC_CODE_EXPIRED(-333700017, "图形验证码已过期"),
    SMF_CERT_STATUS_ERROR(-333700100, "证书状态异常"),
    SMF_COULDNOT_FIND_CERT(-333700102, "未在系统中找到此证书"),
    SMF_USER_TERM_LOCKED(-333700253, "终端设备由于用户登录次数过多导致锁定"),
    /**
     * This member is listed after -333700253 although its value is -333700252. Order does not
     * affect lookup, because getErrorMessageByCode matches on the value and not on position.
     */
    SMF_USER_LOCKED(-333700252, "用户登录错误次数过多导致锁定"),

    /**
     * 证书管理服务公用错误码
     */
    ERROR_CDS_INNER_ERROR(-305500000, "证书综合管理系统处理失败"),
    SMF_CDS_S_UNKNOWN_ERROR(-305500001, "cds-s内部处理失败"),
    SMF_CDSSERVER_LICENSE_INVALID(-305500002, "服务授权无效，需要重新申请授权"),

    SMF_USER_UNFIND(-305500063, "未在系统中找到此用户，可能未注册"),

    SMF_SERVICE_DISABLED(-305500066, "当前服务不可用"),
    SMF_SERVICE_THRESHOLD(-305500067, "CA服务达到能力阈值"),
    SMF_CA_SERVICE_ERROR(-305500068, "CA服务出错"),
    SMF_SKS_SERVICE_ERROR(-305500069, "SKS服务出错"),

    /**
     * 证书管理服务管理端错误码
     */
    SMF_CDSM_SERVER_OP_ERROR(-345200008, "证书服务管理端处理失败，可能用户不存在"),
    SMF_CDSM_SERVER_UNFIND_DATA(-345200026, "管理端没有找到对应的数据记录"),

    /*PKI接口返回值*/
    SMF_USER_CERT_MAXIMUM(-328300054, "当前用户证书数量达到限制,不可发证"),

    /**
     * java
     */
    ERROR_JAVA_MAC_NOT_EQUAL(-383500001, "MAC值不一致"),

    ;
    /**
     * 各类错误码的起始值
     **/
    public static final int ERROR_DEVICE_BASE = -10000;
    /**
     * Each group's codes count down from its base; for example ERROR_JAVA_MAC_NOT_EQUAL is
     * ERROR_JAVA_BASE minus 1, that is -383500001.
     */
    public static final int ERROR_CERT_BASE = -20000;
    public static final int ERROR_LOCAL_FUNC_BASE = -30000;
    public static final int ERROR_CDS_API_BASE = -333700000;
    public static final int ERROR_CDS_INNER_BASE = -305500000;
    public static final int ERROR_CDS_M_BASE = -345200000;
    public static final int ERROR_CDS_PKI_BASE = -328300000;
    public static final int ERROR_CDS_REDIS_BASE = -383400000;
    public static final int ERROR_JAVA_BASE = -383500000;
    /**
     * Both fields are non-final and have public setters, so a change through a setter alters the
     * shared enum constant for every caller. It also changes what getErrorMessageByCode and
     * toException return from then on.
     */
    private int code;
    private String message;


    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Scans every constant in declaration order and returns the message of the first one whose
     * code equals the argument. For example, -30008 gives "错误的加密算法". A code that matches no
     * constant gets the fixed text "错误未定义" rather than null or an exception.
     */
    public static String getErrorMessageByCode(int code) {
        for (ErrorCode errorCode : values()) {
            if (errorCode.code == code) {
                return errorCode.message;
            }
        }
        return "错误未定义";
    }

    public int getCode() {
        return code;
    }

    /**
     * Changing the code affects lookups by number: after setCode, getErrorMessageByCode finds this
     * constant under its new value and no longer under its old one.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public SmfException toException() {
        return new SmfException(getCode(), getMessage());
    }

    /**
     * Same code and message as the no-argument overload, with the given exception passed along as
     * the cause.
     */
    public SmfException toException(Exception e) {
        return new SmfException(getCode(), getMessage(), e);
    }

    /**
     * Passes null as the cause and adds the caller's detail text;
     * SymmetricAlgorithmType.valueOfByDesc uses this form to name the rejected algorithm.
     */
    public SmfException toException(String message) {
        return new SmfException(getCode(), getMessage(), null, message);
    }

    public SmfException toException(Exception e, String message) {
        return new SmfException(getCode(), getMessage(), e, message);
    }
}
