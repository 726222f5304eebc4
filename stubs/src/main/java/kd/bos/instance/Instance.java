// Stand-in for the platform's instance information: the app and cluster this process serves (system properties, with the app's defaults).
package kd.bos.instance;

public class Instance {

    public static String getAppName() {
        return System.getProperty("appName", "taxc-tcvat");
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "local");
    }
}
