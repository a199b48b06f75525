/*
 * Byte-array storage keyed by string, which startTailscale hands to the Go side.
 */
package sharedengine;

public interface SecureStore {

    byte[] read(String key) throws Exception;

    void write(String key, byte[] value) throws Exception;
}
