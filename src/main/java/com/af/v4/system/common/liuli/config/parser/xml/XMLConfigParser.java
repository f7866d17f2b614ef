/*
 * Spring component that supplies the XML parser; all parsing is inherited from NativeConfigParser,
 * and this class only sets the type.
 */
package com.af.v4.system.common.liuli.config.parser.xml;

import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.NativeConfigParser;

import org.springframework.stereotype.Component;

/**
 * XML配置解析器，该类型无需预编译
 */
@Component
public class XMLConfigParser extends NativeConfigParser {

    /**
     * Spring creates the bean through this no-argument constructor.
     */
    public XMLConfigParser() {
        super(LiuLiConfigTypeEnum.XML);
    }
}
