/*
 * Spring component that reads tenant name, application name and active profile from properties
 * once at construction. It then exposes them unchanged, except that the profile is turned into an
 * EnvType.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 应用工具类，提供当前应用的租户名、应用名和环境类型
 */
@Component
public class ApplicationUtils {
    // 租户名
    private final String tenantName;
    // 应用名，即琉璃配置的命名空间名
    private final String applicationName;
    // 环境类型
    private final EnvType envType;

    /**
     * 构造函数
     *
     * @param tenantName      租户名（tenant.name）
     * @param applicationName 应用名（spring.application.name）
     * @param environment     环境（spring.profiles.active，如 dev、test、prod）
     */
    public ApplicationUtils(@Value("${tenant.name}") String tenantName,
                            @Value("${spring.application.name}") String applicationName,
                            @Value("${spring.profiles.active}") String environment) {
        this.tenantName = tenantName;
        this.applicationName = applicationName;
        // The profile is trimmed and upper-cased before lookup, so " dev " is looked up as the
        // constant DEV. A name with no matching constant makes valueOf throw
        // IllegalArgumentException, and the bean then fails to be created.
        this.envType = EnvType.valueOf(environment.trim().toUpperCase());
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public EnvType getEnvType() {
        return envType;
    }
}
