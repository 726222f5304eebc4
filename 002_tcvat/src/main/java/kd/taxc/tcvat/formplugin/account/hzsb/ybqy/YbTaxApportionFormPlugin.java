/*
 * Backs the tax apportionment form for a general taxpayer's consolidated VAT declaration. When the
 * form opens, it reads the org and period from the custom parameters and loads the policy
 * confirmation. It then fills the header amounts from formula results and saved head-office sales
 * figures, and loads the period's apportionment bills into entryentity rows. On save, it writes
 * edited ynse and jsbl values back to those bills and replaces the head-office cumulative sales
 * detail record. When zjgsqqbljxse changes under prelevyrate "2", each declaring row's ratio and
 * tax are recomputed. All three handlers use the same custom parameters (orgid, skssqq, skssqz),
 * and each row's entryid links it to its bill.
 */
package kd.taxc.tcvat.formplugin.account.hzsb.ybqy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.zlb.ZlbService;

/**
 * 一般纳税人汇总申报税款分摊
 */
public class YbTaxApportionFormPlugin extends AbstractFormPlugin {
    /**
     * Used only to log a failure while replacing the cumulative sales detail record on save.
     */
    private static final Log LOGGER = LogFactory.getLog(YbTaxApportionFormPlugin.class);
    /**
     * 税款分摊单
     */
    private static final String TCVAT_ZLB_APPORTBILL  = "tcvat_zlb_apportbill";
    /**
     * 总机构累计销售额明细
     */
    private static final String TCVAT_YBHZ_YZ_TAXRATE_DET = "tcvat_ybhz_yz_taxrate_det";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        //纳税主体ID
        String orgid = (String) customParams.get("orgid");
        // orgid must be a numeric string; if it is missing or not a number, parseLong throws a
        // NumberFormatException before anything is loaded.
        long orgId = Long.parseLong(orgid);
        //纳税期间开始
        String startdate = (String) customParams.get("skssqq");
        //纳税期间结束
        String enddate = (String) customParams.get("skssqz");
        Date skssqq = DateUtils.stringToDate(startdate);
        Date skssqz = DateUtils.stringToDate(enddate);
        //预征方式判断
        DynamicObject confirm = getPolicyConfirm();
        Map<String, Boolean> issuesbbMap = null;
        // If no policy confirmation exists, the header prelevyrate is left unset and issuesbbMap
        // stays null, so every loaded row gets issuesbb false.
        if (confirm != null) {
            getModel().setValue("prelevyrate", confirm.get("prelevyrate"));
            getModel().setValue("fixedratio", confirm.get("fixedratio"));
            if ("1".equals(confirm.getString("prelevyrate"))) {
                getView().setVisible(Boolean.FALSE, new String[]{"ljxse"});
                getView().setVisible(Boolean.FALSE, new String[]{"zjgsqqbljxse"});
                getView().setVisible(Boolean.FALSE, new String[]{"zjgdqxse"});
                getView().setVisible(Boolean.FALSE, new String[]{"zjgdqqbljxse"});
            }
            //各分配组织是否申报
            DynamicObjectCollection issuesbbCollection = QueryServiceHelper.query("tcvat_ybhz_policy_confirm", "hzentryentity.assignorg as assignorg,hzentryentity.issuesbb as issuesbb",
                    new QFilter[]{
                            new QFilter("id", "=", confirm.get("id"))
                    });
            // Keys are assignorg ids as strings; a repeated assignorg in the confirmation entry
            // makes toMap throw an IllegalStateException.
            issuesbbMap = issuesbbCollection.stream().collect(Collectors.toMap(k -> k.getString("assignorg"), v -> v.getBoolean("issuesbb")));
        }
        //优先使用父页面的父页面缓存
        IFormView parentView = getView().getParentView();
        IFormView ppView = null;
        if (parentView != null) {
            ppView = parentView.getParentView();
        }
        IPageCache ppCache = getPageCache();
        if (ppView != null) {
            ppCache = ppView.getPageCache();
        }
        //查询此界面计算取数
        Map<String, String> dataMap = FormulaService.query(ppCache, "draft_zzsybnsr_ybhz", orgid, startdate, enddate, false);
        //第29行应纳税额合计
        BigDecimal ynsehj = ZlbService.calcTotalAmount(dataMap, "tcvat_zlb_zzsybnsr_ybhz#29#ybxm", "tcvat_zlb_zzsybnsr_ybhz#29#jzjtxm");
        getModel().setValue("zjgynse", ynsehj);
        //第5行一般项目与即征即退项目之和
        BigDecimal ybxm = StringUtil.isNotBlank(dataMap.get("tcvat_zlb_zzsybnsr_ybhz#5#ybxm")) ? BigDecimalUtil.toBigDecimal(dataMap.get("tcvat_zlb_zzsybnsr_ybhz#5#ybxm")) : BigDecimal.ZERO;
        BigDecimal jzjtxm = StringUtil.isNotBlank(dataMap.get("tcvat_zlb_zzsybnsr_ybhz#5#jzjtxm")) ? BigDecimalUtil.toBigDecimal(dataMap.get("tcvat_zlb_zzsybnsr_ybhz#5#jzjtxm")) : BigDecimal.ZERO;
        BigDecimal zlbAmount = BigDecimalUtil.addObject(ybxm, jzjtxm);
        getModel().setValue("zjgdqxse", zlbAmount);
        //已保存的总机构累计销售额
        DynamicObject currentDetailParam = QueryServiceHelper.queryOne(TCVAT_YBHZ_YZ_TAXRATE_DET, "zjgsqqbljxse,zjgdqqbljxse",
                new QFilter[]{new QFilter("org", "=", orgId),
                        new QFilter("startdate", "=", skssqq),
                        new QFilter("enddate", "=", skssqz)});
        // With no saved detail record for this org and period, both cumulative sales fields start
        // at zero.
        getModel().setValue("zjgsqqbljxse", currentDetailParam != null ? currentDetailParam.getBigDecimal("zjgsqqbljxse") : BigDecimal.ZERO);
        getModel().setValue("zjgdqqbljxse", currentDetailParam != null ? currentDetailParam.getBigDecimal("zjgdqqbljxse") : BigDecimal.ZERO);

        //税款分摊单查询
        DynamicObjectCollection list = QueryServiceHelper.query(TCVAT_ZLB_APPORTBILL, "id,org,suborg,declaretype,dqxse,ljxse,jsbl,ynse",
                new QFilter[]{
                        new QFilter("org", "=", orgId),
                        new QFilter("startdate", "=", skssqq),
                        new QFilter("enddate", "=", skssqz)
                });
        // Rows are rebuilt only when bills exist for the period; otherwise the entry keeps
        // whatever rows it already had.
        if (!list.isEmpty()) {
            getModel().beginInit();
            // Clearing the rows first keeps row index i aligned with list index i for the per-row
            // setValue calls.
            getModel().deleteEntryData("entryentity");
            getModel().batchCreateNewEntryRow("entryentity", list.size());
            for (int i = 0; i < list.size(); i++) {
                DynamicObject dyo = list.get(i);
                // entryid holds the bill id; afterDoOperation uses it to load and update the
                // matching bill on save.
                getModel().setValue("entryid", dyo.get("id"), i);
                getModel().setValue("org", dyo.get("org"), i);
                getModel().setValue("suborg", dyo.get("suborg"), i);
                String declaretype = dyo.getString("declaretype");
                getModel().setValue("declaretype", declaretype, i);
                getModel().setValue("dqxse", dyo.get("dqxse"), i);
                getModel().setValue("ljxse", dyo.get("ljxse"), i);
                // Rows are matched to the confirmation by suborg string against assignorg; a row
                // whose suborg is not there is marked as not declaring.
                if (issuesbbMap != null && issuesbbMap.get(dyo.getString("suborg")) != null) {
                    getModel().setValue("issuesbb", issuesbbMap.get(dyo.getString("suborg")), i);
                } else {
                    getModel().setValue("issuesbb", Boolean.FALSE, i);
                }
                //预征方式为1且申报类型为2时，计算比例显示为——
                if (confirm != null && "1".equals(confirm.getString("prelevyrate")) && "2".equals(declaretype)) {
                    getModel().setValue("jsbl", "——", i);
                } else {
                    // Shown to 10 decimals with half-up rounding, e.g. 0.12345678905 becomes
                    // "0.1234567891".
                    getModel().setValue("jsbl", dyo.getBigDecimal("jsbl").setScale(10, RoundingMode.HALF_UP).toPlainString(), i);
                }
                getModel().setValue("ynse", dyo.get("ynse"), i);
            }
            getModel().endInit();
            getView().updateView("entryentity");
        }
        // Only the exact string "true" enables editing; a missing or any other value locks the
        // fields.
        String edit = ppCache.get("edit");
        //分录控制编辑
        int count = getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < count; i++) {
            // ynse is enabled or disabled per row, so each row index up to the current row count
            // is set.
            getView().setEnable(Boolean.valueOf("true".equals(edit)), i, new String[]{"ynse"});
        }
        //控制总机构上期累计销售额编辑
        getView().setEnable(Boolean.valueOf("true".equals(edit)), new String[]{"zjgsqqbljxse"});
        // Registers a client callback on the parent and sends it the action so the parent can
        // update its own state.
        if (null != getView().getParentView()) {
            //前端回写事件改变状态;
            getView().getParentView().addClientCallBack("0", Integer.valueOf(0));
            getView().sendFormAction(getView().getParentView());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        //纳税主体ID
        String orgid = (String) customParams.get("orgid");
        // Parses the same custom parameters as afterCreateNewData, with the same
        // NumberFormatException if orgid is not numeric.
        long orgId = Long.parseLong(orgid);
        //纳税期间开始
        String startdate = (String) customParams.get("skssqq");
        //纳税期间结束
        String enddate = (String) customParams.get("skssqz");
        Date skssqq = DateUtils.stringToDate(startdate);
        Date skssqz = DateUtils.stringToDate(enddate);
        String operateKey = args.getOperateKey();
        // Only the save operation is handled; any other operation key does nothing.
        if ("save".equals(operateKey)) {
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            if (!entryentity.isEmpty()) {
                Object[] entryids = entryentity.stream().map(e -> e.get("entryid")).toArray();
                // Bills are loaded by the ids kept in each row's entryid, so only bills already
                // shown on the form are touched.
                DynamicObject[] load = BusinessDataServiceHelper.load(entryids, MetadataServiceHelper.getDataEntityType(TCVAT_ZLB_APPORTBILL));
                Map<Long, DynamicObject> updateMap = Stream.of(load).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
                for (DynamicObject object : entryentity) {
                    long entryid = object.getLong("entryid");
                    DynamicObject update = updateMap.get(entryid);
                    // A row whose entryid matches no loaded bill is skipped without error.
                    if (update != null) {
                        update.set("ynse", object.get("ynse"));
                        if (!"——".equals(object.get("jsbl"))) {
                            update.set("jsbl", object.get("jsbl"));
                        }
                    }
                }
                // Every loaded bill is saved, including ones whose values did not change.
                SaveServiceHelper.save(load);
                // The parent callback is sent only when there were rows to save.
                if (null != getView().getParentView()) {
                    //前端回写事件改变状态;
                    getView().getParentView().addClientCallBack("0", Integer.valueOf(0));
                    getView().sendFormAction(getView().getParentView());
                }
            }
            //回写总机构累计销售额明细
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TCVAT_YBHZ_YZ_TAXRATE_DET);
            dynamicObject.set("org", orgId);
            dynamicObject.set("startdate", skssqq);
            dynamicObject.set("enddate", skssqz);
            dynamicObject.set("zjgsqqbljxse", getModel().getValue("zjgsqqbljxse"));
            dynamicObject.set("zjgdqqbljxse", getModel().getValue("zjgdqqbljxse"));
            // Runs in its own transaction. The delete and insert commit together, or, on an
            // exception, are logged and rolled back, leaving the earlier record in place.
            try(TXHandle h = TX.requiresNew()){
                try {
                    QFilter qFilter = new QFilter("org", "=", orgId)
                            .and("startdate", "=", skssqq)
                            .and("enddate", "=", skssqz);
                    // 用最新的数据替换原来的数据
                    DeleteServiceHelper.delete(TCVAT_YBHZ_YZ_TAXRATE_DET, qFilter.toArray());
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }catch (Exception e){
                    LOGGER.error(e);
                    h.markRollback();
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change to zjgsqqbljxse triggers recomputation, which reads the current
        // zjgdqqbljxse and zjgynse rather than the changed field.
        String name = e.getProperty().getName();
        if ("zjgsqqbljxse".equals(name)) {
            //如果预征方式是2分摊比例
            if ("2".equals(getModel().getValue("prelevyrate"))) {
                //重新按照原分摊方式赋值对应的数据;
                BigDecimal zjgdqqbljxse = (BigDecimal) getModel().getValue("zjgdqqbljxse");
                BigDecimal zjgynse = (BigDecimal) getModel().getValue("zjgynse");
                DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
                for (int i = 0; i < entryentity.size(); i++) {
                    DynamicObject dynamicObject = entryentity.get(i);
                    // Rows whose issuesbb is not "true" keep their existing jsbl and ynse.
                    if ("true".equals(dynamicObject.getString("issuesbb"))) {
                        // The zero check guards the division below; with a zero denominator, each
                        // declaring row gets ratio "0.0000000000" and tax 0.00.
                        if (BigDecimal.ZERO.compareTo(zjgdqqbljxse) != 0) {
                            BigDecimal ljxse = dynamicObject.getBigDecimal("ljxse");
                            //计算比例 = 分支累计销售额 / 总机构当期期末累计销售额
                            BigDecimal rate = ljxse.divide(zjgdqqbljxse, 10, RoundingMode.HALF_UP);
                            //分摊税额 = 计算比例 × 总机构应纳税额
                            BigDecimal taxAmount = rate.multiply(zjgynse);
                            getModel().setValue("jsbl", rate.toPlainString(), i);
                            getModel().setValue("ynse", taxAmount, i);
                        } else {
                            getModel().setValue("jsbl", BigDecimal.ZERO.setScale(10).toPlainString(), i);
                            getModel().setValue("ynse", BigDecimal.ZERO.setScale(2), i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the draft metadata from the custom parameters and looks up the policy confirmation
     * for the org and period through TcvatDraftService; afterCreateNewData checks the result for
     * null before using it.
     */
    private DynamicObject getPolicyConfirm() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        String orgid = (String) customParams.get("orgid");
        String startdate = (String) customParams.get("skssqq");
        String enddate = (String) customParams.get("skssqz");
        return TcvatDraftService.loadPolicyConfirm(metaData.getDraftPurpose(), metaData.getTaxPayerType(), metaData.getTemplateType(), orgid, startdate, enddate);
    }
}
