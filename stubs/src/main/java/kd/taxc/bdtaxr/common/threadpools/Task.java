// Stand-in for the tax base module's partitioned task: getValue() splits the work, executor(part) handles one part.
package kd.taxc.bdtaxr.common.threadpools;

import java.util.List;

public abstract class Task<T> {

    public abstract List<T> getValue();

    public abstract T executor(T part);
}
