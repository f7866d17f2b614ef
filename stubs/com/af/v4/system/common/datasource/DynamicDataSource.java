package com.af.v4.system.common.datasource;

import com.af.v4.system.common.core.utils.SpringUtils;
import com.alibaba.druid.DbType;
import com.alibaba.druid.util.JdbcUtils;

import org.springframework.core.env.Environment;

/**
 * 替代实现：af-v4 框架的动态数据源（仅含本库调用的成员），数据库类型取自设置 spring.datasource.url 的 JDBC 地址
 */
public class DynamicDataSource {

    /**
     * 获取当前数据源的数据库类型，未设置数据源时返回null
     */
    public static DbType getDbType() {
        String url = SpringUtils.getBean(Environment.class).getProperty("spring.datasource.url");
        return url == null ? null : JdbcUtils.getDbTypeRaw(url, null);
    }
}
