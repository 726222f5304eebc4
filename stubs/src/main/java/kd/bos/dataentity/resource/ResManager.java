// Stand-in for the platform's ResManager: gives back the text it is passed (the Chinese source text).
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
