package com.af.v4.system.common.core.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 替代实现：af-v4 框架的 SpringUtils（仅含本库调用的成员），从运行中的 Spring 容器获取 Bean
 */
@Component
public class SpringUtils implements ApplicationContextAware {
    // 运行中的 Spring 容器
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        SpringUtils.applicationContext = context;
    }

    /**
     * 按类型获取 Bean
     *
     * @param clazz Bean 类型
     */
    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }
}
