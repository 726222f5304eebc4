// Stand-in for the tax base module's access rule lookup: the rules (own and shared through sharing plans) that apply
// to an org.
package kd.taxc.bdtaxr.business.rule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface RuleAccessConfigService {

    List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter accessWhereFilter, QFilter sharingPlanWhereFilter);
}
