package com.af.v4.system.common.liuli.config.parser.curd.enums;

/**
 * 表单字段的查询类型
 */
public enum QueryTypeEnum {
    // 等于
    EQUALS("="),
    // 不等于
    NO_EQUALS("!="),
    // 小于
    LESS_THAN("<"),
    // 小于等于
    LESS_THAN_EQUALS("<="),
    // 大于
    GREATER_THAN(">"),
    // 大于等于
    GREATER_THAN_EQUALS(">="),
    // 包含
    INNER_LIKE("%like%"),
    // 以值结尾
    LEFT_LIKE("%like"),
    // 以值开头
    RIGHT_LIKE("like%"),
    // 在列表中
    IN("in"),
    // 不在列表中
    NOT_IN("not in"),
    // 在区间内
    BETWEEN("between");

    /**
     * 配置中的查询类型值
     */
    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 是否为存在的查询类型
     *
     * @param value 查询类型值
     */
    public static boolean is(String value) {
        return toType(value) != null;
    }

    /**
     * 根据查询类型值获取查询类型
     *
     * @param value 查询类型值
     * @return 查询类型，不存在时返回null
     */
    public static QueryTypeEnum toType(String value) {
        for (QueryTypeEnum type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }
}
