/*
 * Pairs the main metadata name of one draft category with a map from detail keys to detail
 * metadata names.
 */
package kd.taxc.tcvat.business.service.draft.metadata.dto;

import java.util.Map;

/**
 * 增值税底稿某个类的元数据信息
 */
public class DraftMetaDataInfo {

    /**
     * 底稿主类元数据
     */
    private String accountMetaDataName;
    /**
     * 底稿子类元数据
     */
    private Map<String, String> detailMetaDataNameMap;

    /**
     * Both values are stored as given, with no copy, so later changes to the passed map show
     * through getDetailMetaDataNameMap.
     */
    public DraftMetaDataInfo(String accountMetaDataName, Map<String, String> detailMetaDataNameMap) {
        this.accountMetaDataName = accountMetaDataName;
        this.detailMetaDataNameMap = detailMetaDataNameMap;
    }

    public String getAccountMetaDataName() {
        return accountMetaDataName;
    }

    public Map<String, String> getDetailMetaDataNameMap() {
        return detailMetaDataNameMap;
    }
}
