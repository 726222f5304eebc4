// Stand-in for the platform's ShowFormHelper: builds the show parameter of an F7 list of a base-data form.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
