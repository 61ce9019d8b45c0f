package com.zentafen.smf.model.config;

/**
 * 各类配置的基类
 */
public abstract class SmfApiConfig {
}
