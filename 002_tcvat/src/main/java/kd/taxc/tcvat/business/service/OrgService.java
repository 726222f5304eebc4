/*
 * Resolves which organizations a tax form works with: a default org for the current user, the
 * accounting orgs within a given id list, and the tax orgs offered in an F7 org picker.
 * addFilterByConditionBeforeF7Select looks up the tax orgs linked to a chosen accounting org and
 * passes them to checkOrgPerm. checkOrgPerm keeps only the ids that pass three platform checks,
 * and it shows messages only when exactly one candidate is supplied. The picker is then either
 * restricted to the kept ids or cancelled. No state is held between calls, and every method is
 * static.
 */
package kd.taxc.tcvat.business.service;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 组织相关
 *
 */
public class OrgService {
  /**
   * 获取首选组织
   */
  public static DynamicObject getDefaultOrg(IFormView view, IPageCache pageCache) {
    // The lookup starts from the org in the current request context and adds status "1" to the
    // condition map, so only orgs with that status come back.
    Long orgId = RequestContext.get().getOrgId();
    Map<String, List<Object>> map = new HashMap<>(16);
    TreeUtils.convertParam("id", orgId, map);
    TreeUtils.convertParam("status", "1", map);

    DynamicObjectCollection orgs = TreeUtils.queryOrgListByCondition(map);
    if (orgs != null && !orgs.isEmpty()) {
      // 排除高级权限
      if ("0".equals(orgs.get(0).getString("id"))) {
        String id = OrgCheckUtil.findTaxOrg(view, pageCache);
        if (StringUtils.isNotBlank(id)) {
          orgs.get(0).set("id", id);
        }
      }

    } else {
      // When the current org yields nothing, the fallback drops the id condition and uses all orgs
      // with status "1", of which the first is returned.
      orgs = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("status", "1"));
    }
    // An empty result gives a new, unsaved tctb_org_entity object instead of null, so callers
    // always receive an object.
    return CollectionUtils.isEmpty(orgs) ? BusinessDataServiceHelper.newDynamicObject("tctb_org_entity") : orgs.get(0);
  }


  public static List<Long> getAccountingOrg(List<Long> orgList) {
    // Only orgs from the given ids whose fisaccounting flag is "1" are loaded; the result follows
    // load order and is empty when none match.
    QFilter idsFilter = new QFilter("id", "in", orgList).and("fisaccounting", "=", "1");
    DynamicObject[] bos_orgs = BusinessDataServiceHelper.load("bos_org", "id,fisaccounting", idsFilter.toArray());
    return Arrays.stream(bos_orgs).map(org -> org.getLong("id")).collect(Collectors.toList());
  }

  /**
   * 过滤税组织
   *
   * @param event            事件
   * @param view             视图
   * @param accountingOrgDyn 核算组织
   */
  public static void addFilterByConditionBeforeF7Select(Object event, IFormView view, DynamicObject accountingOrgDyn) {
    // Any other event type is ignored, which leaves the picker unfiltered.
    if (BeforeF7SelectEvent.class.isAssignableFrom(event.getClass())) {
      BeforeF7SelectEvent beforeF7SelectEvent = (BeforeF7SelectEvent) event;
      if (Objects.isNull(accountingOrgDyn)) {
        view.showErrorNotification(ResManager.loadKDString("请先选择核算组织！", "ProjectFormPlugin_9", "taxc-tcvat"));
        beforeF7SelectEvent.setCancel(Boolean.TRUE);
        return;
      }
      // Tax orgs are resolved for the accounting org as of the current time.
      List<Long> orgList = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(accountingOrgDyn.getLong("id"), new Date());
      if (CollectionUtils.isNotEmpty(orgList)) {
        List<Long> taxOrgIds = checkOrgPerm(view, orgList);
        if (CollectionUtils.isNotEmpty(taxOrgIds)) {
          ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
          parameter.getListFilterParameter().setFilter(new QFilter("id", "in", taxOrgIds));
        } else {
          // With a single candidate, checkOrgPerm has already shown the matching message because
          // its single-item flag was set, so only the cancel is needed here. With several
          // candidates no per-org message was shown, so one summary message is given.
          if (orgList.size() > 1) {
            view.showErrorNotification(ResManager.loadKDString("未找到合适的税务组织，请确认是否建立了可用的税务组织或者税务组织是否开启了增值税卡片。", "ProjectFormPlugin_4", "taxc-tcvat"));
            beforeF7SelectEvent.setCancel(Boolean.TRUE);
          }
          else {
            beforeF7SelectEvent.setCancel(Boolean.TRUE);
          }
        }
      } else {
        view.showErrorNotification(ResManager.loadKDString("请在业务单元协作中维护税务组织信息。", "ProjectFormPlugin_5", "taxc-tcvat"));
        beforeF7SelectEvent.setCancel(Boolean.TRUE);
      }
    }
  }

  public static List<Long> checkOrgPerm(IFormView view, List<Long> taxorgs) {
    // flag is true only for a list of exactly one id. It decides whether a failed check shows a
    // message, so with several ids the failing orgs are dropped without any message.
    Boolean flag = CollectionUtils.isNotEmpty(taxorgs) && taxorgs.size() == 1;
    List<Long> result = Lists.newArrayList();
    taxorgs.forEach(taxorg -> {
      // For a single id the checks run in order and the first hit ends the chain with a message: a
      // true license result, then a false isTaxcMainByOrgId result, then a true taxCategoryEnable
      // result. With several ids the chain always runs to the end.
      Boolean license = LicenseCheckServiceHelper.check(taxorg, null, "tcvat");
      if (license && flag) {
        view.showErrorNotification(ResManager.loadKDString("请维护有许可的税务组织", "ProjectFormPlugin_6", "taxc-tcvat"));
      } else {
        TaxResult<Boolean> isTaxcMainOrg = TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxorg);
        Boolean isEnableOrApprove = !isTaxcMainOrg.getData();
        if (isEnableOrApprove && flag) {
          // The message depends on the code carried in the result: TAXC_STATUS_CODE gives the
          // availability message, and any other code gives the approval message.
          String msg = TaxcErrorCode.TAXC_STATUS_CODE.getCode().equals(isTaxcMainOrg.getCode()) ?
            ResManager.loadKDString("请维护“税务组织状态”=“可用”的税务组织。", "ProjectFormPlugin_10", "taxc-tcvat")
            : ResManager.loadKDString("请确认税务组织是否审核通过。", "ProjectFormPlugin_7", "taxc-tcvat");

          view.showErrorNotification(msg);
        } else {
          boolean taxCategoryEnable = OrgCheckUtil.taxCategoryEnable(String.valueOf(taxorg), view, "tcvat", "zzs", false);
          if (taxCategoryEnable && flag) {
            view.showErrorNotification(ResManager.loadKDString("未找到启用了增值税卡片的税务组织", "ProjectFormPlugin_8", "taxc-tcvat"));
          } else if (!license && !isEnableOrApprove && !taxCategoryEnable) {
            result.add(taxorg);
          }
        }
      }
    });
    return result;
  }

}
