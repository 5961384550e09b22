/*
 * Models where Steam's home recent-games row and its title land once override declarations replace
 * the stock CSS values, using a hand-built vertical box model. place() runs an Eval at three
 * viewport heights and compares the row tops to find how far the row follows viewport height
 * changes. It runs a title evaluation at the stock height only. Any property or value the model
 * cannot handle throws Unevaluable. place() catches that and falls back to STOCK, or to no title
 * offset for the title.
 */
package app.jalmetra.theme

import java.math.BigDecimal
import kotlin.math.abs

/**
 * Evaluates the CSS box model of Steam's home recent-games row to find where the row and its
 * title end up under a set of overriding declarations.
 */
object HomeRowGeometry {

    /**
     * Each constant stands for one element of the row and is the key under which declarations are
     * looked up.
     */
    enum class Part {
        SECTION, CONTAINER, INNER, HEADER, CAROUSEL, MEDIA, LABEL_WRAPPER, LABEL
    }

    /** Resolves a part by its full class name or by the name after the module prefix. */
    fun partOf(readable: String): Part? =
        PART_CLASSES[readable] ?: PART_BY_NAME[readable]

    /**
     * offsetPx is the row top minus STOCK_ROW_TOP, after removing the share of the viewport change
     * that anchor already explains.
     */
    data class Placement(
        /** Share of a viewport height change that the row follows, 0..1. */
        val anchor: Double,
        val offsetPx: Double,
        /** Combined scale of the carousel's and the inner container's transforms. */
        val scale: Double,
        /** Scaled distance of the title past the media edge when it lies outside the media,
         *  else null. */
        val titleOffsetPx: Double?,
        val titleHidden: Boolean,
        /** Whether the row top moved by the same amount at each probe step. */
        val linear: Boolean,
    )

    /**
     * value is kept raw; Eval trims and lowercases it on each read, and important gates the
     * carousel's position and height and the label wrapper's transform.
     */
    data class Decl(val value: String, val important: Boolean)

    /**
     * Evaluates the row under the given declarations. Falls back to [STOCK] when the row
     * cannot be evaluated.
     */
    fun place(decls: Map<Part, Map<String, Decl>>): Placement {
        // While STOCK itself is being computed (empty map) there is nothing to fall back to.
        val fallback = if (decls.isEmpty()) null else STOCK
        /**
         * A failing probe gives null instead of aborting, so an override that only breaks at a
         * taller viewport still yields a row from the first probe.
         */
        val placements = PROBE_HEIGHTS.map { runCatching { Eval(decls, it).row() }.getOrNull() }
        /**
         * If even the stock-height probe fails, overrides fall back to STOCK; with an empty map
         * there is no fallback, so the stock model itself must succeed.
         */
        val row = placements[0] ?: return fallback ?: error("Steam's own layout must evaluate")
        /**
         * The title is evaluated only at the stock viewport height, and a failure there leaves the
         * title neither hidden nor offset.
         */
        val title = runCatching { Eval(decls, STOCK_VH).title(row.scale) }.getOrNull()
        val titleOffset = title?.second
        val titleHidden = title?.first == true
        /**
         * tile scales the stock 199.5 by the row's combined scale, so the anchored span 453.33...
         * - tile shrinks as the row grows.
         */
        val tile = row.scale * 199.5
        val tops = placements.map { it?.top }
        var anchor = 0.0
        var proportional = false
        /**
         * Linearity is judged only when all three probes evaluated; otherwise anchor stays 0 and
         * linear false.
         */
        if (tops.none { null == it }) {
            val step = PROBE_HEIGHTS[1] - PROBE_HEIGHTS[0]
            val firstShift = tops[1]!! - tops[0]!!
            val secondShift = tops[2]!! - tops[1]!!
            val slope = firstShift / step
            // The two shifts must agree within 0.01 px, and the slope must lie in 0..1 with a tiny
            // tolerance. For example, tops 40, 90 and 140 give shifts of 50 and 50, a slope of 0.5
            // and an anchor of 0.5.
            if (abs(secondShift - firstShift) < 0.01 && slope > -1.0e-6 && slope < 1.000001) {
                anchor = slope.coerceIn(0.0, 1.0)
                proportional = true
            }
        }
        /**
         * With anchor 0 this reduces to row.top - 98; with anchor 0.5 and scale 1 it subtracts
         * (453.33 - 199.5) * 0.5 = 126.92 more.
         */
        val offset = row.top - STOCK_ROW_TOP - (453.33333333333337 - tile) * anchor
        return Placement(anchor, offset, row.scale, titleOffset, titleHidden, proportional)
    }

    private const val STOCK_VH = 533.3333333333334

    // Viewport heights the row is evaluated at to find how it follows the viewport.
    private val PROBE_HEIGHTS = listOf(
        STOCK_VH,
        STOCK_VH + 100.0,
        STOCK_VH + 200.0,
    )
    /**
     * Row top of the stock layout at STOCK_VH, so STOCK's offsetPx comes out near zero.
     */
    private const val STOCK_ROW_TOP = 98.0

    private val PART_CLASSES = mapOf(
        "gamepadhome_RecentSection" to Part.SECTION,
        "gamepadhomerecentgames_RecentGamesContainer" to Part.CONTAINER,
        "gamepadhomerecentgames_RecentGamesInnerContainer" to Part.INNER,
        "gamepadhomerecentgames_RecentGamesHeader" to Part.HEADER,
        "basicgamecarousel_BasicGameCarousel" to Part.CAROUSEL,
        "basicgamecarousel_BasicGameCarouselItemMediaContainer" to Part.MEDIA,
        "basicgamecarousel_CarouselGameLabelWrapper" to Part.LABEL_WRAPPER,
        "basicgamecarousel_CarouselGameLabel" to Part.LABEL,
    )
    /**
     * Strips the module prefix up to the first underscore, so "RecentSection" resolves to SECTION
     * like the full class name does.
     */
    private val PART_BY_NAME = PART_CLASSES.entries.associate { (slug, part) ->
        slug.substringAfter('_') to part
    }

    /**
     * Thrown by fail() and turned into null by the runCatching calls in place().
     */
    private class Unevaluable : RuntimeException()
    /**
     * A vertical map y -> scale * y + offset, applied about a box's center by row().
     */
    private class Affine(val scale: Double, val offset: Double)
    private class Row(val top: Double, val scale: Double)

    /**
     * Holds one declaration set at one viewport height; row() and title() each rebuild every value
     * from decls, so an instance keeps no computed state.
     */
    private class Eval(
        private val decls: Map<Part, Map<String, Decl>>,
        private val viewportHeight: Double,
    ) {
        fun decl(part: Part, property: String): Decl? = decls[part]?.get(property)
        /**
         * Absent properties give null, which the helpers below map to each part's stock value.
         */
        fun word(part: Part, property: String): String? =
            decl(part, property)?.value?.trim()?.lowercase()

        /**
         * Percentages need a reference length, and with none they fail. For example, "50%" of 200
         * gives 100.
         */
        fun length(text: String, reference: Double?): Double {
            if (text.endsWith("%")) {
                val percent = text.dropLast(1).trim().toDoubleOrNull() ?: fail()
                val basis = reference ?: fail()
                return basis * percent / 100
            }
            // Rewrites each vh length into px at this viewport height. toPlainString keeps the
            // number free of exponent notation, so at 533.33 a "50vh" becomes roughly 266.67px.
            val resolved = VH_RE.replace(text) { match ->
                "${BigDecimal(match.groupValues[1].toDouble() * viewportHeight / 100).toPlainString()}px"
            }
            return CssValues.lengthPx(resolved) ?: fail()
        }

        /**
         * Absent gives stock; a present value that cannot be parsed fails rather than falling
         * back.
         */
        fun px(part: Part, property: String, stock: Double, reference: Double? = null): Double =
            word(part, property)?.let { length(it, reference) } ?: stock

        /**
         * Returns null only for "auto", which callers treat as an auto margin; percentages always
         * fail because no reference is passed.
         */
        fun margin(part: Part, property: String, stock: Double = 0.0): Double? {
            val text = word(part, property) ?: return stock
            return if (text == "auto") null else length(text, null)
        }

        /**
         * Null means the inset is absent or auto, letting callers try the opposite side.
         */
        fun offset(part: Part, property: String, reference: Double? = null): Double? {
            val text = word(part, property) ?: return null
            return if (text == "auto") null else length(text, reference)
        }

        /**
         * Any keyword outside the five position values, such as "inherit", fails the evaluation.
         */
        fun position(part: Part, stock: String): String {
            val value = word(part, "position") ?: return stock
            return when (value) {
                "static", "sticky", "relative", "fixed", "absolute" -> value
                else -> fail()
            }
        }

        /** Offset of a relatively positioned box: its top, else its negated bottom. */
        fun relative(part: Part): Double =
            offset(part, "top") ?: offset(part, "bottom")?.let { -it } ?: 0.0

        /**
         * Only the vertical part of a transform is kept, and only pure scale plus translation is
         * accepted. Percentages in translations resolve against tile, the box height passed by the
         * caller.
         */
        fun transform(part: Part, tile: Double): Affine {
            val value = word(part, "transform") ?: return Affine(1.0, 0.0)
            if (value == "none") return Affine(1.0, 0.0)
            val origin = word(part, "transform-origin")
            // A non-centered origin would move the pivot that row() assumes is the box center, so
            // it fails.
            if (origin != null && origin !in CENTER_ORIGINS) fail()
            var scale = 1.0
            var offset = 0.0
            // A list applies to the element right to left, so the composition folds from the
            // last function outward.
            for ((name, args) in CssValues.functions(value).asReversed()) {
                // Folding in reverse gives the CSS result. "translateY(10px) scale(2)" yields
                // scale 2 with offset 10, while "scale(2) translateY(10px)" yields offset 20.
                val (nextScale, nextOffset) = when (name) {
                    "translate" -> 1.0 to (args.getOrNull(1)?.let { length(it, tile) } ?: 0.0)
                    "translatex" -> 1.0 to 0.0
                    "translatey" -> 1.0 to length(args.singleOrNull() ?: fail(), tile)
                    "translate3d" -> {
                        val shift = length(args.getOrNull(1) ?: fail(), tile)
                        // A non-zero z shift fails; the y shift is the second argument.
                        if (length(args.getOrNull(2) ?: fail(), null) != 0.0) fail()
                        1.0 to shift
                    }
                    "scale" ->
                        (CssValues.transformScale("scale(${args.joinToString(", ")})")
                            ?.takeIf { it > 0 } ?: fail()) to 0.0
                    else -> fail()
                }
                // Each earlier function scales the offset built so far, then adds its own
                // translation.
                offset = offset * nextScale + nextOffset
                scale *= nextScale
            }
            return Affine(scale, offset)
        }

        /** Fails unless each property is absent or has its neutral value. */
        fun unsupported(part: Part, vararg properties: String) {
            // Properties without a neutral case fail for any value that is present.
            for (property in properties) {
                val value = word(part, property) ?: continue
                val neutral = when (property) {
                    "transform", "translate", "scale" -> value == "none"
                    "zoom" -> value == "normal" || value == "1" || value == "100%"
                    else -> false
                }
                if (!neutral) fail()
            }
        }

        /**
         * Both flex forms count as flex containers for alignment; every other display, including
         * absent, is block flow.
         */
        fun flex(part: Part): Boolean =
            word(part, "display") == "flex" || word(part, "display") == "inline-flex"

        /**
         * Computes the media top of the row, transformed, in px from the section's top edge, using
         * stock values wherever a property is absent. Section and container transforms always fail
         * unless neutral, while inner and carousel transforms are evaluated below.
         */
        fun row(): Row {
            unsupported(Part.SECTION, "transform", "translate", "scale", "zoom")
            unsupported(Part.CONTAINER, "transform", "translate", "scale", "zoom")
            unsupported(Part.INNER, "translate", "scale", "zoom")
            unsupported(Part.CAROUSEL, "translate", "scale", "zoom")
            unsupported(Part.MEDIA, "transform", "translate", "scale", "zoom")

            val sectionPosition = position(Part.SECTION, "static")
            // Only static and relative sections are modeled.
            if (sectionPosition != "static" && sectionPosition != "relative") fail()
            val sectionTop = (margin(Part.SECTION, "margin-top") ?: 0.0) +
                if (sectionPosition == "relative") relative(Part.SECTION) else 0.0
            // A section height percentage resolves against the viewport height, so "100%" at the
            // stock probe gives 533.33.
            val sectionHeight = word(Part.SECTION, "height")
                ?.takeUnless { it == "auto" }
                ?.let { textHeight -> length(textHeight, viewportHeight) }
            val sectionPaddingTop = px(Part.SECTION, "padding-top", 0.0)
            // A row flex section stretching its items lets the container take the section height
            // when the container has none of its own.
            val sectionRowFlex = flex(Part.SECTION) &&
                word(Part.SECTION, "flex-direction").let { it == null || it == "row" }
            val sectionStretches = word(Part.SECTION, "align-items")
                .let { it == null || it == "stretch" || it == "normal" }

            val containerPosition = position(Part.CONTAINER, "relative")
            if (containerPosition != "static" && containerPosition != "relative") fail()
            val containerMarginTop = margin(Part.CONTAINER, "margin-top") ?: 0.0
            val containerMarginBottom = margin(Part.CONTAINER, "margin-bottom") ?: 0.0
            // 54 is the container's stock top padding, used when no override is given.
            val paddingTop = px(Part.CONTAINER, "padding-top", 54.0)
            val paddingBottom = px(Part.CONTAINER, "padding-bottom", 0.0)
            val boxSizing = word(Part.CONTAINER, "box-sizing")
            val containerBorderBox = boxSizing == "border-box"
            // Without a usable height, a stretched item of a row flex section fills the
            // section's content height.
            val containerHeight = word(Part.CONTAINER, "height")
                ?.takeUnless { it == "auto" }
                ?.let { value ->
                    val reference = if (value.endsWith("%")) sectionHeight ?: return@let null else sectionHeight
                    // A percentage height with no known section height gives null and falls to the
                    // stretch case; other units ignore the reference.
                    val basis = length(value, reference)
                    // A content-box height gains its padding so containerHeight is always a
                    // border-box height.
                    if (containerBorderBox) basis else basis + paddingTop + paddingBottom
                }
                ?: if (sectionRowFlex && sectionStretches && sectionHeight != null)
                    // For example, a 600 px section with no padding or margins gives 600, and
                    // contentHeight then becomes 600 - 54 = 546.
                    sectionHeight - sectionPaddingTop - containerMarginTop - containerMarginBottom
                else null
            val contentTop = sectionTop + sectionPaddingTop + containerMarginTop +
                (if (containerPosition == "relative") relative(Part.CONTAINER) else 0.0) + paddingTop
            // Null means the container's height follows its content, which keeps the inner box at
            // the content top.
            val contentHeight = containerHeight?.minus(paddingTop)?.minus(paddingBottom)

            val headerPosition = position(Part.HEADER, "static")
            // A hidden or out-of-flow header takes no space; otherwise its stock height is 28 plus
            // any padding and margins.
            val headerHeight = if (word(Part.HEADER, "display") == "none") 0.0
            else if (headerPosition != "absolute" && headerPosition != "fixed")
                px(Part.HEADER, "height", 28.0) +
                    px(Part.HEADER, "padding-top", 0.0) +
                    px(Part.HEADER, "padding-bottom", 0.0) +
                    (margin(Part.HEADER, "margin-top") ?: 0.0) +
                    (margin(Part.HEADER, "margin-bottom") ?: 0.0)
            else 0.0

            // Only an !important position moves the carousel off relative.
            val carouselPosition = if (decl(Part.CAROUSEL, "position")?.important == true)
                // Non-important position declarations on the carousel are ignored, and relative is
                // used.
                position(Part.CAROUSEL, "relative") else "relative"
            if (carouselPosition == "fixed" || carouselPosition == "sticky") fail()
            val positioned = carouselPosition == "absolute"
            // The margin-top default is 4; an auto margin counts as 0.
            val carouselMarginTop = margin(Part.CAROUSEL, "margin-top", 4.0) ?: 0.0
            val carouselMarginBottom = margin(Part.CAROUSEL, "margin-bottom") ?: 0.0
            val captionTop = px(Part.CAROUSEL, "padding-top", 12.0)

            val innerPosition = position(Part.INNER, "relative")
            if (innerPosition != "static" && innerPosition != "relative") fail()
            // An absolute carousel is placed against the inner box below, which requires the inner
            // box to be positioned.
            if (innerPosition == "static" && positioned) fail()
            val innerPaddingTop = px(Part.INNER, "padding-top", 0.0)
            val innerPaddingBottom = px(Part.INNER, "padding-bottom", 0.0)
            val innerBoxSizing = word(Part.INNER, "box-sizing")
            val innerMarginTop = margin(Part.INNER, "margin-top")
            val innerMarginBottom = margin(Part.INNER, "margin-bottom")
            val innerHeight = word(Part.INNER, "height")
                ?.takeUnless { it == "auto" }
                ?.let { value ->
                    val reference = if (value.endsWith("%")) contentHeight ?: return@let null else contentHeight
                    val basis = length(value, reference)
                    if (innerBoxSizing == "border-box") basis else basis + innerPaddingTop + innerPaddingBottom
                }
            // Only an important height overrides the stock 309.5; a percentage resolves against
            // the inner content height, or the inner padding box for an absolute carousel.
            val carouselHeight = decl(Part.CAROUSEL, "height")?.takeIf { it.important }
                ?.let { length(it.value.trim().lowercase(), if (positioned) innerHeight else innerHeight?.minus(innerPaddingTop)?.minus(innerPaddingBottom)) }
                ?: 309.5
            // An absolute carousel adds nothing to the flow height of the inner box.
            val slotHeight = headerHeight +
                if (positioned) 0.0 else carouselMarginTop + carouselHeight + carouselMarginBottom

            // An auto height is the sum of padding and the slot; stretch or growth below may
            // replace it.
            var innerBoxHeight = innerHeight ?: innerPaddingTop + slotHeight + innerPaddingBottom
            val innerMarginTopValue = innerMarginTop ?: 0.0
            val innerMarginBottomValue = innerMarginBottom ?: 0.0
            val containerFlex = flex(Part.CONTAINER)
            val direction = word(Part.CONTAINER, "flex-direction") ?: "row"
            if (containerFlex && direction.endsWith("reverse")) fail()
            val column = direction.startsWith("column")

            // Places the inner box inside the container's content box along the vertical axis.
            fun placeAt(align: String): Double {
                // With no known content height there is no free space, so every alignment acts
                // like start.
                if (contentHeight == null) return contentTop + innerMarginTopValue
                // free can be negative, so end and center can move the box above the content top.
                val free = contentHeight - innerBoxHeight - innerMarginTopValue - innerMarginBottomValue
                return when (align) {
                    "start" -> contentTop + innerMarginTopValue
                    "end" -> contentTop + innerMarginTopValue + free
                    "center" -> contentTop + innerMarginTopValue + free / 2
                    else -> fail()
                }
            }

            // Auto vertical margins take the free space before any alignment does.
            fun autoMargins(): String? = when {
                // Auto margins on both sides center the box, an auto top pushes it to the end, and
                // an auto bottom keeps it at the start.
                innerMarginTop == null && innerMarginBottom == null -> "center"
                innerMarginTop == null -> "end"
                innerMarginBottom == null -> "start"
                else -> null
            }

            // In a row flex container the inner box is a cross-axis item, aligned by align-self or
            // else align-items.
            val flowTop = if (containerFlex && !column) {
                val align = word(Part.INNER, "align-self")?.takeUnless { it == "auto" }
                    ?: word(Part.CONTAINER, "align-items") ?: "stretch"
                val auto = autoMargins()
                if (auto != null) placeAt(auto) else when (align) {
                    "stretch", "normal" -> {
                        // Stretch only fills the content height when the inner height is auto.
                        if (innerHeight == null && contentHeight != null)
                            innerBoxHeight = contentHeight - innerMarginTopValue - innerMarginBottomValue
                        placeAt("start")
                    }
                    "baseline", "flex-start", "start", "self-start" -> placeAt("start")
                    "center" -> placeAt("center")
                    "end", "flex-end", "self-end" -> placeAt("end")
                    else -> fail()
                }
            } else if (containerFlex) {
                // flex-grow wins; otherwise the first token of the flex shorthand is read, so "1 1
                // 0" gives 1.
                val grow = word(Part.INNER, "flex-grow")
                    ?: word(Part.INNER, "flex")?.let { Regex("\\s+").split(it).firstOrNull() }
                val growth = grow?.toDoubleOrNull()
                // A positive grow in a column container makes the inner box fill the content
                // height, less its margins.
                if (growth != null && growth > 0.0 && contentHeight != null)
                    innerBoxHeight = contentHeight - innerMarginTopValue - innerMarginBottomValue
                val auto = autoMargins()
                // In a column container justify-content positions the single item; space-between
                // acts like start and the space-around forms like center.
                if (auto != null) placeAt(auto) else when (word(Part.CONTAINER, "justify-content") ?: "flex-start") {
                    "stretch", "normal", "flex-start", "left", "right", "start", "space-between" -> placeAt("start")
                    "center", "space-around", "space-evenly" -> placeAt("center")
                    "end", "flex-end" -> placeAt("end")
                    else -> fail()
                }
            } else contentTop + innerMarginTopValue

            // Relative offsets move the box after flow placement and don't change innerBoxHeight.
            val innerTop = if (innerPosition == "relative") flowTop + relative(Part.INNER) else flowTop
            var carouselTop = innerTop + innerPaddingTop + headerHeight + carouselMarginTop
            if (positioned) {
                // Percent insets of the absolute carousel resolve against the inner box height.
                val explicitTop = offset(Part.CAROUSEL, "top", innerBoxHeight)
                val explicitBottom = offset(Part.CAROUSEL, "bottom", innerBoxHeight)
                if (explicitTop != null) {
                    carouselTop = explicitTop + innerTop + carouselMarginTop
                } else if (explicitBottom != null) {
                    // A bottom inset places the carousel's bottom margin edge that far above the
                    // inner box's bottom.
                    carouselTop = innerBoxHeight + innerTop - explicitBottom - carouselHeight - carouselMarginBottom
                }
            } else {
                // Only in-flow carousels take a relative offset here.
                carouselTop += relative(Part.CAROUSEL)
            }

            val mediaOffset = when (position(Part.MEDIA, "relative")) {
                "static" -> 0.0
                "relative" -> relative(Part.MEDIA)
                "absolute" -> {
                    // Insets of an absolute media resolve against 251.5, and margin-top counts
                    // only with an explicit top.
                    val explicitTop = offset(Part.MEDIA, "top", 251.5)
                    if (explicitTop != null) explicitTop + (margin(Part.MEDIA, "margin-top") ?: 0.0)
                    else offset(Part.MEDIA, "bottom", 251.5)?.let { -it } ?: 0.0
                }
                else -> fail()
            }

            // captionTop is the carousel's top padding, 12 by default.
            val mediaTop = carouselTop + captionTop + mediaOffset
            // The carousel's transform applies around its center, then the inner container's
            // around its own.
            val carouselTransform = transform(Part.CAROUSEL, carouselHeight)
            // Each transform pivots on its box's vertical center. For example, top 100 and height
            // 309.5 give a center of 254.75, and scale 0.5 maps a media top of 112 to 183.375.
            val carouselCenter = carouselTop + carouselHeight / 2
            val transformedTop = carouselCenter +
                carouselTransform.scale * (mediaTop - carouselCenter) + carouselTransform.offset
            val innerTransform = transform(Part.INNER, innerBoxHeight)
            val innerCenter = innerTop + innerBoxHeight / 2
            // The inner transform pivots the already transformed media top on the inner box's
            // center.
            val rowTop = innerCenter + innerTransform.scale * (transformedTop - innerCenter) + innerTransform.offset
            // The reported scale is the product of the two transform scales, which place() uses
            // for tile and title().
            return Row(rowTop, carouselTransform.scale * innerTransform.scale)
        }

        /** Whether the title is hidden, and how far past the media it is drawn, scaled by [pageScale]. */
        fun title(pageScale: Double): Pair<Boolean, Double?> {
            // Hiding either the wrapper or the label counts as hidden, and no offset is reported.
            if (word(Part.LABEL_WRAPPER, "display") == "none" ||
                word(Part.LABEL, "display") == "none"
            ) return true to null
            unsupported(Part.LABEL_WRAPPER, "zoom", "translate", "scale")
            unsupported(Part.LABEL, "zoom", "translate", "scale")
            // Stock wrapper height is 52 and stock top padding is 14; absent values use them.
            val height = px(Part.LABEL_WRAPPER, "height", 52.0)
            val paddingTop = px(Part.LABEL_WRAPPER, "padding-top", 14.0)
            val paddingBottom = px(Part.LABEL_WRAPPER, "padding-bottom", 0.0)
            val marginTop = margin(Part.LABEL_WRAPPER, "margin-top") ?: 0.0
            val marginBottom = margin(Part.LABEL_WRAPPER, "margin-bottom") ?: 0.0
            // In flow the wrapper starts 199.5 below the media top plus its own margin-top.
            var top = marginTop + 199.5
            when (position(Part.LABEL_WRAPPER, "static")) {
                "static" -> Unit
                "relative" -> top += relative(Part.LABEL_WRAPPER)
                "absolute" -> {
                    val explicitTop = offset(Part.LABEL_WRAPPER, "top", 251.5)
                    if (explicitTop != null) {
                        top = explicitTop + marginTop
                    } else {
                        val explicitBottom = offset(Part.LABEL_WRAPPER, "bottom", 251.5)
                        if (explicitBottom != null) {
                            // A bottom inset puts the wrapper's padded box that far above 251.5.
                            top = 251.5 - explicitBottom - marginBottom - (paddingTop + height + paddingBottom)
                        }
                    }
                }
                else -> fail()
            }
            val style = decl(Part.LABEL_WRAPPER, "transform")
            // Only an important wrapper transform replaces the stock -4 px translation, and it
            // must not scale.
            val transformTranslate = if (style?.important == true) {
                val transform = transform(Part.LABEL_WRAPPER, height)
                if (transform.scale != 1.0) fail()
                transform.offset
            } else -4.0
            val labelPosition = position(Part.LABEL, "relative")
            if (labelPosition != "relative" && labelPosition != "static") fail()
            // Label translation percentages resolve against the wrapper height minus its top
            // padding.
            val labelTransform = transform(Part.LABEL, height - paddingTop)
            if (labelTransform.scale != 1.0) fail()
            // The label top sums the wrapper top, its padding, both translations, the label margin
            // and any relative offset.
            val labelTop = top + paddingTop + transformTranslate + ((margin(Part.LABEL, "margin-top") ?: 0.0) +
                (if (labelPosition == "relative") relative(Part.LABEL) else 0.0) +
                labelTransform.offset)
            val bottom = labelTop + height
            // A label whose midpoint lies above 99.75 is measured from the top edge at 0;
            // otherwise it is measured from 199.5.
            val drawnAbove = (labelTop + bottom) / 2 < 99.75
            // For example, labelTop 213.5 at pageScale 1 is drawn below and gives an overflow of
            // 14.
            val overflow = if (drawnAbove) bottom * pageScale else (labelTop - 199.5) * pageScale
            // A label still within 0..199.5 on its side gives null, meaning the title sits over
            // the media.
            if (drawnAbove && overflow >= 0.0 || !drawnAbove && overflow < 0.0)
                return false to null
            return false to overflow
        }
    }

    /**
     * Only centered origins are accepted, because row() pivots transforms on box centers.
     */
    private val CENTER_ORIGINS = setOf(
        "center", "center center", "50% 50%", "50%", "50% 50% 0", "50% 50% 0px",
    )
    /**
     * The lookbehind stops a match from starting inside a word or right after a dot, and
     * IGNORE_CASE also matches "VH".
     */
    private val VH_RE = Regex("""(?<![\w.])(\d*\.?\d+)vh\b""", RegexOption.IGNORE_CASE)

    /** Placement of the unmodified layout; declared last because evaluating it reads the tables above. */
    val STOCK = place(emptyMap())

    /**
     * Declared Nothing, so callers can use it after an elvis or as a when branch of any type.
     */
    private fun fail(): Nothing = throw Unevaluable()
}
