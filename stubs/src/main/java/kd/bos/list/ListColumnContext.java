// Stand-in for the platform's ListColumnContext: the fields a list column reads.
package kd.bos.list;

import java.util.List;

public class ListColumnContext {

    private final List<String> fields;
    private final boolean entryField;

    public ListColumnContext(List<String> fields, boolean entryField) {
        this.fields = fields;
        this.entryField = entryField;
    }

    public List<String> getFields() {
        return fields;
    }
}
