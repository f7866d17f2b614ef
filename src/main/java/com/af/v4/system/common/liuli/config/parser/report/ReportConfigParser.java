/*
 * Spring component that supplies the REPORT parser; all parsing is inherited from
 * NativeConfigParser, and this class only sets the type.
 */
package com.af.v4.system.common.liuli.config.parser.report;

import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.NativeConfigParser;

import org.springframework.stereotype.Component;

/**
 * 报表配置解析器，该类型无需预编译
 */
@Component
public class ReportConfigParser extends NativeConfigParser {

    /**
     * Spring creates the bean through this no-argument constructor.
     */
    public ReportConfigParser() {
        super(LiuLiConfigTypeEnum.REPORT);
    }
}
