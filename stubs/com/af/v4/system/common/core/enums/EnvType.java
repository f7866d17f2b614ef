package com.af.v4.system.common.core.enums;

/**
 * 替代实现：af-v4 框架的环境类型（仅含本库调用的成员）
 */
public enum EnvType {
    // 本地开发环境
    DEV("dev"),
    // 测试环境
    TEST("test"),
    // 生产环境
    PROD("prod");

    // 环境值
    private final String value;

    EnvType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
