// Stand-in for the platform's TreeEntryGrid: an entry grid whose rows form a tree.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {

    public TreeEntryGrid() {
    }

    public TreeEntryGrid(String key) {
        super(key);
    }
}
