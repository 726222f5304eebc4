// Stand-in for the platform's BeforeImportDataEventArgs: a row about to be imported.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs extends ImportDataEventArgs {

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        super(sourceData);
    }
}
