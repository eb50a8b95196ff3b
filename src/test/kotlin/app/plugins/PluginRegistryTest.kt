/*
 * Exercises the shared plugin registry and its helpers: generation-checked discovery,
 * dependency-aware enabling and disabling with persisted files, view-model caching, MCP tool
 * publishing, capability lookup, filter and feature state, event bus notices, failure-tolerant
 * loading, dependency resolution and merging of load results. Each registry test runs inside
 * registry(...), which deletes the enabled and turned-off files, initializes from a snapshot and
 * resets the registry afterwards. Snapshots carry a generation, and bumping the discovery
 * generation makes the registry stale until a snapshot of the current generation arrives.
 */
package app.plugins

import ge.devtool.app.plugin.api.PluginCapability
import ge.devtool.app.plugin.api.PluginContext
import java.util.concurrent.CancellationException
import kotlin.io.path.createTempFile
import kotlin.test.*
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test

class PluginRegistryTest {
    /**
     * PluginRegistry is one shared object, so each test leaves it through registry(...) or
     * restores what it changed in a finally block.
     */
    private val reg = PluginRegistry

    /**
     * A null start makes the registry run discovery, which finds only the cp plugin from the test
     * services file; discover returns null for an older generation, and also when the generation
     * moves on while its loader runs, which fires the stale callback.
     */
    @Test
    fun `a classpath plugin is discovered at start and a stale generation gives no snapshot`() = registry(null) {
        assertEquals(listOf("cp"), reg.pluginsFlow.value.map { it.id })
        val gen = PluginDiscovery.currentGeneration()
        assertNull(PluginDiscovery.discover(gen - 1))
        var staled = false
        assertNull(PluginDiscovery.discover(gen, { PluginDiscovery.nextGeneration(); emptyList() }) { staled = true })
        assertTrue(staled)
        // The loader above bumped the generation, so gen is stale and this snapshot is ignored.
        reg.applySnapshot(PluginLoadResult(listOf(TestPlugin("x")), emptyList(), gen))
        assertNull(reg.findPlugin("x"))
    }

    @Test
    fun `enabling and disabling follow dependencies, persist, mark turned off and queue while stale`() {
        val ps = arrayOf(TestPlugin("a", "b"), TestPlugin("b"), TestPlugin("c", "a"))
        registry(snap(*ps)) {
            val file = home("enabled_plugins.json")
            fun stored() = Json.decodeFromString<Set<String>>(file.readText())
            // Here a needs b and c needs a; initialize adds a's dependency b and drops the unknown
            // id, storing {a, b}.
            file.writeText("""["a","gone"]""")
            reg.initialize(PluginContext(), snap(*ps))
            assertEquals(setOf("a", "b"), stored())
            // Disabling b also disables a, and both are marked turned off; enabling c then pulls
            // in a and b again.
            reg.disable("b")
            assertEquals(emptySet(), stored())
            assertTrue(reg.isTurnedOff("a") && reg.isTurnedOff("b"))
            reg.enable("c")
            assertEquals(setOf("a", "b", "c"), stored())
            assertFalse(reg.isTurnedOff("a"))
            reg.disable("c")
            // While stale, the enable is queued and applies only when a current-generation
            // snapshot arrives.
            PluginDiscovery.nextGeneration()
            reg.enable("c")
            assertFalse(reg.isEnabled("c"))
            reg.applySnapshot(snap(*ps))
            assertTrue(reg.isEnabled("c"))
            reg.disable("c")
            // Queued operations run in order: enabling c brings in a and b, then disabling b takes
            // a and c with it.
            PluginDiscovery.nextGeneration()
            reg.enable("c")
            reg.disable("b")
            reg.applySnapshot(snap(*ps))
            assertEquals(emptySet(), reg.enabledFlow.value)
        }
    }

    /**
     * eager has startOnEnable, so enabling creates its instance at once, while ok's instance is
     * made on first read and then cached.
     */
    @Test
    fun `an instance is made once, a failing factory waits for a prune, disabling disposes`() {
        val ok = TestPlugin("ok")
        val bad = TestPlugin("bad", make = { error("boom") })
        val eager = TestPlugin("eager", startOnEnable = true)
        registry(snap(ok, bad, eager)) {
            listOf("ok", "bad", "eager").forEach(reg::enable)
            assertEquals(1, eager.created)
            val value = reg.getPluginValue("ok")
            assertSame(value, reg.getPluginValue("ok"))
            // bad's factory failure is remembered, so neither this read nor the one after a new
            // generation calls it again.
            assertNull(reg.getPluginValue("bad"))
            assertNull(reg.getPluginValue("bad"))
            assertEquals(1 to 1, ok.created to bad.created)
            val generation = reg.nextGeneration()
            assertNull(reg.getPluginValue("bad"))
            assertEquals(1, bad.created)
            // Applying that generation's snapshot prunes the failure, so the next read retries the
            // factory once (created becomes 2).
            reg.applySnapshot(PluginLoadResult(listOf(ok, bad, eager), emptyList(), generation))
            assertNull(reg.getPluginValue("bad"))
            assertEquals(2, bad.created)
            reg.disable("ok")
            assertEquals(listOf(value!!), ok.disposed)
        }
    }

    @Test
    fun `MCP tools - first name wins, a failing plugin adds none, the prefix is read on each access`() {
        val t = Tool("t")
        // a publishes t and u, b another t, and c throws: b's t loses to a's by name and c adds
        // nothing.
        val ps = arrayOf(TestPlugin("a", tools = { listOf(t, Tool("u")) }), TestPlugin("b", tools = { listOf(Tool("t")) }), TestPlugin("c", tools = { error("x") }))
        registry(snap(*ps)) {
            var prefix = ""
            try {
                listOf("a", "b", "c").forEach(reg::enable)
                fun names() = reg.mcpToolsFlow.value.map { it.name }
                assertEquals(listOf("t", "u"), names())
                // Names are read from the tool on each access, and the prefix lambda is read each
                // time too.
                t.n = "t1"
                assertEquals(listOf("t1", "u"), names())
                reg.setMcpToolPrefixProvider { prefix }
                prefix = "x_"
                assertEquals(listOf("x_t1", "x_u"), names())
                // The given list comes first, a's u is dropped as a repeat, and b's t is kept now
                // that a's tool is named t1.
                reg.updateMcpTools(listOf(Tool("u")))
                assertEquals(listOf("x_u", "x_t1", "x_t"), names())
            } finally {
                reg.setMcpToolPrefixProvider { "" }
            }
        }
    }

    @Test
    fun `a capability is provided by an enabled plugin that is not disabled`() {
        val cap = PluginCapability("scan")
        // bad's capability set throws and is skipped rather than failing the lookup.
        registry(snap(TestPlugin("bad", caps = { error("x") }), TestPlugin("p", caps = { setOf(cap) }))) {
            assertNull(reg.findCapabilityProvider(cap))
            reg.enable("bad")
            reg.enable("p")
            assertEquals("p", reg.findCapabilityProvider(cap))
            assertNull(reg.findCapabilityProvider(PluginCapability("other")))
            try {
                // A filter that matches p disables it, so p no longer provides cap.
                reg.setPluginFilter { it.id == "p" }
                assertNull(reg.findCapabilityProvider(cap))
            } finally {
                reg.setPluginFilter { false }
            }
        }
    }

    @Test
    fun `plugin state - filter, filter flag, held-back ids, a feature plugin's reason, isEnabledFlow`() = runTest {
        registry(snap(TestPlugin("a"), TestPlugin("firebase"))) {
            val src = createTempFile().toFile().apply { writeText("jar") }
            try {
                val seen = mutableListOf<Boolean>()
                // Records each distinct enabled state of a: false at start, true after enable,
                // false once the filter matches, with no repeat from the second refresh.
                backgroundScope.launch { isEnabledFlow(reg, "a").collect { seen += it } }
                runCurrent()
                reg.enable("a")
                runCurrent()
                reg.setPluginFilter { it.id == "a" }
                repeat(2) { reg.refresh(); runCurrent() }
                assertEquals(listOf(false, true, false), seen)
                // A throwing filter leaves a enabled, yet with the filter flag on a is reported
                // disabled.
                reg.setPluginFilter { error("x") }
                assertTrue(reg.isEnabled("a"))
                reg.setFilterEnabled(true)
                assertTrue(reg.isDisabled("a"))
                reg.setFilterEnabled(false)
                var held = false
                // While install runs its callback, a is held back as disabled.
                PluginRepository.install(PluginInfo("a", "A", "1", src.toURI().toString(), "")) { held = reg.isDisabled("a") }
                assertTrue(held)
                assertFalse(reg.isDisabled("a"))
                // A state naming the feature disables that feature's plugin and gives it a reason;
                // a plugin outside any feature gets none.
                reg.updateState(PluginState(setOf(PluginId(Feature.FIREBASE))))
                assertTrue(reg.isDisabled("firebase"))
                assertEquals("The Firebase plugin is part of the Pro plan. See Settings → License.", reg.getDisabledReason("firebase"))
                assertNull(reg.getDisabledReason("a"))
            } finally {
                reg.setPluginFilter { false }
                reg.setFilterEnabled(false)
                reg.updateState(PluginState.initial())
                src.delete()
                home("plugins").delete()
            }
        }
    }

    @Test
    fun `an enable reaches an event bus subscriber through the tracker`() = runTest {
        registry(snap(TestPlugin("a"))) {
            // UNDISPATCHED starts the subscriber collecting before enable emits.
            val event = async(start = CoroutineStart.UNDISPATCHED) { EventBus.events.first() }
            reg.enable("a")
            assertEquals(BusEvent("plugin_enabled", mapOf("plugin" to "a")), event.await())
        }
    }

    @Test
    fun `safe loading skips failing items, rethrows fatal errors and gives up after 64 failures`() {
        // The item whose block fails (2) is skipped, while OutOfMemoryError and
        // CancellationException propagate.
        assertEquals(listOf(1, 3), SafeLoader.collectSafely(listOf(1, 2, 3).iterator(), "t") { check(it != 2) })
        assertFailsWith<OutOfMemoryError> { SafeLoader.collectSafely(listOf(1).iterator(), "t") { throw OutOfMemoryError() } }
        assertFailsWith<CancellationException> { SafeLoader.collectSafely(listOf(1).iterator(), "t") { throw CancellationException() } }
        var calls = 0
        // hasNext is always true and next always throws; collection gives up after 64 failures, so
        // hasNext runs 64 times.
        val broken = object : Iterator<Int> {
            override fun hasNext() = ++calls > 0
            override fun next(): Int = error("x")
        }
        assertEquals(emptyList(), SafeLoader.collectSafely(broken, "t") {})
        assertEquals(64, calls)
        assertFailsWith<OutOfMemoryError> { hasCapability(TestPlugin("p", caps = { throw OutOfMemoryError() }), PluginCapability("c")) }
    }

    @Test
    fun `dependencies - cycles end, unknown ids need an install, dependents are found transitively`() {
        // a and b depend on each other, c on b, d on an unknown id.
        val r = DependencyResolver(listOf(TestPlugin("a", "b"), TestPlugin("b", "a"), TestPlugin("c", "b"), TestPlugin("d", "none")))
        // The cycle ends with both ids, d is kept despite its unknown dependency, and an unknown x
        // stays only when named in the second argument.
        assertEquals(setOf("a", "b"), r.resolveEnabled(setOf("a")))
        assertEquals(setOf("d"), r.resolveEnabled(setOf("d")))
        assertEquals(setOf("x"), r.resolveEnabled(setOf("x"), setOf("x")))
        assertEquals(emptySet(), r.resolveEnabled(setOf("x")))
        // b counts among its own dependents only through the a-b cycle; without a in the set only
        // c remains.
        assertEquals(setOf("a", "b", "c"), r.dependentsOf("b", setOf("a", "b", "c")))
        assertEquals(setOf("c"), r.dependentsOf("b", setOf("b", "c")))
    }

    @Test
    fun `merge keeps classpath plugins first and drops orphans and repeated ids`() {
        val a2 = TestPlugin("a")
        val e = TestPlugin("e")
        // Classpath entries come first, so the second list's b is dropped; the later a2 takes the
        // first a's place, e keeps its first copy, and o fails the predicate.
        val merged = PluginLoadResult(listOf(TestPlugin("a"), TestPlugin("b"), a2), listOf(TestPlugin("b"), e, TestPlugin("e"), TestPlugin("o")), 0).merge { it != "o" }
        assertEquals(listOf("a", "b", "e"), merged.map { it.id })
        assertSame(a2, merged[0])
        assertSame(e, merged[2])
    }
}
