/*
 * Collects everything needed to initialise one user: the required user id, server URLs,
 * certificate and trust settings, logging, simple-mode PIN retry, timeout and mode values,
 * terminal and tenant data, and a string map of extra values. Defaults are set in the field
 * initializers, and every other field stays null or zero until its setter runs. The extra map
 * exists in two forms: the map itself and a JSON object string that only setExt builds, so the two
 * stay in step only when the map is replaced through setExt.
 */
package com.zentafen.smf.model.config.user;

import com.zentafen.smf.constant.LogLevel;
import com.zentafen.smf.model.config.SmfApiConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户初始化时所使用的配置数据
 */
public class UserConfig extends SmfApiConfig {
    private final String userId; //用户Id 必选
    private String certServerUrl;//证书服务端 URL
    /**
     * Days before expiry used as the warning or renewal threshold; 30 unless setCertExpiredDays
     * changes it, and no range is checked.
     */
    private int certExpiredDays = 30;//证书过期剩余天数，默认值是30天
    private String sksServerUrl;//密钥备份恢复服务地址 URL
    /**
     * Kept as an int, not a boolean; 0 is the default and the setter accepts any value.
     */
    private int trustPartialChain = 0;//是否信任不完整证书链
    private String clientCertFile;//客户端证书文件
    private String clientCertPwd;//客户端证书密码
    private String simpleAuthSecret;// 简单模式使用的密钥
    String[] certChain;//设置信任的证书链
    private LogLevel logLevel = LogLevel.WARN;//日志信息设置 默认是warning
    private String logDir;//日志存放路径
    /**
     * Starts as an empty map while extJson starts as null, so a fresh object reports no JSON even
     * though getExt returns a usable map.
     */
    private Map<String, String> ext = new HashMap<>();
    //简单模式时使用的状态控制信息：包含以下三项
    private int pinRetryCount = 5;
    private int timeOut = 60;
    private int simpleAuth = 1;
    private String extJson;//json的ext串
    private String termInfo; //终端信息
    private String param;
    //设置证书目录
    private String certDir;
//设置设备根密钥
    private String devDfk;
    /**
     * Both tenant fields are explicitly null until their setters run; the getters do not
     * substitute a default.
     */
    private String tenant_id= null;
    private String tenant_auth_info= null;

    public UserConfig(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getCertServerUrl() {
        return certServerUrl;
    }

    public void setCertServerUrl(String certServerUrl) {
        this.certServerUrl = certServerUrl;
    }

    public int getCertExpiredDays() {
        return certExpiredDays;
    }

    public void setCertExpiredDays(int certExpiredDays) {
        this.certExpiredDays = certExpiredDays;
    }

    public String getSksServerUrl() {
        return sksServerUrl;
    }

    public void setSksServerUrl(String sksServerUrl) {
        this.sksServerUrl = sksServerUrl;
    }

    public int getTrustPartialChain() {
        return trustPartialChain;
    }

    /**
     * This setter and the next three return this so calls can be chained, while most other setters
     * here return void.
     */
    public UserConfig setTrustPartialChain(int trustPartialChain) {
        this.trustPartialChain = trustPartialChain;
        return this;
    }

    public String getClientCertFile() {
        return clientCertFile;
    }

    public UserConfig setClientCertFile(String clientCertFile) {
        this.clientCertFile = clientCertFile;
        return this;
    }

    public String getClientCertPwd() {
        return clientCertPwd;
    }

    public UserConfig setClientCertPwd(String clientCertPwd) {
        this.clientCertPwd = clientCertPwd;
        return this;
    }

    public String getSimpleAuthSecret() {
        return simpleAuthSecret;
    }

    public UserConfig setSimpleAuthSecret(String simpleAuthSecret) {
        this.simpleAuthSecret = simpleAuthSecret;
        return this;
    }

    public String[] getCertChain() {
        return certChain;
    }

    public void setCertChain(String[] certChain) {
        this.certChain = certChain;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(String log_dir) {
        this.logDir = log_dir;
    }

    /**
     * Returns the stored map itself, so putting entries into it changes the config but leaves
     * extJson as it was; call setExt again to rebuild the JSON.
     */
    public Map<String, String> getExt() {
        return ext;
    }

    public int getPinRetryCount() {
        return pinRetryCount;
    }

    public void setPinRetryCount(int pinRetryCount) {
        this.pinRetryCount = pinRetryCount;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int getSimpleAuth() {
        return simpleAuth;
    }

    public void setSimpleAuth(int simpleAuth) {
        this.simpleAuth = simpleAuth;
    }

    public String getTermInfo() {
        return termInfo;
    }

    public void setTermInfo(String termInfo) {
        this.termInfo = termInfo;
    }

    /**
     * Also rebuilds extJson. A null map stores null in ext and in extJson.
     */
    public void setExt(Map<String, String> ext) {
        this.ext = ext;
        StringBuilder sb = new StringBuilder("{");
        if (ext != null) {
            // Entry order follows the map's iteration order, e.g. {"a":"1","b":"2"}. Keys and
            // values are written between quotes with their backslashes, double quotes and line
            // breaks escaped, so a null value becomes "null".
            for (Map.Entry<String, String> stringEntry : ext.entrySet()) {
                sb.append("\"");
                sb.append(jsonEscape(String.valueOf(stringEntry.getKey())));
                sb.append("\"");
                sb.append(":");
                sb.append("\"");
                sb.append(jsonEscape(String.valueOf(stringEntry.getValue())));
                sb.append("\"");
                sb.append(",");
            }
            // 去掉最后一个逗号；空Map时没有逗号
            if (!ext.isEmpty()) {
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append("}");
            this.extJson = sb.toString();
        } else {
            this.extJson = null;
        }
    }

    /**
     * Backslashes are replaced first so that the backslashes added for quotes and line breaks are
     * not doubled again; for example a"b becomes a\"b, and a\b becomes a\\b.
     */
    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Null until setExt runs with a non-null map; an empty map gives {}, and a map holding only a
     * to 1 gives {"a":"1"}, the trailing comma having been removed.
     */
    public String getExtJson() {
        return extJson;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getCertDir() {
        return certDir;
    }

    public void setCertDir(String certDir) {
        this.certDir = certDir;
    }

    public String getDevDfk() {
        return devDfk;
    }

    public void setDevDfk(String devDfk) {
        this.devDfk = devDfk;
    }

    public void setTenant_id(String tenant_id) {
        this.tenant_id = tenant_id;
    }

    public String getTenant_id() {
        return tenant_id;
    }

    public void setTenant_auth_info(String tenant_auth_info) {
        this.tenant_auth_info = tenant_auth_info;
    }

    public String getTenant_auth_info() {
        return tenant_auth_info;
    }
}
