import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** This class covers the record stores of saved games and of the player data*/
public final class GameStorage {
  /**
   * The one record store open at a time, shared by all methods here; closeStore closes it and sets
   * it back to null.
   */
  private static RecordStore store = null;

  /** The given is an array with the names for the stored game*/
  public static String[] slotNames = new String[5];
  /** It is an array with the information for the stored game (player names with scores and games played)*/
  public static String[][] slotInfo = new String[5][6];

  /**
   * Saves the current game and its summary into the given slot
   * @param index the slot record
   * @param mode selects the set of store files
   */
  public static void saveGame(int index, int mode) {
    // Writes the game into record index of the data store, then its summary into the same record
    // of the info store. A failure is only logged, and a failure on the data store skips the info
    // write.
    byte[] buf, info;
    buf = DurakGame.serialize(false, DurakGame.localPlayer);
    info = DurakGame.serializeSummary();
    try {
      switch (mode) {
        case 0: {
           writeRecord(buf, "d_data.db", index);
           writeRecord(info, "d_info.db", index);
           // Stores playerCount - 1, not the slot index, as the last value; mode 1 leaves it
           // unchanged.
           saveLast(DurakGame.playerCount - 1);
           break;
        }
        case 1: {
           writeRecord(buf, "d_bt_data.db", index);
           writeRecord(info, "d_bt_info.db", index);
           break;
        }
      }

    } catch (RecordStoreException e) {
      MessageBox.appendLog("saveGame: " + e.toString());
    }
  }
  /**
 * Reads a record from the store selected by type and mode
 * @param type 0 game data, 1 game info, 2 last slot
 * @param index the record id
 * @param mode selects the set of store files
 */
  public static byte[] loadRecord(int type, int index, int mode) {
    byte[] data = null;
    String fname;
    try {
      // A store that is already open is read as it is, whatever type and mode ask for.
      if (store == null) {
        // an unknown type or mode leaves the store unopened
        open: {
          switch (type) {
            case 0: {
              switch (mode) {
                case 0:
                  fname = "d_data.db";
                  break;
                case 1:
                  fname = "d_bt_data.db";
                  break;
                default:
                  break open;
              }

              break;
            }
            case 1: {
              switch (mode) {
                case 0:
                  fname = "d_info.db";
                  break;
                case 1:
                  fname = "d_bt_info.db";
                  break;
                default:
                  break open;
              }
              break;
            }
            case 2: {
              fname = "d_last";
              break;
            }
            default:
              break open;
          }
          store = RecordStore.openRecordStore(fname, true);
        }
      }
      // read the record if it exists
      if ( (store.getNumRecords() >= index) && (index > 0))
        data = store.getRecord(index);
      closeStore();
    } catch (RecordStoreException e) {
      // A store error also gives null, so callers cannot tell it from an empty slot.
      return null;
    }
    return data;
  }

  /**
 * Writes the buffer into the record of the given store, creating its records first
 * @throws RecordStoreException with the exaption
 */
  private static void writeRecord(byte[] buf, String fname, int index) throws
      RecordStoreException {
    // setRecord needs the record id to exist, so an empty store first gets its five placeholder
    // records; index must then lie in 1..5.
    store = RecordStore.openRecordStore(fname, true);
    if (store.getNumRecords() <= 0) {
      // initStore opens the store itself, so this handle is closed before it is replaced.
      closeStore();
      initStore(fname);
      store = RecordStore.openRecordStore(fname, true);
    }

    try {
      store.setRecord(index, buf, 0, buf.length);
    } finally {
      // Closes even when setRecord throws.
      closeStore();
    }
  }
  /**
 * Adds five empty records to an empty store
 * @throws RecordStoreException with the exaption
 */
  private static void initStore(String fname) throws RecordStoreException {
    // Record ids 1..5 are created empty, one per slot.
    store = RecordStore.openRecordStore(fname, true);
    if (store.getNumRecords() <= 0) {
      for (int i = 0; i < 5; i++) {
        store.addRecord(null, 0, 0);
      }
    }
    closeStore();
  }
  /**
 * This method realize of action to close the open recordStore
 * @throws RecordStoreException with the exaption
 */
  private static void closeStore() throws RecordStoreException {
    if (store != null) {
      store.closeRecordStore();
      store = null;
    }
  }
  /**
 * Checks whether the game data store of the mode has records
 * @param mode selects the set of store files
 */
  public static boolean hasSave(int mode) {
    // Opening with create set makes an empty store, which counts as no save. After any write the
    // store holds five records, so true does not mean a slot holds a game.
    String fname;
    try {
      switch (mode) {
      case 0:
        fname = "d_data.db";
        store = RecordStore.openRecordStore(fname, true);
        break;
      case 1:
        fname = "d_bt_data.db";
        store = RecordStore.openRecordStore(fname, true);
        break;
      }
      if (store.getNumRecords() != 0) {
        closeStore();
        return true;
      }
      closeStore();
    } catch (RecordStoreException e) {
    }
    return false;
  }
  /**
   * Fills the slot names and slot lines (player scores and games played) from the info store
   * @param mode selects the set of store files and the number of slots
   */
  protected static void loadSlotInfo(int mode) {
    // Info record layout, read from byte 1: name length, name bytes as chars, player count minus
    // one, then per player its name length minus one, the name and a 4-byte score, and last a
    // 4-byte games count. Mode 1 has five slots, every other mode three.
    String s = "", res = "";
    int n, len = 0, score = 0, games = 0, dlen;
    n = 0;
    slotInfo = null;
    slotNames = null;
    switch (mode) {
    case 1: {
      n = 5;
      break;
    }
    default: {
      n = 3;
    }
    }
    slotNames = new String[n];
    slotInfo = new String[n][6];
    byte[] data = null;
    // read the info record of each slot
    for (int i = 0; i < n; i++) {
      for (int el = 0; el < 4; el++) {
        slotInfo[i][el] = "";
      }
      if ( (data = loadRecord(1, i + 1, mode)) == null) {
        slotNames[i] = Localization.lookup("empty");
        for (int el = 0; el < 4; el++) {
          slotInfo[i][el] = "";
        }
        continue;
      }
      dlen = 1;
      len = data[dlen++];
      s = "";
      for (int k = 0; k < len; k++) {
        s += (char) data[dlen++];
      }
      slotNames[i] = s;
      // Stored minus one, so 0 means one player.
      int res_idx = data[dlen] + 1;
      dlen++;
      for (int j = 0; j < res_idx; j++) {
        int length = (data[dlen] + 1);
        dlen++;
        res = "";
        for (int si = 0; si < length; si++) {
          res += (char) data[dlen++];
        }
        // Little-endian: bytes 0x10 0x27 0x00 0x00 give 10000.
        score = (data[dlen] & 0xFF) | ( (data[dlen + 1] & 0xFF) << 8) | ( (data[dlen + 2] & 0xFF) << 16) | ( (data[dlen + 3] & 0xFF) << 24);
        dlen += 4;
        // Pads with spaces to about 112 pixels so numbers line up on the right; e.g. 82 px of text
        // and 5 px spaces give 30 / 5 = 6 spaces.
        int comp = 112 - ScreenManager.font.stringWidth(" " + res + score + " ");
        int j2 = comp / ScreenManager.font.charWidth(' ');
        for (int jj = 0; jj < j2; jj++)
          res += " ";
        res += score;
        slotInfo[i][j] = res;
      }
      games = (data[dlen] & 0xFF) | ( (data[dlen + 1] & 0xFF) << 8) | ( (data[dlen + 2] & 0xFF) << 16) | ( (data[dlen + 3] & 0xFF) << 24);
      res = Localization.lookup("games");
      int comp = 112 - ScreenManager.font.stringWidth(" " + res + games + " ");
      int j2 = comp / ScreenManager.font.charWidth(' ');
      for (int jj = 0; jj < j2; jj++)
        res += " ";
      res += games;
      slotInfo[i][4] = res;
    }
  }
  /**
 * Reads the number of the last saved slot
 */
  public static int readLastValue() {
    // Type 2 ignores mode, so both store sets share one last-slot record.
    byte[] data = loadRecord(2, 1, 0);

    //read value; invalid value is -1 (0xff)
    int value = -1;
    if ( (data != null) && (data.length == 1)) {
      value = data[0];
    }
    return value;
  }
  /**
 * Stores the number of the last saved slot
 * @param value is the record as a byte
 */
  public static void saveLast(int value) {
    byte[] b = new byte[1];
    // Keeps only the low 8 bits; readLastValue reads the byte back signed.
    b[0] = (byte) value;
    try {
      // A failed write is dropped without a log.
      writeRecord(b, "d_last", 1);
    } catch (RecordStoreException e) {
    }
  }
  /**
 * Reads the nickname, user name and password from the RecordStore and deletes it
 */
  public static void loadPlayerName() {
    // Reads records 1 to 3 (nickname, user name, password), each a length byte and that many
    // big-endian two-byte chars, e.g. 0x04 0x10 gives U+0410. Opened without create, so a missing
    // store throws and nothing changes. The store is deleted only after a full read.
    int dlen;
    int len;
    byte[] data;
    String s = "";
    try {
      //read name
      if (store == null) {
        store = RecordStore.openRecordStore("d_plname.db", false);
      }
      int numRec = store.getNumRecords();
      if (numRec == 0) { //no records
        closeStore();
        return;
      }
      if ( (data = store.getRecord(1)) != null) {
        dlen = 0;
        len = data[dlen++];
        for (int i = 0; i < len; i++) {
          //decode from marked UTF-16 to char
          int high = data[dlen++];
          int low = data[dlen++] & 0xFF;
          s += (char) ( (high << 8) + low);
        }
      }
      GameLogic.nickname = s;
      //read user name
      s = "";
      if ( (data = store.getRecord(2)) != null) {
        dlen = 0;
        len = data[dlen++];
        for (int i = 0; i < len; i++) {
          //decode from marked UTF-16 to char
          int high = data[dlen++];
          int low = data[dlen++] & 0xFF;
          s += (char) ( (high << 8) + low);
        }

      }
      GameLogic.userName = s;
      //read password
      s = "";
      if ( (data = store.getRecord(3)) != null) {
        dlen = 0;
        len = data[dlen++];
        for (int i = 0; i < len; i++) {
          //decode from marked UTF-16 to char
          int high = data[dlen++];
          int low = data[dlen++] & 0xFF;
          s += (char) ( (high << 8) + low);
        }

      }
      GameLogic.password = s;
      closeStore();
      RecordStore.deleteRecordStore("d_plname.db");
    } catch (RecordStoreException e) {
    }
  }
}
