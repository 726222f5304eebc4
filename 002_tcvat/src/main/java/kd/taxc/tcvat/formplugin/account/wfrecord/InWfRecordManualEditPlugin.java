/*
 * Customizes a manual write-off page by defaulting its organization and date range and by blocking
 * a query that lacks either. It also limits the org picker to taxpayer orgs the user may access.
 * Through the write-off extension callbacks, it filters the entry_a source rows by org and voucher
 * date and the entry_b rows by tax org and original time, and it fills je_a for each entry_a row.
 */
package kd.taxc.tcvat.formplugin.account.wfrecord;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.mscommon.writeoff.form.manual.IWfManualExtService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @description：手工核销页面的组织、日期过滤与分录金额处理
 */
public class InWfRecordManualEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, IWfManualExtService {
    /**
     * Registers this plugin as the org field's F7 listener, which is how beforeF7Select gets
     * called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit orgControl = (BasedataEdit) this.getControl("org");
        orgControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefaultOrg();
        setDateRange();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate opt = (FormOperate) args.getSource();
        String optKey = opt.getOperateKey();
        // A query needs an org and both dates; a missing org is reported first, and either case
        // cancels the operation.
        if ("query".equals(optKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Date startdate = (Date) this.getModel().getValue("startdate");
            Date enddate = (Date) this.getModel().getValue("enddate");
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择查询的税务组织", "InWfRecordManualEditPlugin_0", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }

            if (startdate == null || enddate == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择查询日期范围", "InWfRecordManualEditPlugin_1", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * Defaults the range to the first date of the current year through the end of today.
     */
    public void setDateRange() {
        this.getModel().setValue("startdate", DateUtils.getFirstDateOfYear(new Date()));
        this.getModel().setValue("enddate", DateUtils.getDayLast(new Date()));
    }

    /**
     * The org is set only when the login org is a tax main org; otherwise it stays empty and the
     * query check asks the user to pick one.
     */
    public void setDefaultOrg() {
        long orgId = RequestContext.get().getOrgId();
        //查询当前组织是否是主体组织
        TaxResult<Boolean> taxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId);
        if (Boolean.TRUE.equals(taxcMainByOrgId.getData())) {
            this.getModel().setValue("org", orgId);
        }
    }

    @Override
    public void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
        IDataModel model = (IDataModel) pageDataMap.get("model");
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Without an org the filter uses id 0.
        Long orgId = Optional.ofNullable(org).map(s -> s.getLong("id")).orElseGet(() -> {
            return 0L;
        });
        Date startdate = (Date) model.getValue("startdate");
        Date enddate = (Date) model.getValue("enddate");
        // Extends the end date to the end of its day, so records stamped later on that day still
        // fall inside the range.
        enddate = DateUtils.getDayLast(enddate);
        if ("entry_a".equals(curEntryKey)) {
            billFilters.add(new QFilter("org", "=", orgId));
            billFilters.add((new QFilter("voucherdate", ">=", startdate)).and(new QFilter("voucherdate", "<=", enddate)));
        }

        if ("entry_b".equals(curEntryKey)) {
            billFilters.add(new QFilter("tax_org", "=", orgId));
            billFilters.add((new QFilter("original_time", ">=", startdate)).and(new QFilter("original_time", "<=", enddate)));
        }

    }

    @Override
    public void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey) {
        if ("entry_a".equals(curEntryKey)) {
            // je_a is debit plus credit in local currency, with nulls taken as zero: a debit of
            // 100 and a null credit give 100.
            int count = tableValueSetter.getCount();

            for (int i = 0; i < count; ++i) {
                BigDecimal debitlocalcurrency_a = (BigDecimal) tableValueSetter.get("debitlocalcurrency_a", i);
                BigDecimal creditlocalcurrency_a = (BigDecimal) tableValueSetter.get("creditlocalcurrency_a", i);
                debitlocalcurrency_a = debitlocalcurrency_a == null ? BigDecimal.ZERO : debitlocalcurrency_a;
                creditlocalcurrency_a = creditlocalcurrency_a == null ? BigDecimal.ZERO : creditlocalcurrency_a;
                tableValueSetter.set("je_a", debitlocalcurrency_a.add(creditlocalcurrency_a), i);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        TaxResult<List<Long>> listTaxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long.valueOf(RequestContext.get().getCurrUserId()));
        // The id filter is added only when the permitted list is non-empty; OrgUtils adds its
        // conditions in every case.
        if (listTaxResult != null && listTaxResult.getData() != null && !listTaxResult.getData().isEmpty()) {
            QFilter idsFilter = new QFilter("id", "in", listTaxResult.getData());
            event.setCustomQFilters(Lists.newArrayList(new QFilter[]{idsFilter}));
        }
        OrgUtils.addFilterByConditionBeforeF7Select(event, this.getView(), null, null,null);
    }
}
