/*
 * Builds one of several input screens picked by a form mode: login, registration, server address,
 * game password, opponent or agreement. It then reuses itself, and static fields shared across
 * instances, for the chat log, message writing, new-contact and template screens. Each show method
 * sets ScreenManager.currentScreen, so commandAction can give the same OK, back or send command a
 * different meaning on each screen. OK work runs on its own thread. It ends by sending a login,
 * executing an action on client.screens, or serialising contacts and requesting status. returnMode
 * holds the screen that back and several OK paths return to.
 */
import com.mobileap.utils.LoginUtils;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Listens both to screen commands (from this form, messageBox and shablonList) and to item
 * commands from the two buttons on the registration form.
 */
public final class MainForm extends Form implements CommandListener, ItemCommandListener {

  /**
   * Static and overwritten by every constructor call, so all instances and NicknameListener use
   * the game passed to the most recent constructor.
   */
  protected static GameLogic client;
  protected static TextField loginName;
  static TextField nickField;
  protected static TextField passwordField;
  /**
   * Replaced by buildPasswordForm and buildOpponentForm; the OK handlers for screens 45 and 46
   * read whichever instance was created last.
   */
  protected static TextField gamePassField = new TextField(Localization.lookup("pswd"), "", 10, TextField.PASSWORD);
  public static TextField serverField;
  public static TextField portField;
  protected static TextField opponentField;
  private static List shablonList;
  /**
   * Three slots; buildPasswordForm fills all of them but appends only DurakGame.playerCount - 1.
   */
  protected static TextField[] playerFields = new TextField[3];
  /**
   * Created up front so it is never null when clearCommands calls removeCommand on it before any
   * write box has been opened; the write and new-contact screens replace it.
   */
  protected static TextBox messageBox = new TextBox("", "", 255, TextField.ANY);
  static ChoiceGroup agreeGroup;
  private Command okCommand;
  private Command backCommand;
  private Command writeCommand;
  private Command saveCommand;
  private Command cleanCommand;
  private Command sendCommand;
  private Command shablonsCommand;
  static TextField messageField;
  /**
   * Updated in the constructor and in submitLogin only when the current screen is below 41 and not
   * 21; the login and registration builders force it to 11, and askNickname copies the current
   * screen into it.
   */
  protected static int returnMode;
  /**
   * Reset to empty by buildPasswordForm and filled by OK on screen 45.
   */
  protected static String inviteText;
  private Command genPassCommand;
  private Command checkNickCommand;

  /**
   * Captures returnMode from the previous screen before currentScreen is overwritten further down,
   * builds the items for formMode, and attaches only OK and back.
   */
  public MainForm(GameLogic game, int formMode, String s) {
    super(s);
    client = game;
    // For example, arriving from screen 11 records 11, while arriving from 44 or 21 leaves the
    // earlier value.
    if (ScreenManager.currentScreen < 41 && ScreenManager.currentScreen != 21) {
      MainForm.returnMode = ScreenManager.currentScreen;
    }
    // A mode without a case adds no items but still gets the commands and becomes the current
    // screen.
    switch (formMode) {
      case 41:
        buildLoginForm();
        break;

      case 44:
        initServerFields(true);
        break;

      case 45:
        buildPasswordForm();
        break;

      case 46:
        buildOpponentForm();
        break;

      case 52:
        buildAgreementForm();
        break;

      case 53:
        setTitle(Localization.lookup("reg_new_u"));
        GameLogic.registering = true;
        buildRegisterForm();
        break;

    }
    // Set after the builders run, so later commands dispatch on this form's mode.
    ScreenManager.currentScreen = formMode;
    okCommand = new Command(Localization.lookup("ok"), Command.OK, 1);
    backCommand = new Command(Localization.lookup("back"), Command.BACK, 2);
    saveCommand = new Command(Localization.lookup("save_contact"), Command.SCREEN, 2);
    cleanCommand = new Command(Localization.lookup("clean_log"), Command.SCREEN, 2);
    // createCommands replaces the save and clean commands made just above and creates the write,
    // send and template commands, none of which are attached here.
    createCommands();
    addCommand(okCommand);
    addCommand(backCommand);
    setCommandListener(this);
  }

  /**
   * With reuseNickname set and a non-empty stored nickname, the action runs at once on a new
   * thread. Otherwise a nickname form is shown, and NicknameListener runs the action after
   * validating the entry.
   */
  public final void askNickname(final int actionId, boolean reuseNickname) {
    if (reuseNickname && !GameLogic.nickname.equals("")) {
      new Thread() {

        public final void run() {
          MainForm.client.screens.execute(actionId);
        }

      }.start();
      return;
    }
    Form nickForm = new Form(Localization.lookup("enter_name"));
    nickForm.append(Localization.lookup("badname"));
    // Prefilled with the current nickname and limited to 8 characters.
    nickField = new TextField("", GameLogic.nickname, 8, TextField.URL);
    nickForm.append(nickField);
    Command nickOkCmd = new Command(Localization.lookup("ok"), Command.OK, 1);
    nickForm.addCommand(nickOkCmd);
    nickForm.setCommandListener(new NicknameListener(this, nickOkCmd, actionId));
    MainForm.returnMode = ScreenManager.currentScreen;
    GameLogic.showScreen(nickForm);
  }

  /**
   * Prefills name and password from the stored credentials. initServerFields(false) creates the
   * server and port fields without showing them, so submitLogin can still read their defaults. An
   * exception is logged and leaves the form partly built.
   */
  private void buildLoginForm() {
    try {
      MainForm.returnMode = 11;
      loginName = new TextField(Localization.lookup("name"), GameLogic.userName, 8, TextField.URL);
      passwordField = new TextField(Localization.lookup("pswd"), GameLogic.password, 10, TextField.URL);
      append(loginName);
      append(passwordField);
      initServerFields(false);
      return;
    } catch (Exception e) {
      MessageBox.appendLog((new StringBuffer()).append("CreateLoginForm failed - ").append(e.toString()).toString());
      e.printStackTrace();
      return;
    }
  }

  /**
   * The check-name and generate-password buttons route their default commands to
   * commandAction(Command, Item).
   */
  private void buildRegisterForm() {
    try {
      MainForm.returnMode = 11;
      append(Localization.lookup("reg_warn"));
      loginName = new TextField(Localization.lookup("name"), GameLogic.userName, 8, TextField.URL);
      StringItem checkNickItem = new StringItem(null, Localization.lookup("check_nick_t"), Item.BUTTON);
      checkNickCommand = new Command(Localization.lookup("check_nick_t"), Command.ITEM, 1);
      checkNickItem.setDefaultCommand(checkNickCommand);
      checkNickItem.setItemCommandListener(this);
      StringItem genPassItem = new StringItem(null, Localization.lookup("gen_pass"), Item.BUTTON);
      genPassCommand = new Command(Localization.lookup("gen_pass"), Command.ITEM, 1);
      genPassItem.setDefaultCommand(genPassCommand);
      genPassItem.setItemCommandListener(this);
      passwordField = new TextField(Localization.lookup("pswd"), GameLogic.password, 10, TextField.URL);
      append(loginName);
      append(Localization.lookup("check_nick_l"));
      append(checkNickItem);
      append(genPassItem);
      append(passwordField);
      initServerFields(false);
      return;
    } catch (Exception e) {
      MessageBox.appendLog((new StringBuffer()).append("CreateLoginForm failed - ").append(e.toString()).toString());
      e.printStackTrace();
      return;
    }
  }

  private void buildAgreementForm() {
    try {
      append(Localization.lookup("agree_txt"));
      // A single checkbox at index 0, which OK on screen 52 tests.
      agreeGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
      agreeGroup.append(Localization.lookup("agree_cnfrm"), null);
      append(agreeGroup);
      return;
    } catch (Exception e) {
      MessageBox.appendLog((new StringBuffer()).append("CreateAgreementForm failed - ").append(e.toString()).toString());
      return;
    }
  }

  private void buildPasswordForm() {
    try {
      inviteText = "";
      gamePassField = new TextField(Localization.lookup("game_pass"), "", 10, TextField.PASSWORD);
      append(gamePassField);
      for (int i = 0; i < playerFields.length; i++) {
        playerFields[i] = new TextField((new StringBuffer()).append(Localization.lookup("player")).append(" #").append(i + 1).toString(), "", 8, TextField.URL);
      }

      // For example, with playerCount 4 three player fields are shown, and with 2 only one.
      for (int j = 0; j < DurakGame.playerCount - 1; j++) {
        append(playerFields[j]);
      }

      return;
    } catch (Exception e) {
      MessageBox.appendLog((new StringBuffer()).append("CreatePasswordForm failed - ").append(e.toString()).toString());
      return;
    }
  }

  private void buildOpponentForm() {
    try {
      // A null initial text shows an empty field.
      opponentField = new TextField(Localization.lookup("opp_desc"), null, 8, TextField.URL);
      gamePassField = new TextField(Localization.lookup("game_pass"), "", 10, TextField.PASSWORD);
      append(opponentField);
      append(gamePassField);
      return;
    } catch (Exception e) {
      MessageBox.appendLog((new StringBuffer()).append("CreatePasswordForm failed - ").append(e.toString()).toString());
      return;
    }
  }

  /**
   * Checks run in this order: fields present, name uppercased, server defaults filled in, name
   * rule, then, for registration only, the password rules. Credentials are stored and saved before
   * the connection is attempted.
   */
  public final void submitLogin(boolean register) {
    if (ScreenManager.currentScreen < 41 && ScreenManager.currentScreen != 21) {
      MainForm.returnMode = ScreenManager.currentScreen;
    }
    if (loginName.size() == 0 || passwordField.size() == 0) {
      new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), Localization.lookup("badlogin"));
      return;
    }
    // Uppercased before validation, so isValidName always sees the upper-case form.
    loginName.setString(loginName.getString().toUpperCase());
    // fall back to the default server address
    if (serverField.size() == 0 || portField.size() == 0) {
      serverField.setString("server.example");
      portField.setString("6077");
    }
    if (!LoginUtils.isValidName(loginName.getString())) {
      new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), Localization.lookup("badname"));
      return;
    }
    if (register) {
      // For registration the password must pass the same rule as the name.
      if (!LoginUtils.isValidName(passwordField.getString())) {
        new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), Localization.lookup("badpswd"));
        return;
      }
      if (LoginUtils.isUnsafePassword(passwordField.getString(), loginName.getString())) {
        new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), Localization.lookup("unsafepswd"));
        return;
      }
    }
    GameLogic.userName = loginName.getString();
    GameLogic.password = passwordField.getString();
    GameLogic.registering = register;
    // Saved before connecting, so the entered credentials persist even when the connection fails.
    SettingsStore.save(false);
    try {
      String s = (new StringBuffer()).append("socket://").append(serverField.getString()).append(":").append(portField.getString()).toString();
      if (register) {
        // reg
        ((NetworkConnection) client.connection).sendLogin(7, s, loginName.getString(), passwordField.getString());
      } else {
        // auth
        ((NetworkConnection) client.connection).sendLogin(6, s, loginName.getString(), passwordField.getString());
      }
    } catch (Exception e) {
      // On failure the error is shown and this form is displayed again so the user can retry.
      new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), (new StringBuffer()).append(Localization.lookup("con_error")).append(": ").append(e.toString()).toString());
      e.printStackTrace();
      GameLogic.showScreen(this);
    }
  }

  /**
   * Dispatches first on which command fired and then on ScreenManager.currentScreen. OK runs on a
   * new thread so that network calls and message boxes do not run inside the command callback.
   */
  public final void commandAction(Command command, Displayable d) {

    if (command == okCommand) {
      new Thread() {

        public final void run() {
          try {
            switch (ScreenManager.currentScreen) {
              case 41:
                submitLogin(false);
                return;

              case 45:
                // The invite holds the game password twice, once after each of two fixed texts,
                // separated by a newline.
                MainForm.inviteText = (new StringBuffer()).append("I invite you to private game 'Durak'. Password: ")
                                                          .append(gamePassField.getString()).append("\n").append("\u041F\u0440\u0438\u0433\u043B\u0430\u0448\u0430\u044E \u043F\u043E\u0438\u0433\u0440\u0430\u0442\u044C \u0432 \u043F\u0440\u0438\u0432\u0430\u0442\u043D\u0443\u044E \u0438\u0433\u0440\u0443 \u0432 '\u0414\u0443\u0440\u0430\u043A\u0430'. \u041F\u0430\u0440\u043E\u043B\u044C: ")
                                                          .append(gamePassField.getString()).toString();
                // Executes action 43 and then action 46 before redrawing.
                client.screens.execute(43);
                client.screens.execute(46);
                client.refreshScreen();
                return;

              case 44:
                // Uses the same fallback as submitLogin, then stores host and port in
                // NetworkConnection, where checkName and later calls to initServerFields read
                // them.
                if (MainForm.serverField.size() == 0 || MainForm.portField.size() == 0) {
                  MainForm.serverField.setString("server.example");
                  MainForm.portField.setString("6077");
                }
                NetworkConnection.host = MainForm.serverField.getString();
                NetworkConnection.port = MainForm.portField.getString();
                client.screens.execute(81);
                client.refreshScreen();
                return;

              case 46:
                // Checks in order: both fields filled, opponent name uppercased, name rule, not
                // the user's own name. Only then does it switch to screen 23 and run action 47.
                if (opponentField.size() == 0 || gamePassField.size() == 0) {
                  new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), Localization.lookup("badlogin"));
                  return;
                }
                opponentField.setString(opponentField.getString().toUpperCase());
                if (!LoginUtils.isValidName(opponentField.getString())) {
                  new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), Localization.lookup("badname"));
                  return;
                }
                if (opponentField.getString().equals(GameLogic.userName)) {
                  new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), "Do not write to yourself!");
                  return;
                } else {
                  client.screens.setScreen(23);
                  client.screens.execute(47);
                  client.refreshScreen();
                }
                return;

              case 52:
                // Checked: without a "Restore" application property it goes to screen 11 and hands
                // returnMode over as restoreMode; with the property it runs action 105. Unchecked:
                // it returns to returnMode.
                if (agreeGroup.isSelected(0)) {
                  if (MainForm.client.midlet.getAppProperty("Restore") == null) {
                    MainForm.client.screens.setScreen(11);
                    ScreenManager.restoreMode = MainForm.returnMode;
                    MainForm.client.refreshScreen();
                  } else {
                    MainForm.client.screens.execute(105);
                  }
                } else {
                  MainForm.client.screens.setScreen(MainForm.returnMode);
                  MainForm.client.refreshScreen();
                }
                return;

              case 53:
                submitLogin(true);
                return;

              case 24:
              case 47:
                // In mode 1 this returns directly to returnMode. Otherwise the contacts are
                // serialised into the payload, a status request is made and screen 26 is shown;
                // back on screens 48, 49 and 50 uses the same sequence.
                if (GameLogic.mode == 1) {
                  ScreenManager.currentScreen = MainForm.returnMode;
                  MainForm.client.screens.setScreen(MainForm.returnMode);
                  GameLogic.showScreen(client.screens);
                } else {
                  NetworkConnection.payload = ContactStore.serializeContacts();
                  ((NetworkConnection) client.connection).requestStatus();
                  client.screens.setScreen(26);
                  client.refreshScreen();
                }
                return;

              case 48:
                // Screen 48 is a write box, so OK reopens the current contact's log without
                // sending.
                openChatLog(ContactStore.currentIndex);
                return;

              case 49:
                if (messageBox.size() == 0) {
                  new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), Localization.lookup("badnick"));
                  return;
                }
                messageBox.setString(messageBox.getString().toUpperCase());
                if (!LoginUtils.isValidName(messageBox.getString())) {
                  new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), Localization.lookup("badname"));
                  return;
                }
                // Added with type 1. openChatLog offers the save command only for type 0, so a
                // contact added here shows no save option.
                ContactStore.addContact(messageBox.getString(), (byte) 1);
                ContactStore.currentIndex = ContactStore.findContactIndex(messageBox.getString());
                NetworkConnection.payload = ContactStore.serializeContacts();
                ((NetworkConnection) client.connection).requestStatus();
                client.screens.setScreen(26);
                client.refreshScreen();
                return;
            }
          } catch (Exception exception) {
            // Any exception in the OK work is shown to the user with its text.
            new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), exception.toString());
            return;
          }
        }
      }.start();
      return;
    }
    if (command == backCommand) {
      switch (ScreenManager.currentScreen) {
        // Screen 47 is the chat log; the back-labelled command shown there is okCommand, which the
        // OK branch handles.
        case 47:
          return;

        case 49:
        case 50:
          NetworkConnection.payload = ContactStore.serializeContacts();
          ((NetworkConnection) client.connection).requestStatus();
          client.screens.setScreen(26);
          client.refreshScreen();
          return;

        case 48:
          // Returns to the contact's log if that chat is open; otherwise mode 1 shows the combined
          // chat list and other modes refresh the contact status.
          if (ContactStore.isOpen(ContactStore.currentIndex)) {
            openChatLog(ContactStore.currentIndex);
            return;
          }
          if (GameLogic.mode == 1) {
            showChatList();
          } else {
            NetworkConnection.payload = ContactStore.serializeContacts();
            ((NetworkConnection) client.connection).requestStatus();
            client.screens.setScreen(26);
            client.refreshScreen();
          }
          return;

        case 51:
          if (GameLogic.mode == 1) {
            showChatList();
          } else {
            openChatLog(ContactStore.currentIndex);
            return;
          }
          return;

        default:
          // Logs the target, then returns to returnMode for every screen without its own case.
          MessageBox.appendLog((new StringBuffer()).append("parent: ").append(MainForm.returnMode).toString());
          client.screens.setScreen(MainForm.returnMode);
          client.refreshScreen();
          return;
      }
    }
    if (command == writeCommand) {
      // Mode 1 writes without naming a contact; other modes write to the current contact.
      if (GameLogic.mode == 1) {
        showWriteBox();
        return;
      } else {
        openWriteBox(ContactStore.currentContactName());
        return;
      }
    }
    if (command == saveCommand) {
      // The log is rebuilt afterwards so its command set reflects the saved contact.
      ContactStore.saveContact();
      openChatLog(ContactStore.currentIndex);
      return;
    }
    if (command == sendCommand) {
      switch (ScreenManager.currentScreen) {
        // Covers the new-message form (screen 50) and every other screen without its own case. It
        // validates the name the same way OK on screen 46 does, adds the contact, stores the
        // message text and connects with action 57.
        default:
          new Thread() {

            public final void run() {
              try {
                if (opponentField.size() == 0) {
                  new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), Localization.lookup("badlogin"));
                  return;
                }
                opponentField.setString(opponentField.getString().toUpperCase());
                if (!LoginUtils.isValidName(opponentField.getString())) {
                  new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), Localization.lookup("badname"));
                  return;
                }
                if (opponentField.getString().equals(GameLogic.userName)) {
                  new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), Localization.lookup("dont_write"));
                  return;
                }
                ContactStore.addContact(opponentField.getString(), (byte) 1);
                ContactStore.currentIndex = ContactStore.findContactIndex(opponentField.getString());
                ContactStore.outText = messageField.getString();
                client.connect(57, GameLogic.registering);
              } catch (Exception exception) {
                new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), exception.toString());
              }
            }

          }.start();
          return;

        case 48:
        case 49:
          // An empty message only shows an error; the error is raised on a new thread.
          if (messageBox.size() == 0) {
            new Thread() {

              public final void run() {
                new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), Localization.lookup("badmsg"));
              }

            }.start();
          } else {
            ContactStore.outText = messageBox.getString();
            client.connect(57, GameLogic.registering);
          }
          return;

        case 51:
          // Sends the template text for the selected list index, looked up with
          // ContactStore.shablonText(83, index).
          ContactStore.outText = ContactStore.shablonText(83, shablonList.getSelectedIndex());
          client.connect(57, GameLogic.registering);
          return;
      }
    } else {
      if (command == shablonsCommand) {
        showShablons();
        return;
      }
      if (command == cleanCommand) {
        ContactStore.clearChat(ContactStore.currentIndex);
        openChatLog(ContactStore.currentIndex);
        return;
      }
      // The template list is IMPLICIT, so picking an entry on screen 51 is handled as send.
      if (command == List.SELECT_COMMAND) {
        switch (ScreenManager.currentScreen) {
          case 51:
            commandAction(sendCommand, this);
            break;
        }
      }
    }
  }

  /**
   * Handles the registration buttons. The name check connects using NetworkConnection.host and
   * port, not the form's hidden server fields.
   */
  public final void commandAction(Command c, Item item) {
    if (c == checkNickCommand) {
      // An empty or invalid name shows an error on a new thread and sends nothing.
      if (loginName.size() == 0 || !LoginUtils.isValidName(loginName.getString())) {
        new Thread() {

          public final void run() {
            new MessageBox(GameLogic.getDisplay(), Localization.lookup("error"), Localization.lookup("badname"));
          }

        }.start();
      } else {
        String s = (new StringBuffer()).append("socket://").append(NetworkConnection.host).append(":").append(NetworkConnection.port).toString();
        ((NetworkConnection) client.connection).checkName(loginName.getString(), s);
      }
      return;
    }
    if (c == genPassCommand) {
      passwordField.setString(LoginUtils.generatePassword());
    }
  }

  /**
   * Always creates fresh fields from NetworkConnection's current host and port; they are appended
   * only on the server-settings screen. Host is limited to 64 characters and port to 5 digits.
   */
  private void initServerFields(boolean showLogin) {
    serverField = new TextField(Localization.lookup("serverA"), NetworkConnection.host, 64, TextField.URL);
    portField = new TextField(Localization.lookup("port"), NetworkConnection.port, 5, TextField.DECIMAL);
    if (showLogin) {
      append(serverField);
      append(portField);
    }
  }

  /**
   * Makes contactIndex current and marks it read, stopping the blink timer once nothing is unread.
   * It then rebuilds this form with the contact's entries and replaces the commands.
   */
  protected final void openChatLog(int contactIndex) {
    try {
      String contactName = ContactStore.getContact(contactIndex).name;
      ContactStore.currentIndex = contactIndex;
      Vector chatLines = ContactStore.getChatEntries(contactIndex);
      // A new Integer works here because Vector.removeElement matches by equals.
      ContactStore.unreadIds.removeElement(new Integer(contactIndex));
      if (ContactStore.unreadIds.isEmpty()) {
        GameLogic.stopBlinkTimer();
      }
      ScreenManager.currentScreen = 47;
      this.deleteAll();
      this.setTitle(contactName);
      String s = null;
      // Entries are added in reverse vector order, the same top-first order that appendMessage
      // produces by inserting at position 0.
      for (int i = chatLines.size() - 1; i >= 0; i--) {
        ChatEntry chatEntry = (ChatEntry) chatLines.elementAt(i);
        if (chatEntry.own) {
          s = (new StringBuffer()).append(GameLogic.userName).append(" ").append(chatEntry.text).append("\n").toString();
        } else {
          s = (new StringBuffer()).append(contactName).append(" ").append(chatEntry.text).append("\n").toString();
        }
        append(s);
      }

      clearCommands();
      // OK is recreated as a BACK-type command labelled back, so on screen 47 it is handled by the
      // OK branch for screens 24 and 47.
      okCommand = new Command(Localization.lookup("back"), Command.BACK, 1);
      createCommands();
      addCommand(okCommand);
      addCommand(writeCommand);
      addCommand(shablonsCommand);
      addCommand(cleanCommand);
      // Only type 0 contacts get the save command.
      switch (ContactStore.getContact(contactIndex).type) {
        case 0:
          addCommand(saveCommand);
          break;
      }
      GameLogic.showScreen(this);
      return;
    } catch (Exception exception) {
      new MessageBox(GameLogic.getDisplay(), "setMSgLOG.EXCEPTION", exception.toString());
      return;
    }
  }

  /**
   * Looks up the contact by label and shows a fresh write box. clearCommands runs before
   * messageBox is replaced, so the commands come off the old box and this form first.
   */
  protected final void openWriteBox(String contactLabel) {
    ContactStore.currentIndex = ContactStore.findContactIndex(contactLabel);
    ScreenManager.currentScreen = 48;
    clearCommands();
    messageBox = new TextBox((new StringBuffer()).append(Localization.lookup("write_to")).append(" ").append(contactLabel).toString(), "", 255, TextField.ANY);
    backCommand = new Command(Localization.lookup("back"), Command.BACK, 1);
    createCommands();
    messageBox.addCommand(sendCommand);
    messageBox.addCommand(backCommand);
    messageBox.addCommand(shablonsCommand);
    messageBox.setCommandListener(this);
    GameLogic.showScreen(messageBox);
  }

  /**
   * Same as openWriteBox but names no contact and leaves currentIndex unchanged.
   */
  private void showWriteBox() {
    ScreenManager.currentScreen = 48;
    clearCommands();
    messageBox = new TextBox((new StringBuffer()).append(Localization.lookup("write_to")).append(" ").toString(), "", 255, TextField.ANY);
    messageBox.setCommandListener(this);
    backCommand = new Command(Localization.lookup("back"), Command.BACK, 1);
    createCommands();
    messageBox.addCommand(sendCommand);
    messageBox.addCommand(backCommand);
    messageBox.addCommand(shablonsCommand);
    GameLogic.showScreen(messageBox);
  }

  /**
   * Limited to 8 URL characters like the name fields; OK on screen 49 validates and adds the
   * contact.
   */
  protected final void showNewContact() {
    ScreenManager.currentScreen = 49;
    this.deleteAll();
    clearCommands();
    this.setTitle(Localization.lookup("new_contact"));
    messageBox = new TextBox((new StringBuffer()).append(Localization.lookup("new_contact")).append(":").toString(), "", 8, TextField.URL);
    messageBox.setCommandListener(this);
    okCommand = new Command(Localization.lookup("ok"), Command.OK, 1);
    backCommand = new Command(Localization.lookup("back"), Command.BACK, 1);
    messageBox.addCommand(okCommand);
    messageBox.addCommand(backCommand);
    GameLogic.showScreen(messageBox);
  }

  /**
   * Shown as screen 50, whose send goes to the default branch that reads opponentField and
   * messageField.
   */
  protected final void showNewMessage() {
    ScreenManager.currentScreen = 50;
    this.deleteAll();
    clearCommands();
    this.setTitle(Localization.lookup("new_msg"));
    opponentField = new TextField((new StringBuffer()).append(Localization.lookup("name")).append(":").toString(), null, 8, TextField.URL);
    messageField = new TextField((new StringBuffer()).append(Localization.lookup("message")).append(":").toString(), null, 255, TextField.ANY);
    backCommand = new Command(Localization.lookup("back"), Command.BACK, 1);
    createCommands();
    this.addCommand(sendCommand);
    this.addCommand(backCommand);
    append(opponentField);
    append(messageField);
    GameLogic.showScreen(this);
  }

  /**
   * Removes each created command from both this form and messageBox, because any of them may be
   * attached to either one. Removing a command that a Displayable does not hold is a no-op in
   * LCDUI.
   */
  private void clearCommands() {
    Command[] commands = { backCommand, okCommand, writeCommand, saveCommand, cleanCommand, sendCommand, shablonsCommand };
    for (int i = 0; i < commands.length; i++) {
      // MicroEmulator's removeCommand(null) throws: skip the commands not made yet
      if (commands[i] != null) {
        this.removeCommand(commands[i]);
        messageBox.removeCommand(commands[i]);
      }
    }
  }

  protected final void appendMessage(String from, String text) {
    // Inserting at 0 puts the newest line at the top of the form.
    this.insert(0, new StringItem(null, (new StringBuffer()).append(from).append(" ").append(text).append("\n").toString()));
  }

  protected final void appendNotice(String from, String noticeText) {
    this.insert(0, new StringItem(null, (new StringBuffer()).append(from).append(" ").append(noticeText).append("\n").toString()));
  }

  /**
   * Shows every contact's entries in one list. Own lines use the nickname, and other lines use the
   * contact name found through the entry's contact index. Only back, write and templates are
   * offered here.
   */
  public final void showChatList() {
    GameLogic.stopBlinkTimer();
    ScreenManager.currentScreen = 47;
    this.deleteAll();
    this.setTitle(Localization.lookup("bt_chat"));
    String s = null;
    for (int i = ContactStore.chatLog.size() - 1; i >= 0; i--) {
      ChatEntry contactMessage = (ChatEntry) ContactStore.chatLog.elementAt(i);
      if (contactMessage.own) {
        s = (new StringBuffer()).append(GameLogic.nickname).append(" ").append(contactMessage.text).append("\n").toString();
      } else {
        s = (new StringBuffer()).append(ContactStore.getContact(contactMessage.contact).name).append(" ").append(contactMessage.text).append("\n").toString();
      }
      append(s);
    }
    clearCommands();
    okCommand = new Command(Localization.lookup("back"), Command.BACK, 1);
    createCommands();
    addCommand(okCommand);
    addCommand(writeCommand);
    addCommand(shablonsCommand);
    GameLogic.showScreen(this);
  }

  /**
   * Detaches the current command objects before replacing them. Removal works by identity, so the
   * old instances would otherwise stay attached to this form or messageBox.
   */
  public final void createCommands() {
    clearCommands();
    writeCommand = new Command(Localization.lookup("write"), Command.ITEM, 2);
    saveCommand = new Command(Localization.lookup("save_contact"), Command.SCREEN, 2);
    cleanCommand = new Command(Localization.lookup("clean_log"), Command.SCREEN, 2);
    sendCommand = new Command(Localization.lookup("send"), Command.OK, 1);
    shablonsCommand = new Command(Localization.lookup("shablons"), Command.SCREEN, 1);
  }

  private void showShablons() {
    ScreenManager.currentScreen = 51;
    this.deleteAll();
    clearCommands();
    createCommands();
    shablonList = new List(Localization.lookup("shablons"), List.IMPLICIT);
    // Seven entries, using keys shablon0 to shablon6; the selected index is what send on screen 51
    // passes to shablonText.
    for (int i = 0; i < 7; i++) {
      shablonList.append(Localization.lookup((new StringBuffer()).append("shablon").append(i).toString()), null);
    }

    shablonList.addCommand(backCommand);
    shablonList.addCommand(sendCommand);
    shablonList.setCommandListener(this);
    GameLogic.showScreen(shablonList);
  }
}
