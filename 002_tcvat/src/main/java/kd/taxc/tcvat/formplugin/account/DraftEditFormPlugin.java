/*
 * Shows the adjustment records saved for one row of one draft, oldest first, in a read-only list,
 * and closes the editing forms when its close button is used. afterCreateNewData looks up the
 * records by the draft id and a row code mapped from the draft type and field name, then fills the
 * entry grid. The tax organisation column is hidden for two summary draft types. The close
 * operation refreshes the grandparent form, closes the parent form, then closes this one.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.DraftFieldEnum;

public class DraftEditFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();

        // The draft id comes from the caller's custom parameters, and DraftFieldEnum.mapping turns
        // drafttype plus fieldName into the rowcode stored with each edit record.
        QFilter draftFilter = new QFilter("draftid", QCP.equals, customParams.get("id"));
        String fieldName = DraftFieldEnum.mapping((String) customParams.get("drafttype"), (String) customParams.get("fieldName"));
        QFilter rowFilter = new QFilter("rowcode", QCP.equals, fieldName);
        // Sorting by createtime puts the earliest adjustment in row 0.
        DynamicObjectCollection collect = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "adjusttype,itemname,taxorg,tzszq,tzszh,tzsm,creator,createtime", new QFilter[]{draftFilter, rowFilter}, "createtime");
        // 汇总类底稿隐藏税务组织列
        String updateDraft = (String) customParams.getOrDefault("updateDraft","");
        if (Arrays.asList("tcvat_hz_deduction_sum","tcvat_hz_wait_deduct_sum").contains(updateDraft)){
            this.getView().setVisible(Boolean.FALSE, "taxorg");
        }
        // With no records, no rows are created and the grid is not redrawn.
        if (collect.size() > 0) {
            model.beginInit();
            // All rows are created in one batch first, so rowIndex can run from 0 to size-1 over
            // them.
            model.batchCreateNewEntryRow("entryentity", collect.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : collect) {
                model.setValue("adjusttype", dynamicObject.get("adjusttype"), rowIndex);
                model.setValue("itemname", dynamicObject.get("itemname"), rowIndex);
                model.setValue("taxorg", dynamicObject.get("taxorg"), rowIndex);
                model.setValue("tzszq", dynamicObject.get("tzszq"), rowIndex);
                model.setValue("tzszh", dynamicObject.get("tzszh"), rowIndex);
                model.setValue("tzsm", dynamicObject.get("tzsm"), rowIndex);
                model.setValue("creator", dynamicObject.get("creator"), rowIndex);
                model.setValue("createtime", dynamicObject.get("createtime"), rowIndex);
                rowIndex = rowIndex + 1;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only a Donothing operation whose operate key is close starts the close sequence; other
        // operations are ignored.
        if (args.getSource() instanceof Donothing
                && "close".equals(((Donothing) args.getSource()).getOperateKey())) {
            close();
        }
    }

    private void close() {
        IFormView parentView = this.getView().getParentView();
        IFormView grandparentView = parentView.getParentView();
        // The grandparent is refreshed before the parent closes, so this needs a form opened from
        // a parent that itself has a parent.
        grandparentView.invokeOperation("refresh");
        parentView.close();
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }
}
