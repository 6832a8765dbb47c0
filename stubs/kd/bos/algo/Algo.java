// Stand-in for the host platform: the cache of datasets kept between calls.
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {

    private static final Map<String, DataSet> CACHE = new ConcurrentHashMap<>();

    public static void removeCacheDataSet(String cacheId) {
        CACHE.remove(cacheId);
    }
}
