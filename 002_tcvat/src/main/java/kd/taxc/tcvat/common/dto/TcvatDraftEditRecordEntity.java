/*
 * Holds one draft adjustment record as an immutable value. Every field is set once through the
 * ten-argument constructor and read back through getters; there are no setters. The before and
 * after values are BigDecimal amounts, and the ids, codes and texts are strings.
 */
package kd.taxc.tcvat.common.dto;

import java.math.BigDecimal;

/**
 * 底稿修改记录（tcvat_draft_edit 的一行）
 */
public class TcvatDraftEditRecordEntity {

    // 调整类型
    private String adjustType;
    // 调整项目
    private String itemName;
    // 纳税人
    private String orgId;
    // 调整前
    private BigDecimal oldValue;
    // 调整后
    private BigDecimal newValue;
    // 调整说明
    private String tzsm;
    // 底稿行id
    private String draftId;
    // 底稿类型
    private String draftType;
    // 调整字段
    private String rowCode;
    // 底稿编号
    private String draftNumber;

    /**
     * Arguments must follow this exact order. Several neighbouring parameters are strings, so
     * swapping draftId and draftType, for example, still compiles but stores the values in the
     * wrong fields.
     */
    public TcvatDraftEditRecordEntity(String adjustType, String itemName, String orgId, BigDecimal oldValue,
                                      BigDecimal newValue, String tzsm, String draftId, String draftType,
                                      String rowCode, String draftNumber) {
        this.adjustType = adjustType;
        this.itemName = itemName;
        this.orgId = orgId;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.tzsm = tzsm;
        this.draftId = draftId;
        this.draftType = draftType;
        this.rowCode = rowCode;
        this.draftNumber = draftNumber;
    }

    public String getAdjustType() {
        return adjustType;
    }

    public String getItemName() {
        return itemName;
    }

    public String getOrgId() {
        return orgId;
    }

    public BigDecimal getOldValue() {
        return oldValue;
    }

    public BigDecimal getNewValue() {
        return newValue;
    }

    public String getTzsm() {
        return tzsm;
    }

    public String getDraftId() {
        return draftId;
    }

    public String getDraftType() {
        return draftType;
    }

    public String getRowCode() {
        return rowCode;
    }

    public String getDraftNumber() {
        return draftNumber;
    }
}
