/*
 * Keeps a high-score table in the record store "globalwhi", where each record is an int score
 * followed by a UTF name. If the store cannot be opened without creating it, it is created and
 * seeded with nine placeholder entries scored 900 down to 0. The class is also a RecordComparator
 * that orders records by descending score, and a RecordFilter that matches records whose name
 * equals the static playerName.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

public class ScoreStore implements RecordFilter, RecordComparator {

	private RecordStore store = null;
	public static String playerName = null;
	
	public ScoreStore() {
		try {
			this.store = RecordStore.openRecordStore("globalwhi", false);
		} catch (Exception e) {
			// No store yet: create it and fill it with placeholder scores
			try {
				this.store = RecordStore.openRecordStore("globalwhi", true);
			
				this.addScore(900, "-----");
				this.addScore(700, "-----");
				this.addScore(600, "-----");
				this.addScore(500, "-----");
				this.addScore(400, "-----");
				this.addScore(300, "-----");
				this.addScore(200, "-----");
				this.addScore(100, "-----");
				this.addScore(0, "-----");
			} catch (Exception e1) {}
		}
	}
	
	public void addScore(int score, String playerName) {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bout);
		
		try {
			dataOut.writeInt(score);
			dataOut.writeUTF(playerName);
		} catch (Exception e) {}
		
		byte bytes[] = bout.toByteArray();
		
		try {
			// Errors from writing and from adding are swallowed, so a failed add changes nothing
			// and reports nothing.
			this.store.addRecord(bytes, 0, bytes.length);
		} catch (Exception e) {}
	}

	/**
	 * Only the leading int is compared, and a score that cannot be read stays 0. For example, a =
	 * 700 and b = 900 returns 1, which puts 900 first.
	 */
	public int compare(byte[] a, byte[] b) {
		ByteArrayInputStream aIn = new ByteArrayInputStream(a);
		DataInputStream aData = new DataInputStream(aIn);
        ByteArrayInputStream bIn = new ByteArrayInputStream(b);
        DataInputStream bData = new DataInputStream(bIn);
		int aScore = 0;
		int bScore = 0;
		
		try {
			aScore = aData.readInt();
			bScore = bData.readInt();
		} catch (Exception e) {}
		
		// Higher scores first
		if (bScore < aScore) {
			return -1;
		} else if (bScore > aScore) {
			return 1;
		} else {
			return 0;
		} 
	}

	public boolean matches(byte[] data) throws IllegalArgumentException{
		// A null playerName matches no record, and a record whose name cannot be read does not
		// match either.
		if (ScoreStore.playerName == null) {
			return false;
		} else {
	        ByteArrayInputStream dIn = new ByteArrayInputStream(data);
	        DataInputStream dData = new DataInputStream(dIn);
			String playerName = null;
	
			try {
				dData.readInt(); // skip the score
				playerName = dData.readUTF();
			} catch (Exception e) {}
			
			if (ScoreStore.playerName.equals(playerName)) {
				return true;
			} else {
				return false;
			}
		}
	}
}
