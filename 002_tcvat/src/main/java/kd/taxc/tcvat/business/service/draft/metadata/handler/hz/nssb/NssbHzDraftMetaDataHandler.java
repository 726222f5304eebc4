/*
 * Supplies the declaration-draft metadata for three summary taxpayer types as one link in a
 * handler chain. handler accepts a request only when the type is in taxPayerTypeSet and the
 * purpose equals DraftMetaDataDTO.NSSB; otherwise it forwards the request to the next handler, or
 * returns null at the end of the chain. An accepted request builds its DTO once through
 * getDraftMetaDataDTO and keeps it in cacheMap.
 */
package kd.taxc.tcvat.business.service.draft.metadata.handler.hz.nssb;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.AbstractDraftMetaDataHandler;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;

/**
 * 申报底稿，汇总纳税人的元数据信息
 */
public class NssbHzDraftMetaDataHandler extends AbstractDraftMetaDataHandler<NssbHzDraftMetaDataEnum> {

    /**
     * 本地缓存
     */
    public Map<String, DraftMetaDataDTO> cacheMap = new ConcurrentHashMap<>();

    /**
     * Only these three codes are accepted here; any other taxpayer type goes to the next handler.
     */
    private static final Set<String> taxPayerTypeSet = Sets.newHashSet("zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg");

    @Override
    public DraftMetaDataDTO handler(String draftPurpose, String taxpayertype) {
        //传入的纳税人类型为汇总类型 , 底稿目的是申报底稿
        if (taxPayerTypeSet.contains(taxpayertype) && DraftMetaDataDTO.NSSB.equals(draftPurpose)) {
            // Since the purpose must equal NSSB, each of the three types gets exactly one key, so
            // cacheMap holds at most three entries.
            String cacheKey = draftPurpose + "#" + taxpayertype;
            if (null != cacheMap.get(cacheKey)) {
                return cacheMap.get(cacheKey);
            }
            cacheMap.put(cacheKey, getDraftMetaDataDTO(draftPurpose, taxpayertype));
            return cacheMap.get(cacheKey);
        } else if (null != getNextHandler()) {
            // The handler that accepts the pair answers, however far down the chain it is.
            return getNextHandler().handler(draftPurpose, taxpayertype);
        }
        return null;
    }

    @Override
    public DraftMetaDataDTO getDraftMetaDataDTO(String draftPurpose, String taxpayertype) {
        DraftMetaDataDTO draftMetaDataDTO = new DraftMetaDataDTO(draftPurpose, taxpayertype);
        // The template type is resolved from the same purpose and type pair that forms the cache
        // key.
        draftMetaDataDTO.setTemplateType(TcvatDraftService.getDraftTemplateType(draftPurpose, taxpayertype));
        // Each of the nine sections gets its own DraftMetaDataInfo, built from a separate enum
        // constant.
        draftMetaDataDTO.setPolicyConfirm(createDraftMetaDataInfo(NssbHzDraftMetaDataEnum.POLICY_CONFIRM));
        draftMetaDataDTO.setIncome(createDraftMetaDataInfo(NssbHzDraftMetaDataEnum.INCOME));
        draftMetaDataDTO.setDiff(createDraftMetaDataInfo(NssbHzDraftMetaDataEnum.DIFF));
        draftMetaDataDTO.setWaitDeduction(createDraftMetaDataInfo(NssbHzDraftMetaDataEnum.WAITDEDUCTION));
        draftMetaDataDTO.setTaxReduction(createDraftMetaDataInfo(NssbHzDraftMetaDataEnum.TAXREDUCTION));
        draftMetaDataDTO.setRollOut(createDraftMetaDataInfo(NssbHzDraftMetaDataEnum.ROLLOUT));
        draftMetaDataDTO.setDeduction(createDraftMetaDataInfo(NssbHzDraftMetaDataEnum.DEDUCTION));
        draftMetaDataDTO.setAddDeduction(createDraftMetaDataInfo(NssbHzDraftMetaDataEnum.ADDDEDUCTION));
        draftMetaDataDTO.setPerpre(createDraftMetaDataInfo(NssbHzDraftMetaDataEnum.PERPRE));
        return draftMetaDataDTO;
    }

    @Override
    public DraftMetaDataInfo createDraftMetaDataInfo(NssbHzDraftMetaDataEnum draftMetaDataEnum) {
        // This pairs the enum's account metadata name with its map of detail metadata names.
        return new DraftMetaDataInfo(draftMetaDataEnum.getAccountMetaDataName(), draftMetaDataEnum.getDetailMetaDataNameMap());
    }

}
