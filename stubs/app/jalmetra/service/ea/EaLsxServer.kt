// Stands in for the app's local EA server (the LSX protocol that EA games speak to the EA app for
// their sign-in and licence), which this project does not rebuild: it keeps the session it is
// given and answers no game, so an EA game that asks for the EA app finds none.
package app.jalmetra.service.ea

import timber.log.Timber

object EaLsxServer {
    @Volatile
    var session: EaLaunchSession? = null
        private set

    fun start(session: EaLaunchSession) {
        this.session = session
        Timber.tag("EA").i("EA local server not available; %s starts without it", session.productId)
    }

    fun stop() {
        session = null
    }
}
