// Stand-in for the platform's CreateListColumnsListener: may change the columns of a list before it shows.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {

    void createListColumns(BeforeCreateListColumnsArgs args);
}
