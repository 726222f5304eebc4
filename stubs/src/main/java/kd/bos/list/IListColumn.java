// Stand-in for the platform's IListColumn: a column of a list.
package kd.bos.list;

public interface IListColumn {

    String getKey();

    String getListFieldKey();
}
