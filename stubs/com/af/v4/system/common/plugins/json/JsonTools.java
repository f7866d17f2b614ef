package com.af.v4.system.common.plugins.json;

import org.json.JSONArray;

/**
 * 替代实现：af-v4 框架的JSON工具（仅含本库调用的成员）
 */
public class JsonTools {

    /**
     * 解析JSON数组字符串
     *
     * @param value JSON数组字符串
     */
    public static JSONArray parseArray(String value) {
        return new JSONArray(value);
    }
}
