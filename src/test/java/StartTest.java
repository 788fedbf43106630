/*
 * Two start checks. The first boots the emulator and fails if the message box log reports a
 * missing text key. It then collects every literal key passed to Localization.lookup under
 * src/main/java, plus shablon0 to shablon6, and requires each locale's .res resource to hold all
 * of them. The second test saves language 0 and a host, changes both in memory, and checks that
 * load restores them and that the back text becomes "Back".
 */
import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import org.junit.Test;

public class StartTest {
    @Test
    public void startsToMainMenuWithEveryText() throws Exception {
        Emu.start();
        Field log = MessageBox.class.getDeclaredField("logText");
        log.setAccessible(true);
        assertFalse((String) log.get(null), ((String) log.get(null)).contains("Not Found key"));

        Set<String> keys = new TreeSet<>();
        for (int i = 0; i < 7; i++) keys.add("shablon" + i);
        Pattern p = Pattern.compile("Localization\\.lookup\\(\"([^\"]+)\"\\)");
        for (Path f : (Iterable<Path>) Files.walk(Paths.get("src/main/java"))::iterator) {
            if (!f.toString().endsWith(".java")) continue;
            Matcher m = p.matcher(new String(Files.readAllBytes(f), "UTF-8"));
            while (m.find()) keys.add(m.group(1));
        }
        for (String lang : Localization.locales) {
            Set<String> texts = new HashSet<>();
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/" + lang + ".res"));
            // The resource holds pairs of UTF strings, key then text; only the key is kept,
            // because the test checks only that each key is present.
            while (in.available() > 0) { texts.add(in.readUTF()); in.readUTF(); }
            for (String k : keys) assertTrue(lang + ".res lacks " + k, texts.contains(k));
        }
    }

    @Test
    public void secondStartReadsTheSavedLanguage() throws Exception {
        Emu.start();
        GameLogic.setLanguage(0);
        GameLogic.setServerHost("saved.example");
        assertTrue(SettingsStore.save(true));
        GameLogic.setLanguage(1);
        GameLogic.setServerHost("other.example");
        SettingsStore.load(); // as GameLogic's constructor does on a start; defaults if the CRC check fails
        assertEquals(0, GameLogic.languageIndex);
        assertEquals("saved.example", NetworkConnection.host);
        Localization.loadLocale(GameLogic.languageIndex);
        assertEquals("Back", Localization.lookup("back"));
    }
}
