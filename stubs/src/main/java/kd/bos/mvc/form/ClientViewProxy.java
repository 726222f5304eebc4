// Stand-in for the platform's ClientViewProxy: records the actions a view sends to its client.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    private final List<String> actions = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        actions.add(key + "." + methodName + Arrays.deepToString(args));
    }

}
