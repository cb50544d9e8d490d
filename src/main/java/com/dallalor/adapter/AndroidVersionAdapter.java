/*
 * Shows search results as three pages: albums, artists and tracks. Each page holds a ListView
 * bound to an inner list adapter over one of three result lists kept by the outer adapter. search
 * posts a keyword and page number on a background task, then on the UI thread appends the parsed
 * tracks, artists and albums to those lists and notifies the inner adapters and the outer one. One
 * scroll listener serves every page and asks for the next page when a list comes to rest on its
 * last row and no request is pending, with isSearch as that guard. Tapping a track fetches and
 * plays it; tapping an album or artist opens the detail screen.
 */
package com.dallalor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.activities.BaseActivity;
import com.dallalor.activities.DetailActivity;
import com.dallalor.data.AlbumData;
import com.dallalor.data.ArtistData;
import com.dallalor.data.MusicData;
import com.dallalor.utils.HttpRequestUtil;
import com.dallalor.widget.TitleProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidVersionAdapter extends BaseAdapter implements TitleProvider {
    /**
     * Page titles, indexed by position. getView binds position 0 to albums, 1 to artists and 2 to
     * tracks, and getCount returns this length, so there are exactly three pages.
     */
    private static final String[] versions = new String[] { "专辑", "艺术家", "曲目" };

    private BaseActivity mActivity;
    private LayoutInflater mInflater;
    private MyListAdapter<MusicData> musicListAdapter;
    private MyListAdapter<AlbumData> albumListAdapter;
    private MyListAdapter<ArtistData> artistListAdapter; 
    /**
     * The inner adapters are given these lists by reference, so entries that search appends show
     * up once an adapter is notified.
     */
    private List<MusicData> musicMusicList = new ArrayList<MusicData>();
    private List<ArtistData> artistMusicList = new ArrayList<ArtistData>();
    private List<AlbumData> albumMusicList = new ArrayList<AlbumData>();
    /**
     * Last requested page number. It starts at 2 and the scroll listener pre-increments it, so the
     * first load triggered by scrolling asks for page 3 unless setPage has changed it.
     */
    private int page;
    /**
     * True while a search request is running; scroll-triggered loads are skipped until
     * onPostExecute clears it.
     */
    private boolean isSearch = false;
    /**
     * Keyword of the latest search, reused when the scroll listener loads further pages.
     */
    private String searchWord;
    /**
     * The footer inflated with the most recently created page row; getView reads its text view for
     * every page it binds.
     */
    private View footerView;

    public AndroidVersionAdapter(Context context) {
    	// The context must be a BaseActivity, otherwise this cast throws ClassCastException; it is
    	// later used for startActivity and playTrack.
    	mActivity = (BaseActivity) context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        page = 2;
        searchWord = "";
    }

    @Override
    public int getCount() {
        return versions.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.flow_item, null);
            // a footer for each list (one view can't sit in several lists),
            // tagged with itself so findViewWithTag can tell whether the list already has it
            footerView = mInflater.inflate(R.layout.footer_search, null);
            footerView.setTag(footerView);
        }
    	// The list inside the page row, bound below to the adapter for this position.
    	ListView listView = (ListView) convertView.findViewById(R.id.search_result_list);
    	TextView footerText = (TextView) footerView.findViewById(R.id.footer_text);
        switch (position) {
            case 0:
            {
            	// Any exception while binding is swallowed, so the page is returned as far as it
            	// got bound.
            	try{
	            	// Created once on first bind and reused, so rebinding the page keeps the same
	            	// adapter and the same backing list.
	            	if (albumListAdapter == null) {
	            		albumListAdapter = new MyListAdapter<AlbumData>(albumMusicList);
	            	}
            		listView.setAdapter(albumListAdapter);
            		footerText.setText("正在载入更多...");
            		if (listView.findViewWithTag(footerView) == null) {
            			listView.addFooterView(footerView);
            		}
            		// All three lists share one listener and one page counter, so a load started
            		// from any page fetches and appends results for every category.
            		listView.setOnScrollListener(onScrollListenr);
            	} catch (Exception e) {
            	}
                break;
            }
            case 1:
            {
            	try{
	            	if (artistListAdapter == null) {
	            		artistListAdapter = new MyListAdapter<ArtistData>(artistMusicList);
	            	}
            		listView.setAdapter(artistListAdapter);
            		footerText.setText("正在载入更多...");
            		if (listView.findViewWithTag(footerView) == null) {
            			listView.addFooterView(footerView);
            		}
            		listView.setOnScrollListener(onScrollListenr);
            	} catch (Exception e) {
            	}
                break;
            }
            case 2:
            {
            	try{
	            	if (musicListAdapter == null) {
	            		musicListAdapter = new MyListAdapter<MusicData>(musicMusicList);
	            	}
	            	listView.setAdapter(musicListAdapter);
            		footerText.setText("正在载入更多...");
            		if (listView.findViewWithTag(footerView) == null) {
            			listView.addFooterView(footerView);
            		}
            		listView.setOnScrollListener(onScrollListenr);
            	} catch (Exception e) {
            	}
                break;
            }
        }
        return convertView;
    }

    /**
     * Item type is erased at run time, so getView chooses the layout content and click action with
     * instanceof checks on each item.
     */
    class MyListAdapter<T> extends BaseAdapter {
    	List<T> list = new ArrayList<T>();
    	
    	MyListAdapter(List<T> list) {
    		// The passed list replaces the initial empty one, so this adapter reads the outer
    		// adapter's result list directly.
    		this.list = list;
    	}
    	
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_search, null);
			}
			
			// A null entry skips all binding, so a recycled row keeps its previous image, text and
			// click listener.
			T item = list.get(position);
			if (item != null) {
				ImageView preView = (ImageView) convertView.findViewById(R.id.head_pic);
				TextView title = (TextView) convertView.findViewById(R.id.name);
				if (item instanceof MusicData) {
					final MusicData musicData = (MusicData) item;
					ImageLoader.getInstance().displayImage(musicData.getPicPreView(), preView);
					// Title is the Chinese name, two spaces, then the English name.
					title.setText(musicData.getNameCh() + "  " + musicData.getNameEn());
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A track tap does not open a detail screen; it fetches the track's
							// full data and starts playback.
							getAndAddTempList(musicData.get_ID());
						}
					});
				}
				if (item instanceof AlbumData) {
					final AlbumData albumData = (AlbumData) item;
					ImageLoader.getInstance().displayImage(albumData.getLogo(), preView);
					title.setText(albumData.getChnName() + "  " + albumData.getEngName());
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mActivity, DetailActivity.class);
							// Passes the album button's resource id as the type code;
							// MusicIndexAdapter likewise passes such ids from currect_type.
							intent.putExtra("type", R.id.music_album_btn);
							intent.putExtra("id", albumData.get_ID());
							mActivity.startActivity(intent);
						}
					});
				}
				if (item instanceof ArtistData) {
					final ArtistData artistData = (ArtistData) item;
					ImageLoader.getInstance().displayImage(artistData.getLogo(), preView);
					title.setText(artistData.getChnName() + "  " + artistData.getEngName());
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mActivity, DetailActivity.class);
							intent.putExtra("type", R.id.music_artist_btn);
							intent.putExtra("id", artistData.get_ID());
							mActivity.startActivity(intent);
						}
					});
				}
			}
			return convertView;
		}
    }
    
    private AbsListView.OnScrollListener onScrollListenr = new AbsListView.OnScrollListener(){

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Acts only when scrolling stops; fling and touch-scroll states fall through to the
			// default branch.
			switch (scrollState) {  
            // 当不滚动时  
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:  
                // 判断滚动到底部  
                if (view.getLastVisiblePosition() == (view.getCount() - 1) && !isSearch) {  
                	// Pre-increment stores the new page number in the field before it is sent.
                	search(searchWord, ++page);
                }  
                break;  
            default:
                break;
			}  
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    	
    };

    @Override
    public String getTitle(int position) {
        return versions[position];
    }

    /**
     * The page parameter shadows the field and search never updates that field, so
     * scroll-triggered loads continue from the page value set elsewhere.
     */
    public void search(final String searchStr, final int page) {
    	searchWord = searchStr;
		// A page below 1 starts a fresh search by emptying all three lists; any other page appends
		// to the existing results.
		if (page < 1) {
			musicMusicList.clear();
			artistMusicList.clear();
			albumMusicList.clear();
		}
		
		// Set before the task starts so the scroll listener cannot queue a second request in the
		// meantime.
		isSearch = true;
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String data = null;
				try {  
					Map<String, String> postParams = new HashMap<String, String>();
					postParams.put("keyword", searchStr);
					// Each request asks for up to 10 results per category; the page number is sent
					// as a decimal string.
					postParams.put("count", "10");
					postParams.put("page", page + "");
					data = HttpRequestUtil.getHttpResponseStr(1, "https://api.dallalor.com/index.php?m=list&a=search", null, postParams);
				} catch (Exception e) {
					// On failure the task returns null, which onPostExecute treats like an empty
					// reply.
					e.printStackTrace();
				}
				return data;
			}
			@Override
			protected void onPostExecute(String str) {
				// Cleared on every outcome, so the next scroll to the bottom can load again.
				isSearch = false;
				if (str != null && !"".equals(str)) {
    				try{
	    				JSONObject jObj = new JSONObject(str);
	    				// Results are taken only when code is "200", message is "success" and a
	    				// data object exists; otherwise nothing is added, though the adapters are
	    				// still notified.
	    				if ("200".equals(jObj.optString("code", ""))
	    						&& "success".equals(jObj.optString("message", "fail"))
	    						&& jObj.optJSONObject("data") != null) {
	    					jObj = jObj.optJSONObject("data");
	    					JSONArray jArr = jObj.optJSONObject("music").optJSONArray("result");
    						int i = 0;
	    					if (jArr != null) {
	    						while(i < jArr.length()) {
	    							try{
	    								// i is incremented before parsing, so a JSONException ends
	    								// this section at the bad entry while earlier entries
	    								// stay: with three entries and a bad second one, only the
	    								// first is added.
	    								musicMusicList.add(MusicData.createMusicData(jArr.optJSONObject(i++).toString()));
	    							}catch(JSONException e) {
	    								break;
	    							}
	    						}
	    					}
	    					// A missing artist object throws here and reaches the outer catch,
	    					// leaving tracks already added in place and skipping albums.
	    					jArr = jObj.optJSONObject("artist").optJSONArray("result");
    						i = 0;
	    					if (jArr != null) {
	    						while(i < jArr.length()) {
	    							try{
	    								artistMusicList.add(ArtistData.createArtistData(jArr.optJSONObject(i++).toString()));
	    							}catch(JSONException e) {
	    								break;
	    							}
	    						}
	    					}
	    					jArr = jObj.optJSONObject("album").optJSONArray("result");
    						i = 0;
	    					if (jArr != null) {
	    						while(i < jArr.length()) {
	    							try{
	    								albumMusicList.add(AlbumData.createAlbumData(jArr.optJSONObject(i++).toString()));
	    							}catch(JSONException e) {
	    								break;
	    							}
	    						}
	    					}
	    				}
    				} catch (Exception e) {
    					// Parse failures are only logged; entries added before the failure remain
    					// in the lists.
    					e.printStackTrace();
    				}
    				// Notified after parsing so each ListView redraws with the appended rows; the
    				// outer notify makes the pages rebind.
    				musicListAdapter.notifyDataSetChanged();
    				albumListAdapter.notifyDataSetChanged();
    				artistListAdapter.notifyDataSetChanged();
    				AndroidVersionAdapter.this.notifyDataSetChanged();
    			} else {
    		    	// With no reply, only the inner lists are refreshed.
    		    	musicListAdapter.notifyDataSetChanged();
    		    	albumListAdapter.notifyDataSetChanged();
    		    	artistListAdapter.notifyDataSetChanged();
    			}
			}
		}.execute();
    }
    
    public int getPage() {
        return page;
    }

    /**
     * Lets a caller set the counter the scroll listener increments, for example when starting a
     * new search.
     */
    public void setPage(int page) {
        this.page = page;
    }
    

	/**
	 * Posts the track id, plus the user id when one exists, then turns the reply's data object
	 * into a MusicData. It passes that MusicData with the list from getRadioMusicDatas(-1) to
	 * checkAndGetMusicDataHeader and plays the result. Any failure, including a null reply, is
	 * caught and shown as an error toast.
	 */
	private void getAndAddTempList(final String id) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String data = null;
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", id);
		        // The uid field is left out entirely when no user id is set.
		        if (MyApp.get().getUserID() != null) {
					map.put("uid", MyApp.get().getUserID());
		        }
				try {
					data = HttpRequestUtil.getHttpResponseStr(1, "https://api.dallalor.com/index.php?m=list&a=getMusicInfo", null, map);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return data;
			}
			protected void onPostExecute(String str) {
				try {
					JSONObject obj = new JSONObject(str);
					MusicData musicData;
					musicData = MusicData.createMusicData(obj.optJSONObject("data").toString());
					List<MusicData> list = MyApp.get().getRadioMusicDatas(-1);
					musicData = MyApp.get().checkAndGetMusicDataHeader(list, musicData);
					mActivity.playTrack(musicData, -1);
					Toast.makeText(mActivity, "添加至临时列表准备播放！", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mActivity, "无法获取歌曲信息！", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
	
}
