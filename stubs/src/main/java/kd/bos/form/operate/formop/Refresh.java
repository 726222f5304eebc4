// Stand-in for the platform's Refresh operation: reloads a form or list.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Refresh extends FormOperate {
}
