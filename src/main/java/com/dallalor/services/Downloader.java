/*
 * Splits one remote audio file into byte ranges, downloads each range on its own MyThread into a
 * shared local file, and saves each range's progress through DownloadSQLHelper so a later run can
 * resume. Callers first call getDownloaderInfors, which either asks the server for the size and
 * saves fresh ranges or reloads saved ones into infos, and then download, which starts a thread
 * for each unfinished range. The threads share the volatile state and the finished counter. Pause
 * sets state so the threads stop after their next buffer, and the last range to complete marks
 * FINISH and registers the file with the media store.
 */
package com.dallalor.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.data.DownloadInfo;
import com.dallalor.data.LoadInfo;
import com.dallalor.data.MusicData;
import com.dallalor.database.dbhelper.DownloadSQLHelper;
import com.dallalor.utils.FileUtil;
import com.dallalor.utils.LOG;
import com.dallalor.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 支持多线程、断点下载、执行过程动态刷新写入进度。
 */
public class Downloader {

    /**
     * State codes held in state and also written into the saved rows by updataInfos.
     */
    public static final int FINISH = 4;
    public static final int PAUSE = 3;
    public static final int DOWNLOADING = 2;
    public static final int INIT = 1;

    private DownloadSQLHelper downladSQLHelper;

    /**
     * Volatile because worker threads read it while pause, reset and failing threads write it from
     * other threads.
     */
    private volatile int state = INIT;

    /**
     * Counts the ranges known to be complete in the current download() run; threads increment it
     * only while holding the Downloader lock.
     */
    private int finished;

    /**
     * Per-range records; while this is null, download() does nothing.
     */
    private List<DownloadInfo> infos;

    /**
     * Content length the server reported in init(); it stays 0 when init() fails before that
     * point, and can be -1 when the length is unknown.
     */
    private int fileSize;

    private MusicData musicData;
    private String localfile;

    private int threadcount;

    private Handler mHandler;

    public Downloader(MusicData data, String file, int threads,
            Context context, Handler handler) {
        musicData = data;
        localfile = file;
        threadcount = threads;
        mHandler = handler;

        // The helper comes from the application object, so the context parameter is not used here.
        downladSQLHelper = DownloadSQLHelper.getInstance(MyApp.get());
    }

    /**
     * 判断是否正在下载
     * 
     * @return
     */
    public boolean isdownloading() {
        return state == DOWNLOADING;
    }

    /**
     * 得到下载的数据总长度和已经下载的总长度
     * 
     * @return
     */
    public LoadInfo getDownloaderInfors() {
        // True when no rows are saved for this URL, so the file is sized and split from scratch.
        if (isFirst(musicData.getListenURLFooterAndServerID())) {
            init();
            // Without a known length no ranges can be made, so infos stays null and download()
            // becomes a no-op.
            if (fileSize <= 0) {
                infos = null;
                return null;
            }
            // Example: fileSize 10000 and threadcount 3 give range 3333, so the ranges are 0-3332
            // and 3333-6665, and the last range is 6666-9999, taking the remainder.
            int range = fileSize / threadcount;
            infos = new ArrayList<DownloadInfo>();
            for (int i = 0; i < threadcount - 1; i++) {
                DownloadInfo info = new DownloadInfo(
                        i,
                        i * range,
                        (i + 1) * range - 1,
                        0,
                        musicData.getListenURLFooterAndServerID(),
                        musicData.get_ID(),
                        Utils.getFormatName(musicData.getNameCh(),
                        musicData.getNameEn(),
                                "/"),INIT,localfile);
                
                infos.add(info);
            }
            DownloadInfo info = new DownloadInfo(
                    threadcount - 1,
                    (threadcount - 1) * range,
                    fileSize - 1,
                    0,
                    musicData.getListenURLFooterAndServerID(),
                    musicData.get_ID(),
                    Utils.getFormatName(musicData.getNameCh(),
                    musicData.getNameEn(),
                            "/"),INIT,localfile);
            
            infos.add(info);
            // Rows are saved before any byte is fetched, so the next call takes the resume branch.
            downladSQLHelper.saveInfos(infos);
            // 创建一个LoadInfo对象保存下载进度
            return new LoadInfo(fileSize, 0,
                    musicData.getListenURLFooterAndServerID());
        } else {
            // Resume path: the totals are rebuilt from the saved rows, and each inclusive range
            // adds end-start+1, so the ranges add up to the original file size.
            infos = downladSQLHelper
                    .getInfos(musicData.getListenURLFooterAndServerID());
            int size = 0;
            int compeleteSize = 0;
            for (DownloadInfo di : infos) {
                compeleteSize += di.getCompeleteSize();
                size += (di.getEndPos() - di.getStartPos() + 1);
            }
            return new LoadInfo(size, compeleteSize,
                    musicData.getListenURLFooterAndServerID());
        }
    }

    /**
     * 初始化，得到文件的长度，创建一个等大的空文件
     */
    private void init() {
        try {
            URL url = new URL(musicData.getListenURLFooterAndServerID());

            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setConnectTimeout(5 * 1000);
            connection.setRequestMethod("GET");
            // Asks for an uncompressed body so the content length equals the byte count that the
            // threads write.
            connection.setRequestProperty("Accept-Encoding", "identity");
            fileSize = connection.getContentLength();
            File file = new File(localfile);
            if (!file.exists()) {
                file.createNewFile();
            }
            // 本地访问文件
            if (fileSize > 0) {
                RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
                // Preallocates the whole file so each thread can seek straight to its own offset.
                accessFile.setLength(fileSize);
                accessFile.close();
            }
        } catch (Exception e) {
            // Failures are only printed, so the caller sees them as a fileSize of 0 or less.
            e.printStackTrace();
        }
    }

    /**
     * 查看数据库中是否有数据
     * 
     * @param urlstr
     * @return
     */
    private boolean isFirst(String urlstr) {
        return downladSQLHelper.hasNoInfors(urlstr);
    }

    /**
     * 利用线程开始下载数据
     */
    public synchronized void download() {
        // Ignored while a download is already running or before any ranges exist.
        if (infos != null && state != DOWNLOADING) {
            state = DOWNLOADING;
            finished = 0;
            for (DownloadInfo info : infos) {
                // 已下完的段不再请求
                if (info.getCompeleteSize() > info.getEndPos() - info.getStartPos()
                        && FileUtil.isFileExist(localfile)) {
                    // A range such as 0-3332 counts as done once 3333 bytes are recorded, because
                    // 3333 > 3332.
                    finished++;
                    continue;
                }
                new MyThread(info.getThreadId(), info.getStartPos(),
                        info.getEndPos(), info.getCompeleteSize(),
                        info.getUrl()).start();
            }
            // When every range is already complete, the state becomes FINISH without starting any
            // thread, and no media-store insert happens on this path.
            if (finished == infos.size()) {
                state = FINISH;
            }
        }
    }

    /**
     * 将下载完成的文件登记到系统媒体库
     */
    private void insertSQL(String dest) {
        try {
            ContentValues localContentValues = new ContentValues();
            // Registers the file path, the app name as description and a generic audio MIME type
            // in external audio media.
            localContentValues.put("_data", dest);
            localContentValues.put("description",
                    MyApp.get().getString(R.string.app_name));
            localContentValues.put("mime_type", "audio/*");
            ContentResolver localContentResolver = MyApp.get()
                    .getContentResolver();
            Uri localUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            localContentResolver.insert(localUri, localContentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void delete(String urlstr){
    	// With the rows removed, the next getDownloaderInfors treats this URL as new and sizes it
    	// again.
    	downladSQLHelper.delete(urlstr);
    }

    /**
     * 下载线程
     */
    public class MyThread extends Thread {
        private int threadId;
        private int startPos;
        private int endPos;
        /**
         * Bytes of this range already written; the write position is always startPos +
         * compeleteSize.
         */
        private int compeleteSize;
        private String urlstr;

        public MyThread(int threadId, int startPos, int endPos,
                int compeleteSize, String urlstr) {
            this.threadId = threadId;
            this.startPos = startPos;
            this.endPos = endPos;
            this.compeleteSize = compeleteSize;
            this.urlstr = urlstr;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            RandomAccessFile randomAccessFile = null;
            InputStream is = null;
            try {
                URL url = new URL(urlstr);
                LOG.e("download url : " + urlstr);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10*1000);
                connection.setRequestMethod("GET");
                // 本地文件不存在时从头下载
                if(!FileUtil.isFileExist(localfile)){
                	compeleteSize = 0;
				}
                // Resumes at the first missing byte; for example, startPos 3333, compeleteSize
                // 1000 and endPos 6665 send "bytes=4333-6665", and the file seek uses the same
                // offset.
                connection.setRequestProperty("Range", "bytes="
                        + (startPos + compeleteSize) + "-" + endPos);

                // "rwd" mode writes file content to storage synchronously on each write.
                randomAccessFile = new RandomAccessFile(localfile, "rwd");
                randomAccessFile.seek(startPos + compeleteSize);

                is = connection.getInputStream();

                byte[] buffer = new byte[4096];
                int len = 0;
                LOG.e("compeleteSize : " + compeleteSize);
                while ((len = is.read(buffer)) != -1) {
                    randomAccessFile.write(buffer, 0, len);

                    compeleteSize += len;
                    LOG.e("compeleteSize : " + compeleteSize);
                    // Progress is saved after every buffer, so after a crash a resume can redo at
                    // most about one buffer.
                    downladSQLHelper.updataInfos(threadId, compeleteSize,
                            urlstr, state);
                    if (mHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = urlstr;
                        // arg1 is the size of this buffer, not a running total, so the handler
                        // must add the values up itself.
                        msg.arg1 = len;
                        mHandler.sendMessage(msg);
                    }
                    LOG.e("compeleteSize : " + compeleteSize + " endPos : "
                            + endPos + " startPos : " + startPos);
                    // 所有段都下完才算下载完成
                    if (compeleteSize > endPos - startPos) {
                        // Locking the outer instance keeps the increments of finished from racing,
                        // so only one thread sees the last range finish and runs the FINISH steps.
                        synchronized (Downloader.this) {
                            if (++finished == infos.size()) {
                                state = FINISH;
                                for (DownloadInfo info : infos) {
                                    downladSQLHelper.updataInfos(info.getThreadId(),
                                            urlstr, state);
                                }
                                insertSQL(localfile);
                            }
                        }
                    }

                    // Pause is only noticed between buffers, so a thread can write one more buffer
                    // after pause() is called.
                    if (state == PAUSE) {
                        downladSQLHelper.updataInfos(threadId, compeleteSize,
                                urlstr, state);
                        break;
                    }
                    // Refreshes the radio map entry under key -3 with the app's download music on
                    // every buffer.
                    MyApp.get().getRadioMusicDatasMap().put(-3, MyApp.get().getDownloadMusic());
                    // Limits each thread to at most one 4096-byte buffer every 100 ms, about 40 KB
                    // per second.
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // 出错时暂停, 可重新开始
                state = PAUSE;
                // Because state is shared, this error also makes every other thread stop at its
                // next check, and the saved row keeps this range's progress for a later resume.
                downladSQLHelper.updataInfos(threadId, compeleteSize, urlstr,
                        state);
            }

            finally {
                // Closing happens in finally, so the stream, file and connection are released on
                // success, on pause and on error.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 暂停下载
     */
    public void pause() {
        // PAUSE is set first so the running threads break out; getDownloaderInfors then reloads
        // infos from the saved rows, or creates rows if none exist, before each row's state is
        // written as PAUSE.
        state = PAUSE;
        getDownloaderInfors();
        for (DownloadInfo info : infos) {
            downladSQLHelper.updataInfos(info.getThreadId(),
                    info.getCompeleteSize(), info.getUrl(), state);
        }
    }

    /**
     * 重置下载状态
     */
    public void reset() {
        // Only the state changes; infos, finished and the saved rows are left as they were.
        state = INIT;
    }

    public static String getAccessUrl(String url) {
        StringBuffer accessUrl = new StringBuffer();
        String[] pathParts = url.split("/");
        for (int i = 0; i < pathParts.length; i++) {
            String pathPart = pathParts[i];
            if (i == pathParts.length - 1) {
                pathPart = URLEncoder.encode(pathPart).replace("+", "%20");
            } else {
                pathPart = URLEncoder.encode(pathPart).replace("+", "%20") + "/";
            }
            if (pathPart.contains(URLEncoder.encode(":"))) {
                pathPart = pathPart.replace(URLEncoder.encode(":"), ":");
            }
            if (pathPart.contains(URLEncoder.encode("?"))) {
                pathPart = pathPart.replace(URLEncoder.encode("?"), "?");
            }
            if (pathPart.contains(URLEncoder.encode("&"))) {
                pathPart = pathPart.replace(URLEncoder.encode("&"), "&");
            }
            if (pathPart.contains(URLEncoder.encode("="))) {
                pathPart = pathPart.replace(URLEncoder.encode("="), "=");
            }
            accessUrl.append(pathPart);
        }
        return accessUrl.toString();
    }

}
