/*
 * Highlights the cells the user has edited in a draft grid. Each overload reduces to the
 * Control-based markEditCell, which reads the recorded edits for one draft type and draft id and
 * colors the matching cells of a single row.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.common.constant.DraftConstant;

public class AbstractAccountService {

    public static void markEditCell(IDataModel model, IFormView view, int rowIndex, String entry) {
        EntryGrid entryGrid = view.getControl(entry);
        String draftType = model.getDataEntityType().getName();
        // The draft id is read from the row's id value through its string form; a null value
        // becomes "null", and Long.parseLong then throws NumberFormatException.
        markEditCell(entryGrid, draftType, rowIndex, Long.parseLong(String.valueOf(model.getValue("id", rowIndex))));
    }

    public static void markEditCell(IDataModel model, IFormView view, int rowIndex, String entry, Long draftid) {
        EntryGrid entryGrid = view.getControl(entry);
        String draftType = model.getDataEntityType().getName();
        markEditCell(entryGrid, draftType, rowIndex, draftid);
    }

    public static void markEditCell(BillList billList, Long id, String draftType, int rowIndex) {
        markEditCell(billList, draftType, rowIndex,id);
    }

    /**
     * 标记单元格已编辑
     */
    public static void markEditCell(Control control, String draftType, int rowIndex, Long draftid) {
        // Both filters together select the edit records of this one draft, matched on its entity
        // name and id.
        QFilter draftTypeFilter = new QFilter("drafttype", "=", draftType);
        QFilter draftIdFilter = new QFilter("draftid", "=", draftid);
        // 当前草稿编辑过的列
        DynamicObjectCollection editList = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT, "rowcode", new QFilter[]{draftTypeFilter, draftIdFilter});
        if (!CollectionUtils.isEmpty(editList)) { // 标记编辑过的单元格
            // Each distinct rowcode is used as the column key on the given row, so repeated edits
            // of one cell color it only once; with no edits the grid is left untouched.
            Set<String> rowCodeSet = editList.stream().map(d -> d.getString("rowcode")).collect(Collectors.toSet());
            rowCodeSet.forEach(r -> MetadataUtil.setCellColor(control, rowIndex, r, "#DCFAE4"));
        }
    }
}
