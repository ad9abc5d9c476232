import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

import org.junit.Test;

/** Job 16: music and effects play through MMAPI players into the sound card's stand-in. */
public class SoundTest {
    private static int music() throws Exception {
        return Emulator.getInt("musicChannel");
    }

    private static Player player(int slot) throws Exception {
        return (Player) ((Object[]) Emulator.get("players"))[slot];
    }

    /** The stand-in's open line of that kind, running, or null. */
    private static DataLine running(Class<?> kind) {
        for (Line l : AudioSystem.getMixer(SilentMixerProvider.INFO).getSourceLines()) {
            if (kind.isInstance(l) && ((DataLine) l).isRunning()) {
                return (DataLine) l;
            }
        }
        return null;
    }

    /** From the main menu: Options, right until the sound setting is music (musicOn) or effects (sfxOn), back. */
    private static void setting(String flag) throws Exception {
        Emulator.mainMenu();
        Emulator.choose(48);
        for (int i = 0; i < 3 && !(Boolean) Emulator.get(flag); i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.SOFT_RIGHT);
    }

    @Test
    public void musicPlaysToItsEndStopsOnPauseAndWithTheSettingOff() throws Exception {
        setting("musicOn");
        assertTrue(Emulator.waitFor(3000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return music() >= 0 && player(music()).getState() == Player.STARTED;
            }
        }));
        final int slot = music();
        assertEquals(32768, ((int[]) Emulator.get("channelSoundIds"))[slot]);
        // the synthesizer plays into the device in real time
        DataLine line = running(SourceDataLine.class);
        long before = line.getLongFramePosition();
        Thread.sleep(500);
        long frames = line.getLongFramePosition() - before;
        assertTrue(frames + " frames in 0.5 s", frames > 44100 / 4 && frames < 44100);

        // the track's end (8 s) reaches the game: the loop count (-1, for ever) goes down and the
        // restart is handed to the sound loop
        assertTrue(Emulator.waitFor(12000, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return ((int[]) Emulator.get("playerLoops"))[slot] == -2;
            }
        }));

        Object canvas = Emulator.canvas();
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertNull(player(slot));
        Emulator.press(Emulator.FIRE);
        assertEquals(Player.STARTED, player(slot).getState());

        // Options: music, effects, off
        Emulator.choose(48);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(-1, music());
        assertTrue(player(slot) == null || player(slot).getState() != Player.STARTED);
        Emulator.call("requestPlay", 32768, -1);
        Thread.sleep(500);
        assertEquals(-1, music());
    }

    @Test
    public void anEffectPlaysWhenTheHeroIsHurt() throws Exception {
        setting("sfxOn");
        Emulator.play();
        boolean played = false;
        for (long end = System.currentTimeMillis() + 15000; !played && System.currentTimeMillis() < end; Thread.sleep(2)) {
            played = running(Clip.class) != null;
        }
        assertTrue("an effect's clip runs", played);
        // the hurt hero's effect, a28, is the one in the pool
        int slot = 0;
        while (slot < 12 && ((int[]) Emulator.get("channelSoundIds"))[slot] != 8220) {
            slot++;
        }
        assertTrue(slot < 12);
    }
}
