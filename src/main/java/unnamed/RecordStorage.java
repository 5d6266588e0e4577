/*
 * Wraps one RMS record store, opened by name and created if absent. Every RecordStoreException is
 * swallowed, so callers see failure only as a null read, a false write or a 0 id.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStorage {
	private RecordStore store;
	private String storeName;
	public RecordStorage(String name) {
		try {
			this.storeName = name;
			this.store = RecordStore.openRecordStore(this.storeName, true);
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreException e2) {
		}
	}
	/**
	 * Returns null when the record is missing or the store refuses the read.
	 */
	public final byte[] readRecord(int recordId) {
		byte[] buf = null;
		try {
			buf = this.store.getRecord(recordId);
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreException e2) {
		}
		return buf;
	}
	/**
	 * The offset argument is ignored and the data is always written from index 0. Returns false
	 * when the store refuses the write.
	 */
	public final boolean writeRecord(int recordId, byte[] buf, int offset, int len) {
		try {
			this.store.setRecord(recordId, buf, 0, len);
			return true;
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreException e2) {
		}
		return false;
	}
	/**
	 * The offset is ignored here as in writeRecord; returns the new record id, or 0 on failure, a
	 * value RMS never issues because ids start at 1.
	 */
	public final int appendRecord(byte[] buf, int offset, int len) {
		int recordId = 0;
		try {
			recordId = this.store.addRecord(buf, 0, len);
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreException e2) {
		}
		return recordId;
	}
}
