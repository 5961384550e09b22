package app.jalmetra.optimize

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class OptimizeStoreTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun stateWithALadderSurvivesWriteAndRead() {
        val lever = JSONObject("""{"lever_type":"container","payload":{"set":[{"key":"fps","value":"60"}]}}""")
        val metrics = Metrics.fromJson(JSONObject("""{"gameplay_s":600,"steady_fps":40.5}"""))
        val rung = Rung.parse(JSONObject("""{"rung_id":"cfg.b.s2","version":"v1","order":2}"""))!!
        val ladder = ProfileLadder(
            state = LadderState.TRYING,
            kept = listOf(KeptRung("cfg.a.s1", "v1", 1, listOf("engine_file"), 100L, listOf(lever), metrics)),
            pending = PendingRung(rung, 200L, metrics, 1, listOf(lever), trialStartedAt = 210L),
            tried = listOf(TriedRung("cfg.c.s3", "v2", "worse", "fps_drop")),
            skipped = listOf(SkippedRung("cap.30", "v1", "cap")),
        )
        val state = OptimizeLocalState(
            activeProfile = OptimizeProfile.BALANCED,
            profiles = mapOf(OptimizeProfile.BALANCED to ladder, OptimizeProfile.POWER to ProfileLadder()),
            entitlement = Entitlement.fromJson(JSONObject("""{"state":"trial","trial_games_used":1,"trial_games_limit":3}""")),
            outcomeQueue = listOf(JSONObject("""{"outcome_id":"o1"}""")),
            capPreferred = true,
            gpuWorkScaling = 0.5,
        )
        val store = OptimizeStore(tmp.root)
        assertEquals(OptimizeLocalState(), store.read())

        store.write(state)
        val back = store.read()

        assertEquals(state.toJson().toString(), back.toJson().toString())
        val active = back.active!!
        assertEquals(listOf("cfg.a.s1", "cfg.b.s2", "cfg.c.s3"), listOf(active.kept[0].rungId, active.pending?.rung?.rungId, active.tried[0].rungId))

        // An unreadable file starts fresh instead of failing.
        File(tmp.root, ".jalmetra/optimize/state.json").writeText("{not json")
        assertEquals(OptimizeLocalState(), store.read())
    }

    @Test
    fun fromJsonDropsOffAndUnknownProfilesAndClampsScaling() {
        val state = OptimizeLocalState.fromJson(JSONObject(
            """{"v":2,"active_profile":"off","gpu_work_scaling":7.5,
               "profiles":{"off":{"state":"trying"},"turbo":{},"quality":{"state":"done"}}}"""
        ))
        assertNull(state.activeProfile)
        assertEquals(setOf(OptimizeProfile.QUALITY), state.profiles.keys)
        assertEquals(LadderState.DONE, state.ladder(OptimizeProfile.QUALITY).state)
        assertEquals(2.0, state.gpuWorkScaling!!, 0.0)
    }

    @Test
    fun v1BlobMigratesIntoTheActiveProfilesLadder() {
        val pending = """{"rung":{"rung_id":"cfg.b.s2","version":"v1"},"applied_at":9}"""
        val v1 = """{"profile":"performance","last_status":"exhausted","outcome_queue":[{"outcome_id":"o1"}],
            "kept":[{"rung_id":"cfg.a.s1"},{"version":"no id"}],"tried":[{"rung_id":"cfg.c","result":"worse"}],
            "baseline_override":{"gameplay_s":300}"""

        val migrated = OptimizeLocalState.fromJson(JSONObject("$v1,\"pending\":$pending}"))
        val ladder = migrated.active!!
        // A pending rung keeps an "exhausted" v1 ladder trying.
        assertEquals(LadderState.TRYING, ladder.state)
        assertEquals(listOf("cfg.a.s1", "cfg.b.s2", "cfg.c"), listOf(ladder.kept.single().rungId, ladder.pending?.rung?.rungId, ladder.tried.single().rungId))
        assertEquals(300, ladder.baselineOverride?.gameplaySec)
        assertEquals(1, migrated.outcomeQueue.size)

        // Without a pending rung it is exhausted; a v2 mark without "profiles" still migrates.
        val noPending = OptimizeLocalState.fromJson(JSONObject("$v1,\"v\":2}"))
        assertEquals(LadderState.EXHAUSTED, noPending.active?.state)

        // No usable profile: only the queued outcomes survive.
        val noProfile = OptimizeLocalState.fromJson(JSONObject("""{"profile":"off","kept":[{"rung_id":"x"}],"outcome_queue":[{}]}"""))
        assertEquals(OptimizeLocalState(outcomeQueue = noProfile.outcomeQueue), noProfile)
        assertEquals(1, noProfile.outcomeQueue.size)
    }
}
