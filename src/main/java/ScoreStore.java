import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ScoreStore {

	RecordStore recordStore;

	// Opens the named record store, creating it when it does not exist yet.
	public void open(String name) {
		try {
			recordStore = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Returns every record of the open store as a String.
	public Vector readRecords() {
		Vector records = new Vector();
		try {
			// The null filter and comparator give every record in no fixed order, and false means
			// the enumeration does not follow later changes.
			RecordEnumeration e = recordStore.enumerateRecords(null, null, false);
			while (e.hasNextElement()) {
				// This decodes the bytes with the platform default encoding.
				records.addElement(new String(e.nextRecord()));
			}
			e.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return records;
	}

	public void close() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
