// Stand-in for the host platform's DispatchServiceHelper (kd.bos): calls a service of another app
// that was registered under its app and service name (the stand-ins in kd.bos.stub.services).
package kd.bos.servicehelper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        register("invsm", "EasCallBackConfigInitService", new kd.bos.stub.services.EasCallBackConfigInitService());
    }

    public static void register(String appId, String serviceName, Object service) {
        SERVICES.put(appId + "/" + serviceName, service);
    }

    /**
     * cloudId is ignored in this stub, which finds the service by appId and serviceName alone,
     * unlike the host, which also uses the cloud to locate the service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        return invoke(appId, serviceName, methodName, params);
    }

    /**
     * factoryPrefix is ignored in this stub, which finds the service by appId and serviceName
     * alone, unlike the host, which uses the prefix to reach the service factory.
     */
    public static Object invokeService(String factoryPrefix, String appId, String serviceName, String methodName,
                                       Object... params) {
        return invoke(appId, serviceName, methodName, params);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + appId + "/" + serviceName);
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                try {
                    return m.invoke(service, params);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " on " + serviceName);
    }
}
