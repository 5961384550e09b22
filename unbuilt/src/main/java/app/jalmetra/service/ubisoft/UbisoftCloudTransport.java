package app.jalmetra.service.ubisoft;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

public interface UbisoftCloudTransport extends Closeable {
    List ownedProducts();

    UbisoftCloudEntity entity(long appId);

    /**
     * The raw List and Map types mean element types are not checked at this boundary.
     */
    Map download(long appId, List plans);

    /**
     * expectedEntityId is a boxed Long, so null is a possible value.
     */
    void upload(long appId, Long expectedEntityId, Map files);

    UbisoftCloudEntity writeEntity(long appId, UbisoftCloudEntity expected, List products, long playtimeMin, String uplayId);
}
