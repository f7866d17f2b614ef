package com.af.v4.system.common.plugins.core;

import java.util.StringJoiner;

import org.json.JSONArray;

/**
 * 替代实现：af-v4 框架的通用工具（仅含本库调用的成员）
 */
public class CommonTools {

    /**
     * 将数组拼接为SQL的值列表，如 ["a","b"] 为 'a','b'
     *
     * @param array 数组
     */
    public static String union(JSONArray array) {
        StringJoiner joiner = new StringJoiner(",");
        array.forEach(item -> joiner.add("'" + String.valueOf(item).replace("'", "''") + "'"));
        return joiner.toString();
    }
}
