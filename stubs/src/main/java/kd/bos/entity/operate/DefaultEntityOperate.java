// Stand-in for the platform's entity operation base: an operation of a bill or base-data entity.
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {

    /** Creates the operation the host runs for a key: "save" is a Save, any other key a Donothing. */
    public static DefaultEntityOperate create(String operateKey, String entityId, String operateName) {
        DefaultEntityOperate operate = "save".equals(operateKey) ? new Save() : new Donothing();
        operate.setOperateKey(operateKey);
        operate.setEntityId(entityId);
        operate.setOperateName(new LocaleString(operateName == null ? operateKey : operateName));
        return operate;
    }
}
