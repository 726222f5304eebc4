/*
 * Builds, caches and returns the draft metadata for purpose nssb and the taxpayer types zzsybnsr
 * and zzsybnsr_yz_fzjg, as one link in a chain of handlers. handler checks both inputs and, on a
 * match, returns the cached DTO or builds one through getDraftMetaDataDTO. That method fills ten
 * sections from NssbYbnsrDraftMetaDataEnum constants via createDraftMetaDataInfo. Any other input
 * is forwarded to the next handler.
 */
package kd.taxc.tcvat.business.service.draft.metadata.handler.ybnsr.nssb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.taxc.tcvat.business.service.draft.metadata.AbstractDraftMetaDataHandler;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;

public class NssbYbnsrDraftMetaDataHandler extends
        AbstractDraftMetaDataHandler<NssbYbnsrDraftMetaDataEnum> {

    /**
     * Keyed by draft purpose alone, so both accepted taxpayer types share one entry. The DTO is
     * built with the taxPayerType of the first matching call and is later returned for either
     * type.
     */
    private Map<String, DraftMetaDataDTO> cacheMap = new ConcurrentHashMap<String, DraftMetaDataDTO>();

    /**
     * @param draftPurpose 草稿用途(如 nssb)
     * @param taxPayerType 纳税人类型(如 zzsybnsr、zzsybnsr_yz_fzjg)
     */
    @Override
    public DraftMetaDataDTO handler(String draftPurpose, String taxPayerType) {
        // Either taxpayer type together with purpose nssb is handled here. Other pairs go to the
        // next handler, or null is returned when there is none.
        if (("zzsybnsr".equals(taxPayerType)
                || "zzsybnsr_yz_fzjg".equals(taxPayerType))
                && "nssb".equals(draftPurpose)) {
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
        // Both accepted taxpayer types get this same template type and the same set of sections.
        draftMetaDataDTO.setTemplateType("draft_zzsybnsr");
        draftMetaDataDTO.setPolicyConfirm(createDraftMetaDataInfo(NssbYbnsrDraftMetaDataEnum.POLICY_CONFIRM));
        draftMetaDataDTO.setIncome(createDraftMetaDataInfo(NssbYbnsrDraftMetaDataEnum.INCOME));
        draftMetaDataDTO.setDiff(createDraftMetaDataInfo(NssbYbnsrDraftMetaDataEnum.DIFF));
        draftMetaDataDTO.setWaitDeduction(createDraftMetaDataInfo(NssbYbnsrDraftMetaDataEnum.WAITDEDUCTION));
        draftMetaDataDTO.setTaxReduction(createDraftMetaDataInfo(NssbYbnsrDraftMetaDataEnum.TAXREDUCTION));
        draftMetaDataDTO.setRollOut(createDraftMetaDataInfo(NssbYbnsrDraftMetaDataEnum.ROLLOUT));
        draftMetaDataDTO.setDeduction(createDraftMetaDataInfo(NssbYbnsrDraftMetaDataEnum.DEDUCTION));
        // Beyond the seven sections that the sjjt handler fills, three more are set here.
        draftMetaDataDTO.setAddDeduction(createDraftMetaDataInfo(NssbYbnsrDraftMetaDataEnum.ADDDEDUCTION));
        draftMetaDataDTO.setPerpre(createDraftMetaDataInfo(NssbYbnsrDraftMetaDataEnum.PERPRE));
        draftMetaDataDTO.setJzjtjxse(createDraftMetaDataInfo(NssbYbnsrDraftMetaDataEnum.JZJTJXSE));
        return draftMetaDataDTO;
    }

    @Override
    public DraftMetaDataInfo createDraftMetaDataInfo(NssbYbnsrDraftMetaDataEnum draftMetaDataEnum) {
        // Passes the constant's summary name and its detail map reference straight to
        // DraftMetaDataInfo, with no lookup or filtering.
        return new DraftMetaDataInfo(draftMetaDataEnum.getAccountMetaDataName(),
                draftMetaDataEnum.getDetailMetaDataNameMap());
    }

}
