package com.af.v4.system.common.liuli.config.service;

import com.af.v4.stubs.StandInServer;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.TestApplication;
import com.af.v4.system.common.plugins.http.RestTools;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.redisson.Redisson;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 琉璃配置服务的测试：琉璃配置中心与 af-system 为替身服务器，Redis 为真实服务
 */
@SpringBootTest
@DirtiesContext
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LiuLiConfigServiceTest {
    // 替身服务器（琉璃配置中心与 af-system）
    private static HttpServer server;
    // 替身服务器地址
    private static String url;
    // 测试自己的 Redis 客户端
    private static RedissonClient redis;

    /**
     * This bean comes from the context built with the properties registered in standIn.
     */
    @Autowired
    private LiuLiConfigService service;

    /**
     * Spring calls this before it creates the context. The server binds a free port, chosen by
     * passing 0, and both service URLs point at it.
     */
    @DynamicPropertySource
    static void standIn(DynamicPropertyRegistry registry) throws IOException {
        server = StandInServer.start(0, Path.of("stubs/liuli-configs.json"));
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        registry.add("liuli.cloud-url", () -> url);
        registry.add("services.af-system.url", () -> url);
    }

    @BeforeAll
    static void clearCaches() {
        // The prefix delete and the local-cache clear keep entries from earlier runs or contexts
        // from answering get, because the local cache is static and shared within the JVM.
        Config config = new Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        redis = Redisson.create(config);
        redis.getKeys().deleteByPattern("LiuLiConfigCache@*");
        LiuLiConfigService.getLiuliConfigLocalCache().clear();
    }

    @AfterAll
    static void stop() {
        // Cache keys created by the tests are removed again before the Redis client and the server
        // shut down.
        redis.getKeys().deleteByPattern("LiuLiConfigCache@*");
        redis.shutdown();
        server.stop(0);
    }

    /**
     * The tenant is af and the namespace is af-demo, matching the application under test; only the
     * environment and config name vary.
     */
    private static String cacheKey(String environment, String configName) {
        return LiuLiConfigService.getConfigCacheKey("af", "af-demo", environment, configName);
    }

    private static JSONObject afSystemParams(String environment, String configName) {
        return new JSONObject().put("tenantName", "af").put("namespaceName", "af-demo")
                .put("environment", environment).put("configName", configName);
    }

    /**
     * af-system 中保存的配置
     */
    private static JSONObject afSystemConfig(String environment, String configName) {
        // af-system wraps its answer in data; content is a JSON string, and it is absent when
        // nothing is stored, so the method returns null.
        JSONObject data = new JSONObject(RestTools.post(url + "/logic/getLiuLiConfig", afSystemParams(environment, configName))).getJSONObject("data");
        return data.has("content") ? new JSONObject(data.getString("content")) : null;
    }

    private static void putAfSystemConfig(String environment, String configName, JSONObject content) {
        RestTools.post(url + "/logic/addLiuLiConfig", afSystemParams(environment, configName).put("configContent", content));
    }

    @Test
    void getsFromTheCenterThenRedisThenAfSystem() {
        // The first get finds nothing in the caches. It fetches from the center, precompiles the
        // config, adds $globalProp, and writes it to Redis and af-system.
        JSONObject config = service.get("user_crud");
        assertEquals("SELECT COUNT(0) FROM t_user u", config.getJSONObject("queryParamsMap").getString("countSql"));
        assertEquals(new JSONObject("{module: 'user', environment: 'test', version: '3', namespaceName: 'af-demo', tenantAlias: 'af'}")
                .toMap(), config.getJSONObject("$globalProp").toMap());
        assertTrue(config.similar(redis.getBucket(cacheKey("test", "user_crud")).get()));
        assertTrue(config.similar(afSystemConfig("test", "user_crud")));
        // 调用方得到的是副本
        config.put("tableName", "changed");
        assertEquals("t_user", service.get("user_crud").getString("tableName"));

        // A Redis entry is used once the local cache is cleared, even though af-system and the
        // center still hold the real config.
        redis.getBucket(cacheKey("test", "user_crud")).set(new JSONObject().put("from", "redis"));
        LiuLiConfigService.getLiuliConfigLocalCache().clear();
        assertEquals("redis", service.get("user_crud").getString("from"));

        // With the Redis entry deleted, the value comes from af-system rather than the center.
        putAfSystemConfig("test", "user_crud", new JSONObject().put("from", "af-system"));
        redis.getBucket(cacheKey("test", "user_crud")).delete();
        LiuLiConfigService.getLiuliConfigLocalCache().clear();
        assertEquals("af-system", service.get("user_crud").getString("from"));
    }

    @Test
    void missingConfigIsNullAndCachedOrThrows() {
        // A missing config returns null by default, and that empty result is cached.
        assertNull(service.get("no_such_config"));
        // 已缓存空配置，不再请求，所以也不抛出异常；redis 中的空配置同样有效
        assertNull(service.get("no_such_config", true));
        LiuLiConfigService.getLiuliConfigLocalCache().clear();
        // After the local cache is cleared, the empty entry in Redis still answers without a
        // request.
        assertNull(service.get("no_such_config", true));

        // A name never fetched before reaches the center; with the second argument true the result
        // is a ServiceException with code 404.
        ServiceException e = assertThrows(ServiceException.class, () -> service.get("other_missing_config", true));
        assertEquals("配置[other_missing_config]不存在", e.getMessage());
        assertEquals(404, e.getCode());
    }

    @Test
    void getBySelfSkipsTheParentEnvironment() {
        // system_param exists only in a parent environment, so getBySelf returns null and caches
        // that under the key get also uses. Both caches must be cleared before get can walk up and
        // find pageSize 20.
        assertNull(service.getBySelf("system_param"));
        redis.getBucket(cacheKey("test", "system_param")).delete();
        LiuLiConfigService.getLiuliConfigLocalCache().clear();
        assertEquals(20, service.get("system_param").getInt("pageSize"));
    }

    @Test
    void getAllGivesEveryConfigOfTheNamespace() {
        JSONObject all = service.getAll();
        // getAll walks the environment chain, so it includes system_param from the parent.
        assertEquals(Set.of("user_crud", "gender_dict", "sms_setting", "system_param"), all.keySet());
        assertEquals("男", all.getJSONObject("gender_dict").getJSONArray("value").getJSONObject(0).getString("label"));
    }

    /**
     * 琉璃配置中心没有该命名空间时为空结果；另建的服务替换了 SpringUtils 的上下文，所以放在后面运行
     */
    @Test
    @Order(Integer.MAX_VALUE - 1)
    void getAllOfAnUnknownNamespaceIsEmpty() {
        // A second context under another application name asks for a namespace the center does not
        // know, and the result is empty instead of an exception.
        try (ConfigurableApplicationContext other = new SpringApplicationBuilder(TestApplication.class)
                .run("--spring.application.name=no-such-app", "--liuli.cloud-url=" + url, "--services.af-system.url=" + url)) {
            assertTrue(other.getBean(LiuLiConfigService.class).getAll().isEmpty());
        }
    }

    @Test
    void nativeConfigIsNotPrecompiled() {
        // The raw content comes back without queryParamsMap, while $configProp is passed through.
        JSONObject config = service.getNativeConfigByRequest("user_crud");
        assertEquals("t_user", config.getString("tableName"));
        assertFalse(config.has("queryParamsMap"));
        // 原始配置不进入缓存
        assertTrue(service.get("user_crud").has("queryParamsMap"));
        assertEquals(new JSONObject().put("editable", false).toMap(),
                service.getNativeConfigByRequest("sms_setting").getJSONObject("$configProp").toMap());
    }

    @Test
    void removeCacheIsPublished() throws Exception {
        // The listener is registered before removeCache so the published message cannot be missed;
        // get waits at most 10 seconds.
        CompletableFuture<Object> received = new CompletableFuture<>();
        RTopic topic = redis.getTopic("Topic_LiuLi_ClearCache");
        topic.addListener(Object.class, (channel, message) -> received.complete(message));
        service.removeCache("af-demo", "test", "user_crud");
        JSONObject message = (JSONObject) received.get(10, TimeUnit.SECONDS);
        assertEquals(Set.of("af-demo", "test", "user_crud"), Set.of(message.getString("namespaceName"),
                message.getString("environment"), message.getString("configName")));
        topic.removeAllListeners();
    }

    /**
     * 开发环境只从琉璃配置中心获取，不读写 redis 与 af-system；最后运行，因为环境类型是静态的
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void devReadsAndWritesNoSharedCache() {
        // Redis and af-system are seeded with other values. The dev context still reads retry 3
        // from the center, and afterwards both seeded values are unchanged.
        redis.getBucket(cacheKey("dev", "sms_setting")).set(new JSONObject().put("from", "redis"));
        putAfSystemConfig("dev", "sms_setting", new JSONObject().put("from", "af-system"));
        try (ConfigurableApplicationContext dev = new SpringApplicationBuilder(TestApplication.class)
                .run("--spring.profiles.active=dev", "--liuli.cloud-url=" + url, "--services.af-system.url=" + url)) {
            assertEquals(3, dev.getBean(LiuLiConfigService.class).get("sms_setting").getInt("retry"));
        }
        assertEquals("redis", ((JSONObject) redis.getBucket(cacheKey("dev", "sms_setting")).get()).getString("from"));
        assertEquals("af-system", afSystemConfig("dev", "sms_setting").getString("from"));
    }
}
