// Stand-in for the tax base module's provision helper: the source draft type of a provision bill from the draft's
// template type (the accrual suffix "_sjjt" dropped).
package kd.taxc.bdtaxr.common.helper;

public class ProvisionOpHelper {

    public static String getTemplateType(String templateType) {
        if (templateType == null) {
            return null;
        }
        return templateType.endsWith("_sjjt") ? templateType.substring(0, templateType.length() - 5) : templateType;
    }
}
