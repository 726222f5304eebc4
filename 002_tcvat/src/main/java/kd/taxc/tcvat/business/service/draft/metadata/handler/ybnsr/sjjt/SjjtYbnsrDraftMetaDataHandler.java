/*
 * Chain-of-responsibility handler that serves draft-metadata requests for the sjjt purpose when
 * the taxpayer type is zzsybnsr or zzsybnsr_yz_fzjg, and passes any other request to the next
 * handler. The first matching request builds a DraftMetaDataDTO from SjjtYbnsrDraftMetaDataEnum
 * and stores it in a per-handler map, and later matching requests return that stored object.
 */
package kd.taxc.tcvat.business.service.draft.metadata.handler.ybnsr.sjjt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.taxc.tcvat.business.service.draft.metadata.AbstractDraftMetaDataHandler;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;

public class SjjtYbnsrDraftMetaDataHandler extends
        AbstractDraftMetaDataHandler<SjjtYbnsrDraftMetaDataEnum> {

    /**
     * Keyed only by draft purpose, so both accepted taxpayer types share one cached DTO per
     * handler instance.
     */
    private Map<String, DraftMetaDataDTO> cacheMap = new ConcurrentHashMap<String, DraftMetaDataDTO>();

    /**
     * @param draftPurpose 草稿用途(如 sjjt)
     * @param taxPayerType 纳税人类型(如 zzsybnsr、zzsybnsr_yz_fzjg)
     */
    @Override
    public DraftMetaDataDTO handler(String draftPurpose, String taxPayerType) {
        // Example: ("sjjt", "zzsybnsr") is served here, while ("sjjt", "xgmnsr") goes down the
        // chain and yields null when no next handler is set.
        if (("zzsybnsr".equals(taxPayerType)
                || "zzsybnsr_yz_fzjg".equals(taxPayerType))
                && "sjjt".equals(draftPurpose)) {
            if (null != cacheMap.get(draftPurpose)) {
                return cacheMap.get(draftPurpose);
            } else {
                cacheMap.put(draftPurpose, getDraftMetaDataDTO(draftPurpose, taxPayerType));
                return cacheMap.get(draftPurpose);
            }
        } else if (null != getNextHandler()) {
            return getNextHandler().handler(draftPurpose, taxPayerType);
        }
        return null;
    }

    @Override
    public DraftMetaDataDTO getDraftMetaDataDTO(String draftPurpose, String taxPayerType) {
        DraftMetaDataDTO draftMetaDataDTO = new DraftMetaDataDTO(draftPurpose, taxPayerType);
        // The template type is fixed for this handler, whichever accepted taxpayer type was
        // passed.
        draftMetaDataDTO.setTemplateType("draft_zzsybnsr_sjjt");
        draftMetaDataDTO.setPolicyConfirm(createDraftMetaDataInfo(SjjtYbnsrDraftMetaDataEnum.POLICY_CONFIRM));
        draftMetaDataDTO.setIncome(createDraftMetaDataInfo(SjjtYbnsrDraftMetaDataEnum.INCOME));
        draftMetaDataDTO.setDiff(createDraftMetaDataInfo(SjjtYbnsrDraftMetaDataEnum.DIFF));
        draftMetaDataDTO.setWaitDeduction(createDraftMetaDataInfo(SjjtYbnsrDraftMetaDataEnum.WAITDEDUCTION));
        draftMetaDataDTO.setTaxReduction(createDraftMetaDataInfo(SjjtYbnsrDraftMetaDataEnum.TAXREDUCTION));
        draftMetaDataDTO.setRollOut(createDraftMetaDataInfo(SjjtYbnsrDraftMetaDataEnum.ROLLOUT));
        draftMetaDataDTO.setDeduction(createDraftMetaDataInfo(SjjtYbnsrDraftMetaDataEnum.DEDUCTION));
        draftMetaDataDTO.setAddDeduction(createDraftMetaDataInfo(SjjtYbnsrDraftMetaDataEnum.ADDDEDUCTION));
        draftMetaDataDTO.setPerpre(createDraftMetaDataInfo(SjjtYbnsrDraftMetaDataEnum.PERPRE));
        draftMetaDataDTO.setJzjtjxse(createDraftMetaDataInfo(SjjtYbnsrDraftMetaDataEnum.JZJTJXSE));
        return draftMetaDataDTO;
    }

    @Override
    public DraftMetaDataInfo createDraftMetaDataInfo(SjjtYbnsrDraftMetaDataEnum draftMetaDataEnum) {
        // Wraps the section's account table name and its detail map, both taken from the enum
        // constant.
        return new DraftMetaDataInfo(draftMetaDataEnum.getAccountMetaDataName(),
                draftMetaDataEnum.getDetailMetaDataNameMap());
    }
}
