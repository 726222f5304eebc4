package kd.taxc.tcvat.opplugin.prepay.crosstax;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class CrossTaxFormSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These contact fields are added to the loaded properties so that
        // CrossTaxFormSaveValidator can read them during the operation.
        e.getFieldKeys().add("handlerlandline");
        e.getFieldKeys().add("handlerphone");
        e.getFieldKeys().add("linklandline");
        e.getFieldKeys().add("linkphone");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator receives the operation key, and that key decides which of its checks run.
        e.getValidators().add(new CrossTaxFormSaveValidator());
    }

}
