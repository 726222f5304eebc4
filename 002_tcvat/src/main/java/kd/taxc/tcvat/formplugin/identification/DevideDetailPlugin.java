/*
 * Splits a selected prepaid tax amount across projects, then saves one split record per selected
 * invoice. The caller passes the projects as a comma-separated projectid string, plus the selected
 * tax total and the invoices. initEntity rebuilds the grid with one row per project and gives each
 * row its share of the total contract amount. Method a keeps those shares, b lets the user edit
 * the ratios and recomputes each row's tax, and c lets the user type the tax amounts. On OK, b and
 * c are checked first. Then saveDivideDetail writes the records, tells the parent save_success,
 * and closes the form.
 */
package kd.taxc.tcvat.formplugin.identification;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.identification.DevideDetailService;
import kd.taxc.tcvat.business.service.prepay.PrepayProjectService;

/**
 * 可分摊予缴税款分摊明细表单插件
 */
public class DevideDetailPlugin extends AbstractFormPlugin {
    public static final String BTNOK = "btnok";
    public static final String ENTRYENTITY = "entryentity";
    public static final String COMMA = ",";
    public static final String SUMTAX = "sumtax";
    public static final String SELECTSUMTAX = "selectsumtax";
    public static final String INVOICES = "invoices";
    /**
     * The three values of the split-method radio group: a splits by contract amount and rebuilds
     * the grid, b uses the user's own ratios, c uses the user's own amounts.
     */
    public static final String DIVIDE_TYPE = "radiogroupfield";
    public static final String DIVIDE_TYPE_COMCTRACT = "a";
    public static final String DIVIDE_TYPE_CUSTOMERATIO = "b";
    public static final String DIVIDE_TYPE_AMOUNT = "c";
    public static final String ID = "id";
    public static final String PROJECTID = "projectid";
    public static final String PROJECT = "project";
    public static final String CONTRACTAMOUNT = "contractamount";
    public static final String INTTAXAMOUNT = "inttaxamount";
    public static final String TEXTSEQ = "textseq";
    public static final String INTAMOUNT = "intamount";
    public static final String FLOATRATIO = "floatratio";
    public static final String INTTAXAMOUNT1 = "inttaxamount";
    public static final String DEVICERATIO = "deviceratio";
    public static final String DEVIDETAX = "devidetax";
    public static final String PROJECT_ID = "project.id";
    public static final String INVOICEID = "invoiceid";
    public static final String TYPE = "type";
    public static final String NEW_INVOICE_TYPE_ENTITY = "baseinvoicetype";
    public static final String ORG = "org";
    public static final String INVOICECODE = "invoicecode";
    public static final String INVOICENO = "invoiceno";
    public static final String SUMTAXAMOUNT = "sumtaxamount";
    public static final String DEVIDETYPE = "devidetype";
    public static final String INVOICENO1 = "invoiceno";
    public static final String ORG1 = "org";
    public static final String TAXAMOUNT = "taxamount";
    /**
     * All saving goes through this service: the new records go to it together with the filters
     * that match each invoice's existing records.
     */
    private DevideDetailService devideDetailService = new DevideDetailService();


    /**
     * Registers the OK button so that its clicks reach click().
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
    }

    /**
     * Puts the passed tax total into sumtax before the grid is built, so a null total leaves
     * sumtax unchanged and initEntity fills no row tax amounts.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        BigDecimal selectsumtax = (BigDecimal) this.getView().getFormShowParameter().getCustomParam(SELECTSUMTAX);
        if (selectsumtax != null) {
            this.getModel().setValue(SUMTAX, selectsumtax);
        }
        initEntity();
        // 选中多张发票时禁用 radiofield2 分摊方式
        Object selectRows = getView().getFormShowParameter().getCustomParam(INVOICES);
        if (selectRows != null) {
            List<DynamicObject> invoices = (List<DynamicObject>) selectRows;
            if (invoices.size() > 1) {
                getView().setEnable(Boolean.FALSE, new String[]{"radiofield2"});
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 切换分摊方式
        if (DIVIDE_TYPE.equals(name)) {
            // 切换为按合同金额分摊时重新初始化分录
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Only a switch back to a rebuilds the grid. Switching to b or c keeps the current
            // rows for editing. Clearing the changed flag stops the rebuild from counting as a
            // user edit.
            if (DIVIDE_TYPE_COMCTRACT.equals(newValue)) {
                initEntity();
                getModel().setDataChanged(false);
            }
        }

        if (FLOATRATIO.equals(name)) {
            // 自定义比例分摊时，按修改后的比例乘以可分摊税额重算该行分摊税额
            Object radiogroupfield = getModel().getValue(DIVIDE_TYPE);
            if (DIVIDE_TYPE_CUSTOMERATIO.equals(radiogroupfield)) {
                // The row being edited is taken as the grid's current row, which is assumed to be
                // the row whose ratio just changed.
                int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                Object sumtax = getModel().getValue(SUMTAX);
                if (sumtax != null) {
                    BigDecimal sumtaxValue = (BigDecimal) sumtax;
                    BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
                    // The new ratio times sumtax, rounded half up to 2 places (mode 4 is
                    // ROUND_HALF_UP). For example, 0.25 × 80 gives 20.00. Without sumtax the row
                    // amount stays as it was.
                    getModel().setValue(INTTAXAMOUNT, newValue.multiply(sumtaxValue).setScale(2,4), rowIndex);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            if (btn.getKey().equals(BTNOK)) {
                // 按客户自定义比例，比例之和需等于1（100%）
                // 按自定义金额分摊，分摊税额之和需等于可分摊税额
                Object radiogroup = getModel().getValue(DIVIDE_TYPE);
                // Method a has no check because its ratios come from initEntity. A failed check
                // shows its own message and keeps the form open.
                if (radiogroup.equals(DIVIDE_TYPE_CUSTOMERATIO)) {
                    if (!checkDivideRatio()) {
                        return;
                    }
                } else if (radiogroup.equals(DIVIDE_TYPE_AMOUNT)) {
                    if (!checkDivideAmount()) {
                        return;
                    }
                }

                // Saving happens before data is returned and the form is closed, so the parent
                // hears save_success only after saveDivideDetail returns.
                saveDivideDetail(radiogroup.toString());
                getView().returnDataToParent("save_success");
                getView().close();
            }
        }
    }

    /**
     * 保存分摊明细
     */
    private void saveDivideDetail(String divideType) {
        JSONArray selectRows = (JSONArray) getView().getFormShowParameter().getCustomParam(INVOICES);
        int entryRowCount = getModel().getEntryRowCount(ENTRYENTITY);
        String projectid = (String) getView().getFormShowParameter().getCustomParam(PROJECTID);
        // Turns the projectid string into ids, for example "11,12" becomes [11, 12]. A non-numeric
        // part throws NumberFormatException.
        List<Long> projectids = Arrays.stream(projectid.split(COMMA)).map(s -> Long.valueOf(s)).collect(Collectors.toList());
        // 获取项目金额
        Map<Long, Object> projectAmount = PrepayProjectService.getProjectAmount(projectids, getClass().getName());
        ArrayList<DynamicObject> list = new ArrayList<>();
        ArrayList<QFilter> deleteFilter = new ArrayList<>();
        // System invoice types keyed by number, so each invoice's type value finds its type
        // record. If two types share a number, Collectors.toMap throws IllegalStateException.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
        Map<String, DynamicObject> invoiceTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getString("number"), o -> o));
        // Each invoice gets its own record, and every record gets a full copy of all grid rows.
        for (Object selectRow : selectRows) {
            JSONObject invoice = (JSONObject) selectRow;
            DynamicObject divideDetail = BusinessDataServiceHelper.newDynamicObject("tcvat_devide_detail");
            BigDecimal taxamount = invoice.getBigDecimal(TAXAMOUNT);
            // 保存发票类型时，需要保存新的发票类型（+number)
            divideDetail.set(NEW_INVOICE_TYPE_ENTITY, invoiceTypeMap.get(invoice.get(TYPE)));
            divideDetail.set(ORG, invoice.getJSONObject(ORG).get(ID));
            divideDetail.set(INVOICEID, invoice.get(ID).toString());
            divideDetail.set(INVOICECODE, invoice.get(INVOICECODE));
            divideDetail.set(INVOICENO, invoice.get(INVOICENO));
            divideDetail.set(SUMTAXAMOUNT, taxamount);
            divideDetail.set(DEVIDETYPE, divideType);
            // One filter per invoice, matching on both invoice id and type. It is handed to the
            // service along with the new records.
            deleteFilter.add(new QFilter(INVOICEID, "=", invoice.get(ID).toString()).and(new QFilter(TYPE, "=", invoice.get(TYPE))));
            DynamicObjectCollection entryentity = divideDetail.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject entryObject = entryentity.addNew();
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRYENTITY, i);
                BigDecimal ratio = entryRowEntity.getBigDecimal(FLOATRATIO);
                Long project = entryRowEntity.getLong(PROJECT_ID);
                entryObject.set(PROJECT, project);
                // The contract amount is looked up by project id and is null for a project the
                // amount map does not contain.
                entryObject.set(CONTRACTAMOUNT, projectAmount.get(project));
                // For a and b, each row's tax is the invoice's own taxamount times the row ratio,
                // rounded half up to 2 places. For example, 100.00 × 0.3000 gives 30.00. For c,
                // the amount typed in the grid is copied as is and no ratio is stored.
                if (divideType.equals(DIVIDE_TYPE_COMCTRACT) || divideType.equals(DIVIDE_TYPE_CUSTOMERATIO)) {
                    entryObject.set(DEVICERATIO, ratio);
                    entryObject.set(DEVIDETAX, taxamount.multiply(ratio).setScale(2,4));
                } else if (divideType.equals(DIVIDE_TYPE_AMOUNT)) {
                    entryObject.set(DEVIDETAX, entryRowEntity.get(INTTAXAMOUNT1));
                }
            }
            list.add(divideDetail);
        }

        devideDetailService.saveDevideDetail(list, deleteFilter);
    }

    /**
     * 合计自定义比例校验，比例合计需要等于1；
     */
    private boolean checkDivideRatio() {
        // Adds up every row's ratio. compareTo ignores scale, so 1.0000 counts as equal to 1. For
        // example, 0.3 + 0.6 gives a message of 90.00% and "less than".
        DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
        BigDecimal total = BigDecimal.valueOf(0.0);
        for (DynamicObject dynamicObject : entryentity) {
            total = total.add(dynamicObject.getBigDecimal(FLOATRATIO));
        }
        if (total.compareTo(new BigDecimal(1)) != 0) {
            String lessorlarge;
            if (total.compareTo(new BigDecimal(1)) < 0) {
                lessorlarge = ResManager.loadKDString("小于", "DevideDetailPlugin_4", "taxc-tcvat");
            } else {
                lessorlarge = ResManager.loadKDString("大于", "DevideDetailPlugin_5", "taxc-tcvat");
            }
            getView().showErrorNotification(String.format(ResManager.loadKDString("分摊比例合计为【%1$s%%】，%2$s100%%，请重新输入", "DevideDetailPlugin_6", "taxc-tcvat"),
                    total.multiply(new BigDecimal(100)).setScale(2), lessorlarge));
            return false;
        }
        return true;
    }

    /**
     * 校验分摊总金额是否相等
     */
    private boolean checkDivideAmount() {
        // Adds up the row tax amounts and compares them with the form's sumtax, not with each
        // invoice's taxamount. For example, rows 30 and 60 against sumtax 100 give an error with
        // total 90 and "less than".
        DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
        BigDecimal total = BigDecimal.valueOf(0.0);
        for (DynamicObject dynamicObject : entryentity) {
            total = total.add(dynamicObject.getBigDecimal(INTTAXAMOUNT));
        }
        BigDecimal sumtax = (BigDecimal) getModel().getValue(SUMTAX);
        if (total.compareTo(sumtax) != 0) {
            String lessorlarge;
            if (total.compareTo(sumtax) < 0) {
                lessorlarge = ResManager.loadKDString("小于", "DevideDetailPlugin_4", "taxc-tcvat");
            } else {
                lessorlarge = ResManager.loadKDString("大于", "DevideDetailPlugin_5", "taxc-tcvat");
            }
            getView().showErrorNotification(String.format(ResManager.loadKDString("分摊税额合计为【%1$s】，%2$s【可分摊税额】，请重新输入", "DevideDetailPlugin_0", "taxc-tcvat"), total, lessorlarge));
            return false;
        }
        return true;
    }

    /**
     * 初始化分录信息，按合同分摊类型时需要重新填充分录并计算比例
     */
    private void initEntity() {
        BigDecimal selectsumtax = (BigDecimal) this.getView().getFormShowParameter().getCustomParam(SELECTSUMTAX);
        String projectid = (String) this.getView().getFormShowParameter().getCustomParam(PROJECTID);
        // An empty or null projectid leaves the grid as it is.
        if (StringUtil.isNotEmpty(projectid)) {
            List<Long> projectids = Arrays.stream(projectid.split(COMMA)).map(s -> Long.valueOf(s)).collect(Collectors.toList());
            DynamicObjectCollection projects = PrepayProjectService.getProjects(projectids);
            BigDecimal total = BigDecimal.valueOf(0.0);
            // 获取项目金额
            Map<Long, Object> projectAmount = PrepayProjectService.getProjectAmount(projectids, getClass().getName());
            // The total contract amount across all projects found is the denominator for every
            // row's ratio.
            for (Object value : projectAmount.values()) {
                total = total.add((BigDecimal) value);
            }
            // The old rows are deleted and new ones created while the model is in init mode.
            // updateView at the end pushes the rebuilt grid to the screen.
            getModel().beginInit();
            int entryRowCount = getModel().getEntryRowCount(ENTRYENTITY);
            // 先删除再新增
            if (entryRowCount > 0) {
                getModel().deleteEntryData(ENTRYENTITY);
            }
            // One new row per project; rows and projects are paired by position, and textseq
            // numbers rows from 1.
            int[] rows = getModel().batchCreateNewEntryRow(ENTRYENTITY, projects.size());
            for (int i = 0; i < rows.length; i++) {
                int row = rows[i];
                getModel().setValue(TEXTSEQ, String.valueOf(row + 1), row);
                getModel().setValue(PROJECT, ((DynamicObject) projects.get(i)).get(ID), row);
                // 按合同金额占比计算分摊比例
                Object id = ((DynamicObject) projects.get(i)).get(ID);
                Object amount = projectAmount.get(id);
                // A project with no amount gets only its sequence number and project, with no
                // amount, ratio or tax.
                if (amount != null) {
                    getModel().setValue(INTAMOUNT, amount, row);
                    BigDecimal amountDecimal = (BigDecimal) amount;
                    // Each ratio is the amount divided by the total, to 4 places, rounded half up.
                    // A zero or negative total gives 0 ratios. For example, 300 and 700 give
                    // 0.3000 and 0.7000.
                    BigDecimal divide = total.compareTo(BigDecimal.valueOf(0.0)) <= 0 ? BigDecimal.ZERO : amountDecimal.divide(total, 4, BigDecimal.ROUND_HALF_UP);
                    getModel().setValue(FLOATRATIO, divide, row);
                    if (selectsumtax != null) {
                        // Not rounded, so a ratio of 0.3000 times 50.00 is stored as 15.000000.
                        BigDecimal multiply = divide.multiply(selectsumtax);
                        getModel().setValue(INTTAXAMOUNT, multiply, row);
                    }
                }
            }
            getModel().endInit();
            getView().updateView(ENTRYENTITY);
        }
    }
}
