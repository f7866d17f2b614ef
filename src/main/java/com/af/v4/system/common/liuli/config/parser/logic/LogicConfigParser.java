/*
 * Spring component that supplies the LOGIC parser; all parsing is inherited from
 * NativeConfigParser, and this class only sets the type.
 */
package com.af.v4.system.common.liuli.config.parser.logic;

import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.NativeConfigParser;

import org.springframework.stereotype.Component;

/**
 * 业务逻辑配置解析器，该类型无需预编译
 */
@Component
public class LogicConfigParser extends NativeConfigParser {

    /**
     * Spring creates the bean through this no-argument constructor.
     */
    public LogicConfigParser() {
        super(LiuLiConfigTypeEnum.LOGIC);
    }
}
