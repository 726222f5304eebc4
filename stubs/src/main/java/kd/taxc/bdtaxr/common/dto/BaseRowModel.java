// Stand-in for the tax base module's base of exported rows (a data class whose fields carry @ExcelProperty).
package kd.taxc.bdtaxr.common.dto;

public class BaseRowModel {
}
