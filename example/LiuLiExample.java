/*
 * Starts a Spring Boot context and lets Spring call run as an ApplicationRunner, so the config
 * lookups happen during startup. For each config name, run feeds a lookup through show, which
 * prints it and turns any RuntimeException into null. It keeps only the result of get, and uses
 * that config's queryParamsMap to print generated SQL. It then prints getAll and removes the cache
 * of every named config, and main closes the context when run has finished.
 */
package com.af.v4.example;

import com.af.v4.system.common.liuli.config.parser.curd.utils.SQLParserUtil;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;

import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 琉璃配置客户端示例：与使用本库的服务一样扫描 com.af.v4，按命令行给出的配置名获取配置并打印
 * <p>
 * 参数：配置名... [--params=增删改查表单的查询参数JSON] [--sort=排序字段] [--order=descend]
 */
@SpringBootApplication(scanBasePackages = "com.af.v4")
public class LiuLiExample implements ApplicationRunner {
    // 琉璃配置服务
    private final LiuLiConfigService liuLiConfigService;
    // 应用工具类
    private final ApplicationUtils applicationUtils;

    /**
     * Spring injects both beans through this constructor because it is the only one.
     */
    public LiuLiExample(LiuLiConfigService liuLiConfigService, ApplicationUtils applicationUtils) {
        this.liuLiConfigService = liuLiConfigService;
        this.applicationUtils = applicationUtils;
    }

    public static void main(String[] args) {
        // SpringApplication.run calls every ApplicationRunner before it returns, so the context is
        // closed only after all output is printed.
        SpringApplication.run(LiuLiExample.class, args).close();
    }

    @Override
    public void run(ApplicationArguments args) {
        List<String> configNames = args.getNonOptionArgs();
        for (String configName : configNames) {
            System.out.println("== " + configName);
            // Only get's result is kept because the SQL step below needs its precompiled
            // queryParamsMap; the two other lookups are printed only.
            JSONObject config = show("get", () -> liuLiConfigService.get(configName));
            show("getBySelf", () -> liuLiConfigService.getBySelf(configName));
            show("getNativeConfigByRequest", () -> liuLiConfigService.getNativeConfigByRequest(configName));
            // config is null when get found nothing or show caught an exception, so the SQL step
            // is skipped in both cases.
            if (config != null && config.has("queryParamsMap")) {
                JSONObject params = new JSONObject(option(args, "params", "{}"));
                // Without --sort and --order both arguments are null, and the SQL keeps the form's
                // own default ORDER BY.
                show("SQL", () -> SQLParserUtil.getSingleStyleQuerySQL(config.getJSONObject("queryParamsMap"), params,
                        option(args, "sort", null), option(args, "order", null)));
            }
        }
        System.out.println("==");
        show("getAll", liuLiConfigService::getAll);
        // The application name and environment value are passed as namespace and environment, so
        // this clears the same entries get read.
        configNames.forEach(configName -> liuLiConfigService.removeCache(applicationUtils.getApplicationName(),
                applicationUtils.getEnvType().getValue(), configName));
        System.out.println("removeCache: " + configNames);
    }

    /**
     * 打印一次调用的结果，库抛出的异常也打印出来
     */
    private static JSONObject show(String name, Supplier<JSONObject> call) {
        try {
            JSONObject result = call.get();
            // A result that carries querySql is printed as its query SQL and count SQL; anything
            // else, null included, prints through string concatenation.
            System.out.println(name + ": " + (result != null && result.has("querySql")
                    ? "\n" + result.getString("querySql") + "\n-- 计数：\n" + result.getString("countSql") : result));
            return result;
        } catch (RuntimeException e) {
            // ServiceException is unchecked, so this also catches a missing-config error, and the
            // null return makes run skip the SQL step.
            System.out.println(name + " 出错：" + e.getMessage());
            return null;
        }
    }

    private static String option(ApplicationArguments args, String name, String defaultValue) {
        // When an option is repeated, only its first value is used.
        return args.containsOption(name) ? args.getOptionValues(name).get(0) : defaultValue;
    }
}
