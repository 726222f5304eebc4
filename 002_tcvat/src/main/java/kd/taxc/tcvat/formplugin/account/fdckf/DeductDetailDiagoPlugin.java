/*
 * Dialog that collects a tax period range, tax organisations and projects, checks them, and hands
 * them back to the opening form. The project picker needs at least one organisation and lists only
 * that organisation's projects. Changing the organisations removes any selected project whose tax
 * org is no longer chosen. On OK the dates are checked as a range and then against a limit for
 * each organisation. If every check passes, the dialog returns the formatted dates and
 * comma-joined id strings, then closes.
 */
package kd.taxc.tcvat.formplugin.account.fdckf;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.outputtax.fdckf.EstateSalesConfirmLedgerService;

/**
 * 取数条件表单：选择税款所属期、税务组织和项目
 */
public class DeductDetailDiagoPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Both fields use this listener, but beforeF7Select only acts on names starting with
        // "project", so the org picker opens unfiltered.
        BasedataEdit base = (BasedataEdit) this.getView().getControl("org");
        base.addBeforeF7SelectListener(this);
        BasedataEdit project = (BasedataEdit) this.getView().getControl("project");
        project.addBeforeF7SelectListener(this);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The start date defaults to the first day of the previous month; the end date is left for
        // the user.
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
        this.getModel().setValue("skssqq", firstDateOfMonth);
        List<String> orgs = (List<String>) this.getView().getFormShowParameter().getCustomParam("orgids");
        if (orgs != null) {
            // Org ids from the caller are strings. Null and empty entries are dropped, and the
            // rest are parsed to Long, so a non-numeric id throws.
            Object[] collect = orgs.stream().filter(item -> item != null && StringUtil.isNotEmpty(item)).map(item -> Long.parseLong(item)).toArray();
            this.getModel().setValue("org", collect);
        }
    }



    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String itemKey = control.getKey();
        if ("btnok".equals(itemKey)) {
            Date skssqq = (Date) this.getModel().getValue("skssqq");
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            // The service answers with a map: a "success" value and a "msg". Only the string
            // "false" blocks, so any other value passes.
            Map<String, Object> validSkssq = EstateSalesConfirmLedgerService.validSkssq(skssqq, skssqz, null);
            if (Boolean.FALSE.toString().equals(validSkssq.get("success"))) {
                this.getView().showTipNotification((String) validSkssq.get("msg"));
                return;
            }
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("skssqq", DateUtils.format(skssqq));
            returnData.put("skssqz", DateUtils.format(skssqz));
            DynamicObjectCollection orgid = this.getOrgid();
            DynamicObjectCollection projectid = (DynamicObjectCollection) this.getModel().getValue("project");
            // Ids are joined with commas. For example, orgs 101 and 205 give "101,205", and no
            // selected projects give "".
            String orgids = orgid.stream().map(item -> item.getString("fbasedataid_id")).collect(Collectors.joining(","));
            String projectids = projectid.stream().map(item -> item.getString("fbasedataid_id")).collect(Collectors.joining(","));
            // Each organisation is checked in turn. The first failure shows its message and
            // returns, so the dialog stays open and returns nothing.
            for (DynamicObject dynamicObject : orgid) {
                DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                long id = fbasedataid.getLong("id");
                String name = fbasedataid.getString("name");
                validSkssq = EstateSalesConfirmLedgerService.validSkssqTaxLimit(skssqq, skssqz, id, name);
                if (Boolean.FALSE.toString().equals(validSkssq.get("success"))) {
                    this.getView().showTipNotification((String) validSkssq.get("msg"));
                    return;
                }
            }
            returnData.put("orgids", orgids);
            returnData.put("projectids", projectids);
            // The data is both set as return data and pushed to the parent before the dialog
            // closes.
            this.getView().setReturnData(returnData);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("skssqq".equals(name) || "skssqz".equals(name)) {
            Date skssqq = (Date) this.getModel().getValue("skssqq");
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            // A bad range only shows a warning; the changed date is kept.
            Map<String, Object> validSkssq = EstateSalesConfirmLedgerService.validSkssq(skssqq, skssqz, null);
            if (Boolean.FALSE.toString().equals(validSkssq.get("success"))) {
                this.getView().showTipNotification((String) validSkssq.get("msg"));
            }
        }else if("org".equals(name)){
            // 移除税务组织不在已选组织中的项目
            DynamicObjectCollection orgid = this.getOrgid();
            // Ids of the organisations that are still selected.
            Set<Long> orgids = orgid.stream().map(item -> item.getLong("fbasedataid_id")).collect(Collectors.toSet());
            DynamicObjectCollection project = (DynamicObjectCollection)this.getModel().getValue("project");
            if (project.size()>0){
                // Removing through the iterator prunes the project collection while looping over
                // it. A project stays only if its taxorg.id is among the selected org ids.
                for (Iterator<DynamicObject> iterator = project.iterator(); iterator.hasNext(); ) {
                    DynamicObject next = iterator.next();
                    DynamicObject fbasedataid = next.getDynamicObject("fbasedataid");
                    long porg = fbasedataid.getLong("taxorg.id");
                    if (!orgids.contains(porg)){
                        iterator.remove();
                    }
                }
                // Writes the pruned collection back and refreshes the field so the removed
                // projects disappear from the view.
                this.getModel().setValue("project",project);
                this.getView().updateView("project");

            }

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (name.startsWith("project")) {
            //处理组织过滤
            DynamicObjectCollection orgid = this.getOrgid();
            // With no organisation chosen, the picker is cancelled and the user is told to pick an
            // organisation first.
            if (orgid==null || orgid.size()==0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "DeductDetailDiagoPlugin_0", "taxc-tcvat", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Set<Long> orgids = orgid.stream().map(item -> item.getLong("fbasedataid_id")).collect(Collectors.toSet());
            // Limits the selectable projects to those whose taxorg is one of the chosen
            // organisations.
            QFilter qFilter3 = new QFilter("taxorg", "in", orgids);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter3);
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Also limits the picker's tree to the node numbered "001" and its list to group
            // number "001", and sets a fixed focusNodeId.
            listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number","in","001"));
            listShowParameter.getListFilterParameter().setFilter(new QFilter("group.number","=","001"));
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("focusNodeId","1888314377338207232");
        }
    }



    /**
     * Returns the org field's selected rows. Each row exposes fbasedataid and fbasedataid_id,
     * which the callers read.
     */
    public DynamicObjectCollection getOrgid() {
        DynamicObjectCollection org = (DynamicObjectCollection) this.getModel().getValue("org");
        return org;
    }

}
