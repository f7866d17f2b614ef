package com.af.v4.system.common.plugins.http;

import cn.hutool.http.HttpUtil;

import org.json.JSONObject;

/**
 * 替代实现：af-v4 框架的HTTP工具（仅含本库调用的成员），由 hutool 发出请求
 */
public class RestTools {

    /**
     * 以JSON请求体发送POST请求
     *
     * @param url    请求地址
     * @param params 请求参数
     * @return 响应内容
     */
    public static String post(String url, JSONObject params) {
        return HttpUtil.post(url, params.toString());
    }
}
