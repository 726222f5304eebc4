/*
 * Warns when prepay rules newly applied through a sharing plan would pick up the same data as
 * rules that are already saved. For each row in "planentity", the validator loads the
 * "tcvat_rule_prepay" rules listed in its "ruleentity" rows. It then compares their detail rows
 * with two sets of rules for the plan's projects: saved sharing and project rules, and private
 * rules. The comparisons go through compareRule and compareAccounting. Every match adds a warning,
 * not a fatal error, so the operation can still go on.
 */
package kd.taxc.tcvat.opplugin.prepay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.tcvat.common.util.PrepayRuleUtils;

public class PrepaySharingPlanAssignOp extends AbstractOperationServicePlugIn {
    private static String[] FIELDS_SETTING = new String[]{"bizname", "table", "amountfield", "datatype", "absolute", "datadirection",
            "filtercondition"};

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    List<String> errorList = new ArrayList<>();
                    DynamicObject entity = dataEntity.getDataEntity();
                    // Each plan row is checked on its own, but warnings from every plan of the
                    // bill go into one shared errorList.
                    DynamicObjectCollection planentity = entity.getDynamicObjectCollection("planentity");
                    for (DynamicObject plan : planentity) {
                        DynamicObjectCollection projectentity = plan.getDynamicObjectCollection("projectentity");
                        DynamicObjectCollection ruleentity = plan.getDynamicObjectCollection("ruleentity");
                        //当前方案应用下的所有规则
                        DynamicObject[] currentRuleList = BusinessDataServiceHelper.load(ruleentity.stream().map(rule -> rule.getLong("ruleid")).toArray(), MetadataServiceHelper.getDataEntityType("tcvat_rule_prepay"));
                        //应用项目
                        List<Long> projects = projectentity.stream().map(a -> a.getDynamicObject("prepayproject").getLong("id")).collect(Collectors.toList());
                        //存在项目方案的项目，已保存规则
                        List<DynamicObject> sharingAndProjectRules = PrepayRuleUtils.getSharingRules(projects, plan.getLong("id"), false);
                        // Each applied rule is compared with each saved rule twice. The
                        // "deduction" prefix checks the "deductionentry" rows using fields such as
                        // "deductionbizname". The "entity" suffix checks the "entryentity" rows
                        // using fields without a prefix.
                        for (DynamicObject current : currentRuleList) {
                            for (DynamicObject saved : sharingAndProjectRules) {
                                compareRule(current,saved,errorList,"deduction","");
                                compareRule(current,saved,errorList,"","entity");
                            }
                        }
                        //private项目属性
                        List<DynamicObject> privateRules = PrepayRuleUtils.getPrivateRules(projects,false);
                        // The set drops duplicate project ids, so a project listed twice in
                        // "projectentity" still has its private rules compared only once.
                        HashSet<Long> set = new HashSet<> ();
                        set.addAll(projects);
                        // Private rules are grouped by their "prepayproject.id", so each plan
                        // project is matched only against its own private rules.
                        Map<Long, List<DynamicObject>> map = privateRules.stream().collect(Collectors.groupingBy(a -> a.getLong("prepayproject.id")));
                        for(Long project : set){
                            if(map.containsKey(project)){
                                List<DynamicObject> privateRuleList = map.get(project);
                                for (DynamicObject current : currentRuleList) {
                                    for (DynamicObject saved : privateRuleList) {
                                        compareRule(current,saved,errorList,"deduction","");
                                        compareRule(current,saved,errorList,"","entity");
                                    }
                                }
                            }
                        }
                    }
                    // The warnings are attached only after every plan row of this bill has been
                    // checked.
                    if(!errorList.isEmpty()){
                        for(String msg : errorList){
                            addWarningMessage(dataEntity,msg);
                        }
                    }
                }
            }
        });
    }

    /**
     * 根据字段对比规则
     * @param current 当前方案规则
     * @param saved 已配置规则
     * @param msgList 错误信息
     */
    private void compareRule(DynamicObject current,DynamicObject saved, List<String> msgList, String prefix, String suffix){
        // One message is added for each pair of matching rows. Two rules that share several
        // identical detail rows therefore produce several messages.
        DynamicObjectCollection currentEntry = current.getDynamicObjectCollection(prefix +"entry"+suffix);
        DynamicObjectCollection savedEntry = saved.getDynamicObjectCollection(prefix +"entry"+suffix);
        for (DynamicObject currentRow : currentEntry) {
            for (DynamicObject savedRow : savedEntry) {
                // A rule is never reported against itself. When the loaded rule and the saved rule
                // have the same "id", none of their row pairs count as duplicates.
                if(!current.get("id").equals(saved.get("id"))) {
                    boolean equals = compareAccounting(currentRow, savedRow, FIELDS_SETTING,prefix);
                    if (equals) {
                        String errMsg = ResManager.loadKDString("所选择的编码是“%1$s”的预缴项目取数规则，和被共享核算组织“%2$s” 编码是“%3$s”的规则明细内容重复，为避免重复取数，请调整共享方案，或修改对应的规则配置", "PrepaySharingPlanAssignOp_0", "taxc-tcvat", new Object[0]);
                        // The message shows the current rule's number, then the saved rule's
                        // organization name, then the saved rule's number, filling %1$s, %2$s and
                        // %3$s in that order.
                        String msg = String.format(errMsg, current.getString("number"), saved.getDynamicObject("org").getString("name"), saved.getString("number"));
                        msgList.add(msg);
                    }
                }
            }
        }
    }

    /**
     * 根据字段对比规则明细行
     * @param current 当前规则明细行
     * @param saved 已存在规则明细行
     * @param filtersName 对比的字段
     * @return 是否相同
     */
    private boolean compareAccounting(DynamicObject current, DynamicObject saved, String[] filtersName, String prefix){
        // A field that is null on the current row is treated as a match. For example, if bizname
        // and table are equal and every other field is null on the current row, the rows are still
        // reported as equal.
        boolean equals = true;
        for(String field:filtersName){
            if(null!=current.get(prefix +field)&&!current.get(prefix +field).equals(saved.get(prefix +field))){
                equals = false;
                break;
            }
        }
        return equals;
    }

}
