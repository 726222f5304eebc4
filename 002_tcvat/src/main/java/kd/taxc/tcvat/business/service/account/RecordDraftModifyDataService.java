/*
 * Writes one row to the draft edit record entity on each call. The row holds the before (tzszq)
 * and after (tzszh) values, the draft id, type and number, the current user and the creation time.
 * The first overload fixes adjusttype to "1" and leaves tzsm blank. The second copies every field,
 * including item name and row code, from a TcvatDraftEditRecordEntity.
 */
package kd.taxc.tcvat.business.service.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.TcvatDraftEditRecordEntity;

/**
 * @Description: 草稿修改记录表 数据保存
 **/
public class RecordDraftModifyDataService {
    private static final Log LOGGER = LogFactory.getLog(RecordDraftModifyDataService.class);


    /**
     * @param orgid        纳税人
     * @param oldValue     原始数据
     * @param newValue     调整数据
     * @param draftid      草稿id
     * @param drafttype    草稿类型
     * @param draftnumber  草稿编号
     */
    public static void recordModify(String orgid,  BigDecimal oldValue, BigDecimal newValue, String draftid, String drafttype, String draftnumber) {
        // Any exception, including one from the save, is logged and swallowed, so the caller is
        // never told that the record was not stored.
        try {
            List<DynamicObject> saveList = new ArrayList<>();
            DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
            // This overload sets neither itemname nor rowcode.
            adjustObj.set("adjusttype", "1");
            adjustObj.set("taxorg", orgid);
            adjustObj.set("tzszq", oldValue);
            adjustObj.set("tzszh", newValue);
            adjustObj.set("tzsm", "");
            adjustObj.set("draftid", draftid);
            adjustObj.set("drafttype", drafttype);
            adjustObj.set("draftnumber", draftnumber);
            adjustObj.set("creator", RequestContext.get().getUserId());
            adjustObj.set("createtime", new Date());
            // Every new record starts with isrefreshmodify set to false.
            adjustObj.set("isrefreshmodify", false);
            saveList.add(adjustObj);
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[]{}));
        } catch (Exception e) {
            LOGGER.error("DATA RECORD FAILURE", e);
        }
    }

    /**
     * Works the same as the other overload, but takes adjusttype, itemname, tzsm and rowcode from
     * the entity.
     */
    public static void recordModify(TcvatDraftEditRecordEntity entity) {
        try {
            List<DynamicObject> saveList = new ArrayList<>();
            DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
            adjustObj.set("adjusttype", entity.getAdjustType());
            adjustObj.set("itemname", entity.getItemName());
            adjustObj.set("taxorg", entity.getOrgId());
            adjustObj.set("tzszq", entity.getOldValue());
            adjustObj.set("tzszh", entity.getNewValue());
            adjustObj.set("tzsm", entity.getTzsm());
            adjustObj.set("draftid", entity.getDraftId());
            adjustObj.set("drafttype", entity.getDraftType());
            adjustObj.set("rowcode", entity.getRowCode());
            adjustObj.set("draftnumber", entity.getDraftNumber());
            adjustObj.set("creator", RequestContext.get().getUserId());
            adjustObj.set("createtime", new Date());
            adjustObj.set("isrefreshmodify", false);
            saveList.add(adjustObj);
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[]{}));
        } catch (Exception e) {
            LOGGER.error("DATA RECORD FAILURE", e);
        }
    }
}
