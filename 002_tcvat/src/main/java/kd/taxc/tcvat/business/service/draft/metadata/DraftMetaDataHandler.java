/*
 * Builds a new chain of six handlers on every call and asks the head of the chain for the metadata
 * that matches a draft purpose and taxpayer type.
 */
package kd.taxc.tcvat.business.service.draft.metadata;

import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.handler.hz.nssb.NssbHzDraftMetaDataHandler;
import kd.taxc.tcvat.business.service.draft.metadata.handler.hz.sjjt.SjjtHzDraftMetaDataHandler;
import kd.taxc.tcvat.business.service.draft.metadata.handler.xgmnsr.nssb.NssbXgmnsrDraftMetaDataHandler;
import kd.taxc.tcvat.business.service.draft.metadata.handler.xgmnsr.sjjt.SjjtXgmnsrDraftMetaDataHandler;
import kd.taxc.tcvat.business.service.draft.metadata.handler.ybnsr.nssb.NssbYbnsrDraftMetaDataHandler;
import kd.taxc.tcvat.business.service.draft.metadata.handler.ybnsr.sjjt.SjjtYbnsrDraftMetaDataHandler;

/**
 * 底稿元数据处理类
 */
public class DraftMetaDataHandler {

    public DraftMetaDataDTO getDraftMetaData(String draftPurpose, String taxpayertype) {
        NssbYbnsrDraftMetaDataHandler ybnsrNssbHandler = new NssbYbnsrDraftMetaDataHandler();
        // Each setNextHandler call returns its argument, so every call links onto the handler
        // added just before it. This gives a linear chain in the written order rather than six
        // handlers all attached to the head.
        ybnsrNssbHandler.setNextHandler(new SjjtYbnsrDraftMetaDataHandler())
                .setNextHandler(new NssbXgmnsrDraftMetaDataHandler())
                .setNextHandler(new SjjtXgmnsrDraftMetaDataHandler())
                .setNextHandler(new NssbHzDraftMetaDataHandler())
                .setNextHandler(new SjjtHzDraftMetaDataHandler());
        // Only the head is called directly; the other five handlers can be reached only through
        // the next links.
        return ybnsrNssbHandler.handler(draftPurpose, taxpayertype);
    }

}
