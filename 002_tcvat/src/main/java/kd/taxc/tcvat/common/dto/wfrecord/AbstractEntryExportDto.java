/*
 * Empty common parent through which the entry, invoice and voucher export rows inherit
 * BaseRowModel and Serializable.
 */
package kd.taxc.tcvat.common.dto.wfrecord;

import java.io.Serializable;

import kd.taxc.bdtaxr.common.dto.BaseRowModel;

public class AbstractEntryExportDto extends BaseRowModel implements Serializable {
}
