package com.af.v4.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 替身服务器：代替无法获得的琉璃配置中心与 af-system 服务，仅供测试与示例使用
 * <p>
 * 琉璃配置中心：POST /af-liuli/logic/openapi/getConfigByClient，从JSON数据文件中按租户、命名空间、环境查找配置，
 * 数据文件格式：{租户: {命名空间: {环境: {parent: 父环境, configs: {配置名: {type, module, version, content, $configProp}}}}}}
 * <p>
 * af-system：POST /logic/getLiuLiConfig、/logic/addLiuLiConfig，配置存于内存
 * <p>
 * 启动：java com.af.v4.stubs.StandInServer 端口 数据文件
 */
public class StandInServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("替身服务器已启动：http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * 在本机回环地址上启动替身服务器
     *
     * @param port     端口，0为任选
     * @param dataFile 配置中心的数据文件
     */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        JSONObject data = new JSONObject(Files.readString(dataFile));
        // af-system 的配置存储
        Map<String, String> store = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/af-liuli/logic/openapi/getConfigByClient", exchange -> answer(exchange, params -> getConfigByClient(data, params)));
        server.createContext("/logic/getLiuLiConfig", exchange -> answer(exchange, params ->
                success(new JSONObject().put("content", store.get(storeKey(params))))));
        server.createContext("/logic/addLiuLiConfig", exchange -> answer(exchange, params -> {
            store.put(storeKey(params), params.get("configContent").toString());
            return success(new JSONObject());
        }));
        server.start();
        return server;
    }

    /**
     * 琉璃配置中心：获取一个配置，未给配置名时获取命名空间下的全部配置
     */
    private static JSONObject getConfigByClient(JSONObject data, JSONObject params) {
        String tenantName = params.getString("tenantUUID");
        String namespaceName = params.getString("namespaceName");
        JSONObject environments = data.optJSONObject(tenantName, new JSONObject()).optJSONObject(namespaceName, new JSONObject());
        String configName = params.optString("configName", null);
        if (environments.isEmpty()) {
            return new JSONObject().put("code", 404).put("msg", "命名空间[" + namespaceName + "]不存在");
        }
        // 沿环境链收集配置，自身环境的配置优先；不从父环境获取时只看自身环境
        JSONObject configs = new JSONObject();
        String environment = params.getString("environment");
        while (environment != null && environments.has(environment)) {
            JSONObject envObj = environments.getJSONObject(environment);
            JSONObject envConfigs = envObj.optJSONObject("configs", new JSONObject());
            for (String name : envConfigs.keySet()) {
                if (!configs.has(name)) {
                    configs.put(name, envConfigs.get(name));
                }
            }
            environment = params.getBoolean("shouldGetConfigByParent") ? envObj.optString("parent", null) : null;
        }
        JSONObject result;
        if (configName == null) {
            JSONArray value = new JSONArray();
            configs.keySet().forEach(name -> value.put(new JSONObject().put("name", name).put("content", configs.getJSONObject(name).get("content"))));
            result = new JSONObject().put("value", value);
        } else if (configs.has(configName)) {
            result = new JSONObject(configs.getJSONObject(configName).toString());
        } else {
            return new JSONObject().put("code", 404).put("msg", "配置[" + configName + "]不存在");
        }
        result.put("tenant", new JSONObject().put("f_tenant_uuid", tenantName));
        result.put("namespace", new JSONObject().put("f_namespace_name", namespaceName));
        return success(result);
    }

    private static String storeKey(JSONObject params) {
        return params.getString("tenantName") + "/" + params.getString("namespaceName") + "/"
                + params.getString("environment") + "/" + params.getString("configName");
    }

    private static JSONObject success(JSONObject data) {
        return new JSONObject().put("code", 200).put("msg", "success").put("data", data);
    }

    /**
     * 读取JSON请求体，以处理结果作为JSON响应
     */
    private static void answer(HttpExchange exchange, Function<JSONObject, JSONObject> handler) throws IOException {
        try (exchange) {
            JSONObject params = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = handler.apply(params).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }
}
