// Stand-in for the platform's DcBinder: tells a serializer how to bind objects to types.
package kd.bos.dataentity.serialization;

public class DcBinder {
}
