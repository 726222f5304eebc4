/*
 * Subclasses call afterCreateData once their rows are loaded. It writes four keys into the page
 * cache of the grandparent view, overwriting whatever an earlier tab left there, so the tab that
 * loaded last is the one recorded. getEntityName is the hook for tabs whose entry is not
 * entryentity, and markEditCell passes this view to the shared account service.
 */
package kd.taxc.tcvat.formplugin.account;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.tcvat.business.service.account.AbstractAccountService;

/**
 * 底稿明细页签的基类：加载完成后把当前页签登记到底稿主页面（供导出），标记调整过的单元格
 */
public abstract class AbstractAccountingPlugin extends AbstractFormPlugin {

    protected static final String ENTRY_ENTITY = "entryentity";

    /**
     * 数据加载完成后调用：底稿主页面（父页面的父页面）缓存当前页签、导出用的分录与明细插件
     *
     * @param pluginFeildExpandStr 多分录页签的字段后缀标记（如 "1"），单分录为空
     */
    protected void afterCreateData(String pluginFeildExpandStr) {
        IFormView view = this.getView();
        // A view without two levels of parents, for example one opened on its own, makes the
        // method return quietly without recording anything.
        if (view.getParentView() == null || view.getParentView().getParentView() == null) {
            return;
        }
        IPageCache parentPageCache = view.getParentView().getParentView().getPageCache();
        if (parentPageCache == null) {
            return;
        }
        parentPageCache.put("draftPageId", view.getPageId());
        parentPageCache.put("entryEntityName", getEntityName());
        parentPageCache.put("pluginFeildExpandStr", pluginFeildExpandStr);
        // The export class name is looked up from this form's entity id, not from the parent's.
        parentPageCache.put("draftDataDtoPluginName", DraftExportConstant.getClassName(view.getEntityId()));
    }

    /**
     * 底稿明细的分录标识
     */
    protected String getEntityName() {
        return ENTRY_ENTITY;
    }

    /**
     * 该行有调整记录的单元格标色
     */
    protected void markEditCell(IDataModel model, int rowIndex, String entry) {
        AbstractAccountService.markEditCell(model, this.getView(), rowIndex, entry);
    }
}
