/*
 * List plugin that stops a share-plan picker from returning plans that already contain any of the
 * rules being assigned. On close it reads the rule ids passed in as the custom parameter
 * ruleidarray and the rows the list is about to return to its parent. It loads those plans and
 * collects one message line per plan rule entry whose rule id is in that list. If any line was
 * collected, it shows them and cancels the close.
 */
package kd.taxc.tcvat.formplugin.rule.shareplan;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 分享方案list插件
 */
public class SharePlanListPlugin extends AbstractListPlugin {

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		List<Long> ruleidList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("ruleidarray");
		ListView source = (ListView)e.getSource();
		// 通过反射读取列表待返回父页面的选中行
        Field field = ReflectionUtils.findField(source.getClass(), "returnToParentData");
        AccessibleObject.setAccessible(new AccessibleObject[]{field}, true);
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) ReflectionUtils.getField(field, source);
        // With no rows to return, the close goes ahead unchecked.
        if(!CollectionUtils.isEmpty(listSelectedRows)) {
        	StringBuilder errorMeg = new StringBuilder();
        	@SuppressWarnings("unchecked")
			List<Long> sharePlanIdList = listSelectedRows.stream().map(lsr -> Long.parseLong(lsr.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        	// Plans are loaded with the entity type of the list's own bill form, so the same check
        	// serves whichever share-plan form the list shows.
        	DynamicObject[] sbxShareplans = BusinessDataServiceHelper.load(sharePlanIdList.toArray(),EntityMetadataCache.getDataEntityType(((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId()));
        	for (DynamicObject sbxShareplan : sbxShareplans) {
        		DynamicObjectCollection ruleentity = sbxShareplan.getDynamicObjectCollection("ruleentity");
        		for (DynamicObject rule : ruleentity) {
        			// Entries with no rule are skipped; for example, with ruleidarray [5, 8] and a
        			// plan holding rules 5 and 9, only rule 5 adds a line.
        			if(rule.getDynamicObject("rule") != null && ruleidList.contains(rule.getDynamicObject("rule").getLong("id")) ) {
        				errorMeg.append(String.format(ResManager.loadKDString("操作失败，规则名称为 %1$s 的规则, 已存在 %2$s 共享方案中。", "SbxSharePlanListPlugin_0", "taxc-tcvat", new Object[0]), rule.getDynamicObject("rule").getString("name"),sbxShareplan.getString("name"))).append('\n');
        			}
				}
			}
        	if(StringUtil.isNotBlank(errorMeg)) {
        		getView().showMessage(ResManager.loadKDString("指定共享方案失败", "SharePlanListPlugin_1", "taxc-tcvat", new Object[0]), errorMeg.toString(), MessageTypes.Default);
        		// Cancelling keeps the list open, so the selection is not handed back to the
        		// parent.
        		e.setCancel(true);
        		return;
        	}
		}
	}
}
