package com.af.v4.system.common.redis;

import java.util.function.Supplier;

import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 替代实现：af-v4 框架的 Redis 服务（仅含本库调用的成员），经 Redisson 使用真实的 Redis 服务器
 */
@Component
public class RedisService implements AutoCloseable {
    // Redisson 客户端
    private final RedissonClient redissonClient;

    /**
     * 构造函数
     *
     * @param host Redis 地址（spring.data.redis.host）
     * @param port Redis 端口（spring.data.redis.port）
     */
    public RedisService(@Value("${spring.data.redis.host}") String host, @Value("${spring.data.redis.port:6379}") int port) {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://" + host + ":" + port);
        this.redissonClient = Redisson.create(config);
    }

    /**
     * 在分布式锁内执行
     *
     * @param key      锁名
     * @param supplier 执行内容
     * @return 执行结果
     */
    public <T> T lock(String key, Supplier<T> supplier) {
        // 锁使用独立的键，避免与同名的缓存键冲突
        RLock lock = redissonClient.getLock("lock:" + key);
        lock.lock();
        try {
            return supplier.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * 获取缓存值，不存在时返回null
     *
     * @param key 缓存键
     */
    public <T> T get(String key) {
        return redissonClient.<T>getBucket(key).get();
    }

    /**
     * 写入缓存值（不过期）
     *
     * @param key   缓存键
     * @param value 缓存值
     */
    public void set(String key, Object value) {
        redissonClient.getBucket(key).set(value);
    }

    /**
     * 获取发布订阅主题
     *
     * @param name 主题名
     */
    public RTopic getTopic(String name) {
        return redissonClient.getTopic(name);
    }

    @Override
    public void close() {
        redissonClient.shutdown();
    }
}
