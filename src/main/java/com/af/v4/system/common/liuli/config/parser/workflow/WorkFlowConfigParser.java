/*
 * Spring component that supplies the WORK_FLOW parser; all parsing is inherited from
 * NativeConfigParser, and this class only sets the type.
 */
package com.af.v4.system.common.liuli.config.parser.workflow;

import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.NativeConfigParser;

import org.springframework.stereotype.Component;

/**
 * 工作流配置解析器，该类型无需预编译
 */
@Component
public class WorkFlowConfigParser extends NativeConfigParser {

    /**
     * Spring creates the bean through this no-argument constructor.
     */
    public WorkFlowConfigParser() {
        super(LiuLiConfigTypeEnum.WORK_FLOW);
    }
}
