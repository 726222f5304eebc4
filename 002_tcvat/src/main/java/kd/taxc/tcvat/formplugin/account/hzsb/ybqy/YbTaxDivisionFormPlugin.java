/*
 * Loads a tax-division form from stored summary data for one org and tax period, and writes user
 * edits back. When new data is created, it first looks up the org's VAT org-group setting in force
 * for the period; if there is none, nothing is loaded. Otherwise it copies totals into the header
 * fields, places tcvat_ybhz_zlb_sehf rows in entryentity and tcvat_ybhz_zlb_jgfpb rows in
 * assentryentity, and sets visibility and editability from the org-group codes and the grandparent
 * view's "edit" cache entry. On a property change it checks the entryentity totals against the
 * header, then saves an allocation edit or recalculates through YbhzZlbCalculateService, and
 * refreshes the view.
 */
package kd.taxc.tcvat.formplugin.account.hzsb.ybqy;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.zlb.YbhzZlbCalculateService;

public class YbTaxDivisionFormPlugin extends AbstractListPlugin {

    // 乘以比例计算的列
    private static Set<String> blColumn = Sets.newHashSet("fpbl", "jzjtfpbl", "ysfwfpbl", "ysfwjzjtfpbl");
    // 分配税额的列
    private static Set<String> seColumn = Sets.newHashSet("fpse", "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse");
    /**
     * Reads orgid, skssqq and skssqz from the form's custom parameters; orgid must be a numeric
     * string, since it is parsed to a long in two places.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter filter1 = new QFilter("status", "=", "2");
        QFilter filter2 = new QFilter("orgrow.orgid", "=", Long.valueOf(orgid));
        QFilter filter3 = new QFilter("taxtype", "=", "zzs");
        // The org group must be effective for the whole period: it takes effect on or before the
        // period start, and either has no invalid date or becomes invalid on or after the period
        // end.
        QFilter filter4 = new QFilter("effectdate", "<=", skssqq);
        QFilter filter5 = new QFilter("invaliddate", "is null", null).or(new QFilter("invaliddate", ">=", skssqz));
        DynamicObject orgGroup = QueryServiceHelper.queryOne("tctb_org_group_latest", "fpxssrfw,ybtsehffs,zfjgsefpfs", new QFilter[]{filter1, filter2, filter3, filter4, filter5});
        // Without a matching org group, the header totals and both entries stay empty.
        if (null == orgGroup) {
            return;
        }
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgid));
        // Start and end dates must match exactly, so stored records for overlapping but different
        // periods are not picked up.
        QFilter filter6 = new QFilter("startdate", "=", skssqq).and(new QFilter("enddate", "=", skssqz));
        DynamicObject hjObject = QueryServiceHelper.queryOne("tcvat_ybhz_zlb_hjb", "id,fpxssrhj,ybtsehj,jxsjdksehj,jzsehj,ybhwjlwsehj,ybhwjlwsehjjzjt,ysfwsehj,ysfwsehjjzjt,org,startdate,enddate", new QFilter[]{filter, filter6});
        if (null != hjObject) {
            model.setValue("fpxssrhj", hjObject.getBigDecimal("fpxssrhj"));
            model.setValue("ybtsehj", hjObject.getBigDecimal("ybtsehj"));
            model.setValue("jxsjdksehj", hjObject.getBigDecimal("jxsjdksehj"));
            model.setValue("jzsehj", hjObject.getBigDecimal("jzsehj"));
            model.setValue("ybhwjlwsehj", hjObject.getBigDecimal("ybhwjlwsehj"));
            model.setValue("ybhwjlwsehjjzjt", hjObject.getBigDecimal("ybhwjlwsehjjzjt"));
            model.setValue("ysfwsehj", hjObject.getBigDecimal("ysfwsehj"));
            model.setValue("ysfwsehjjzjt", hjObject.getBigDecimal("ysfwsehjjzjt"));
        }
        // 税额划分信息
        DynamicObject[] genericObjects = BusinessDataServiceHelper.load("tcvat_ybhz_zlb_sehf", "id,suborg,jzjt,type,taxmethod,amount,taxamount,dktaxamount,ynse,jzse,ybtse,org,startdate,enddate,seqx",  new QFilter[]{filter, filter6});
        // If any row has taxmethod "1", taxMethod becomes "1" below; otherwise it is "2" and the
        // taxamount and dktaxamount columns are hidden.
        DynamicObject taxmethodObject = (DynamicObject) Arrays.stream(genericObjects).filter(g -> "1".equals(g.getString("taxmethod"))).findAny().orElse(null);
        // 非自身实际纳税的报表 隐藏下列项
        String ybtse = orgGroup.getString("ybtsehffs");
        String zfjgsefpfs = orgGroup.getString("zfjgsefpfs");
        if (genericObjects.length > 0) {
            // Rows are created in one batch and filled in init mode; the grid is redrawn once with
            // updateView after endInit.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", genericObjects.length);
            String taxMethod = null == taxmethodObject ? "2" : taxmethodObject.getString("taxmethod");
            for (DynamicObject dynamicObject : genericObjects) {
                // Each record goes to the row given by its stored seqx rather than its load order,
                // so seqx values must lie from 0 to length minus 1 or rows are skipped or
                // overwritten.
                int index = dynamicObject.getInt("seqx");
                if ("1".equals(ybtse)) {
                    this.getView().setVisible(false, "suborg", "orgidname", "basedatapropfield", "basedatapropfield1");
                }
                // org is read without a null check, while suborg is optional and left blank when
                // absent.
                model.setValue("orgid",dynamicObject.getDynamicObject("org").getLong("id"),index);
                if(dynamicObject.getDynamicObject("suborg")!=null){
                    model.setValue("suborg",dynamicObject.getDynamicObject("suborg").getLong("id"),index);
                }
                model.setValue("type", dynamicObject.getString("type"),index);
                model.setValue("taxmethod", dynamicObject.getString("taxmethod"),index);
                model.setValue("jzjt", dynamicObject.getBigDecimal("jzjt"),index);
                model.setValue("amount", dynamicObject.getBigDecimal("amount"),index);
                model.setValue("taxamount", dynamicObject.getBigDecimal("taxamount"),index);
                model.setValue("dktaxamount", dynamicObject.getBigDecimal("dktaxamount"),index);
                model.setValue("ynse", dynamicObject.getBigDecimal("ynse"),index);
                model.setValue("jzse", dynamicObject.getBigDecimal("jzse"),index);
                model.setValue("ybtse", dynamicObject.getBigDecimal("ybtse"),index);
                this.getView().setVisible("1".equals(taxMethod), "taxamount", "dktaxamount");
                // Only a grandparent view whose page cache holds "edit" = "true" makes dktaxamount
                // and jzse editable on this row; any other value disables them, and without a
                // grandparent the enable state is left as is.
                if(this.getView().getParentView()!=null && this.getView().getParentView().getParentView()!=null){
                    String edit = this.getView().getParentView().getParentView().getPageCache().get("edit");
                    this.getView().setEnable("true".equals(edit) ? true : false, index,"dktaxamount", "jzse");
                }
                // Org-group distribution code "4" hides the tax amount columns, leaving the org,
                // type and amount columns visible.
                if("4".equals(zfjgsefpfs)){
                    this.getView().setVisible(false, "basedatapropfield", "basedatapropfield1","taxamount", "dktaxamount","ynse", "jzse","ybtse");
                }
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
        // 税额分割信息
        DynamicObject[] assignCollection = BusinessDataServiceHelper.load("tcvat_ybhz_zlb_jgfpb", "id,org,xssr,fpbl,fpse,jzjtxssr,jzjtfpbl,jzjtfpse,ysfwxssr,ysfwfpbl,ysfwfpse,ysfwjzjtxssr,ysfwjzjtfpbl,ysfwjzjtfpse,pbsehj,suborgname,startdate,enddate,suborg,declaration,seqx",  new QFilter[]{filter, filter6});
        if (assignCollection.length > 0) {
            model.beginInit();
            model.batchCreateNewEntryRow("assentryentity", assignCollection.length);
            int rowIndex = 0;
            for (DynamicObject dynamicObject : assignCollection) {
                // The row comes from seqx, so the initial 0 is never used; suborg is read without
                // a null check here.
                rowIndex=dynamicObject.getInt("seqx");
                model.setValue("org", dynamicObject.getDynamicObject("suborg").getLong("id"),rowIndex);
                model.setValue("xssr", dynamicObject.getBigDecimal("xssr"),rowIndex);
                model.setValue("fpbl", dynamicObject.getBigDecimal("fpbl"),rowIndex);
                model.setValue("fpse", dynamicObject.getBigDecimal("fpse"),rowIndex);
                model.setValue("jzjtxssr", dynamicObject.getBigDecimal("jzjtxssr"),rowIndex);
                model.setValue("jzjtfpbl", dynamicObject.getBigDecimal("jzjtfpbl"),rowIndex);
                model.setValue("jzjtfpse", dynamicObject.getBigDecimal("jzjtfpse"),rowIndex);
                model.setValue("ysfwxssr", dynamicObject.getBigDecimal("ysfwxssr"),rowIndex);
                model.setValue("ysfwfpbl", dynamicObject.getBigDecimal("ysfwfpbl"),rowIndex);
                model.setValue("ysfwfpse", dynamicObject.getBigDecimal("ysfwfpse"),rowIndex);
                model.setValue("ysfwjzjtxssr", dynamicObject.getBigDecimal("ysfwjzjtxssr"),rowIndex);
                model.setValue("ysfwjzjtfpbl", dynamicObject.getBigDecimal("ysfwjzjtfpbl"),rowIndex);
                model.setValue("ysfwjzjtfpse", dynamicObject.getBigDecimal("ysfwjzjtfpse"),rowIndex);
                // All ratio and allocated-tax cells are disabled first, and re-enabled below only
                // when the distribution code is "1" and the grandparent's edit flag is "true".
                this.getView().setEnable(false, rowIndex, "fpbl", "jzjtfpbl", "ysfwfpbl", "ysfwjzjtfpbl");
                this.getView().setEnable(false, rowIndex, "fpse", "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse");
                if(this.getView().getParentView()!=null && this.getView().getParentView().getParentView()!=null){
                    String edit = this.getView().getParentView().getParentView().getPageCache().get("edit");
                    if("1".equals(zfjgsefpfs)){
                        this.getView().setEnable("true".equals(edit) ? true : false, rowIndex,"fpbl", "jzjtfpbl", "ysfwfpbl", "ysfwjzjtfpbl");
                        this.getView().setEnable("true".equals(edit) ? true : false, rowIndex,"fpse", "jzjtfpse", "ysfwfpse", "ysfwjzjtfpse");
                    }
                }
            }
            model.endInit();
            this.getView().updateView("assentryentity");
        }
    }

    /**
     * Runs for every field change, including assentryentity cells, and first checks that the
     * entryentity sums match the header totals. compareTo ignores scale, so 100.0 equals 100.00.
     * Example: a header of 100 with rows of 60 and 30 sums to 90, so an error is shown and nothing
     * is saved or refreshed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        BigDecimal jxsjdksehj = (BigDecimal) this.getModel().getValue("jxsjdksehj");
        BigDecimal jzsehj = (BigDecimal) this.getModel().getValue("jzsehj");
        int index1 = this.getModel().getEntryRowCount("entryentity");
        BigDecimal jxsjdkse = BigDecimal.ZERO;
        BigDecimal jzse = BigDecimal.ZERO;
        for (int i = 0; i < index1; i++) {
            jxsjdkse = jxsjdkse.add((BigDecimal) this.getModel().getValue("dktaxamount", i));
            jzse = jzse.add((BigDecimal) this.getModel().getValue("jzse", i));
        }
        if(jxsjdksehj.compareTo(jxsjdkse)!=0){
            getView().showErrorNotification(String.format(ResManager.loadKDString("列表中进项实际抵扣税额合计值需等于%s","YbTaxDivisionFormPlugin_0","taxc-tcvat",new Object[0]),jxsjdksehj.toString()));
            return;
        }
        if(jzsehj.compareTo(jzse)!=0){
            getView().showErrorNotification(String.format(ResManager.loadKDString("列表中减征税额合计值需等于%s","YbTaxDivisionFormPlugin_1","taxc-tcvat",new Object[0]),jzsehj.toString()));
            return;
        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String orgid = (String) customParams.get("orgid");
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        Map<String, BigDecimal> map = new HashMap<>();
        String name = e.getProperty().getName();
        // Ratio or allocated-tax columns of the allocation entry are saved straight to
        // tcvat_ybhz_zlb_jgfpb; any other field goes to the recalculation service.
        if (blColumn.contains(name) || seColumn.contains(name)) {
            QFilter filter = new QFilter("org", "=", Long.parseLong(orgid));
            QFilter filter6 = new QFilter("startdate", "=", DateUtils.stringToDate(skssqq)).and(new QFilter("enddate", "=", DateUtils.stringToDate(skssqz)));
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            // Only the first change-set entry is used, and the stored record is found by a seqx
            // equal to that row index, matching how afterCreateNewData placed the rows.
            DynamicObject assignCollection = QueryServiceHelper.queryOne("tcvat_ybhz_zlb_jgfpb", "id",  new QFilter[]{filter, filter6, new QFilter("seqx", "=", rowIndex)});
            if(assignCollection!=null) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(assignCollection.get("id"), "tcvat_ybhz_zlb_jgfpb");
                // The new value is stored under the changed column's own name; for an
                // allocated-tax column, this is the only value saved.
                dynamicObject.set(name, changeData.getNewValue());
                if(blColumn.contains(name)){
                    // 按比例对应的合计税额计算分配税额（比例为百分数）
                    String hjName = "ybhwjlwsehj";
                    if("jzjtfpbl".equals(name)){
                        hjName = "ybhwjlwsehjjzjt";
                    } else if("ysfwfpbl".equals(name)){
                        hjName = "ysfwsehj";
                    }else if("ysfwjzjtfpbl".equals(name)){
                        hjName = "ysfwsehjjzjt";
                    }
                    // The ratio is a percentage, rounded to 2 places half-up: a total of 1000.00
                    // at ratio 25 gives 1000.00 × 25 / 100 = 250.00, and a ratio of 33.3333 gives
                    // 333.333, stored as 333.33.
                    BigDecimal fpse = ((BigDecimal) this.getModel().getValue(hjName)).multiply((BigDecimal) changeData.getNewValue()).divide(new BigDecimal("100"),2,RoundingMode.HALF_UP);
                    // Replacing "fpbl" with "fpse" gives the matching tax column, for example
                    // jzjtfpbl becomes jzjtfpse; the result is written both to the record and to
                    // the model.
                    dynamicObject.set(name.replace("fpbl", "fpse"), fpse);
                    this.getModel().setValue(name.replace("fpbl", "fpse"), fpse);
                }
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            }
        } else {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            entryentity.forEach(col -> {
                // The map is keyed by zero-based row index as a string, since seq is one-based:
                // seq 3 gives key "2". Its value is that row's amount in the changed column.
                BigDecimal decimal = map.put(String.valueOf(col.getInt("seq") - 1), col.getBigDecimal(e.getProperty().getName()));
            });
            // Recalculation needs the parent view, whose page cache supplies the draft formula
            // data; the parent is then sent a client callback so it can update.
            if (null != (this.getView().getParentView())) {
                Map<String, String> dataMap = FormulaService.query(this.getView().getParentView().getPageCache(), "draft_zzsybnsr_ybhz", orgid, skssqq, skssqz, false);
                YbhzZlbCalculateService.updateSefpZlb(dataMap, orgid, skssqq, skssqz, name, map, (String) customParams.get("taxpayertype"));
                this.getView().getParentView().addClientCallBack("0", 0);
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
        // The refresh runs on every path that passes the total checks, including when no
        // allocation record was found.
        this.getView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView());
    }
}
