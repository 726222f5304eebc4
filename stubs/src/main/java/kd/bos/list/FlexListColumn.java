// Stand-in for the platform's FlexListColumn: a column of a flex (auxiliary) field.
package kd.bos.list;

public class FlexListColumn extends ListColumn {
}
