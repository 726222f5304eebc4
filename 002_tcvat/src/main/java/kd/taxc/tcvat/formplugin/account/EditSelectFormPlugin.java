/*
 * Drives a tabbed selection dialog, tab control tabap, that loads a pop-up page for the chosen tab
 * when the form is created and on every tab switch. showPage picks a plugin key from the
 * taxpayertype custom parameter and passes it to AccountSelectFormService.showPopPage with the
 * view and page cache. The page key is record when the record tab is selected; otherwise it is the
 * caller's fieldName. For four wait-deduction draft types, fieldName is replaced by waitdeduction.
 */
package kd.taxc.tcvat.formplugin.account;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tcvat.business.service.account.AccountSelectFormService;
import kd.taxc.tcvat.common.constant.DraftConstant;

public class EditSelectFormPlugin extends AbstractFormPlugin implements TabSelectListener {

    private static final String TABAP = "tabap";

    /**
     * Taxpayer types sent to the Hz_ variant of the pop-up page.
     */
    private static final Set<String> HZ_TAXPAYER_TYPE = Sets.newHashSet("zzsybnsr_yz_zjg", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // This plugin listens to its own tab control, so tabSelected calls showPage on each
        // switch.
        this.addTabSelectListener(this, TABAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Tab tab = getControl(TABAP);
        // If the tab control is absent, no page is loaded at creation.
        if (null != tab) {
            showPage(tab.getCurrentTab());
        }
    }


    /**
     * 页签数据获取
     *
     * @param currentTab 当前页签
     */
    private void showPage(String currentTab) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String fieldName = (String) customParams.get("fieldName");
        // 待抵扣类底稿[点击查看]统一按待抵扣字段展示
        if ("tcvat_wait_deduct_summary".equals(customParams.get("updateDraft"))
                ||"tcvat_hz_wait_deduct_sum".equals(customParams.get("updateDraft"))
                ||"tcvat_waitdeduct_sum_sjjt".equals(customParams.get("updateDraft"))
                ||DraftConstant.YBHZ_HZ_WAIT_DEDUCT_SUM_SJJT.equals(customParams.get("updateDraft"))){
            fieldName = "waitdeduction";
        }

        Object taxpayerType = customParams.get("taxpayertype");
        // taxpayertype is read as an Object; a null or unmatched value fails this check and falls
        // through to the later branches.
        if (HZ_TAXPAYER_TYPE.contains(taxpayerType)) {
            // Only the record tab key is passed on as is; for any other tab the caller's
            // fieldName, for example waitdeduction, is passed, so all such tabs load the same
            // field.
            AccountSelectFormService.showPopPage("Hz_EditSelectFormPlugin", this.getView(), this.getPageCache(), "record".equals(currentTab) ? currentTab : fieldName);
        } else if ("zzsyjskb".equals(taxpayerType)) {
            AccountSelectFormService.showPopPage("Yjskb_EditSelectFormPlugin", this.getView(), this.getPageCache(), "record".equals(currentTab) ? currentTab : fieldName);
        } else if ("zzsxgmnsr".equals(taxpayerType)) {
            AccountSelectFormService.showPopPage("Small_EditSelectFormPlugin", this.getView(), this.getPageCache(), "record".equals(currentTab) ? currentTab : fieldName);

        } else {
            // Any taxpayer type not listed above, including a missing one, uses the default plugin
            // key.
            AccountSelectFormService.showPopPage("EditSelectFormPlugin", this.getView(), this.getPageCache(), "record".equals(currentTab) ? currentTab : fieldName);
        }
    }


    /**
     * 为指定页签注册TabSelectEvent的事件监听器
     *
     * @param form    事件监听器
     * @param tabName 页签的key
     */
    public void addTabSelectListener(TabSelectListener form, String... tabName) {
        // Tab keys that do not resolve to a control are skipped without error.
        for (int i = 0; i < tabName.length; i++) {
            Tab tab = this.getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }
    }

    /**
     * 页签选中时触发
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        showPage(evt.getTabKey());
    }
}
