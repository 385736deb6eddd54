/*
 * Declares session-keyed file reads and writes, both synchronous and asynchronous, with data
 * passed as ByteBuffers to ReadCallback.
 */
package sbm.io;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;

import storage.StorageException;

public interface FileStore {

    public static interface Handle { }

    public class StateFlag {
        /**
         * Starts true and has no setter in this class.
         */
        private boolean enabled = true;
        
        public boolean isEnabled() { return enabled; }
    }
    
    public static interface ReadCallback {
        void onData(ByteBuffer data);
    }

    public static interface ReadAction {
        /**
         * May throw FileNotFoundException or StorageException.
         */
        void read(ByteBuffer data, ReadCallback callback) throws FileNotFoundException, StorageException;
    }

    void readFile(String session, ReadAction callback);
    Handle getSession();
    Handle open(StateFlag enabledFlag);
    void readAsync(String session, ReadAction readAction, Handle handle);
    void writeAsync(String session, ByteBuffer prepare, ReadCallback onData);

    void writeFile(String session, ByteBuffer prepare);
}
