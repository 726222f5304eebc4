/*
 * Builds the grid of a dialog that calculates or undoes input-tax apportionment for the rollout
 * register records whose ids arrive in the custom parameter idList. When the form is created, it
 * loads those records and groups them by org, tax period and rollout type. For each group it sums
 * taxamount from the account summary, running IncomeEngine first if that period has no rows. From
 * these sums it fills one grid row per record with a ratio and an apportioned tax amount. Edits to
 * either income field recompute that row, and the OK button checks the selected rows and passes
 * those without a voucher to InputApportionService.saveApportionCalcData.
 */
package kd.taxc.tcvat.formplugin.rollout.apportion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.IncomeEngine;
import kd.taxc.tcvat.business.service.transfer.apportion.InputApportionService;

public class InputApportionDialogPlugin extends AbstractFormPlugin {

    /**
     * Used only to write the engine errors that afterCreateNewData collects.
     */
    private static Log logger = LogFactory.getLog(InputApportionDialogPlugin.class);
    private static final String BTN_OK = "btnok";
    private static final String PAGE_ACCOUNT_SUMMARY = "tcvat_account_summary";
    private static final String ROLLOUT_DETAIL_ENTITY = "tcvat_rollout_register";
    /**
     * Columns read from the rollout register; each is copied into the grid, with createtime going
     * to apportioncreatetime and remark to apportionremark.
     */
    private static final String COMMON_FIELDS = "id,"+
            "registercoshareid, "+
            "org," +
            "modifier," +
            "apportiontype," +
            "createtime," +
            "rollouttaxperiod," +
            "consumertype," +
            "rollouttype," +
            "remark," +
            "currentregistertaxamount," +
            "projectincome," +
            "incomesummary," +
            "apportionrate," +
            "apportiontaxamount";
    /**
     * Joins org, rollout tax period and rollout type into one group key, which is later split back
     * so that index 0 is org, 1 is period and 2 is rollout type.
     */
    private static final String FIELD_SEPARATER = ",";

	@Override
    public void registerListener(EventObject e) {
        // Only the OK button is registered, so click is reached only from that button.
        addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        // The custom parameter "source" picks the caption; any other value leaves the form's
        // default caption.
        String source = (String) showParameter.getCustomParam("source");
        if ("apportioncalculate".equals(source)) {
            showParameter.setCaption(ResManager.loadKDString("分摊计算","InputApportionDialogPlugin_0","taxc-tcvat",new Object[0]));
        }
        if ("undoapportion".equals(source)){
            showParameter.setCaption(ResManager.loadKDString("取消分摊","InputApportionDialogPlugin_1","taxc-tcvat",new Object[0]));
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<String> idList = (List<String>) customParams.get("idList");
        // The ids arrive as strings and must parse as longs for the in filter.
        QFilter qFilter = new QFilter("id", "in", idList.stream().map(Long::parseLong).toArray());
        IDataModel model = this.getModel();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(ROLLOUT_DETAIL_ENTITY, COMMON_FIELDS, new QFilter[]{qFilter});
        // With no matching records the grid stays empty and nothing else runs.
        if (dynamicObjects.size() > 0) {
            // Records with the same org, period and rollout type share one key, so the summary
            // queries run once per group rather than once per record.
            Map<String, QFilter> paramMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : dynamicObjects) {
                QFilter orgFilter = new QFilter("org", "=", dynamicObject.getLong("org"));
                QFilter periodFilter = new QFilter("taxperiod", "=", dynamicObject.getString("rollouttaxperiod"));
                // The filter holds only org and period; rollout type matters only later, when it
                // chooses the tax-method filter for project income.
                paramMap.put(dynamicObject.getString("org") + FIELD_SEPARATER + dynamicObject.getString("rollouttaxperiod")+ FIELD_SEPARATER + dynamicObject.getString("rollouttype"), orgFilter.and(periodFilter));
            }
            Map<String, BigDecimal> dataMap = new HashMap<>(16);
            List<String> errors = new ArrayList<>(16);
            for (Map.Entry<String, QFilter> entry : paramMap.entrySet()) {
                String[] initParams = entry.getKey().split(FIELD_SEPARATER);
                BigDecimal incomeSummary =new BigDecimal(0);
                BigDecimal projectIncome =new BigDecimal(0);
                // An aggregate query; an empty result means the account summary has no data for
                // that org and period yet.
                DynamicObjectCollection dynamicIncomeSummary = QueryServiceHelper.query(PAGE_ACCOUNT_SUMMARY, "sum(taxamount) as taxamount", new QFilter[]{entry.getValue()});
                // 如果账户明细查不到该期间数据，则进行计算，计算完成后再次查询
                if (dynamicIncomeSummary.size() ==0){
                    // The income engine is run only for groups with no summary data, and the same
                    // query is then repeated.
                    IncomeEngine engine = new IncomeEngine();
                    try {
                        Date date = DateUtils.stringToDate(initParams[1], "yyyy-MM");
                        // The yyyy-MM period becomes the first and last day of that month as the
                        // engine's date range.
                        TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(initParams[0], DateUtils.getFirstDateOfMonthStr(date, "yyyy-MM-dd"),
                                DateUtils.getLastDateOfMonthStr(date, "yyyy-MM-dd"), "zzsybnsr", null, "nssb");
                        engineModel.addCustom("taxperiod", initParams[1]);
                        engine.setEngineModel(engineModel);
                        engine.call();
                    } catch (Exception ex) {
                        // A failing group is recorded and skipped over, so the other groups are
                        // still processed; the re-query below may then find nothing, leaving both
                        // sums at zero.
                        errors.add(ThrowableHelper.toString(ex));
                    }

                    dynamicIncomeSummary = QueryServiceHelper.query(PAGE_ACCOUNT_SUMMARY, "sum(taxamount) as taxamount", new QFilter[]{entry.getValue()});
                    if (dynamicIncomeSummary.size() >0){
                        incomeSummary = dynamicIncomeSummary.get(0).getBigDecimal(0);
                    }

                    // Project income is restricted to rows whose taxmethod equals these localized
                    // method names; rollout type "1" swaps in the single tax-exempt name.
                    QFilter taxMethodFilter = new QFilter("taxmethod", "=", ResManager.loadKDString("按3%简易征收","InputApportionDialogPlugin_10","taxc-tcvat",new Object[0]))
                            .or(new QFilter("taxmethod", "=", ResManager.loadKDString("按5%简易征收","InputApportionDialogPlugin_11","taxc-tcvat",new Object[0])));
                    // 免税取免税，否则取简易征收
                    if ("1".equals(initParams[2])) {
                        taxMethodFilter = new QFilter("taxmethod", "=", ResManager.loadKDString("免税","InputApportionDialogPlugin_12","taxc-tcvat",new Object[0]));
                    }
                    DynamicObjectCollection dynamicProjectIncome = QueryServiceHelper.query(PAGE_ACCOUNT_SUMMARY, "sum(taxamount) as taxamount", new QFilter[]{entry.getValue(), taxMethodFilter});
                    if (dynamicProjectIncome.size() >0){
                        projectIncome = dynamicProjectIncome.get(0).getBigDecimal(0);
                    }
                }else {
                    // This branch repeats the project-income query of the engine branch, without
                    // running the engine.
                    incomeSummary = dynamicIncomeSummary.get(0).getBigDecimal(0);
                    QFilter taxMethodFilter = new QFilter("taxmethod", "=", ResManager.loadKDString("按3%简易征收","InputApportionDialogPlugin_10","taxc-tcvat",new Object[0]))
                            .or(new QFilter("taxmethod", "=", ResManager.loadKDString("按5%简易征收","InputApportionDialogPlugin_11","taxc-tcvat",new Object[0])));
                    // 免税取免税，否则取简易征收
                    if ("1".equals(initParams[2])) {
                        taxMethodFilter = new QFilter("taxmethod", "=", ResManager.loadKDString("免税","InputApportionDialogPlugin_12","taxc-tcvat",new Object[0]));
                    }
                    DynamicObjectCollection dynamicProjectIncome = QueryServiceHelper.query(PAGE_ACCOUNT_SUMMARY, "sum(taxamount) as taxamount", new QFilter[]{entry.getValue(), taxMethodFilter});
                    if (dynamicProjectIncome.size() >0){
                        projectIncome = dynamicProjectIncome.get(0).getBigDecimal(0);
                    }
                }
                // Both sums go into one map, told apart by a suffix on the group key, so each grid
                // row can look up its group's figures.
                dataMap.put(entry.getKey()+"projectIncome", projectIncome);
                dataMap.put(entry.getKey()+"incomeSummary", incomeSummary);
            }
            // All collected engine errors are logged together in one call.
            logger.error(errors.toString());
            // The rows are filled between beginInit and endInit, and updateView then refreshes the
            // grid.
            model.beginInit();
            // Rows are created in one batch, so rowIndex follows the order of the query results.
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                model.setValue("id", dynamicObject.get("id"), rowIndex);
                model.setValue("registercoshareid",dynamicObject.get("registercoshareid"),rowIndex);
                model.setValue("org", dynamicObject.get("org"), rowIndex);
                model.setValue("apportioncreatetime", dynamicObject.get("createtime"),rowIndex);
                model.setValue("modifier", dynamicObject.get("modifier"),rowIndex);
                model.setValue("rollouttaxperiod", dynamicObject.get("rollouttaxperiod"),rowIndex);
                model.setValue("consumertype", dynamicObject.get("consumertype"),rowIndex);
                model.setValue("rollouttype", dynamicObject.get("rollouttype"),rowIndex);
                model.setValue("apportionremark", dynamicObject.get("remark"),rowIndex);
                model.setValue("currentregistertaxamount",dynamicObject.get("currentregistertaxamount"),rowIndex);
                // The lookup key is rebuilt exactly as in the grouping loop; any change to that
                // format must be made in both places.
                BigDecimal projectIncome = dataMap.get(dynamicObject.getString("org") + FIELD_SEPARATER + dynamicObject.getString("rollouttaxperiod")+ FIELD_SEPARATER + dynamicObject.getString("rollouttype") + "projectIncome");
                BigDecimal incomeSummary = dataMap.get(dynamicObject.getString("org") + FIELD_SEPARATER + dynamicObject.getString("rollouttaxperiod")+ FIELD_SEPARATER + dynamicObject.getString("rollouttype") + "incomeSummary");
                model.setValue("projectincome", projectIncome,rowIndex);
                model.setValue("incomesummary", incomeSummary,rowIndex);
                // 计算分摊比例：项目收入/收入总额
                BigDecimal rate = new BigDecimal("0.00");
                // A zero income summary leaves the ratio at 0.00, which avoids dividing by zero;
                // for example, a project income of 300 against a summary of 1200 gives 0.250000.
                if (incomeSummary.compareTo(BigDecimal.ZERO)!=0){
                    rate = projectIncome.divide(incomeSummary, 6, BigDecimal.ROUND_HALF_UP);
                }
                // The ratio is stored as text, for example 0.250000 becomes "25.00%"; the rounding
                // mode 4 is the value of ROUND_HALF_UP.
                model.setValue("apportionrate", (rate.multiply(new BigDecimal(100)).setScale(2, 4)+"%"),rowIndex);
                // 按分摊比例计算分摊税额：规则-》本次登记税额*分摊比例
                BigDecimal apportionTaxAmount = dynamicObject.getBigDecimal("currentregistertaxamount").multiply(rate).setScale(2, 4);
                model.setValue("apportiontaxamount", apportionTaxAmount,rowIndex);
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is used, and its row index selects the grid row to
        // recompute.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        int index = changeData.getRowIndex();
        // The other fields are read from the model, and the edited field is then replaced by
        // newValue below.
        Object projectIncome = this.getModel().getValue("projectincome", index);
        Object incomeSummary = this.getModel().getValue("incomesummary", index);
        Object apportionRate = this.getModel().getValue("apportionrate", index);
        Object currentSignTaxAmount = this.getModel().getValue("currentregistertaxamount", index);
        //当修改“项目收入”字段时，更新“分摊比例”; 
        if (StringUtils.equals("projectincome", propertyName)) {
            // A negative value shows an error and returns before any recalculation, so the ratio
            // and amount keep their earlier values.
            if (BigDecimalUtil.setScale(newValue).compareTo(BigDecimal.ZERO) < 0) {
                this.getView().showErrorNotification( ResManager.loadKDString("项目收入不允许修改为负数","InputApportionDialogPlugin_4","taxc-tcvat",new Object[0]));
                return;
            }
            projectIncome = newValue;
        }
        if (StringUtils.equals("incomesummary", propertyName)) {
            if (BigDecimalUtil.setScale(newValue).compareTo(BigDecimal.ZERO) < 0) {
                this.getView().showErrorNotification( ResManager.loadKDString("收入总额不允许修改为负数","InputApportionDialogPlugin_5","taxc-tcvat",new Object[0]));
                return;
            }
            incomeSummary = newValue;
        }
        //计算分摊比例
        apportionRate = BigDecimalUtil.divideObject(projectIncome, incomeSummary, 6, BigDecimal.ROUND_HALF_UP)==null? 0 :BigDecimalUtil.divideObject(projectIncome, incomeSummary, 6, BigDecimal.ROUND_HALF_UP);
        // A project income larger than the summary gives a ratio above 1, which stops the update
        // with an error.
        if(BigDecimalUtil.setScale(apportionRate).compareTo(new BigDecimal("1.00")) > 0){
            this.getView().showErrorNotification( ResManager.loadKDString("划分比例不能大于1","InputApportionDialogPlugin_6","taxc-tcvat",new Object[0]));
            return;
        }
        //分摊税额
        this.getModel().setValue("apportiontaxamount", BigDecimalUtil.multiplyObject(currentSignTaxAmount, apportionRate,2, BigDecimal.ROUND_HALF_UP),index);
        // The ratio is turned into percentage text in the same form that afterCreateNewData
        // writes.
        apportionRate = BigDecimalUtil.multiplyObject(apportionRate , 100, 2, BigDecimal.ROUND_HALF_UP)+"%";
        this.getModel().setValue("apportionrate",apportionRate,index);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // 调用getSelectRows方法，获取所有被勾选到的行索引
        int[] rows = entryGrid.getSelectRows();
        if (rows.length < 1){
            getView().showErrorNotification(ResManager.loadKDString("请先选择需要保存的分摊计算数据","InputApportionDialogPlugin_7","taxc-tcvat",new Object[0]));
            return;
        }
        boolean flag = true;
        // First pass: one row with a negative income rejects the whole selection.
        for (int i = 0; i < rows.length; i++) {
            DynamicObject dynamicObject = getModel().getEntryRowEntity("entryentity", rows[i]);
            BigDecimal projectIncome = dynamicObject.getBigDecimal("projectincome");
            BigDecimal incomeSummary = dynamicObject.getBigDecimal("incomesummary");
            if (projectIncome.compareTo(BigDecimal.ZERO) <0 || incomeSummary.compareTo(BigDecimal.ZERO) <0) {
                flag = false;
                getView().showErrorNotification(ResManager.loadKDString("所选数据中存在项目收入或收入总额是负数的情况，该行数据不支持分摊计算，请调整数据或删除该数据再进行分摊计算。","InputApportionDialogPlugin_8","taxc-tcvat",new Object[0]));
                return;
            }
        }
        if (flag){
            // Second pass: each apportioned amount must be above 0 and no larger than that row's
            // current register tax amount, or the save is refused.
            for (int i = 0; i < rows.length; i++) {
                DynamicObject dynamicObject = (DynamicObject)getModel().getEntryRowEntity("entryentity", rows[i]);
                BigDecimal apportionTaxAmount = dynamicObject.getBigDecimal("apportiontaxamount");
                BigDecimal currentRegisterTaxAmount = dynamicObject.getBigDecimal("currentregistertaxamount");
                if (apportionTaxAmount.compareTo(BigDecimal.ZERO) <=0 || apportionTaxAmount.compareTo(currentRegisterTaxAmount)>0){
                    flag =false;
                    getView().showErrorNotification(ResManager.loadKDString("分摊税额应大于0并且小于等于本次登记税额，请修改数据","InputApportionDialogPlugin_9","taxc-tcvat",new Object[0]));
                    return;
                }
            }
        }
        List<DynamicObject> list = new ArrayList<>();
        int isvoucherCount = 0;
        if (flag){
            for (int i = 0; i < rows.length; i++) {
                DynamicObject object = (DynamicObject)getModel().getEntryRowEntity("entryentity", rows[i]);
                // Loads the stored register record, because its isvoucher flag is not among the
                // grid columns.
                DynamicObject dynamicObjects = BusinessDataServiceHelper.loadSingle(object.getLong("id"), "tcvat_rollout_register");
                // Rows whose record already has a voucher are only counted and are left out of the
                // save list.
                if (dynamicObjects.getBoolean("isvoucher")) {
                    isvoucherCount ++;
                }else {
                    list.add((DynamicObject) getModel().getEntryRowEntity("entryentity", rows[i]));
                }
            }
        }
        if (BTN_OK.equals(control.getKey())){
            // The dialog closes only after saving; if every selected row has a voucher, nothing is
            // saved and the dialog stays open with the tip below.
            if (!CollectionUtils.isEmpty(list)){
                InputApportionService.saveApportionCalcData(list);
                this.getView().close();
            }
            // Shown whenever at least one selected row was skipped because it has a voucher, even
            // if the other rows were saved.
            if (isvoucherCount > 0){
                this.getView().showTipNotification(ResManager.loadKDString("存在已生成下推凭证的数据, 不允许变更操作","InputApportionDialogPlugin_13","taxc-tcvat",new Object[0]));
            }
        }
    }
}
