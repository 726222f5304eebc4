// Stand-in for the platform's AbstractFormPlugin: base of form plugins, holding its view and model.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.host.HostFormView;

public abstract class AbstractFormPlugin implements IFormPlugin, IDataModelListener, IDataModelChangeListener,
        ClickListener, ItemClickListener, CellClickListener {

    private IFormView view;
    private IDataModel model;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    @Override
    public String getPluginName() {
        return getClass().getName();
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            view.getControl(key).addClickListener(this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control control = view instanceof HostFormView
                    ? ((HostFormView) view).controlOf(key, Toolbar.class) : view.getControl(key);
            if (control instanceof Toolbar) {
                ((Toolbar) control).addItemClickListener(this);
            }
        }
    }

    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    @Override
    public void createNewData(EventObject e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterLoadData(EventObject e) {
    }

    @Override
    public void afterCopyData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void beforeClick(BeforeClickEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
    }

    @Override
    public void customEvent(CustomEventArgs e) {
    }

    @Override
    public void pageRelease(EventObject e) {
    }
}
