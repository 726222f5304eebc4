// Stand-in for the tax base module's account engine: an engine run directly on the model.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

public interface IAccountEngine<T extends EngineModel> {

    void execute(T model);
}
