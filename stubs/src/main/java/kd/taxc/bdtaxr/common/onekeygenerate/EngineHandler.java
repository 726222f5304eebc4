// Stand-in for the tax base module's one-key generation handler of a taxpayer type.
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.Date;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface EngineHandler {

    List<IEngine> getEngineList();

    void validate(EngineModel engineModel) throws KDBizException;

    void execute(EngineModel engineModel);

    void handleException(KDBizException exception, IFormView view, IFormPlugin plugin);

    EngineModel getEngineModel(String templatetype, String declareType, String orgId, Date startdate, Date enddate,
                               String skssqq, String skssqz);
}
