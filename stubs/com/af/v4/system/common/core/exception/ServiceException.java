package com.af.v4.system.common.core.exception;

/**
 * 替代实现：af-v4 框架的业务异常（仅含本库调用的成员）
 */
public class ServiceException extends RuntimeException {
    // 错误码
    private final Integer code;

    /**
     * 构造函数
     *
     * @param message 错误信息
     * @param code    错误码
     */
    public ServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
