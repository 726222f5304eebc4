/*
 * Checks whether a prepayment declaration draft may move to its next step, and supplies the
 * declaration serial number for it. checkBeforeNextStep loads project account rows that match the
 * DTO's org, exact start and end dates and the given serial number. It fails if the form has no
 * prepay project or if no rows match. getDeclareSerialno reuses the serial number stored on the
 * declaration bill whose id is the DTO's applyid, or else generates a new one, and writes the
 * result back into the DTO.
 */
package kd.taxc.tcvat.business.service.prepay.declare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.tcvat.business.service.dispatchservice.dto.PrepayDeclareDTO;

public class CheckDraftService {
    public static ApiResult checkBeforeNextStep(String declareSerialno, PrepayDeclareDTO prepayDeclareDTO, IDataModel getModel) {
        QFilter qFilter = new QFilter("orgid", "=", prepayDeclareDTO.getOrgId());
        QFilter qFilter1 = new QFilter("startdate", "=", prepayDeclareDTO.getStartDate())
                .and(new QFilter("enddate", "=", prepayDeclareDTO.getEndDate()));
        QFilter declareno = new QFilter("declareserialno", "=", declareSerialno);
        // Only the length of this array is used below, so the selected fields do not change the
        // outcome.
        DynamicObject[] accountList = BusinessDataServiceHelper.load("tcvat_project_account",
                "projectid,deductionamount,salesamount",
                new QFilter[]{qFilter, qFilter1, declareno});
        // A null model skips the project check, so a caller without a form gets only the row-count
        // check.
        if (null != getModel) {
            if (null == getModel.getValue("prepayproject")) {
                return ApiResult.fail(ResManager.loadKDString("该组织没有正在进行中的项目, 请前往预缴项目进行维护", "CheckDraftService_0", "taxc-tcvat"));

            }
        }
        // This runs after the project check, so a missing project is reported first even when no
        // rows exist.
        if (0 == accountList.length) {
            return ApiResult.fail(ResManager.loadKDString("无申报数据, 不需要生成申报表", "CheckDraftService_1", "taxc-tcvat"));
        }
        return ApiResult.success(prepayDeclareDTO);
    }

    public static String getDeclareSerialno(PrepayDeclareDTO prepayDeclareDTO) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcvat_prepay_declare_bill");
        String applyid = prepayDeclareDTO.getApplyid();
        // A null applyid, or an id with no bill, yields null here, and that triggers a fresh
        // number.
        String readNumber = checkDeclareSerialno(applyid);
        if (null == readNumber) {
            // The new bill object is only passed to the number generator; this method does not
            // save it.
            readNumber = DeclareServiceHelper.generateSBBNo("tcvat_prepay_declare_bill", dynamicObject, null);
        }
        prepayDeclareDTO.setDeclareSerialno(readNumber);
        return readNumber;
    }

    private static String checkDeclareSerialno(String applyid) {
        String declareserialno = null;
        if (applyid != null) {
            DynamicObject dyo = QueryServiceHelper.queryOne("tcvat_prepay_declare_bill", "declareserialno",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(applyid))});
            if (dyo == null)
                return null;
            declareserialno = dyo.getString("declareserialno");
        }
        return declareserialno;
    }
}
