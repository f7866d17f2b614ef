/*
 * Maps each join type to the SQL keyword text that getValue returns.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

/**
 * 表连接类型
 */
public enum JoinTypeEnum {
    // 左外连接
    LEFT_OUT_JOIN("LEFT OUTER JOIN");

    /**
     * 连接关键字
     */
    private final String value;

    JoinTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
