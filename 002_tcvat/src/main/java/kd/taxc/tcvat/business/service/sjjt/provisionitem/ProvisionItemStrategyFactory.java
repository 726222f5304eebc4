/*
 * Keeps a static two-level lookup from template type to provision item number to one strategy
 * instance, filled once when the class is loaded. getStrategy is the only entry point, and every
 * caller receives the same shared instance for a given pair. Unknown template types or item
 * numbers yield null, so callers must handle absence.
 */
package kd.taxc.tcvat.business.service.sjjt.provisionitem;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.hz.HzActualDeductionProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.hz.HzDeductionProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.hz.HzJzjtYsjeProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.hz.HzUnpaidVATProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.rta.JjdjfseJzjtProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.rta.JjdjfseYbxmProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.rta.JzjtytsjeProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.rta.SjjzdjseJzjtProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.rta.SjjzdjseYbxmProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.rta.ZzsybtseJzjtProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.rta.ZzsybtseYbxmProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.xgm.FjsfCswhjssProvisionItemXgmStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.xgm.FjsfDfjyffjProvisionItemXgmStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.xgm.FjsfJyffjProvisionItemXgmStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.xgm.TaxPayableProvisionItemXgmStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.xgm.TaxReductionBqfseProvisionItemXgmStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.xgm.TaxReductionSjdjseProvisionItemXgmStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ybnsr.ActualDeductionProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ybnsr.DeductionProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ybnsr.FjsfCswhjssProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ybnsr.FjsfDfjyffjProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ybnsr.FjsfJyffjProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ybnsr.JzjtYsjeProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ybnsr.UnpaidVATProvisionItemStrategy;

public class ProvisionItemStrategyFactory {

    /**
     * Everything is reached statically, so instances are never needed.
     */
    private ProvisionItemStrategyFactory() {
    }

    private static final Log LOGGER = LogFactory.getLog(ProvisionItemStrategyFactory.class);

    /**
     * The outer key is a template type, a draft bill name or "VAT_RTA", and the inner key is a
     * JTSX item number. The map is only written during class initialization, which the JVM
     * finishes before any thread can call getStrategy. Afterwards it is only read.
     */
    private static final Map<String, Map<String, ProvisionItemStrategy>> strategyMap = new HashMap<>();

    static {
        // Runs exactly once, on first use of the class.
        init();
    }

    private static void init() {
        // The outer map starts empty, so each computeIfAbsent here creates a fresh inner map, one
        // per template type.
        Map<String, ProvisionItemStrategy> ybnsrMap = strategyMap.computeIfAbsent("draft_zzsybnsr_sjjt", s -> new HashMap<>());
        Map<String, ProvisionItemStrategy> ybhzMap = strategyMap.computeIfAbsent("draft_zzsybnsr_ybhz_sjjt", s -> new HashMap<>());
        Map<String, ProvisionItemStrategy> yzMap = strategyMap.computeIfAbsent("draft_zzsybnsr_yz_zjg_sjjt", s -> new HashMap<>());
        Map<String, ProvisionItemStrategy> jhzMap = strategyMap.computeIfAbsent("draft_zzsybnsr_hz_zjg_sjjt", s -> new HashMap<>());
        Map<String, ProvisionItemStrategy> xgmMap = strategyMap.computeIfAbsent("draft_zzsxgmnsr_sjjt", s -> new HashMap<>());
        Map<String, ProvisionItemStrategy> rtaMap = strategyMap.computeIfAbsent("VAT_RTA", s -> new HashMap<>());

        // 一般纳税人
        ybnsrMap.put("JTSX-0009", new ActualDeductionProvisionItemStrategy());
        ybnsrMap.put("JTSX-0010", new UnpaidVATProvisionItemStrategy());
        ybnsrMap.put("JTSX-0011", new DeductionProvisionItemStrategy());
        ybnsrMap.put("JTSX-0012", new FjsfCswhjssProvisionItemStrategy());
        ybnsrMap.put("JTSX-0013", new FjsfJyffjProvisionItemStrategy());
        ybnsrMap.put("JTSX-0014", new FjsfDfjyffjProvisionItemStrategy());
        ybnsrMap.put("JTSX-0032", new JzjtYsjeProvisionItemStrategy());

        // 一般纳税人汇总
        ybhzMap.put("JTSX-0009", new HzActualDeductionProvisionItemStrategy());
        ybhzMap.put("JTSX-0010", new HzUnpaidVATProvisionItemStrategy());
        ybhzMap.put("JTSX-0011", new HzDeductionProvisionItemStrategy());
        // This must stay the last put into ybhzMap. The two putAll calls below copy its entries as
        // they stand at that point, so the yz and hz template types share these four strategy
        // instances. Anything put into ybhzMap afterwards would not reach them.
        ybhzMap.put("JTSX-0032", new HzJzjtYsjeProvisionItemStrategy());

        // 沿用一般纳税人汇总策略
        yzMap.putAll(ybhzMap);

        // 沿用一般纳税人汇总策略
        jhzMap.putAll(ybhzMap);

        // 小规模纳税人
        xgmMap.put("JTSX-0012", new FjsfCswhjssProvisionItemXgmStrategy());
        xgmMap.put("JTSX-0013", new FjsfJyffjProvisionItemXgmStrategy());
        xgmMap.put("JTSX-0014", new FjsfDfjyffjProvisionItemXgmStrategy());
        // Codes 0012 to 0014 reuse the general-taxpayer item numbers but map to separate Xgm
        // classes. The template type always selects the inner map first. This map has no 0009 to
        // 0011 or 0032, so those numbers give null here.
        xgmMap.put("JTSX-0015", new TaxPayableProvisionItemXgmStrategy());
        xgmMap.put("JTSX-0016", new TaxReductionBqfseProvisionItemXgmStrategy());
        xgmMap.put("JTSX-0017", new TaxReductionSjdjseProvisionItemXgmStrategy());

        // VAT_RTA
        rtaMap.put("JTSX-0045", new JjdjfseYbxmProvisionItemStrategy());
        rtaMap.put("JTSX-0046", new JjdjfseJzjtProvisionItemStrategy());
        rtaMap.put("JTSX-0047", new SjjzdjseYbxmProvisionItemStrategy());
        rtaMap.put("JTSX-0048", new SjjzdjseJzjtProvisionItemStrategy());
        rtaMap.put("JTSX-0049", new ZzsybtseYbxmProvisionItemStrategy());
        rtaMap.put("JTSX-0050", new ZzsybtseJzjtProvisionItemStrategy());
        // Codes 0045 to 0051 appear in no other inner map.
        rtaMap.put("JTSX-0051", new JzjtytsjeProvisionItemStrategy());
    }

    /**
     * For example, ("draft_zzsybnsr_yz_zjg_sjjt", "JTSX-0010") returns the same
     * HzUnpaidVATProvisionItemStrategy instance as the ybhz template. ("draft_zzsxgmnsr_sjjt",
     * "JTSX-0009") returns null.
     */
    public static ProvisionItemStrategy getStrategy(String templateType, String provisionNumber) {
        Map<String, ProvisionItemStrategy> map = strategyMap.get(templateType);
        if (map != null) {
            return map.get(provisionNumber);
        }
        // A null or unregistered template type also ends here, since HashMap.get returns null for
        // a missing key.
        return null;
    }
}
