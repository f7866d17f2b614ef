package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * 替代实现：af-v4 框架的统一响应 R（仅含本库调用的成员），对应响应JSON：{code, msg, data}
 */
public class R<T> {
    // 状态码，200为成功
    private final int code;
    // 消息
    private final String msg;
    // 数据
    private final T data;

    private R(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 由响应JSON构建
     *
     * @param response 响应JSON：{code, msg, data}
     */
    @SuppressWarnings("unchecked")
    public static <T> R<T> build(JSONObject response) {
        return new R<>(response.getInt("code"), response.optString("msg"), (T) response.opt("data"));
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    /**
     * 转回响应JSON
     */
    public JSONObject parseResponseJson() {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data);
    }
}
