import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Whether sound is on. Kept in a record store of its own, one byte in record 1, so it lasts
 * across restarts; sound is on until the player turns it off.
 */
public class SoundSettings {
    private static boolean enabled=true;

    /**
     * Reads the saved setting; without one sound stays on.
     */
    public static void load(){
        try{
            RecordStore store=RecordStore.openRecordStore("Sound", true);
            // No record means the player never chose, so sound stays on; any nonzero first byte
            // counts as on.
            enabled=store.getNumRecords()==0 || store.getRecord(1)[0]!=0;
            store.closeRecordStore();
        }
        catch(RecordStoreException e){
        }
    }

    public static boolean isEnabled(){
        return enabled;
    }

    public static void setEnabled(boolean on){
        // Set before saving, so the choice holds for this run even when the store fails.
        enabled=on;
        byte[] data={(byte)(on ? 1 : 0)};
        try{
            RecordStore store=RecordStore.openRecordStore("Sound", true);
            // A new store has no record 1 until the first add, so setRecord could only follow it.
            if (store.getNumRecords()==0){
                store.addRecord(data, 0, 1);
            } else {
                store.setRecord(1, data, 0, 1);
            }
            store.closeRecordStore();
        }
        catch(RecordStoreException e){
        }
    }
}
