// Stand-in for the tax base module's multi-dimension declaration template lookup: the enabled template of the type
// (and model, when the template names one) valid for the period.
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.refactor.template.TemplateEngine;

public class MultiDiTemplateHelper {

    public static DynamicObject getTemplateByConfig(String modelId, String templateType, String orgId, Date startDate,
                                                    Date endDate) {
        DynamicObject template = TemplateEngine.findTemplate(templateType, startDate, endDate);
        if (template != null && modelId != null && template.getDataEntityType().getProperties().containsKey("modelid")
                && template.getString("modelid") != null && !modelId.equals(template.getString("modelid"))) {
            return null;
        }
        return template;
    }
}
