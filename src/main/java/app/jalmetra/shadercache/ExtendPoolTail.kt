package app.jalmetra.shadercache

import app.jalmetra.api.ShaderCacheApi
import app.jalmetra.api.SupportApi
import app.jalmetra.utils.Net
import java.io.File

// Downloads the remaining bytes of the served pool, starting at [have].
internal suspend fun extendPoolTail(
    served: ShaderCacheApi.Pool,
    partial: File,
    have: Long,
) = SupportApi.downloadSignedTail(
    served.url,
    partial,
    have,
    served.size - have,
    Net.launchDownload,
)
