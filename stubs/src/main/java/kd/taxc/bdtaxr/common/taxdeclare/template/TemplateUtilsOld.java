// Stand-in for the tax base module's template lookup (old API): the enabled template of a type valid for a period.
package kd.taxc.bdtaxr.common.taxdeclare.template;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.refactor.template.TemplateEngine;

public class TemplateUtilsOld {

    public static DynamicObject getTemplateObject(String templateType, Date startDate, Date endDate) {
        return TemplateEngine.findTemplate(templateType, startDate, endDate);
    }

    public static DynamicObject getTemplateObjectByConfig(String templateType, String orgId, Date startDate, Date endDate) {
        return TemplateEngine.findTemplate(templateType, startDate, endDate);
    }
}
