/*
 * Base for config types that need no precompilation. A subclass fixes its type through the
 * constructor, and parse hands the config back untouched.
 */
package com.af.v4.system.common.liuli.config.parser;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;

/**
 * 无需预编译的配置类型的解析器，原样返回配置
 */
public abstract class NativeConfigParser extends ConfigParser {
    // 适用的类型
    private final LiuLiConfigTypeEnum type;

    protected NativeConfigParser(LiuLiConfigTypeEnum type) {
        this.type = type;
    }

    @Override
    public LiuLiConfigTypeEnum getType() {
        return type;
    }

    @Override
    public JSONObject parse(JSONObject config) {
        // Returns the caller's own object, not a copy, so later edits to it also show in the
        // result.
        return config;
    }
}
