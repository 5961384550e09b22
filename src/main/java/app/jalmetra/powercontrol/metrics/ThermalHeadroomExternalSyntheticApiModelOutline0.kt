/*
 * Declares an internal abstract class with no members, so it is never instantiated directly.
 */
package app.jalmetra.powercontrol.metrics

internal abstract class ThermalHeadroomExternalSyntheticApiModelOutline0
