// Stand-in for the platform's BasedataFuzzySearchListener: may change the rows a fuzzy search offers.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {

    void handleData(BasedataFuzzySearchEvent evt);
}
