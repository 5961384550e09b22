package app.jalmetra.shadercache

import app.jalmetra.api.ShaderCacheApi
import app.jalmetra.api.SupportApi
import app.jalmetra.utils.Net
import java.io.File

// Downloads the served pool into [partial]; without a known size the
// download is capped at 256 MiB.
internal suspend fun downloadPoolResult(
    served: ShaderCacheApi.Pool,
    partial: File,
) = SupportApi.downloadSigned(
    served.url,
    partial,
    if (served.size > 0) served.size else 268435456L,
    Net.launchDownload,
)
