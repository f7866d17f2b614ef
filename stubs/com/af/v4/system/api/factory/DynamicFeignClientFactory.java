package com.af.v4.system.api.factory;

import com.af.v4.system.common.core.domain.R;

import feign.Feign;
import feign.Util;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 替代实现：af-v4 框架的动态 feign 客户端工厂（仅含本库调用的成员），服务地址取自设置 services.{服务名}.url
 */
@Component
public class DynamicFeignClientFactory<T> {
    // Spring 环境设置
    private final Environment environment;

    public DynamicFeignClientFactory(Environment environment) {
        this.environment = environment;
    }

    /**
     * 获取服务的 feign 客户端，响应体解析为 R
     *
     * @param clazz       客户端接口
     * @param serviceName 服务名
     */
    public T getFeignClient(Class<T> clazz, String serviceName) {
        return Feign.builder()
                .decoder((response, type) -> R.build(new JSONObject(Util.toString(response.body().asReader(StandardCharsets.UTF_8)))))
                .target(clazz, environment.getRequiredProperty("services." + serviceName + ".url"));
    }
}
