/*
 * Checks each project record being saved and blocks bad ones. It first rejects a number already
 * used by another stored project. It then checks that each enabled tax flag has its rate or
 * location, that a tax organization is set, that the organization passes the main-data check, and
 * that contract start dates do not fall after end dates. Any failure up to the missing
 * organization skips that record's remaining checks.
 */
package kd.taxc.tcvat.opplugin.prepay.project;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description 项目信息保存校验器
 */
public class ProjectSaveValidator extends AbstractValidator {

    /**
     * Entity searched for other records carrying the same number.
     */
    private String entityName;

    public ProjectSaveValidator(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject projectInfo = dataEntity.getDataEntity();
            if (repeat(projectInfo)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已存在该编码，请重新输入", "ProjectSaveValidator_0", "taxc-tcvat"));
                continue;
            }
            // A ratio of zero or below is rejected whenever the flag is on; with the flag off the
            // ratio is not compared.
            if (projectInfo.getBoolean("personaltax")
                    && projectInfo.getBigDecimal("personalratio").compareTo(BigDecimal.ZERO) <= 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("个人所得税适用预征率不能为空", "ProjectSaveValidator_1", "taxc-tcvat"));
                continue;
            }
            if (projectInfo.getBoolean("yhs")
                    && projectInfo.getBigDecimal("yhsratio").compareTo(BigDecimal.ZERO) <= 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("印花税适用预征率不能为空", "ProjectSaveValidator_2", "taxc-tcvat"));
                continue;
            }
            if (projectInfo.getBoolean("cswhjss") && StringUtil.isBlank(projectInfo.getString("zone"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“附加税费项目所在地”。", "ProjectSaveValidator_3", "taxc-tcvat"));
                continue;
            }
            DynamicObject taxorg = projectInfo.getDynamicObject("taxorg");
            if (taxorg == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请配置组织取数关系", "ProjectSaveValidator_4", "taxc-tcvat"));
                continue;
            }
            // 判断税务组织是否已审核且可用
            if (!(boolean) (TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxorg.getLong("id")).getData())) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "ProjectSaveValidator_5", "taxc-tcvat"));
            }
            checkProjectDate(dataEntity);
        }
    }

    /**
     * Reads the contract rows through the extended entity; when that value is null there is
     * nothing to check.
     */
    private void checkProjectDate(ExtendedDataEntity dataEntity) {
        Object contractentity = dataEntity.getValue("contractentity");
        if(Objects.isNull(contractentity)) {
            return;
        }
        for (DynamicObject dynamicObject : (DynamicObjectCollection) contractentity) {
            Date planstart = dynamicObject.getDate("planstart");
            Date planend = dynamicObject.getDate("planend");
            if(Objects.isNull(planstart) || Objects.isNull(planend)) {
                return;
            }
            // Equal dates pass; only a start strictly after the end is fatal, and each such row
            // adds the message again.
            if (planstart.after(planend)) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("“合同有效期始”需早于“合同有效期止”。", "ProjectSaveValidator_6", "taxc-tcvat"));
            }
        }
    }

    /**
     * Looks up one stored record with the same number and counts it as a duplicate only when its
     * id differs. For example, saving id 101 with number P01 passes if the stored P01 is id 101
     * and fails if it is id 205.
     */
    private boolean repeat(DynamicObject projectInfo) {
        // 编码重复校验
        QFilter numberFilter = new QFilter("number", "=", projectInfo.getString("number"));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{numberFilter});
        return dynamicObject != null && projectInfo.getLong("id") != dynamicObject.getLong("id");
    }
}
