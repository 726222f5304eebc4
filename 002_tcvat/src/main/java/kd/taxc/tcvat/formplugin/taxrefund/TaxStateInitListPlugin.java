/*
 * Adds period-initialisation data from existing VAT returns through two confirmations. The
 * "sysadd" operation asks to proceed; on Yes the service picks an org and builds records, which
 * are saved at once if none clash with existing data. If they clash, the conflicts are listed in a
 * second confirmation with callback id "cover", and on Yes the records are rebuilt, the
 * conflicting data is updated through the service, and the new records are saved. The list
 * refreshes after every Yes.
 */
package kd.taxc.tcvat.formplugin.taxrefund;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.tcvat.business.service.taxrefund.StateInitDataService;

/**
 * @Description 税款所属期初始化
 */
public class TaxStateInitListPlugin extends AbstractRefundInitListPlugin {

    private StateInitDataService stateInitDataService=new StateInitDataService();
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperateKey().equals("sysadd")) {
            // The callback id "sysadd" tells confirmCallBack that this is the first confirmation.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("sysadd", this);
            this.getView().showConfirm(ResManager.loadKDString("1.根据已有增值税申报表自动新增初始化数据，完成后请检查是否完整;\r\n" +
                    " 2.系统无法判断留抵退税款的类型，请在自动新增完成后检查每个税期 “允许退还的增量留抵税额”和“允许退还的存量留抵税额”与实际是否一致，如不一致，请手工修改。", "TaxStateInitListPlugin_5", "taxc-tcvat", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Both dialogs return here; only the "Yes" (OK) result continues, and Cancel does nothing,
        // not even a refresh.
        if ("Yes".equals(evt.getResultValue())) {
            //判断符合条件的组织
            Long orgId=stateInitDataService.suitOrg("tcvat_statet_init");
            if(null==orgId){
                this.getView().showErrorNotification(ResManager.loadKDString("无满足条件的组织", "TaxStateInitListPlugin_1", "taxc-tcvat", new Object[0]));
                return;
            }
            //数据填写
            List<DynamicObject> stateInitList = new ArrayList<>();
            //存储冲突的数据
            Map<Long, String> confilctMap = new HashMap();
            List<Long> conflictIdList = new ArrayList<>();
            //一键新增
            if ("sysadd".equals(evt.getCallBackId())) {
                // setInitData fills stateInitList with new records, and fills conflictIdList and
                // confilctMap with the ids and descriptions of existing records that clash.
                stateInitDataService.setInitData(stateInitList,orgId,conflictIdList,confilctMap);
                //判断是否有冲突数据
                if (CollectionUtils.isEmpty(conflictIdList)) {
                    //保存税款所属期初始化数据
                    SaveServiceHelper.save(stateInitList.toArray(new DynamicObject[stateInitList.size()]));
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s组织初始化已完成。", "TaxStateInitListPlugin_2", "taxc-tcvat", new Object[0]), OrgUtils.getOrgNameById(orgId.toString())));
                } else {
                    // The conflict ids are cached as JSON, while the cover branch below works them
                    // out again through setInitData.
                    getPageCache().put("conflictIdList", SerializationUtils.toJsonString(conflictIdList));
                    String orgName = OrgUtils.getOrgNameById(String.valueOf(orgId));
                    String notification = String.format(ResManager.loadKDString("%s存在已有数据,确认重新获取并覆盖吗？", "TaxStateInitListPlugin_3", "taxc-tcvat", new Object[0]), orgName);
                    // Each conflict adds one numbered line to the message; two conflicts give
                    // lines "1." and "2." with their texts from confilctMap.
                    for (int i = 0; i < conflictIdList.size(); i++) {
                        notification = notification.concat(String.format(ResManager.loadKDString("\r\n %1$s.已存在%2$s的数据", "TaxStateInitListPlugin_6", "taxc-tcvat", new Object[0]), i + 1, confilctMap.get(conflictIdList.get(i))));
                    }
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("cover", this);
                    this.getView().showConfirm(notification, MessageBoxOptions.OKCancel, confirmCallBackListener);
                }
            }
            //确认覆盖已有数据
            if ("cover".equals(evt.getCallBackId())) {
                //保存税款所属期初始化
                stateInitDataService.setInitData(stateInitList,orgId,conflictIdList,confilctMap);
                stateInitDataService.updateConfilctData(orgId,conflictIdList);
                SaveServiceHelper.save(stateInitList.toArray(new DynamicObject[stateInitList.size()]));
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s组织初始化已完成。", "TaxStateInitListPlugin_2", "taxc-tcvat", new Object[0]), OrgUtils.getOrgNameById(orgId.toString())));
            }
            // Refreshing the list shows the saved records, or the unchanged data if the step only
            // asked for confirmation.
            BillList billList = (BillList) this.getControl("billlistap");
            billList.refresh();
        }
    }

}
