/*
 * Builds, caches and returns the draft metadata for purpose sjjt and taxpayer type zzsxgmnsr, as
 * one link in a chain of handlers. handler tests both inputs and, on a match, returns the cached
 * DTO or builds one through getDraftMetaDataDTO. That method fills every section from a
 * SjjtXgmnsrDraftMetaDataEnum constant via createDraftMetaDataInfo. Any other input is forwarded
 * to the next handler.
 */
package kd.taxc.tcvat.business.service.draft.metadata.handler.xgmnsr.sjjt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.taxc.tcvat.business.service.draft.metadata.AbstractDraftMetaDataHandler;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;

public class SjjtXgmnsrDraftMetaDataHandler extends
        AbstractDraftMetaDataHandler<SjjtXgmnsrDraftMetaDataEnum> {

    /**
     * Keyed by draft purpose alone, and only the purpose sjjt is ever stored, so it holds at most
     * one DTO, built once and reused afterwards.
     */
    private Map<String, DraftMetaDataDTO> cacheMap = new ConcurrentHashMap<String, DraftMetaDataDTO>();

    /**
     * @param draftPurpose 草稿用途(如 sjjt)
     * @param taxPayerType 纳税人类型(如 zzsxgmnsr)
     */
    @Override
    public DraftMetaDataDTO handler(String draftPurpose, String taxPayerType) {
        // Only the pair zzsxgmnsr and sjjt is handled here. Any other pair goes to the next
        // handler, and null comes back when there is none.
        if ("zzsxgmnsr".equals(taxPayerType) && "sjjt".equals(draftPurpose)
        ) {
            if (null != cacheMap.get(draftPurpose)) {
                return cacheMap.get(draftPurpose);
            }else {
                cacheMap.put(draftPurpose, getDraftMetaDataDTO(draftPurpose, taxPayerType));
                return cacheMap.get(draftPurpose);
            }
        } else if(null != getNextHandler()) {
            return getNextHandler().handler(draftPurpose, taxPayerType);
        }
        return null;
    }

    @Override
    public DraftMetaDataDTO getDraftMetaDataDTO(String draftPurpose, String taxPayerType) {
        DraftMetaDataDTO draftMetaDataDTO = new DraftMetaDataDTO(draftPurpose, taxPayerType);
        // Fixed template type for this purpose. The seven sections below each take exactly one
        // enum constant.
        draftMetaDataDTO.setTemplateType("draft_zzsxgmnsr_sjjt");
        draftMetaDataDTO.setPolicyConfirm(createDraftMetaDataInfo(SjjtXgmnsrDraftMetaDataEnum.POLICY_CONFIRM));
        draftMetaDataDTO.setIncome(createDraftMetaDataInfo(SjjtXgmnsrDraftMetaDataEnum.INCOME));
        draftMetaDataDTO.setDiff(createDraftMetaDataInfo(SjjtXgmnsrDraftMetaDataEnum.DIFF));
        draftMetaDataDTO.setWaitDeduction(createDraftMetaDataInfo(SjjtXgmnsrDraftMetaDataEnum.WAITDEDUCTION));
        draftMetaDataDTO.setTaxReduction(createDraftMetaDataInfo(SjjtXgmnsrDraftMetaDataEnum.TAXREDUCTION));
        draftMetaDataDTO.setRollOut(createDraftMetaDataInfo(SjjtXgmnsrDraftMetaDataEnum.ROLLOUT));
        draftMetaDataDTO.setDeduction(createDraftMetaDataInfo(SjjtXgmnsrDraftMetaDataEnum.DEDUCTION));
        return draftMetaDataDTO;
    }

    @Override
    public DraftMetaDataInfo createDraftMetaDataInfo(SjjtXgmnsrDraftMetaDataEnum draftMetaDataEnum) {
        // Passes the constant's summary name and its detail map reference straight to
        // DraftMetaDataInfo, so a null summary name and an empty map arrive there as they are.
        return new DraftMetaDataInfo(draftMetaDataEnum.getAccountMetaDataName(),
                draftMetaDataEnum.getDetailMetaDataNameMap());
    }

}
