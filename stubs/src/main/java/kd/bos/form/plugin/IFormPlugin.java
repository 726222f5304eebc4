// Stand-in for the platform's IFormPlugin: the events a form calls on its plugins.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin {

    void setView(IFormView view);

    void setModel(IDataModel model);

    String getPluginName();

    void initialize();

    void registerListener(EventObject e);

    void preOpenForm(PreOpenFormEventArgs e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void beforeDoOperation(BeforeDoOperationEventArgs args);

    void afterDoOperation(AfterDoOperationEventArgs args);

    void confirmCallBack(MessageBoxClosedEvent e);

    void closedCallBack(ClosedCallBackEvent e);

    void beforeClosed(BeforeClosedEvent e);

    void clientCallBack(ClientCallBackEvent e);

    void customEvent(CustomEventArgs e);

    void pageRelease(EventObject e);

}
