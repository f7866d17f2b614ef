package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

/**
 * 替代实现：af-v4 框架的远程业务逻辑服务（仅含本库调用的成员），feign-core 客户端接口
 */
public interface RemoteLogicService {

    /**
     * 执行远程服务的业务逻辑
     *
     * @param logicName 业务逻辑名
     * @param params    参数（JSON字符串），作为请求体
     * @param source    调用来源
     * @return 执行结果
     */
    @RequestLine("POST /logic/{logicName}")
    @Headers({"Content-Type: application/json", "from-source: {source}"})
    R<Object> run(@Param("logicName") String logicName, String params, @Param("source") String source);
}
