/*
 * Spring component that supplies the DICTIONARY parser; all parsing comes from NativeConfigParser,
 * and this class only fixes the type.
 */
package com.af.v4.system.common.liuli.config.parser.dict;

import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.NativeConfigParser;

import org.springframework.stereotype.Component;

/**
 * 字典配置解析器，该类型无需预编译
 */
@Component
public class DictionaryConfigParser extends NativeConfigParser {

    /**
     * Public no-argument constructor that Spring uses to create the bean.
     */
    public DictionaryConfigParser() {
        super(LiuLiConfigTypeEnum.DICTIONARY);
    }
}
