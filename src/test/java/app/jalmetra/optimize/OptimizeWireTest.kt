package app.jalmetra.optimize

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OptimizeWireTest {
    private fun lever(type: String, payload: String) = Lever.parse(JSONObject("""{"lever_type":"$type","payload":$payload}"""))

    @Test
    fun nextRungAnswerParsesIntoRungAndLevers() {
        val answer = NextRungResponse.parse(JSONObject("""{
            "status":"ok","rules_version":"r7","retry_after_s":-5,
            "verdict_server":{"suggested_profile":"off"},
            "entitlement":{"tier":"Free","trial_games_used":1,"trial_games_limit":3},
            "rung":{"rung_id":"cfg.ue.s2","version":"v3","order":2,"rules_version":"r6",
              "relative":true,"expires_at":"2030-01-01T00:00:00Z","levers":[
              {"lever_type":"engine_file","payload":{"path":"{exeDir}/Engine.ini","format":"ini",
                "path_alternatives":["","alt.ini"],"pick":"newest","ops":[
                {"op":"set","section":"S","key":"r.Scale","value":75,"ladder":[100,75,null]},
                {"op":"delete","key":"k","value":"x"}]}},
              {"lever_type":"registry","payload":{"key":"Software\\Game","values":[
                {"name":"Quality","type":"dword","data":1},{"name":"Old","delete":true}]}},
              {"lever_type":"drirc","payload":{"options":{"vk_strict":true}}},
              {"lever_type":"power_cap","payload":{"steps":{"gpu":3,"npu":1}}},
              {"lever_type":"container","payload":{"set":[{"key":"fps","value":60}]}},
              {"lever_type":"hologram","payload":{}}]}}"""))

        assertFalse(answer.hasNothing)
        // The top-level rules version wins over the rung's own.
        assertEquals("r7", answer.effectiveRulesVersion)
        assertNull(answer.retryAfterSec)
        assertNull(answer.verdictServer!!.suggestedProfile)
        // A "Free" tier without a state is a trial.
        assertEquals("trial", answer.entitlement?.state)

        val rung = answer.rung!!
        assertTrue(rung.relative && rung.isExpired(Long.MAX_VALUE))
        val file = rung.levers[0] as Lever.EngineFile
        assertEquals(listOf("{exeDir}/Engine.ini", "alt.ini"), file.candidates)
        assertTrue(file.pickNewest)
        assertEquals(FileOp("set", "S", "r.Scale", "75", listOf("100", "75", null)), file.ops[0])
        assertEquals(FileOp("delete", "", "k", null), file.ops[1])
        val registry = rung.levers[1] as Lever.Registry
        assertEquals("HKCU", registry.hive)
        assertEquals(listOf("1", null), registry.values.map { it.data })
        assertEquals(Lever.Drirc(listOf("vk_strict" to "true"), null), rung.levers[2])
        assertEquals(Lever.PowerCap(mapOf("gpu" to 3)), rung.levers[3])
        assertEquals(Lever.ContainerSet(listOf("fps" to "60")), rung.levers[4])
        assertEquals(Lever.Unknown("hologram"), rung.levers[5])
    }

    @Test
    fun malformedWireInputIsRejected() {
        // Rungs: no id, and recovery turning off relative; a bad expiry never expires.
        assertNull(Rung.parse(JSONObject("""{"version":"v1"}""")))
        val recovery = Rung.parse(JSONObject("""{"rung_id":"r","relative":true,"recovery":true,"expires_at":"soon"}"""))!!
        assertFalse(recovery.relative || recovery.isExpired(Long.MAX_VALUE))

        // One bad part rejects the whole lever.
        val unknown = listOf(
            "drirc" to """{"options":{"bad name":"1"}}""",
            "drirc" to """{"options":{}}""",
            "drirc" to """{"options":{"a":"line\nbreak"}}""",
            "power_cap" to """{"steps":{"gpu":65}}""",
            "registry" to """{"key":"K","values":[{"name":"A","type":"dword","data":1},{"name":"B","type":"dword"}]}""",
            "engine_file" to """{"path":"a.ini","ops":[{"op":"set","key":"a","value":"1"},{"op":"rename","key":"b"}]}""",
            "container" to """{"set":[{"key":"fps","value":null}]}""",
        )
        for ((type, payload) in unknown) assertEquals(payload, Lever.Unknown(type), lever(type, payload))
        assertEquals(Lever.Unknown("drirc"), Lever.parse(JSONObject("""{"lever_type":"drirc"}""")))

        // File ops: a set needs a value, every op a key.
        assertNull(FileOp.fromJson(JSONObject("""{"op":"set","key":"a"}""")))
        assertNull(FileOp.fromJson(JSONObject("""{"op":"delete"}""")))

        // Entitlements: neither state nor tier gives none; an explicit null quota is unlimited;
        // a reset time in seconds becomes epoch millis.
        assertNull(Entitlement.fromJson(JSONObject("""{"trial_games_used":1}""")))
        val member = Entitlement.fromJson(JSONObject("""{"tier":"basic","games_quota":null,"period_resets_at":1700000000}"""))!!
        assertEquals(Entitlement.Plan.UNLIMITED, member.plan)
        assertEquals(1_700_000_000_000L, member.periodResetsAt)

        // Judgements: only known results count; a bad one does not sink the outcome ack.
        val ack = OutcomeAck.parse(JSONObject("""{"ok":true,"judgement_server":{"result":"great"}}"""))
        assertTrue(ack.ok)
        assertNull(ack.judgement)
        assertEquals("crash", OutcomeAck.parse(JSONObject("""{"ok":true,"judgement_server":{"result":"crash"}}""")).judgement?.result)
        assertFalse(OutcomeAck.parse(null).ok)

        assertTrue(NextRungResponse.parse(JSONObject("""{"status":"no_rule"}""")).hasNothing)
    }
}
