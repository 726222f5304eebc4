// Stand-in for the platform's IClientViewProxy: actions sent to the client side of a view.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
