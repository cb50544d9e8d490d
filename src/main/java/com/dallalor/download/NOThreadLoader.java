/*
 * Downloads a URL into the file the disc cache assigns to it, on the caller's own thread, and
 * records the file in the cache. The load overloads return an existing cached file's path without
 * checking its age, and loadWithNoAge always downloads again with an age of 0. Each path returns
 * the file's absolute path, or null when the download fails with an IOException.
 */
package com.dallalor.download;

import android.content.Context;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedTimeDiscCache;
import com.nostra13.universalimageloader.core.download.HttpClientImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class NOThreadLoader{

    private HttpClient client = new DefaultHttpClient();
    private DiscCacheAware discCache;
    private ImageDownloader downloader;


    /**
     * Used both as the output stream buffer and as the size of each read chunk: 8 * 1024 = 8192
     * bytes.
     */
    private static final int BUFFER_SIZE = 8 * 1024; // 8 Kb

    public NOThreadLoader(Context context,DiscCacheAware discCache){
        downloader = new HttpClientImageDownloader(context, client);
        this.discCache = discCache;
    }

    public String load(String filePath,long fileAge,DownloadProgress progress,Context context) {
        Log.i("DownloadService", "onHandleIntent>>filePath:" + filePath);
        // The cache maps the URL to a file location; the file may not exist yet.
        File targetFile = discCache.get(filePath);
        return targetFile.exists() ? targetFile.getAbsolutePath()
                : tryCacheFileOnDisc(targetFile, filePath,fileAge,context);
    }

    public String loadWithNoAge(String filePath,Context context) {
        Log.i("DownloadService", "onHandleIntent>>filePath:" + filePath);
        File targetFile = discCache.get(filePath);
        return tryCacheFileOnDisc(targetFile, filePath,0,context);
    }
    public String load(String filePath,long fileAge,Context context) {
        return load(filePath,fileAge, null,context);
    }
    public String load(String filePath,Context context) {
        // Uses 30 as the default fileAge.
        return load(filePath,30L,context);
    }

    private String tryCacheFileOnDisc(File targetFile, String filePath,long fileAge,Context context) {
        String loadPath = null;
        try {
            Log.i("cache", "targetFile:" + targetFile.getAbsolutePath());
            File dir = targetFile.getParentFile();
            // Creates missing parent folders so opening the FileOutputStream does not fail on a
            // new cache subfolder.
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            downloadFile(targetFile, filePath,context);
            // Only LimitedTimeDiscCache takes the per-call age; any other cache stores the file
            // and fileAge has no effect.
            if(discCache instanceof LimitedTimeDiscCache){
                ((LimitedTimeDiscCache)discCache).put(filePath, targetFile, fileAge);
            }else{
                discCache.put(filePath, targetFile);
            }
            loadPath = targetFile.getAbsolutePath();
        } catch (IOException e) {
            Log.e("cache", "load failed: " + filePath, e);
        }
        return loadPath;
    }

    private void downloadFile(File targetFile, String url,Context context) throws IOException {
        InputStream is = downloader.getStream(url,context);
        try {
            OutputStream os = new BufferedOutputStream( new FileOutputStream(targetFile), BUFFER_SIZE);
            try {
                byte[] bytes = new byte[BUFFER_SIZE];
                int count;
                long fileSize = 0;
                // Copies until read returns -1 at end of stream, writing only count bytes each
                // time since the last read may fill only part of the buffer.
                while ((count = is.read(bytes)) != -1) {
                    fileSize += count;
                    os.write(bytes, 0, count);
                }
            }catch(Exception e){
                targetFile.delete();
                throw new IOException(e);
            } finally {
                // Closes both streams even on error, the output stream before the input stream.
                IoUtils.closeSilently(os);
            }
        } finally {
            IoUtils.closeSilently(is);
        }
    }
}
