/*
 * Callback that gets the bytes transferred so far and the expected total.
 */
package com.dallalor.download;

/**
 * 下载进度接口
 * 
 */
public interface DownloadProgress {

    void onProgress(long current, long total);

}
