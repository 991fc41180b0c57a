/*
 * Drives the plug-in through the test Server. Before each test, the plug-in's data folder is
 * emptied, then a server is started whose only operator is Notch, and the plug-in is enabled from
 * target/classes. Each test feeds console lines to handle and compares the printed text. A line of
 * the form "Name: text" is a player chatting or, with a leading slash, running a command; any
 * other line is a console command. Tests that restart call server.stop before start, so the lists
 * are written on disable and read again on enable.
 */
package com.github.TellaTo.MooshFilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the plug-in from its plugin.yml in the stand-in server, as the console and players use it.
 * ChatListener fixes its file paths when its class loads, so every test uses one server folder,
 * emptied before each test.
 */
class MooshFilterTest {

	private static final File FOLDER = new File("target/server");
	private static final File DATA = new File(FOLDER, "plugins/MooshFilter");

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server;

	@BeforeEach
	void firstStart() throws Exception {
		// listFiles gives null while the folder does not exist yet, as on the very first run, so
		// the loop then deletes nothing.
		File[] files = DATA.listFiles();
		for(File file : files == null ? new File[0] : files){
			file.delete();
		}
		// Starting after the wipe means every test begins right after the plug-in has written its
		// default files.
		start();
	}

	@AfterEach
	void stop(){
		server.stop();
	}

	private void start() throws Exception {
		server = new Server(FOLDER, new PrintStream(out, true), "Notch");
		server.enablePlugin(server.loadPlugin(new File("target/classes")));
	}

	/** Handles the lines as console input and returns what the server printed. */
	private String run(String... lines){
		// Clearing first makes the returned text hold only this call's output, which the exact
		// assertEquals checks need.
		out.reset();
		for(String line : lines){
			server.handle(line);
		}
		return out.toString();
	}

	private List<String> read(String name) throws IOException {
		return Files.readAllLines(new File(DATA, name).toPath());
	}

	private void write(String name, String text) throws IOException {
		Files.writeString(new File(DATA, name).toPath(), text);
	}

	@Test
	void firstEnableWritesDefaultsAndLaterEnableLoadsEditedList() throws Exception {
		assertTrue(new File(DATA, "config.yml").exists());
		// The default profanity list has 30 lines, so a word added later lands at index 30, as
		// mfoverwriteWritesListsInMemory checks.
		assertEquals(30, read("profanities.txt").size());
		assertEquals(List.of("hello", "assassin"), read("exceptions.txt"));
		assertEquals(List.of("Notch"), read("muteall.txt"));
		// Stopping before the edit keeps the disable step from overwriting the edited file; the
		// next start loads it.
		server.stop();
		write("profanities.txt", "banana\n");
		start();
		// With the list reduced to banana, banana becomes four asterisks and damn is left alone;
		// the next check shows enabling did not rewrite the file.
		assertEquals("to all: <Steve> **** damn\n", run("Steve: banana damn"));
		assertEquals(List.of("banana"), read("profanities.txt"));
	}

	@Test
	void chatIsCensored(){
		// Upper case and a repeated letter still match, and the mask is always four asterisks
		// whatever the word's length.
		assertEquals("to all: <Steve> what the ****\n", run("Steve: what the HELLL"));
		// Each variant, with repeated letters, a digit or symbol for a letter, upper case, or dots
		// between letters, is expected to be masked.
		assertEquals("to all: <Steve> **** **** **** ****\n", run("Steve: shiiit sh1t $HIT s.h.i.t"));
		// hello and assassin are default exceptions, and shell is expected to pass as well.
		assertEquals("to all: <Steve> shell hello assassin\n", run("Steve: shell hello assassin"));
		String hiss = "Steve: a" + "s".repeat(1600);
		// assertTimeoutPreemptively runs the lambda on another thread and fails if filtering this
		// 1601-character word takes over a second.
		assertEquals("to all: <Steve> ****\n", assertTimeoutPreemptively(Duration.ofSeconds(1), () -> run(hiss)));
	}

	@Test
	void censorAddsWordAndTakesItFromExceptions(){
		// ChatColor prints as a section sign and a code, so the colour prefix is compared as part
		// of the text.
		assertTrue(run("censor banana").contains(ChatColor.GREEN + " has been censored."));
		// hello starts as a default exception; censoring it must also remove it from the
		// exceptions, as the chat check after it shows.
		assertTrue(run("censor hello").contains(" has been censored."));
		assertEquals("to all: <Steve> **** ****\n", run("Steve: banana hello"));
		assertTrue(run("censor banana").contains(ChatColor.DARK_RED + " is already censored."));
	}

	@Test
	void uncensorRemovesWordOrAddsException(){
		assertEquals("to all: <Steve> ****\n", run("Steve: hellish"));
		// uncensor answers with the exception message here because hellish itself is not on the
		// profanity list.
		assertTrue(run("uncensor hellish").contains(" has been added to exceptions."));
		assertEquals("to all: <Steve> hellish\n", run("Steve: hellish"));
		assertTrue(run("uncensor hellish").contains(ChatColor.DARK_RED + " is not censored."));
		// Removing hell from the list lets hell through while shit stays masked.
		assertTrue(run("uncensor hell").contains(" has been uncensored."));
		assertEquals("to all: <Steve> hell ****\n", run("Steve: hell shit"));
	}

	@Test
	void muteallTogglesAndKeepsOperatorsChatting(){
		assertEquals("to all: " + ChatColor.RED + "MuteAll is now under effect: chat restricted to those with sufficient permissions.\n", run("muteall"));
		// The message is cancelled and only Steve is told, nothing goes to everyone.
		assertEquals("to Steve: " + ChatColor.RED + "MuteAll is currently enabled! You are not able to chat during this time.\n", run("Steve: what the hell"));
		// Notch gets through because the default muteall.txt lists Notch;
		// mfloadReplacesListsWithFiles takes Notch off and Notch is then blocked.
		assertEquals("to all: <Notch> hi\n", run("Notch: hi"));
		// A player's slash command toggles MuteAll off again.
		assertEquals("to all: " + ChatColor.GREEN + "MuteAll is no longer under effect.\n", run("Steve: /muteall"));
		assertEquals("to all: <Steve> hi\n", run("Steve: hi"));
	}

	@Test
	void muteallExemptionToggles(){
		run("muteall");
		assertTrue(run("muteall -e Steve").contains(" has been exmempted from MuteAll."));
		assertEquals("to all: <Steve> hi\n", run("Steve: hi"));
		// The same -e call a second time undoes the first.
		assertTrue(run("muteall -e Steve").contains(" has been unexmempted from MuteAll."));
		assertTrue(run("Steve: hi").startsWith("to Steve: " + ChatColor.RED + "MuteAll is currently enabled!"));
	}

	@Test
	void mfoverwriteWritesListsInMemory() throws IOException {
		run("censor banana", "uncensor hellish", "muteall -e Steve");
		// mfoverwrite writes the in-memory lists, which hold the changes made by the commands
		// above.
		assertTrue(run("mfoverwrite profanities").contains("Sucsefully overwrote profanities.txt"));
		assertTrue(run("mfoverwrite exceptions").contains("Sucsefully overwrote exceptions.txt"));
		assertTrue(run("mfoverwrite unmuted").contains("Sucsefully overwrote unmuted.txt"));
		assertEquals("banana", read("profanities.txt").get(30));
		assertEquals(List.of("hello", "assassin", "hellish"), read("exceptions.txt"));
		// The unmuted list is stored in muteall.txt: Notch from the defaults, then Steve.
		assertEquals(List.of("Notch", "Steve"), read("muteall.txt"));
	}

	@Test
	void mfloadReplacesListsWithFiles() throws IOException {
		// The files are edited while the server runs; nothing changes until mfload reads them.
		write("profanities.txt", "banana hell\n");
		write("exceptions.txt", "hellish\n");
		write("muteall.txt", "Steve\n");
		assertTrue(run("mfload profanities").contains("Sucsefully loaded profanities.txt"));
		assertTrue(run("mfload exceptions").contains("Sucsefully loaded exceptions.txt"));
		assertTrue(run("mfload unmuted").contains("Sucsefully loaded unmuted.txt"));
		// Loaded lists replace the old ones: hello is masked now that the exceptions hold only
		// hellish, and damn passes.
		assertEquals("to all: <Steve> **** damn hellish ****\n", run("Steve: banana damn hellish hello"));
		run("muteall");
		assertEquals("to all: <Steve> hi\n", run("Steve: hi"));
		// Notch is blocked because the loaded unmuted list holds only Steve.
		assertFalse(run("Notch: hi").contains("<Notch>"));
		new File(DATA, "profanities.txt").delete();
		// A missing file makes mfload reply with an error to the sender only.
		assertEquals("to console: " + ChatColor.RED + "Error loading profanities.txt\n", run("mfload profanities"));
	}

	@Test
	void stopWritesListsAndNextStartLoadsThem() throws Exception {
		run("censor banana", "uncensor hellish", "muteall -e Steve");
		// Disabling writes all three lists.
		server.stop();
		assertTrue(read("profanities.txt").contains("banana"));
		assertTrue(read("exceptions.txt").contains("hellish"));
		assertTrue(read("muteall.txt").contains("Steve"));
		start();
		// MuteAll is switched on so Steve's chat shows that the exemption also came back from the
		// file.
		run("muteall");
		assertEquals("to all: <Steve> **** hellish\n", run("Steve: banana hellish"));
	}

	@Test
	void wrongArgumentsPrintUsage(){
		// When onCommand returns false, the usage from plugin.yml is printed with <command>
		// replaced by the label, to the sender only.
		assertEquals("to console: /censor <word>\n", run("censor"));
		assertEquals("to console: /mfload <profanities|exceptions|unmuted>\n", run("mfload foo"));
		// An unknown option counts as wrong arguments, so the usage goes to the player.
		assertEquals("to Steve: /muteall [-e <player>]\n", run("Steve: /muteall -x Steve"));
	}
}
