// Stand-in for the platform's CreateListDataProviderListener: may give a list its own data provider.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {

    void createListDataProvider(BeforeCreateListDataProviderArgs args);
}
