/*
 * Drives the Tpa plugin end to end: each test types console lines such as join, move, damage, wait
 * and player commands, then checks what was printed, either exactly or by substring. start builds
 * a new server in a temporary folder before every test, which enables the plugin and writes its
 * config there, then joins alice, bob and the op carol at spawn. run empties the shared buffer
 * first, so each returned string holds only what those lines printed. A wait counts seconds of 20
 * ticks, so wait 5 runs 100 ticks.
 */
package tpa.mamtak.tpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test runs console lines on the stand-in server, which loads Tpa from plugin.yml. */
class TpaTest {
    /**
     * JUnit gives each test a new empty folder, so a config.yml written by one test's reload never
     * reaches another.
     */
    @TempDir
    File dir;
    /**
     * Every player, the console and the server's error lines all print into this one buffer, in
     * call order.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
        run("join alice", "join bob", "join carol op");
    }

    /** Runs the lines and returns what they printed. */
    private String run(String... lines) {
        out.reset();
        for (String line : lines) server.line(line);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Writes config.yml and has the op reload it. */
    private void reload(String yaml) throws Exception {
        Files.writeString(new File(dir, "plugins/Tpa/config.yml").toPath(), yaml);
        assertEquals("[carol] TPA config reloaded.\n", run("carol /tpa reload"));
    }

    @Test
    void enableWritesConfigAndDisableClearsRequests() throws Exception {
        // The copy on disk must read the same as the bundled resource, which shows that enabling
        // saved the default config.
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()),
                Files.readString(new File(dir, "plugins/Tpa/config.yml").toPath()));
        run("alice /tpa bob");
        // Disabling directly, with no restart, must drop alice's pending request, so bob finds
        // nothing to accept.
        server.plugin.onDisable();
        assertEquals("[bob] No pending TPA.\n", run("bob /tpaccept"));
    }

    @Test
    void tpaPromptsTarget() {
        assertEquals("[alice] You sent a TPA request to bob\n"
                + "[bob] alice wants to teleport to you.\n[Accept] [Deny]\n", run("alice /tpa bob"));
    }

    @Test
    void tpahereAsksTargetToCome() {
        assertTrue(run("alice /tpahere bob").contains("[bob] alice wants to teleport you to them.\n"));
    }

    @Test
    void acceptCountsDownThenTeleports() {
        // bob moves first so that the teleport target differs from spawn and the printed location
        // shows where alice went.
        run("move bob 10 64 10", "alice /tpa bob");
        assertEquals("[bob] You accepted alice's request.\n[alice] bob accepted your request.\n",
                run("bob /tpaccept"));
        // With the default delay the countdown shows 5 down to 1, one line per second over the
        // first 100 ticks, and the teleport lands in the next second.
        assertEquals("[alice bar] Teleporting in 5...\n[alice bar] Teleporting in 4...\n"
                + "[alice bar] Teleporting in 3...\n[alice bar] Teleporting in 2...\n"
                + "[alice bar] Teleporting in 1...\n", run("wait 5"));
        assertEquals("alice teleported to world 10.0 64.0 10.0\n[alice bar] Teleported to bob\n", run("wait 1"));
        // /tpahere moves the target instead.
        run("alice /tpahere carol", "carol /tpaccept");
        // carol is moved to alice, who stands at bob's spot, 10 64 10, after the first teleport.
        assertTrue(run("wait 6").contains("carol teleported to world 10.0 64.0 10.0\n"));
    }

    @Test
    void denyTellsRequester() {
        run("alice /tpa bob");
        assertEquals("[alice] bob denied your request.\n[bob] TPA request denied.\n", run("bob /tpdeny"));
        assertEquals("[bob] No pending TPA.\n", run("bob /tpaccept"));
    }

    @Test
    void toggleRefusesRequestsUntilTurnedBack() {
        assertEquals("[bob] Incoming TPA disabled.\n", run("bob /tptoggle"));
        // A refused request is not stored, so bob has nothing to accept on the next line.
        assertEquals("[alice] bob has disabled TPA.\n", run("alice /tpa bob"));
        assertEquals("[bob] No pending TPA.\n", run("bob /tpaccept"));
        assertEquals("[bob] Incoming TPA enabled.\n", run("bob /tptoggle"));
        assertTrue(run("alice /tpa bob").contains("[bob] alice wants"));
    }

    @Test
    void reloadAppliesNewValues() throws Exception {
        // Delay 0 also shows that no countdown runs: the teleport comes on the first tick.
        reload("delay: 0\n");
        run("alice /tpa bob", "bob /tpaccept");
        assertEquals("alice teleported to world 0.0 64.0 0.0\n[alice bar] Teleported to bob\n", run("wait 1"));
    }

    @Test
    void requestExpiresAfterTimeout() {
        // 60 seconds is 1200 ticks, and by then the request must be gone.
        run("alice /tpa bob", "wait 60");
        assertEquals("[bob] No pending TPA.\n", run("bob /tpaccept"));
    }

    @Test
    void newerRequestOutlivesOlderTimer() {
        // alice's timer runs out at 60 seconds but must not remove carol's newer request, which is
        // only 30 seconds old then.
        run("alice /tpa bob", "wait 30", "carol /tpa bob", "wait 30");
        assertTrue(run("bob /tpaccept").startsWith("[bob] You accepted carol's request."));
    }

    @Test
    void moveCancelsCountdown() {
        run("alice /tpa bob", "bob /tpaccept", "wait 1");
        // Moving 0.06 block along z is over the 0.05 limit, so the countdown stops.
        assertEquals("[alice bar] Teleport canceled - moved position!\n", run("move alice 0 64 0.06"));
        assertEquals("[alice bar] Teleport canceled\n", run("wait 6"));
    }

    @Test
    void moveRules() {
        run("alice /tpa bob", "bob /tpaccept");
        // Under 0.05 block in the same world keeps the countdown; another world cancels it.
        assertEquals("", run("move alice 0.03 64 0.03"));
        assertEquals("[alice bar] Teleport canceled - moved position!\n", run("move alice 0.03 64 0.03 nether"));
    }

    @Test
    void damageCancelsCountdown() {
        assertEquals("", run("damage alice"));
        run("alice /tpa bob", "bob /tpaccept");
        // This message uses an en dash, unlike the hyphen in the move message, and the assertion
        // needs it exactly.
        assertEquals("[alice bar] Teleport canceled – damaged!\n", run("damage alice"));
        assertFalse(run("wait 6").contains("teleported"));
    }

    @Test
    void cancelsOffInConfigKeepCountdown() throws Exception {
        reload("cancel-on-move: false\ncancel-on-damage: false\n");
        run("alice /tpa bob", "bob /tpaccept", "move alice 5 64 5", "damage alice");
        // With both cancels off, alice still reaches bob at spawn, 0 64 0.
        assertTrue(run("wait 6").contains("alice teleported to world 0.0 64.0 0.0\n"));
    }

    @Test
    void tabOffersNamesAndReloadToOps() {
        // An empty first word offers every online name in join order, the sender included.
        assertEquals("[alice tab] alice bob carol\n", run("tab alice /tpa"));
        // Matching ignores case, so RE finds reload, and only the op is offered it.
        assertEquals("[carol tab] reload\n", run("tab carol /tpa RE"));
        assertEquals("[alice tab] bob\n", run("tab alice /tpahere B"));
        // Nothing past the first word, nor for another command.
        assertEquals("[alice tab] \n[alice tab] \n", run("tab alice /tpa bob x", "tab alice /tpaccept"));
    }

    @Test
    void refusals() {
        assertEquals("[console] Only players can use this.\n", run("console /tpa bob"));
        assertEquals("[alice] Usage: /tpahere <player>\n", run("alice /tpahere"));
        assertEquals("[alice] Player not found.\n", run("alice /tpa dave"));
        assertEquals("[alice] You can’t teleport to yourself.\n", run("alice /tpa alice"));
        assertEquals("[alice] No pending TPA.\n", run("alice /tpdeny"));
        // For a non-op, reload is refused rather than read as a player name.
        assertEquals("[alice] No permission.\n", run("alice /tpa reload"));
        // quit takes alice off the online list but leaves bob's pending request, so accepting
        // reports the requester offline.
        run("alice /tpa bob", "quit alice");
        assertEquals("[bob] Requester offline.\n", run("bob /tpaccept"));
    }
}
