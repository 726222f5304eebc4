/*
 * Pairs a Long jmxmmcid with a bill status string on a BaseDto typed with Long and Date. Both
 * fields start null, and the setters accept any value, null included.
 */
package kd.taxc.tcvat.common.dto.jzjt;

import java.util.Date;

import kd.taxc.tcvat.common.dto.base.BaseDto;

/**
 * 即征即退
 */
public class JzjtDto extends BaseDto<Long, Date> {

    // 项目名称
    private Long jmxmmcid;
    // 单据状态
    private String billStatus;

    public Long getJmxmmcid() {
        return jmxmmcid;
    }

    public void setJmxmmcid(Long jmxmmcid) {
        this.jmxmmcid = jmxmmcid;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
