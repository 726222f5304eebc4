/*
 * Deprecated form plugin with no members of its own, inheriting all behaviour from
 * AbstractFormPlugin.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class HzPolicyConfirmation extends AbstractFormPlugin {
}
