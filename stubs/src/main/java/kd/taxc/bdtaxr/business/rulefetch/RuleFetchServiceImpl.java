// Stand-in for the tax base module's rule fetch record: keeps each fetched cell amount of an org, period and template
// (tpo_rule_fetch_result: org, skssqq, skssqz, templateid, ruleentity, ruleitem, reportitem = the report cell,
// entryname, amount, originamount), replacing what an earlier fetch stored for the same rule item.
package kd.taxc.bdtaxr.business.rulefetch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;

public class RuleFetchServiceImpl {

    public static final String ENTITY = "tpo_rule_fetch_result";

    public void addCellData(RuleFetchMainDto main) {
        if (main.getRuleFetchCellSummaryList() == null || main.getRuleFetchCellSummaryList().isEmpty()) {
            return;
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (RuleFetchCellSummaryDto cell : main.getRuleFetchCellSummaryList()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("org", "=", main.getOrgId())
                    .and(new QFilter("skssqq", "=", main.getSkssqq())).and(new QFilter("skssqz", "=", main.getSkssqz()))
                    .and(new QFilter("ruleitem", "=", cell.getRuleItem()))});
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("org", main.getOrgId());
            row.set("skssqq", main.getSkssqq());
            row.set("skssqz", main.getSkssqz());
            row.set("templateid", main.getTemplateId());
            row.set("ruleentity", cell.getRuleEntity());
            row.set("ruleitem", cell.getRuleItem());
            row.set("reportitem", cell.getReportItem());
            row.set("entryname", cell.getFetchEntryentity());
            row.set("amount", cell.getAmount());
            row.set("originamount", cell.getOriginAmount());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
