/*
 * Spring component that supplies the SIMPLE_FORM parser; all parsing is inherited from
 * NativeConfigParser, and this class only sets the type.
 */
package com.af.v4.system.common.liuli.config.parser.simpleform;

import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.NativeConfigParser;

import org.springframework.stereotype.Component;

/**
 * 简单表单配置解析器，该类型无需预编译
 */
@Component
public class SimpleFormConfigParser extends NativeConfigParser {

    /**
     * Spring creates the bean through this public no-argument constructor.
     */
    public SimpleFormConfigParser() {
        super(LiuLiConfigTypeEnum.SIMPLE_FORM);
    }
}
