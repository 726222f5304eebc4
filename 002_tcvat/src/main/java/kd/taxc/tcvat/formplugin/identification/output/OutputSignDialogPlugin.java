/*
 * Backs the manual-marking dialog. The product F7 is limited to the tax organization that the list
 * plugin passes as the taxorg custom param. OK sends the chosen product back to the list plugin's
 * closedCallBack and closes the dialog.
 */
package kd.taxc.tcvat.formplugin.identification.output;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 手工标识弹窗
 */
public class OutputSignDialogPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    public static final String JZJT_PRODUCT = "jzjtproduct";
    public static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        //按钮
        this.addClickListeners(new String[]{BTN_OK});
        // Registers this plugin as the F7 listener of the product field so beforeF7Select can add
        // the org filter.
        BasedataEdit jzjtproduct = (BasedataEdit)this.getView().getControl(JZJT_PRODUCT);
        jzjtproduct.addBeforeF7SelectListener((BeforeF7SelectListener)this);
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (JZJT_PRODUCT.equals(event.getProperty().getName())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // A missing taxorg falls back to "0". The value is turned into text and then parsed,
            // so a Long param 100 becomes "100" and then 100L.
            String taxorg = customParams.getOrDefault("taxorg", "0").toString();
            event.getCustomQFilters().add(new QFilter("orgid", "=", Long.valueOf(taxorg)));
        }

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        if (BTN_OK.equals(control.getKey())) {
            // Returns the field value as it is, which is null if no product was chosen; the parent
            // ignores empty return data.
            getView().returnDataToParent(getModel().getValue(JZJT_PRODUCT));
            this.getView().close();
        }
    }
}
