import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/** The contacts (players met in a game and saved ones), their status and the chats. */
public final class ContactStore {

  /** One contact of the list (screen 26). */
  public static final class Contact {
    public String name;
    /** 0 met in a game, 1 saved */
    public int type;
    /** 0 offline, 1 online, 2 in a game */
    public int status;
    /** the chat with this contact: ChatEntry's */
    Vector chat = new Vector();

    Contact(String name, int type) {
      this.name = name;
      this.type = type;
    }
  }

  private static final String STORE_NAME = "d_contacts";

  /** ContactStore.Contact's */
  public static Vector contacts = new Vector();
  /** the contact that is open */
  public static int currentIndex;
  public static int screenCode;
  /** the message to send */
  public static String outText = "";
  /** the Bluetooth chat: ChatEntry's */
  public static Vector chatLog = new Vector();
  /** contacts with unread messages (Integer indexes) */
  public static Vector unreadIds = new Vector();

  /** Loads the saved contacts. */
  public ContactStore(GameLogic game) {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(STORE_NAME, false);
      // All saved contacts live in record 1 as a run of writeUTF strings, read until the data
      // ends. If the store does not exist, the open fails, the error is logged and the list stays
      // empty.
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      while (dis.available() > 0) {
        // Contacts loaded from the store are saved ones (type 1).
        contacts.addElement(new Contact(dis.readUTF(), 1));
      }
    } catch (Exception e) {
      MessageBox.appendLog("loadContacts: " + e.toString());
    }
    // Runs after both success and failure. closeStore ignores a null store.
    closeStore(store);
  }

  /** Writes the saved contacts (type 1). */
  private static void save() {
    RecordStore store = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      for (int i = 0; i < contacts.size(); i++) {
        // Only saved contacts are written; contacts met in a game are lost on restart.
        if (getContact(i).type == 1) {
          dos.writeUTF(getContact(i).name);
        }
      }
      byte[] data = baos.toByteArray();
      store = RecordStore.openRecordStore(STORE_NAME, true);
      // The first save adds the record, which then becomes record 1 that the constructor reads.
      // Later saves overwrite it.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } catch (Exception e) {
      MessageBox.appendLog("saveContacts: " + e.toString());
    }
    closeStore(store);
  }

  private static void closeStore(RecordStore store) {
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /** Sends outText to the open contact (online) or to the other players (Bluetooth). */
  public void sendMessage() {
    if (GameLogic.mode == 1) {
      GameSession.sendChat(outText);
      addMessage(GameLogic.nickname, GameLogic.nickname, true, outText);
      return;
    }
    String name = currentContactName();
    try {
      byte[] text = outText.getBytes("UTF-8");
      // Layout [57, nameLen, name bytes, UTF-8 text]. Example: name "BOB" and text "hi" give 2 + 3
      // + 2 = 7 bytes.
      byte[] p = new byte[2 + name.length() + text.length];
      p[0] = 57;
      p[1] = (byte) name.length();
      for (int i = 0; i < name.length(); i++) {
        p[2 + i] = (byte) name.charAt(i);
      }
      System.arraycopy(text, 0, p, 2 + name.length(), text.length);
      // requestStatus reads the packet from this static field, so it is set first.
      NetworkConnection.payload = p;
      ((NetworkConnection) GameLogic.getInstance().connection).requestStatus();
    } catch (Exception e) {
      MessageBox.appendLog("sendMessage: " + e.toString());
    }
    // The player's own line is stored as read, so it never marks the contact.
    storeMessage(name, GameLogic.userName, false, true, outText);
  }

  public static Contact getContact(int index) {
    return (Contact) contacts.elementAt(index);
  }

  public static int findContactIndex(String name) {
    for (int i = 0; i < contacts.size(); i++) {
      if (getContact(i).name.equals(name)) {
        return i;
      }
    }
    return -1;
  }

  /** Adds the contact if missing; a contact met in a game becomes saved with type 1. */
  public static void addContact(String name, byte type) {
    int i = findContactIndex(name);
    // Names match exactly (case-sensitive), so the same name is never stored twice.
    if (i < 0) {
      contacts.addElement(new Contact(name, type));
    } else if (type == 1) {
      getContact(i).type = 1;
    }
    if (type == 1) {
      save();
    }
  }

  /** The open contact becomes saved. */
  public static void saveContact() {
    getContact(currentIndex).type = 1;
    save();
  }

  public static String currentContactName() {
    return getContact(currentIndex).name;
  }

  public static void setStatus(String name, byte state) {
    int i = findContactIndex(name);
    if (i >= 0) {
      getContact(i).status = state;
    }
  }

  /** The request for the contacts' status: [22, count, per contact: nameLen, name]. */
  public static byte[] serializeContacts() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(22);
    // ByteArrayOutputStream.write keeps only the low 8 bits of the count, the name lengths and
    // each char.
    out.write(contacts.size());
    for (int i = 0; i < contacts.size(); i++) {
      String name = getContact(i).name;
      out.write(name.length());
      for (int j = 0; j < name.length(); j++) {
        out.write(name.charAt(j));
      }
    }
    return out.toByteArray();
  }

  /** The server's answer: [22, count, per contact: nameLen, name, status]. */
  public static void load(byte[] p) {
    int index = 2;
    // The count and lengths are read as signed bytes, so values above 127 come out negative.
    for (int k = 0; k < p[1]; k++) {
      int len = p[index++];
      StringBuffer name = new StringBuffer();
      for (int j = 0; j < len; j++) {
        name.append((char) p[index++]);
      }
      // Unknown names are added as met in a game (type 0); saved contacts keep type 1. Then the
      // status byte after the name is applied.
      addContact(name.toString(), (byte) 0);
      setStatus(name.toString(), p[index++]);
    }
  }

  public static Vector getChatEntries(int index) {
    return getContact(index).chat;
  }

  public static void clearChat(int index) {
    getChatEntries(index).removeAllElements();
  }

  /** Whether the contact has a chat to go back to. */
  public static boolean isOpen(int index) {
    // In a Bluetooth game (mode 1) the chat is the shared chatLog, never a contact's chat.
    return GameLogic.mode != 1 && index >= 0 && index < contacts.size() && !getChatEntries(index).isEmpty();
  }

  /** Stores a message of the contact's chat; an unread one marks the contact. */
  public static void storeMessage(String contact, String player, boolean unread, boolean own, String text) {
    // Adding the contact first means findContactIndex cannot return -1 on the next line.
    addContact(contact, (byte) 0);
    int i = findContactIndex(contact);
    getChatEntries(i).addElement(new ChatEntry(own, text, i));
    Integer id = new Integer(i);
    // Vector.contains compares Integers by value, so each index is listed once.
    if (unread && !unreadIds.contains(id)) {
      unreadIds.addElement(id);
    }
  }

  /** The chat form of that contact, or the Bluetooth chat form, is on screen. */
  public static void appendToChat(String contact, String player, String text) {
    GameLogic.currentDialog.appendMessage(player, text);
  }

  /** Adds a line to the Bluetooth chat log. */
  public static void addMessage(String contact, String player, boolean own, String text) {
    // The player's own lines get index -1 and add no contact.
    int i = -1;
    if (!own) {
      addContact(contact, (byte) 0);
      i = findContactIndex(contact);
    }
    chatLog.addElement(new ChatEntry(own, text, i));
  }

  /** One of the seven chat templates ("shablon0".."shablon6"); kind 83 ('S') is the templates' key prefix. */
  public static String shablonText(int kind, int index) {
    // Only index picks the text; kind does not change it.
    return Localization.lookup("shablon" + index);
  }
}
