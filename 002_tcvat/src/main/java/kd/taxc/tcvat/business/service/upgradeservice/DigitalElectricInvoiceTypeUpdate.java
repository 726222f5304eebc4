/*
 * Rewrites the invoice-type wording stored in VAT rule condition columns, replacing the older
 * labels with the new ones. The program runs the conversion either from a form click or from the
 * upgrade framework before its SQL runs. In the upgrade path, success or failure and the elapsed
 * time are returned. The conversion keeps a list of table descriptors, selects the rows whose
 * condition JSON matches a LIKE pattern and whose ftable is in the descriptor's id list, and then
 * writes both text columns back for each row.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcvat.common.dto.update.RuleEntityDto;

/**
 * Acts as its own upgrade service, so the framework calls the overridden hooks here directly.
 */
public class DigitalElectricInvoiceTypeUpdate extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(DigitalElectricInvoiceTypeUpdate.class);

    @Override
    protected IUpgradeService getService() {
        // Returning this compiles only because the class is itself an IUpgradeService, through its
        // superclass.
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    @Override
    public void click(EventObject evt) {
        StringBuilder message = new StringBuilder("DigitalElectricInvoiceTypeUpdate update start\n");
        //规则相关识别，需区分是否条件配置使用了全电发票
        executeRuleInvoiceUpdate();
    }


    /**
     * Any exception from the conversion is caught here and turned into a failed result. Its log
     * holds the stack trace followed by the elapsed milliseconds. Rows already updated before the
     * failure keep their new values, because each row is written by its own executeBatch call.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        StringBuilder message = new StringBuilder("DigitalElectricInvoiceTypeUpdate update start\n");
        long startTime = System.currentTimeMillis();

        try {
            executeRuleInvoiceUpdate();
            message.append("\nDigitalElectricInvoiceTypeUpdate update complete ").append(System.currentTimeMillis() - startTime).append("ms");
        } catch (Exception e) {
            result.setSuccess(false);
            message.append(getStackTraceMessage(e)).append(System.currentTimeMillis() - startTime).append("ms");
        }
        result.setLog(message.toString());
        return result;
    }

    /**
     * Each descriptor pairs a table with its condition-JSON column, its filter column, a LIKE
     * pattern, the replacement text and a comma-separated list of ftable ids. The same table name,
     * t_tcvat_rule_entry, appears three times, each with a different id list or label pair.
     */
    private void executeRuleInvoiceUpdate(){
        List<RuleEntityDto> ruleEntityDtoList = new ArrayList<>();
        String targetContent = ResManager.loadKDString("数电票（普通发票）","DigitalElectricInvoiceTypeUpdate_0", "taxc-tcvat");
        String sourceContent =ResManager.loadKDString("%全电普票%","DigitalElectricInvoiceTypeUpdate_1", "taxc-tcvat");
        //发票类型：全电普票->数电票（普通发票）
        RuleEntityDto qtbhsEntityDto = new RuleEntityDto("t_tcvat_rule_inc_qtbhs","fconditionjson","ffiltercondition", sourceContent, targetContent,"1163062995127970816");
        RuleEntityDto qtseEntityDto = new RuleEntityDto("t_tcvat_rule_inc_qtse","fconditionjson","ffiltercondition", sourceContent, targetContent,"1163062995127970816");
        RuleEntityDto entryEntityDto = new RuleEntityDto("t_tcvat_rule_entry","ffconditionjson","ffiltercondition", sourceContent, targetContent,"1163062995127970816");
        //减免税规则
        RuleEntityDto deductEntryEntityDto = new RuleEntityDto("t_tcvat_rule_deduct_entry","ffconditionjson","ffiltercondition", sourceContent, targetContent,"1407439936361095168");
        RuleEntityDto taxEntryEntityDto = new RuleEntityDto("t_tcvat_deduct_tax_entry","fconditionjson","ffiltercondition", sourceContent, targetContent,"1407439936361095168");
        RuleEntityDto numEntryEntityDto = new RuleEntityDto("t_tcvat_deduct_num_entry","fconditionjson","ffiltercondition", sourceContent, targetContent,"1407439936361095168");
        RuleEntityDto ruleEntryEntityDto = new RuleEntityDto("t_tcvat_rule_entry","ffconditionjson","ffiltercondition", sourceContent, targetContent,"1407464068331102208,1163062995127970816");

        //发票类型：全电专票->数电票（增值税专用发票）
        String targetContent2 = ResManager.loadKDString("数电票（增值税专用发票）","DigitalElectricInvoiceTypeUpdate_2", "taxc-tcvat");
        String sourceContent2 =ResManager.loadKDString("%全电专票%","DigitalElectricInvoiceTypeUpdate_3", "taxc-tcvat");
        //减免税规则
        RuleEntityDto taxEntry2EntityDto = new RuleEntityDto("t_tcvat_deduct_tax_entry","fconditionjson","ffiltercondition", sourceContent2, targetContent2,"1407439936361095168");
        RuleEntityDto deductEntry2EntityDto = new RuleEntityDto("t_tcvat_rule_deduct_entry","ffconditionjson","ffiltercondition", sourceContent2, targetContent2,"1407439936361095168");
        RuleEntityDto numEntry2EntityDto = new RuleEntityDto("t_tcvat_deduct_num_entry","fconditionjson","ffiltercondition", sourceContent2, targetContent2,"1407439936361095168");
        RuleEntityDto ruleEntry2EntityDto = new RuleEntityDto("t_tcvat_rule_entry","ffconditionjson","ffiltercondition", sourceContent2, targetContent2,"1407464068331102208,1163062995127970816");

        // Descriptors are processed in list order: all plain-invoice rewrites first, then the
        // special-invoice ones.
        ruleEntityDtoList.add(qtbhsEntityDto);
        ruleEntityDtoList.add(entryEntityDto);
        ruleEntityDtoList.add(qtseEntityDto);
        ruleEntityDtoList.add(deductEntryEntityDto);
        ruleEntityDtoList.add(taxEntryEntityDto);
        ruleEntityDtoList.add(numEntryEntityDto);
        ruleEntityDtoList.add(ruleEntryEntityDto);

        //专用发票
        ruleEntityDtoList.add(deductEntry2EntityDto);
        ruleEntityDtoList.add(taxEntry2EntityDto);
        ruleEntityDtoList.add(numEntry2EntityDto);
        ruleEntityDtoList.add(ruleEntry2EntityDto);


        for (RuleEntityDto dto : ruleEntityDtoList) {
            // Double quotes are stripped from the id list so that "id1,id2" is inlined as a bare
            // numeric IN list.
            String selectSQL = String.format("select fid,%1$s,%2$s from %3$s where %4$s like '%5$s' and ftable in (%6$s);",
                    dto.getConditionjsonField(), dto.getFilterconditionField(), dto.getTableName(),
                    dto.getConditionjsonField(),dto.getSourceContent(),dto.getTableIds().replaceAll("\"", ""));
            List<Map<String, Object>> ruleEntityList = DBUtils.query(selectSQL);
            for (Map<String, Object> ruleEntityMap : ruleEntityList) {
                // The LIKE pattern minus its % signs is the literal to replace. For example, with
                // pattern %X% and target T, the value "a X b" becomes "a T b". Every occurrence is
                // replaced, in both columns.
                String fconditionjson = String.valueOf(ruleEntityMap.get(dto.getConditionjsonField().toUpperCase())).replace(dto.getSourceContent().replace("%", ""), dto.getTargetContent());
                String ffiltercondition = String.valueOf(ruleEntityMap.get(dto.getFilterconditionField().toUpperCase())).replace(dto.getSourceContent().replace("%", ""), dto.getTargetContent());
                // Result maps are keyed by upper-case column names, so both reads and writes use
                // toUpperCase().
                ruleEntityMap.put(dto.getConditionjsonField().toUpperCase(),fconditionjson);
                ruleEntityMap.put(dto.getFilterconditionField().toUpperCase(),ffiltercondition);
                // The WHERE clause repeats the LIKE on the condition column. A row whose value no
                // longer matches the pattern when the update runs is left unchanged.
                String updateSqL = String.format("update %1$s set %2$s = ? , %3$s = ? where %4$s like ? and fid in (?);",
                        dto.getTableName(), dto.getConditionjsonField(),
                        dto.getFilterconditionField(),
                        dto.getConditionjsonField());
                List<Object[]> paramList = new ArrayList<Object[]>();
                // The FID value must already be a Long. Any other type throws ClassCastException,
                // which aborts the remaining rows and descriptors.
                paramList.add(new Object[]{ruleEntityMap.get(dto.getConditionjsonField().toUpperCase()),
                        ruleEntityMap.get(dto.getFilterconditionField().toUpperCase()),
                        dto.getSourceContent(), (Long) ruleEntityMap.get("FID")});
                DBUtils.executeBatch(updateSqL, paramList);
            }

        }
    }


}
