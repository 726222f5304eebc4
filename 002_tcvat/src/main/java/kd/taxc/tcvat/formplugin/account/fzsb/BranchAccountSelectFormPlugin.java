/*
 * Deprecated form plugin registered as a tab-select listener. Its tabSelected handler is empty, so
 * switching tabs runs no code here.
 */
package kd.taxc.tcvat.formplugin.account.fzsb;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 分支机构申报台账选择
 */
@Deprecated
public class BranchAccountSelectFormPlugin extends AbstractFormPlugin implements TabSelectListener
{
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }
}
