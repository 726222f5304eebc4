/*
 * Creates tax-cost sharing project records for prepay projects that have an org, during a database
 * upgrade. The update method checks that both entity metadata exist, loads the prepay projects and
 * groups them by org. It builds a new tax project for each one whose id is not yet used by a tax
 * project, then saves them all in one new transaction. beforeExecuteSqlWithResult wraps update,
 * turns any throwable into a failed UpgradeResult with stack-trace details, and adds timing lines
 * through logging helpers inherited from the base class.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * 将组织不为空的预提项目（tcvat_prepay_project_info）同步至税费分摊项目（bastax_taxproject）
 */
public class TaxProjectUpgradeService extends AbstractUpgradeFormPlugin {

    private final static Log LOGGER = LogFactory.getLog(TaxProjectUpgradeService.class);
    private final static String TAX_PROJECT = "bastax_taxproject";
    private final static String TCVAT_PREPAY_PROJECT_INFO = "tcvat_prepay_project_info";

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Any throwable from update is caught, so the upgrade framework gets a failed result instead
     * of an exception. When update returns early because metadata is missing, the result still
     * reports success.
     */
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // 升级是否成功
        boolean success = true;
        // 升级日志
        String log = SUCCESS_INFO;
        // 升级失败的详细异常信息
        String info = SUCCESS_INFO;

        addLog(INFO, "DATA UPGRADE START");
        addLog(INFO, "\n-------------------------------------------");
        long startTime = System.currentTimeMillis();
        try {
            update();
        } catch (Throwable t) {
            success = false;
            log = currentData + "\n" + ERROR_INFO + "\n";
            info = currentData + "\n" + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, "\n-------------------------------------------");
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)\uff1a%S", (System.currentTimeMillis() - startTime)));
        logs.append(log).append('\n');

        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private void update() {
        // The check stops at the first missing entity, logs it as an error and returns without
        // touching any data.
        for (String number : Arrays.asList(TCVAT_PREPAY_PROJECT_INFO, TAX_PROJECT)) {
            Boolean isExist = metaIsExist(number);
            if (!isExist) {
                addLog(ERROR, String.format("The %s is not exist!", number));
                return;
            }
        }
        //查询组织不为空的预提项目
        DynamicObject[] projectInfos = BusinessDataServiceHelper.load(TCVAT_PREPAY_PROJECT_INFO,
                "id,number,name,taxorg,org,baseproject,baseprojectname,proaddress,status",
                QFilter.isNotNull("org").toArray());

        // The load filter leaves out projects without an org, so the grouping key is always
        // present.
        Map<String, List<DynamicObject>> collect = Arrays.stream(projectInfos).collect(Collectors.groupingBy(a -> a.getString("org.id")));
        addLog(INFO, String.format("Query TcvatPreProject, total size is %d ", projectInfos.length));

        //根据预提项目id查询税费分摊项目
        List<Long> idList = Arrays.stream(projectInfos).map(a -> a.getLong("id")).collect(Collectors.toList());
        // New tax projects reuse the prepay project id, so a tax project with the same id means
        // that prepay project was already migrated; rerunning the upgrade creates no duplicates.
        DynamicObjectCollection taxprojects = QueryServiceHelper.query(TAX_PROJECT, "id,number,org,taxorg", new QFilter("id", "in", idList).toArray());
        // Grouping ids by themselves only serves as a set here; the list values are never read.
        Map<String, List<String>> updatedIds = taxprojects.stream().map(a -> a.getString("id")).collect(Collectors.groupingBy(a -> a));

        //获取需要插入的预提项目信息
        ArrayList<List<DynamicObject>> saveLists = new ArrayList<>(collect.size());
        for (List<DynamicObject> orgList : collect.values()) {
            ArrayList<DynamicObject> dynamicObjects = new ArrayList<>(orgList.size());
            for (DynamicObject preProject : orgList) {
                if (!updatedIds.containsKey(preProject.getString("id"))) {
                    DynamicObject object = BusinessDataServiceHelper.newDynamicObject(TAX_PROJECT);
                    // The id is also set as the master id, so each new tax project is its own
                    // master record.
                    object.set("id", preProject.get("id"));
                    object.set("masterid", preProject.get("id"));
                    object.set("number", preProject.get("number"));
                    object.set("name", preProject.get("name"));
                    object.set("org", preProject.get("org"));
                    object.set("taxorg", preProject.get("taxorg"));
                    //基础资料项目
                    object.set("baseproject", preProject.get("baseproject.id"));
                    object.set("status", preProject.get("status"));
                    object.set("enable", "1");

                    // These two fields have no source on the prepay project, so they get an empty
                    // string and zero.
                    object.set("swqsytfl", "");
                    object.set("syslzsl", BigDecimal.ZERO);

                    dynamicObjects.add(object);
                }
            }
            if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
                saveLists.add(dynamicObjects);
            }
        }
        // Every save runs in one new transaction. Any failure marks it for rollback, so that run
        // keeps none of its saves, and the KDException reaches the catch in
        // beforeExecuteSqlWithResult.
        try (TXHandle h = TX.requiresNew()) {
            try {
                Integer count = saveLists.stream().map(a -> a.size()).reduce(0, (a, b) -> a + b);
                addLog(INFO, String.format("Save TaxProject total size is %d ", count));
                if (EmptyCheckUtils.isNotEmpty(saveLists)) {
                    for (List<DynamicObject> saveList : saveLists) {
                        List<Long> ids = saveList.stream().map(a -> a.getLong("id")).collect(Collectors.toList());
                        String idStr = ids.stream().map(a -> String.valueOf(a)).collect(Collectors.joining(","));
                        // Each org's list is saved in slices of 200; for example, 450 projects in
                        // one org are saved as 200, 200 and 50.
                        List<List<DynamicObject>> partition = Lists.partition(saveList, 200);
                        for (List<DynamicObject> objectList : partition) {
                            SaveServiceHelper.save(objectList.toArray(new DynamicObject[objectList.size()]));
                        }
                        addLog(INFO, String.format("Save TaxProject, size %d, ids:%s", saveList.size(), idStr));
                    }
                }
            } catch (Throwable t) {
                h.markRollback();
                LOGGER.error(ERROR_INFO, t);
                throw new KDException(new ErrorCode("taxc.tcvat.taxprojectupd", "upgrade error!"), t);
            }
        }


    }


}
