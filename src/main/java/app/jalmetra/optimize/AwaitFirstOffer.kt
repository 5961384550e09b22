package app.jalmetra.optimize

import app.jalmetra.optimize.OptimizeController.FirstOffer

/** Awaits the server's next-rung answer for the first offer's body, asking with an 8000 ms limit. */
internal suspend fun awaitFirstOffer(offer: FirstOffer): NextRungResult =
    OptimizeApi.nextRung(offer.body, 8000L).await()
