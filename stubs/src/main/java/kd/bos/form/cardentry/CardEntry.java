// Stand-in for the platform's CardEntry: an entry shown as cards; selecting a card fires selectRowsChange.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    public CardEntry() {
    }

    public CardEntry(String key) {
        super(key);
    }

    public void selectCard(int row) {
        getEntryState().setSelectedRows(row < 0 ? new int[0] : new int[]{row});
        getEntryState().setFocusRow(row);
        show("selectedCard", row);
    }
}
