/*
 * Supplies this draft's rule calculation service by registering one rule engine,
 * TcvatNcpGjzjxsDraftDynRuleEngineBusiness, created anew each time the list is built.
 */
package kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.gjzjxsdg;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleCalculateService;

public class TcvatNcpGjzjxsDraftDynCalculateBusiness extends AbstractRuleCalculateService {

    protected List<RuleEngineService> registerRuleEngineService() {
        List<RuleEngineService> list = new ArrayList<>();
        list.add(new TcvatNcpGjzjxsDraftDynRuleEngineBusiness());
        return list;
    }

}
