/*
 * Groups a write-off type id, a start and an end date, and five DynamicObjectCollection fields
 * named entry through entry4 on a BaseDto typed with Long and Date. Unlike the export rows, the
 * dates stay as Date objects and no field carries a format.
 */
package kd.taxc.tcvat.common.dto.wfrecord;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tcvat.common.dto.base.BaseDto;

public class AccInvCompareResultDto extends BaseDto<Long, Date> {

    private Long writeoffTypeId;
    private Date wfStartDate;
    private Date wfEndDate;
    private DynamicObjectCollection entry;
    private DynamicObjectCollection entry1;
    private DynamicObjectCollection entry2;
    private DynamicObjectCollection entry3;
    private DynamicObjectCollection entry4;

    public Long getWriteoffTypeId() {
        return writeoffTypeId;
    }

    public void setWriteoffTypeId(Long writeoffTypeId) {
        this.writeoffTypeId = writeoffTypeId;
    }

    public Date getWfStartDate() {
        return wfStartDate;
    }

    /**
     * Date objects are mutable and are stored here by reference. Nothing in this class compares
     * the start date with the end date.
     */
    public void setWfStartDate(Date wfStartDate) {
        this.wfStartDate = wfStartDate;
    }

    public Date getWfEndDate() {
        return wfEndDate;
    }

    public void setWfEndDate(Date wfEndDate) {
        this.wfEndDate = wfEndDate;
    }

    public DynamicObjectCollection getEntry() {
        return entry;
    }

    /**
     * Setters keep the caller's collection reference without copying it, so later changes to that
     * collection show through the getter. The same holds for entry1 to entry4, and none of these
     * setters rejects null.
     */
    public void setEntry(DynamicObjectCollection entry) {
        this.entry = entry;
    }

    public DynamicObjectCollection getEntry1() {
        return entry1;
    }

    public void setEntry1(DynamicObjectCollection entry1) {
        this.entry1 = entry1;
    }

    public DynamicObjectCollection getEntry2() {
        return entry2;
    }

    public void setEntry2(DynamicObjectCollection entry2) {
        this.entry2 = entry2;
    }

    public DynamicObjectCollection getEntry3() {
        return entry3;
    }

    public void setEntry3(DynamicObjectCollection entry3) {
        this.entry3 = entry3;
    }

    public DynamicObjectCollection getEntry4() {
        return entry4;
    }

    public void setEntry4(DynamicObjectCollection entry4) {
        this.entry4 = entry4;
    }
}
