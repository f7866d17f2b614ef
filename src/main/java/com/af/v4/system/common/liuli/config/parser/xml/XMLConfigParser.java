package com.af.v4.system.common.liuli.config.parser.xml;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * XML配置解析器，该类型无需预编译，原样返回配置
 */
@Component
public class XMLConfigParser extends ConfigParser {

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.XML;
    }

    @Override
    public JSONObject parse(JSONObject config) {
        return config;
    }
}
