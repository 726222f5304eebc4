// Stand-in for the platform's OrmLocaleValue: the multi-language value of a text field of a record.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
