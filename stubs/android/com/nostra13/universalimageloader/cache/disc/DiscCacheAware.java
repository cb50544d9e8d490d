// Replaces Universal Image Loader 1.8.6's DiscCacheAware (com.nostra13.universalimageloader.cache.disc):
// the jar's three methods, plus the enum Type that DallaLor's copy of the library had
// (MyApp.getCache(Type) picks the cache by it). Compiled ahead of the jar's class.
package com.nostra13.universalimageloader.cache.disc;

import java.io.File;

public interface DiscCacheAware {

    /** which of MyApp's disc caches: the image cache, or the time-limited LimitedTimeDiscCache */
    enum Type {
        Unlimited, LimitedTime
    }

    void put(String key, File file);

    File get(String key);

    void clear();
}
