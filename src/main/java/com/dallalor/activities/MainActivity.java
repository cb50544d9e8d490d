/*
 * Main screen of a music player: it hosts a top fragment and a player fragment inside a sliding
 * menu, and it talks to the playback service only through broadcasts. Commands go out as
 * "com.dallalor.servicemusic" intents with an integer "status" code for play, stop, next,
 * previous, seek and lifecycle changes. Replies come back as "com.dallalor.activitymusic" intents,
 * and the inner receiver uses them to update the player fragment and the loading cover. The
 * loading cover locks the sliding menu while the current play key has no tracks in the app's
 * shared map.
 */
package com.dallalor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dallalor.MyApp;
import com.dallalor.R;
import com.dallalor.dialog.DefaultDialog;
import com.dallalor.dialog.DialogListener;
import com.dallalor.dialog.GuidDialog;
import com.dallalor.fragment.BaseFragment;
import com.dallalor.fragment.MainTopFragment;
import com.dallalor.fragment.PlayerFragment;
import com.dallalor.services.MusicService;
import com.dallalor.utils.LOG;
import com.dallalor.utils.NetWorkUtil;
import com.slidingmenu.lib.SlidingMenu;

import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Assigned only through setCurrectMainFragment; onClick forwards every click to it, so it must
     * be set before the loading cover or any other view can deliver a click here.
     */
    private BaseFragment currectMainFragment;

    private MainTopFragment mainTopFragment;// 头部的fragment

    private PlayerFragment playerFragment;

    private MusicBroadcastReceiver mMusicBroadcastReceiver;

    private View loadingView;

    private AudioManager audio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Obtained before super.onCreate and only handed out through getAudio.
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);// 定义AudioManager，用于调节音频
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        initView();
        MyApp.get().setInitFinished(false);
        // The cover is shown when there is no play key, when the key maps to null, or when it maps
        // to an empty list; for example, a key whose list has 0 entries still shows the cover.
        if (MyApp.get().getPlayMusicKey() == null||MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey())==null||MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).size()<1) {
        	showCover();
        }

        initFragment();

        // Posted to the main-thread queue, so the receiver is registered after onCreate returns;
        // startPlay below is broadcast directly, before that happens.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                initBroadcastReceiver();
            }
        });
        startPlay();
        // The update check is also posted, so it runs after the first layout pass has been queued.
        new Handler().post(new Runnable() {
            
            @Override
            public void run() {
                MyApp.get().checkUpdata(MainActivity.this,false);
            }
        });
    }

    private void initView() {
        loadingView = findViewById(R.id.loading_rotate);
    }

    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dallalor.activitymusic");
        mMusicBroadcastReceiver = new MusicBroadcastReceiver();
        registerReceiver(mMusicBroadcastReceiver, intentFilter); // 注册广播
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApp.get().startMusicService();
        // The inverse of the onCreate check: once the current key's list has at least one entry,
        // sliding is re-enabled and the cover is hidden on every resume.
        if (MyApp.get().getPlayMusicKey() != null&&MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey())!=null&&MyApp.get().getRadioMusicDatasMap().get(MyApp.get().getPlayMusicKey()).size()>0) {
            getSlidingMenu().setSlidingEnabled(true);
            loadingView.setVisibility(View.GONE);
        }
       
        // The flag is cleared before the dialog is posted, so the guide appears only on the first
        // resume that sees the flag set.
        if (MyApp.get().isFirstPlay()) {
            MyApp.get().setFirstPlay(false);
            new Handler().post(new Runnable() {
                @Override
                public void run() {

                    GuidDialog dialog = new GuidDialog(MainActivity.this,
                            R.style.Transparent);
                    dialog.setFirst("isFirstPlay");
                    dialog.show();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        // Marks the activity visible and tells the service with status 7; onStop undoes this with
        // status 8.
        MyApp.get().setMainActivityActive(true);
        Intent intent = new Intent("com.dallalor.servicemusic");
        intent.putExtra("status", 7);
        sendBroadcast(intent);
        super.onStart();
    }

    private void showCover() {
        loadingView.setVisibility(View.VISIBLE);
        loadingView.setOnClickListener(this);
        Animation animFadein = AnimationUtils.loadAnimation(this,
                R.anim.loading);
        loadingView.findViewById(R.id.loading_image).setAnimation(animFadein);
        getSlidingMenu().setSlidingEnabled(false);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // With a network, the cover stays up until the service replies with status 3 or
                // 11; without one, it is removed at once so the user is not blocked.
                if (NetWorkUtil.isNetworkAvailable(MyApp.get())) {
                    NetWorkUtil.getConnectedType(MyApp.get());
                } else {
                    // no network: hide the loading cover
                    getSlidingMenu().setSlidingEnabled(true);
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

	private void initFragment() {
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
		mainTopFragment = MainTopFragment.getInstance(this);
		playerFragment = new PlayerFragment();
		// Both frames are replaced in one committed transaction.
		t.replace(R.id.top_frame, mainTopFragment).replace(R.id.content_frame,
				playerFragment).commit();
		// LEFT_RIGHT mode is required for the right-hand secondary menu set on the next lines to
		// be reachable.
		this.getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);

		this.getSlidingMenu().setSecondaryMenu(R.layout.right_frame);
		this.getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		currectMainFragment.onClick(v);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isReturn = true;
		// isReturn stays true for back and the volume keys, so Android treats those events as
		// consumed; other keys take the superclass result.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first lets the superclass handle an open left or right menu; only when both
			// menus are closed does it ask to exit.
			if (getSlidingMenu().isMenuShowing()||getSlidingMenu().isSecondaryMenuShowing()) {
				super.onKeyDown(keyCode, event);
			} else {
				exitApp();
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Volume keys are routed to the player fragment instead of the default handling.
			playerFragment.upVolume();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			playerFragment.downVolume();
			break;
		default:
			isReturn = super.onKeyDown(keyCode, event);
			break;
		}
		return isReturn;
	}

	public void exitApp() {
		final DefaultDialog dialog = new DefaultDialog(this, R.style.MyDialog);
		DialogListener dialogListener = new DialogListener() {

			@Override
			public void submit() {
				// Confirming exit removes the notification and clears the shared track map and the
				// current track before finishing and killing the process, so nothing is left
				// playing.
				MusicService.removeNotification();
				MyApp.get().getRadioMusicDatasMap().clear();
				MyApp.get().setCurrectMusicData(null);
				dialog.dismiss();
				MainActivity.this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}

			@Override
			public void cancel() {
				dialog.dismiss();
			}
		};
		// Touching outside the dialog does not dismiss it; only the two buttons close it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContent(getString(R.string.sure_exit_app))
				.setSubmit(getString(R.string.ok))
				.setCancel(getString(R.string.cancel))
				.setDialogListener(dialogListener);
		dialog.show();
	}

	public void closeDallaLor() {
		finish();
	}

	public MainTopFragment getMainTopFragment() {
		return mainTopFragment;
	}

	public void setCurrectMainFragment(BaseFragment currectFragment) {
		this.currectMainFragment = currectFragment;
	}

	public void startSearch() {
		startActivity(new Intent(this, SearchActivity.class));
	}

	@Override
	protected void onStop() {
		MyApp.get().setMainActivityActive(false);
		Intent intent = new Intent("com.dallalor.servicemusic");
		intent.putExtra("status", 8);
		sendBroadcast(intent);

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Status 101 is sent after super.onDestroy, and then the receiver registered in onCreate
		// is released.
		super.onDestroy();
		Intent intent = new Intent("com.dallalor.servicemusic");
		intent.putExtra("status", 101);
		sendBroadcast(intent);
		unregisterReceiver(mMusicBroadcastReceiver);
	}

	/**
	 * The status codes sent to the service are 0 stop, 1 play, 4 next, 5 previous and 15 seek.
	 */
	public void stopPlay() {
		Intent intent = new Intent("com.dallalor.servicemusic");
		intent.putExtra("status", 0);
		sendBroadcast(intent);
	}

	public void startPlay() {
		LOG.e("#####mainactivity startPlay");
		Intent intent = new Intent("com.dallalor.servicemusic");
		intent.putExtra("status", 1);
		sendBroadcast(intent);
	}

	public void nextPlay() {
		Intent intent = new Intent("com.dallalor.servicemusic");
		intent.putExtra("status", 4);
		sendBroadcast(intent);
		// Resets the shown duration and positions to zero until the service reports the new track
		// with status 9.
		playerFragment.setPostion(0, 0, 0);
	}

	public void prePlay() {
		Intent intent = new Intent("com.dallalor.servicemusic");
		intent.putExtra("status", 5);
		sendBroadcast(intent);
	}

	public void playSeekTo(int seekTo) {
		Intent intent = new Intent("com.dallalor.servicemusic");
		intent.putExtra("status", 15);
		// The seek target travels in the "play_seek_to" extra alongside status 15.
		intent.putExtra("play_seek_to", seekTo);
		sendBroadcast(intent);
	}

	public AudioManager getAudio() {
		return audio;
	}

	private class MusicBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dallalor.activitymusic".equals(action)) {
				// A missing status defaults to 100, which matches no case, so the intent is
				// ignored.
				switch (intent.getIntExtra("status", 100)) {
				case 0:
					playerFragment.setStop();
					break;
				case 1:
					playerFragment.setPlaying();
					break;
				case 3:

					// Status 3 means the data is ready: the cover is removed and the menu is
					// unlocked.
					getSlidingMenu().setSlidingEnabled(true);
					loadingView.setVisibility(View.GONE);
					// "is_play" defaults to 1, so a status 3 without that extra also starts
					// playback; only an explicit non-1 value skips it.
					if (intent.getIntExtra("is_play", 1) == 1) {
						startPlay();
					}
					break;
				case 9:
					// Arguments are total duration, play position and download position, in that
					// order; any missing extra becomes 0.
					playerFragment.setPostion(
							intent.getIntExtra("all_duration", 0),
							intent.getIntExtra("play_positon", 0),
							intent.getIntExtra("download_position", 0));
					break;

				case 11:
					// Status 11 hides the cover but leaves sliding unchanged, then refreshes the
					// player view.
					loadingView.setVisibility(View.GONE);
					playerFragment.updateUI();
					break;

				default:
					break;
				}
			}
		}
	}

    public PlayerFragment getPlayerFragment() {
        return playerFragment;
    }
}
