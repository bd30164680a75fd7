/*
 * Runs the launcher's main class in a separate JVM, just as its users start it, and checks what it
 * leaves on disk. JAVA_TOOL_OPTIONS points the launcher's home, temp folder and cache URL at a
 * per-test folder and at a local HttpServer. Each test calls serveCache to set the manifest and
 * archive before it launches, and the server reads both at request time. Results are read back
 * from the launcher's log files, not from its output. After each test, the pids that launchers
 * logged are used to end any clients still running.
 */
package lanvitix.live;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test starts the launcher as its users do, in its own JVM, against an in-test cache host.
class LanvitixLauncherTest
{
	/**
	 * Relative path of the live cache folder. It is used both as the archive entry prefix under
	 * "export/" and to locate the installed files under .runelite.
	 */
	private static final String LIVE = "jagexcache/oldschool/LIVE/";

	/**
	 * JUnit creates a fresh folder for each test. Each launch puts its home and tmp under a base
	 * folder inside it, so the failure test gives each case its own subfolder and its own log.
	 */
	@TempDir
	Path root;

	/**
	 * Counts archive downloads across every launch in one test; the second-launch test expects
	 * exactly 1 after two launches.
	 */
	private HttpServer server;
	private final AtomicInteger zipRequests = new AtomicInteger();
	/**
	 * Written by the test thread and read by the server's handler threads, so the value set by the
	 * latest serveCache is the one served.
	 */
	private volatile String version;
	private volatile byte[] zipBytes;
	/**
	 * Random per test instance. The manifest records the size and hash of dat2, only the size of
	 * idx255, and the hash of idx2.
	 */
	private final byte[] dat2 = randomBytes(300);
	private final byte[] idx255 = randomBytes(40);
	private final byte[] idx2 = randomBytes(50);

	@BeforeEach
	void startCacheHost() throws Exception
	{
		// Port 0 picks a free port; launch reads it back through getAddress to build the cache
		// URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cache/cache_version.txt", exchange -> respond(exchange, version.getBytes(StandardCharsets.UTF_8)));
		server.createContext("/cache/cache.zip", exchange ->
		{
			zipRequests.incrementAndGet();
			respond(exchange, zipBytes);
		});
		server.start();
	}

	@AfterEach
	void endClientsAndCacheHost() throws Exception
	{
		server.stop(0);
		// Walks the whole temp tree so that logs under each failure case's base folder are covered
		// too.
		try (Stream<Path> files = Files.walk(root))
		{
			// The stream is adapted to an Iterable so that the checked IOException from
			// readAllLines can propagate, which a forEach lambda would not allow.
			for (Path log : (Iterable<Path>) files.filter(file -> file.endsWith("lanvitix-jar.log"))::iterator)
			{
				for (String line : Files.readAllLines(log))
				{
					if (line.startsWith("child launched pid="))
					{
						// ifPresent skips pids whose process has already ended.
						ProcessHandle.of(Long.parseLong(line.substring("child launched pid=".length()))).ifPresent(ProcessHandle::destroy);
					}
				}
			}
		}
	}

	@Test
	void firstLaunchInstallsTheCacheSanitizesProfilesAndStartsTheClient() throws Exception
	{
		serveCache(manifest(dat2), exportZip());
		Path runelite = root.resolve("home/.reason/.runelite");
		Path profile = Files.createDirectories(runelite.resolve("profiles2")).resolve("main.properties");
		Files.writeString(profile, "runelite.trayIcon=true\nrunelite.clientBounds=0:0:800:600\nrunelite.theme=dark\n");
		// The file is aged 13 hours so that it counts as a stale runtime jar, and it must be gone
		// after the launch.
		Path staleJar = Files.createDirectories(root.resolve("tmp/lanvitix-runtime")).resolve("LANVITIX-Client-x.runtime.jar");
		Files.write(staleJar, new byte[1]);
		Files.setLastModifiedTime(staleJar, FileTime.fromMillis(System.currentTimeMillis() - Duration.ofHours(13).toMillis()));

		Process launcher = launch(root);

		// The launcher log is passed as the failure message, so a failed run shows its cause.
		assertEquals(0, launcher.exitValue(), launcherLog(root));
		Path live = runelite.resolve(LIVE);
		assertArrayEquals(dat2, Files.readAllBytes(live.resolve("main_file_cache.dat2")));
		assertArrayEquals(idx255, Files.readAllBytes(live.resolve("main_file_cache.idx255")));
		assertArrayEquals(idx2, Files.readAllBytes(live.resolve("main_file_cache.idx2")));
		assertEquals("support", Files.readString(runelite.resolve("cache/support.txt")));
		assertEquals(version, Files.readString(runelite.resolve("lanvitix-cache-version.txt")).trim());
		// Expected location record: bytes 3, 0, 0, then the path length as one byte, then the
		// UTF-8 path. A 40-byte path gives 3, 0, 0, 40 followed by those 40 bytes. Both record
		// files must hold the same bytes.
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		byte[] livePath = live.toString().getBytes(StandardCharsets.UTF_8);
		record.write(new byte[] {3, 0, 0, (byte) livePath.length});
		record.write(livePath);
		assertArrayEquals(record.toByteArray(), Files.readAllBytes(runelite.resolve("jagex_cl_oldschool_LIVE.dat")));
		assertArrayEquals(record.toByteArray(), Files.readAllBytes(runelite.resolve("jagex_cl_oldschool_LIVE1.dat")));
		// Order matters because whole lists are compared: theme is kept, clientBounds is dropped,
		// trayIcon is rewritten to false, and rememberScreenBounds and notificationTray are added.
		assertEquals(List.of("runelite.theme=dark", "runelite.rememberScreenBounds=false", "runelite.trayIcon=false", "runelite.notificationTray=false"),
			Files.readAllLines(profile));
		assertFalse(Files.exists(staleJar));
		String childLog = childLog(launcher);
		// Arrays.toString joins arguments with ", ", so the generated session file must arrive as
		// a separate argument after --sessionfile, pointing into tmp/lanvitix-sessions.
		assertTrue(childLog.contains("--sessionfile, " + root.resolve("tmp/lanvitix-sessions/session-")), childLog);
		assertTrue(childLog.contains("cache folder=" + live + " main_file_cache.dat2 present=true"), childLog);
	}

	@Test
	void secondLaunchSkipsAnUnchangedCacheAndKeepsTheGivenSessionFile() throws Exception
	{
		serveCache(manifest(dat2), exportZip());
		// The first launch installs the cache and stores the manifest as the installed version.
		assertEquals(0, launch(root).exitValue(), launcherLog(root));

		String sessionArg = "--sessionfile=" + root.resolve("own-session.dat");
		// A caller-supplied "--sessionfile=" argument must be passed to the client as the only
		// argument, unchanged, instead of a generated one.
		Process second = launch(root, sessionArg);

		assertEquals(0, second.exitValue(), launcherLog(root));
		// The second launch sees the same manifest, so it must not fetch the archive again.
		assertEquals(1, zipRequests.get());
		String childLog = childLog(second);
		assertTrue(childLog.contains("client args=[" + sessionArg + "]"), childLog);
	}

	@Test
	void failuresExitNonZeroAndLogTheirCause() throws Exception
	{
		// A manifest that is blank after trimming must fail before any install.
		serveCache(" \n", exportZip());
		assertFailure(root.resolve("empty"), "Live cache version response was empty");

		// Fresh random bytes change only the dat2 size and hash in the manifest, so the served
		// dat2 no longer matches it.
		serveCache(manifest(randomBytes(300)), exportZip());
		assertFailure(root.resolve("mismatch"), "required files are still missing");

		// A "../" entry would land outside the extraction folder. The launcher must reject it, and
		// the walk below confirms nothing named escape was written anywhere under root.
		Map<String, byte[]> escaping = new LinkedHashMap<>();
		escaping.put("../escape", new byte[] {1});
		serveCache(manifest(dat2), zip(escaping));
		assertFailure(root.resolve("slip"), "Invalid ZIP entry path");
		try (Stream<Path> files = Files.walk(root))
		{
			assertTrue(files.noneMatch(file -> file.endsWith("escape")));
		}
	}

	private void assertFailure(Path base, String message) throws Exception
	{
		// Each case uses its own base, so its log holds only that run.
		Process launcher = launch(base);
		assertNotEquals(0, launcher.exitValue());
		String log = launcherLog(base);
		// The log must hold both the generic failure prefix and the specific cause.
		assertTrue(log.contains("launcher failed: ") && log.contains(message), log);
	}

	private Process launch(Path base, String... args) throws Exception
	{
		// Created ahead because java.io.tmpdir is pointed here, and the stale-jar and session
		// paths live below it.
		Files.createDirectories(base.resolve("tmp"));
		// Runs the same Java installation as the test, with the launcher's own class or jar
		// location as the classpath.
		List<String> command = new ArrayList<>(List.of(
			Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
			"-cp",
			Paths.get(LanvitixLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
			LanvitixLauncher.class.getName()));
		command.addAll(List.of(args));
		// Output is discarded, so every check relies on the log files the launcher and client
		// write under home/.lanvitix.
		ProcessBuilder builder = new ProcessBuilder(command)
			.redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		// The client stand-in that the launcher starts reads the same options.
		builder.environment().put("JAVA_TOOL_OPTIONS", String.join(" ",
			"-Djava.awt.headless=true",
			"-Duser.home=" + base.resolve("home"),
			"-Djava.io.tmpdir=" + base.resolve("tmp"),
			"-Dlanvitix.cacheUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/cache"));
		Process launcher = builder.start();
		// If the launcher is still running after 60 seconds it is killed, and the isAlive check
		// below then fails the test.
		if (!launcher.waitFor(60, TimeUnit.SECONDS))
		{
			launcher.destroyForcibly();
		}
		assertFalse(launcher.isAlive(), "launcher did not finish");
		return launcher;
	}

	private String launcherLog(Path base) throws Exception
	{
		return Files.readString(base.resolve("home/.lanvitix/lanvitix-jar.log"));
	}

	private String childLog(Process launcher) throws Exception
	{
		// The client log is named by the launcher's pid and is looked up under root only, so this
		// suits only launches whose base is root.
		return Files.readString(root.resolve("home/.lanvitix/lanvitix-child-" + launcher.pid() + ".log"));
	}

	private void serveCache(String manifest, byte[] zip)
	{
		version = manifest;
		zipBytes = zip;
	}

	private String manifest(byte[] expectedDat2) throws Exception
	{
		// With dat2 of 300 bytes this gives "dat2=300\ndat2sha256=" plus 64 hex digits, then
		// "\nidx255=40\nidx2sha256=" plus 64 hex digits, with no trailing newline.
		return "dat2=" + expectedDat2.length + "\ndat2sha256=" + sha256(expectedDat2)
			+ "\nidx255=" + idx255.length + "\nidx2sha256=" + sha256(idx2);
	}

	// The payload sits one folder down, as resolvePayloadRoot allows, with a support file beside it.
	private byte[] exportZip() throws Exception
	{
		// LinkedHashMap keeps the entries in insertion order inside the archive.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		entries.put("export/" + LIVE + "main_file_cache.dat2", dat2);
		entries.put("export/" + LIVE + "main_file_cache.idx255", idx255);
		entries.put("export/" + LIVE + "main_file_cache.idx2", idx2);
		entries.put("export/cache/support.txt", "support".getBytes(StandardCharsets.UTF_8));
		return zip(entries);
	}

	private static byte[] zip(Map<String, byte[]> entries) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (Map.Entry<String, byte[]> entry : entries.entrySet())
			{
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static String sha256(byte[] data) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
		{
			// Masking with 0xFF stops sign extension, so byte -1 prints as "ff" and every byte
			// gives two digits.
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	private static byte[] randomBytes(int length)
	{
		byte[] bytes = new byte[length];
		// Random is unseeded, so the cache bytes differ on every run.
		new Random().nextBytes(bytes);
		return bytes;
	}

	private static void respond(HttpExchange exchange, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
