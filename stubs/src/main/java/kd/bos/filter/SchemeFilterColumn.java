// Stand-in for the platform's SchemeFilterColumn: a field of a saved filter scheme.
package kd.bos.filter;

public class SchemeFilterColumn extends CommonFilterColumn {

    public SchemeFilterColumn() {
    }

    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }
}
