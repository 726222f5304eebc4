// Stand-in for the platform's operation interaction context: parameters an operation hands back to the client.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

public class InteractionContext {

    private final Map<String, Object> custShowParameter = new HashMap<>();

    public Map<String, Object> getCustShowParameter() {
        return custShowParameter;
    }
}
