/*
 * Sized, random-access byte reader that must be closed when done.
 */
package app.jalmetra.service.ubisoft;

import java.io.Closeable;

public interface ByteSource extends Closeable {
    long getSize();
    byte[] read(long offset, int length);
}
