// Stand-in for the platform's IFormController: takes data posted by the client and rebinds the view's listeners.
package kd.bos.mvc.form;

import java.util.List;
import java.util.Map;

public interface IFormController {

    void postData(List<Map<String, Object>> postData);

    void registerListener();
}
