// Stand-in for the platform's "do nothing" operation: an operation with no store write, handled by the plugins.
package kd.bos.entity.operate;

public class Donothing extends DefaultEntityOperate {
}
