// Stand-in for the tax base module's declaration wizard steps: the view's page cache keeps the step count, current
// step and status that the steps bar shows.
package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.form.IFormView;

public class DeclareStepsUtils {

    public static void resetSteps(int totalSteps, String currentStep, String status, IFormView view) {
        view.getPageCache().put("totalsteps", String.valueOf(totalSteps));
        view.getPageCache().put("currentstep", currentStep);
        view.getPageCache().put("status", status);
    }

    public static void resetParentSteps(int totalSteps, String currentStep, String status, IFormView view) {
        IFormView parent = view.getParentView();
        if (parent != null) {
            resetSteps(totalSteps, currentStep, status, parent);
        }
    }
}
