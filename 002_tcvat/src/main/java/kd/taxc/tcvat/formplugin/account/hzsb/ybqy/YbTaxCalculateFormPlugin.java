/*
 * Builds and maintains the calculation grid of a general VAT taxpayer summary draft. When new data
 * is created, it finds the saved declaration record for the org and period and reads that record's
 * stored item rows, grouped by item number. It then creates one entry row for each plain numeric
 * combo item that the draft purpose does not filter out, and gives each row a renumbered sort key.
 * All rows start read-only, and fixed positions are re-enabled only when the cached edit flag is
 * "true". When a user edits a value, the item's cell is recalculated through FormulaService using
 * the outermost available page cache, the result is saved and the view refreshed, and the draft
 * strategy and parent page are told about the change.
 */
package kd.taxc.tcvat.formplugin.account.hzsb.ybqy;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;

import org.apache.commons.collections.CollectionUtils;

/**
 * List plugin whose entry grid "entryentity" holds, per row, the item code "type", the shown item
 * label "projectname", the sort key "row", and the two amounts "ybxm" and "jzjtxm".
 */
public class YbTaxCalculateFormPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom params must carry orgid, skssqq and skssqz, because orgid is converted with
        // toString and the period strings are parsed as dates below.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        String draftPurpose = metaData.getDraftPurpose();
        //草稿模板
        String templateType = "draft_zzsybnsr_ybhz";
        if ("sjjt".equals(draftPurpose)) {
            templateType = "draft_zzsybnsr_ybhz_sjjt";
        }

        Object orgid = customParams.get("orgid");
        IDataModel model = this.getModel();
        String edit = "";
        //优先从上上级页面缓存读取编辑状态
        if (null != getView().getParentView() && null != getView().getParentView().getParentView()) {
            edit = getView().getParentView().getParentView().getPageCache().get("edit");
        } else {
            edit = getPageCache().get("edit");
        }
        // If no declaration record exists for this org, template and period, nothing below runs
        // and the grid stays empty.
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid.toString(), templateType, (String) customParams.get("skssqq"), (String) customParams.get("skssqz"), null);
        String id = "";
        if (null != dyo) {
            Date startDate = DateUtils.stringToDate2((String) customParams.get("skssqq"));
            Date endDate = DateUtils.stringToDate2((String) customParams.get("skssqz"));
            DynamicObject template = TemplateUtilsOld.getTemplateObjectByConfig(templateType, orgid.toString(), startDate, endDate);
            id = dyo.getString("id");
            QFilter sbbidFilter = new QFilter("sbbid", "=", id);
            // The stored rows are grouped by item number (ewblxh) so that each combo value can
            // look up its saved amounts directly; only the first row of each group is used.
            DynamicObjectCollection genericObjects = QueryServiceHelper.query("tcvat_zlb_zzsybnsr_ybhz", "ewblxh,ybxm,jzjtxm,org", new QFilter[]{sbbidFilter});
            Map<String, List<DynamicObject>> group = genericObjects.stream().collect(Collectors.groupingBy(o -> o.getString("ewblxh")));

            // The older layout is assumed when the purpose is nssb and either no template is
            // configured for the period or the configured template has the listed number; it hides
            // more items and enables fewer cells.
            boolean nssbOld = "nssb".equalsIgnoreCase(draftPurpose) && (template == null || "VAT_DRAFT_YBNSR_YBHZ_01".equals(template.getString("number")));
            MainEntityType met = MetadataServiceHelper.getDataEntityType("tcvat_ybhz_tax_claculate");
            ComboProp prop = (ComboProp) met.findProperty("projectname");
            List<ValueMapItem> comboItems = prop.getComboItems();
            // The rows below are filled between beginInit and endInit, so this initial load is
            // kept apart from user edits that go through propertyChanged.
            model.beginInit();
            for (ValueMapItem comboItem : comboItems) {
                String value = comboItem.getValue();
                // Only combo values that are plain integers become rows; values containing "-" are
                // skipped, since parseInt would reject them.
                if (value.contains("-")) {
                    continue;
                }
                int row = Integer.parseInt(value);

                //按草稿用途过滤项目并换算为分录显示行号
                String rowStr = String.valueOf(row);
                // For nssb, items 32–37 and 65–137 are always dropped, and the old layout also
                // drops 38–64 and everything above 100. Items 30 and 31 keep their sort key but
                // are labelled "30-1" and "31-1". Other items are shifted, for example 140→40,
                // 60→59, 52→49, 44→39 and 38→32.
                if ("nssb".equals(draftPurpose)) {
                    if (nssbOld && (row > 31 && row < 65 || row > 100)
                            || row > 31 && row < 38) {
                        continue;
                    }
                    if (row > 64 && row < 138) {
                        continue;
                    }
                    if (row == 31) {
                        rowStr = "31-1";
                    } else if (row == 30) {
                        rowStr = "30-1";
                    } else if (row >= 138) {
                        row -= 100;
                    } else if (row >= 60) {
                        row -= 1;
                    } else if (row >= 52) {
                        row -= 3;
                    } else if (row >= 44) {
                        row -= 5;
                    } else if (row > 37) {
                        row -= 6;
                    }
                } else {
                    // For other purposes, items 35–37 and 65 are dropped. Then 138→43, 66→35,
                    // 60→64, 52→54 and 38–43→37–42; items 44–51 and those below 35 keep their
                    // number. The label keeps the original value.
                    if (row > 34 && row < 38 || row == 65) {
                        continue;
                    }
                    if (row >= 138) {
                        row -= 95;
                    } else if (row >= 66) {
                        row -= 31;
                    } else if (row >= 60) {
                        row += 4;
                    }else if (row >= 52) {
                        row += 2;
                    } else if (row >= 38 && row <= 43) {
                        row -= 1;
                    }
                }
                // Each new row first gets the combo value as its type and zero amounts, so items
                // without saved data still show 0.
                int index = model.createNewEntryRow("entryentity");
                model.setValue("type", value, index);
                model.setValue("projectname", rowStr, index);
                model.setValue("row", row, index);
                model.setValue("ybxm", BigDecimal.ZERO, index);
                model.setValue("jzjtxm", BigDecimal.ZERO, index);
                // When saved data exists for the item, its values replace the defaults, and the
                // type is taken from the stored ewblxh as an int.
                List<DynamicObject> dynamicObjects = group.get(value);
                if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                    DynamicObject dynamicObject = dynamicObjects.get(0);
                    model.setValue("type", dynamicObject.getInt("ewblxh"), index);
                    model.setValue("projectname", rowStr, index);
                    model.setValue("row", row, index);
                    //sjjt 下第35、36行的一般项目清空
                    if ("sjjt".equals(draftPurpose) && row > 34 && row < 37) {
                        model.setValue("ybxm", null, index);
                    } else {
                        model.setValue("ybxm", dynamicObject.getBigDecimal("ybxm"), index);
                    }
                    model.setValue("jzjtxm", dynamicObject.getBigDecimal("jzjtxm"), index);
                }
                // Every row is locked when it is created. Because all rows are locked, the later
                // re-sort cannot leave the wrong row editable.
                this.getView().setEnable(Boolean.FALSE, index, "ybxm", "jzjtxm");
            }
            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
            // The rows are sorted in place by the renumbered key before endInit, so the grid order
            // follows the mapped numbering rather than the combo order.
            entryentity.sort(Comparator.comparingInt(o -> o.getInt("row")));
            model.endInit();
            // The view is refreshed explicitly because the values were set in init mode.
            this.getView().updateView("entryentity");
            // These indexes are zero-based positions after the sort, so they point at whichever
            // items land there for this purpose; index 2 is the third row. The old nssb layout
            // re-enables only the common set.
            if ("true".equals(edit)) {
                this.getView().setEnable(Boolean.TRUE, 2, "ybxm");
                this.getView().setEnable(Boolean.TRUE, 6, "ybxm", "jzjtxm");
                this.getView().setEnable(Boolean.TRUE, 10, "ybxm", "jzjtxm");
                this.getView().setEnable(Boolean.TRUE, 11, "ybxm", "jzjtxm");
                this.getView().setEnable(Boolean.TRUE, 15, "ybxm", "jzjtxm");
                this.getView().setEnable(Boolean.TRUE, 20, "ybxm", "jzjtxm");
                this.getView().setEnable(Boolean.TRUE, 23, "ybxm", "jzjtxm");
                this.getView().setEnable(Boolean.TRUE, 26, "jzjtxm");
                this.getView().setEnable(Boolean.TRUE, 29, "ybxm", "jzjtxm");
                if ("sjjt".equals(draftPurpose)) {
                    this.getView().setEnable(Boolean.TRUE, 30, "ybxm", "jzjtxm");
                    this.getView().setEnable(Boolean.TRUE, 31, "ybxm", "jzjtxm");
                    this.getView().setEnable(Boolean.TRUE, 32, "ybxm", "jzjtxm");
                    this.getView().setEnable(Boolean.TRUE, 36, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 37, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 41, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 42, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 43, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 45, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 46, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 50, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 51, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 52, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 53, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 55, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 56, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 60, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 61, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 62, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 63, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 65, "ybxm");
                    this.getView().setEnable(Boolean.TRUE, 66, "ybxm");
                } else {
                    if (!nssbOld) {
                        this.getView().setEnable(Boolean.TRUE, 31, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 32, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 36, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 37, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 38, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 40, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 41, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 45, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 46, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 47, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 48, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 50, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 51, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 55, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 56, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 57, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 58, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 60, "ybxm");
                        this.getView().setEnable(Boolean.TRUE, 61, "ybxm");
                    }
                }
            }
            // A client callback is queued on the parent and the parent's form actions are sent, so
            // the parent is notified once the grid is ready.
            if (null != this.getView().getParentView()) {
                this.getView().getParentView().addClientCallBack("0", 0);
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String startDate = (String) customParams.get("skssqq");
        String endDate = (String) customParams.get("skssqz");
        String orgid = (String) customParams.get("orgid");
        // Here the purpose comes straight from the custom params key "draftpurpose", and it
        // selects the same two templates as above.
        String draftpurpose = (String) customParams.get("draftpurpose");
        //草稿模板
        String templateType = "draft_zzsybnsr_ybhz";
        if ("sjjt".equals(draftpurpose)) {
            templateType = "draft_zzsybnsr_ybhz_sjjt";
        }

        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // A label such as "31-1" is cut to "31", so the cell id uses the base item number, for
        // example "tcvat_zlb_zzsybnsr_ybhz#31#ybxm".
        String ewblxh = (String) this.getModel().getValue("projectname", changeData.getRowIndex());
        if (ewblxh.contains("-")) {
            ewblxh = ewblxh.substring(0, ewblxh.indexOf("-"));
        }
        String cellId = "tcvat_zlb_zzsybnsr_ybhz" + "#" + ewblxh + "#" + propertyName;
        IFormView parentView = this.getView().getParentView();
        IFormView ppView = null;
        if (null != parentView) {
            ppView = parentView.getParentView();
        }
        // The grandparent cache is used when it exists, matching where the edit flag is read;
        // otherwise this page's own cache is used.
        IPageCache ppCache = this.getPageCache();
        if (null != ppView) {
            ppCache = ppView.getPageCache();
        }
        // Formulas for the template, org and period are loaded into the cache first, because cal
        // works from that cache.
        FormulaService.query(ppCache, templateType, orgid, startDate, endDate, false);
        // A cleared cell is sent as "0". The returned map holds the recalculated cells, and it is
        // saved and also handed to the strategy below.
        Map<String, String> newData = FormulaService.cal(ppCache, cellId, newValue == null ? BigDecimal.ZERO.toString() : newValue.toString());
        DataSaveService.mapToTable("tcvat_nsrxx", newData);

        // The refresh is invoked and then its actions are sent to the client at once.
        this.getView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView());

        // The strategy is chosen by taxpayer type and pre-levy rate, and it receives the same
        // recalculated map to update its own data.
        TcvatStrategy strategy = TcvatDraftService.getStrategy((String) customParams.get("taxpayertype"), (String) customParams.get("prelevyrate"));
        strategy.changeZlbData(newData, orgid, startDate, endDate, (String) customParams.get("taxpayertype"), (String) customParams.get("prelevyrate"));

        if (null != parentView) {
            // The parent is flagged through its page cache that data here has changed.
            parentView.getPageCache().put("zlbChanged", Boolean.TRUE.toString());
        }
    }
}
