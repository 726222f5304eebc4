// Stand-in for the tax base module's declaration wizard (prepayment declarations): the step base with a status
// service that tells the step status of the declaration.
package kd.taxc.bdtaxr.common.taxdeclare;

public abstract class AbstractDeclarePlugin extends AbstractStepsFormPlugin {

    private PrepayStatusService statusService;

    public PrepayStatusService getStatusService() {
        return statusService;
    }

    public void setStatusService(PrepayStatusService statusService) {
        this.statusService = statusService;
    }
}
