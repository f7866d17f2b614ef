package com.af.v4.system.common.liuli;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 测试用的服务：与使用本库的服务一样扫描 com.af.v4
 */
@SpringBootApplication(scanBasePackages = "com.af.v4")
public class TestApplication {
}
