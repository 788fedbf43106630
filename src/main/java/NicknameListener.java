/*
 * Handles OK on the nickname form on a new thread. It validates MainForm.nickField, uppercases it,
 * stores it in GameLogic and BaseConnection, saves settings, redraws, and then runs the action id
 * deferred by MainForm.askNickname.
 */
import com.mobileap.utils.LoginUtils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class NicknameListener implements CommandListener {

    public final void commandAction(Command c, Displayable d) {
      // Any other command on the nickname form is ignored.
      if (c == okCommand) {
        new Thread() {

          public final void run() {
            if (MainForm.nickField.size() == 0) {
              new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), Localization.lookup("badnick"));
              return;
            }
            // Validation runs on the text as typed, before it is uppercased below.
            if (!LoginUtils.isValidName(MainForm.nickField.getString())) {
              new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), Localization.lookup("badname"));
              return;
            }
            MainForm.nickField.setString(MainForm.nickField.getString().toUpperCase());
            GameLogic.nickname = MainForm.nickField.getString();
            BaseConnection.setNickname(GameLogic.nickname);
            SettingsStore.save(false);
            MainForm.client.refreshScreen();
            MainForm.client.screens.execute(actionId);
          }

        }.start();
      }
    }

    /**
     * The MainForm argument is not kept; the field is reached through MainForm's static nickField.
     */
    NicknameListener(MainForm mainform, Command command, int i) {
      okCommand = command;
      actionId = i;
    }

    private final Command okCommand;
    private final int actionId;
  }
