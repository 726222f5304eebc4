// Stand-in for the platform's DeleteEntry operation: deletes the selected rows of an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
}
