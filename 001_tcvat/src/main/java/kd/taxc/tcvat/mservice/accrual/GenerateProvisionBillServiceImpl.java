/*
 * Passes the given ids to a new GenerateProvisionBillService to generate provision bills, and
 * returns its result unchanged: a map keyed by Boolean whose values map each id to a string.
 */
package kd.taxc.tcvat.mservice.accrual;

import java.util.List;
import java.util.Map;

import kd.taxc.tcvat.business.service.sjjt.provision.GenerateProvisionBillService;

/**
 * 生成计提单
 */
public class GenerateProvisionBillServiceImpl {

    public Map<Boolean, Map<Long, String>> generateProvisionBill(List<Long> idList) {
        GenerateProvisionBillService generateProvisionBillService = new GenerateProvisionBillService();
        Map<Boolean, Map<Long, String>> resultMap = generateProvisionBillService.generateProvisionBill(idList);
        return resultMap;
    }
}
