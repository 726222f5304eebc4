// Stand-in for the tax base module's draft wizard steps: same page-cache keys as the declaration steps.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;

public class DraftStepsUtils {

    public static void resetSteps(int totalSteps, String currentStep, String status, IFormView view) {
        DeclareStepsUtils.resetSteps(totalSteps, currentStep, status, view);
    }
}
