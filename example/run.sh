#!/usr/bin/env bash
# 示例命令：本机没有 Redis 时安装并启动一个，在本机启动替身服务器（数据文件为 LIULI_DATA，默认 stubs/liuli-configs.json），
# 构建并运行示例，结束时停掉自己启动的一切
# 用法：bash example/run.sh 配置名... [--params=查询参数JSON] [--sort=排序字段] [--order=descend]
set -e
DATA=$(realpath "${LIULI_DATA:-$(dirname "$0")/../stubs/liuli-configs.json}")
PORT=${LIULI_PORT:-18080}
cd "$(dirname "$0")/.."
. stubs/redis.sh
trap '[ -z "${SERVER_PID:-}" ] || kill "$SERVER_PID"; stop_redis' EXIT
start_redis
log=$(mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt 2>&1) || { echo "$log"; exit 1; }
CP=target/classes:$(cat target/classpath.txt)
javac -nowarn -d target/example -cp "$CP" example/LiuLiExample.java
java -cp "$CP" com.af.v4.stubs.StandInServer "$PORT" "$DATA" &
SERVER_PID=$!
until port_open "$PORT"; do kill -0 "$SERVER_PID"; sleep 0.2; done
URL=http://127.0.0.1:$PORT
java -Dtenant.name=af -Dspring.application.name=af-demo -Dspring.profiles.active=test \
     -Dspring.data.redis.host=127.0.0.1 -Dspring.data.redis.port="$REDIS_PORT" -Dliuli.cloud-url="$URL" \
     -Dservices.af-system.url="$URL" -Dspring.main.banner-mode=off -Dlogging.level.root=WARN \
     -cp "target/example:$CP" com.af.v4.example.LiuLiExample "$@"
