/*
 * Base type for a linked chain of draft metadata handlers. Each handler holds a reference to the
 * next one. Subclasses supply the lookup by draft purpose and taxpayer type, and build each
 * category's DraftMetaDataInfo from a constant of the enum type T.
 */
package kd.taxc.tcvat.business.service.draft.metadata;

import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;

/**
 * 底稿元数据抽象处理类
 */
public abstract class AbstractDraftMetaDataHandler<T extends Enum> {

    private AbstractDraftMetaDataHandler next;

    /**
     * Returns the handler just linked rather than this, so chained calls extend the list one link
     * further each time.
     */
    public AbstractDraftMetaDataHandler setNextHandler(AbstractDraftMetaDataHandler nextDraftMetaDataHandler) {
        next = nextDraftMetaDataHandler;
        return nextDraftMetaDataHandler;
    }

    public AbstractDraftMetaDataHandler getNextHandler() {
        return next;
    }

    public abstract DraftMetaDataDTO handler(String draftPurpose, String taxpayertype);

    public abstract DraftMetaDataDTO getDraftMetaDataDTO(String draftPurpose, String taxpayertype);

    public abstract DraftMetaDataInfo createDraftMetaDataInfo(T draftMetaDataEnum);

}
