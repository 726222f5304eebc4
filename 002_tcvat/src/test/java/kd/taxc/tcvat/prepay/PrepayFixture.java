/*
 * Seeds the in-memory DataStore with the records prepay tests need and builds the nested maps
 * those records use. seed() empties DataStore and FormHost before putting anything, so each test
 * starts from the same state. ref() and project() build reference and project maps. shown() checks
 * the messages FormHost has recorded.
 */
package kd.taxc.tcvat.prepay;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;

/** Records the prepay jobs share: accounting org 100 served by tax org 200, which holds an enabled VAT card. */
final class PrepayFixture {

    private PrepayFixture() {
    }

    /**
     * Order matters: both stores are cleared first and the request context's org id is set to 100,
     * so a call wipes whatever an earlier test left.
     */
    static void seed() {
        DataStore.clear();
        FormHost.clear();
        RequestContext.get().setOrgId(100L);
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A", "status", "1"));
        DataStore.put("bos_org", Map.of("id", 200L, "name", "Tax Org A", "number", "TA", "status", "1"));
        DataStore.put("bastax_taxorg", Map.of("id", 200L, "org", ref(200L), "status", "1"));
        // Links tax org 200 to accounting org 100 as the default pair, which is how a project on
        // org 100 finds tax org 200 in the tests.
        DataStore.put("tctb_org_relation", Map.of("id", 1L, "taxorg", ref(200L), "accountorg", ref(100L), "isdefault", true));
        DataStore.put("bd_taxtype", Map.of("id", 1L, "number", "zzs"));
        DataStore.put("tctb_tax_main", Map.of("id", 1L, "orgid", ref(200L), "enable", "1", "status", "C",
                "categoryentryentity", List.of(Map.of("taxtype", Map.of("_entity", "bd_taxtype", "id", 1L), "enable", "1"))));
    }

    static Map<String, Object> ref(long orgId) {
        return Map.of("_entity", "bos_org", "id", orgId);
    }

    static Map<String, Object> project(long id, String number, String prepaytype, String levytype) {
        // A mutable HashMap, unlike Map.of, so a caller can add or replace fields; masterid
        // repeats the id and name repeats the number.
        Map<String, Object> project = new HashMap<>();
        project.put("id", id);
        project.put("masterid", id);
        project.put("number", number);
        project.put("name", number);
        project.put("org", ref(100L));
        project.put("taxorg", ref(200L));
        project.put("projectstatus", "going");
        project.put("prepaytype", prepaytype);
        project.put("levytype", levytype);
        project.put("status", "C");
        project.put("enable", "1");
        return project;
    }

    static boolean shown(String text) {
        // Substring match: true if any recorded event contains the text anywhere in it.
        return FormHost.events().stream().anyMatch(e -> e.contains(text));
    }
}
