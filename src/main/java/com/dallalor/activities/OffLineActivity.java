/*
 * Shows every record in the download database as a list and lets the user control downloads and
 * playback by sending broadcasts with a numeric status code. refrashData rebuilds dataList from a
 * database cursor once at start, every second while the activity is resumed, and whenever a
 * download broadcast arrives; the adapter reads that same list. Each row draws a progress ring and
 * a button whose action depends on the record's download state, or a delete button while delete
 * mode is on. Album details for each row are fetched on a background task and cached by track id.
 */
package com.dallalor.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.data.MusicData;
import com.dallalor.database.dbhelper.DownloadSQLHelper;
import com.dallalor.services.Downloader;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 离线
 */
@SuppressLint("HandlerLeak")
public class OffLineActivity extends BaseActivity {

    private TextView topText;
    private Timer timer;
    private ListView offlineListView;
    private MySimpleAdapter mySimpleAdapter;
    /**
     * One map per cursor row, all values stored as strings. The adapter holds this same list
     * object, so clearing and refilling it in place and then calling notifyDataSetChanged is how
     * the list updates.
     */
    private List<Map<String,String>> dataList=new ArrayList<Map<String,String>>();
    private TextView offlineNumTV;

    /**
     * Album-info responses keyed by track id, so the once-per-second rebinding of rows does not
     * repeat a request for a track that already has a response.
     */
    private Map<String,String> logoMap=new HashMap<String, String>();
    /**
     * When true the list is in delete mode: each row's button shows the delete icon and sends a
     * delete broadcast instead of its download action. The ting_check button toggles it.
     */
    private boolean isCheck;
    private DownloadBroadcastReceiver downloadBroadcastReceiver;
    /**
     * Created with the activity on the main thread, so messages posted from the timer thread are
     * handled on the UI thread, where views may be touched. Message 0 reloads the data and redraws
     * the list.
     */
    Handler refreshUI=new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    refrashData();
                    mySimpleAdapter.notifyDataSetChanged();
                    break;
            }
        };
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        initView();
        // Registered here and unregistered in onDestroy, so download broadcasts refresh the list
        // for the activity's whole lifetime, including while it is paused.
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.dallalor.downloadmusic");
        downloadBroadcastReceiver=new DownloadBroadcastReceiver();
        registerReceiver(downloadBroadcastReceiver, intentFilter);
        isCheck=false;
    }

    @Override
    protected void onResume() {
        // A new daemon timer is created on each resume because a cancelled Timer cannot be
        // scheduled again. The task first runs after 1000 ms and then every 1000 ms, and only
        // posts message 0 so the real work runs on the UI thread.
        timer=new Timer(true);
        TimerTask task=new TimerTask() {
            @Override
            public void run() {
                refreshUI.sendEmptyMessage(0);
            }
        };
        timer.schedule(task, 1000,1000);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops the polling while the activity is not in the foreground; the next onResume creates
        // a fresh timer.
        timer.cancel();
        timer=null;
        super.onPause();
    }

    /**
     * Reads columns by position: 7 into trackCnName, 3 into all, 4 into currect, 6 into id, 8 into
     * state, 9 into localUrl and 5 into url, with ints turned into strings (4096 becomes "4096").
     * Any exception is printed, and dataList keeps whatever rows were added before it.
     */
    private void refrashData(){
        try {
            Cursor cursor=DownloadSQLHelper.getInstance(MyApp.get()).getCursor();
            // Cleared first so each reload replaces the rows instead of appending to them; the
            // adapter shares this list.
            dataList.clear();
            int all=0;
            while(cursor.moveToNext()){
                Map<String, String> data=new HashMap<String, String>();
                data.put("trackCnName", cursor.getString(7));
                data.put("all", cursor.getInt(3)+"");
                data.put("currect", cursor.getInt(4)+"");
                data.put("id", cursor.getString(6));
                data.put("state", cursor.getInt(8)+"");
                data.put("localUrl", cursor.getString(9));
                data.put("url", cursor.getString(5));
                dataList.add(data);
                all++;
            }
            cursor.close();
            // The count equals the number of rows just added, i.e. dataList.size().
            offlineNumTV.setText(all+"");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView(){
        topText =(TextView) findViewById(R.id.top_text);
        // The default title is kept unless a logged-in user has a non-null, non-empty VIP name;
        // any exception during the lookup is swallowed and also keeps the default.
        String name="诠音";
        try {
            if(MyApp.get().isLogin()&&null!=MyApp.get().getVipData().getName()&&!"".equals(MyApp.get().getVipData().getName()))
                name=MyApp.get().getVipData().getName();
        } catch (Exception e) {

        }
        topText.setText(name);
        offlineListView=(ListView) findViewById(R.id.offline_listview);
        offlineNumTV=(TextView) findViewById(R.id.offline_num);
        // offlineNumTV must be found before this call because refrashData writes the count into
        // it. The list is filled before the adapter is built, so the first layout already has its
        // rows.
        refrashData();
        // Only trackCnName is bound automatically, into track_name; the rest of each row is set in
        // getView.
        mySimpleAdapter=new MySimpleAdapter(this, dataList, R.layout.item_bang_offline,
                new String[]{"trackCnName"}, new int[]{R.id.track_name});
        offlineListView.setAdapter(mySimpleAdapter);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId()){
            case R.id.home_btn:
                homeBtn();
                break;
            case R.id.back_btn:
                finish();
                break;
            case R.id.download_all:
                // Sends a separate status 13 broadcast for every row. The URL array holds that
                // row's url only when its state is INIT or PAUSE, and is empty otherwise.
                for (Map<String, String> data : dataList) {
                    List<String> urlList=new ArrayList<String>();
                    switch (Integer.valueOf(data.get("state"))) {
                        case Downloader.INIT:
                        case Downloader.PAUSE:
                            urlList.add(data.get("url"));
                            break;
                    }
                    String[] urls=new String[urlList.size()];
                    for (int i = 0; i < urlList.size(); i++) {
                        urls[i]=urlList.get(i);
                    }
                    Intent intent=new Intent("com.dallalor.servicemusic");
                    intent.putExtra("status", 13);//开始下载
                    intent.putExtra("download_musicdata_url",urls);
                    sendBroadcast(intent);
                }
                break;
            case R.id.stop_all:
                // Status 12 carries no URLs, so it applies to all downloads at once.
                Intent stop_all_intent=new Intent("com.dallalor.servicemusic");
                stop_all_intent.putExtra("status", 12);//暂停下载
                sendBroadcast(stop_all_intent);
                break;
            case R.id.dallalor:
                // Builds a play list from every FINISH row, using the local path as the listen URL
                // and reading the duration from that file. Nothing is changed or sent when no row
                // is finished.
                List<MusicData> musicDatas=new ArrayList<MusicData>();
                for (int i = 0; i < dataList.size(); i++) {
                    if(Integer.valueOf(dataList.get(i).get("state"))==Downloader.FINISH){
                        MusicData musicData=new MusicData();
                        musicData.set_ID(dataList.get(i).get("id"));
                        musicData.setListenURLFooterAndServerID(dataList.get(i).get("localUrl"));
                        musicData.setNameCh(dataList.get(i).get("trackCnName"));
                        musicData.setTimeLength(Utils.getDurationByPosition(MyApp.get(), dataList.get(i).get("localUrl")));
                        musicDatas.add(musicData);
                    }
                }
                if(musicDatas.size()>0){
                    // Replaces the list in slot -3 of the app's radio map, selects that slot,
                    // fills it, then sends status 4.
                    if(MyApp.get().getRadioMusicDatasMap().containsKey(-3))
                        MyApp.get().getRadioMusicDatasMap().remove(-3);
                    MyApp.get().getRadioMusicDatasMap().put(-3, new ArrayList<MusicData>());
                    MyApp.get().setPlayMusicKey(-3);
                    MyApp.get().getRadioMusicDatasMap().get(-3).addAll(musicDatas);
                    Intent listenAll=new Intent("com.dallalor.servicemusic");
                    listenAll.putExtra("status", 4);
                    sendBroadcast(listenAll);
                }
                break;
            case R.id.ting_check:
                // Swaps the two icons inside the pressed view and rebinds every row so their
                // buttons switch between the delete action and the download action.
                if(isCheck){
                    v.findViewById(R.id.imageView3).setVisibility(View.VISIBLE);
                    v.findViewById(R.id.imageView4).setVisibility(View.GONE);
                    isCheck=false;
                }else {
                    v.findViewById(R.id.imageView3).setVisibility(View.GONE);
                    v.findViewById(R.id.imageView4).setVisibility(View.VISIBLE);
                    isCheck=true;
                }
                mySimpleAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * On top of SimpleAdapter's binding of the track name, adds the state-dependent button, the
     * progress drawing and an asynchronous album lookup for each row.
     */
    private class MySimpleAdapter extends SimpleAdapter{

        private List<Map<String, String>> dataList=new ArrayList<Map<String,String>>();

        public MySimpleAdapter(Context context,
                               List<Map<String, String>> data, int resource,
                               String[] from, int[] to) {
            super(context, data, resource, from, to);
            // Keeps the activity's own list object, so positions here match the rows SimpleAdapter
            // binds.
            dataList=data;
        }


        @Override
        public View getView(final int positions, View convertView,
                            ViewGroup parent) {
            View view=super.getView(positions, convertView, parent);

            final ImageView musicLogo=(ImageView) view.findViewById(R.id.music_class_image);
            ImageView downloadProcess=(ImageView) view.findViewById(R.id.download_process);
            // Cleared first because row views are recycled: an INIT row, which sets no listener
            // below, would otherwise keep the click action of the row that last used this view.
            downloadProcess.setOnClickListener(null);
            if(isCheck){
                downloadProcess.setImageResource(R.drawable.del);
                downloadProcess.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent("com.dallalor.servicemusic");
                        intent.putExtra("status", 14);//删除文件
                        // The position is captured at bind time, and the url is read from the list
                        // when the button is clicked.
                        intent.putExtra("download_musicdata_del",dataList.get(positions).get("url"));
                        sendBroadcast(intent);
                    }
                });
            }else{
                // Float percentage truncated by the int cast: currect 30 and all 120 give 25,
                // which later becomes an arc sweep of 360*25/100 = 90 degrees starting from the
                // top (-90).
                int process=(int) (100.0F*Integer.valueOf(dataList.get(positions).get("currect"))/
                        Integer.valueOf(dataList.get(positions).get("all")));
                ViewGroup.LayoutParams layoutParams=downloadProcess.getLayoutParams();
                switch (Integer.valueOf(dataList.get(positions).get("state"))) {
                    case Downloader.INIT:
                    case Downloader.PAUSE:
                        view.findViewById(R.id.download_process_num).setVisibility(View.GONE);
                        // The bitmap takes its size from the view's layout params, so their width
                        // and height must be fixed positive pixel sizes. A full background ring is
                        // drawn first, then the progress arc over it, then two red pause-style
                        // bars.
                        Bitmap bitmap=Bitmap.createBitmap(layoutParams.width, layoutParams.height, Bitmap.Config.ARGB_8888);
                        Canvas canvas=new Canvas(bitmap);
                        Paint paint=new Paint();
                        paint.setAntiAlias(true);
                        paint.setColor(getResources().getColor(R.color.theme_bg));
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(5);
                        RectF oval=new RectF(5, 5, layoutParams.width-5, layoutParams.height-5);
                        canvas.drawArc(oval, 0, 360, false, paint);
                        paint.setColor(getResources().getColor(R.color.music_lib_index_bg_1));
                        canvas.drawArc(oval, -90, 360*(float)process/100, false, paint);
                        paint.setStrokeWidth(layoutParams.width/7);
                        paint.setColor(Color.RED);
                        // Bars sit at x = 5w/14 and 9w/14 and run from y = 2w/7 to 5w/7 with
                        // stroke w/7, all in integer arithmetic; for w = 70 that is x 25 and 45, y
                        // 20 to 50, stroke 10.
                        canvas.drawLine(layoutParams.width*5/14, layoutParams.width*2/7,
                                layoutParams.width*5/14, layoutParams.width*5/7, paint);
                        canvas.drawLine(layoutParams.width*9/14, layoutParams.width*2/7,
                                layoutParams.width*9/14, layoutParams.width*5/7, paint);
                        downloadProcess.setImageBitmap(bitmap);
                        // Only PAUSE rows get a resume action, status 13 with this row's url; INIT
                        // rows get no listener.
                        if(Integer.valueOf(dataList.get(positions).get("state"))==Downloader.PAUSE)
                            downloadProcess.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent intent=new Intent("com.dallalor.servicemusic");
                                    intent.putExtra("status", 13);//开始下载
                                    String[] urls={dataList.get(positions).get("url")};
                                    intent.putExtra("download_musicdata_url",urls);
                                    sendBroadcast(intent);
                                }
                            });
                        break;
                    case Downloader.DOWNLOADING:
                        // The same ring without the bars, plus a percentage label; a tap sends
                        // status 11 with this row's url under stop_download.
                        Bitmap bitmap2=Bitmap.createBitmap(layoutParams.width, layoutParams.height, Bitmap.Config.ARGB_8888);
                        Canvas canvas2=new Canvas(bitmap2);
                        Paint paint2=new Paint();
                        paint2.setAntiAlias(true);
                        paint2.setColor(getResources().getColor(R.color.theme_bg));
                        paint2.setStyle(Paint.Style.STROKE);
                        paint2.setStrokeWidth(5);
                        RectF oval2=new RectF(5, 5, layoutParams.width-5, layoutParams.height-5);
                        canvas2.drawArc(oval2, 0, 360, false, paint2);
                        paint2.setColor(getResources().getColor(R.color.music_lib_index_bg_1));
                        canvas2.drawArc(oval2, -90, 360*(float)process/100, false, paint2);
                        downloadProcess.setImageBitmap(bitmap2);
                        downloadProcess.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent=new Intent("com.dallalor.servicemusic");
                                intent.putExtra("status", 11);//暂停下载
                                String[] urls={dataList.get(positions).get("url")};
                                intent.putExtra("stop_download",urls);
                                sendBroadcast(intent);
                            }
                        });
                        view.findViewById(R.id.download_process_num).setVisibility(View.VISIBLE);
                        ((TextView)view.findViewById(R.id.download_process_num)).setText(new StringBuilder().append(process).append("%"));
                        break;
                    case Downloader.FINISH:
                        // A finished row hides the percentage and shows the listen icon; a tap
                        // builds a MusicData from the local file and plays it within the -3 list
                        // through checkAndGetMusicData.
                        view.findViewById(R.id.download_process_num).setVisibility(View.GONE);
                        downloadProcess.setImageResource(R.drawable.listen);
                        downloadProcess.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                MusicData musicData=new MusicData();
                                musicData.set_ID(dataList.get(positions).get("id"));
                                musicData.setListenURLFooterAndServerID(dataList.get(positions).get("localUrl"));
                                musicData.setNameCh(dataList.get(positions).get("trackCnName"));
                                musicData.setTimeLength(Utils.getDurationByPosition(MyApp.get(), dataList.get(positions).get("localUrl")));
                                playTrack(MyApp.get().checkAndGetMusicData(MyApp.get().getRadioMusicDatas(-3),musicData) ,-3);
                            }
                        });
                        break;
                }
            }


            final TextView albumTV=(TextView) view.findViewById(R.id.album_name);
            // The tag holds this exact String object. onPostExecute compares by reference, so if
            // the recycled view was rebound to another row in the meantime, the late result is
            // dropped.
            final String trackID=dataList.get(positions).get("id");
            albumTV.setTag(trackID);
            AsyncTask<Void,Void,String> asyncTask=new AsyncTask<Void, Void, String>() {

                @Override
                protected String doInBackground(Void... params) {
                    String httpResponseStr=null;
                    // A cached response skips the network.
                    if(logoMap.containsKey(trackID))
                        httpResponseStr=logoMap.get(trackID);
                    else{
                        Map<String, String> map=new HashMap<String, String>();
                        map.put("id", trackID);
                        try {
                            httpResponseStr=HttpRequestUtil.getHttpResponseStr(1, "https://api.music-app.example/index.php?m=list&a=getAlbumInfo", null, map);
                            // Stored only when the request returns without throwing; after an
                            // exception the result stays null, nothing is shown, and the next bind
                            // tries again.
                            logoMap.put(trackID, httpResponseStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return httpResponseStr;
                }

                @Override
                protected void onPostExecute(String result) {
                    if(null!=result && albumTV.getTag()==trackID){
                        try {
                            // Reads the first element of the data array for the logo URL and the
                            // Chinese and English names, joined with "/" by getFormatName. A
                            // missing field throws JSONException, which is printed and leaves the
                            // row unchanged.
                            String imgUrl=new JSONObject(result).getJSONArray("data").getJSONObject(0).getString("LogoURLs");
                            ImageLoader.getInstance().displayImage(imgUrl, musicLogo);
                            String chnName=new JSONObject(result).getJSONArray("data").getJSONObject(0).getString("chnName");
                            String EnglishName=new JSONObject(result).getJSONArray("data").getJSONObject(0).getString("EngName");
                            albumTV.setText(Utils.getFormatName(chnName, EnglishName, "/"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            asyncTask.execute();
            return view;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(downloadBroadcastReceiver);
        super.onDestroy();
    }

    private class DownloadBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // Any broadcast with this action reloads and redraws the whole list, regardless of its
            // status extra.
            if("com.dallalor.downloadmusic".equals(action)){
                intent.getIntExtra("status", 0);
                refrashData();
                mySimpleAdapter.notifyDataSetChanged();
            }
        }

    }
}
