// Stand-in for the LimitedTimeDiscCache of DallaLor's copy of Universal Image Loader
// (com.nostra13.universalimageloader.cache.disc.impl): only the members DallaLor calls.
// Each file gets its own age, in seconds (as the jar's LimitedAgeDiscCache counts): put records the time
// the file runs out as its last-modified time, and get deletes it once that time has passed, so the caller
// fetches it again. A file in the folder that was never put counts as run out.
package com.nostra13.universalimageloader.cache.disc.impl;

import com.nostra13.universalimageloader.cache.disc.BaseDiscCache;

import java.io.File;

public class LimitedTimeDiscCache extends BaseDiscCache {

    public LimitedTimeDiscCache(File cacheDir) {
        super(cacheDir);
    }

    public void put(String key, File file, long age) {
        file.setLastModified(System.currentTimeMillis() + age * 1000);
    }

    /** without an age the file runs out at once */
    @Override
    public void put(String key, File file) {
        put(key, file, 0);
    }

    /** the key's file (which may not exist); deleted first when its age is over */
    @Override
    public File get(String key) {
        File file = super.get(key);
        if (file.exists() && file.lastModified() <= System.currentTimeMillis()) {
            file.delete();
        }
        return file;
    }
}
