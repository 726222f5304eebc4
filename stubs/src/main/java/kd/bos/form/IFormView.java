// Stand-in for the platform's IFormView: what a person sees of a form and the actions on it.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    String getPageId();

    String getEntityId();

    String getFormId();

    <T extends FormShowParameter> T getFormShowParameter();

    IDataModel getModel();

    IFormView getParentView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> serviceClass);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setStatus(kd.bos.bill.OperationStatus status);

    void updateView();

    void updateView(String key);

    void refresh();

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showErrorNotification(String msg);

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer duration);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer duration);

    void showLoading(kd.bos.dataentity.entity.LocaleString msg, int duration);

    void showFieldTip(FieldTip fieldTip);

    void showOperationResult(OperationResult result);

    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener callBack);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener callBack, java.util.Map<Integer, String> btnNames);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener callBack);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener callBack, java.util.Map<Integer, String> btnNames);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener callBack, java.util.Map<Integer, String> btnNames, String customValue);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operationKey);

    OperationResult invokeOperation(String operationKey, OperateOption option);

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    void addClientCallBack(String name);

    void addClientCallBack(String name, int milliseconds);

    void close();
}
