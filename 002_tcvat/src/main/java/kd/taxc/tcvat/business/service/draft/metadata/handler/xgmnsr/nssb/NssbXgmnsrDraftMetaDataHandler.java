/*
 * Resolves draft metadata only for purpose "nssb" with taxpayer type "zzsxgmnsr". It hands every
 * other pair to the next handler in the chain and returns null at the chain's end. For a match,
 * the DTO is built once from NssbXgmnsrDraftMetaDataEnum with a fixed template type and then
 * served from a per-instance cache.
 */
package kd.taxc.tcvat.business.service.draft.metadata.handler.xgmnsr.nssb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.taxc.tcvat.business.service.draft.metadata.AbstractDraftMetaDataHandler;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;

public class NssbXgmnsrDraftMetaDataHandler extends AbstractDraftMetaDataHandler<NssbXgmnsrDraftMetaDataEnum> {

    /**
     * Keyed by purpose alone; only one pair passes the check, so the map holds at most the single
     * key "nssb".
     */
    private Map<String, DraftMetaDataDTO> cacheMap = new ConcurrentHashMap<>();

    @Override
    public DraftMetaDataDTO handler(String draftPurpose, String taxPayerType) {
        if ("zzsxgmnsr".equals(taxPayerType) && "nssb".equals(draftPurpose)) {
            // A cache hit returns the same DTO instance every time, so all callers share it.
            if (null != cacheMap.get(draftPurpose)) {
                return cacheMap.get(draftPurpose);
            }
            cacheMap.put(draftPurpose, getDraftMetaDataDTO(draftPurpose, taxPayerType));
            return cacheMap.get(draftPurpose);
        } else {
            if (null != getNextHandler()) {
                return getNextHandler().handler(draftPurpose, taxPayerType);
            }
        }
        return null;
    }

    @Override
    public DraftMetaDataDTO getDraftMetaDataDTO(String draftPurpose, String taxPayerType) {
        DraftMetaDataDTO draftMetaDataDTO = new DraftMetaDataDTO(draftPurpose, taxPayerType);

        // The template type is a fixed literal here, not derived from the purpose and type.
        draftMetaDataDTO.setTemplateType("draft_zzsxgmnsr");
        // 政策确认
        draftMetaDataDTO.setPolicyConfirm(createDraftMetaDataInfo(NssbXgmnsrDraftMetaDataEnum.POLICY_CONFIRM));
        // 收入确认汇总表
        draftMetaDataDTO.setIncome(createDraftMetaDataInfo(NssbXgmnsrDraftMetaDataEnum.INCOME));
        // 异常差额确认汇总表
        draftMetaDataDTO.setDiff(createDraftMetaDataInfo(NssbXgmnsrDraftMetaDataEnum.DIFF));
        draftMetaDataDTO.setWaitDeduction(createDraftMetaDataInfo(NssbXgmnsrDraftMetaDataEnum.WAITDEDUCTION));

        // 减免税汇总表
        draftMetaDataDTO.setTaxReduction(createDraftMetaDataInfo(NssbXgmnsrDraftMetaDataEnum.TAXREDUCTION));

        draftMetaDataDTO.setRollOut(createDraftMetaDataInfo(NssbXgmnsrDraftMetaDataEnum.ROLLOUT));

        // 扣除确认汇总表
        draftMetaDataDTO.setDeduction(createDraftMetaDataInfo(NssbXgmnsrDraftMetaDataEnum.DEDUCTION));

        // All seven enum constants are set at this point; the add-deduction and perpre sections
        // are left unset, unlike in the sjjt handler.
        return draftMetaDataDTO;
    }

    @Override
    public DraftMetaDataInfo createDraftMetaDataInfo(NssbXgmnsrDraftMetaDataEnum draftMetaDataEnum) {
        return new DraftMetaDataInfo(draftMetaDataEnum.getAccountMetaDataName(), draftMetaDataEnum.getDetailMetaDataNameMap());
    }
}
