/*
 * Closeable link to the cloud save service, keyed by a numeric appId, that lists owned products,
 * reads an app's entity, downloads and uploads named files, and writes a new entity.
 */
package app.jalmetra.service.ubisoft;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

public interface UbisoftCloudTransport extends Closeable {
    List<UbisoftOwnedProduct> ownedProducts();

    UbisoftCloudEntity entity(long appId);

    /** The slots' files by name, as the planned downloads name them. */
    Map<String, byte[]> download(long appId, List<String> plans);

    /**
     * The expected entity id is a boxed Long, so callers may pass null.
     */
    void upload(long appId, Long expectedEntityId, Map<String, byte[]> files);

    /**
     * Takes the entity the caller expects to find, plus the slots, a playtime in minutes and an id
     * string, and returns the resulting entity.
     */
    UbisoftCloudEntity writeEntity(long appId, UbisoftCloudEntity expected, List<UbisoftCloudSlot> products, long playtimeMin, String uplayId);
}
