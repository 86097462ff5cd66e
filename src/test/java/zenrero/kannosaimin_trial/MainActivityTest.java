package zenrero.kannosaimin_trial;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts MainActivity as the phone's launcher would, with the shipped assets. ShadowMediaPlayer
 * stands in for the phone's decoder: every track is told to last 185.4 seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(185400, 0));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsTrackOne() {
        assertEquals("はじまりの音",
                ((TextView) activity.findViewById(R.id.trackTitletextView)).getText().toString());
        assertEquals(185, ((SeekBar) activity.findViewById(R.id.seekBar1)).getMax());
    }
}
