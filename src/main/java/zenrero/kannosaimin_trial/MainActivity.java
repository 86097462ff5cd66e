/*
 * Plays a numbered series of mp3 assets, with play/pause, previous and next buttons and a seek
 * bar, and keeps the shared playback state in a TrackList. Each button tap goes through onClick to
 * a tap method. That method changes the track number or status in TrackList and then calls init(),
 * which rebuilds the MediaPlayer for the current track and starts it at once only if the status is
 * PLAY. The activity is itself the Runnable posted to the Handler, and it refreshes the seek bar
 * once a second while playing; callers remove any pending post before making a new one, so one
 * refresh loop runs. onStart does the first init() and moves the status from INIT to STOP, and
 * onDestroy releases the player.
 */
package zenrero.kannosaimin_trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;


/**
 * Serves as its own click, seek-bar, completion and refresh listener, so `this` is what gets
 * registered and also what removeCallbacks(this) cancels.
 */
public class MainActivity extends Activity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, Runnable,
        MediaPlayer.OnCompletionListener{

    /**
     * Holds the 1-based current track number and the status code that every handler here reads;
     * the activity keeps no status of its own.
     */
    private TrackList trackList;
    /**
     * Created on the main thread, so run() executes there and may update the seek bar.
     */
    private Handler handler;
    /**
     * Null until the first init() and again after onDestroy; tapPlayBtn and tapPrevBtn check for
     * null before using it.
     */
    private MediaPlayer mp;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 情報ページ.
        this.findViewById(R.id.imgbtn_info).
                setOnClickListener(this);
        // 再生ボタン.
        this.findViewById(R.id.imgbtn_play).
                setOnClickListener(this);
        // 次トラックボタン.
        this.findViewById(R.id.imgbtn_next).
                setOnClickListener(this);
        // 戻るボタン.
        this.findViewById(R.id.imgbtn_prev).
                setOnClickListener(this);
        // シークバー
        ((SeekBar) this.findViewById(R.id.seekBar1)).
                setOnSeekBarChangeListener(this);

        // トラックリストの作成
        trackList = new TrackList(this);
        // 生成確認
        if(trackList.getErrFlg()){
            // finish() only schedules the close, so onCreate still runs on and creates the Handler
            // below.
            this.finish();
        }
        //Handlerを作成
        handler = new Handler();
    }


    //mediaplayerの初期化
    private void init(){
        //MediaPlayerが二重に作成されないようにする
        try{
            // An existing player is stopped, reset and released before a new one is made, so one
            // player at a time holds the audio resources.
            if (mp == null) {
                mp = new MediaPlayer();
            } else {
                mp.stop();
                mp.reset();
                mp.release();
                mp = new MediaPlayer();
            }
            // mp3ファイルを再生準備
            AssetFileDescriptor afd = this.getAssets().openFd(
                    trackList.getCurrentNumString(false) + ".mp3");
            // Reads the mp3 by offset and length within the asset; the asset name is the unpadded
            // track number, so track 3 opens "3.mp3" and track 12 opens "12.mp3".
            mp.setDataSource(
                    afd.getFileDescriptor(),
                    afd.getStartOffset(),
                    afd.getLength());
            // The player no longer needs the descriptor once setDataSource returns, so it is
            // closed before prepare().
            afd.close();
            // prepare() loads synchronously, so getDuration() below already has a value.
            mp.prepare();
            // 再生完了リスナー
            mp.setOnCompletionListener(this);

            // During the first init() the status is still INIT, and after STOP or PAUSE it is not
            // PLAY, so in those cases the new track is only prepared and waits at position 0 for
            // the play button.
            if(trackList.getStatus() == TrackList.STATUS_PLAY) {
                //再生中なのですぐに再生する
                Log.d("kannosaimin_trial", "再生中なのですぐに再生開始");
                mp.start();
                handler.post(this);
            }
        }
        catch(IOException e){
            // On a read failure the activity closes, and the return skips the title and seek bar
            // updates that need a prepared player.
            Toast.makeText(this, "mp3ファイルの読込に失敗しました",
                    Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }
        // トラック名表示
        ((TextView) this.findViewById(R.id.trackTitletextView)).setText(trackList.getCurrentTrackName());
        // シークバーの設定
        SeekBar seekbar = this.findViewById(R.id.seekBar1);
        // The seek bar counts whole seconds, so a 185,400 ms track gives a max of 185.
        seekbar.setMax(mp.getDuration()/1000);
        seekbar.setProgress(0);
    }



    // 各種ボタンを押したときに呼び出される.
    public void onClick(View v) {
        // Dispatches on the view id; each of the four buttons registered in onCreate maps to one
        // tap method.
        switch (v.getId()) {
            case R.id.imgbtn_info:
                this.tapInfoBtn();
                break;

            case R.id.imgbtn_play: // 再生ボタン.
                this.tapPlayBtn();
                break;

            case R.id.imgbtn_next: // 次のトラック.
                this.tapNextBtn();
                break;

            case R.id.imgbtn_prev:
                this.tapPrevBtn();
                break;
        }
    }



    private void tapInfoBtn(){
        // Intent を取得
        Intent intent = new Intent(this.getApplication(),InfoActivity.class);
        // Opening it pauses this activity, so onPause stops the seek bar refresh and onStart
        // restarts it if the status is still PLAY; the player itself keeps going.
        startActivity(intent);
    }



    // 再生ボタンタップ時
    private void tapPlayBtn() {
        // mp is null before onStart's first init() and after onDestroy, so taps at those times are
        // ignored.
        if (mp == null) {
            Log.d("kannosaimin_trial","mp is null");
            return;
        }

        Log.d("kannosaimin_trial", "now status " + trackList.getStatus());
        // Three-way toggle: STOP to PLAY, PLAY to PAUSE, PAUSE to PLAY. Any other status
        // does nothing.
        if (trackList.getStatus() == TrackList.STATUS_STOP) {
            trackList.setStatus(TrackList.STATUS_PLAY);
            Log.d("kannosaimin_trial", "mp play start");
            mp.start();

            //Handelerをrunします
            handler = new Handler();
            // Starts the once-a-second refresh loop in run().
            handler.post(this);
            ((ImageButton) this.findViewById(R.id.imgbtn_play)).setImageResource(R.drawable.btn_stop);
        }else if (trackList.getStatus() == TrackList.STATUS_PLAY) {
            trackList.setStatus(TrackList.STATUS_PAUSE);
            Log.d("kannosaimin_trial", "mp break");
            // pause() keeps the position, so going from PAUSE to PLAY resumes from the same point.
            mp.pause();
            // Stop the refresh here, as the resume below starts it on a new Handler.
            handler.removeCallbacks(this);
            ((ImageButton) this.findViewById(R.id.imgbtn_play))
                    .setImageResource(R.drawable.btn_play);

        }else if(trackList.getStatus() == TrackList.STATUS_PAUSE){
            trackList.setStatus(TrackList.STATUS_PLAY);
            mp.start();

            //Handelerをrunします
            handler = new Handler();
            handler.post(this);

            ((ImageButton) this.findViewById(R.id.imgbtn_play)).setImageResource(R.drawable.btn_stop);
        }
    }



    private void tapPrevBtn(){
        if (mp == null) {
            return;
        }
        Log.d("kannosaimin_trial", "now status " + trackList.getStatus());
        // For example, while playing at 1500 ms the track only rewinds, but at 800 ms the else
        // branch steps back a track. The 1000 ms margin lets a second tap right after a rewind
        // reach the previous track even though playback has already moved on.
        if ((trackList.getStatus() == TrackList.STATUS_PLAY && mp.getCurrentPosition() > 1000) ||
                (trackList.getStatus() != TrackList.STATUS_PLAY && mp.getCurrentPosition() != 0)) {
            ((SeekBar) this.findViewById(R.id.seekBar1)).setProgress(0);
            mp.seekTo(0);
            //再生中で1000msを越えている、または再生中以外で先頭でない場合は最初に戻す処理だけ行う。
        } else{
            // Track 1 does not wrap to the last track, unlike tapNextBtn.
            if (trackList.getCurrentNum() == 1) {
                Log.d("kannosaimin_trial", "先頭トラックなので何もしない");
            } else {
                trackList.setCurrentNum(trackList.getCurrentNum() - 1);

                // init() posts a new refresh when the status is PLAY, so the pending one is
                // removed first; without this, two loops would update the bar.
                handler.removeCallbacks(this);
                this.init();
            }
        }
    }



    private void tapNextBtn(){
        Log.d("kannosaimin_trial", "tapNextBtn");
        // Wraps around, so with 5 tracks, track 5 goes to track 1. The status is left unchanged,
        // so a playing list keeps playing on the new track, and a paused or stopped one just loads
        // it.
        if (trackList.getCurrentNum() == trackList.getMaxNum()) {
            Log.d("kannosaimin_trial", "終端トラックなのでトラック1を設定する");
            trackList.setCurrentNum(1);
        } else {
            trackList.setCurrentNum(trackList.getCurrentNum() + 1);
        }
        // Removed for the same reason as in tapPrevBtn, because init() posts again when the status
        // is PLAY; onCompletion also reaches this path.
        handler.removeCallbacks(this);
        this.init();
    }



    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only logs; the seek happens in onStopTrackingTouch, so playback does not move until the
        // finger lifts.
        Log.d("kannosaimin_trial", "seekbar changed:" + progress);

    }



    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d("kannosaimin_trial", "seekbar touch");
        // Stops the refresh so that run() does not pull the thumb back to the playing position
        // while the user drags.
        handler.removeCallbacks(this);
    }



    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d("kannosaimin_trial", "seekbar stop");
        if(trackList.getStatus() == TrackList.STATUS_PLAY){
            // The loop resumes only while playing; when paused or stopped, the bar stays where the
            // user left it.
            handler.post(this);
        }
        if (mp != null) {
            // Progress is in seconds, so a progress of 42 seeks to 42,000 ms.
            mp.seekTo(seekBar.getProgress() * 1000);
        }

    }



    @Override
    protected void onStart() {
        super.onStart();
        // The first onStart builds the player for track 1 and leaves it at STOP. Later starts keep
        // the existing player and only restart the refresh that onPause removed, if the status is
        // PLAY.
        if(trackList.getStatus() == TrackList.STATUS_INIT){
            init();
            trackList.setStatus(TrackList.STATUS_STOP);
        }else if(trackList.getStatus() == TrackList.STATUS_PLAY){
            handler.post(this);
        }
    }

    @Override
    protected void onStop() {
        Log.d("kannosaimin_trial", "onStop");
        super.onStop();
    }



    @Override
    protected void onPause() {
        Log.d("kannosaimin_trial", "onPause");
        super.onPause();
        if(handler != null){
            // Only the seek bar refresh stops while the activity is hidden; playback continues,
            // for example after moveTaskToBack.
            handler.removeCallbacks(this);
        }
    }



    @Override
    protected void onDestroy() {
        Log.d("kannosaimin_trial", "onDestroy");

        super.onDestroy();

        if (mp != null) {
            Log.d("kannosaimin_trial", "mp release");
            // stop() is called only while playing. release() follows in every case, and setting mp
            // to null makes the tap guards skip it.
            if(mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
            mp = null;
        }
    }



    @Override
    public void run() {
        // シークバーの更新
        SeekBar seekbar = this.findViewById(R.id.seekBar1);
        // Converts the position from ms to seconds to match the max set in init().
        seekbar.setProgress(mp.getCurrentPosition()/ 1000);
        // Reposts itself every 1000 ms, which forms the loop that removeCallbacks(this) ends.
        handler.postDelayed(this, 1000);

    }


    // 戻るボタンタップ時の処理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 戻るボタンタップ時の処理
            Log.d("kannosaimin_trial", "ontap KEYCODE_BACK");






            // Back while playing asks whether to quit or keep playing in the background; in any
            // other status the activity just finishes.
            if(trackList.getStatus() == TrackList.STATUS_PLAY) {
                Log.d("kannosaimin_trial", "ダイアログ表示");
                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle("選択してください");
                dlg.setMessage("音声が再生中です、バックグラウンドで再生し続けますか？");
                dlg.setPositiveButton("終了する", new BackKeyDialogClick());
                dlg.setNegativeButton("再生を続ける", new BackKeyDialogClick());
                dlg.show();
            }else{
                this.finish();
            }


            // Returning true consumes the key, so the default back handling does not also finish
            // the activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles both dialog buttons. The positive button finishes the activity, after which
     * onDestroy releases the player; the negative button moves the task to the back without
     * finishing, so the player keeps playing.
     */
    class BackKeyDialogClick implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    MainActivity.this.finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    MainActivity.this.moveTaskToBack(true);
                    break;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mplayer) {
        Log.d("kannosaimin_trial", "mp onCompletion");
        // After the last track ends, playback stops without wrapping and the status goes to STOP.
        // Otherwise advance, and init() starts the next track because the status is still PLAY.
        if (trackList.getCurrentNum() == trackList.getMaxNum()) {
            //終端トラックなので停止状態にする
            trackList.setStatus(TrackList.STATUS_STOP);
            handler.removeCallbacks(this);
            ((ImageButton) this.findViewById(R.id.imgbtn_play)).setImageResource(R.drawable.btn_play);
        } else {
            // tapNextBtn never wraps here, since the last track takes the branch above.
            this.tapNextBtn();
        }
    }


}
