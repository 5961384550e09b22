/*
 * Closeable connection carrying several services, each reached through a sub-channel.
 */
package app.jalmetra.service.ubisoft;

import java.io.Closeable;
import java.io.IOException;

public interface UbisoftDemuxConnection extends Closeable {
    /**
     * The returned long is the sub-channel id that exchange takes.
     */
    long openService(String iface) throws UbisoftCloudException, IOException;

    /**
     * Sends raw request bytes and returns raw reply bytes.
     */
    byte[] exchange(long subChannelId, byte[] request) throws UbisoftCloudException, IOException;
}
