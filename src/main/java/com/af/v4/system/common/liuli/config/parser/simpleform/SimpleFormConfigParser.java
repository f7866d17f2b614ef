package com.af.v4.system.common.liuli.config.parser.simpleform;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 简单表单配置解析器，该类型无需预编译，原样返回配置
 */
@Component
public class SimpleFormConfigParser extends ConfigParser {

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.SIMPLE_FORM;
    }

    @Override
    public JSONObject parse(JSONObject config) {
        return config;
    }
}
