// Stand-in for the platform's microservice dispatcher: finds an app's service by name and calls its method by reflection.
package kd.bos.servicehelper;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return invokeService("kd." + cloudId + "." + appId + ".servicehelper", appId, serviceName, methodName, params);
    }

    /**
     * Calls a service of an app: the app's own ServiceFactory when it is deployed (this app, by class name), otherwise the
     * stand-in of another installed app in kd.bos.service.app; an app that is not installed has no service.
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName, Object... params) {
        String prefix = factoryQualifiedPrefix.contains(".") ? factoryQualifiedPrefix
                : "kd." + factoryQualifiedPrefix + "." + appId + ".servicehelper";
        Object service = findService(prefix, appId, serviceName);
        Object[] args = params == null ? new Object[0] : params;
        Method found = null;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length
                    && (found == null || !accepts(found, args))) {
                found = method;
            }
        }
        if (found == null) {
            throw new KDBizException(String.format("method %s with %d arguments not found in service %s of app %s",
                    methodName, args.length, serviceName, appId));
        }
        try {
            return (T) found.invoke(service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new KDBizException(serviceName + "." + methodName + ": " + e.getMessage());
        }
    }

    private static boolean accepts(Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            Class<?> type = types[i].isPrimitive() ? MethodType.methodType(types[i]).wrap().returnType() : types[i];
            if (args[i] != null && !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Object findService(String factoryQualifiedPrefix, String appId, String serviceName) {
        // only this app (tcvat) is deployed with its own code; every other app answers through its stand-in
        try {
            if (!"tcvat".equals(appId)) {
                throw new ClassNotFoundException(appId);
            }
            Class<?> factory = Class.forName(factoryQualifiedPrefix + ".ServiceFactory");
            return factory.getMethod("getService", String.class).invoke(null, serviceName);
        } catch (ClassNotFoundException e) {
            // not deployed here: look for the installed app's stand-in below
        } catch (InvocationTargetException e) {
            throw new KDBizException(String.valueOf(e.getCause().getMessage()));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
        String className = "kd.bos.service.app." + Character.toUpperCase(appId.charAt(0)) + appId.substring(1) + serviceName;
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format("service %s of app %s not found: the app is not deployed", serviceName, appId));
        }
    }
}
