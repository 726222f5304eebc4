// Stand-in for the tax base module's rule calculation: runs each registered rule engine on the request.
package kd.taxc.bdtaxr.business.rule.impl;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

public abstract class AbstractRuleCalculateService {

    protected abstract List<RuleEngineService> registerRuleEngineService();

    public List<RuleFetchMainDto> calculateRuleAccess(RuleEngineParamDto engineParamDto) {
        List<RuleFetchMainDto> list = new ArrayList<>();
        for (RuleEngineService service : registerRuleEngineService()) {
            list.add(service.businessHandler(engineParamDto));
        }
        return list;
    }
}
