/*
 * Robolectric tests drive MainActivity through its buttons, seek bar, back key and lifecycle, then
 * check the title text, the play button's drawable, the seek bar and the activity's private
 * player. The helpers click views, move the main looper's clock forward and read the player by
 * reflection, so each assertion sees what the activity's posted work did in that time. Every test
 * gets a fresh activity from the @Before method. Positions such as 3000 ms follow from the seconds
 * passed, because ShadowMediaPlayer counts playback against that same clock.
 */
package zenrero.kannosaimin_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity as the phone's launcher would, with the shipped assets. ShadowMediaPlayer
 * stands in for the phone's decoder: every track is told to last 185.4 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Duration 185400 ms with a preparation delay of 0, so prepare finishes at once; it has to
        // be installed before setup so the first track loads with it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(185400, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Advances the clock and runs every task that falls due; pass(0) runs only tasks already
     * posted, without moving time.
     */
    private static void pass(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private MediaPlayer player() {
        // Reads the private field named mp, so renaming that field in MainActivity breaks every
        // test that calls this.
        return ReflectionHelpers.getField(activity, "mp");
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.trackTitletextView)).getText().toString();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekBar1);
    }

    private int playButtonImage() {
        ImageButton play = activity.findViewById(R.id.imgbtn_play);
        // Compares the resource id the drawable was loaded from, which tells btn_play apart from
        // btn_stop.
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startShowsTrackOne() {
        assertEquals("はじまりの音", title());
        // 185400 ms shows as 185, so the maximum is kept in whole seconds with the fraction
        // dropped.
        assertEquals(185, seekBar().getMax());
    }

    @Test
    public void playPausesAndResumes() {
        click(R.id.imgbtn_play);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.btn_stop, playButtonImage());
        pass(3);
        click(R.id.imgbtn_play);
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.btn_play, playButtonImage());
        pass(2);
        // Paused at 3 s, the two seconds that pass leave the position at 3000; after resuming, one
        // more second gives 4000.
        assertEquals(3000, player().getCurrentPosition());
        click(R.id.imgbtn_play);
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.btn_stop, playButtonImage());
        pass(1);
        assertEquals(4000, player().getCurrentPosition());
    }

    @Test
    public void seekBarFollowsPlayerAndDraggingSeeks() {
        click(R.id.imgbtn_play);
        pass(3);
        // Three seconds of play give progress 3, one step per second.
        assertEquals(3, seekBar().getProgress());
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar()).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar());
        seekBar().setProgress(42);
        pass(2);
        // While a drag is in progress, timed updates must not overwrite the dragged value even as
        // time passes.
        assertEquals(42, seekBar().getProgress());
        listener.onStopTrackingTouch(seekBar());
        // The seek happens in work posted on release, so the looper must run before the position
        // is checked.
        pass(0);
        assertEquals(42000, player().getCurrentPosition());
        pass(1);
        // Progress resumes from the new spot: 42 plus one second gives 43.
        assertEquals(43, seekBar().getProgress());
    }

    @Test
    public void nextLoadsNextTrackAndWraps() {
        MediaPlayer first = player();
        click(R.id.imgbtn_next);
        assertEquals("ふたつめの音", title());
        // Changing track makes a new MediaPlayer instead of reusing the old one.
        assertNotSame(first, player());
        assertFalse(player().isPlaying());
        click(R.id.imgbtn_next);
        assertEquals("おわりの音", title());
        click(R.id.imgbtn_play);
        // Next on the last track wraps to the first and keeps playing because playback was on.
        click(R.id.imgbtn_next);
        assertEquals("はじまりの音", title());
        assertTrue(player().isPlaying());
    }

    @Test
    public void prevRewindsThenGoesBackAndStopsAtTrackOne() {
        click(R.id.imgbtn_next);
        click(R.id.imgbtn_play);
        pass(2);
        // Two seconds into a track, prev rewinds it to 0 instead of changing track.
        click(R.id.imgbtn_prev);
        pass(0);
        assertEquals("ふたつめの音", title());
        assertEquals(0, player().getCurrentPosition());
        assertEquals(0, seekBar().getProgress());
        // At position 0, prev goes back one track and keeps playing.
        click(R.id.imgbtn_prev);
        assertEquals("はじまりの音", title());
        assertTrue(player().isPlaying());
        MediaPlayer first = player();
        // On the first track, prev keeps the same player and title.
        click(R.id.imgbtn_prev);
        assertEquals("はじまりの音", title());
        assertSame(first, player());
    }

    @Test
    public void finishedTrackStartsTheNextUntilTheLast() {
        click(R.id.imgbtn_play);
        // 186 s is past the 185.4 s length, so completion fires and the next track starts on its
        // own.
        pass(186);
        assertEquals("ふたつめの音", title());
        assertTrue(player().isPlaying());
        click(R.id.imgbtn_next);
        // Completion of the last track stops playback and resets the button to btn_play.
        pass(186);
        assertEquals("おわりの音", title());
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.btn_play, playButtonImage());
        click(R.id.imgbtn_play);
        assertTrue(player().isPlaying());
    }

    @Test
    public void infoButtonOpensInfoScreen() {
        click(R.id.imgbtn_info);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        ViewGroup content = info.findViewById(android.R.id.content);
        assertEquals(info.getString(R.string.app_name),
                ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void backWhilePlayingAsksThenKeepsPlayingOrFinishes() {
        click(R.id.imgbtn_play);
        back();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Negative dismisses and playback goes on; pass(0) lets the dismissal run.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pass(0);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertTrue(player().isPlaying());
        back();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhenNotPlayingFinishes() {
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingStopsSeekBarButNotPlayerAndDestroyReleases() {
        // Play, pause, play: the player ends up running.
        click(R.id.imgbtn_play);
        click(R.id.imgbtn_play);
        click(R.id.imgbtn_play);
        // Progress stays 0 through three seconds once stopped, so the seek bar timer ends with the
        // activity.
        controller.pause().stop();
        pass(3);
        assertEquals(0, seekBar().getProgress());
        assertTrue(player().isPlaying());
        controller.restart().resume();
        pass(1);
        // 3 s while stopped plus 1 s gives 4, so the player ran on while the screen was gone.
        assertEquals(4, seekBar().getProgress());
        MediaPlayer mp = player();
        controller.pause().stop().destroy();
        // Destroy releases the player, leaving its shadow in state END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void trackListGivesTimeText() {
        TrackList trackList = new TrackList(activity);
        // 185 s becomes minutes and seconds padded to two digits: 3 min 5 s.
        assertEquals("03:05", trackList.transPlayTime(185));
        click(R.id.imgbtn_play);
        pass(65);
        assertEquals("03:05", trackList.getTrackTime(player()));
        // 65 s of play gives 01:05; with true, the first track's number comes out as 01.
        assertEquals("01:05", trackList.getPlayingTime(player()));
        assertEquals("01", trackList.getCurrentNumString(true));
    }
}
