/*
 * Saves a large list of DynamicObjects in chunks. The constructor copies the list, and getValue
 * splits the copy into chunks of 3000. executor saves one chunk through SaveServiceHelper and
 * returns the saved objects.
 */
package kd.taxc.tcvat.business.service.engine.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;

public class PartitionSaveTask extends Task<List<DynamicObject>> {

    private List<DynamicObject> list;

    public PartitionSaveTask(List<DynamicObject> list) {
        this.list = new ArrayList<>(list);
    }

    public List<List<DynamicObject>> getValue() {
        // 7000 objects give chunks of 3000, 3000 and 1000.
        return Lists.partition(list, 3000);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> ex) {
        DynamicObject[] objects = SaveServiceHelper.save(ex.toArray(new DynamicObject[0]));
        return Arrays.asList(objects);
    }
}
