// Stand-in for the tax base module's one-key generation engine: clears then rebuilds its part of the draft.
package kd.taxc.bdtaxr.common.onekeygenerate;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface IEngine<T extends EngineModel> {

    void deleteData(T model);

    void runEngine(T model);
}
