// Stand-in for the platform's IClientViewProxy: instructions sent to the client, recorded here.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);

    void addAction(String actionName, Object param);
}
