/*
 * Picks the concrete parser class for a config type and returns that class's Spring bean rather
 * than a new instance. Subclasses report the type they handle through getType and turn a config
 * JSONObject into a parsed JSONObject through parse, so callers go through build and then call
 * parse on the returned object.
 */
package com.af.v4.system.common.liuli.config;

import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.CRUDFormConfigParser;
import com.af.v4.system.common.liuli.config.parser.dict.DictionaryConfigParser;
import com.af.v4.system.common.liuli.config.parser.json.JSONConfigParser;
import com.af.v4.system.common.liuli.config.parser.logic.LogicConfigParser;
import com.af.v4.system.common.liuli.config.parser.report.ReportConfigParser;
import com.af.v4.system.common.liuli.config.parser.simpleform.SimpleFormConfigParser;
import com.af.v4.system.common.liuli.config.parser.sql.SQLConfigParser;
import com.af.v4.system.common.liuli.config.parser.workflow.WorkFlowConfigParser;
import com.af.v4.system.common.liuli.config.parser.xml.XMLConfigParser;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

@Component
public abstract class ConfigParser {

    /**
     * 构建单一样式配置解析器
     *
     * @param liuLiConfigTypeEnum 单一样式配置类型
     */
    public static ConfigParser build(LiuLiConfigTypeEnum liuLiConfigTypeEnum) {
        // A null argument makes the enum switch throw NullPointerException before any lookup
        // happens.
        Class<? extends ConfigParser> clazz;
        switch (liuLiConfigTypeEnum) {
            case CRUD_FORM -> clazz = CRUDFormConfigParser.class;
            case SIMPLE_FORM -> clazz = SimpleFormConfigParser.class;
            case LOGIC -> clazz = LogicConfigParser.class;
            case SQL -> clazz = SQLConfigParser.class;
            case REPORT -> clazz = ReportConfigParser.class;
            case XML -> clazz = XMLConfigParser.class;
            case DICTIONARY -> clazz = DictionaryConfigParser.class;
            case WORK_FLOW -> clazz = WorkFlowConfigParser.class;
            // Any enum value not matched above falls back to the JSON parser.
            default -> clazz = JSONConfigParser.class;
        }
        // The chosen class must be registered as a bean, since the instance comes from the Spring
        // context through SpringUtils.
        return SpringUtils.getBean(clazz);
    }

    /**
     * 获取适用的类型
     */
    public abstract LiuLiConfigTypeEnum getType();

    /**
     * 解析配置
     *
     * @param config 配置数据
     */
    public abstract JSONObject parse(JSONObject config);

}
