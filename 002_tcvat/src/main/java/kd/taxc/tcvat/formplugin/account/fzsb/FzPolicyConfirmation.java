/*
 * Deprecated, empty form plugin that adds nothing to AbstractFormPlugin.
 */
package kd.taxc.tcvat.formplugin.account.fzsb;

import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class FzPolicyConfirmation extends AbstractFormPlugin {
}
