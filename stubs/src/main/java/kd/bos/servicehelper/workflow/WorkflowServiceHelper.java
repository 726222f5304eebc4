// Stand-in for the platform's workflow service: no workflow engine is deployed here, so a bill never has a process to show.
package kd.bos.servicehelper.workflow;

import kd.bos.exception.KDBizException;
import kd.bos.form.OpenStyle;

public class WorkflowServiceHelper {

    public static void viewFlowchart(String pageId, Object businessKey, OpenStyle openStyle) {
        throw new KDBizException(String.format("bill %s has no workflow process instance", businessKey));
    }
}
