/*
 * Holds the draft metadata for one draft purpose and one taxpayer type: one DraftMetaDataInfo per
 * draft category, plus a template type. The constructor fixes only the purpose and the taxpayer
 * type, and each other field is filled through its own setter. The static factories build an
 * instance by running the handler chain in DraftMetaDataHandler, so callers receive whatever that
 * chain produces.
 */
package kd.taxc.tcvat.business.service.draft.metadata.dto;

import java.util.Map;

import kd.taxc.tcvat.business.service.draft.metadata.DraftMetaDataHandler;

/**
 * 增值税底稿元数据信息
 */
public class DraftMetaDataDTO {

    /**
     * These are the two values the draftPurpose field documents; NSSB is also the fallback purpose
     * used by getMetaDataByCustomParam.
     */
    public static final String SJJT = "sjjt";
    public static final String NSSB = "nssb";

    /**
     * 底稿用途，sjjt 或 nssb(申报底稿)
     */
    private String draftPurpose;
    /**
     * 纳税人类型
     */
    private String taxPayerType;
    /**
     * 模板类参数
     */
    private String templateType;

    /**
     * 0政策确认
     */
    private DraftMetaDataInfo policyConfirm;

    /**
     * 1收入类
     */
    private DraftMetaDataInfo income;

    /**
     * 2进销差异类
     */
    private DraftMetaDataInfo diff;

    /**
     * 3待抵扣类
     */
    private DraftMetaDataInfo waitDeduction;

    /**
     * 4税收减免
     */
    private DraftMetaDataInfo taxReduction;

    /**
     * 进项转出类
     */
    private DraftMetaDataInfo rollOut;

    /**
     * 抵免类
     */
    private DraftMetaDataInfo deduction;

    /**
     * 加计抵减类
     */
    private DraftMetaDataInfo addDeduction;

    /**
     * 预缴类
     */
    private DraftMetaDataInfo perpre;

    /**
     * Like the category fields above, this stays null until its setter is called.
     */
    private DraftMetaDataInfo jzjtjxse;

    /**
     * Every category field and templateType start as null here, so readers must handle a category
     * that no handler filled.
     */
    public DraftMetaDataDTO(String draftPurpose, String taxPayerType) {
        this.draftPurpose = draftPurpose;
        this.taxPayerType = taxPayerType;
    }

    /**
     * Reads draftpurpose and taxpayertype from the map, using "nssb" and "zzsybnsr" when a key is
     * absent. For example, an empty map leads to getMetaData("nssb", "zzsybnsr"). A key that is
     * present with a null value yields null rather than the default. A value that is not a String
     * throws ClassCastException at the cast.
     */
    public static DraftMetaDataDTO getMetaDataByCustomParam(Map<String, Object> customParams) {
        return getMetaData((String) customParams.getOrDefault("draftpurpose", DraftMetaDataDTO.NSSB), (String) customParams.getOrDefault("taxpayertype", "zzsybnsr"));
    }

    /**
     * A new DraftMetaDataHandler is created on each call, so the six-handler chain is rebuilt for
     * every lookup.
     */
    public static DraftMetaDataDTO getMetaData(String draftPurpose, String taxPayerType) {
        return new DraftMetaDataHandler().getDraftMetaData(draftPurpose, taxPayerType);
    }

    public String getDraftPurpose() {
        return draftPurpose;

    }

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public void setPolicyConfirm(DraftMetaDataInfo policyConfirm) {
        this.policyConfirm = policyConfirm;
    }

    public void setIncome(DraftMetaDataInfo income) {
        this.income = income;
    }

    public DraftMetaDataInfo getPolicyConfirm() {
        return policyConfirm;
    }

    public DraftMetaDataInfo getIncome() {
        return income;
    }

    public DraftMetaDataInfo getDiff() {
        return diff;
    }

    public void setDiff(DraftMetaDataInfo diff) {
        this.diff = diff;
    }

    public DraftMetaDataInfo getWaitDeduction() {
        return waitDeduction;
    }

    public void setWaitDeduction(DraftMetaDataInfo waitDeduction) {
        this.waitDeduction = waitDeduction;
    }

    public DraftMetaDataInfo getTaxReduction() {
        return taxReduction;
    }

    public void setTaxReduction(DraftMetaDataInfo taxReduction) {
        this.taxReduction = taxReduction;
    }

    public DraftMetaDataInfo getRollOut() {
        return rollOut;
    }

    public void setRollOut(DraftMetaDataInfo rollOut) {
        this.rollOut = rollOut;
    }

    public DraftMetaDataInfo getDeduction() {
        return deduction;
    }

    public void setDeduction(DraftMetaDataInfo deduction) {
        this.deduction = deduction;
    }

    public DraftMetaDataInfo getAddDeduction() {
        return addDeduction;
    }

    public void setAddDeduction(DraftMetaDataInfo addDeduction) {
        this.addDeduction = addDeduction;
    }

    public DraftMetaDataInfo getPerpre() {
        return perpre;
    }

    public void setPerpre(DraftMetaDataInfo perpre) {
        this.perpre = perpre;
    }

    public DraftMetaDataInfo getJzjtjxse() {
        return jzjtjxse;
    }

    public void setJzjtjxse(DraftMetaDataInfo jzjtjxse) {
        this.jzjtjxse = jzjtjxse;
    }

    public String getTemplateType() {
        return templateType;
    }

    /**
     * No constructor or factory here sets templateType, so it stays null until this setter is
     * called.
     */
    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }
}
