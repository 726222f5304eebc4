// Stand-in for the tax base module's task that writes changed records back in partitions.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PartitionUpdateTask extends Task<List<DynamicObject>> {

    private final List<DynamicObject> list;

    public PartitionUpdateTask(List<DynamicObject> list) {
        this.list = new ArrayList<>(list);
    }

    @Override
    public List<List<DynamicObject>> getValue() {
        return Lists.partition(list, 3000);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> part) {
        SaveServiceHelper.update(part.toArray(new DynamicObject[0]));
        return Arrays.asList(part.toArray(new DynamicObject[0]));
    }
}
