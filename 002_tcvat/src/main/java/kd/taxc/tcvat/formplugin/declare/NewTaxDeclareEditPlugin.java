/*
 * Drives a tax-declaration edit page whose report type comes from the "type" custom parameter, and
 * embeds the child form bdtaxr_declare_old in the "flexpanelap" container through showDeclare. On
 * new data it picks the org and tax period, checks that zzs or xfs is enabled and that a main-tax
 * record exists, and only then enables the toolbar and shows the child in read mode. The page
 * cache is the shared state: the org id, period dates, type, deadline, taxpayer type, record id
 * and child page id are written there and read back by almost every method, so each value must be
 * cached before the checks and showDeclare run. Toolbar clicks switch between edit and read modes,
 * save through the child's plugin by reflection, confirm a recalculation, or submit the record.
 * propertyChanged handles org and date edits and uses two one-shot cache flags to skip date events
 * caused by its own code.
 */
package kd.taxc.tcvat.formplugin.declare;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.declare.TaxDeclareEditService;

public class NewTaxDeclareEditPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(NewTaxDeclareEditPlugin.class);
    private static final String EDIT = "edit";
    private static final String SAVE = "save";
    private static final String CANCEL = "cancel";
    private static final String RECALC_KEY = "recalc";
    private static final String REFRESH = "refresh";
    private static final String SUBMIT_KEY = "submit";
    /**
     * Toolbar key that is hidden on entering edit mode and shown again on cancel or save.
     */
    private static final String CLOSE = "baritemap2";
    /**
     * Cache key for the page id of the embedded form that showDeclare opens; saveClick uses it to
     * find the child view again.
     */
    private static final String CHILD_PAGE_ID = "CHILD_PAGE_ID";
    private static final String PARAM_TYPE = "type";
    // 税款所属期起
    private static final String SKSSQQ = "skssqq";
    // 税款所属期止
    private static final String SKSSQZ = "skssqz";
    private static final String ORG = "org";
    public static final String TPO_TEMPLATE_TYPE = "tpo_template_type";
    /**
     * Used as a key in three places: the incoming custom parameter, the page cache and the
     * parameter passed to the child form.
     */
    public static final String ORGID = "orgid";
    public static final String ENABLE = "1";
    // 申报表id
    public static final String CACHE_SBBID = "cache_sbbid";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Buttons start disabled and are enabled only at the very end, so every early return below
        // leaves them disabled.
        setBtnEnable(false);
        this.getView().setVisible(Boolean.FALSE, CANCEL, SAVE);

        String type = getParam(PARAM_TYPE);
        // The value is cast to Boolean, so a refresh parameter of any other type throws
        // ClassCastException here.
        Boolean refreshFrom = (Boolean) this.getView().getFormShowParameter().getCustomParams().get(REFRESH);
        if (StringUtils.isEmpty(type)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先确定申报表类型", "NewTaxDeclareEditPlugin_0", "taxc-tcvat", new Object[0]));
            return;
        }
        //附加税费主表填报时隐藏“重新计算”按钮
        if ("fjsf".equals(type) && "2".equals(getParam("datatype"))) {
            this.getView().setVisible(Boolean.FALSE, RECALC_KEY);
        }
        // Only an explicit false locks the org, recalc and refresh; the cached string "false"
        // under type + "refresh" is later read by the cancel and save handlers to keep recalc
        // disabled.
        if (StringUtils.isNotBlank(refreshFrom) && !refreshFrom) {
            this.getView().setEnable(Boolean.FALSE, ORG);
            this.getView().setEnable(Boolean.FALSE, RECALC_KEY, REFRESH);
            getPageCache().put(type + REFRESH, refreshFrom.toString());
        }
        QFilter qFilter = new QFilter("number", "=", type);
        // The type must match a number in tpo_template_type; otherwise setup stops with buttons
        // disabled.
        DynamicObject templateType = QueryServiceHelper.queryOne(TPO_TEMPLATE_TYPE, "number", new QFilter[]{qFilter});
        // 校验申报表类型是否存在
        if (templateType == null) {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("不存在申报表类型%s", "NewTaxDeclareEditPlugin_1", "taxc-tcvat", new Object[0]), type));
            return;
        }
        // 设置默认组织
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The type is cached before any check because showDeclare and existTemplate read it from
        // the cache, not from the parameters.
        getPageCache().put("type", type);
        // Without an orgid parameter the default org is the parent view's org, else the request's
        // org. It must match one of the permitted nodes, else the first root of that tree is used,
        // else "0".
        if (null == customParams.get(ORGID)) {
            List<TreeNode> nodeList = OrgUtils.getAllPermNodes(this.getView().getFormShowParameter().getAppId(),
                    this.getView().getEntityId(), "zzs");
            String currOrgId = String.valueOf(RequestContext.get().getOrgId());
            // Any failure here, such as having no parent view or an empty parent org field, is
            // only logged and the request's org id is kept.
            try {
                DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue(ORG);
                currOrgId = org.getString("id");
            } catch (Exception ex) {
                logger.error(ex);
            }
            TreeNode defaultOrg = null;
            for (TreeNode node : nodeList) {
                if (currOrgId.equals(node.getId())) {
                    defaultOrg = node;
                    break;
                }
            }
            if (defaultOrg == null) {
                List<TreeNode> roots = TreeUtils.findRoot(nodeList);
                defaultOrg = CollectionUtils.isEmpty(roots) ? null : roots.get(0);
            }
            // "0" is cached when no permitted org exists; the later Long.valueOf calls then query
            // categories for org 0.
            String orgId = defaultOrg != null ? defaultOrg.getId() : "0";
            getPageCache().put(ORGID, orgId);
            getModel().setValue(ORG, orgId);
        } else {
            getModel().setValue(ORG, customParams.get(ORGID));
            // The parameter is cast to String for the cache, so a numeric orgid parameter would
            // throw ClassCastException.
            getPageCache().put(ORGID, (String) customParams.get(ORGID));
        }

            // A true result from OrgCheckUtil.check ends setup. This check always uses the "fjsf"
            // app, whereas the org-change handler uses the form's app id unless the type is
            // "fjsf".
            if (OrgCheckUtil.check(this.getView(),
                    getPageCache().get(ORGID),
                    "fjsf", TaxAppEnum.getEnumInstanceByAppid("fjsf").getCategoryCode())) {
                return;
            }
            // Shows its own error when neither zzs nor xfs is enabled; it also caches taxPayerType
            // for the child form.
            boolean b = checkZzsXfsEnable();
        // 设置默认税款所属期
            if (b) {
                // Both dates must be present, but only the start date is read. The end date is
                // derived from the tax limit, so a start date in a quarter's second month with a
                // "season" limit ends on that quarter's last day.
                if(customParams.get(SKSSQQ) != null && customParams.get(SKSSQZ) != null) {
                    String[] taxLimits = getTaxLimits();
                    if (taxLimits != null) {
                        String taxLimit = taxLimits[0];
                        // The start parameter must be a String in a format DateUtils can parse; a
                        // non-String value throws ClassCastException.
                        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
                        Date skssqz;
                        switch (taxLimit) {
                            case "season":
                                skssqz = DateUtils.getLastDateOfSeason(skssqq);
                                break;
                            default:
                                skssqz = DateUtils.getLastDateOfMonth(skssqq);
                        }
                        getModel().setValue(SKSSQQ, skssqq);
                        getPageCache().put(SKSSQQ, DateUtils.format(skssqq));
                        getModel().setValue(SKSSQZ, skssqz);
                        getPageCache().put(SKSSQZ, DateUtils.format(skssqz));
                    }
                }else {
                    // Without both date parameters, the period defaults to the previous full month
                    // or quarter.
                    initStartAndEndDate(false);
                }

            }
            // 控制按钮
            if (b && checkMainTaxExist()) {
                if(existTemplate()){
                    this.getView().showErrorNotification(ResManager.loadKDString("当前所属税期缺少申报表模板", "NewTaxDeclareEditPlugin_2", "taxc-tcvat", new Object[0]));
                    return;
                }

                // Buttons are enabled first; showDeclare then disables edit, recalc and submit
                // again if the record is already submitted, approved or declared.
                setBtnEnable(true);
                showDeclare("read",false);
            }
    }

    /**
     * Toggles only enablement of the four keys; the visibility of save, cancel, edit and close is
     * managed separately by itemClick.
     */
    private void setBtnEnable(boolean b) {
        this.getView().setEnable(b, EDIT);
        this.getView().setEnable(b, RECALC_KEY);
        this.getView().setEnable(b, SUBMIT_KEY);
        this.getView().setEnable(b, REFRESH);
    }

    @Override
    public void registerListener(EventObject e) {
        // Both toolbars route their clicks to itemClick.
        this.addItemClickListeners("toolbarap", "toolbarapdeclare");
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Changes are ignored until the org and both dates all have values, so the first of two
        // dates set in sequence triggers nothing.
        Object org = getModel().getValue(ORG);
        if (SKSSQZ.equals(name) || SKSSQQ.equals(name) || ORG.equals(name)) {
            Date skssqq = (Date) getModel().getValue(SKSSQQ);
            Date skssqz = (Date) getModel().getValue(SKSSQZ);
            if (org == null || skssqq == null || skssqz == null) {
                return;
            }
            // 组织变更时重新校验权限并初始化税款所属期
            if (e.getProperty().getName().equals(ORG)) {
                //切换组织新校验权限
                ChangeData[] changeData = e.getChangeSet();
                if (changeData != null && changeData.length > 0) {
                    DynamicObject newOrg = (DynamicObject) changeData[0].getNewValue();
                    if (null == newOrg) {
                        // A cleared org field is restored to the cached previous org id, which is
                        // still in the cache because the cache is updated only after the checks
                        // pass.
                        this.getView().getModel().setValue(ORG, getPageCache().get(ORGID));
                        return;
                    }
                    String neworgid = newOrg.getString("id");
                    String appid = this.getView().getFormShowParameter().getAppId();
                    if ("fjsf".equals(getParam(PARAM_TYPE))) {//附加税费，appid特殊处理
                        appid = "fjsf";
                    }
                    // On a failed check the field reverts to the cached org. Because the cache is
                    // not yet overwritten, the previous org id is restored.
                    if (OrgCheckUtil.check(
                            this.getView(),
                            neworgid,
                            appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode())) {
                        getModel().setValue(ORG, getPageCache().get(ORGID));
                        return;
                    }
                    // The new org is cached before the enable and period checks, since
                    // checkZzsXfsEnable, getTaxLimits and checkMainTaxExist all read the org id
                    // from the cache.
                    getPageCache().put(ORGID, neworgid);
                    boolean b = checkZzsXfsEnable();
                    if (b) {
                        // The true flag makes initStartAndEndDate mark the dates it changes, so
                        // the date events it triggers return early below instead of reloading the
                        // child a second time.
                        initStartAndEndDate(true);
                    }
                    boolean b1 = checkMainTaxExist();
                    // Either failure disables the buttons; the child form is reloaded only when
                    // both pass.
                    if (!b || !b1) {
                        setBtnEnable(false);
                    }

                    // 控制按钮
                    if (b && b1) {
                        showDeclare("read",false);
                    }
                }
            }
            // 切换组织时由代码赋值引起的税期变更不再重复处理
            if (SKSSQQ.equals(name)) {
                // The flag is consumed once: it is removed and this event skipped, so the user's
                // next manual edit of the start date is processed normally.
                if(StringUtil.isNotEmpty(getPageCache().get("code_change_start"))) {
                    getPageCache().remove("code_change_start");
                    return;
                }
                // The cache is updated before validation, so even an invalid period is what later
                // checks, submit and showDeclare read.
                getPageCache().put(SKSSQQ,DateUtils.format(skssqq));
                if(!propertyChangeValidate(skssqq, skssqz)){
                    setBtnEnable(false);
                    return;
                }
                // 控制按钮
                showDeclare("read",false);
            }
            if (SKSSQZ.equals(name)) {
                // Same one-shot skip as for the start date, using the end-date flag set by
                // initStartAndEndDate.
                if(StringUtil.isNotEmpty(getPageCache().get("code_change_end"))) {
                    getPageCache().remove("code_change_end");
                    return;
                }
                // As with the start date, the new end date is cached before it is validated.
                getPageCache().put(SKSSQZ,DateUtils.format(skssqz));
                if(!propertyChangeValidate(skssqq, skssqz)){
                    setBtnEnable(false);
                    return;
                }
                // 控制按钮
                showDeclare("read",false);
            }

        }
    }

    // 税款所属期变更校验
    private boolean propertyChangeValidate(Date skssqq, Date skssqz) {
        // 税款所属期是否符合申报期限
        if (!isValidDates(skssqq, skssqz)){
            return false;
        }
        // 主体税种申报表是否存在
        if(!checkMainTaxExist()){
            return false;
        }
        return true;
    }

    /**
     * Sets the period to the last full month or quarter before today. For "season", going back
     * three months from a day in the third quarter gives the second quarter; its first and last
     * days become the two dates.
     */
    private void initStartAndEndDate(boolean orgChange) {
        Date skssqq, skssqz;
        String[] taxLimits = getTaxLimits();
        if (taxLimits == null) {
            return;
        }
        String taxLimit = taxLimits[0];
        switch (taxLimit) {
            case "season":
                skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(new Date(), -3));
                skssqz = DateUtils.getLastDateOfSeason(skssqq);
                break;
            default:
                skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
                skssqz = DateUtils.getLastDateOfMonth(skssqq);
        }
        // The flag is raised only when the new date differs from the model value. A flag left
        // without a following change event would stay cached and swallow the user's next edit of
        // that date.
        if(orgChange && !StringUtil.equals(DateUtils.format(skssqq), DateUtils.format((Date) getModel().getValue(SKSSQQ)))){
            getPageCache().put("code_change_start", "true");
        }
        // The cache is written before setValue so that any change event raised by setValue already
        // reads the new date from the cache.
        getPageCache().put(SKSSQQ,DateUtils.format(skssqq));
        getModel().setValue(SKSSQQ, skssqq);
        if(orgChange && !StringUtil.equals(DateUtils.format(skssqz), DateUtils.format((Date) getModel().getValue(SKSSQZ)))){
            getPageCache().put("code_change_end", "true");
        }
        getPageCache().put(SKSSQZ,DateUtils.format(skssqz));
        getModel().setValue(SKSSQZ, skssqz);
    }
    /**
     * 组织下增值税或消费税已启用，且税款所属期符合申报期限 true：满足条件
     *
     * @param startDate
     * @param endDate
     * @return 税款所属期是否有效
     */
    private boolean isValidDates(Date startDate, Date endDate) {
        // The result is true when the dates fit at least one of the returned limits; getTaxLimits
        // currently returns a single limit, so the loop runs once.
        boolean isvalid = false;

        // Calling this again re-queries both categories and shows the not-enabled error when
        // neither tax is enabled.
        if(!checkZzsXfsEnable()){
            return false;
        }
        String[] taxLimits = getTaxLimits();
        if (taxLimits == null) {
            return false;
        }
        for (String taxLimit : taxLimits) {
            boolean temp = DateUtils.validDateRange(taxLimit, startDate, endDate);
            isvalid |= temp;
        }
        if (!isvalid) {
            // The tip lists the allowed limits and does not block anything further; the caller
            // decides what to disable.
            String errMsg = TaxDeclareEditService.buildErrorMsg(taxLimits);
            this.getView().showTipNotification(errMsg);
            return false;
        }
        return true;
    }

    /**
     * 组织下增值税或消费税是否启用； true： 满足条件
     *
     * @return
     */
    private boolean checkZzsXfsEnable() {
        String zzsEnable = null;
        String xfsEnable = null;
        // 组织
        String orgId = getPageCache().get(ORGID);
        // Long.valueOf throws NumberFormatException when no org id is cached. A tax counts as
        // enabled only when its "enable" value equals "1", and one enabled tax is enough.
        DynamicObject zzsCategory = TaxBaseDataUtils.queryCategoryByTaxtype(Long.valueOf(orgId), "zzs");
        if (zzsCategory != null) {
            // As a side effect the zzs taxpayer type is cached for showDeclare to pass to the
            // child form.
            getPageCache().put("taxPayerType", zzsCategory.getString("taxpayertype"));
            zzsEnable = zzsCategory.getString("enable");
        }
        DynamicObject xfsCategory = TaxBaseDataUtils.queryCategoryByTaxtype(Long.valueOf(orgId), "xfs");
        if (xfsCategory != null) {
            xfsEnable = xfsCategory.getString("enable");
        }
        if (!StringUtils.equals(zzsEnable, "1") && !StringUtils.equals(xfsEnable, "1")) {
            String msg = String.format(ResManager.loadKDString("%s组织增值税和消费税税种均未启用，如需操作，请前往税务云—基础资料—税务信息进行启用。",
                    "NewTaxDeclareEditPlugin_4", "taxc-tcvat", new Object[0]), getOrgName());
            this.getView().showErrorNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 获取增值税与消费税共同的纳税期
     *
     * @return 申报期限
     */
    private String[] getTaxLimits() {
        String zzsDeadline = null;
        String xfsDeadline = null;
        String zzsEnable = null;
        String xfsEnable = null;
        // 组织
        String orgId = getPageCache().get(ORGID);
        // Both categories are queried again so that the deadline can be taken together with the
        // enable flags.
        DynamicObject zzsCategory = TaxBaseDataUtils.queryCategoryByTaxtype(Long.valueOf(orgId), "zzs");
        if (zzsCategory != null) {
            zzsDeadline = zzsCategory.getString("deadline");
            getPageCache().put("taxPayerType", zzsCategory.getString("taxpayertype"));
            zzsEnable = zzsCategory.getString("enable");
        }
        DynamicObject xfsCategory = TaxBaseDataUtils.queryCategoryByTaxtype(Long.valueOf(orgId), "xfs");
        if (xfsCategory != null) {
            xfsDeadline = xfsCategory.getString("deadline");
            xfsEnable = xfsCategory.getString("enable");
        }
        // Neither enabled returns null, and callers treat null as "no period can be set".
        if (!StringUtils.equals(zzsEnable, "1") && !StringUtils.equals(xfsEnable, "1")) {
            return null;
        } else if (StringUtils.equals(zzsEnable, "1") && StringUtils.equals(xfsEnable, "1")) {
            // When both are enabled the result is "season" only if at least one deadline is "ajsb"
            // and the other is "ajsb" or blank. For example, zzs "ajsb" with blank xfs gives
            // "season", zzs "ajsb" with any other xfs value gives "month", and two blanks give
            // "month".
            boolean flag1 = StringUtil.isNotBlank(zzsDeadline) && "ajsb".equals(zzsDeadline)
                    && StringUtil.isNotBlank(xfsDeadline) && "ajsb".equals(xfsDeadline);
            boolean flag2 = StringUtil.isBlank(xfsDeadline) && "ajsb".equals(zzsDeadline);
            boolean flag3 = StringUtil.isBlank(zzsDeadline) && "ajsb".equals(xfsDeadline);

            if (flag1 || flag2 || flag3) {
                // The deadline code is cached alongside the limit; showDeclare passes it to the
                // child form as "deadline".
                getPageCache().put("deadLine", "ajsb");
                return new String[]{"season"};
            } else {
                getPageCache().put("deadLine", "aysb");
                return new String[]{"month"};
            }
        } else if ((StringUtils.equals(zzsEnable, "1") && "ajsb".equals(zzsDeadline))
                || (StringUtils.equals(xfsEnable, "1") && "ajsb".equals(xfsDeadline))) {
            getPageCache().put("deadLine", "ajsb");
            return new String[]{"season"};
        } else {
            getPageCache().put("deadLine", "aysb");
            return new String[]{"month"};
        }
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Keys are tested in sequence, but each click carries one key, so at most one branch runs.
        if (EDIT.equals(evt.getItemKey())) {
            //校验授权
            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            if (null != org) {
                if ("fjsf".equals(getParam(PARAM_TYPE))) {//附加税费
                    if (LicenseCheckServiceHelper.check(org.getString("id"), this.getView(), "fjsf"))
                        return;
                } else {//增值税、消费税授权校验
                    if (LicenseCheckServiceHelper.check(org.getString("id"), this.getView(), "tcvat"))
                        return;
                }
            }

            // Edit mode shows save and cancel, hides edit and close, and reloads the child form
            // with operation "edit".
            this.getView().setVisible(true, CANCEL, SAVE);
            this.getView().setVisible(false, EDIT, CLOSE);
            showDeclare("edit",false);
        }
        if (CANCEL.equals(evt.getItemKey())) {
            this.getView().setVisible(false, CANCEL, SAVE);
            this.getView().setVisible(true, EDIT, CLOSE);
            // Recalc stays disabled on cancel when afterCreateNewData cached "false" for this
            // type's refresh key; otherwise it is enabled again.
            if (StringUtils.equals(String.valueOf(Boolean.FALSE), getPageCache().get(getParam(PARAM_TYPE) + REFRESH))) {
                this.getView().setEnable(Boolean.FALSE, RECALC_KEY);
            } else {
                this.getView().setEnable(Boolean.TRUE, RECALC_KEY);
            }
            showDeclare("read", false);
        }
        if (SAVE.equals(evt.getItemKey())) {
            this.getView().setVisible(false, CANCEL, SAVE);
            // After saving, refresh is made visible again together with edit and close.
            this.getView().setVisible(true, EDIT, CLOSE, REFRESH);
            if (StringUtils.equals(String.valueOf(Boolean.FALSE), getPageCache().get(getParam(PARAM_TYPE) + REFRESH))) {
                this.getView().setEnable(Boolean.FALSE, RECALC_KEY);
            } else {
                this.getView().setEnable(Boolean.TRUE, RECALC_KEY);
            }
            // When the child plugin is found, saveClick already reloads the child in read mode, so
            // the child form is shown twice in that case.
            saveClick();
            showDeclare("read", false);
        }
        if (RECALC_KEY.equals(evt.getItemKey())) {
            this.getView().setVisible(false, CANCEL, SAVE);
            this.getView().setVisible(true, EDIT);
            // Recalc only opens a confirmation dialog; the actual reload happens in
            // confirmCallBack.
            recale();
        }
        if (REFRESH.equals(evt.getItemKey())) {
            // Refresh reloads the child in read mode, which also re-queries the record status and
            // the cached record id.
            showDeclare("read", false);
        }
        if (SUBMIT_KEY.equals(evt.getItemKey())) {
            submit();
        }
    }

    public void submit() {

        // The record id is normally left in the cache by isDeclared during the last showDeclare.
        // If it is missing, the "fjsf" record for the cached org and period is looked up and
        // cached.
        String sbbid = getPageCache().get(CACHE_SBBID);
        if (StringUtils.isEmpty(sbbid)) {
            DynamicObject declare = TaxDeclareEditService.queryNsrxx(getPageCache().get(ORGID), getPageCache().get(SKSSQQ),
                    getPageCache().get(SKSSQZ), new QFilter("type", "=", "fjsf"));
            if (declare != null) {
                sbbid = declare.getString("id");
                getPageCache().put(CACHE_SBBID, sbbid);
            }
        }

        if(!StringUtils.isEmpty(sbbid)){
            List<Object> pklist = new ArrayList<>();
            pklist.add(sbbid);
            // Submits the single record of entity tcvat_nsrxx through DeclareUtils; only a true
            // result locks edit, submit and recalc and hides save and cancel.
            boolean flag = DeclareUtils.submit(this.getView(), pklist, "submit", "tcvat_nsrxx", false);
            if (flag) {
                this.getView().setVisible(false, SAVE);
                this.getView().setVisible(false, CANCEL);
                this.getView().setEnable(Boolean.FALSE, EDIT);
                this.getView().setEnable(Boolean.FALSE, SUBMIT_KEY);
                this.getView().setEnable(Boolean.FALSE, RECALC_KEY);
            }
        }else{
            // Shown when no record exists for the cached org and period.
            this.getView().showErrorNotification(ResManager.loadKDString("报表数据不存在或已被重置,请刷新后再操作",
                    "NewTaxDeclareEditPlugin_5", "taxc-tcvat", new Object[0]));
        }

    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a Yes on the recalc dialog acts; it reloads the child with the extra "refresh"
        // parameter set to "true".
        if (RECALC_KEY.equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                showDeclare("read", true);
            }
        }
    }

    /**
     * 弹出模板
     *
     * @param refresh
     */

    private void showDeclare(String operation, boolean refresh) {
        // The template is looked up with the type and dates from the cache, while the parameters
        // sent to the child use the model's org and dates formatted as yyyy-MM-dd.
        FormShowParameter param = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(10);
        String startdate = getPageCache().get("skssqq");
        String enddate = getPageCache().get("skssqz");
        DynamicObject template = TemplateUtilsOld.getTemplateObject(getPageCache().get("type"), DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
        // A missing template stops the load before any button state is changed.
        if (template == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前所属税期缺少申报表模板", "NewTaxDeclareEditPlugin_2", "taxc-tcvat", new Object[0]));
            return;
        }
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        // Without an org nothing is shown and the buttons keep their current state.
        if (org != null) {
            String orgId = org.getString("id");
            Date skssqq = (Date) getModel().getValue(SKSSQQ);
            Date skssqz = (Date) getModel().getValue(SKSSQZ);
            customParams.put(ORGID, orgId);
            customParams.put(SKSSQQ, DateUtils.format(skssqq, "yyyy-MM-dd"));
            customParams.put(SKSSQZ, DateUtils.format(skssqz, "yyyy-MM-dd"));
            customParams.put("templatetype", getPageCache().get("type"));
            customParams.put("operation", operation);
            customParams.put("ParentCache", "false");
            if (refresh) {
                customParams.put(REFRESH, "true");
            }
            // 默认可以编辑
            boolean readonly = false;
            // 已提交、审批或申报时只读
            boolean isDeclare = isDeclared(orgId, startdate, enddate);

            if (isDeclare) {
                readonly = true;
            }
            // A record past status "A" makes the child read-only and disables recalc, edit and
            // submit; refresh is always enabled here, regardless of the cached refresh flag.
            this.getView().setEnable(!readonly, RECALC_KEY);
            this.getView().setEnable(!readonly, EDIT);
            this.getView().setEnable(!readonly, SUBMIT_KEY);
            this.getView().setEnable(Boolean.valueOf(true), REFRESH);
            customParams.put("readonly", readonly);
            customParams.put("taxPayerType", getPageCache().get("taxPayerType"));
            customParams.put("deadline", getPageCache().get("deadLine"));
            param.setFormId("bdtaxr_declare_old");
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.InContainer);
            param.getOpenStyle().setTargetKey("flexpanelap");
            // The page id is read before showForm and cached so that saveClick can later find this
            // child view.
            String pageid = param.getPageId();
            getPageCache().put(CHILD_PAGE_ID, pageid);
            this.getView().showForm(param);
        }
    }

    /**
     * is declared
     *
     * @param orgId
     * @param startdate
     * @param enddate
     * @return
     */
    private boolean isDeclared(String orgId, String startdate, String enddate) {
        QFilter taxTypeQfilter = new QFilter("type", "=", "fjsf");
        // Only the "fjsf" record for the given org and period is considered. Its status defaults
        // to "A" and any old record id is cleared first, so a missing record leaves both in that
        // state.
        DynamicObject declare = TaxDeclareEditService.queryNsrxx(orgId, startdate, enddate, taxTypeQfilter);
        getPageCache().put("cache_billstatus", "A");
        getPageCache().remove(CACHE_SBBID);
        if (declare != null) {
            String status = declare.getString("declarestatus");
            String billstatus = declare.getString("billstatus");
            String id = declare.getString("id");
            getPageCache().put("cache_billstatus", billstatus);
            getPageCache().put(CACHE_SBBID, id);
            // A blank status or "A" counts as editable. Any other status makes the page read-only,
            // with a tip shown for 5000 ms.
            if (StringUtils.isNotBlank(billstatus)
                    && !"A".equals(billstatus)) {
                DynamicObject org = (DynamicObject) getModel().getValue(ORG);
                String orgName = "";
                if (org != null) {
                    orgName = org.getString("name");
                }
                // The status label defaults to "submitted for approval", becomes "approved" for
                // bill status "C", and "declared" when declarestatus is "declared", which takes
                // precedence.
                String statusName = ResManager.loadKDString("提交审批", "NewTaxDeclareEditPlugin_6", "taxc-tcvat", new Object[0]);
                if ("C".equals(billstatus)) {
                    statusName = ResManager.loadKDString("审批", "NewTaxDeclareEditPlugin_7", "taxc-tcvat", new Object[0]);
                }
                if ("declared".equals(status)) {
                    statusName = ResManager.loadKDString("申报", "NewTaxDeclareEditPlugin_8", "taxc-tcvat", new Object[0]);
                }
                String msg = String.format(
                        ResManager.loadKDString("该组织“%1$s”属期附加税费已“%2$s”，只能查看数据，不能编辑修改。",
                                "NewTaxDeclareEditPlugin_9", "taxc-tcvat", new Object[0]),
                        orgName, statusName);
                this.getView().showTipNotification(msg, 5000);
                return true;
            }
        }
        return false;

    }

    /**
     * save
     */
    private void saveClick() {
        // 通过反射调用子页面申报插件的保存
        String pageid = getPageCache().get(CHILD_PAGE_ID);
        // The child is found by the page id that showDeclare cached; when the child view or the
        // plugin is missing, nothing is saved and no message is shown.
        IFormView childView = this.getView().getView(pageid);
        if (childView != null) {
            FormViewPluginProxy pluginProxy = (FormViewPluginProxy) childView.getService(FormViewPluginProxy.class);
            IPageCache childPageCache = (IPageCache) childView.getService(IPageCache.class);
            List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
            IFormPlugin taxDeclarePlugin = null;
            // The loop does not stop at the first match, so the last plugin whose name ends with
            // "TaxDeclarePlugin" is the one used.
            for (IFormPlugin plugin : pluginList) {
                if (plugin.getPluginName().endsWith("TaxDeclarePlugin")) {
                    taxDeclarePlugin = plugin;
                }
            }
            if (taxDeclarePlugin != null) {
                Class<?> pluginClass = taxDeclarePlugin.getClass();
                try {
                    // The public method saveClick(IPageCache) is called on the child plugin with
                    // the child's page cache. A missing method or an exception thrown inside it is
                    // rethrown wrapped in a RuntimeException.
                    Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class);
                    saveClick.invoke(taxDeclarePlugin, childPageCache);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                showDeclare("read", false);
            }

        }
    }

    /**
     * 申报表模板是否缺失
     *
     * @return
     */
    private boolean existTemplate() {
        // Returns true when no template is found, reading the type and dates from the cache.
        String type = getPageCache().get("type");
        String skssqq = getPageCache().get(SKSSQQ);
        String skssqz = getPageCache().get(SKSSQZ);
        DynamicObject template = TemplateUtilsOld.getTemplateObject(type, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        return  template == null;
    }

    private String getParam(String param) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing parameter gives null, and a non-String value throws ClassCastException.
        return (String) customParams.get(param);
    }

    /**
     * 重新计算
     */
    private void recale() {
        // The callback id "recalc" is what confirmCallBack matches; the two custom labels are
        // keyed by the MessageBoxResult values of Cancel and Yes.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(RECALC_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "NewTaxDeclareEditPlugin_10", "taxc-tcvat", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确认", "NewTaxDeclareEditPlugin_11", "taxc-tcvat", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("重新计算将导致原有纳税申报数据被清空且重新计算，是否要执行此操作？", "NewTaxDeclareEditPlugin_12", "taxc-tcvat", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 主体税种是否存在
     *
     * @return
     */
    private boolean checkMainTaxExist() {
        String orgId = getPageCache().get(ORGID);
        String startdate = getPageCache().get(SKSSQQ);
        String enddate = getPageCache().get(SKSSQZ);
        // Returns false without a message when either cached date is missing, which happens when
        // no period could be set.
        if (StringUtil.isEmpty(startdate) || StringUtil.isEmpty(enddate)) {
            return false;
        }
        // 增值税、消费税或附加税费申报表存在其一即可
        QFilter taxTypeQfilter = new QFilter("type", "like", "zzs%").or("type", "like", "xfs%").or("type", "like", "fjsf%");
        DynamicObject declare = TaxDeclareEditService.queryNsrxx(orgId, startdate, enddate, taxTypeQfilter);
        if (declare == null) {
            // The error message names the org and a period text built from the cached dates.
            String taxLimitTips = DateUtils.getTaxLimitTips(DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
            String msg = String.format(ResManager.loadKDString("【%1$s】【%2$s】的增值税或消费税申报数据不存在，请先进行相关税种的纳税申报。",
                    "NewTaxDeclareEditPlugin_13", "taxc-tcvat", new Object[0]), getOrgName(), taxLimitTips);
            this.getView().showErrorNotification(msg);
        }

        return declare != null;
    }

    private String getOrgName() {
        // Returns an empty string when no org is set, so messages still format.
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        String orgName = "";
        if (org != null) {
            orgName = org.getString("name");
        }
        return orgName;
    }
}
