// Stand-in for the tax base module's declaration attachment screen: attachments of a declaration (entity
// tctb_declare_attachment: maintable, sbbid, type, appid, name, url) saved from and shown in the page
// (page cache "attachments": JSON list of {name, url}).
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractTaxDeclarePluginNew extends AbstractFormPlugin {

    public static final String ENTITY = "tctb_declare_attachment";

    public abstract String getAttachmentFieldName();

    public abstract String getAttachmentPanelName();

    public abstract String getMainTable();

    private QFilter filter(String mainTable, String sbbid, String type) {
        return new QFilter("maintable", "=", mainTable).and(new QFilter("sbbid", "=", sbbid)).and(new QFilter("type", "=", type));
    }

    protected void saveAttachment(String mainTable, String sbbid, String type, String appId) {
        String json = getPageCache().get("attachments");
        JSONArray items = json == null ? new JSONArray() : JSON.parseArray(json);
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{filter(mainTable, sbbid, type)});
        List<DynamicObject> rows = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("maintable", mainTable);
            row.set("sbbid", sbbid);
            row.set("type", type);
            row.set("appid", appId);
            row.set("name", item.getString("name"));
            row.set("url", item.getString("url"));
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        getView().showSuccessNotification("Saved " + rows.size() + " attachment(s).");
    }

    protected void showAttachment(String mainTable, String sbbid, String operation, String type) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "name,url", new QFilter[]{filter(mainTable, sbbid, type)})) {
            Map<String, Object> item = new HashMap<>();
            item.put("name", row.getString("name"));
            item.put("url", row.getString("url"));
            items.add(item);
        }
        getPageCache().put("attachments", JSON.toJSONString(items));
        getView().setVisible(true, getAttachmentPanelName());
        getView().setEnable(!"read".equals(operation), getAttachmentFieldName());
    }
}
