/*
 * Plugs one engine into AbstractRuleCalculateService: registerRuleEngineService builds a new
 * one-element list holding a fresh TcvatNcpDraftDynRuleEngineBusiness on every call.
 */
package kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.hyncpsl;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleCalculateService;

public class TcvatNcpDraftDynCalculateBusiness extends AbstractRuleCalculateService {
    protected List<RuleEngineService> registerRuleEngineService() {
        List<RuleEngineService> list = new ArrayList();
        list.add((RuleEngineService)new TcvatNcpDraftDynRuleEngineBusiness());
        return list;
    }
}
