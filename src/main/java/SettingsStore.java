/*
 * Persists game settings in a record store of three records: 1 holds a version byte, 2 the
 * serialized settings, and 3 a two-byte CRC16 of record 2. load checks version and CRC. On failure
 * it loads the player name, tries to migrate the older one-record-per-setting store, falls back to
 * defaults, and rewrites the new store. Field order must match between serializeSettings and
 * deserializeSettings. Record ids depend on records being added to a fresh store in the order 1,
 * 2, 3. Errors are not thrown; they are appended to MessageBox's log text.
 */
import com.mobileap.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * class provides methods for store/restore in RMS game settings
 * 
 */
public final class SettingsStore {

	/**
	 * Every method uses index 0 of these arrays; storeVersion[0] must change whenever the
	 * serialized layout changes.
	 */
	private static String[] storeNames = { "d_NewSettings" }; // RMS stores
												// names
	private static String[] oldStoreNames = { "d_Settings" }; // old RMS stores
												// names
	private static byte[] storeVersion = { 1 };

	/**
	 * save(true) runs only when reading the new store failed; a successful load writes nothing.
	 */
	static void load() {

		// load current settings
		if (!loadFromRecordStore()) {
			MessageBox.appendLog("Error Loading Settings");

			GameStorage.loadPlayerName();

			// Compatibility support load settings from old format
			if (!loadOldSettings()) {
				MessageBox.appendLog("Error Loading Old Settings");
				setDefaultSettings();
			}

			// save loaded settings
			save(true);
		}
		else {
			MessageBox.appendLog("Loading Settings Completed Successfull");
		}
	}

	// Read version from RMS
	private static int readVersion(RecordStore store) throws Exception {
		byte[] data = store.getRecord(1);
		return data[0];
	}

	// Write version to RMS
	private static void writeVersion(RecordStore store, int version,
			boolean update) throws Exception {
		byte[] data = new byte[1];
		data[0] = (byte) version;
		if (update) {
			store.setRecord(1, data, 0, data.length);
		}
		else {
			// Add mode relies on the store being empty, so this record receives id 1.
			store.addRecord(data, 0, data.length);
		}
	}

	// Read CRC from RMS
	private static int readCrc(RecordStore store) throws Exception {
		byte[] record = store.getRecord(3);
		// Low byte first: the bytes 0x34 and 0x12 give 0x1234. The masks stop a negative byte's
		// sign bits from spreading into the result.
		int crc = (record[0] & 0xFF) | ((record[1] << 8) & 0xFF00);
		return crc;
	}

	// Write CRC to RMS
	private static void writeCrc(RecordStore store, int crc, boolean update)
			throws Exception {
		byte[] buffer = new byte[2];
		buffer[0] = (byte) (crc);

		// Bits 8 to 15 go into the second byte; the casts drop anything above 16 bits.
		buffer[1] = (byte) (crc >>> 8);

		if (update) {
			store.setRecord(3, buffer, 0, buffer.length);
		}
		else {
			store.addRecord(buffer, 0, buffer.length);
		}
	}

	// Get current storeName
	private static String getStoreName(int pos) {
		return storeNames[pos];
	}

	// Read data from RMS
	private static byte[] readData(RecordStore store) throws Exception {
		return store.getRecord(2);
	}

	// Write data to RMS
	private static void writeData(RecordStore store, byte[] data,
			boolean update) throws Exception {
		if (update) {
			store.setRecord(2, data, 0, data.length);
		}
		else {
			store.addRecord(data, 0, data.length);
		}
	}

	// Get current store version
	private static int getStoreVersion(int pos) {
		return storeVersion[pos];
	}

	// Load game settings from RMS
	private static boolean loadFromRecordStore() {
		RecordStore store = null;
		byte[] record = null;
		int checkSum = 0;
		boolean loaded = false;

		try {
			String storeName = getStoreName(0); // open store to read settings

			store = RecordStore.openRecordStore(storeName, false);

			int i = readVersion(store); // read version

			// A mismatched version is logged and leaves loaded false, which sends load into
			// migration and defaults.
			if (i == getStoreVersion(0)) {
				record = readData(store); // read data

				checkSum = readCrc(store); // read CRC

				// Settings are applied only after the stored CRC matches one recomputed over
				// record 2.
				if (ChecksumUtil.crc16(record, 0, record.length) == checkSum) {
					deserializeSettings(record);
					loaded = true;
				}
				else {
					MessageBox.appendLog("Invalid RMS CRC");
				}

			}
			else {
				MessageBox.appendLog("Invalid RMS version");
			}

		}
		catch (Exception e) {
			MessageBox.appendLog("loadSettings.exc: " + e.toString());
		}
		finally {
			// Closing in finally releases the store on every path, including exceptions.
			closeStore(store);
		}

		return loaded;
	}

	/**
	 * save settings and update Store
	 * 
	 */
	static boolean save(boolean update) {
		RecordStore store = null;

		boolean isStoreExist = true;
		boolean isStoreUpdated = false;
		int checksum;
		byte[] data;

		try {
			String storeName = getStoreName(0);

			// With update set, the store is deleted first and isStoreExist is forced false, so the
			// three records are added fresh as ids 1, 2 and 3.
			if (update) {
				try {
					isStoreExist = false; // delete store

					RecordStore.deleteRecordStore(storeName);
				}
				catch (Exception e) {
				}
			}

			try {
				// Without update, an existing store is opened and its records are overwritten in
				// place. A missing store throws RecordStoreNotFoundException and is created in add
				// mode.
				store = RecordStore.openRecordStore(getStoreName(0), update);
			}
			catch (RecordStoreNotFoundException e) {
				isStoreExist = false;
				store = RecordStore.openRecordStore(getStoreName(0), true);
			}

			// The write order of version, data and CRC must stay this way so that add mode assigns
			// ids 1, 2 and 3.
			writeVersion(store, getStoreVersion(0), isStoreExist);

			// serialize game setting for save and get their CRC
			data = serializeSettings();
			// The CRC covers only the serialized settings, not the version record.
			checksum = ChecksumUtil.crc16(data, 0, data.length);

			writeData(store, data, isStoreExist); // save serialized settings
			writeCrc(store, checksum, isStoreExist); // save CRC for data

			isStoreUpdated = true;

		}
		catch (Exception e) {
			MessageBox.appendLog("saveSettings.exc: " + e.toString());
		}
		finally {
			closeStore(store);
		}

		return isStoreUpdated;
	}

	// convert game settings to byte array for RMS store
	private static byte[] serializeSettings() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// Sound levels are written in index order 0, 3, 1, 2 and vibrate levels in order 3, 1, 2;
		// deserializeSettings must read them back the same way.
		dos.writeByte(GameLogic.getRegisteringFlag());

		dos.writeByte(GameLogic.languageIndex);

		StreamUtils.writeString(dos, NetworkConnection.host);
		StreamUtils.writeString(dos, NetworkConnection.port);

		dos.writeByte(SoundManager.getSoundLevel(0));
		dos.writeByte(SoundManager.getSoundLevel(3));
		dos.writeByte(SoundManager.getSoundLevel(1));
		dos.writeByte(SoundManager.getSoundLevel(2));

		dos.writeByte(SoundManager.getVibrateLevel(3));
		dos.writeByte(SoundManager.getVibrateLevel(1));
		dos.writeByte(SoundManager.getVibrateLevel(2));

		StreamUtils.writeString(dos, GameLogic.nickname);
		StreamUtils.writeString(dos, GameLogic.userName);
		StreamUtils.writeString(dos, GameLogic.password);

		return baos.toByteArray();
	}

	// convert byte array from RMS store to game settings
	private static void deserializeSettings(byte[] settingsData)
			throws Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(settingsData);
		DataInputStream dis = new DataInputStream(bais);

		// whether the account is still to be registered
		GameLogic.setRegistering(dis.readByte());

		GameLogic.setLanguage(dis.readByte());

		GameLogic.setServerHost(StreamUtils.readString(dis));
		GameLogic.setServerPort(StreamUtils.readString(dis));

		SoundManager.setSoundLevel(0, dis.readByte());
		SoundManager.setSoundLevel(3, dis.readByte());
		SoundManager.setSoundLevel(1, dis.readByte());
		SoundManager.setSoundLevel(2, dis.readByte());

		SoundManager.setVibrateLevel(3, dis.readByte());
		SoundManager.setVibrateLevel(1, dis.readByte());
		SoundManager.setVibrateLevel(2, dis.readByte());

		GameLogic.setNickname(StreamUtils.readString(dis));
		GameLogic.setUserName(StreamUtils.readString(dis));
		GameLogic.setPassword(StreamUtils.readString(dis));
	}

	// Compatibility support: read all game settings from old RMS
	private static boolean loadOldSettings() {
		RecordStore store = null;
		byte[] record;
		String record_str;
		boolean loaded = false;

		try {
			// The old store is opened without create, so a missing store throws, is handled in the
			// catch, and returns false.
			store = RecordStore.openRecordStore(oldStoreNames[0], false);

			// An empty store is deleted and rejected. With exactly twelve records, record 12 must
			// hold a one-byte registering flag. Any other count skips that record.
			switch (store.getNumRecords()) {
			case 0:
				deleteStore(store);
				return loaded;

			case 12:
				record = store.getRecord(12);
				if (record != null && record.length == 1) {
					// whether the account is still to be registered
					GameLogic.setRegistering(record[0]);
				}
				else {
					deleteStore(store);
					return loaded;
				}
			}

			// In the old layout each setting is its own record: 4 the locale name, 5 the host, 6
			// the port, 2, 7, 8 and 9 sound levels, 1, 10 and 11 vibrate levels, and 3 a byte
			// passed to GameStorage.saveLast.
			record = store.getRecord(4);
			if (record != null && record.length > 0) {
				record_str = new String(record);
				// set app locale
				GameLogic.setLanguage(Localization.indexOfLocale(record_str));
			}
			else {
				deleteStore(store);
				return loaded;
			}

			// Record 3 is checked here and read again at the end. Values applied before a later
			// check fails are not undone.
			record = store.getRecord(3);
			if (record == null || record.length != 1) {
				deleteStore(store);
				return loaded;
			}
			int lastValue = 0;

			record = store.getRecord(5);
			if (record == null || record.length <= 0) {
				deleteStore(store);
				return loaded;
			}
			record_str = new String(record);
			// set server host
			GameLogic.setServerHost(record_str);

			record = store.getRecord(6);
			if (record == null || record.length <= 0) {
				deleteStore(store);
				return loaded;
			}
			record_str = new String(record);
			// set server port
			GameLogic.setServerPort(record_str);

			record = store.getRecord(2);
			if (record == null || record.length != 1) {
				deleteStore(store);
				return loaded;
			}
			// settings of sound level
			SoundManager.setSoundLevel(0, record[0]);

			record = store.getRecord(7);
			if (record == null || record.length != 1) {
				deleteStore(store);
				return loaded;
			}
			SoundManager.setSoundLevel(3, record[0]);

			record = store.getRecord(8);
			if (record == null || record.length != 1) {
				deleteStore(store);
				return loaded;
			}
			SoundManager.setSoundLevel(1, record[0]);

			record = store.getRecord(9);
			if (record == null || record.length != 1) {
				deleteStore(store);
				return loaded;
			}
			SoundManager.setSoundLevel(2, record[0]);

			record = store.getRecord(1);
			if (record == null || record.length != 1) {
				deleteStore(store);
				return loaded;
			}
			// set vibro level
			SoundManager.setVibrateLevel(3, record[0]);

			record = store.getRecord(10);
			if (record == null || record.length != 1) {
				deleteStore(store);
				return loaded;
			}
			SoundManager.setVibrateLevel(1, record[0]);

			record = store.getRecord(11);
			if (record == null || record.length != 1) {
				deleteStore(store);
				return loaded;
			}
			SoundManager.setVibrateLevel(2, record[0]);

			// for compatibility only
			record = store.getRecord(3);
			if (record == null || record.length != 1) {
				deleteStore(store);
				return loaded;
			}
			GameStorage.saveLast(record[0]);

			loaded = true;

		}
		catch (Exception e) {
			// Every exit path deletes the old store, so migration is attempted at most once
			// whether or not it succeeds.
			deleteStore(store);
			return loaded;
		}

		deleteStore(store);

		return loaded;
	}

	// Set default values to game settings
	private static void setDefaultSettings() {
		
		// Defaults set the sound level to 3 at index 0 and 4 at the other indices, vibrate levels
		// to 4, and account strings to empty.
		GameLogic.setRegistering(1);

		// set app locale
		GameLogic.setLanguage(Localization.currentLocaleIndex());

		// set server host
		GameLogic.setServerHost("server.example");

		// set server port
		GameLogic.setServerPort("6077");

		// set default levels of sound
		SoundManager.setSoundLevel(0, 3);
		
		SoundManager.setSoundLevel(3, 4);
		SoundManager.setSoundLevel(1, 4);
		SoundManager.setSoundLevel(2, 4);
		
		SoundManager.setVibrateLevel(3, 4);
		SoundManager.setVibrateLevel(1, 4);
		SoundManager.setVibrateLevel(2, 4);

		GameLogic.setNickname("");
		GameLogic.setUserName("");
		GameLogic.setPassword("");
	}

	// close given RMS store
	private static void closeStore(RecordStore store) {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		}
		catch (Exception e) {
		}
	}

	// delete given RMS store
	private static void deleteStore(RecordStore store) {
		try {
			if (store != null) {
				// The name is read before closing because the store must be closed before
				// deleteRecordStore can remove it.
				String name = store.getName();
				closeStore(store);
				RecordStore.deleteRecordStore(name);
			}
		}
		catch (Exception e) {
		}
	}
}
