#!/usr/bin/env bash
# 测试命令：本机没有 Redis 时安装并启动一个，然后构建并运行全部测试，结束时停掉自己启动的 Redis
set -e
cd "$(dirname "$0")/.."
. stubs/redis.sh
trap stop_redis EXIT
start_redis
mvn -B test "$@"
