package com.af.v4.system.common.liuli.config.enums;

/**
 * 琉璃配置类型
 */
public enum LiuLiConfigTypeEnum {
    // 增删改查表单
    CRUD_FORM,
    // 简单表单
    SIMPLE_FORM,
    // 业务逻辑
    LOGIC,
    // SQL
    SQL,
    // 报表
    REPORT,
    // XML
    XML,
    // 字典
    DICTIONARY,
    // 工作流
    WORK_FLOW,
    // JSON
    JSON;

    /**
     * 根据琉璃中心下发的类型字符串获取配置类型，未知类型按JSON处理
     *
     * @param type 类型字符串
     * @return 配置类型
     */
    public static LiuLiConfigTypeEnum toType(String type) {
        for (LiuLiConfigTypeEnum value : values()) {
            if (value.name().equalsIgnoreCase(type)) {
                return value;
            }
        }
        return JSON;
    }
}
