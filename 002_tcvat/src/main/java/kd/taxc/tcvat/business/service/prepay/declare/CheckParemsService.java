/*
 * Validates the organization and project of a prepayment declaration request. Each method returns
 * ApiResult.fail with a localized message at the first rule that fails, or ApiResult.success
 * carrying the same DTO. checkOrg resolves the tax organization valid for the DTO's period and
 * stores it in the DTO, then runs the license check. When the org is its own tax org, checkOrg
 * also checks that the org exists and is enabled, and then checkCard checks the VAT tax category.
 * checkProject confirms the project exists, belongs to the org, is not closed and has status C.
 * Both public methods modify the DTO they return.
 */
package kd.taxc.tcvat.business.service.prepay.declare;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcvat.business.service.dispatchservice.dto.PrepayDeclareDTO;

public class CheckParemsService {
    public static ApiResult checkOrg(PrepayDeclareDTO prepayDeclareDTO, IFormView getView) {
        // A null result means no tax-org relation covers the period from the start date to the end
        // date.
        DynamicObject taxOrgObject = OrgCheckUtil.getTaxOrgInfo(prepayDeclareDTO.getOrgId(), prepayDeclareDTO.getStartDate(), prepayDeclareDTO.getEndDate());
        if (Objects.isNull(taxOrgObject)) {
            QFilter orgIdFilter = new QFilter("id", "in", prepayDeclareDTO.getOrgId());
            DynamicObject[] ordDynamicObjects = BusinessDataServiceHelper.load("bos_org",
                    "name", new QFilter[]{orgIdFilter});
            // The org name fills the %s placeholder; an empty string is used when no bos_org row
            // matches.
            return ApiResult.fail(String.format(ResManager.loadKDString("%s当前申报属期内不存在有效的取数关系，如需申报，请前往税务云基础资料税务组织管理进行维护",  "CheckParemsService_0", "taxc-tcvat"),
                    ordDynamicObjects.length > 0 ? ordDynamicObjects[0].getString("name") : ""));
        }
        // This is set before the license check, so the DTO carries the tax org even when the
        // license check fails.
        prepayDeclareDTO.setTaxorg(taxOrgObject.getLong("taxorg"));
        // A true result from the license check ends validation with a failure.
        if (LicenseCheckServiceHelper.check(prepayDeclareDTO.getTaxorg(), getView, "tcvat"))
            return ApiResult.fail(ResManager.loadKDString("请确保组织许可状态正确且组织统一社会信用代码与授权的一致", "CheckParemsService_9", "taxc-tcvat"));
        // The existence, permission and enable checks run only when the declaring org is its own
        // tax org. For example, org 100 mapped to tax org 200 goes straight to checkCard.
        if (prepayDeclareDTO.getOrgId().compareTo(taxOrgObject.getLong("taxorg")) == 0) {
            if (null != getView) {
                // The permission check needs a view; without one, only the data checks below
                // apply.
                DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", prepayDeclareDTO.getOrgId()));
                OrgCheckUtil.orgAuth(prepayDeclareDTO.getOrgId().toString(), getView, org);
            }

            DynamicObjectCollection orgCollection = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", prepayDeclareDTO.getOrgId()));
            if (null == orgCollection || orgCollection.isEmpty()) {
                return ApiResult.fail(ResManager.loadKDString("税务组织数据不存在",  "CheckParemsService_3", "taxc-tcvat"));
            }

            // The org passes only when its status is exactly the string "1".
            if (!"1".equals(OrgUtils.getOrgStatusById(((DynamicObject) orgCollection.get(0)).getString("id")))) {
                return ApiResult.fail(ResManager.loadKDString("组织尚未启用",  "CheckParemsService_2", "taxc-tcvat"));
            }
        }
        if (!checkCard(prepayDeclareDTO))
            return ApiResult.fail(ResManager.loadKDString("增值税税种尚未启用，如需操作,请前往税务云-基础资料-税务信息进行启用",  "CheckParemsService_4", "taxc-tcvat"));
        return ApiResult.success(prepayDeclareDTO);
    }

    /**
     * Passes when there is no VAT main data or no category entry. Only the first category entry is
     * examined, and the check fails only when its enable field is "0". When an entry exists and
     * passes, its taxpayer type is copied into the DTO.
     */
    private static Boolean checkCard(PrepayDeclareDTO prepayDeclareDTO) {
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(prepayDeclareDTO.getOrgId()));
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObjectCollection categoryentryentity = ((DynamicObject) (((List) result.getData()).get(0))).getDynamicObjectCollection("categoryentryentity");
            if (EmptyCheckUtils.isNotEmpty(categoryentryentity)) {
                if (Objects.equals("0", ((DynamicObject) categoryentryentity.get(0)).getString("enable")))
                    return Boolean.FALSE;
                prepayDeclareDTO.setTaxPayerType(((DynamicObject) categoryentryentity.get(0)).getString("taxpayertype"));
            }
        }
        return Boolean.TRUE;
    }

    public static ApiResult checkProject(PrepayDeclareDTO prepayDeclareDTO) {
        DynamicObject projectInfo = QueryServiceHelper.queryOne("tcvat_prepay_project_info", "id,org,projectstatus,status", new QFilter[]{new QFilter("id", "=", prepayDeclareDTO.getProjectId())});
        if (null == projectInfo) {
            return ApiResult.fail(ResManager.loadKDString("项目不存在, 请前往预缴项目进行维护",  "CheckParemsService_5", "taxc-tcvat"));
        }
        // The comparison is done on strings, so the project's org field must equal the decimal
        // text of the DTO's Long org id.
        if (!prepayDeclareDTO.getOrgId().toString().equals(projectInfo.getString("org"))) {
            return ApiResult.fail(ResManager.loadKDString("项目与申报组织不匹配",  "CheckParemsService_6", "taxc-tcvat"));
        }
        // A closed project fails before its status is checked; an open project must also have
        // status "C" to pass.
        if ("close".equals(projectInfo.getString("projectstatus"))) {
            return ApiResult.fail(ResManager.loadKDString("不是进行中的项目, 请前往预缴项目进行维护",  "CheckParemsService_7", "taxc-tcvat"));
        }

        if (!"C".equals(projectInfo.getString("status"))) {
            return ApiResult.fail(ResManager.loadKDString("项目未审核, 请前往预缴项目进行维护",  "CheckParemsService_8", "taxc-tcvat"));
        }

        // Writes back the id read from the row, which is the id the query matched on.
        prepayDeclareDTO.setProjectId(projectInfo.getLong("id"));
        return ApiResult.success(prepayDeclareDTO);

    }
}
