/*
 * Upgrade hook that runs after the upgrade SQL and asks the platform permission helper to carry
 * grants of one permission item from six old rule entities over to six new rule-config entities.
 * The mapping table is the only input. The hook turns the helper's outcome into an UpgradeResult:
 * a failure reported by the helper becomes an unsuccessful result, and a thrown exception becomes
 * a KDBizException.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AppendRulePermItemUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(AppendRulePermItemUpgradeService.class);

    //顺序：老实体标识、老权限项标识、新实体标识、新权限项标识、新"应用id"
    private List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[]{"tcvat_rule_configs", "47150e89000000ac", "tcvat_sbx_rule_config", "47150e89000000ac", null},
            new Object[]{"tcvat_rule_prepay", "47150e89000000ac", "tcvat_prepay_rule_config", "47150e89000000ac", null},
            new Object[]{"tcvat_tz_rule_configs", "47150e89000000ac", "tcvat_tz_rule_config", "47150e89000000ac", null},
            new Object[]{"tcvat_ncp_rule_conf", "47150e89000000ac", "tcvat_ncp_rule_config", "47150e89000000ac", null},
            new Object[]{"tcvat_refund_rule_conf", "47150e89000000ac", "tcvat_ldts_rule_config", "47150e89000000ac", null},
            new Object[]{"tcvat_rule_invoice", "47150e89000000ac", "tcvat_incomep_rule_config", "47150e89000000ac", null}
    );


    /**
     * Runs once the SQL step of an upgrade is done. The version, iteration, database key and SQL
     * file name are never read, so it does the same work on every call.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set to warning up front, so it stays warning whether the upgrade succeeds,
        // fails or throws.
        result.setEl("warning");

        try {
            result.setLog(ResManager.loadKDString(
                    "追加“业务角色”的“分配”权限项-升级程序升级开始。"
                    , "AppendRulePermItemUpgradeService_0"
                    , "taxc-tcvat"
                    , new Object[0]));

            StringBuilder pProcessInfo = new StringBuilder();
            // Each row maps an old entity and item to a new entity and item, with a null app id.
            // Every row here keeps the same item id on both sides, so only the entity changes. The
            // helper writes its progress and error text into pProcessInfo.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                // A failure reported by the helper does not throw: the method returns normally,
                // with success false and the helper's collected text as the error info.
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString(
                    "追加“规则配置”的“查看”权限项-升级程序升级执行完毕。"
                    , "AppendRulePermItemUpgradeService_1"
                    , "taxc-tcvat"
                    , new Object[0]));
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString(
                    "追加“规则配置”的“查看”权限项-升级程序升级执行异常。"
                    , "AppendRulePermItemUpgradeService_2"
                    , "taxc-tcvat"
                    , new Object[0]);
            logger.error(errorInfo, e);
            // The log keeps the exception object itself. The thrown KDBizException carries the
            // message plus the inherited printMyStatckTrace text, so the caller gets an exception
            // instead of this result.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
        return result;
    }
}
