// Stand-in for the host platform: resource strings; the stand-in has no translations and returns the text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String projectId) {
        return text;
    }
}
