/*
 * Loads full draft edit-record objects through BusinessDataServiceHelper.load rather than plain
 * query rows, including the rowcode and isrefreshmodify fields.
 */
package kd.taxc.tcvat.business.dao.draft;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 * 底稿修改记录
 */
public class DraftEditDao {

    public DynamicObject[] loadAllDraft(List<QFilter> filterList) {
        return BusinessDataServiceHelper.load(DraftConstant.TCVAT_DRAFT_EDIT,
                "id,adjusttype,itemname,taxorg,tzszq,tzszh,tzsm,draftid,drafttype,rowcode,draftnumber,isrefreshmodify",
                filterList.toArray(new QFilter[0]));
    }
}
