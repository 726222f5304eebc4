/*
 * Upgrade hook that runs after the upgrade SQL and has the platform permission helper copy grants
 * from three old sharing-plan entities to their new share-plan form entities, one permission item
 * per mapping row. It follows the same flow as the rule upgrade beside it. It builds an
 * UpgradeResult at warning level and calls the helper once with the whole table. It then maps the
 * outcome to success or error info and wraps any thrown exception in a KDBizException.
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

public class AppendSharePlanPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(AppendSharePlanPermItemUpgradeService.class);

    //顺序：老实体标识、老权限项标识、新实体标识、新权限项标识、新"应用id"
    private List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[]{"tcvat_edit_sharingplan", "47150e89000000ac", "tcvat_sbx_shareplan_form", "47150e89000000ac", null},
            new Object[]{"tcvat_edit_sharingplan", "47156aff000000ac", "tcvat_sbx_shareplan_form", "47156aff000000ac", null},
            new Object[]{"tcvat_edit_sharingplan", "4715a0df000000ac", "tcvat_sbx_shareplan_form", "4715a0df000000ac", null},
            new Object[]{"tcvat_edit_sharingplan", "4715e1f1000000ac", "tcvat_sbx_shareplan_form", "4715e1f1000000ac", null},
            new Object[]{"tcvat_edit_sharingplan", "0=KX5+QVF5+R", "tcvat_sbx_shareplan_form", "0=KX5+QVF5+R", null},

            new Object[]{"tcvat_prepay_sharingplan", "47150e89000000ac", "tcvat_prepay_shareplan_fo", "47150e89000000ac", null},
            new Object[]{"tcvat_prepay_sharingplan", "47156aff000000ac", "tcvat_prepay_shareplan_fo", "47156aff000000ac", null},
            new Object[]{"tcvat_prepay_sharingplan", "4715a0df000000ac", "tcvat_prepay_shareplan_fo", "4715a0df000000ac", null},
            new Object[]{"tcvat_prepay_sharingplan", "4715e1f1000000ac", "tcvat_prepay_shareplan_fo", "4715e1f1000000ac", null},
            new Object[]{"tcvat_prepay_sharingplan", "0=KX5+QVF5+R", "tcvat_prepay_shareplan_fo", "0=KX5+QVF5+R", null},

            new Object[]{"tcvat_tz_sharingplan", "47150e89000000ac", "tcvat_tz_shareplan_form", "47150e89000000ac", null},
            new Object[]{"tcvat_tz_sharingplan", "47156aff000000ac", "tcvat_tz_shareplan_form", "47156aff000000ac", null},
            new Object[]{"tcvat_tz_sharingplan", "4715e1f1000000ac", "tcvat_tz_shareplan_form", "4715e1f1000000ac", null},
            new Object[]{"tcvat_tz_sharingplan", "0=KX5+QVF5+R", "tcvat_tz_shareplan_form", "0=KX5+QVF5+R", null}
    );


    /**
     * None of the parameters are read; the whole mapping table goes to the helper in a single
     * call, whatever version or file triggered it.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        try {
            // This opening message is loaded under the rule upgrade's resource key, so editing
            // that key's entry changes the text shown here as well.
            result.setLog(ResManager.loadKDString(
                    "追加“业务角色”的“分配”权限项-升级程序升级开始。"
                    , "AppendRulePermItemUpgradeService_0"
                    , "taxc-tcvat"
                    , new Object[0]));

            StringBuilder pProcessInfo = new StringBuilder();
            // The table holds 14 rows: the edit and prepay plans each map five items, and the tz
            // plan maps four, having no 4715a0df000000ac row. Item ids match on both sides and the
            // app id is null, so only the entity differs. pProcessInfo collects the helper's
            // messages.
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // A failure reported by the helper stays non-exceptional: the result carries
                // success false and the helper's collected text, and it is returned normally.
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(ResManager.loadKDString(
                    "追加“共享方案”的权限项-升级程序升级执行完毕。"
                    , "AppendSharePlanPermItemUpgradeService_0"
                    , "taxc-tcvat"
                    , new Object[0]));
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString(
                    "追加“共享方案”的权限项-升级程序升级执行异常。"
                    , "AppendSharePlanPermItemUpgradeService_1"
                    , "taxc-tcvat"
                    , new Object[0]);
            logger.error(errorInfo, e);
            // Logging keeps the exception object. The thrown message adds the inherited
            // printMyStatckTrace output, and the result prepared above is not returned on this
            // path.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
        return result;
    }
}
