/*
 * Keeps an unlocked-level count and a ten-entry score table in a record store named "Score",
 * through static methods that share one 32-byte buffer. Getters call readRecord to fill the
 * buffer, and setters fill it and call writeRecord. Each read or write opens and closes the store
 * under a reference count. The first open of an empty store seeds it with blank records and ten
 * default entries.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScores {

	private static RecordStore store = null;
	private static int openCount = 0;
	private static byte recordBuffer[] = new byte[32];
	/**
	 * Index of the record now held in recordBuffer, or -1. readRecord skips the store for this
	 * index, so code that rewrites the buffer must set it.
	 */
	private static int lastRecord = -1;
	private static final String names[] = { "Anton", "Bruno", "Carsten", "Detlef", "Emil", "Friedrich", "J\u00FCrgen", "Gustav", "Henrik", "Ingo" };
	private static final int times[] = { 590, 596, 1012, 1035, 1057, 1098, 1103, 1128, 1156, 1208 };

	public static int getUnlockedLevels()
	{
		byte tracks = 0;
		try
		{
			readRecord(0);
			tracks = recordBuffer[0];
		}
		catch (RecordStoreException e) { }
		return tracks;
	}

	public static void setUnlockedLevels(int tracks)
	{
		// The buffer is about to hold record 0's new contents, so a later read of record 0 can use
		// it directly.
		lastRecord = 0;
		for (int index = 0; index < 32; index++)
			recordBuffer[index] = 0;
		recordBuffer[0] = (byte)tracks;
		try
		{
			writeRecord(0, recordBuffer);
		}
		catch (RecordStoreException e) { }
	}

	public static int getScore(int index)
	{
		int result = 9599;
		try
		{
			readRecord(index);
			// Digits are stored one per byte, so 590 is stored as 0,5,9,0. The value 9599 is
			// returned only when the read throws.
			result = recordBuffer[0] * 1000 + recordBuffer[1] * 100 + recordBuffer[2] * 10 + recordBuffer[3];
		}
		catch (RecordStoreException e) { }
		return result;
	}

	public static String getName(int index)
	{
		try
		{
			readRecord(index);
			if (recordBuffer[4] != 0)
				return new String(recordBuffer, 5, recordBuffer[4]);
		}
		catch (RecordStoreException e) { }
		return "";
	}

	public static void addScore(int index, int score, String name)
	{
		try
		{
			// Moves entries index to 9 down one slot, so the old entry in slot 10 is overwritten.
			for (int indexB = 10; indexB > index; indexB--)
			{
				readRecord(indexB - 1);
				writeRecord(indexB, recordBuffer);
			}
		}
		catch (RecordStoreException e) { }

		lastRecord = index;
		// record layout: four score digits, name length, name bytes
		for (int indexB = 3; indexB >= 0; indexB--)
		{
			// Only the lowest four decimal digits are kept, so 12345 is stored as 2,3,4,5.
			recordBuffer[indexB] = (byte)(score % 10);
			score = score / 10;
		}
		byte nameData[] = name.getBytes();
		// Capping the name at 27 bytes keeps the digits, the length byte and the name within 32
		// bytes.
		int nameLength = nameData.length > 32 - 5 ? 32 - 5 : nameData.length;
		recordBuffer[4] = (byte)nameLength;
		for (int indexB = 0; indexB < nameLength; indexB++)
			recordBuffer[indexB + 5] = nameData[indexB];
		try
		{
			writeRecord(index, recordBuffer);
		}
		catch (RecordStoreException e) { }
	}

	private static void openStore() throws RecordStoreException
	{
		openCount++;
		if (store == null)
			store = RecordStore.openRecordStore("Score", true);
		if (store.getNumRecords() != 0)
			return;
		for (int index = 0; index < recordBuffer.length; index++)
			recordBuffer[index] = 0;
		// Record ids start at 1, so slot n is record n+1. Eleven records cover slot 0 for levels
		// and slots 1 to 10 for scores.
		for (int index = 0; index <= 10; index++)
			store.addRecord(recordBuffer, 0, 32);
		// The nested writes reopen the store through openStore, which now finds records and
		// returns at once.
		for (int index = 0; index < 10; index++)
			addScore(index + 1, times[index], names[index]);
	}

	private static void closeStore() throws RecordStoreException
	{
		openCount--;
		if (openCount == 0 && store != null)
		{
			store.closeRecordStore();
			store = null;
		}
	}

	private static void writeRecord(int index, byte data[]) throws RecordStoreException
	{
		if (index < 0 || index > 10)
			return;
		openStore();
		store.setRecord(index + 1, data, 0, 32);
		closeStore();
	}

	private static void readRecord(int index) throws RecordStoreException
	{
		if (index < 0 || index > 10 || index == lastRecord)
			return;
		openStore();
		store.getRecord(index + 1, recordBuffer, 0);
		closeStore();
		lastRecord = index;
	}

}
