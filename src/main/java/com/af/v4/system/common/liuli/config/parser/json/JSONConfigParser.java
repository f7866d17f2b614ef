package com.af.v4.system.common.liuli.config.parser.json;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * JSON配置解析器，该类型无需预编译，原样返回配置
 */
@Component
public class JSONConfigParser extends ConfigParser {

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.JSON;
    }

    @Override
    public JSONObject parse(JSONObject config) {
        return config;
    }
}
