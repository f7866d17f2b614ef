package com.af.v4.system.common.liuli.config.parser.workflow;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 工作流配置解析器，该类型无需预编译，原样返回配置
 */
@Component
public class WorkFlowConfigParser extends ConfigParser {

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.WORK_FLOW;
    }

    @Override
    public JSONObject parse(JSONObject config) {
        return config;
    }
}
