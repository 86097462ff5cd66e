/*
 * Holds the playback state shared with MainActivity: a 1-based current track number, a status
 * code, and the track titles read from the asset tracklist.txt, one title per line. Line n of that
 * file is the title of track n, whose audio MainActivity plays from the asset n.mp3. The
 * constructor reads the list once and records any failure in an error flag that the caller checks,
 * since a failed read leaves the track count at 0. The other methods format track numbers and
 * playback times for display.
 */
package zenrero.kannosaimin_trial;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TrackList {
    public final static int STATUS_STOP = 0;//停止中
    public final static int STATUS_PLAY = 1;//再生中
    public final static int STATUS_PAUSE = 2;//一時停止中
    /**
     * INIT lasts only until MainActivity's first onStart, which prepares the player and sets STOP.
     */
    public final static int STATUS_INIT = 3;//初期状態
    private int status;
    /**
     * 1-based and set to 1 at construction; setCurrentNum does no range check, so callers keep it
     * within 1 to getMaxNum().
     */
    private int currentNum;
    private Context context;
    private ArrayList<String> trackList;
    /**
     * Set only when the whole file has been read; it stays 0 on failure.
     */
    private int max_track_num;
    private boolean err_flg;


    public TrackList(Context cont){
        this.context = cont;
        Log.d("kannosaimin_trial", "TrackList コンストラクタ");
        err_flg = false;
        if(!this.initTracklistData()){
            err_flg = true;
        }
        this.status = STATUS_INIT;
        this.currentNum = 1;


    }

    public boolean getErrFlg(){
        return err_flg;
    }

    public int getMaxNum(){
        return max_track_num;
    }
    public int getCurrentNum(){
        return currentNum;

    }

    public void setCurrentNum(int cnum){
        this.currentNum = cnum;
    }

    public int getStatus(){
        return this.status;
    }

    public void setStatus(int status){
        this.status = status;
    }

    public String getCurrentNumString(boolean padding){
        String numS;
        if(padding){
            // Two-digit zero padding, so 3 gives "03" while 12 stays "12".
            numS = String.format("%1$02d",this.currentNum);
        }else{
            numS = String.valueOf(this.currentNum);
        }
        return numS;
    }

    //曲名を調べて返す
    public String getCurrentTrackName(){
        if(trackList == null){
            return "";
        }else{
            // The index is currentNum - 1, so track 1 shows the first line of the file.
            return trackList.get(this.currentNum - 1) ;
        }
    }

    /**
     * Splits seconds into mm:ss, so 125 gives "02:05"; minutes are not capped, so 6000 gives
     * "100:00".
     */
    public String transPlayTime(int time){
        // 再生時間の指定. minutes:secondsで表現できる
        int minutes = time / 60;
        int seconds = time % 60;
        String minutesS = String.format("%1$02d", minutes);
        String secondsS = String.format("%1$02d", seconds);

        return minutesS + ":" + secondsS;
    }

    public String getTrackTime(MediaPlayer mp){
        // Both helpers drop the milliseconds before formatting, so 185,400 ms gives "03:05".
        return this.transPlayTime(mp.getDuration() / 1000);
    }

    public String getPlayingTime(MediaPlayer mp){
        return this.transPlayTime(mp.getCurrentPosition() / 1000);
    }

    private boolean initTracklistData(){
        trackList = new ArrayList<String>();
        try {
            AssetManager assetManager = context.getResources().getAssets();
            InputStream inputStream = assetManager.open("tracklist.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String songname;
            // Each line becomes a track title, empty lines included.
            while( ( songname = reader.readLine() ) != null ){
                this.trackList.add(songname);
            }
            reader.close();
        }catch(Exception e){
            Toast.makeText(context, "トラックリストファイルの読込に失敗しました",
                    Toast.LENGTH_LONG).show();
            return false;
        }
        max_track_num = trackList.size();
        return true;
    }


}
