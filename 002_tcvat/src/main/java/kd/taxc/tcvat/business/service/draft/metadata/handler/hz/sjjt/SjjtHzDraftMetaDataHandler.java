/*
 * Resolves draft metadata as one link in a handler chain, claiming only purpose "sjjt" with one of
 * three listed taxpayer types and passing every other pair to the next handler. For a matching
 * pair, the DraftMetaDataDTO is built once and then kept in an instance cache for later calls.
 * Building sets the template type and one DraftMetaDataInfo for each SjjtHzDraftMetaDataEnum
 * constant.
 */
package kd.taxc.tcvat.business.service.draft.metadata.handler.hz.sjjt;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.AbstractDraftMetaDataHandler;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;

public class SjjtHzDraftMetaDataHandler extends AbstractDraftMetaDataHandler<SjjtHzDraftMetaDataEnum> {

    /**
     * Shared by all calls on this handler instance; as a ConcurrentHashMap it can be read and
     * written from several threads.
     */
    public Map<String, DraftMetaDataDTO> cacheMap = new ConcurrentHashMap<>();

    /**
     * Any taxpayer type outside these three goes down the chain, even when the purpose is "sjjt".
     */
    private static final Set<String> taxPayerTypeSet = Sets.newHashSet("zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg");

    @Override
    public DraftMetaDataDTO handler(String draftPurpose, String taxPayerType) {
        // Example: ("sjjt", "zzsybnsr_hz_zjg") matches and uses the key "sjjt_zzsybnsr_hz_zjg",
        // while ("sjjt", "zzsxgmnsr") falls to the else branch.
        if (taxPayerTypeSet.contains(taxPayerType) && "sjjt".equals(draftPurpose)) {
            // the cached DTO carries the taxpayer type, so it is cached per purpose and type
            String cacheKey = draftPurpose + "_" + taxPayerType;
            if (null != cacheMap.get(cacheKey)) {
                return cacheMap.get(cacheKey);
            }
            // The first call for a key builds and stores the DTO, and the return then reads it
            // back from the map.
            cacheMap.put(cacheKey, getDraftMetaDataDTO(draftPurpose, taxPayerType));
            return cacheMap.get(cacheKey);
        } else {
            if (null != getNextHandler()) {
                return getNextHandler().handler(draftPurpose, taxPayerType);
            }
        }
        // Reached only when the pair does not match and no next handler is set, so the end of the
        // chain yields null.
        return null;
    }

    @Override
    public DraftMetaDataDTO getDraftMetaDataDTO(String draftPurpose, String taxPayerType) {
        DraftMetaDataDTO draftMetaDataDTO = new DraftMetaDataDTO(draftPurpose, taxPayerType);
        // The template type comes from the draft service for this purpose and type, not from the
        // enum.
        draftMetaDataDTO.setTemplateType(TcvatDraftService.getDraftTemplateType(draftPurpose, taxPayerType));
        // 政策确认
        draftMetaDataDTO.setPolicyConfirm(createDraftMetaDataInfo(SjjtHzDraftMetaDataEnum.POLICY_CONFIRM));
        // 收入确认汇总表
        draftMetaDataDTO.setIncome(createDraftMetaDataInfo(SjjtHzDraftMetaDataEnum.INCOME));
        // 异常差额确认汇总表
        draftMetaDataDTO.setDiff(createDraftMetaDataInfo(SjjtHzDraftMetaDataEnum.DIFF));
        draftMetaDataDTO.setWaitDeduction(createDraftMetaDataInfo(SjjtHzDraftMetaDataEnum.WAITDEDUCTION));

        // 减免税汇总表
        draftMetaDataDTO.setTaxReduction(createDraftMetaDataInfo(SjjtHzDraftMetaDataEnum.TAXREDUCTION));

        draftMetaDataDTO.setRollOut(createDraftMetaDataInfo(SjjtHzDraftMetaDataEnum.ROLLOUT));

        // 扣除确认汇总表
        draftMetaDataDTO.setDeduction(createDraftMetaDataInfo(SjjtHzDraftMetaDataEnum.DEDUCTION));

        // 附加减除确认汇总表
        draftMetaDataDTO.setAddDeduction(createDraftMetaDataInfo(SjjtHzDraftMetaDataEnum.ADDDEDUCTION));
        // 应享受应抵减额汇总表_可抵减未申报增值税优惠事项
        draftMetaDataDTO.setPerpre(createDraftMetaDataInfo(SjjtHzDraftMetaDataEnum.PERPRE));
        return draftMetaDataDTO;
    }

    @Override
    public DraftMetaDataInfo createDraftMetaDataInfo(SjjtHzDraftMetaDataEnum draftMetaDataEnum) {
        return new DraftMetaDataInfo(draftMetaDataEnum.getAccountMetaDataName(), draftMetaDataEnum.getDetailMetaDataNameMap());
    }
}
