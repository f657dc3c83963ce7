import java.io.IOException;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stand-in for the browser engine's state and storage, which is not part of this project.
 */
public class I {
    /** True while a page loads. */
    public static boolean bf;

    /** The response code of the last load. */
    public static int aV_2;

    /** Left false by this stand-in. */
    public static boolean ak;

    /** The connection of the last load. */
    static HttpConnection connection;

    /** Ends a load still running by closing its connection. */
    public static void Code(boolean close) {
        try {
            if (close && connection != null)
                connection.close();
        } catch (IOException e) {
        }
    }

    /** Keeps data in the record store of that name, replacing what it held. */
    public static void Code(String name, byte[] data) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            store.addRecord(data, 0, data == null ? 0 : data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
