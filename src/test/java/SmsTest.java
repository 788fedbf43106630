/*
 * Tests the SMS order form. send opens the dialog for a mode, fills its text fields, fires the
 * send command, then waits until neither the form nor the progress screen is showing and returns
 * the result form. The sms.log property points at a temporary file before the emulator starts, and
 * each sent message appears there as number, tab, text and newline. A send with an empty number
 * must fail and leave the log at one line.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import javax.microedition.lcdui.*;
import org.junit.Test;

public class SmsTest {
    /** Opens view mode of GameLogic.showInfoDialog, types the number (and text), presses "send". */
    static Form send(GameLogic game, int mode, String number, String text) throws Exception {
        game.showInfoDialog(mode);
        Emu.waitFor(() -> GameLogic.getDisplay().getCurrent() instanceof OrderForm, 5000);
        OrderForm form = (OrderForm) GameLogic.getDisplay().getCurrent();
        ((TextField) form.get(mode == 3 ? 0 : 1)).setString(number);
        if (text != null) ((TextField) form.get(1)).setString(text);
        form.commandAction(new Command(Localization.lookup("send"), Command.SCREEN, 1), form);
        Emu.waitFor(() -> !(GameLogic.getDisplay().getCurrent() instanceof OrderForm)
                && !Localization.lookup("order_progress").equals(GameLogic.getDisplay().getCurrent().getTitle()), 10000);
        return (Form) GameLogic.getDisplay().getCurrent();
    }

    @Test
    public void sendsAndFailsOnEmptyNumber() throws Exception {
        File log = File.createTempFile("sms", ".log");
        System.setProperty("sms.log", log.getPath());
        GameLogic game = Emu.start();

        Form sent = send(game, 3, "+79001234567", "Hello, Durak");
        assertEquals(Localization.lookup("order_sended_title"), sent.getTitle());
        assertEquals("+79001234567\tHello, Durak\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));

        Form failed = send(game, 2, "", null);
        assertEquals(Localization.lookup("order_failed_title"), failed.getTitle());
        assertEquals(1, Files.readAllLines(log.toPath()).size());
    }
}
