/*
 * Pairs each sharing-plan operation code with a localized operation name and a localized success
 * message. getOperateMap turns a code into a small map holding the name and the description.
 */
package kd.taxc.tcvat.common.enums;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum SharingPlanOperateEnum {

    /**
     * The description is a pattern whose %1$s placeholder is left for the caller to fill.
     */
    SAVE("save", new MultiLangEnumBridge("保存","SharingPlanOperateEnum_0","taxc-tcvat")
            , new MultiLangEnumBridge("%1$s的共享方案保存成功。","SharingPlanOperateEnum_1","taxc-tcvat")),
    DELETEPLAN("plandel", new MultiLangEnumBridge("删除方案","SharingPlanOperateEnum_2","taxc-tcvat")
            , new MultiLangEnumBridge("%1$s的共享方案删除成功。","SharingPlanOperateEnum_3","taxc-tcvat"));

    private String operateNumber;

    private MultiLangEnumBridge operateName;

    private MultiLangEnumBridge  operateDescription;

    SharingPlanOperateEnum(String operateNumber, MultiLangEnumBridge operateName,MultiLangEnumBridge  operateDescription) {
        this.operateNumber = operateNumber;
        this.operateName = operateName;
        this.operateDescription = operateDescription;
    }

    public String getOperateNumber() {
        return operateNumber;
    }

    public MultiLangEnumBridge getOperateName() {
        return operateName;
    }

    public MultiLangEnumBridge getOperateDescription() {
        return operateDescription;
    }

    /**
     * For the first matching code, returns a new mutable map with the keys name and description,
     * filled from getDescription(). A null or unknown code returns Collections.emptyMap(), which
     * is immutable, so callers must not add entries to it.
     */
    public static Map<String,String> getOperateMap(String operateNumber) {
        for (SharingPlanOperateEnum value : SharingPlanOperateEnum.values()) {
            if(value.getOperateNumber().equals(operateNumber)){
                HashMap<String, String> map = new HashMap<>();
                map.put("name", value.getOperateName().getDescription());
                map.put("description", value.getOperateDescription().getDescription());
                return map;
            }
        }
        return Collections.emptyMap();
    }


}
