/*
 * Keeps the options of the taxrebatesjudge drop-down in step with the taxrefundenterprise field.
 * The options are rebuilt from that field's current value when a new record is created and
 * whenever the field changes. Value A offers options 1, 2 and 3, and value B offers 1, 3 and 4.
 * Any other value, including null, leaves the existing options as they were.
 */
package kd.taxc.tcvat.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataInitFormPlugin  extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        chage();
    }

    /**
     * Changes to other properties are ignored, so the options are rebuilt only for the one field
     * they depend on.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        if(e.getProperty().getName().equals("taxrefundenterprise")){
            chage();
        }
    }

    /**
     * Reads the field from the view's model and replaces the whole item list of the
     * taxrebatesjudge control, so options from the previous value do not linger. Captions are
     * loaded as localized strings by resource key.
     */
    private void  chage(){
        String taxrefundenterprise=(String) this.getView().getModel().getValue("taxrefundenterprise");
        // Type A includes option 2, whose caption cites the six-month incremental credit
        // condition, and does not offer option 4.
        if("A".equals(taxrefundenterprise)){
            List<ComboItem> nodecombo = new ArrayList<ComboItem>();
            ComboItem item=new ComboItem();
            item.setValue("1");
            item.setCaption(new LocaleString(ResManager.loadKDString("符合退税条件","DataInitFormPlugin_0",
                    "taxc-tcvat", new Object[0])));
            ComboItem item2=new ComboItem();
            item2.setValue("2");
            item2.setCaption(new LocaleString(ResManager.loadKDString("不符合退税条件。不满足：连续六个月增量留抵税额均大于零，且第六个月增量留抵税额不低于50万元","DataInitFormPlugin_1",
                    "taxc-tcvat", new Object[0])));
            ComboItem item3=new ComboItem();
            item3.setValue("3");
            item3.setCaption(new LocaleString(ResManager.loadKDString("不符合退税条件，纳税信用等级不是A级或B级","DataInitFormPlugin_2",
                    "taxc-tcvat", new Object[0])));
            nodecombo.add(item);
            nodecombo.add(item2);
            nodecombo.add(item3);
            ComboEdit comboEdit=(ComboEdit)  this.getView().getControl("taxrebatesjudge");
            comboEdit.setComboItems(nodecombo);
        }
        // Type B drops option 2 and adds option 4, whose caption cites only a positive incremental
        // credit. Values 1 and 3 keep the same keys and captions as under A, so a selected 1 or 3
        // still matches an item after switching.
        if("B".equals(taxrefundenterprise)){
            List<ComboItem> nodecombo = new ArrayList<ComboItem>();
            ComboItem item=new ComboItem();
            item.setValue("1");
            item.setCaption(new LocaleString(ResManager.loadKDString("符合退税条件","DataInitFormPlugin_0",
                    "taxc-tcvat", new Object[0])));
            ComboItem item3=new ComboItem();
            item3.setValue("3");
            item3.setCaption(new LocaleString(ResManager.loadKDString("不符合退税条件，纳税信用等级不是A级或B级","DataInitFormPlugin_2",
                    "taxc-tcvat", new Object[0])));
            ComboItem item4=new ComboItem();
            item4.setValue("4");
            item4.setCaption(new LocaleString(ResManager.loadKDString("不符合退税条件，不满足：增量留抵税额大于零","DataInitFormPlugin_3",
                    "taxc-tcvat", new Object[0])));
            nodecombo.add(item);
            nodecombo.add(item3);
            nodecombo.add(item4);
            ComboEdit comboEdit=(ComboEdit)  this.getView().getControl("taxrebatesjudge");
            comboEdit.setComboItems(nodecombo);
        }
    }

}
