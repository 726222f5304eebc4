/*
 * Keeps a declaration's taxrefundstatus, its refund ledger (tcvat_tax_refund_manage_a) and its
 * detail records in step with audit and unaudit of that declaration. Only declarations whose type
 * is in StateInitDataService.TYPELIST get a ledger. Unaudit resets the status to "--" and deletes
 * the ledger for the same org and period, along with the declaration's detail records. Audit
 * chooses a status by checking, in order, the type, whether the org has any ledger data, two
 * required ledger fields, the refundable amount and any refund application. Changes are gathered
 * in lists and saved together at the end.
 */
package kd.taxc.tcvat.business.service.mq;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.mq.taxrefund.TaxRefundMQEvent;
import kd.taxc.bdtaxr.common.mq.taxrefund.TaxRefundMQSender;
import kd.taxc.bdtaxr.common.mq.taxrefund.TaxRefundMQType;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.taxrefund.AccountServiceHelper;
import kd.taxc.tcvat.business.service.taxrefund.StateInitDataService;
import kd.taxc.tcvat.business.service.taxrefund.TaxRefundAccountService;
import kd.taxc.tcvat.business.service.taxrefund.TaxRefundAssistService;

/**
 * @description: 退税状态处理工具类
 */
public class TaxRefundStatusHandler {
    public void unauditHandler(DynamicObject declareReport){
        // Declarations of other types are left completely untouched here: no status reset and no
        // deletion.
        if (!StateInitDataService.TYPELIST.contains(declareReport.getString("type"))){
            return;
        }
        //退税服务
        TaxRefundAccountService taxRefundAccountService=new TaxRefundAccountService();
        //要更新的申报主表
        List<DynamicObject> declareUpdateList=new ArrayList<>();
        //退税状态重置为--
        declareReport.set("taxrefundstatus","--");
        declareUpdateList.add(declareReport);
        //保存申报主表
        SaveServiceHelper.save(declareUpdateList.toArray(new DynamicObject[0]));
        //按组织和所属期查询对应的退税台账并删除
        Long orgId = declareReport.getDynamicObject("org").getLong("id");
        Date skssqq = declareReport.getDate("skssqq");
        Date skssqz = declareReport.getDate("skssqz");
        // The ledger is matched on org plus exact start and end dates. When nothing matches, 0L is
        // passed so the delete call still runs with a non-null id.
        DynamicObject dyos = QueryServiceHelper.queryOne("tcvat_tax_refund_manage_a", "id",
                new QFilter[] { new QFilter("org", "=", orgId),
                        new QFilter("skssqq", "=", skssqq),
                        new QFilter("skssqz", "=", skssqz) });
        taxRefundAccountService.deleteTaxRefundAccount(null == dyos ? 0L : dyos.getLong("id"));
        //删除底稿
        taxRefundAccountService.deleteTaxRefundDetail(Collections.singletonList(declareReport.getLong("id")));
    }

    /**
     * Nothing is saved until every check has run. New ledgers are saved first, then the
     * declaration, then the detail records. Each save still runs when its list is empty.
     */
    public void auditHandler(DynamicObject declareReport){
        //退税服务
        TaxRefundAccountService taxRefundAccountService=new TaxRefundAccountService();
        //要更新的申报主表
        List<DynamicObject> declareUpdateList=new ArrayList<>();
        //退税申报状态投放表
        List<DynamicObject> taxRefundStatusDetailCollection=new ArrayList<>();
        //退税台账实例
        List<DynamicObject> taxRefundAccountList=new ArrayList<>();
        //当前状态
        String taxrefundstatus = declareReport.getString("taxrefundstatus");
        //初始状态
        String currentTaxRefundStatus = "--";
        // For these types the status is forced to "--". The declaration is only queued for saving
        // when that actually changes it.
        if (!StateInitDataService.TYPELIST.contains(declareReport.getString("type"))){
            //不在类型列表内，不生成台账，状态与--不一致时更新为--
            if (!currentTaxRefundStatus.equals(taxrefundstatus)) {
                declareReport.set("taxrefundstatus", currentTaxRefundStatus);
                declareUpdateList.add(declareReport);
            }
        }else {
            //判断是否生成过台账，未生成则状态为yc异常并记录底稿，已生成则判断其他状态
            Long orgId = declareReport.getDynamicObject("org").getLong("id");
            Date skssqq = declareReport.getDate("skssqq");
            Date skssqz = declareReport.getDate("skssqz");
            // This check uses the org alone, not the period. An org with ledger data for any
            // period goes on to the per-period ledger lookup.
            boolean existTotalData = AccountServiceHelper.existTotalData(orgId);
            if (!existTotalData){
                //未生成过台账
                currentTaxRefundStatus = "yc";
                //保存底稿
                taxRefundAccountService.createTaxRefundDetail(taxRefundStatusDetailCollection, declareReport, "datainit");
                if (!currentTaxRefundStatus.equals(taxrefundstatus)) {
                    declareReport.set("taxrefundstatus", currentTaxRefundStatus);
                    declareUpdateList.add(declareReport);
                }
            }else {
                //已经生成过台账
                //根据申报查询对应的退税台账
                DynamicObject taxRefundAccount= taxRefundAccountService.queryTaxRefundAccount(declareReport);
                // The new ledger is filled in from the declaration but not yet saved.
                // setTaxRefundStatus below reads its in-memory field values.
                if (null ==taxRefundAccount ){
                    //未查询到则新建退税台账实例
                    taxRefundAccount= BusinessDataServiceHelper.newDynamicObject("tcvat_tax_refund_manage_a");
                    //给实例赋值
                    taxRefundAccountService.createAccount(taxRefundAccount, declareReport, "audit");
                    taxRefundAccountList.add(taxRefundAccount);
                }
                //比较退税的各个状态的值
                setTaxRefundStatus(declareReport, taxRefundAccountService, declareUpdateList, taxRefundStatusDetailCollection, taxrefundstatus, orgId, skssqq, skssqz,
                        taxRefundAccount);
            }
        }
        //生成退税台账
        SaveServiceHelper.save(taxRefundAccountList.toArray(new DynamicObject[0]));
        //更新refundStatus
        SaveServiceHelper.save(declareUpdateList.toArray(new DynamicObject[0]));
        //记录台账底稿表
        SaveServiceHelper.save(taxRefundStatusDetailCollection.toArray(new DynamicObject[0]));
        //发送MQ消息
        TaxRefundMQSender.sendMQ(taxRefundAccountList, TaxRefundMQType.TAX_REFUND.name(), TaxRefundMQEvent.NEW.name());
    }

    /**
     * Decides the audit status from an existing or newly built ledger. It relies on
     * declareUpdateList being empty on entry, which holds because auditHandler adds nothing to it
     * on this branch before the call.
     */
    private void setTaxRefundStatus(DynamicObject declareReport, TaxRefundAccountService taxRefundAccountService, List<DynamicObject> declareUpdateList, List<DynamicObject> taxRefundStatusDetailCollection, String taxrefundstatus, Long orgId, Date skssqq, Date skssqz, DynamicObject taxRefundAccount) {
        // A blank sshydl or a blank nsxydj each add their own detail record. When both are blank,
        // two records are written and the declaration can be queued twice.
        if (StringUtil.isBlank(taxRefundAccount.getString("sshydl"))){
            String currentTaxRefundStatus="yc";
            taxRefundAccountService.createTaxRefundDetail(taxRefundStatusDetailCollection, declareReport, "sshydl");
            //退税状态改变
            if (!currentTaxRefundStatus.equals(taxrefundstatus)) {
                declareReport.set("taxrefundstatus", currentTaxRefundStatus);
                declareUpdateList.add(declareReport);
            }
        }
        if (StringUtil.isBlank(taxRefundAccount.getString("nsxydj"))){
            String currentTaxRefundStatus="yc";
            taxRefundAccountService.createTaxRefundDetail(taxRefundStatusDetailCollection, declareReport, "nsxydj");
            //退税状态改变
            if (!currentTaxRefundStatus.equals(taxrefundstatus)) {
                declareReport.set("taxrefundstatus", currentTaxRefundStatus);
                declareUpdateList.add(declareReport);
            }
        }
        // The list is non-empty only when a blank field above changed the status. If the status
        // was already "yc", the list stays empty, so the amount checks still run and may replace
        // "yc".
        if (declareUpdateList.size() > 0){
            return;
        }
        //bqksqthldtse为0时，退税状态=wxsq
        if (taxRefundAccount.getBigDecimal("bqksqthldtse").compareTo(BigDecimal.ZERO) == 0){
            String currentTaxRefundStatus="wxsq";
            taxRefundAccountService.createTaxRefundDetail(taxRefundStatusDetailCollection, declareReport, currentTaxRefundStatus);
            //退税状态改变
            if (!currentTaxRefundStatus.equals(taxrefundstatus)) {
                declareReport.set("taxrefundstatus", currentTaxRefundStatus);
                declareUpdateList.add(declareReport);
                return;
            }
        }
        // A negative amount matches neither branch, so the status stays as it was and no detail
        // record is added.
        if (taxRefundAccount.getBigDecimal("bqksqthldtse").compareTo(BigDecimal.ZERO) > 0 ){
            //未查询到退税申请时，退税状态wsq，否则取申请分录的办理进度
            DynamicObject taxRefundApply = TaxRefundAssistService.getTaxRefundApply(orgId, skssqq, skssqz);
            if (null == taxRefundApply) {
                // This branch writes no detail record, unlike the "yc" and "wxsq" cases.
                String currentTaxRefundStatus="wsq";
                //退税状态改变
                if (!currentTaxRefundStatus.equals(taxrefundstatus)) {
                    declareReport.set("taxrefundstatus", currentTaxRefundStatus);
                    declareUpdateList.add(declareReport);
                    return;
                }
            }else {
                // The bljd value from the application's first entry row is copied directly as the
                // status.
                String currentTaxRefundStatus=  taxRefundApply.getDynamicObjectCollection("entryentity").get(0).getString("bljd");
                //退税状态改变
                if (!currentTaxRefundStatus.equals(taxrefundstatus)) {
                    declareReport.set("taxrefundstatus", currentTaxRefundStatus);
                    declareUpdateList.add(declareReport);
                }
            }
        }
    }
}
