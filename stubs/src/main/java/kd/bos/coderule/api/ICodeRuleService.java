// Stand-in for the platform's code rule service interface.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
