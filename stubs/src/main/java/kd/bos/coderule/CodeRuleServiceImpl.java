// Stand-in for the platform's code rule service implementation: numbers come from CodeRuleServiceHelper.
package kd.bos.coderule;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleServiceImpl implements ICodeRuleService {

    @Override
    public String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return CodeRuleServiceHelper.getNumber(entityNumber, dataEntity, orgId);
    }
}
