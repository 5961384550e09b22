package app.jalmetra.enums

/**
 * Which save set a store game starts from: the copy on this device, the store's cloud copy, or
 * neither (no sync).
 */
enum class SaveLocation {
    Local,
    Remote,
    None,
}
