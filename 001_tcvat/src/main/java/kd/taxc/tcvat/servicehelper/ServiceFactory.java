/*
 * Resolves a service name to an implementation object. A static table is filled once when the
 * class initializes, and it maps each name to a fully qualified class name. getService looks the
 * name up and passes the class name to TypesContainer, which supplies the instance. Unknown names
 * fail at once with a localized RuntimeException that also reports the current cluster and
 * application. Callers receive a plain Object and must cast it to the type they expect.
 */
package kd.taxc.tcvat.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * All state and behaviour are static, so callers use the class directly and never need an
 * instance.
 */
public class ServiceFactory {

    private static Log logger = LogFactory.getLog(ServiceFactory.class);

    /**
     * Keyed by service name, valued by fully qualified class name. ConcurrentHashMap lets
     * getService read it from many threads. It also rejects null keys, so a null serviceName
     * throws NullPointerException in the lookup and never reaches the not-found message.
     */
    private static Map<String, String> serviceMap = new ConcurrentHashMap<>();

    static {
        //升级服务
        serviceMap.put("InvoiceTypeUpgradeServiceTcvat", "kd.taxc.tcvat.business.service.upgradeservice.InvoiceTypeUpgradeService");
        // Only strings are stored here, so no class is loaded while the table is filled, and a
        // mistyped class name stays hidden until its key is requested. Putting a key that already
        // exists would silently replace the earlier class name, so each key must appear only once.
        serviceMap.put("InvoiceTypeUpgradeServiceDeduction", "kd.taxc.tcvat.business.service.upgradeservice.DeductionInvoiceTypeUpgradeService");
        serviceMap.put("RunEngineService", "kd.taxc.tcvat.mservice.engine.RunEngineImpl");
        serviceMap.put("DraftYbnstUpgradeService", "kd.taxc.tcvat.formplugin.upgradeservice.DraftYbnstUpgradeService");
        serviceMap.put("RuleInvoiceUpgradeService", "kd.taxc.tcvat.formplugin.upgradeservice.RuleSettingInvoiceTableUpgradeService");
        serviceMap.put("PreProjectUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.ProjectInfoUpgradeService");
        serviceMap.put("DraftYbnsrZlbUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.DraftYbnsrZlbUpgradeService");
        serviceMap.put("TaxProjectUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.TaxProjectUpgradeService");
        serviceMap.put("InvoiceProjectUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.InvoiceProjectUpgradeService");
        serviceMap.put("PrepayDeclareUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.PrepayDeclareUpgradeService");
        serviceMap.put("TransferOutProportionService", "kd.taxc.tcvat.mservice.engine.TransferOutProportionServiceImpl");
        serviceMap.put("IncomeEngineService", "kd.taxc.tcvat.mservice.engine.IncomeEngineService");
        serviceMap.put("TcvatDeclareUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.TcvatDeclareUpgradeService");
        serviceMap.put("DeclareService", "kd.taxc.tcvat.mservice.engine.DeclareEngineServiceImpl");
        serviceMap.put("DraftService", "kd.taxc.tcvat.mservice.engine.DraftEngineServiceImpl");
        serviceMap.put("TaxableListQueryService", "kd.taxc.tcvat.mservice.declare.TaxableListQueryServiceImpl");
        serviceMap.put("PrepayDeclareAddFieldUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.PrepayDeclareAddFieldUpgradeService");
        serviceMap.put("PrepayProjectRuleUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.PrepayProjectRuleUpgradeService");
        serviceMap.put("PrepayInInvoiceSplitUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.PrepayInInvoiceSplitUpgradeService");
        serviceMap.put("DeductRuleUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.DeductRuleUpgradeService");
        serviceMap.put("IncomeEntryentityconfjsonUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.IncomeEntryentityconfjsonUpgradeService");
        serviceMap.put("TcvatHistoryRecordEntryentityconfUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.TcvatHistoryRecordEntryentityconfUpgradeService");
        serviceMap.put("DraftBqsfsyjzzcUpgradePlugin", "kd.taxc.tcvat.business.service.upgradeservice.DraftBqsfsyjzzcUpgradePlugin");
        serviceMap.put("DeductRuleAndDraftUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.DeductRuleAndDraftUpgradeService");
        serviceMap.put("HZRateToDecimalUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.HZRateToDecimalUpgradeService");
        serviceMap.put("DraftSjjtYnseUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.DraftSjjtYnseUpgradeService");
        serviceMap.put("DeductionDraftUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.DeductionDraftUpgradeService");
        serviceMap.put("AccrualListQueryService", "kd.taxc.tcvat.mservice.accrual.AccrualListQueryServiceImpl");
        serviceMap.put("AccrualService", "kd.taxc.tcvat.mservice.accrual.AccrualServiceImpl");
        serviceMap.put("GenerateProvisionBillService", "kd.taxc.tcvat.mservice.accrual.GenerateProvisionBillServiceImpl");
        serviceMap.put("DigitalElectricInvoiceTypeUpdate", "kd.taxc.tcvat.business.service.upgradeservice.DigitalElectricInvoiceTypeUpdate");
        serviceMap.put("PrepayInvoiceDeductUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.PrepayInvoiceDeductUpgradeService");
        serviceMap.put("HZRateToDecimalUpgradeFixService", "kd.taxc.tcvat.business.service.upgradeservice.HZRateToDecimalUpgradeFixService");
        serviceMap.put("RimInvoiceJzjtDeductPeriodUpdateService", "kd.taxc.tcvat.business.service.upgradeservice.RimInvoiceJzjtDeductPeriodUpdateService");
        serviceMap.put("DeductRuleUpgradeDataService", "kd.taxc.tcvat.business.service.upgradeservice.DeductRuleUpgradeDataService");
        serviceMap.put("IncomeRuleInvoiceentityUpgradeService","kd.taxc.tcvat.business.service.upgradeservice.IncomeRuleInvoiceentityUpgradeService");
        serviceMap.put("TcvatIncomeInvoiceUpgradeService","kd.taxc.tcvat.business.service.upgradeservice.TcvatIncomeInvoiceUpgradeService");
        serviceMap.put("MdtsEngineServiceImpl","kd.taxc.tcvat.mservice.engine.MdtsEngineServiceImpl");
        serviceMap.put("PartialPrepayRuleUpgradeService", "kd.taxc.tcvat.business.service.upgradeservice.PartialPrepayRuleUpgradeService");
        serviceMap.put("YbnsrZbJbrsfzEnpUpdService","kd.taxc.tcvat.business.service.upgradeservice.YbnsrZbJbrsfzEnpUpdService");
        serviceMap.put("TaxRefundApplyUpgradeService","kd.taxc.tcvat.business.service.upgradeservice.TaxRefundApplyUpgradeService");
        serviceMap.put("RuleConfigSynUpgradeService","kd.taxc.tcvat.business.service.upgradeservice.RuleConfigSynUpgradeService");
        serviceMap.put("SharePlanSynUpgradeService","kd.taxc.tcvat.business.service.upgradeservice.SharePlanSynUpgradeService");
        serviceMap.put("JzjtJxseRuleUpgradeService","kd.taxc.tcvat.business.service.upgradeservice.JzjtJxseRuleUpgradeService");
        serviceMap.put("JzjtJxseYbnsrDraftUpgradeService","kd.taxc.tcvat.business.service.upgradeservice.JzjtJxseYbnsrDraftUpgradeService");
        serviceMap.put("AppendRulePermItemUpgradeService","kd.taxc.tcvat.business.service.upgradeservice.AppendRulePermItemUpgradeService");
        serviceMap.put("AppendSharePlanPermItemUpgradeService","kd.taxc.tcvat.business.service.upgradeservice.AppendSharePlanPermItemUpgradeService");
    }

    /**
     * The lookup is an exact, case-sensitive match on the key. For example, "DeclareService"
     * yields kd.taxc.tcvat.mservice.engine.DeclareEngineServiceImpl, which goes to the container,
     * while "declareService" finds no entry and throws.
     */
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // A missing entry is the only way into this branch. There is no fallback that treats
        // serviceName itself as a class name, so every service must be registered in the static
        // table.
        if (className == null) {
            // The application and cluster names are read only on this failure path. The format
            // arguments fill the template in the order service name, cluster, application,
            // matching placeholders one, two and three.
            String appName = Instance.getAppName();
            String clusterName = Instance.getClusterName();
            //%1$s对应的服务实现在%2$s: %3$s未找到
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s: %3$s未找到", "ServiceFactory_1", "taxc-tcvat-mservice"), serviceName, clusterName, appName));
        }
        // Turning the class name into an object happens only here. Any problem with a class named
        // in the table therefore surfaces at this call, not when the table is built during class
        // initialization.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
