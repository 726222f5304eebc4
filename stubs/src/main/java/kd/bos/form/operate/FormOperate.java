// Stand-in for the platform's FormOperate: an operation run from a form or list, with the list rows it works on.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate {

    private String entityId;
    private LocaleString operateName;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
