/*
 * Spring component that supplies the SQL parser; all parsing is inherited from NativeConfigParser,
 * and this class only sets the type.
 */
package com.af.v4.system.common.liuli.config.parser.sql;

import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.NativeConfigParser;

import org.springframework.stereotype.Component;

/**
 * SQL配置解析器，该类型无需预编译
 */
@Component
public class SQLConfigParser extends NativeConfigParser {

    /**
     * Spring creates the bean through this no-argument constructor.
     */
    public SQLConfigParser() {
        super(LiuLiConfigTypeEnum.SQL);
    }
}
