/*
 * Resolves named configuration objects through tiers, each tried only when the one before returns
 * nothing: a process-wide LRU map of 200 entries, then Redis, then the af-system logic service
 * reached through a Feign client, then an HTTP POST to the cloud center. A value found in a lower
 * tier is written back to the local map and Redis, and cloud results are also saved through
 * af-system. After the first cache miss, the lower tiers run inside redisService.lock keyed by the
 * cache key, and the cache is checked again inside the lock so a value written meanwhile by
 * another caller is reused. When the environment is DEV, the Redis reads and writes and both
 * af-system calls are skipped. A miss can be cached as a shared empty marker, so later calls
 * return null without repeating the lookups.
 */
package com.af.v4.system.common.liuli.config.service;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.LRUCache;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.redisson.api.RTopic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 琉璃配置服务类，用于获取和管理琉璃配置信息。
 */
@Service
public class LiuLiConfigService {
    // 缓存最大容量
    private static final int CACHE_MAX_SIZE = 200;
    // 配置组名
    public static final String NAMESPACE_CONFIGS_KEY = "_nameSpaceGroup_";
    // 本地缓存，缓存最大容量为200
    private static final LRUCache<String, JSONObject> LIULI_CONFIG_LOCAL_CACHE = CacheUtil.newLRUCache(CACHE_MAX_SIZE);
    // 获取配置的路径
    private static final String GET_CONFIG_PATH = "/af-liuli/logic/openapi/getConfigByClient";
    // 日志记录器
    private static final Logger LOGGER = LoggerFactory.getLogger(LiuLiConfigService.class);

    /**
     * 获取配置缓存键
     * @param tenantName 租户名
     * @param namespaceName 命名空间名
     * @param environment 环境类型
     * @param configName 配置名
     * @return 配置缓存键
     */
    public static String getConfigCacheKey(String tenantName, String namespaceName, String environment, String configName) {
        // Joins the four parts with underscores after a fixed prefix, e.g. tenant "t1", namespace
        // "app", environment "prod" and config "db" give "LiuLiConfigCache@t1_app_prod_db"; the
        // same key names the entry in the local map, in Redis and in the lock.
        return "LiuLiConfigCache@" + tenantName + "_" + namespaceName + "_" + environment + "_" + configName;
    }

    /**
     * Returns the shared static map itself rather than a copy, so anything a caller puts or
     * removes here changes what get returns.
     */
    public static LRUCache<String, JSONObject> getLiuliConfigLocalCache() {
        return LIULI_CONFIG_LOCAL_CACHE;
    }

    // 环境类型
    private static EnvType envType = null;
    // 琉璃工具类
    private final LiuLiUtil liuLiUtil;
    // 应用工具类
    private final ApplicationUtils applicationUtils;
    // redis缓存服务
    private final RedisService redisService;

    // afSystem的feign模块
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;

    /**
     * 构造函数
     *
     * @param liuLiUtil                琉璃工具类
     * @param applicationUtils         应用工具类
     * @param redisService             redis缓存服务
     * @param dynamicFeignClientFactory feign客户端工厂
     */
    public LiuLiConfigService(LiuLiUtil liuLiUtil, ApplicationUtils applicationUtils, RedisService redisService, DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory) {
        this.liuLiUtil = liuLiUtil;
        this.applicationUtils = applicationUtils;
        this.redisService = redisService;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        // envType is static, so each construction overwrites the value that every instance reads
        // in getConfigByCache, getConfigByDatabase, addCache and addDatabase.
        envType = applicationUtils.getEnvType();
    }

    /**
     * 获取配置信息的方法
     *
     * @param configName 配置名称，不应为空
     * @return 返回配置的JSON对象
     */
    public JSONObject get(String configName) {
        // 调用重载方法，传入默认参数false
        return get(configName, false);
    }

    /**
     * 仅获取自己配置，禁用从环境父配置获取配置参数
     *
     * @param configName 配置名
     * @return 返回配置的JSON对象
     */
    public JSONObject getBySelf(String configName) {
        // 调用重载方法，禁用抛出异常和从环境父配置获取配置参数
        return get(configName, false, false);
    }

    /**
     * 获取所有配置
     *
     * @return 配置对象
     */
    public JSONObject getAll() {
        // Passing false means a missing namespace group yields an empty object instead of an
        // exception.
        return getAll(false);
    }

    /**
     * 根据配置名获取对应的配置信息。
     *
     * @param configName 配置名，不能为空
     * @param isThrowExceptionOnConfigNotFound 如果配置名对应的配置不存在，是否抛出异常
     * @param shouldGetConfigByParent 是否应该去获取父环境里的配置参数
     * @return 返回配置信息的JSONObject对象，如果配置名为空或者配置不存在，则抛出异常或返回null
     */
    public JSONObject get(String configName, Boolean isThrowExceptionOnConfigNotFound, Boolean shouldGetConfigByParent) {
        // A null name returns at once and touches no cache, lock or remote service.
        if (configName == null) {
            LOGGER.error("配置名不能为null");
            return null;
        }
        // Control flows outward to inward: a cache miss takes the lock, the cache is read again,
        // then the database tier, then the cloud request with precompile on; only when all of
        // these fail does the handler below run.
        JSONObject configInfo = getConfigByCache(configName, lockKey -> redisService.lock(lockKey, () -> {
            // 缓存中不存在则去获取数据库（线程锁）
            return getConfigByCache(configName, cacheKey -> {
                // 缓存再次被其他线程写入，直接返回
                return getConfigByDatabase(configName, () -> {
                    // 数据库中不存在，去获取云端中的数据
                    return getConfigByRequest(configName, shouldGetConfigByParent, result -> {
                        // 请求也获不到，根据参数是否抛出异常
                        if (!isThrowExceptionOnConfigNotFound) {
                            // When exceptions are off, the marker is cached under the key, so the
                            // next get for this name hits the local map and the final check turns
                            // it into null without another remote call.
                            LOGGER.debug("获取配置失败，相关信息：{}", result);
                            // 不抛出异常返回null，并且也在本地缓存中写入空配置，避免频繁的请求
                            String tenantName = applicationUtils.getTenantName();
                            // The key here is built from applicationUtils.getEnvType() on each
                            // call, while getConfigByCache builds it from the static envType.
                            String namespaceName = applicationUtils.getApplicationName();
                            String environment = applicationUtils.getEnvType().getValue();
                            addCache(tenantName, namespaceName, environment, configName, EmptyJSONObject.SELF);
                            return null;
                        } else {
                            // The exception carries the message and code from the cloud response
                            // and leaves get through the lock callback.
                            throw new ServiceException(result.getMsg(), result.getCode());
                        }
                    }, true);
                });
            });
        }));
        // Returns a new object rebuilt from the cached value's string form, so callers who change
        // the result leave the cached entry as it was; the empty marker and null both come back as
        // null.
        return configInfo != null && !(configInfo instanceof EmptyJSONObject) ? new JSONObject(configInfo.toString()) : null;
    }

    /**
     * 获取指定配置名的配置值。
     * 此方法重载了另一个方法，增加了一个布尔类型的参数，用于指示如果配置名无效时是否抛出异常。
     *
     * @param configName 配置名，用于指定需要获取配置值的键。
     * @param isThrowExceptionOnConfigNotFound 如果配置名无效，是否抛出异常。
     * @return 返回对应配置名的配置值，以JSONObject的形式返回。
     */
    public JSONObject get(String configName, Boolean isThrowExceptionOnConfigNotFound) {
        // The two-argument form always allows lookup in the parent environment; get(name)
        // therefore means no exception and parent lookup on.
        return get(configName, isThrowExceptionOnConfigNotFound, true);
    }

    /**
     * 获取所有配置信息。
     *
     * @param isThrowExceptionOnConfigNotFound 如果配置信息未找到，是否抛出异常。
     * @return 返回包含所有配置信息的JSONObject对象。
     */
    public JSONObject getAll(Boolean isThrowExceptionOnConfigNotFound) {
        // The namespace group is fetched without a config name, so its data is expected to hold a
        // "value" array of objects that each carry a name and a content.
        JSONObject namespaceConfigs = this.get(NAMESPACE_CONFIGS_KEY, isThrowExceptionOnConfigNotFound, true);
        // 未找到命名空间的配置且不抛出异常时，返回空结果
        JSONArray configs = namespaceConfigs != null ? namespaceConfigs.getJSONArray("value") : new JSONArray();
        JSONObject result = new JSONObject();
        // Each entry maps its name to its content, e.g. value [{"name":"a","content":{"x":1}}]
        // gives {"a":{"x":1}}; a repeated name keeps the content of the later entry.
        configs.forEach(value -> {
            JSONObject valueObj = (JSONObject) value;
            result.put(valueObj.getString("name"), valueObj.getJSONObject("content"));
        });
        return result;
    }


    /**
     * 从本地缓存或redis获取配置信息。
     *
     * @param configName 配置名称，用于构建配置缓存键。
     * @param notFoundFun 当缓存未命中时，执行该函数尝试获取配置信息。
     * @return 返回获取到的配置信息的JSON对象。
     */
    private JSONObject getConfigByCache(String configName, Function<String, JSONObject> notFoundFun) {
        String tenantName = applicationUtils.getTenantName();
        String namespaceName = applicationUtils.getApplicationName();
        // The key uses the static envType set in the constructor.
        String configCacheKey = getConfigCacheKey(tenantName, namespaceName, envType.getValue(), configName);
        JSONObject configContent = LIULI_CONFIG_LOCAL_CACHE.get(configCacheKey);
        // 如果是开发环境则不走分布式获取配置
        if (envType != EnvType.DEV && configContent == null) {
            // 从redis中获取
            configContent = redisService.get(configCacheKey);
            LOGGER.debug("通过redis获取琉璃配置[{}]：{}", configName, configContent);
            // 重新赋予缓存，刷新为最新
            if (configContent != null) {
                // Copying a Redis hit into the local map lets the next call for the same key skip
                // Redis.
                LIULI_CONFIG_LOCAL_CACHE.put(configCacheKey, configContent);
            }
        }
        // The argument handed to notFoundFun is the cache key; the outer call in get uses it as
        // the lock key.
        return configContent != null ? configContent : notFoundFun.apply(configCacheKey);
    }

    /**
     * 根据配置名从数据库中获取配置信息
     * @param configName 配置名
     * @param notFoundFun 配置未找到时的回调函数
     * @return 配置信息的JSONObject对象
     */
    private JSONObject getConfigByDatabase(String configName, Supplier<JSONObject> notFoundFun) {
        // In DEV this tier goes straight to the fallback, so lookups reach the cloud request.
        if (envType == EnvType.DEV) {
            // 本地开发环境不走db写入缓存
            return notFoundFun.get();
        }
        // 通过af-system服务从数据库获取
        String tenantName = applicationUtils.getTenantName();
        String namespaceName = applicationUtils.getApplicationName();
        String environment = applicationUtils.getEnvType().getValue();
        JSONObject params = new JSONObject();
        // 构造请求参数
        params.put("tenantName", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);
        try {
            // 根据service名实例化自动生产的客户端，并调用getLiuLiConfig方法
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");
            // Runs the remote logic "getLiuLiConfig" with the parameters as a JSON string and the
            // value "inner".
            R<Object> result = remoteLogicService.run("getLiuLiConfig", params.toString(), "inner");
            // A non-200 code is only logged, and control falls through to the fallback at the end.
            if (result.getCode() != 200) {
                LOGGER.error("服务请求出错，状态码：{}，错误原因：{}", result.getCode(), result.getMsg());
            } else {
                JSONObject response = result.parseResponseJson();
                LOGGER.debug("通过数据库获取琉璃配置[{}]：{}", configName, response);
                // The config is stored as a JSON string in data.content; if that field is absent,
                // optString yields null and the fallback runs.
                String contentStr = response.getJSONObject("data").optString("content", null);
                if (contentStr != null) {
                    JSONObject content = new JSONObject(contentStr);
                    // 添加到本地缓存和redis
                    addCache(tenantName, namespaceName, environment, configName, content);
                    return content;
                }
            }
        } catch (Throwable e) {
            // Any Throwable, including Feign and JSON parsing failures, is logged and then falls
            // through to the fallback, so an af-system failure still lets the cloud request run.
            LOGGER.error("af-system服务请求失败:{}", e.getMessage());
        }
        return notFoundFun.get();
    }

    /**
     * 通过网络请求获取配置信息
     *
     * @param configName 配置名称，用于标识要获取的配置
     * @param shouldGetConfigByParent 是否按父配置获取，决定了配置获取的优先级策略
     * @param notFoundFun 当配置获取失败时执行的函数，用于处理配置获取失败的情况
     * @param isPrecompile 是否需要预编译配置，决定了配置的预处理方式
     * @return 返回获取到的配置对象
     */
    private JSONObject getConfigByRequest(String configName,
                                         Boolean shouldGetConfigByParent,
                                         Function<R<JSONObject>, JSONObject> notFoundFun,
                                         Boolean isPrecompile) {
        // 获取租户信息、命名空间名称和环境值
        String tenantName = applicationUtils.getTenantName();
        String namespaceName = applicationUtils.getApplicationName();
        String environment = applicationUtils.getEnvType().getValue();

        // 判断是否为特定配置名
        boolean hasConfigName = !Objects.equals(configName, NAMESPACE_CONFIGS_KEY);

        // 构造请求参数
        JSONObject params = new JSONObject();
        // The tenant name is sent under "tenantUUID" here, while the af-system calls use
        // "tenantName".
        params.put("tenantUUID", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("shouldGetConfigByParent", shouldGetConfigByParent);
        if (hasConfigName) {
            params.put("configName", configName);
        }

        // 发起POST请求获取配置
        String requestPath = liuLiUtil.getCloudUrl() + GET_CONFIG_PATH;
        // The response body is parsed as JSON and wrapped in R, so a body that is not JSON throws
        // before the code check.
        String cloudConfig = RestTools.post(requestPath, params);
        LOGGER.debug("通过琉璃中心获取配置[{}]：{}", configName, cloudConfig);

        // 解析响应结果
        R<JSONObject> result = R.build(new JSONObject(cloudConfig));
        // Only code 200 counts as found; any other code hands the whole R to notFoundFun, which
        // decides between null and an exception.
        if (result.getCode() == 200) {
            JSONObject data = result.getData();
            // For a named config the payload sits in data.content; for the namespace group it is
            // data itself, so the properties added below go into that object.
            JSONObject content = hasConfigName ? data.getJSONObject("content") : data;

            // 获取模块、版本、租户和命名空间信息
            String module = data.optString("module", "null");
            String version = data.optString("version", "null");
            JSONObject tenant = data.optJSONObject("tenant");
            JSONObject namespace = data.optJSONObject("namespace");

            // 构造并设置全局配置属性
            JSONObject globalProp = new JSONObject()
                    .put("module", module)
                    .put("environment", environment)
                    .put("version", version)
                    .put("namespaceName", namespace != null ? namespace.getString("f_namespace_name") : "null")
                    .put("tenantAlias", tenant != null ? tenant.getString("f_tenant_uuid") : "null");
            // Added before parsing, so the parser receives the content with $globalProp attached;
            // e.g. environment "prod" with no tenant in data gives tenantAlias "null".
            content.put("$globalProp", globalProp);

            // 设置配置属性
            JSONObject configProp = hasConfigName ? data.optJSONObject("$configProp") : null;
            // $configProp is always present, an empty object when the response has none or the
            // request is for the namespace group.
            content.put("$configProp", configProp != null ? configProp : new JSONObject());

            // 如果需要预编译配置且配置名有效，则解析配置内容
            if (isPrecompile && hasConfigName) {
                // The type string from data chooses the parser, and the parsed result replaces
                // content, so the cache and database receive the parsed form.
                LiuLiConfigTypeEnum type = LiuLiConfigTypeEnum.toType(data.getString("type"));
                content = ConfigParser.build(type).parse(content);
            }

            // 将配置写入缓存和数据库，并返回配置内容（未预编译的原始配置不写入，以免 get 取到未预编译的配置）
            if (isPrecompile) {
                // Since get always passes true, both named configs and the namespace group reach
                // the local map, Redis and af-system through these two calls.
                addCache(tenantName, namespaceName, environment, configName, content);
                addDatabase(tenantName, namespaceName, environment, configName, content);
            }
            return content;
        } else {
            // 配置获取失败，执行notFoundFun函数处理失败情况
            return notFoundFun.apply(result);
        }
    }

    /**
     * 通过请求获取琉璃配置
     * @param configName 配置名称
     * @return 返回琉璃配置，以JSONObject形式
     */
    public JSONObject getNativeConfigByRequest(String configName) {
        // Skips every cache and the database, always posts to the cloud with parent lookup on and
        // precompile off, and throws on any non-200 code; the result is not written anywhere.
        return getConfigByRequest(configName, true, result -> {
            throw new ServiceException(result.getMsg(), result.getCode());
        }, false);
    }

    /**
     * 将配置缓存到本地和Redis
     *
     * @param tenantName 租户名
     * @param namespaceName 命名空间名
     * @param environment 环境类型
     * @param configName 配置名
     * @param content 配置内容
     */
    private void addCache(String tenantName, String namespaceName, String environment, String configName, JSONObject content) {
        // The key is built from the given environment string, not from the static envType.
        String configCacheKey = getConfigCacheKey(tenantName, namespaceName, environment, configName);
        LIULI_CONFIG_LOCAL_CACHE.put(configCacheKey, content);
        // The local map is written in every environment; only the Redis write depends on envType.
        if (envType != EnvType.DEV) { // 开发环境下不写入redis
            redisService.set(configCacheKey, content);
        }
    }

    /**
     * 添加琉璃配置到数据库
     * @param tenantName 租户名称
     * @param namespaceName 命名空间名称
     * @param environment 环境
     * @param configName 配置名称
     * @param content 配置内容
     */
    private void addDatabase(String tenantName, String namespaceName, String environment, String configName, JSONObject content) {
        // DEV never saves to af-system.
        if (envType == EnvType.DEV) { // 本地开发环境不走db
            return;
        }
        // 构造请求参数
        JSONObject params = new JSONObject();
        params.put("tenantName", tenantName);
        params.put("namespaceName", namespaceName);
        params.put("environment", environment);
        params.put("configName", configName);
        params.put("configContent", content);
        try {
            // 根据service名实例化自动生产的客户端，并调用addLiuLiConfig方法
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");
            // The response is ignored; only a thrown failure is logged, and it never reaches the
            // caller.
            remoteLogicService.run("addLiuLiConfig", params.toString(), "inner");
        } catch (Throwable e) {
            LOGGER.error("af-system服务请求失败:{}", e.getMessage());
        }
    }

    /**
     * 删除redis缓存
     *
     * @param namespaceName 命名空间名称
     * @param environment   环境值
     * @param configName    配置名
     */
    public void removeCache(String namespaceName, String environment, String configName) {
        // 异步发布清除缓存消息
        RTopic clientTopic = redisService.getTopic("Topic_LiuLi_ClearCache");
        // publishAsync returns without waiting for delivery; the message has namespace,
        // environment and config name but no tenant, and nothing in this class deletes the entries
        // itself.
        clientTopic.publishAsync(new JSONObject()
                .put("namespaceName", namespaceName)
                .put("environment", environment)
                .put("configName", configName));
    }



    /**
     * Marks a cached miss; get checks for it with instanceof, so it must stay a distinct subclass,
     * and all misses share the single instance SELF.
     */
    private static class EmptyJSONObject extends JSONObject {
        public static final EmptyJSONObject SELF = new EmptyJSONObject();
    }
}
