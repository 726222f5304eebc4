/*
 * Shared setup for the invoice identification tests. reset clears both in-memory stores, sets the
 * request context to user "1" and org 100, and seeds org 100 plus two system invoice types: number
 * "4" (id 4001) and number "15" (id 1501). The other helpers build maps from alternating key/value
 * arguments, build entity references and list show parameters, and read back recorded messages and
 * stored rows.
 */
package kd.taxc.tcvat.identification;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.list.ListShowParameter;

/** Seed records and small helpers shared by the invoice marking tests. */
final class IdentificationFixture {

    private IdentificationFixture() {
    }

    static void reset() {
        DataStore.clear();
        FormHost.clear();
        // Code that reads the current user or org sees org 100, which matches the seeded org.
        RequestContext context = RequestContext.getOrCreate();
        context.setUserId("1");
        context.setOrgId(100L);
        DataStore.put("bos_org", map("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("bd_invoicetype", map("id", 4001L, "name", "VAT special", "number", "4", "issystem", "1"));
        DataStore.put("bd_invoicetype", map("id", 1501L, "name", "Toll", "number", "15", "issystem", "1"));
    }

    /**
     * Arguments alternate key then value, and every key must be a String. An odd count throws on
     * the last key. Unlike Map.of, it accepts any number of pairs and keeps insertion order.
     */
    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Same "_entity" plus id shape the stores use to link one record to another.
     */
    static Map<String, Object> ref(String entity, long id) {
        return map("_entity", entity, "id", id);
    }

    static ListShowParameter list(String billFormId, String formId, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId(formId);
        // Parameters alternate name then value, the same pairing as map.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return parameter;
    }

    /**
     * Substring match against every message FormHost recorded since the last reset.
     */
    static boolean shown(String text) {
        return FormHost.events().stream().anyMatch(e -> e.contains(text));
    }

    static List<DynamicObject> all(String entity) {
        return DataStore.all(entity);
    }
}
