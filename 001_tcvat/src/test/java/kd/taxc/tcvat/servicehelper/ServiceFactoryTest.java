/*
 * Tests the app's microservices as resolved by name, through ServiceFactory and the host dispatch,
 * with only two orgs seeded so each service stops at its first check. call assumes the method
 * returns a JSON string and parses it; services that return a list or map are invoked directly
 * instead.
 */
package kd.taxc.tcvat.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;

/** The app's microservices as another app calls them: by name, through the host's dispatch. */
public class ServiceFactoryTest {

    @BeforeEach
    public void seed() {
        DataStore.clear();
        DataStore.put("bos_org", Map.of("id", 100L, "name", "Org A", "number", "A"));
        DataStore.put("bos_org", Map.of("id", 101L, "name", "Org B", "number", "B"));
    }

    /**
     * A service whose method returns anything but a String fails here with ClassCastException.
     */
    private static JSONObject call(String service, String method, Object... args) {
        return JSON.parseObject((String) DispatchServiceHelper.invokeBizService("taxc", "tcvat", service, method, args));
    }

    @Test
    public void oneInstancePerService() {
        // Repeated lookups return the same object, and an unknown name throws.
        assertSame(ServiceFactory.getService("AccrualService"), ServiceFactory.getService("AccrualService"));
        assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
    }

    @Test
    public void draftAndDeclareStopAtTheirLicenceCheck() {
        JSONObject draft = call("DraftService", "generate", "{\"orgId\":\"100\"}");
        assertFalse(draft.getBooleanValue("success"));
        assertTrue(draft.getString("message").contains("tcdrs"), draft.getString("message"));
        JSONObject declare = call("DeclareService", "generate", "{\"orgId\":\"100\"}");
        assertFalse(declare.getBooleanValue("success"));
        // Lower-casing lets the check accept the word in any casing, such as Licence or LICENSE.
        assertTrue(declare.getString("message").toLowerCase().contains("licen"), declare.getString("message"));
    }

    @Test
    public void accrualListAnswersNothingWithoutTheDraftLicence() {
        // Passing an Object[] hands the three values to invokeBizService as its argument array.
        Object answer = DispatchServiceHelper.invokeBizService("taxc", "tcvat", "AccrualListQueryService", "query",
                new Object[]{Arrays.asList(100L, 101L), Collections.singletonList(1L), new Date()});
        assertEquals(Collections.emptyList(), answer);
    }

    @Test
    public void accrualGenerateAnswersWithItsOwnCheck() {
        JSONObject answer = call("AccrualService", "generate", "{\"orgId\":\"100\",\"accrualDate\":\"2024-03-31\"}");
        assertFalse(answer.getBooleanValue("success"));
        // Without any itp_proviston_plan the answer is this exact message.
        assertEquals("当前组织无可用计提方案。", answer.getString("message"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void provisionBillsOfUnknownDraftsAreNeitherMadeNorFailed() {
        Map<Boolean, Map<Long, String>> answer = (Map<Boolean, Map<Long, String>>) DispatchServiceHelper.invokeBizService(
                "taxc", "tcvat", "GenerateProvisionBillService", "generateProvisionBill", new Object[]{List.of(5001L)});
        // Draft 5001 does not exist, so it appears in neither map.
        assertTrue(answer.get(Boolean.TRUE).isEmpty());
        assertTrue(answer.get(Boolean.FALSE).isEmpty());
    }
}
