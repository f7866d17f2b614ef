# 本机回环地址上的 Redis（由其它脚本 source）：start_redis 在没有 Redis 运行时，
# 用 Debian 的 redis-server 安装并启动一个；stop_redis 只停掉自己启动的那个
REDIS_PORT=${REDIS_PORT:-6379}

# 本机端口是否已有服务在监听
port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

start_redis() {
    port_open "$REDIS_PORT" && return 0
    if ! command -v redis-server >/dev/null; then
        apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server >/dev/null
        port_open "$REDIS_PORT" && return 0
    fi
    redis-server --bind 127.0.0.1 --port "$REDIS_PORT" --daemonize yes --save '' --appendonly no >/dev/null
    REDIS_STARTED=1
    for _ in $(seq 50); do
        redis-cli -p "$REDIS_PORT" ping >/dev/null 2>&1 && return 0
        sleep 0.1
    done
    echo "Redis 未能在 127.0.0.1:$REDIS_PORT 启动" >&2
    return 1
}

stop_redis() {
    if [ -n "${REDIS_STARTED:-}" ]; then
        redis-cli -p "$REDIS_PORT" shutdown nosave >/dev/null 2>&1 || true
    fi
}
