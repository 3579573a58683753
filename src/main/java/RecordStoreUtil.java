/*
 * Stores and reads one byte array per named RMS record store, always as record ID 1, plus helpers
 * that write and read an int as those bytes. saveRecord first tries to overwrite record 1 and,
 * when the store has no such record, adds one; in a fresh store that record gets ID 1. loadRecord
 * returns that record or null. Callers check hasRecord first, because loadRecord creates an empty
 * store for an unknown name.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreUtil {

    public static void saveRecord(byte[] data, String storeName) throws RecordStoreException {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);

            // First save record
            recordStore.setRecord(1, data, 0, data.length);

            recordStore.closeRecordStore();
        } catch (InvalidRecordIDException e) {
            // Record does not exist. The store is closed before it is opened again, so the finally
            // below leaves it closed even when the add fails.
            try {
                recordStore.closeRecordStore();
                recordStore = RecordStore.openRecordStore(storeName, true);

                // Create the record
                recordStore.addRecord(data, 0, data.length);

                recordStore.closeRecordStore();
            } catch (RecordStoreFullException ex) {
                // The RMS subclasses are caught before RecordStoreException and thrown again as
                // that type with the store name added, so callers need only catch
                // RecordStoreException.
                throw new RecordStoreException("RecordStore full trying to save " + storeName + "\n\n" + ex.toString());
            } catch (RecordStoreNotFoundException ex) {
                throw new RecordStoreException("RecordStore not found trying to save " + storeName + "\n\n" + ex.toString());
            } catch (RecordStoreNotOpenException ex) {
                throw new RecordStoreException("RecordStore not open trying to save " + storeName + "\n\n" + ex.toString());
            } finally {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (RecordStoreFullException e) {
            // When setRecord failed, the store is open, so it is closed before the error goes on.
            // When openRecordStore failed, recordStore is still null.
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
            throw new RecordStoreException("RecordStore full trying to update " + storeName + "\n\n" + e.toString());
        } catch (RecordStoreNotFoundException e) {
            throw new RecordStoreException("RecordStore not found trying to update " + storeName + "\n\n" + e.toString());
        } catch (RecordStoreNotOpenException e) {
            throw new RecordStoreException("RecordStore not open trying to update " + storeName + "\n\n" + e.toString());
        } catch (RecordStoreException e) {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
            throw e;
        }
    }

    /**
     * Writes value as 4 big-endian bytes through DataOutputStream. For example, 2 becomes 00 00 00
     * 02, which readInt turns back into 2.
     */
    public static void saveInt(int value, String storeName) throws IOException, RecordStoreException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeInt(value);
            saveRecord(bos.toByteArray(), storeName);
        } catch (RecordStoreException rse) {
            // These catches throw the same exception again unchanged, so callers see the errors
            // from writeInt or saveRecord as they are.
            throw rse;
        } catch (IOException ioe) {
            throw ioe;
        }

    }

    public static byte[] loadRecord(String name) throws RecordStoreException {
        byte[] data = null;
        RecordStore rs = null;
        try {
            // Opening with create set to true makes a new store for an unknown name; getNumRecords
            // is then 0 and null is returned.
            rs = RecordStore.openRecordStore(name, true);

            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }

            rs.closeRecordStore();

            return data;
        } catch (RecordStoreException rse) {
            // Close the store before passing the error on
            try {
                // rs is null if openRecordStore itself failed, and then there is nothing to close.
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                throw e;
            }
            throw rse;
        }

    }

    public static boolean hasRecord(String name) {
        String[] recordStoreNames;
        // listRecordStores returns null when this suite owns no stores, and that case counts as no
        // match.
        if ((recordStoreNames = RecordStore.listRecordStores()) == null) {
            return false;
        }

        for (int i = 0; i < recordStoreNames.length; i++) {
            if (recordStoreNames[i].equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A null array or one with fewer than 4 bytes gives 0, which DuckHunt uses as its default
     * setting. Only the first 4 bytes are read, as a big-endian int.
     */
    public static int readInt(byte[] data) throws IOException {
        int i = 0;
        if (data == null) {
            return i;
        }

        if (data.length < 4) {
            return i;
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);

        try {
            i = dis.readInt();
        } catch (IOException ioe) {
            throw ioe;
        }

        return i;
    }

}
