/*
 * A form plugin for a prepay project card. It finds the tax organisation linked to the chosen
 * accounting organisation as of today and keeps that field consistent. On a new record and in the
 * taxorg picker, candidates are filtered through checkOrgPerm. When "org" is edited, the first
 * linked tax organisation is set directly. Changing the tax checkboxes, the split flag or the
 * prepay type clears or rebuilds the dependent fields. Choosing a base project copies its name and
 * address. Import validation is handed to ProjectService, and both attachment panels report marks
 * and uploads to this plugin.
 */
package kd.taxc.tcvat.formplugin.prepay;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.tcvat.business.service.prepay.project.ProjectService;

import org.apache.commons.collections4.CollectionUtils;

public class ProjectFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener, UploadListener, AttachmentMarkListener {
    public static final String CSWHJSS = "cswhjss";//城市维护建设税
    public static final String PERSONALTAX = "personaltax";//个人所得税
    public static final String YHS = "yhs";//印花税
    /**
     * Prepay-type codes; a change from a JZList code to one of these resets the licence, cross,
     * period, split and contract fields.
     */
    private static final Set<String> BDCList = new HashSet<>(Arrays.asList("VAT_YJXMLX_004", "VAT_YJXMLX_005"));
    private static final Set<String> JZList = new HashSet<>(Arrays.asList("VAT_YJXMLX_001", "VAT_YJXMLX_002", "VAT_YJXMLX_003"));
    private static String ATTACH_AREA = "attacharea";
    private static String ATTACH_AREA1 = "attacharea1";
    private static String ATTACH_LABEL = "attachlabel";
    private static String ATTACH_LABEL1 = "attachlabel1";
    private static String ATTACHMENT_PANELAP = "attachmentpanelap";
    private static String ATTACHMENT_PANELAP1 = "attachmentpanelap1";
    private static final String TAXORG = "taxorg";
    @Override
    public void registerListener(EventObject e) {
        // Both attachment panels send mark and upload events to this same plugin.
        AttachmentPanel panel = getView().getControl(ATTACHMENT_PANELAP);
        panel.addMarkListener(this);
        panel.addUploadListener(this);

        AttachmentPanel panel2 = getView().getControl(ATTACHMENT_PANELAP1);
        panel2.addMarkListener(this);
        panel2.addUploadListener(this);

        addClickListeners(ATTACH_AREA, ATTACH_AREA1);
        OrgEdit taxOrgEdit = getView().getControl(TAXORG);
        taxOrgEdit.addBeforeF7SelectListener(this);

        // baseproject also reaches beforeF7Select, but that method acts only on taxorg, so the
        // base project picker is left unfiltered.
        BasedataEdit taxation = this.getControl("baseproject");
        taxation.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject org=(DynamicObject)this.getModel().getValue("org");
        if(org!=null){
            // Links are looked up as of the current date, so the result can differ from day to
            // day.
            List<Long> taxOrgID = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(org.getLong("id"), new Date());
            if(CollectionUtils.isNotEmpty(taxOrgID)){
                List<Long> orgIds = checkOrgPerm(taxOrgID);
                // The first tax organisation that survives checkOrgPerm becomes the default.
                if (CollectionUtils.isNotEmpty(orgIds)) this.getModel().setValue(TAXORG,orgIds.get(0));
                else {
                    //判断是否有可用的税务组织
                    if (taxOrgID.size() > 1)
                        getView().showErrorNotification(ResManager.loadKDString("未找到合适的税务组织，请确认是否建立了可用的税务组织或者税务组织是否开启了增值税卡片。", "ProjectFormPlugin_4", "taxc-tcvat", new Object[0]));
                }

            }else {
                getView().showErrorNotification(ResManager.loadKDString("请在业务单元协作中维护税务组织信息。", "ProjectFormPlugin_5", "taxc-tcvat", new Object[0]));
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("org".equals(name)) {
            // An emptied org field returns early and leaves taxorg unchanged.
            String orgId = Optional.ofNullable((DynamicObject) this.getModel().getValue("org")).map(s -> s.getString("id")).orElse(null);
            if (orgId == null) {
                return;
            }
            List<Long> taxOrgID = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(Long.valueOf(orgId),new Date());
            if(CollectionUtils.isNotEmpty(taxOrgID)){
                // Unlike afterCreateNewData, this branch skips checkOrgPerm: it runs only
                // withoutLicenseCheck on the first linked organisation and then sets it.
                OrgCheckUtil.withoutLicenseCheck(getView(),String.valueOf(taxOrgID.get(0)),"tcvat","zzs");
                this.getModel().setValue(TAXORG,taxOrgID.get(0));
            }else {
                getView().showErrorNotification(ResManager.loadKDString("请在业务单元协作中维护税务组织信息。", "ProjectFormPlugin_5", "taxc-tcvat", new Object[0]));
            }
        } else if ("split".equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            String splitFlag = (String) changeData[0].getNewValue();
            // Split "1" resets the contract entry to exactly one blank row, discarding any
            // existing rows.
            if ("1".equals(splitFlag)) {
                this.getModel().deleteEntryData("scontractentity"); //先删除行
                this.getModel().createNewEntryRow("scontractentity");//创建一行
            }
        } else if (CSWHJSS.equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            Boolean notSelect = (Boolean) changeData[0].getNewValue();
            // Unticking the city maintenance tax clears its zone; ticking it leaves the zone
            // untouched.
            if (!notSelect) {
                this.getModel().setValue("zone", null);
            }
        } else if (PERSONALTAX.equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            Boolean notSelect = (Boolean) changeData[0].getNewValue();
            if (!notSelect) {
                this.getModel().setValue("personalratio", null);
            }
        } else if (YHS.equals(name)) {
            ChangeData[] changeData = e.getChangeSet();
            Boolean notSelect = (Boolean) changeData[0].getNewValue();
            if (!notSelect) {
                this.getModel().setValue("yhsratio", null);
            }
        } else if ("prepaytype".equals(name)) {
            ChangeData data = e.getChangeSet()[0];
            Object newValue = data.getNewValue();
            Object oldValue = data.getOldValue();
            // Only a move from a JZList type to a BDCList type clears the construction fields; for
            // example, a change from VAT_YJXMLX_001 to VAT_YJXMLX_004 resets them, while one
            // between two BDCList codes does not.
            if (JZList.contains(oldValue) && BDCList.contains(newValue)) {
                this.getModel().setValue("licensecode", null);
                this.getModel().setValue("cross", "0");
                this.getModel().setValue("start", null);
                this.getModel().setValue("end", null);
                this.getModel().setValue("split", "0");
                this.getModel().deleteEntryData("scontractentity");
            }
        } else if ("baseproject".equals(name)) {
            DynamicObject baseproject = (DynamicObject) this.getModel().getValue("baseproject");
            // Clearing the base project leaves the copied name and address in place.
            if (baseproject != null) {
                this.getModel().setValue("name", baseproject.getString("name"));
                this.getModel().setValue("address", baseproject.getString("proaddress"));
            }

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        ProjectService.beforeImportData(e);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        // The listener is shared with baseproject, so only the taxorg property is handled.
        if (evt.getProperty().getName().equals(TAXORG)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");

            // With no accounting organisation there is nothing to look up, so the picker is not
            // opened.
            if (Objects.isNull(org)) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织！", "ProjectFormPlugin_9", "taxc-tcvat", new Object[0]));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            List<Long> orgList = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(org.getLong("id"), new Date());
            if (CollectionUtils.isNotEmpty(orgList)) {
                List<Long> taxOrgIds = checkOrgPerm(orgList);
                if (CollectionUtils.isNotEmpty(taxOrgIds)) {
                    ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
                    // The picker list is limited to the tax organisations that passed
                    // checkOrgPerm.
                    parameter.getListFilterParameter().setFilter(new QFilter("id", "in", taxOrgIds));
                } else {
                    //判断是否有可用的税务组织
                    if (orgList.size() > 1) {
                        getView().showErrorNotification(ResManager.loadKDString("未找到合适的税务组织，请确认是否建立了可用的税务组织或者税务组织是否开启了增值税卡片。","ProjectFormPlugin_4", "taxc-tcvat", new Object[0]));
                        evt.setCancel(Boolean.TRUE);
                    } else evt.setCancel(Boolean.TRUE);

                }
            } else {
                getView().showErrorNotification(ResManager.loadKDString("请在业务单元协作中维护税务组织信息。", "ProjectFormPlugin_5", "taxc-tcvat", new Object[0]));
                evt.setCancel(Boolean.TRUE);
            }

        }
    }


    /**
     * Returns the candidates for which all three checks come back false. The flag is true only
     * when there is exactly one candidate, and in that case each failing check shows its own
     * notification. With several candidates, failing ones are dropped without any message. For
     * example, for [A, B] where only A passes, the result is [A] and nothing is shown.
     */
    private List<Long> checkOrgPerm(List<Long> taxorgs) {
        Boolean flag = CollectionUtils.isNotEmpty(taxorgs) && taxorgs.size() == 1;
        List<Long> result = Lists.newArrayList();
        taxorgs.forEach((taxorg) -> {
            //判断是否有有效的许可
            Boolean license = LicenseCheckServiceHelper.check(taxorg, (Long) null, "tcvat");
            if (license && flag) {
                getView().showErrorNotification(ResManager.loadKDString("请维护有许可的税务组织", "ProjectFormPlugin_6", "taxc-tcvat", new Object[0]));
                // A return inside the lambda skips only this element, and forEach moves on to the
                // next organisation.
                return;
            }
            // The negated value of isTaxcMainByOrgId, so approve is true when the organisation is
            // not a tax main organisation.
            Boolean approve = !(Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxorg).getData();
            if (approve && flag) {
                getView().showErrorNotification(ResManager.loadKDString("请确认税务组织是否审核通过。", "ProjectFormPlugin_7", "taxc-tcvat", new Object[0]));
                return;
            }
            boolean taxCategoryEnable = OrgCheckUtil.taxCategoryEnable(String.valueOf(taxorg), getView(), "tcvat", "zzs", false);
            if (taxCategoryEnable && flag) {
                getView().showErrorNotification(ResManager.loadKDString("未找到启用了增值税卡片的税务组织", "ProjectFormPlugin_8", "taxc-tcvat", new Object[0]));
                return;
            }

            // An organisation is kept only when license, approve and taxCategoryEnable are all
            // false.
            if (!license && !approve && !taxCategoryEnable) {
                result.add(taxorg);
            }
        });
        return result;
    }

}
