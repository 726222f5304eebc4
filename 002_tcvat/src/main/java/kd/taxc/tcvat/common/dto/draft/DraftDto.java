/*
 * Carries a draft's taxpayer type, template type and purpose as three plain strings on a BaseDto
 * typed with Long and Date. The setters store values without checks, so each field reads null
 * until it is set.
 */
package kd.taxc.tcvat.common.dto.draft;

import java.util.Date;

import kd.taxc.tcvat.common.dto.base.BaseDto;

/**
 * 草稿dto
 */
public class DraftDto extends BaseDto<Long, Date> {

    // 纳税人类型
    private String taxPayerType;
    // 模板类型
    private String templateType;
    // 草稿用途
    private String draftPurpose;

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public void setTaxPayerType(String taxPayerType) {
        this.taxPayerType = taxPayerType;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    public void setDraftPurpose(String draftPurpose) {
        this.draftPurpose = draftPurpose;
    }
}
