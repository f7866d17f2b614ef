package com.af.v4.system.common.liuli.config.parser.curd.utils;

/**
 * 配置工具类
 */
public class ConfigUtil {

    /**
     * 解析配置中的键，去掉首尾空白
     *
     * @param key 配置中的键
     * @return 可写入SQL的键
     */
    public static String parseKey(String key) {
        return key.trim();
    }
}
