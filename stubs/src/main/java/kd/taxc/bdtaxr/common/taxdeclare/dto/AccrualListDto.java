// Stand-in for the tax base module's accrual list entry: org, period, template type, draft bill state and tax category,
// read from and written back to a map.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AccrualListDto {

    private Long org;
    private Date skssqq;
    private Date skssqz;
    private String templatetype;
    private String taxpayertype;
    private String billstatus;
    private String billno;
    private String category;
    private Long taxcatetory;

    public static AccrualListDto getInstanceFromMap(Map<String, Object> map) {
        AccrualListDto dto = new AccrualListDto();
        Object org = map.get("org");
        dto.org = org == null ? null : Long.valueOf(String.valueOf(org));
        dto.skssqq = toDate(map.get("skssqq"));
        dto.skssqz = toDate(map.get("skssqz"));
        dto.templatetype = (String) map.get("templatetype");
        dto.taxpayertype = (String) map.get("taxpayertype");
        dto.billstatus = (String) map.get("draftstatus");
        dto.billno = (String) map.get("billno");
        return dto;
    }

    private static Date toDate(Object value) {
        return value instanceof Date ? (Date) value : value == null ? null : DateUtils.stringToDate(value.toString());
    }

    public Map<String, Object> transformToMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("org", org);
        map.put("skssqq", skssqq);
        map.put("skssqz", skssqz);
        map.put("templatetype", templatetype);
        map.put("taxpayertype", taxpayertype);
        map.put("billstatus", billstatus);
        map.put("billno", billno);
        map.put("category", category);
        map.put("taxcatetory", taxcatetory);
        return map;
    }

    public Long getOrg() {
        return org;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    public String getBillstatus() {
        return billstatus;
    }

    public void setBillstatus(String billstatus) {
        this.billstatus = billstatus;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTaxcatetory(Long taxcatetory) {
        this.taxcatetory = taxcatetory;
    }
}
