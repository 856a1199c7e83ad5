import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Saved data, one record a record store. openInput reads the record back; what is written to
 * openOutput's stream is stored as the record by close().
 */
public final class SaveStore
{
    
    public static boolean rewardsEnabled;
    
    private static RecordStore store;
    private static ByteArrayOutputStream output;
    
    public static final DataInputStream openInput(String name) throws Exception {
        store = RecordStore.openRecordStore(name, false);
        // Only record 1 is used, and with create false a missing store throws.
        return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    }
    
    public static final DataOutputStream openOutput(String name) throws Exception {
        store = RecordStore.openRecordStore(name, true);
        output = new ByteArrayOutputStream();
        return new DataOutputStream(output);
    }
    
    /**
     * This also closes a store opened only for reading, when there is no output.
     */
    public static final void close() throws Exception {
        if(output != null) {
            byte data[] = output.toByteArray();
            // A new store has no record, so the first save adds record 1 and later saves overwrite
            // it.
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            output = null;
        }
        store.closeRecordStore();
    }
}
