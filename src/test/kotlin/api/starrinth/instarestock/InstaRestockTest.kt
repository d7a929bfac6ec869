/*
 * Drives the InstaRestock plug-in end to end through the console server of the stubs. Each test
 * gets a fresh temporary folder and server, feeds it console lines and compares what the server
 * prints. The server is built lazily on first use, and that enables the plug-in, so a test that
 * writes config.json before touching it starts with its own settings. A local HTTP server, started
 * once for the class, answers every request with a one-element JSON array whose version_number is
 * latest. After each opening and trading, the server prints every trade as "#n uses u/max demand
 * d".
 */
package api.starrinth.instarestock

import api.starrinth.instarestock.config.ConfigData
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import org.bukkit.Server
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetSocketAddress

/** Runs the plug-in in the stand-in server, as its console does. */
class InstaRestockTest {
    /**
     * JUnit fills this only after the instance is built, so members that use dir must read it
     * late, as server and config do.
     */
    @TempDir
    lateinit var dir: File
    /**
     * Every line the server prints, in order: log records, player messages and command answers;
     * run clears it, so enable output stays here only until the first run.
     */
    private val output = mutableListOf<String>()
    private val server by lazy { Server(dir) { output += it }.apply { load(javaClass.classLoader) } }
    private val config get() = File(dir, "plugins/InstaRestock/config.json")
    private val prefix = "§b[InstaRestock] §f"

    /**
     * Touches server first so that enabling happens, and its log lines are cleared, before this
     * call's lines are collected; it returns a copy, so later runs do not change the result.
     */
    private fun run(vararg lines: String): List<String> {
        server
        output.clear()
        lines.forEach { server.run(it) }
        return output.toList()
    }

    /**
     * Creates plugins/InstaRestock first, because several tests write the config before any server
     * exists.
     */
    private fun writeConfig(json: String) = config.apply { parentFile.mkdirs() }.writeText(json)

    companion object {
        // Shared by all tests; the update test sets it back to 9.9.9, the value that produces an
        // update notice, and the other tests join players without op, so no notice lines enter
        // their output.
        var latest = "9.9.9"

        // Runs once when the class loads, before any test builds a server; port 0 lets the system
        // pick a free port, and latest is read at each request, so a test can change the answer
        // between checks.
        init {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            http.createContext("/") {
                val body = """[{"version_number":"$latest"}]""".toByteArray()
                it.sendResponseHeaders(200, body.size.toLong())
                it.responseBody.use { out -> out.write(body) }
            }
            http.start()
            System.setProperty("instarestock.updateUrl", "http://127.0.0.1:${http.address.port}/")
        }
    }

    @Test
    fun `enabling writes the defaults, registers the command and starts metrics`() {
        server
        assertTrue("[INFO] [InstaRestock] InstaRestock enabled." in output)
        // Compares parsed JSON trees, so the formatting and key order of the written file do not
        // matter.
        assertEquals(Gson().toJsonTree(ConfigData()), JsonParser.parseString(config.readText()))
        assertTrue(File(dir, "plugins/InstaRestock/messages.yml").exists())
        assertTrue(File(dir, "plugins/bStats/config.yml").readText().contains("enabled: true"))
        assertTrue(run("instantrestock").single().startsWith("$prefix§cUsage: /instantrestock"))
        assertEquals(listOf("[INFO] [InstaRestock] InstaRestock disabled."), run("stop"))
    }

    @Test
    fun `a config json that is not JSON is reported and kept, and the defaults are used`() {
        writeConfig("not json")
        server
        assertTrue(output.any { it.startsWith("[SEVERE] [InstaRestock] Could not parse config.json") })
        assertEquals("not json", config.readText())
        assertEquals(ConfigData(), InstaRestock.instance.pluginConfig.data)
    }

    @Test
    fun `metrics do not start when allowMetrics is false`() {
        writeConfig("""{"allowMetrics": false}""")
        server
        assertFalse(File(dir, "plugins/bStats").exists())
    }

    @Test
    fun `opening a villager restocks its trades with maxTrades 0, a number and infinite`() {
        // FARMER with trades of max uses 2 and 3; the first opening stores [2, 3] and, with the
        // default maxTrades, leaves max uses alone, and five trades on #1 stop at 2 uses; the
        // second opening sets uses and demand back to 0, so one more trade shows 1/2 with demand
        // 1.
        run("join alice", "spawn FARMER 2 3", "trade alice 1 1 5")
        assertEquals(listOf("#1 uses 1/2 demand 1", "#2 uses 0/3 demand 0"), run("trade alice 1 1"))
        // last() takes the #2 row, which comes after the "Config saved." answer and the #1 row;
        // infinite shows up as Int.MAX_VALUE.
        assertEquals("#2 uses 0/4 demand 0", run("instantrestock config maxTrades 4", "trade alice 1 1").last())
        assertEquals("#2 uses 0/2147483647 demand 0", run("instantrestock config maxTrades infinite", "trade alice 1 1").last())
    }

    @Test
    fun `demand grows between openings when disablePricePenalty is false`() {
        // The first trade gives uses 1 and demand 1; the second opening resets uses but keeps
        // demand, so the next trade gives demand 2.
        run("join alice", "spawn FARMER 5", "instantrestock config disablePricePenalty false", "trade alice 1 1")
        assertEquals(listOf("#1 uses 1/5 demand 2"), run("trade alice 1 1"))
    }

    @Test
    fun `blacklisted professions and wandering traders are left alone`() {
        run("join alice", "spawn FARMER 2", "spawn wandering 2")
        run("instantrestock config villagerBlacklist add farmer", "instantrestock config allowTravellingMerchants false")
        // Two trades fill each merchant's single trade of max uses 2; later openings reset
        // nothing, so the extra trade in each check is refused by the server's uses < maxUses
        // test.
        run("trade alice 1 1 2", "trade alice 2 1 2")
        assertEquals(listOf("#1 uses 2/2 demand 2"), run("trade alice 1 1"))
        assertEquals(listOf("#1 uses 2/2 demand 2"), run("trade alice 2 1"))
    }

    @Test
    fun `uninstall mode gives back the original max uses and removes the stored data`() {
        // The opening stores the cleric's original [2, 3] before maxUses becomes Int.MAX_VALUE,
        // and one trade follows; in uninstall mode the next opening restores 2 and 3 without
        // resetting uses, so the next trade brings #1 to 2/2 with demand 2, and drop(1) removes
        // the "Config saved." answer.
        run("join alice", "spawn CLERIC 2 3", "instantrestock config maxTrades infinite", "trade alice 1 1")
        // A lambda, so each call reads the container as it is at that moment.
        val stored = { server.entities[0].persistentDataContainer.get(InstaRestock.instance.tradeKey, TradesDataType()) }
        assertArrayEquals(intArrayOf(2, 3), stored())
        assertEquals(
            listOf("#1 uses 2/2 demand 2", "#2 uses 0/3 demand 0"),
            run("instantrestock config uninstallMode true", "trade alice 1 1").drop(1)
        )
        assertNull(stored())
    }

    @Test
    fun `config command saves valid values and answers bad input and a missing permission`() {
        val saved = "$prefix§aConfig saved."
        assertEquals(listOf(saved), run("instantrestock config maxTrades 5"))
        assertTrue(config.readText().contains("\"maxTrades\": 5"))
        assertEquals(listOf("$prefix§cInvalid argument: 0"), run("instantrestock config maxTrades 0"))
        // A missing value is reported as an empty argument.
        assertEquals(listOf("$prefix§cInvalid argument: "), run("instantrestock config uninstallMode"))
        // Names are kept upper-case, so adding Farmer after farmer counts as a duplicate and is
        // refused as FARMER.
        assertEquals(
            listOf(saved, "$prefix§cInvalid argument: FARMER", "$prefix§7Blacklisted professions: §fFARMER"),
            run("instantrestock config villagerBlacklist add farmer", "instantrestock config villagerBlacklist add Farmer", "instantrestock config villagerBlacklist list")
        )
        assertEquals(
            listOf(saved, "$prefix§7The villager blacklist is empty."),
            run("instantrestock config villagerBlacklist remove farmer", "instantrestock config villagerBlacklist list")
        )
        // bob joins without op, and a stub player holds permissions only as an op, so both
        // commands are refused; messages to a player are printed after its name in brackets.
        assertEquals(
            List(2) { "[bob] $prefix§cYou don't have permission to do that." },
            run("join bob", "as bob instantrestock config maxTrades 3", "as bob instantrestock reload")
        )
    }

    @Test
    fun `reload puts a changed config json in force`() {
        run("join alice", "spawn FARMER 2")
        writeConfig("""{"maxTrades": 7}""")
        assertEquals(listOf("$prefix§eReloading InstaRestock...", "$prefix§aInstaRestock reloaded."), run("instantrestock reload"))
        // No opening took place before the reload, so the first opening already applies maxTrades
        // 7 to the trade of max uses 2.
        assertEquals(listOf("#1 uses 1/7 demand 1"), run("trade alice 1 1"))
    }

    @Test
    fun `tab completion offers the matching words`() {
        // The trailing space gives an empty last argument, so both subcommands match; the server
        // prints the suggestions on one line, joined by spaces.
        assertEquals(listOf("config reload"), run("tab instantrestock "))
        assertEquals(listOf("maxTrades"), run("tab instantrestock config ma"))
        // drop(1) skips the "Config saved." answer; the name is offered in lower case, although
        // the list command shows FARMER.
        assertEquals(listOf("farmer"), run("instantrestock config villagerBlacklist add farmer", "tab instantrestock config villagerBlacklist remove ").drop(1))
    }

    @Test
    fun `messages follow the language, the server's messages yml wins, an unknown code is English`() {
        server
        // The server starts with the default config first, so de_DE takes effect only through the
        // reload.
        writeConfig("""{"lang": "de_DE"}""")
        assertEquals("$prefix§aInstaRestock neu geladen.", run("instantrestock reload").last())
        // &a becomes §a, and the keys that the data folder's messages.yml sets replace the text of
        // the chosen language.
        File(dir, "plugins/InstaRestock/messages.yml").writeText("reloaded: \"&aFertig\"")
        assertEquals("$prefix§aFertig", run("instantrestock reload").last())
        File(dir, "plugins/InstaRestock/messages.yml").writeText("")
        writeConfig("""{"lang": "xx_XX"}""")
        assertEquals("$prefix§aInstaRestock reloaded.", run("instantrestock reload").last())
    }

    @Test
    fun `an update is logged on enable and told to ops who join, only when the version differs`() {
        latest = "9.9.9"
        // The update lines are logged during enable, so they are read from output before any run
        // clears it.
        server
        assertTrue(output.containsAll(listOf(
            "[INFO] [InstaRestock] §eA new version of InstaRestock is available:",
            "[INFO] [InstaRestock] https://modrinth.com/plugin/instarestock"
        )))
        assertEquals(
            listOf("[alice] $prefix§eA new version of InstaRestock is available:", "[alice] §bhttps://modrinth.com/plugin/instarestock"),
            run("join alice op", "join bob")
        )
        latest = InstaRestock.instance.description.version
        // latest now equals the plug-in's own version, so even an op gets no notice.
        assertEquals(listOf<String>(), run("join carol op"))
        latest = "9.9.9"
        writeConfig("""{"checkUpdate": false}""")
        // drop(2) removes the two reload answers; with checkUpdate off, an op who joins gets
        // nothing, although latest differs again.
        assertEquals(listOf<String>(), run("instantrestock reload", "join dave op").drop(2))
    }
}
