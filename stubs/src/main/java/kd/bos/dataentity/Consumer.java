// Stand-in for the platform's Consumer: a callback taking one argument.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
