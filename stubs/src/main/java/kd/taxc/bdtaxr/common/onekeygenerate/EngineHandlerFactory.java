// Stand-in for the tax base module's handler factory: the handler class the app registry names under
// handler.<taxpayertype>.
package kd.taxc.bdtaxr.common.onekeygenerate;

import kd.bos.exception.KDBizException;
import kd.bos.host.AppRegistry;

public class EngineHandlerFactory {

    public static EngineHandler createHandler(String taxpayertype) {
        String className = AppRegistry.get("handler." + taxpayertype);
        if (className == null) {
            throw new KDBizException("No engine handler for taxpayer type " + taxpayertype);
        }
        return (EngineHandler) AppRegistry.newInstance(className);
    }
}
