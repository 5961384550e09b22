package app.jalmetra.html5.host

import app.jalmetra.html5.profile.EngineProfile
import app.jalmetra.html5.profile.PackShimPlacement
import app.jalmetra.html5.shim.ShimBundles
import kotlin.text.removePrefix

/**
 * Single source of truth for which shims a given engine profile loads,
 * in what order.
 *
 * @return the shim asset URLs to inject in order: runtime-forced prepends,
 *   then the profile's own shims and the appended extras, with the pack shim
 *   placed per [PackShimPlacement], and text-picture-cache last. Each URL
 *   appears at most once.
 */
fun resolveShimUrls(
    profile: EngineProfile?,
    resolvedMode: String,
    diagnostic: Boolean,
    diagGame: Boolean,
): List<String> {
    val out = mutableListOf<String>()
    // Profile shims come first in profile order; names without a bundle URL are dropped.
    profile?.shims?.forEach { name -> ShimBundles.urlFor(name)?.let(out::add) }

    fun append(name: String) = ShimBundles.urlFor(name)?.let { url ->
        if (url !in out) out += url
    }
    // An already-present URL is not moved, so a runtime-forced shim that the profile already lists
    // keeps its position instead of going to the front.
    fun prepend(name: String) = ShimBundles.urlFor(name)?.let { url ->
        if (url !in out) out.add(0, url)
    }

    // The gamepad shim is always injected; keyboard-echo suppression is on
    // unless the profile turns it off.
    append("gamepad")
    // A null profile counts as not false, so suppression is included.
    if (profile?.suppressGamepadKbdEcho != false) append("gamepad-kbd-suppress")
    if (profile?.desktopUaSpoof == true) append("desktop-spoof")
    append("touch")
    append("physical-mouse")
    append("steamworks-noop")
    append("greenworks-noop")
    append("webgl-caps-probe")
    if (diagGame) append("diag-game")
    append("base-background")
    append("audio-registry")
    append("node-globals")
    append("manual-focus-hold")

    // Pack bundle placed per the profile's PackShimPlacement.
    val engine = profile?.engine
    // "pack:c3" becomes "pack-c3"; an engine without the prefix just gets "pack-" added.
    val packShim = engine?.let { "pack-" + it.removePrefix("pack:") }
    when (profile?.packShimPlacement ?: PackShimPlacement.APPEND) {
        PackShimPlacement.APPEND -> if (packShim != null) append(packShim)
        // Prepended here, the pack ends up right after all the runtime-forced prepends below.
        PackShimPlacement.PREPEND -> if (packShim != null) prepend(packShim)
        PackShimPlacement.NONE -> Unit
    }

    // Runtime-forced prepends: each lands ahead of the previous one, so the
    // last prepended ends up first.
    prepend("path"); prepend("crypto"); prepend("events"); prepend("os"); prepend("url-sanitize")
    prepend("viewport-inset")
    prepend("yaml-bridge")
    prepend("js-yaml")
    prepend("fs")
    if (diagnostic) prepend("diagnostic")
    prepend("ls-restore")
    prepend("input-synth")
    prepend("require-dispatcher")
    prepend("audio-latency")
    prepend("web-audio-compat")
    prepend("audio-decode-serial")
    // Worker install and OPFS hydrate only for c3 pack profiles using the worker shim.
    if (profile?.engine == "pack:c3" && profile.workerShim) {
        prepend("opfs-hydrate-inbound")
        prepend("worker-install")
    }
    // Always appended last.
    append("text-picture-cache")

    return out.toList()
}
