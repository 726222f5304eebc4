// Stand-in for the tax base module's partitioned save task: saves records through the store in chunks of 3000.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.Task;

public class PartitionSaveTask extends Task<List<DynamicObject>> {

    private final List<DynamicObject> list;

    public PartitionSaveTask(List<DynamicObject> list) {
        this.list = new ArrayList<>(list);
    }

    @Override
    public List<List<DynamicObject>> getValue() {
        return Lists.partition(list, 3000);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> part) {
        return Arrays.asList(SaveServiceHelper.save(part.toArray(new DynamicObject[0])));
    }
}
