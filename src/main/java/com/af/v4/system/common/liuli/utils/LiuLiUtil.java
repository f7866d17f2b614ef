/*
 * Spring component holding the config center address from the liuli.cloud-url property, injected
 * once and read through getCloudUrl.
 */
package com.af.v4.system.common.liuli.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 琉璃工具类，提供琉璃配置中心的地址
 */
@Component
public class LiuLiUtil {
    // 琉璃配置中心地址
    private final String cloudUrl;

    /**
     * 构造函数
     *
     * @param cloudUrl 琉璃配置中心地址（liuli.cloud-url），如 http://127.0.0.1:8080
     */
    public LiuLiUtil(@Value("${liuli.cloud-url}") String cloudUrl) {
        // Stored exactly as configured, with no trimming or slash handling.
        this.cloudUrl = cloudUrl;
    }

    public String getCloudUrl() {
        return cloudUrl;
    }
}
