// Stand-in for the platform's save operation of an entity.
package kd.bos.entity.operate;

public class Save extends DefaultEntityOperate {
}
