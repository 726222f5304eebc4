/*
 * Sign dialog plugin that fills its model from the opener's custom parameters and keeps the
 * current sign amount in step with the chosen rule. afterCreateNewData copies the parameters into
 * fields, moves rowSize and valueMap into the page cache instead, and applies the rule once.
 * propertyChanged reapplies the rule when the rule or rate changes. btnok hands the page cache,
 * model and view to InvoiceSignService with the sign action.
 */
package kd.taxc.tcvat.formplugin.identification.abstraction;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tcvat.business.service.identification.InvoiceSignService;

/**
 * 进项增值税发票签收(子页面)
 *
 */
public class AbstractInvoiceSign extends AbstractFormPlugin {
    private static final String SIGN_THREE_KEY = "sign3";
    private static final String SIGN_RATE_KEY = "signrate";
    private static final String BTN_OK = "btnok";
    private static final String CURRENT_AMOUNT = "currentsigntaxamount";
    private static final String SIGN_RULE_RADIO_GROUP_KEY = "ruleradio";
    private static final String RULE_1 = "1";
    private static final String RULE_2 = "2";
    private static final String RULE_3 = "3";


    /**可签收余额*/
    private static final String AVALIABLE_AMOUNT = "avaliabletaxamount";
    private static final String CACHE_KEY  = "input_sign";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if (BTN_OK.equals(source.getKey())) {
            InvoiceSignService.submitClick(getPageCache(), getModel(), getView(), "sign");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        for (Map.Entry<String, Object> entry : customParams.entrySet()) {
            String key = entry.getKey();
            // rowSize/valueMap 放入页面缓存，不写入模型
            if ("rowSize".equals(key) || "valueMap".equals(key)) {
                    continue;
            }
            Object value = entry.getValue();
            // Each remaining parameter key is used directly as a model field name.
            this.getModel().setValue(key, value);
        }

        getView().setEnable(Boolean.FALSE, CURRENT_AMOUNT);

        IFormView view = getView();
        IDataModel model = getModel();
        String radioKey = (String) model.getValue(SIGN_RULE_RADIO_GROUP_KEY);
        BigDecimal percent = (BigDecimal) model.getValue(SIGN_RATE_KEY);
        // This call must come before the removals below, because initForRadio reads rowSize from
        // the same custom parameters.
        initForRadio(model, view, radioKey, percent);


        // If rowSize is absent, String.valueOf stores the text "null" here.
        this.getPageCache().put("input_signrowSize", String.valueOf( customParams.get("rowSize")));
        this.getPageCache().put("input_signvalueMap",(String) customParams.get("valueMap"));

        customParams.remove("rowSize");
        customParams.remove("valueMap");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IFormView view = getView();
        IDataModel model = getModel();
        // Only rule and rate changes are watched, so the writes initForRadio makes to
        // currentsigntaxamount do not call back into it.
        if (SIGN_RULE_RADIO_GROUP_KEY.equals(name) || SIGN_RATE_KEY.equals(name)) {
            String radiogroupfield = (String) model.getValue(SIGN_RULE_RADIO_GROUP_KEY);
            BigDecimal percent = (BigDecimal) model.getValue(SIGN_RATE_KEY);
            initForRadio(model, view, radiogroupfield, percent);
        }
    }


    private void initForRadio(IDataModel model, IFormView view, String radioKey, BigDecimal percent) {
        BigDecimal param = (BigDecimal) model.getValue(AVALIABLE_AMOUNT);
        // A missing rowSize counts as one row; with more than one row the sign3 control is
        // disabled.
        Integer count = (Integer) this.getView().getFormShowParameter().getCustomParams().get("rowSize");
        if (null == count) {
            count = 1;
        }
        if (count > 1) {
            view.setEnable(Boolean.FALSE, SIGN_THREE_KEY);
        }

        // Rule 1 signs the whole available balance and locks both inputs.
        if (RULE_1.equals(radioKey)) {
            model.setValue(CURRENT_AMOUNT, param);
            view.setEnable(Boolean.FALSE, CURRENT_AMOUNT);
            view.setEnable(Boolean.FALSE, SIGN_RATE_KEY);
        } else if (RULE_2.equals(radioKey)) {
            // val = 进项发票可抵扣抵（控制增值税）* 抵扣比例
            BigDecimal val = percent.multiply(param).divide(new BigDecimal("100"));
            // For example, a rate of 60 on an available 1000 gives 600; dividing by 100 always
            // terminates, so the unscaled divide cannot throw.
            model.setValue(CURRENT_AMOUNT, val);
            view.setEnable(Boolean.FALSE, CURRENT_AMOUNT);
            view.setEnable(Boolean.TRUE, SIGN_RATE_KEY);
        } else if (RULE_3.equals(radioKey)) {
            // Rule 3 clears both values and opens the amount for manual entry with the rate
            // locked.
            model.setValue(CURRENT_AMOUNT, "");
            model.setValue(SIGN_RATE_KEY, "");
            view.setEnable(Boolean.TRUE, CURRENT_AMOUNT);
            view.setEnable(Boolean.FALSE, SIGN_RATE_KEY);
        }
    }
 }
