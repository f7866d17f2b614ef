/*
 * Spring component that supplies the JSON parser; all parsing is inherited from
 * NativeConfigParser, and this class only sets the type.
 */
package com.af.v4.system.common.liuli.config.parser.json;

import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.NativeConfigParser;

import org.springframework.stereotype.Component;

/**
 * JSON配置解析器，该类型无需预编译
 */
@Component
public class JSONConfigParser extends NativeConfigParser {

    /**
     * Spring creates the bean through this no-argument constructor.
     */
    public JSONConfigParser() {
        super(LiuLiConfigTypeEnum.JSON);
    }
}
