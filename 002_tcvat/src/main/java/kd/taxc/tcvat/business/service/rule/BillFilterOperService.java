/*
 * Prefixes the captions of filter columns taken from the items entry with a localized label, so
 * they can be told apart from header fields of the same name. Other columns, and columns without a
 * caption, are left as they are.
 */
package kd.taxc.tcvat.business.service.rule;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据过滤条件设置
 */
public class BillFilterOperService {

    private static final String ENTRY_PREFIX = "items.";

    private BillFilterOperService() {
    }

    /**
     * 发票明细分录上的字段在过滤列中加“明细.”前缀，与表头同名字段区分
     */
    @SuppressWarnings("unchecked")
    public static void renameFieldCaption(List<Map<String, Object>> filterColumns) {
        if (filterColumns == null) {
            return;
        }
        String prefix = ResManager.loadKDString("明细.", "BillFilterOperService_0", "taxc-tcvat", new Object[0]);
        for (Map<String, Object> column : filterColumns) {
            Object fieldName = column.get("fieldName");
            // A column is touched only when its fieldName starts with items.; header fields and
            // columns without a fieldName keep their caption.
            if (fieldName == null || !String.valueOf(fieldName).startsWith(ENTRY_PREFIX)) {
                continue;
            }
            Object caption = column.get("caption");
            if (caption instanceof Map) {
                Map<String, Object> localeCaption = (Map<String, Object>) caption;
                // A per-language caption map gets the prefix in every language. The startsWith
                // check means running the method twice never adds a second prefix, and null texts
                // stay null.
                localeCaption.replaceAll((lang, text) -> text == null || String.valueOf(text).startsWith(prefix) ? text : prefix + text);
            } else if (caption != null && !String.valueOf(caption).startsWith(prefix)) {
                column.put("caption", prefix + caption);
            }
        }
    }
}
