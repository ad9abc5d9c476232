/*
 * Round-trips the three record layouts with the game's own save and load calls, all inside
 * Emulator.paused on a main menu reached once in start. Each test writes known values, saves,
 * overwrites the values in memory, loads and compares. The progress test also checks that a save
 * during level-select play leaves the stored level alone, the stats test checks the awards set on
 * load, and the profile test checks strings including a long email.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The record layouts: what each save writes, its load reads back. */
public class RecordsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.mainMenu();
    }

    @Test
    public void progressRoundTripsAndLevelSelectPlayDoesNotSave() throws Exception {
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                // The ten high scores are in falling order and are cloned, so the array compared
                // at the end is not the one the game holds.
                int[] scores = {9000, 800, 70, 6, 5, 4, 3, 2, 1, 0};
                Emulator.set("languageIndex", 2);
                Emulator.set("hardMode", true);
                Emulator.set("currentLevel", 5);
                Emulator.set("heroScore", 123456);
                Emulator.set("heroHealth", 4);
                Emulator.set("heroLives", 2);
                Emulator.set("unlockedLevel", 6);
                Emulator.set("highScores", scores.clone());
                Emulator.call("saveProgress");
                // These fields are reset before the load, so finding the saved values afterwards
                // shows they came from the record.
                Emulator.set("languageIndex", 0);
                Emulator.set("hardMode", false);
                Emulator.set("currentLevel", 1);
                Emulator.set("heroScore", 0);
                Emulator.set("highScores", new int[10]);
                Emulator.call("loadProgress");
                assertEquals(2, Emulator.getInt("languageIndex"));
                assertEquals(Boolean.TRUE, Emulator.get("hardMode"));
                assertEquals(5, Emulator.getInt("currentLevel"));
                assertEquals(123456, Emulator.getInt("heroScore"));
                assertEquals(4, Emulator.getInt("heroHealth"));
                assertEquals(2, Emulator.getInt("heroLives"));
                assertEquals(6, Emulator.getInt("unlockedLevel"));
                assertArrayEquals(scores, (int[]) Emulator.get("highScores"));

                // With levelSelectPlay set, saving level 9 must leave the stored level 5 in place.
                Emulator.set("levelSelectPlay", true);
                Emulator.set("currentLevel", 9);
                Emulator.call("saveProgress");
                Emulator.set("levelSelectPlay", false);
                Emulator.call("loadProgress");
                assertEquals(5, Emulator.getInt("currentLevel"));
            }
        });
    }

    @Test
    public void statsRoundTripAndDeriveTheirAwards() throws Exception {
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.set("awardScore", 45000);
                Emulator.set("awardLevel5", true);
                Emulator.set("kind3Kills", 250);
                Emulator.set("normalWins", 3);
                Emulator.set("profileScore", 777);
                Emulator.set("profileAwardType4Kills", true);
                Emulator.set("profileKind3Kills", 12);
                Emulator.call("saveStats");
                Emulator.set("awardScore", 0);
                Emulator.set("awardLevel5", false);
                Emulator.set("kind3Kills", 0);
                Emulator.set("normalWins", 0);
                Emulator.set("profileScore", 0);
                Emulator.set("profileAwardType4Kills", false);
                // awardKind3Kills and awardScore40k are cleared here and must be true after
                // loadStats, with 250 kills and an award score of 45000 in the record.
                Emulator.set("awardKind3Kills", false);
                Emulator.set("awardScore40k", false);
                Emulator.set("profileKind3Kills", 0);
                Emulator.call("loadStats");
                assertEquals(45000, Emulator.getInt("awardScore"));
                assertEquals(Boolean.TRUE, Emulator.get("awardLevel5"));
                assertEquals(250, Emulator.getInt("kind3Kills"));
                assertEquals(Boolean.TRUE, Emulator.get("awardKind3Kills"));
                assertEquals(Boolean.TRUE, Emulator.get("awardScore40k"));
                assertEquals(3, Emulator.getInt("normalWins"));
                assertEquals(777, Emulator.getInt("profileScore"));
                assertEquals(Boolean.TRUE, Emulator.get("profileAwardType4Kills"));
                assertEquals(12, Emulator.getInt("profileKind3Kills"));
            }
        });
    }

    @Test
    public void profileRoundTripsItsStrings() throws Exception {
        Emulator.paused(new Emulator.Action() {
            public void run() throws Exception {
                Emulator.set("savedName", "PLAYER");
                Emulator.set("savedPassword", "secret");
                // 130 'a' characters plus "@example.org" make a 142-character address, past the
                // 127 named in the assert below.
                String email = new String(new char[130]).replace('\0', 'a') + "@example.org";
                Emulator.set("savedEmail", email);
                Emulator.set("autoLogin", true);
                Emulator.call("saveProfile");
                // Each field is cleared to null or false, so the load has to fill every one of
                // them.
                Emulator.set("savedName", null);
                Emulator.set("savedPassword", null);
                Emulator.set("savedEmail", null);
                Emulator.set("autoLogin", false);
                Emulator.call("loadProfile");
                assertEquals("PLAYER", Emulator.get("savedName"));
                assertEquals("secret", Emulator.get("savedPassword"));
                assertEquals("an email of over 127 characters", email, Emulator.get("savedEmail"));
                assertEquals(Boolean.TRUE, Emulator.get("autoLogin"));
            }
        });
    }
}
