/*
 * Converts ThemeSpec values to and from kotlinx.serialization JSON trees. It writes only the
 * properties that are set, and reads back tolerantly, so a wrong-typed or unparsable entry becomes
 * null instead of failing the whole decode. encode walks the spec top-down with buildJsonObject
 * and hands nested groups to the private ObjBuilder through obj, which returns null for a group
 * with nothing to write, so no empty group object appears. decode mirrors the same key names
 * through the private read* helpers and then clamps ranged values. Colours travel as hex strings
 * made by argbHex and parsed by parseArgb, and the transmission flag must be true on both sides
 * for file names to survive a round trip.
 */
package app.jalmetra.theme

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * JSON (de)serialisation for the UI-native [ThemeSpec].
 *
 * This is string-keyed map form (i.e. JSON), NOT a binary codec, so readers decode by
 * key and ignore ones they don't know. Every key is optional; unspecified keys stay
 * null. Colours serialise as `#AARRGGBB`. An empty spec decodes to null.
 */
object ThemeSpecJson {

    /**
     * Build the spec as a [JsonObject].
     * [transmission] true INCLUDES the `fontFile`/`backgroundImage` names, the tile-frame
     * entries ([ThemeLayout.tileFrames]/[ThemeLayout.tileFrameWide]) and the layout
     * `heroImage` name; false (default) DROPS them. The boolean presence keys
     * `hasFont`/`hasBackgroundImage` are emitted in BOTH modes, so a receiver knows a
     * font/background image is present on the producer. Non-finite numbers are omitted.
     */
    fun encode(s: ThemeSpec, transmission: Boolean = false): JsonObject = buildJsonObject {
        // Colour keys are written only when set, as argbHex text; a colour whose ARGB hex is
        // FF102030 becomes "#FF102030", which readColor on the decode side turns back into the
        // same Int.
        s.background?.let { put("background", it.argbHex()) }
        s.surface?.let { put("surface", it.argbHex()) }
        s.surfaceVariant?.let { put("surfaceVariant", it.argbHex()) }
        s.primary?.let { put("primary", it.argbHex()) }
        s.onPrimary?.let { put("onPrimary", it.argbHex()) }
        s.text?.let { put("text", it.argbHex()) }
        s.textMuted?.let { put("textMuted", it.argbHex()) }
        s.outline?.let { put("outline", it.argbHex()) }
        s.focus?.let { put("focus", it.argbHex()) }
        s.bar?.let { put("bar", it.argbHex()) }
        // Non-finite values (NaN, infinities) are skipped, since JSON has no literal for them and
        // readFloat would discard them on decode anyway.
        s.cornerRadiusDp?.takeIf { it.isFinite() }?.let { put("cornerRadiusDp", it) }
        // The presence markers always ship; the NAMES only in transmission.
        if (s.fontFile != null) put("hasFont", true)
        if (s.backgroundImage != null) put("hasBackgroundImage", true)
        // Decode keeps these names only when its own transmission argument is true. It does not
        // read the hasFont/hasBackgroundImage markers at all.
        if (transmission) {
            s.fontFile?.let { put("fontFile", it) }
            s.backgroundImage?.let { put("backgroundImage", it) }
        }
        // gradientJson never returns null, so a set gradient always yields an object with angle,
        // colors and stops. On decode, gradientFromJson rejects a missing or empty colors array.
        s.backgroundGradient?.let { put("backgroundGradient", gradientJson(it)) }
        // Written unclamped; decode clamps panelOpacity to 0..1, so 1.4 is sent as 1.4 and read
        // back as 1.0.
        s.panelOpacity?.takeIf { it.isFinite() }?.let { put("panelOpacity", it) }
        s.blurDp?.takeIf { it.isFinite() }?.let { put("blurDp", it) }
        s.card?.let { put("card", it.argbHex()) }
        s.button?.let { put("button", it.argbHex()) }
        s.onButton?.let { put("onButton", it.argbHex()) }
        s.toggle?.let { put("toggle", it.argbHex()) }
        s.menu?.let { put("menu", it.argbHex()) }
        s.onMenu?.let { put("onMenu", it.argbHex()) }
        s.accentGradient?.let { put("accentGradient", gradientJson(it)) }
        s.focusGlowDp?.takeIf { it.isFinite() }?.let { put("focusGlowDp", it) }
        // The layout object is built only for a layout whose isEmpty() is false. Entries inside
        // follow the same skip-when-null and skip-when-non-finite pattern as the top level.
        s.layout?.takeUnless { it.isEmpty() }?.let { l ->
            put("layout", buildJsonObject {
                l.cardScale?.takeIf { it.isFinite() }?.let { put("cardScale", it) }
                l.libraryLayout?.let { put("libraryLayout", it) }
                l.titleAlign?.let { put("titleAlign", it) }
                l.titleStrokeDp?.takeIf { it.isFinite() }?.let { put("titleStrokeDp", it) }
                l.titleStrokeColor?.let { put("titleStrokeColor", it.argbHex()) }
                l.hideBadges?.let { put("hideBadges", it) }
                l.hideFooterHints?.let { put("hideFooterHints", it) }
                l.heroScale?.takeIf { it.isFinite() }?.let { put("heroScale", it) }
                l.cardTiltDeg?.takeIf { it.isFinite() }?.let { put("cardTiltDeg", it) }
                l.cardCornerRadiusDp?.takeIf { it.isFinite() }?.let { put("cardCornerRadiusDp", it) }
                l.iconCornerRadiusDp?.takeIf { it.isFinite() }?.let { put("iconCornerRadiusDp", it) }
                l.titleStrokeBlurDp?.takeIf { it.isFinite() }?.let { put("titleStrokeBlurDp", it) }
                l.subtitleStrokeDp?.takeIf { it.isFinite() }?.let { put("subtitleStrokeDp", it) }
                l.subtitleStrokeColor?.let { put("subtitleStrokeColor", it.argbHex()) }
                l.subtitleStrokeBlurDp?.takeIf { it.isFinite() }?.let { put("subtitleStrokeBlurDp", it) }
                l.shelfWideFirst?.let { put("shelfWideFirst", it) }
                l.footerGlyphInvert?.let { put("footerGlyphInvert", it) }
                l.shelfRowAnchor?.takeIf { it.isFinite() }?.let { put("shelfRowAnchor", it) }
                l.shelfRowOffsetPx?.takeIf { it.isFinite() }?.let { put("shelfRowOffsetPx", it) }
                l.shelfTitleOffsetPx?.takeIf { it.isFinite() }?.let { put("shelfTitleOffsetPx", it) }
                l.shelfHideTitle?.let { put("shelfHideTitle", it) }
                l.shelfHideSubtitle?.let { put("shelfHideSubtitle", it) }
                l.cardTiltAfterDeg?.takeIf { it.isFinite() }?.let { put("cardTiltAfterDeg", it) }
                l.cardTurnDeg?.takeIf { it.isFinite() }?.let { put("cardTurnDeg", it) }
                l.cardTurnAfterDeg?.takeIf { it.isFinite() }?.let { put("cardTurnAfterDeg", it) }
                l.cardTurnPerspectiveDp?.takeIf { it.isFinite() }?.let { put("cardTurnPerspectiveDp", it) }
                l.cardFocusedFlat?.let { put("cardFocusedFlat", it) }
                // Custom tile-cover art (image names + 9-slice insets): transmission only.
                if (transmission) {
                    // Each frame is encoded by frameJson, and the array key is written only when
                    // at least one element results, so an empty list writes no key.
                    l.tileFrames?.let { per ->
                        val arr = per.mapNotNull { frameJson(it) }
                        if (arr.isNotEmpty()) put("tileFrames", JsonArray(arr))
                    }
                    // tileFrameWide is a single frame object, not an array, and is read back the
                    // same way.
                    l.tileFrameWide?.let { wide ->
                        frameJson(wide)?.let { put("tileFrameWide", it) }
                    }
                }
                // opacity, blurDp, fadeStop and gapDp are always written together, while
                // focusedOpacity is optional. Decode requires opacity and fills the other three
                // with 0, 1 and 0 when they are absent.
                l.coverReflection?.let { r ->
                    val rm = linkedMapOf<String, JsonElement>(
                        "opacity" to JsonPrimitive(r.opacity),
                        "blurDp" to JsonPrimitive(r.blurDp),
                        "fadeStop" to JsonPrimitive(r.fadeStop),
                        "gapDp" to JsonPrimitive(r.gapDp),
                    )
                    r.focusedOpacity?.let { rm["focusedOpacity"] = JsonPrimitive(it) }
                    put("coverReflection", JsonObject(rm))
                }
                l.cardRestBrightness?.takeIf { it.isFinite() }?.let { put("cardRestBrightness", it) }
                l.cardRestSaturation?.takeIf { it.isFinite() }?.let { put("cardRestSaturation", it) }
                l.cardFocusedScale?.takeIf { it.isFinite() }?.let { put("cardFocusedScale", it) }
                // gridColumns is an Int, read back with readInt, which rejects fractional and
                // quoted numbers.
                l.gridColumns?.let { put("gridColumns", it) }
                l.gridTileAspect?.takeIf { it.isFinite() }?.let { put("gridTileAspect", it) }
                l.uninstalledSaturation?.takeIf { it.isFinite() }?.let { put("uninstalledSaturation", it) }
                l.uninstalledOpacity?.takeIf { it.isFinite() }?.let { put("uninstalledOpacity", it) }
                l.hideTabCounts?.let { put("hideTabCounts", it) }
                // The hero image NAME is gated like font/background: transmission form only.
                if (transmission && l.heroImage != null) put("heroImage", l.heroImage)
                // Unlike the heroImage name, the tile flag, image scale and height fraction are
                // written in both modes.
                l.heroImageTile?.let { put("heroImageTile", it) }
                l.heroImageScale?.takeIf { it.isFinite() }?.let { put("heroImageScale", it) }
                l.heroHeightFraction?.takeIf { it.isFinite() }?.let { put("heroHeightFraction", it) }
                l.cardFocusPop?.takeIf { it.isFinite() }?.let { put("cardFocusPop", it) }
                l.cardFocusPopWide?.takeIf { it.isFinite() }?.let { put("cardFocusPopWide", it) }
            })
        }
        // barJson returns null for a bar with nothing to write, and then no header key appears;
        // footer below works the same way.
        s.header?.let { b -> barJson(b)?.let { put("header", it) } }
        s.footer?.let { b -> barJson(b)?.let { put("footer", it) } }
        // Grouped sub-objects go through obj: col writes hex colours, dp writes finite floats, and
        // put writes an element only when it is non-null. The group key is therefore omitted when
        // every member is unset.
        s.textRoles?.let { t ->
            obj {
                col("heading", t.heading); col("subtitle", t.subtitle)
                col("glowColor", t.glowColor); dp("glowDp", t.glowDp)
            }?.let { put("textRoles", it) }
        }
        s.controls?.let { c ->
            obj {
                // fillJson can itself return null for an empty fill; ObjBuilder.put then skips the
                // key.
                put("toggleOn", c.toggleOn?.let { fillJson(it) })
                col("toggleOff", c.toggleOff); col("thumbOn", c.thumbOn); col("thumbOff", c.thumbOff)
                col("sliderTrack", c.sliderTrack); col("sliderThumb", c.sliderThumb)
                put("buttonFill", c.buttonFill?.let { fillJson(it) })
                put("buttonFocusFill", c.buttonFocusFill?.let { fillJson(it) })
                col("onButtonFocus", c.onButtonFocus)
                col("buttonUnderlineColor", c.buttonUnderlineColor); dp("buttonUnderlineDp", c.buttonUnderlineDp)
                col("tabFill", c.tabFill); col("onTab", c.onTab)
            }?.let { put("controls", it) }
        }
        s.focusStyle?.let { f ->
            obj {
                dp("ringDp", f.ringDp); col("ringColor", f.ringColor)
                put("fill", f.fill?.let { fillJson(it) }); col("onFill", f.onFill)
                // The underline is a full gradient object, decoded with gradientFromJson on the
                // way back.
                put("underline", f.underline?.let { gradientJson(it) })
                dp("underlineDp", f.underlineDp)
                // Booleans are wrapped as JsonPrimitive because ObjBuilder offers only col, dp and
                // put; decode reads this one with readBool.
                put("blink", f.blink?.let { JsonPrimitive(it) })
            }?.let { put("focusStyle", it) }
        }
        s.menuStyle?.let { m ->
            obj {
                // opacity goes through dp unclamped here; decode clamps menu opacity to 0..1.
                dp("cornerRadiusDp", m.cornerRadiusDp); put("fill", m.fill?.let { fillJson(it) })
                dp("opacity", m.opacity); dp("blurDp", m.blurDp)
                col("borderColor", m.borderColor); dp("borderDp", m.borderDp)
                dp("glowDp", m.glowDp); col("focusFill", m.focusFill); col("onFocus", m.onFocus)
            }?.let { put("menuStyle", it) }
        }
        // Global panel fill: the same form [fillJson] already writes inside slots.
        s.panelFill?.let { f -> fillJson(f)?.let { put("panelFill", it) } }
        // TYPOGRAPHY: omitted when empty.
        s.typography?.let { t ->
            obj {
                // Scales are written as given. Decode turns values at or below 0 into null, clamps
                // the rest to 0.8..1.3, and clamps letterSpacingEm to -0.1..0.3.
                dp("scale", t.scale); dp("titleScale", t.titleScale); dp("footerScale", t.footerScale)
                // Weights are written as raw primitives; decode reads them with readInt and passes
                // them through ThemeTypography.weight.
                put("headingWeight", t.headingWeight?.let { JsonPrimitive(it) })
                put("selectedWeight", t.selectedWeight?.let { JsonPrimitive(it) })
                dp("letterSpacingEm", t.letterSpacingEm)
                // These flags are read back with readLiteralBool, which accepts only an unquoted
                // true or false, matching the JsonPrimitive(Boolean) written here.
                put("headingUppercase", t.headingUppercase?.let { JsonPrimitive(it) })
                put("tabUppercase", t.tabUppercase?.let { JsonPrimitive(it) })
                put("footerUppercase", t.footerUppercase?.let { JsonPrimitive(it) })
                put("allUppercase", t.allUppercase?.let { JsonPrimitive(it) })
            }?.let { put("typography", it) }
        }
        // HERO: omitted when empty.
        s.hero?.let { h ->
            obj {
                // Decode clamps these: opacity, saturation and fadeBottom to 0..1, overlay to
                // 0..1.5, and blurDp to at least 0.
                dp("opacity", h.opacity); dp("blurDp", h.blurDp); dp("saturation", h.saturation)
                dp("overlay", h.overlay); dp("fadeBottom", h.fadeBottom)
            }?.let { put("hero", it) }
        }
        // MOTION: omitted when empty.
        s.motion?.let { mo ->
            obj {
                // Seconds are written unchanged. Decode maps values at or below 0 to 0 and clamps
                // the others to 0.5..60.
                dp("fillSlideSec", mo.fillSlideSec); dp("panelSlideSec", mo.panelSlideSec)
                dp("underlineSlideSec", mo.underlineSlideSec)
            }?.let { put("motion", it) }
        }
    }

    /**
     * Parse a theme [JsonObject]. By default DROPS `fontFile`/`backgroundImage`, the
     * tile frames and the layout `heroImage` (null); [transmission] keeps them.
     * Unparsable values read as null and ranged values are clamped. Returns null when
     * the resulting spec is empty.
     */
    fun decode(o: JsonObject, transmission: Boolean = false): ThemeSpec? {
        // A "layout" value that is not a JSON object is ignored instead of failing the whole
        // decode.
        val layoutObj = o["layout"]?.let { it as? JsonObject }
        // Every known key is read, and the resulting layout is discarded when isEmpty() holds, so
        // an object with only unknown or unusable keys yields a null layout. coverReflection needs
        // a readable opacity, or the whole reflection is dropped.
        val layout = layoutObj?.let { lo ->
            ThemeLayout(
                cardScale = lo.readFloat("cardScale"),
                libraryLayout = lo.readString("libraryLayout"),
                titleAlign = lo.readString("titleAlign"),
                titleStrokeDp = lo.readFloat("titleStrokeDp"),
                titleStrokeColor = lo.readColor("titleStrokeColor"),
                hideBadges = lo.readBool("hideBadges"),
                hideFooterHints = lo.readBool("hideFooterHints"),
                heroScale = lo.readFloat("heroScale"),
                cardTiltDeg = lo.readFloat("cardTiltDeg"),
                cardCornerRadiusDp = lo.readFloat("cardCornerRadiusDp"),
                iconCornerRadiusDp = lo.readFloat("iconCornerRadiusDp"),
                titleStrokeBlurDp = lo.readFloat("titleStrokeBlurDp"),
                subtitleStrokeDp = lo.readFloat("subtitleStrokeDp"),
                subtitleStrokeColor = lo.readColor("subtitleStrokeColor"),
                subtitleStrokeBlurDp = lo.readFloat("subtitleStrokeBlurDp"),
                shelfWideFirst = lo.readBool("shelfWideFirst"),
                footerGlyphInvert = lo.readBool("footerGlyphInvert"),
                shelfRowAnchor = lo.readFloat("shelfRowAnchor"),
                shelfRowOffsetPx = lo.readFloat("shelfRowOffsetPx"),
                shelfTitleOffsetPx = lo.readFloat("shelfTitleOffsetPx"),
                shelfHideTitle = lo.readBool("shelfHideTitle"),
                shelfHideSubtitle = lo.readBool("shelfHideSubtitle"),
                cardTiltAfterDeg = lo.readFloat("cardTiltAfterDeg"),
                cardTurnDeg = lo.readFloat("cardTurnDeg"),
                cardTurnAfterDeg = lo.readFloat("cardTurnAfterDeg"),
                cardTurnPerspectiveDp = lo.readFloat("cardTurnPerspectiveDp"),
                cardFocusedFlat = lo.readBool("cardFocusedFlat"),
                // Transmission only. An element that fails frameFromJson drops ALONE.
                tileFrames = lo["tileFrames"]?.takeIf { transmission }
                    ?.let { it as? JsonArray }
                    ?.mapNotNull { frameFromJson(it) }
                    ?.takeIf { it.isNotEmpty() },
                tileFrameWide = lo["tileFrameWide"]?.takeIf { transmission }
                    ?.let { frameFromJson(it) },
                coverReflection = lo["coverReflection"]?.let { it as? JsonObject }
                    ?.let { ro ->
                        ro.readFloat("opacity")?.let { op ->
                            ThemeReflection(
                                opacity = op,
                                // absent ⇒ null
                                focusedOpacity = ro.readFloat("focusedOpacity"),
                                blurDp = ro.readFloat("blurDp") ?: 0f,
                                fadeStop = ro.readFloat("fadeStop") ?: 1f,
                                gapDp = ro.readFloat("gapDp") ?: 0f,
                            )
                        }
                    },
                cardRestBrightness = lo.readFloat("cardRestBrightness"),
                cardRestSaturation = lo.readFloat("cardRestSaturation"),
                cardFocusedScale = lo.readFloat("cardFocusedScale"),
                gridColumns = lo.readInt("gridColumns"),
                gridTileAspect = lo.readFloat("gridTileAspect"),
                uninstalledSaturation = lo.readFloat("uninstalledSaturation"),
                uninstalledOpacity = lo.readFloat("uninstalledOpacity"),
                hideTabCounts = lo.readBool("hideTabCounts"),
                // The hero image NAME is kept only in transmission.
                heroImage = lo.readString("heroImage")?.takeIf { transmission },
                heroImageTile = lo.readBool("heroImageTile"),
                heroImageScale = lo.readFloat("heroImageScale"),
                heroHeightFraction = lo.readFloat("heroHeightFraction"),
                cardFocusPop = lo.readFloat("cardFocusPop"),
                cardFocusPopWide = lo.readFloat("cardFocusPopWide"),
            ).takeUnless { it.isEmpty() }
        }
        // Each nested group is decoded on its own and becomes null when it is empty, so one
        // malformed group leaves the others intact. Ranged values are clamped: a panelOpacity of
        // 1.4 reads as 1.0, a typography scale of 1.5 reads as 1.3 and 0.5 reads as 0.8, and a
        // scale of 0 or below reads as null. Fill-valued entries go through fillFromJson and
        // gradients through gradientFromJson.
        val spec = ThemeSpec(
            background = o.readColor("background"),
            surface = o.readColor("surface"),
            surfaceVariant = o.readColor("surfaceVariant"),
            primary = o.readColor("primary"),
            onPrimary = o.readColor("onPrimary"),
            text = o.readColor("text"),
            textMuted = o.readColor("textMuted"),
            outline = o.readColor("outline"),
            focus = o.readColor("focus"),
            bar = o.readColor("bar"),
            cornerRadiusDp = o.readFloat("cornerRadiusDp"),
            fontFile = if (transmission) o.readString("fontFile") else null,
            backgroundImage = if (transmission) o.readString("backgroundImage") else null,
            backgroundGradient = o["backgroundGradient"]?.jsonObjectOrNull()?.let { gradientFromJson(it) },
            panelOpacity = o.readFloat("panelOpacity")?.coerceIn(0f, 1f),
            blurDp = o.readFloat("blurDp"),
            card = o.readColor("card"),
            button = o.readColor("button"),
            onButton = o.readColor("onButton"),
            toggle = o.readColor("toggle"),
            menu = o.readColor("menu"),
            onMenu = o.readColor("onMenu"),
            accentGradient = o["accentGradient"]?.jsonObjectOrNull()?.let { gradientFromJson(it) },
            focusGlowDp = o.readFloat("focusGlowDp"),
            layout = layout,
            header = o["header"]?.let { barFromJson(it) },
            footer = o["footer"]?.let { barFromJson(it) },
            textRoles = o["textRoles"]?.jsonObjectOrNull()?.let { t ->
                ThemeTextRoles(
                    heading = parseArgb(t.readString("heading")), subtitle = parseArgb(t.readString("subtitle")),
                    glowColor = parseArgb(t.readString("glowColor")), glowDp = t.readFloat("glowDp"),
                ).takeUnless { it.isEmpty }
            },
            controls = o["controls"]?.jsonObjectOrNull()?.let { c ->
                ThemeControls(
                    toggleOn = c["toggleOn"]?.let { fillFromJson(it) },
                    toggleOff = parseArgb(c.readString("toggleOff")), thumbOn = parseArgb(c.readString("thumbOn")),
                    thumbOff = parseArgb(c.readString("thumbOff")), sliderTrack = parseArgb(c.readString("sliderTrack")),
                    sliderThumb = parseArgb(c.readString("sliderThumb")),
                    buttonFill = c["buttonFill"]?.let { fillFromJson(it) },
                    buttonFocusFill = c["buttonFocusFill"]?.let { fillFromJson(it) },
                    onButtonFocus = parseArgb(c.readString("onButtonFocus")),
                    buttonUnderlineColor = parseArgb(c.readString("buttonUnderlineColor")),
                    buttonUnderlineDp = c.readFloat("buttonUnderlineDp"),
                    tabFill = parseArgb(c.readString("tabFill")), onTab = parseArgb(c.readString("onTab")),
                ).takeUnless { it.isEmpty }
            },
            focusStyle = o["focusStyle"]?.jsonObjectOrNull()?.let { f ->
                ThemeFocus(
                    ringDp = f.readFloat("ringDp"), ringColor = parseArgb(f.readString("ringColor")),
                    fill = f["fill"]?.let { fillFromJson(it) }, onFill = parseArgb(f.readString("onFill")),
                    underline = f["underline"]?.jsonObjectOrNull()?.let { gradientFromJson(it) },
                    underlineDp = f.readFloat("underlineDp"), blink = f.readBool("blink"),
                ).takeUnless { it.isEmpty }
            },
            menuStyle = o["menuStyle"]?.jsonObjectOrNull()?.let { m ->
                ThemeMenu(
                    cornerRadiusDp = m.readFloat("cornerRadiusDp"), fill = m["fill"]?.let { fillFromJson(it) },
                    opacity = m.readFloat("opacity")?.coerceIn(0f, 1f), blurDp = m.readFloat("blurDp"),
                    borderColor = parseArgb(m.readString("borderColor")), borderDp = m.readFloat("borderDp"),
                    glowDp = m.readFloat("glowDp"), focusFill = parseArgb(m.readString("focusFill")),
                    onFocus = parseArgb(m.readString("onFocus")),
                ).takeUnless { it.isEmpty() }
            },
            panelFill = o["panelFill"]?.let { fillFromJson(it) },
            // TYPOGRAPHY: scales clamped; unknown sub-keys are ignored.
            typography = o["typography"]?.jsonObjectOrNull()?.let { t ->
                ThemeTypography(
                    scale = t.readFloat("scale")?.takeIf { it > 0f }?.coerceIn(0.8f, 1.3f),
                    titleScale = t.readFloat("titleScale")?.takeIf { it > 0f }?.coerceIn(0.8f, 1.3f),
                    footerScale = t.readFloat("footerScale")?.takeIf { it > 0f }?.coerceIn(0.8f, 1.3f),
                    headingWeight = t.readInt("headingWeight")?.let { ThemeTypography.weight(it) },
                    selectedWeight = t.readInt("selectedWeight")?.let { ThemeTypography.weight(it) },
                    letterSpacingEm = t.readFloat("letterSpacingEm")?.coerceIn(-0.1f, 0.3f),
                    // Booleans must be JSON literals here; a quoted "true" reads as null.
                    headingUppercase = t.readLiteralBool("headingUppercase"),
                    tabUppercase = t.readLiteralBool("tabUppercase"),
                    footerUppercase = t.readLiteralBool("footerUppercase"),
                    allUppercase = t.readLiteralBool("allUppercase"),
                ).takeUnless { it.isEmpty }
            },
            // HERO: opacity/saturation/fade 0..1, overlay 0..1.5, blur ≥ 0.
            hero = o["hero"]?.jsonObjectOrNull()?.let { h ->
                ThemeHero(
                    opacity = h.readFloat("opacity")?.coerceIn(0f, 1f),
                    blurDp = h.readFloat("blurDp")?.coerceAtLeast(0f),
                    saturation = h.readFloat("saturation")?.coerceIn(0f, 1f),
                    overlay = h.readFloat("overlay")?.coerceIn(0f, 1.5f),
                    fadeBottom = h.readFloat("fadeBottom")?.coerceIn(0f, 1f),
                ).takeUnless { it.isEmpty }
            },
            // MOTION: per-axis seconds clamped to 0.5–60 s; 0 or less disables that axis (0).
            motion = o["motion"]?.jsonObjectOrNull()?.let { m ->
                fun secOf(key: String): Float? = m.readFloat(key)?.let { v ->
                    if (v <= 0f) 0f else v.coerceIn(0.5f, 60f)
                }
                // Worked values for secOf: 0.2 becomes 0.5, 90 becomes 60, -3 and 0 both become 0,
                // and a missing or quoted value stays null.
                ThemeMotion(
                    fillSlideSec = secOf("fillSlideSec"),
                    panelSlideSec = secOf("panelSlideSec"),
                    underlineSlideSec = secOf("underlineSlideSec"),
                ).takeUnless { it.isEmpty() }
            },
        )
        // Empty ("{}") or nothing usable → null.
        return spec.takeUnless { it.isEmpty }
    }

    // --- sub-objects --------------------------------------------------------

    /** Collects only the present, finite entries; colours as `#AARRGGBB`. */
    private class ObjBuilder {
        /**
         * The map keeps insertion order, so keys appear in the JSON in the order the builder calls
         * are made.
         */
        val m = LinkedHashMap<String, JsonElement>()

        /**
         * Null values are skipped, which lets callers pass the result of a nullable encoder such
         * as fillJson directly.
         */
        fun put(k: String, v: JsonElement?) {
            if (v != null) m[k] = v
        }

        /**
         * Uses the same "#%08X" format as argbHex: the Int prints as eight uppercase hex digits in
         * two's complement, so -65536 becomes "#FFFF0000".
         */
        fun col(k: String, v: Int?) {
            if (v != null) m[k] = JsonPrimitive(String.format("#%08X", v))
        }

        /**
         * NaN and infinite values are dropped along with null.
         */
        fun dp(k: String, v: Float?) {
            if (v != null && v.isFinite()) m[k] = JsonPrimitive(v)
        }
    }

    /** Runs [block] on a fresh [ObjBuilder]; null when nothing was written. */
    private fun obj(block: ObjBuilder.() -> Unit): JsonObject? {
        // The builder's map becomes the object contents directly; an empty map means nothing was
        // written, and the result is null.
        val m = ObjBuilder().apply(block).m
        return m.takeUnless { it.isEmpty() }?.let { JsonObject(it) }
    }

    /** bar → JsonObject (null when fully empty). */
    private fun barJson(bar: ThemeBar): JsonObject? = obj {
        // Every bar field is optional; the nested fill is included only when fillJson yields an
        // object.
        col("color", bar.color); put("fill", bar.fill?.let { fillJson(it) })
        col("borderColor", bar.borderColor); dp("borderDp", bar.borderDp)
        col("glowColor", bar.glowColor); dp("glowDp", bar.glowDp)
        dp("blurDp", bar.blurDp); col("textColor", bar.textColor); dp("heightScale", bar.heightScale)
    }

    /** fill → JsonObject (null when fully empty). */
    private fun fillJson(fill: ThemeFill): JsonObject? = obj {
        // Layers are written as gradient objects in list order. An empty layer list writes no key,
        // and a fill with neither layers nor color gives null.
        if (fill.layers.isNotEmpty()) put("layers", JsonArray(fill.layers.map { gradientJson(it) }))
        col("color", fill.color)
    }

    /** fill → ThemeFill; null when the fill carries no usable layers/color. */
    private fun fillFromJson(el: JsonElement): ThemeFill? {
        // A fill value that is not a JSON object yields null.
        val o = el.jsonObjectOrNull() ?: return null
        // Layers that are not objects, or that gradientFromJson rejects, are dropped one by one; a
        // missing or non-array layers key gives an empty list.
        val layers = (o["layers"] as? JsonArray)
            ?.mapNotNull { layer -> layer.jsonObjectOrNull()?.let { gradientFromJson(it) } }
            ?: emptyList()
        // The result is null when isEmpty holds, for example when every layer was rejected and the
        // color was missing or unparsable.
        val fill = ThemeFill(layers = layers, color = parseArgb(o.readString("color")))
        return fill.takeUnless { it.isEmpty }
    }

    /** bar → ThemeBar; null when the bar carries nothing usable. */
    private fun barFromJson(el: JsonElement): ThemeBar? {
        // A bar value that is not a JSON object yields null.
        val o = el.jsonObjectOrNull() ?: return null
        val bar = ThemeBar(
            color = parseArgb(o.readString("color")), fill = o["fill"]?.let { fillFromJson(it) },
            borderColor = parseArgb(o.readString("borderColor")), borderDp = o.readFloat("borderDp"),
            glowColor = parseArgb(o.readString("glowColor")), glowDp = o.readFloat("glowDp"),
            blurDp = o.readFloat("blurDp"), textColor = parseArgb(o.readString("textColor")),
            // Non-positive → null; otherwise clamped to 0.25..2.
            heightScale = o.readFloat("heightScale")?.takeIf { it > 0f }?.coerceIn(0.25f, 2f),
        )
        // Returns null when isEmpty holds for the decoded bar, which leaves header or footer unset
        // in the spec.
        return bar.takeUnless { it.isEmpty }
    }

    /** gradient → JsonObject, with an optional `radial` sub-object. */
    private fun gradientJson(g: ThemeGradient): JsonObject = buildJsonObject {
        // angle, colors and stops are always written; decode substitutes 180 for a missing angle.
        put("angle", g.angleDeg)
        putJsonArray("colors") { g.colors.forEach { add(it.argbHex()) } }
        putJsonArray("stops") { g.stops.forEach { add(it) } }
        // Every radial field except the two radii is always written; the radii appear only when
        // set, and radialFromJson defaults anything missing.
        g.radial?.let { r ->
            put("radial", buildJsonObject {
                put("circle", r.circle); put("centerX", r.centerX); put("centerY", r.centerY)
                put("offsetXDp", r.offsetXDp); put("offsetYDp", r.offsetYDp); put("extent", r.extent)
                r.radiusXDp?.let { put("radiusXDp", it) }
                r.radiusYDp?.let { put("radiusYDp", it) }
            })
        }
    }

    /**
     * gradient → ThemeGradient: angle defaulted, stops clamped to 0..1 and paired
     * positionally (count mismatch → no stops). Null if `colors` is missing, empty, or
     * holds any unparsable colour.
     */
    private fun gradientFromJson(o: JsonObject): ThemeGradient? {
        // A missing, quoted or non-finite angle defaults to 180 degrees.
        val angle = o.readFloat("angle") ?: 180f
        // Because map is inline, the return here exits gradientFromJson itself. One non-string or
        // unparsable colour therefore makes the whole gradient null instead of dropping just that
        // colour.
        val colors = (o["colors"] as? JsonArray)?.map { parseArgb(it.jsonPrimitiveOrNull()?.contentOrNull) ?: return null }
            ?: return null
        // An empty colors array is rejected too, so every returned gradient has at least one
        // colour.
        if (colors.isEmpty()) return null
        // Non-numeric stops are dropped first, and the list is kept only if its size equals the
        // colour count. With three colours, stops [0, "x", 1] leave two stops and produce an empty
        // list, while [0, 0.5, 1.4] become [0, 0.5, 1].
        val stops = (o["stops"] as? JsonArray)?.mapNotNull { it.jsonPrimitiveOrNull()?.doubleOrNull?.toFloat()?.coerceIn(0f, 1f) }
            ?.takeIf { it.size == colors.size }
            ?: emptyList()
        // A radial value that is not a JSON object leaves radial null.
        return ThemeGradient(
            angleDeg = angle, colors = colors, stops = stops,
            radial = o["radial"]?.let { (it as? JsonObject) }?.let { radialFromJson(it) },
        )
    }

    /** radial → ThemeRadial with defaults (centred, farthest-corner, non-circle); unknown extent → default. */
    private fun radialFromJson(o: JsonObject): ThemeRadial {
        // Only extents listed in ThemeRadial.EXTENTS are kept; any other value, or a missing key,
        // becomes "farthest-corner".
        val extent = o.readString("extent")?.takeIf { it in ThemeRadial.EXTENTS } ?: "farthest-corner"
        // circle takes whatever booleanOrNull parses and otherwise false. Centres default to 0.5,
        // offsets to 0, and the radii stay null when absent.
        return ThemeRadial(
            circle = (o["circle"] as? JsonPrimitive)?.let { it.booleanOrNull } ?: false,
            centerX = o.readFloat("centerX") ?: 0.5f, centerY = o.readFloat("centerY") ?: 0.5f,
            offsetXDp = o.readFloat("offsetXDp") ?: 0f, offsetYDp = o.readFloat("offsetYDp") ?: 0f,
            extent = extent,
            radiusXDp = o.readFloat("radiusXDp"),
            radiusYDp = o.readFloat("radiusYDp"),
        )
    }

    /** Encode one tile's frame to `{image, inset*, mask?}`. */
    private fun frameJson(f: ThemeTileFrame): JsonObject? = buildJsonObject {
        // image and all four insets are always written; mask is written only when set.
        put("image", f.image)
        put("insetLeft", f.insetLeft); put("insetTop", f.insetTop)
        put("insetWidth", f.insetWidth); put("insetHeight", f.insetHeight)
        f.mask?.let { put("mask", it) }
    }

    /** Decode one tile's frame — `image` is REQUIRED; insets default to the full tile. */
    private fun frameFromJson(el: JsonElement): ThemeTileFrame? {
        // A non-object element returns null, which the mapNotNull in decode drops on its own
        // without affecting the other frames.
        val o = el as? JsonObject ?: return null
        // image must be a JSON string; without it the frame is rejected.
        val image = o.readString("image") ?: return null
        // Insets default to 0, 0, 1 and 1, and mask stays null when absent.
        return ThemeTileFrame(
            image = image,
            mask = o.readString("mask"),
            insetLeft = o.readFloat("insetLeft") ?: 0f,
            insetTop = o.readFloat("insetTop") ?: 0f,
            insetWidth = o.readFloat("insetWidth") ?: 1f,
            insetHeight = o.readFloat("insetHeight") ?: 1f,
        )
    }

    // ------------------------------------------------------------------
    // Colour wire & tolerant readers
    // ------------------------------------------------------------------

    /** Format as `#AARRGGBB`. */
    fun Int.argbHex(): String = String.format("#%08X", this)

    /**
     * Parse a wire colour → ARGB Int, or null when unusable. Accepts `#AARRGGBB` or
     * `#RRGGBB` (opaque); `#` optional; case-insensitive. Garbage → null.
     */
    fun parseArgb(hex: String?): Int? {
        // Null input gives null, so readString results can be passed straight in.
        if (hex == null) return null
        // Surrounding whitespace and one leading "#" are removed before the length check.
        val h = hex.trim().removePrefix("#")
        if (h.length != 6 && h.length != 8) return null
        // toLongOrNull accepts a leading sign, so a six-character "+FFFFF" would otherwise parse;
        // this check rejects signed input.
        if (h.startsWith('+') || h.startsWith('-')) return null
        // Eight hex digits fit in a Long without overflow; any non-hex character makes
        // toLongOrNull return null.
        val v = h.toLongOrNull(16) ?: return null
        // Six-digit colours get an alpha of FF: "#FF0000" gives 0xFF0000, which ORed with
        // 0xFF000000 is 0xFFFF0000.
        val argb = if (h.length == 6) 0xFF000000L or v else v
        // For example, 0xFFFF0000 becomes -65536, which argbHex prints back as "#FFFF0000".
        return argb.toInt() // low 32 bits, preserves negative for opaque colors
    }

    /** Read one optional colour key; absent/non-string/unparsable → null. */
    private fun JsonObject.readColor(key: String): Int? = parseArgb(readString(key))

    /** Read one optional boolean key; absent/non-boolean → null. */
    private fun JsonObject.readBool(key: String): Boolean? =
        this[key]?.jsonPrimitiveOrNull()?.booleanOrNull

    /** Read one optional boolean key that must be a JSON literal; quoted strings → null. */
    private fun JsonObject.readLiteralBool(key: String): Boolean? =
        this[key]?.jsonPrimitiveOrNull()?.takeUnless { it.isString }?.booleanOrNull

    /** Read one optional string key; absent/non-string → null. */
    private fun JsonObject.readString(key: String): String? =
        this[key]?.jsonPrimitiveOrNull()?.takeIf { it.isString }?.content

    /** Read one optional integer key; absent/quoted/non-integer → null. */
    private fun JsonObject.readInt(key: String): Int? =
        this[key]?.jsonPrimitiveOrNull()?.takeUnless { it.isString }?.contentOrNull?.toIntOrNull()

    /** Read one optional float key; absent/quoted/non-numeric/non-finite → null. */
    private fun JsonObject.readFloat(key: String): Float? =
        this[key]?.jsonPrimitiveOrNull()?.takeUnless { it.isString }?.doubleOrNull?.toFloat()?.takeIf { it.isFinite() }

    /** PrimitiveOrNull cast; null for a non-primitive element (never throws). */
    private fun kotlinx.serialization.json.JsonElement.jsonPrimitiveOrNull(): JsonPrimitive? = this as? JsonPrimitive

    /** JsonObjectOrNull cast; null for a non-object element (never throws). */
    private fun kotlinx.serialization.json.JsonElement.jsonObjectOrNull(): JsonObject? = this as? JsonObject
}
