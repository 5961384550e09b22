/*
 * Declares an abstract class with an empty body and no members.
 */
package app.jalmetra.service.epic

abstract /* synthetic */ class EpicServiceExternalSyntheticApiModelOutline0 {
}
