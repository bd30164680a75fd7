/*
 * Starts a game client bundled inside this jar after it brings a local game cache up to date from
 * a web host, while a small Swing window shows progress. main runs the steps in a fixed order: it
 * reads the remote version text, syncs the cache under ~/.reason/.runelite, writes the location
 * records, rewrites the client profiles, copies the embedded client jar to a temp file and starts
 * it as a separate Java process. The version text also serves as a manifest, since its key=value
 * lines give the sizes and SHA-256 hashes that decide whether the local cache counts as valid. The
 * window is shared through a volatile static field that status updates read and that main clears
 * in its finally block.
 */
package lanvitix.live;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class LanvitixLauncher
{
	private static final String CLIENT_JAR_RESOURCE = "/payload/LANVITIX-Client.jar";
	/**
	 * The lanvitix.cacheUrl system property overrides this base. Both derived URLs are fixed when
	 * the class initializes, so the property has to be set before then, for example with -D on the
	 * command line.
	 */
	private static final String CACHE_BASE_URL = System.getProperty("lanvitix.cacheUrl", "https://www.game-host.example/cache");
	private static final String CACHE_ZIP_URL = CACHE_BASE_URL + "/cache.zip";
	private static final String CACHE_VERSION_URL = CACHE_BASE_URL + "/cache_version.txt";
	private static final String LOCAL_VERSION_FILE = "lanvitix-cache-version.txt";
	/**
	 * Used both as the client's connect timeout and as each request's timeout.
	 */
	private static final Duration HTTP_TIMEOUT = Duration.ofMinutes(5);
	/**
	 * cleanupStaleRuntimeJars deletes only files whose names have both this prefix and the suffix
	 * below. Changing either value leaves files from earlier runs unmatched.
	 */
	private static final String RUNTIME_TEMP_PREFIX = "LANVITIX-Client-";
	private static final String RUNTIME_TEMP_SUFFIX = ".runtime.jar";
	private static final Path LOG_PATH = resolveLogPath();
	/**
	 * Each launcher process writes its own child log, for example lanvitix-child-4321.log, next to
	 * the main log.
	 */
	private static final Path CHILD_LOG_PATH = resolveChildLogPath();
	/**
	 * Null before main sets it and after main's finally block clears it. Readers copy it into a
	 * local first, so the null check and the call that follows see the same reference.
	 */
	private static volatile UpdaterWindow activeUpdater;

	private LanvitixLauncher()
	{
	}

	/**
	 * Wraps the progress frame and its status label. An instance with a null frame and label
	 * ignores every call, which lets the launcher carry on when no window can be built.
	 */
	private static final class UpdaterWindow
	{
		private final JFrame frame;
		private final JLabel label;

		private UpdaterWindow(JFrame frame, JLabel label)
		{
			this.frame = frame;
			this.label = label;
		}

		private static UpdaterWindow showWindow()
		{
			// The one-element array lets the lambda that runs on the event thread hand the new
			// window back to this thread.
			final UpdaterWindow[] window = new UpdaterWindow[1];
			try
			{
				// invokeAndWait blocks until the frame is built and visible, so main starts no
				// work before the window exists. If construction throws, for example with a
				// HeadlessException, an inert window is returned instead.
				SwingUtilities.invokeAndWait(() -> window[0] = new UpdaterWindow());
			}
			catch (Throwable ignored)
			{
				return new UpdaterWindow(null, null);
			}
			return window[0];
		}

		/**
		 * Runs on the event thread because showWindow calls it only through invokeAndWait. The bar
		 * is indeterminate because no step reports a percentage.
		 */
		private UpdaterWindow()
		{
			frame = new JFrame("LANVITIX");
			label = new JLabel("Starting LANVITIX...", SwingConstants.CENTER);

			JProgressBar progressBar = new JProgressBar();
			progressBar.setIndeterminate(true);

			JPanel content = new JPanel(new BorderLayout(0, 12));
			content.setBorder(BorderFactory.createEmptyBorder(18, 22, 18, 22));
			content.add(label, BorderLayout.NORTH);
			content.add(progressBar, BorderLayout.CENTER);

			// A click on the close box does nothing. The frame goes away only through close().
			frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			frame.setContentPane(content);
			frame.setMinimumSize(new Dimension(360, 118));
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		}

		/**
		 * Posts the change with invokeLater so the calling thread never blocks on the UI. Updates
		 * are applied in the order they were posted.
		 */
		private void setStatus(String status)
		{
			if (frame == null || label == null)
			{
				return;
			}

			SwingUtilities.invokeLater(() -> label.setText(status));
		}

		/**
		 * Uses invokeAndWait so the modal dialog stays up until the user dismisses it. main
		 * rethrows and close() disposes the frame only after that.
		 */
		private void fail(Throwable throwable)
		{
			if (frame == null)
			{
				return;
			}

			try
			{
				SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(frame,
					"LANVITIX could not start." + System.lineSeparator() + System.lineSeparator() + throwable.getMessage(),
					"LANVITIX",
					JOptionPane.ERROR_MESSAGE));
			}
			catch (Throwable ignored)
			{
			}
		}

		/**
		 * Disposal is queued on the event thread, after any status updates already posted.
		 */
		private void close()
		{
			if (frame == null)
			{
				return;
			}

			SwingUtilities.invokeLater(frame::dispose);
		}
	}

	/**
	 * Any failure is logged, shown in the error dialog and then rethrown, so the launcher ends
	 * with that exception. The finally block disposes the window on both paths. launchClient
	 * returns only after the child has run for 8 seconds, so the window stays up during that wait.
	 */
	public static void main(String[] args) throws Exception
	{
		activeUpdater = UpdaterWindow.showWindow();

		try
		{
			log("launcher start");
			setLauncherStatus("Starting LANVITIX...");
			Path launcherJar = findLauncherJarPath();
			Path jarDir = launcherJar.getParent();
			log("launcher jar=" + launcherJar);

			// One client is used for both the version text and the archive download.
			// Redirect.NORMAL follows redirects, except from HTTPS to HTTP.
			HttpClient httpClient = HttpClient.newBuilder()
				.followRedirects(HttpClient.Redirect.NORMAL)
				.connectTimeout(HTTP_TIMEOUT)
				.build();

			setLauncherStatus("Checking game cache version...");
			// The text is trimmed so that a trailing newline cannot break the equality test
			// against the stored copy in syncLiveCache.
			String remoteVersion = downloadText(httpClient, CACHE_VERSION_URL).trim();
			if (remoteVersion.isBlank())
			{
				throw new IllegalStateException("Live cache version response was empty: " + CACHE_VERSION_URL);
			}
			log("remote version=" + remoteVersion);

			Path cacheRoot = Paths.get(System.getProperty("user.home"), ".reason", ".runelite");
			log("cache root=" + cacheRoot);
			setLauncherStatus("Checking local game cache...");
			syncLiveCache(httpClient, cacheRoot, CACHE_ZIP_URL, remoteVersion);

			// Runs even when syncLiveCache returned early, so both location records are rewritten
			// on every launch. It has to come after the sync because resetLocalCache deletes these
			// records.
			writeCacheLocationFiles(cacheRoot);
			log("cache sync complete");
			setLauncherStatus("Preparing client profile...");
			sanitizeLocalClientProfile(cacheRoot);
			log("profile sanitize complete");

			Path runtimeJar = extractClientJar(jarDir);
			log("runtime jar=" + runtimeJar);
			setLauncherStatus("Launching LANVITIX...");
			launchClient(runtimeJar, args);
		}
		catch (Throwable throwable)
		{
			log("launcher failed: " + throwable);
			UpdaterWindow updater = activeUpdater;
			if (updater != null)
			{
				updater.fail(throwable);
			}
			throw throwable;
		}
		finally
		{
			UpdaterWindow updater = activeUpdater;
			activeUpdater = null;
			if (updater != null)
			{
				updater.close();
			}
		}
	}

	private static void setLauncherStatus(String status)
	{
		UpdaterWindow updater = activeUpdater;
		if (updater != null)
		{
			updater.setStatus(status);
		}
	}

	/**
	 * Builds the path again on each call. resolveChildLogPath calls it only to reuse the same
	 * parent directory.
	 */
	private static Path resolveLogPath()
	{
		String localAppData = System.getenv("LOCALAPPDATA");
		// LOCALAPPDATA is used only when it is set and not blank. Otherwise the base is
		// ~/.lanvitix.
		Path baseDir = localAppData != null && !localAppData.isBlank()
			? Paths.get(localAppData, "LANVITIX")
			: Paths.get(System.getProperty("user.home"), ".lanvitix");
		return baseDir.resolve("lanvitix-jar.log");
	}

	private static Path resolveChildLogPath()
	{
		return resolveLogPath().getParent().resolve("lanvitix-child-" + currentProcessId() + ".log");
	}

	private static String currentProcessId()
	{
		try
		{
			// pid() can throw UnsupportedOperationException on a platform that cannot supply it.
			// The fallback timestamp still gives a name that differs between launches made at
			// different milliseconds.
			return Long.toString(ProcessHandle.current().pid());
		}
		catch (Throwable ignored)
		{
			return Long.toString(System.currentTimeMillis());
		}
	}

	/**
	 * Creates the directory, appends one line and closes the file on every call. I/O errors are
	 * dropped, so logging never stops a launch.
	 */
	private static void log(String message)
	{
		try
		{
			Files.createDirectories(LOG_PATH.getParent());
			Files.writeString(
				LOG_PATH,
				message + System.lineSeparator(),
				StandardCharsets.UTF_8,
				StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
		}
		catch (IOException ignored)
		{
		}
	}

	/**
	 * Reads the location this class was loaded from. For a jar that is the jar file itself, and
	 * main then takes its parent directory. Converting through toURI turns percent-encoded
	 * characters, such as %20 for a space, back into a real path.
	 */
	private static Path findLauncherJarPath() throws Exception
	{
		CodeSource source = LanvitixLauncher.class.getProtectionDomain().getCodeSource();
		if (source == null)
		{
			throw new IllegalStateException("Unable to resolve launcher location.");
		}
		return Paths.get(source.getLocation().toURI()).toAbsolutePath();
	}

	/**
	 * Decodes the body as UTF-8. Any status outside 200–299 is turned into an IOException that
	 * names the URL.
	 */
	private static String downloadText(HttpClient httpClient, String url) throws Exception
	{
		HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(url))
			.GET()
			.timeout(HTTP_TIMEOUT)
			.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		if (response.statusCode() < 200 || response.statusCode() >= 300)
		{
			throw new IOException("HTTP " + response.statusCode() + " while reading " + url);
		}
		return response.body();
	}

	/**
	 * The decision runs in order: a matching version with valid files returns at once. Otherwise,
	 * a cache whose core files exist and seem locked is left as it is and the update is put off.
	 * Anything else is deleted and reinstalled from the archive. For example, with the same
	 * version text but a dat2 of the wrong size, the first test fails. If the running game then
	 * holds the files, the old cache is used for this launch.
	 */
	private static void syncLiveCache(HttpClient httpClient, Path cacheRoot, String cacheZipUrl, String remoteVersion) throws Exception
	{
		Files.createDirectories(cacheRoot);

		Path localVersionFile = cacheRoot.resolve(LOCAL_VERSION_FILE);
		String localVersion = Files.exists(localVersionFile) ? Files.readString(localVersionFile, StandardCharsets.UTF_8).trim() : "";
		// A sync is skipped only when the whole trimmed version text matches the stored copy and
		// the files pass their checks. A change to any key=value line therefore forces a resync.
		// The trailing line separator written after the install below is removed by the trim, so
		// an unchanged text still compares equal.
		if (remoteVersion.equals(localVersion) && hasRequiredCacheFiles(cacheRoot, remoteVersion))
		{
			setLauncherStatus("Game cache is ready.");
			return;
		}

		// The in-use probe runs only when the core files exist. A missing cache therefore always
		// goes on to the download.
		if (hasCoreCacheFiles(cacheRoot) && isCacheLikelyInUse(cacheRoot))
		{
			log("cache is in use; launching with existing cache and deferring update");
			setLauncherStatus("Game cache is in use; starting client...");
			return;
		}

		Path tempDir = Files.createTempDirectory("lanvitix-live-cache-");
		try
		{
			// The old cache is deleted before the download starts. If that deletion fails partway
			// and throws IOException, the catch below still keeps a cache that passes the checks.
			resetLocalCache(cacheRoot);

			Path cacheZip = tempDir.resolve("cache.zip");
			setLauncherStatus("Downloading game cache...");
			// Only IOException is handled by the catch below. Other exceptions, such as an
			// interrupt during the download, propagate directly after the temp directory is
			// removed.
			downloadFile(httpClient, cacheZipUrl, cacheZip);

			Path extractedRoot = tempDir.resolve("extract");
			setLauncherStatus("Extracting game cache...");
			Files.createDirectories(extractedRoot);
			unzip(cacheZip, extractedRoot);

			Path payloadRoot = resolvePayloadRoot(extractedRoot);
			Path liveSource = payloadRoot.resolve(Paths.get("jagexcache", "oldschool", "LIVE"));
			if (!Files.isDirectory(liveSource))
			{
				throw new IOException("Downloaded cache archive does not contain jagexcache/oldschool/LIVE.");
			}

			setLauncherStatus("Installing game cache...");
			// Replaces the LIVE directory as a whole, so files that are not in the archive do not
			// survive.
			copyDirectory(liveSource, cacheRoot.resolve(Paths.get("jagexcache", "oldschool", "LIVE")));

			// The support cache folder is optional. Its files are merged into the existing folder
			// rather than replacing it.
			Path cacheSupportSource = payloadRoot.resolve("cache");
			if (Files.isDirectory(cacheSupportSource))
			{
				copySupportCacheFiles(cacheSupportSource, cacheRoot.resolve("cache"));
			}

			// The version is recorded before verification. A recorded version alone never skips a
			// sync, because the check at the top of this method also needs the file checks to pass.
			Files.writeString(
				localVersionFile,
				remoteVersion + System.lineSeparator(),
				StandardCharsets.UTF_8,
				StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING);

			if (!hasRequiredCacheFiles(cacheRoot, remoteVersion))
			{
				throw new IOException("Live cache sync completed, but required files are still missing.");
			}
		}
		catch (IOException e)
		{
			// A failure at any step is tolerated only if the files that are present still match
			// the remote version. Otherwise the error propagates to main.
			if (hasRequiredCacheFiles(cacheRoot, remoteVersion))
			{
				log("cache update failed but existing cache is already valid: " + e);
				return;
			}
			throw e;
		}
		finally
		{
			deleteRecursivelyIfExists(tempDir);
		}
	}

	/**
	 * Checks only that the two files exist, not their size or hash.
	 */
	private static boolean hasCoreCacheFiles(Path cacheRoot)
	{
		Path liveDir = cacheRoot.resolve(Paths.get("jagexcache", "oldschool", "LIVE"));
		return Files.exists(liveDir.resolve("main_file_cache.dat2"))
			&& Files.exists(liveDir.resolve("main_file_cache.idx255"));
	}

	/**
	 * Looks only at regular files named main_file_cache.* directly inside LIVE. If listing the
	 * directory fails, this falls back to the existence check, so a cache that has its core files
	 * is treated as in use and the update is put off.
	 */
	private static boolean isCacheLikelyInUse(Path cacheRoot)
	{
		Path liveDir = cacheRoot.resolve(Paths.get("jagexcache", "oldschool", "LIVE"));
		if (!Files.isDirectory(liveDir))
		{
			return false;
		}

		try (Stream<Path> files = Files.list(liveDir))
		{
			return files
				.filter(Files::isRegularFile)
				.filter(file -> file.getFileName().toString().startsWith("main_file_cache."))
				.anyMatch(LanvitixLauncher::isFileLocked);
		}
		catch (IOException e)
		{
			log("cache use probe failed: " + e);
			return hasCoreCacheFiles(cacheRoot);
		}
	}

	// Probes for a lock by renaming the file away and back again.
	private static boolean isFileLocked(Path path)
	{
		if (!Files.exists(path))
		{
			return false;
		}

		// The random suffix keeps the probe name from colliding with an existing file.
		Path probe = path.resolveSibling(path.getFileName() + ".probe-" + UUID.randomUUID().toString().replace("-", ""));
		boolean moved = false;
		try
		{
			Files.move(path, probe);
			moved = true;
			Files.move(probe, path);
			return false;
		}
		catch (IOException e)
		{
			// moved is true only when the first rename worked and the rename back failed. The
			// retry replaces whatever took the original name. If the retry also fails, the file
			// stays under the probe name and only the log records it.
			if (moved)
			{
				try
				{
					Files.move(probe, path, StandardCopyOption.REPLACE_EXISTING);
				}
				catch (IOException restoreError)
				{
					log("cache probe restore failed: " + probe + " " + restoreError);
				}
			}
			log("cache file appears to be in use: " + path + " " + e);
			return true;
		}
	}

	/**
	 * The checks short-circuit from cheapest to most costly, so a missing file or a wrong size
	 * skips hashing. A check whose key is absent from the version text passes.
	 */
	private static boolean hasRequiredCacheFiles(Path cacheRoot, String remoteVersion)
	{
		Path liveDir = cacheRoot.resolve(Paths.get("jagexcache", "oldschool", "LIVE"));
		Path dat2File = liveDir.resolve("main_file_cache.dat2");
		Path idx255File = liveDir.resolve("main_file_cache.idx255");
		return Files.exists(dat2File)
			&& Files.exists(idx255File)
			&& matchesExpectedSize(dat2File, remoteVersion, "dat2")
			&& matchesExpectedHash(dat2File, remoteVersion, "dat2sha256")
			&& matchesExpectedSize(idx255File, remoteVersion, "idx255")
			&& matchesExpectedIndexHashes(liveDir, remoteVersion);
	}

	private static boolean matchesExpectedSize(Path file, String remoteVersion, String key)
	{
		long expectedSize = parseExpectedSize(remoteVersion, key);
		if (expectedSize < 0)
		{
			return true;
		}

		try
		{
			return Files.size(file) == expectedSize;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Takes the first line that starts with key=. Both a missing key and a value that is not a
	 * number return -1, which turns the size check off. For example, "dat2=1048576" gives 1048576,
	 * while "dat2sha256=…" does not match key dat2, because the character after dat2 must be '='.
	 */
	private static long parseExpectedSize(String remoteVersion, String key)
	{
		String prefix = key + "=";
		for (String line : remoteVersion.split("\\R"))
		{
			String trimmed = line.trim();
			if (trimmed.startsWith(prefix))
			{
				try
				{
					return Long.parseLong(trimmed.substring(prefix.length()).trim());
				}
				catch (NumberFormatException e)
				{
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * sha256 returns uppercase hex, so the comparison ignores case to accept a lowercase manifest.
	 * A missing or empty value skips the check.
	 */
	private static boolean matchesExpectedHash(Path file, String remoteVersion, String key)
	{
		String expectedHash = parseExpectedValue(remoteVersion, key);
		if (expectedHash.isEmpty())
		{
			return true;
		}

		try
		{
			String actualHash = sha256(file);
			if (expectedHash.equalsIgnoreCase(actualHash))
			{
				return true;
			}
			log("cache hash mismatch file=" + file + " expected=" + expectedHash + " actual=" + actualHash);
			return false;
		}
		catch (Exception e)
		{
			log("cache hash failed file=" + file + " error=" + e);
			return false;
		}
	}

	/**
	 * Same first-match rule as parseExpectedSize, but it returns the raw trimmed text and gives ""
	 * when the key is absent.
	 */
	private static String parseExpectedValue(String remoteVersion, String key)
	{
		String prefix = key + "=";
		for (String line : remoteVersion.split("\\R"))
		{
			String trimmed = line.trim();
			if (trimmed.startsWith(prefix))
			{
				return trimmed.substring(prefix.length()).trim();
			}
		}
		return "";
	}

	/**
	 * Every line whose key, once lowercased, starts with idx and ends with sha256 names an index
	 * file. For example, "IDX2SHA256=ab12…" gives idx2, so main_file_cache.idx2 must exist and
	 * hash to that value. Lines with no '=' or with '=' first are skipped, and duplicate keys are
	 * each checked. The dat2sha256 key does not match here because it does not start with idx.
	 */
	private static boolean matchesExpectedIndexHashes(Path liveDir, String remoteVersion)
	{
		for (String line : remoteVersion.split("\\R"))
		{
			String trimmed = line.trim();
			int separator = trimmed.indexOf('=');
			if (separator <= 0)
			{
				continue;
			}

			String key = trimmed.substring(0, separator).toLowerCase(Locale.ROOT);
			if (!key.startsWith("idx") || !key.endsWith("sha256"))
			{
				continue;
			}

			String indexName = key.substring(0, key.length() - "sha256".length());
			String expectedHash = trimmed.substring(separator + 1).trim();
			if (expectedHash.isEmpty())
			{
				continue;
			}

			Path indexFile = liveDir.resolve("main_file_cache." + indexName);
			if (!Files.exists(indexFile))
			{
				log("cache hash missing file=" + indexFile);
				return false;
			}

			try
			{
				String actualHash = sha256(indexFile);
				if (!expectedHash.equalsIgnoreCase(actualHash))
				{
					log("cache hash mismatch file=" + indexFile + " expected=" + expectedHash + " actual=" + actualHash);
					return false;
				}
			}
			catch (Exception e)
			{
				log("cache hash failed file=" + indexFile + " error=" + e);
				return false;
			}
		}

		return true;
	}

	/**
	 * Reads in 8 KiB chunks so large cache files are never held in memory whole. The result is 64
	 * uppercase hex digits, two for each of the 32 digest bytes.
	 */
	private static String sha256(Path file) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream in = Files.newInputStream(file))
		{
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				digest.update(buffer, 0, read);
			}
		}

		StringBuilder result = new StringBuilder(64);
		for (byte b : digest.digest())
		{
			// The mask turns each signed byte into 0–255 so it prints as exactly two digits, for
			// example -1 becomes FF.
			result.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
		}
		return result.toString();
	}

	/**
	 * A failure to delete the LIVE directory throws. The other three deletions are best effort and
	 * only log files that they leave behind.
	 */
	private static void resetLocalCache(Path cacheRoot) throws IOException
	{
		deleteRecursivelyIfExists(cacheRoot.resolve(Paths.get("jagexcache", "oldschool", "LIVE")));
		tryDeleteIfExists(cacheRoot.resolve("jagex_cl_oldschool_LIVE.dat"));
		tryDeleteIfExists(cacheRoot.resolve("jagex_cl_oldschool_LIVE1.dat"));
		tryDeleteIfExists(cacheRoot.resolve(LOCAL_VERSION_FILE));
	}

	/**
	 * The path is made absolute and normalized so each record holds a full path. The directory is
	 * created so the recorded path exists even when no cache was installed. Both records get
	 * identical contents.
	 */
	private static void writeCacheLocationFiles(Path cacheRoot) throws IOException
	{
		Path liveDir = cacheRoot.resolve(Paths.get("jagexcache", "oldschool", "LIVE"));
		liveDir = liveDir.toAbsolutePath().normalize();
		Files.createDirectories(liveDir);

		writeCacheLocationFile(cacheRoot.resolve("jagex_cl_oldschool_LIVE.dat"), liveDir);
		writeCacheLocationFile(cacheRoot.resolve("jagex_cl_oldschool_LIVE1.dat"), liveDir);
		log("cache location=" + liveDir);
	}

	// Record layout: three header bytes, then the path length as one byte, then the path bytes.
	private static void writeCacheLocationFile(Path clientLocation, Path liveDir) throws IOException
	{
		byte[] cacheNameBytes = liveDir.toString().getBytes(StandardCharsets.UTF_8);
		// The length goes out as a single byte and lengths of 128 or more are refused, so that
		// byte stays within 0–127. The limit counts UTF-8 bytes rather than characters, so a
		// non-ASCII character in the home path uses more than one.
		if (cacheNameBytes.length >= 128)
		{
			throw new IOException("Cache path is too long for launcher location metadata: " + liveDir);
		}

		Files.createDirectories(clientLocation.getParent());
		try (OutputStream out = Files.newOutputStream(
			clientLocation,
			StandardOpenOption.CREATE,
			StandardOpenOption.TRUNCATE_EXISTING))
		{
			out.write(3);
			out.write(0);
			out.write(0);
			out.write(cacheNameBytes.length);
			out.write(cacheNameBytes);
		}
	}

	/**
	 * Touches only regular *.properties files directly inside profiles2, matching the glob against
	 * the file name alone. Every matching file is rewritten on each launch and ends with the three
	 * forced lines. A file that fails to read or write is logged and left as it was, and the rest
	 * are still processed.
	 */
	private static void sanitizeLocalClientProfile(Path cacheRoot) throws IOException
	{
		Path profilesDir = cacheRoot.resolve("profiles2");
		if (!Files.isDirectory(profilesDir))
		{
			return;
		}

		var matcher = profilesDir.getFileSystem().getPathMatcher("glob:*.properties");
		try (Stream<Path> profiles = Files.list(profilesDir))
		{
			for (Path profile : profiles.collect(Collectors.toList()))
			{
				if (!Files.isRegularFile(profile) || !matcher.matches(profile.getFileName()))
				{
					continue;
				}

				try
				{
					var lines = Files.readAllLines(profile, StandardCharsets.UTF_8);
					var sanitized = new ArrayList<String>();
					for (String line : lines)
					{
						// Existing copies of the forced keys are dropped so each key appears once
						// after they are appended below. clientBounds and clientMaximized are
						// removed without a replacement. Only lines that start exactly with a key
						// match, so indented lines are kept.
						if (line.startsWith("runelite.clientBounds=")
							|| line.startsWith("runelite.clientMaximized=")
							|| line.startsWith("runelite.rememberScreenBounds=")
							|| line.startsWith("runelite.trayIcon=")
							|| line.startsWith("runelite.notificationTray="))
						{
							continue;
						}
						sanitized.add(line);
					}

					sanitized.add("runelite.rememberScreenBounds=false");
					sanitized.add("runelite.trayIcon=false");
					sanitized.add("runelite.notificationTray=false");
					Files.write(profile, sanitized, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
				}
				catch (IOException e)
				{
					log("profile sanitize skipped for " + profile + ": " + e);
				}
			}
		}
	}

	/**
	 * ofFile writes the body to the destination as it arrives, even for an error status.
	 * syncLiveCache's finally removes that file together with the temp directory.
	 */
	private static void downloadFile(HttpClient httpClient, String url, Path destination) throws Exception
	{
		HttpResponse<Path> response = httpClient.send(HttpRequest.newBuilder(URI.create(url))
			.GET()
			.timeout(HTTP_TIMEOUT)
			.build(), HttpResponse.BodyHandlers.ofFile(destination));
		if (response.statusCode() < 200 || response.statusCode() >= 300)
		{
			throw new IOException("HTTP " + response.statusCode() + " while downloading " + url);
		}
	}

	private static void unzip(Path zipFile, Path destination) throws IOException
	{
		try (InputStream fileIn = Files.newInputStream(zipFile);
			 ZipInputStream zipIn = new ZipInputStream(fileIn))
		{
			for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry())
			{
				// Backslashes are turned into slashes so archives built with Windows separators
				// still extract into subdirectories.
				String entryName = entry.getName().replace('\\', '/');
				Path outputPath = destination.resolve(entryName).normalize();
				// After normalize, an entry such as ../x resolves outside the destination and
				// fails this test, which aborts the whole extraction.
				if (!outputPath.startsWith(destination))
				{
					throw new IOException("Invalid ZIP entry path: " + entryName);
				}

				if (entry.isDirectory() || entryName.endsWith("/"))
				{
					Files.createDirectories(outputPath);
				}
				else
				{
					Files.createDirectories(outputPath.getParent());
					try (OutputStream out = Files.newOutputStream(outputPath))
					{
						zipIn.transferTo(out);
					}
				}
				zipIn.closeEntry();
			}
		}
	}

	/**
	 * Accepts an archive with jagexcache/oldschool/LIVE at the top or one folder down. For
	 * example, extract/pack/jagexcache/oldschool/LIVE returns extract/pack. When several children
	 * qualify, the first in listing order wins, and that order is not defined.
	 */
	private static Path resolvePayloadRoot(Path extractedRoot) throws IOException
	{
		if (Files.exists(extractedRoot.resolve(Paths.get("jagexcache", "oldschool", "LIVE"))))
		{
			return extractedRoot;
		}

		try (Stream<Path> children = Files.list(extractedRoot))
		{
			for (Path child : children.collect(Collectors.toList()))
			{
				if (Files.isDirectory(child) && Files.exists(child.resolve(Paths.get("jagexcache", "oldschool", "LIVE"))))
				{
					return child;
				}
			}
		}

		throw new IOException("Unable to resolve cache payload root in downloaded archive.");
	}

	private static void copyDirectory(Path sourceDir, Path destinationDir) throws IOException
	{
		// The destination is cleared first so it ends up holding exactly the files from the
		// source.
		deleteRecursivelyIfExists(destinationDir);
		Files.createDirectories(destinationDir);

		try (Stream<Path> paths = Files.walk(sourceDir))
		{
			// Natural order sorts a directory before the paths under it, so parent directories are
			// created before their children. Resolving through a string lets the source and target
			// paths come from different file systems.
			for (Path source : paths.sorted(Comparator.naturalOrder()).collect(Collectors.toList()))
			{
				Path target = destinationDir.resolve(sourceDir.relativize(source).toString());
				if (Files.isDirectory(source))
				{
					Files.createDirectories(target);
				}
				else
				{
					atomicCopy(source, target);
				}
			}
		}
	}

	/**
	 * Merges into the destination without deleting anything. A file that cannot be replaced is
	 * logged and its old copy stays, so one locked file does not abort the sync.
	 */
	private static void copySupportCacheFiles(Path sourceDir, Path destinationDir) throws IOException
	{
		Files.createDirectories(destinationDir);

		try (Stream<Path> paths = Files.walk(sourceDir))
		{
			for (Path source : paths.sorted(Comparator.naturalOrder()).collect(Collectors.toList()))
			{
				Path target = destinationDir.resolve(sourceDir.relativize(source).toString());
				if (Files.isDirectory(source))
				{
					Files.createDirectories(target);
					continue;
				}

				try
				{
					atomicCopy(source, target);
				}
				catch (IOException e)
				{
					log("support cache file kept because it is in use: " + target + " " + e);
				}
			}
		}
	}

	/**
	 * The data is copied to a uniquely named sibling first and only then moved over the target, so
	 * the target is replaced only after a complete copy exists. On failure the partial temp file
	 * is removed and the error rethrown.
	 */
	private static void atomicCopy(Path source, Path target) throws IOException
	{
		Files.createDirectories(target.getParent());
		Path temp = target.resolveSibling(target.getFileName() + ".tmp-" + UUID.randomUUID().toString().replace("-", ""));
		try
		{
			Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			Files.deleteIfExists(temp);
			throw e;
		}
	}

	/**
	 * Each launch writes a new uniquely named copy of the embedded jar, so a client that is still
	 * running from an earlier copy is left alone. Files older than 12 hours are pruned first. This
	 * method does not delete the new copy, so it is removed by a later launch.
	 */
	private static Path extractClientJar(Path jarDir) throws IOException
	{
		Path runtimeDir = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "lanvitix-runtime"));
		cleanupStaleRuntimeJars(runtimeDir);

		Path tempJar = Files.createTempFile(runtimeDir, RUNTIME_TEMP_PREFIX, RUNTIME_TEMP_SUFFIX);
		try (InputStream in = LanvitixLauncher.class.getResourceAsStream(CLIENT_JAR_RESOURCE))
		{
			if (in == null)
			{
				throw new IOException("Embedded client jar resource missing.");
			}
			Files.copy(in, tempJar, StandardCopyOption.REPLACE_EXISTING);
		}
		return tempJar;
	}

	/**
	 * Every error is ignored because a leftover file only costs disk space and must not stop a
	 * launch.
	 */
	private static void cleanupStaleRuntimeJars(Path runtimeDir)
	{
		try (Stream<Path> paths = Files.list(runtimeDir))
		{
			for (Path path : paths.collect(Collectors.toList()))
			{
				String name = path.getFileName().toString();
				if (!name.startsWith(RUNTIME_TEMP_PREFIX) || !name.endsWith(RUNTIME_TEMP_SUFFIX))
				{
					continue;
				}

				if (isStaleRuntimeJar(path))
				{
					try
					{
						Files.deleteIfExists(path);
					}
					catch (IOException ignored)
					{
					}
				}
			}
		}
		catch (IOException ignored)
		{
		}
	}

	private static boolean isStaleRuntimeJar(Path path) throws IOException
	{
		// For example, a jar last modified 13 hours ago is stale and deleted, while one modified
		// 11 hours ago is kept.
		long cutoffMillis = System.currentTimeMillis() - Duration.ofHours(12).toMillis();
		return Files.getLastModifiedTime(path).toMillis() < cutoffMillis;
	}

	private static void launchClient(Path clientJar, String[] args) throws IOException
	{
		// javaw.exe is chosen on Windows. The fallbacks stay inside the same java.home, so the
		// child runs on the launcher's own runtime.
		String javaBinary = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
			? "javaw.exe"
			: "java";
		Path javaPath = Paths.get(System.getProperty("java.home"), "bin", javaBinary);
		if (!Files.exists(javaPath))
		{
			javaPath = Paths.get(System.getProperty("java.home"), "bin", "java.exe");
		}
		if (!Files.exists(javaPath))
		{
			javaPath = Paths.get(System.getProperty("java.home"), "bin", "java");
		}

		var processArgs = new ArrayList<String>();
		processArgs.add(javaPath.toString());
		processArgs.add("-jar");
		processArgs.add(clientJar.toString());
		for (String arg : withPerLaunchSessionFile(args))
		{
			processArgs.add(arg);
		}

		// The working directory is the runtime temp directory. stdout and stderr are merged and
		// appended to this process's child log.
		ProcessBuilder pb = new ProcessBuilder(processArgs)
			.directory(clientJar.getParent().toFile())
			.redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.appendTo(CHILD_LOG_PATH.toFile()));

		Process process = pb.start();
		log("child launched pid=" + process.pid());
		try
		{
			// Any exit within 8 seconds counts as a failed start, even with exit code 0.
			if (process.waitFor(8, TimeUnit.SECONDS))
			{
				log("child exited during startup code=" + process.exitValue());
				throw new IOException("LANVITIX client closed during startup. See " + CHILD_LOG_PATH);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while checking LANVITIX startup.", e);
		}

		// Logs the child's exit code when it ends. As a daemon thread it does not by itself keep
		// the launcher's JVM running, so the line is logged only if the launcher is still alive
		// then.
		Thread waitThread = new Thread(() ->
		{
			try
			{
				log("child exited code=" + process.waitFor());
			}
			catch (InterruptedException ignored)
			{
				Thread.currentThread().interrupt();
				log("child waiter interrupted");
			}
		}, "lanvitix-child-waiter");
		waitThread.setDaemon(true);
		waitThread.start();
	}

	/**
	 * Keeps the caller's arguments in order. If neither --sessionfile nor --sessionfile=… is
	 * present, it appends a new random file path so that separate launches do not share a session
	 * file. For example, no arguments become [--sessionfile,
	 * <tmp>/lanvitix-sessions/session-<uuid>.dat].
	 */
	private static List<String> withPerLaunchSessionFile(String[] args) throws IOException
	{
		var processArgs = new ArrayList<String>();
		boolean hasSessionFile = false;
		for (String arg : args)
		{
			if ("--sessionfile".equals(arg) || arg.startsWith("--sessionfile="))
			{
				hasSessionFile = true;
			}
			processArgs.add(arg);
		}

		if (!hasSessionFile)
		{
			Path sessionDir = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "lanvitix-sessions"));
			processArgs.add("--sessionfile");
			processArgs.add(sessionDir.resolve("session-" + UUID.randomUUID() + ".dat").toString());
		}

		return processArgs;
	}

	private static void deleteRecursivelyIfExists(Path path) throws IOException
	{
		if (!Files.exists(path))
		{
			return;
		}

		try (Stream<Path> paths = Files.walk(path))
		{
			// Reverse order visits children before their parent, so each directory is empty when
			// its turn comes. A plain file path deletes just that file.
			for (Path entry : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
			{
				Files.deleteIfExists(entry);
			}
		}
	}

	/**
	 * Best effort: a file that cannot be deleted, for example one that is locked, is logged and
	 * left in place.
	 */
	private static void tryDeleteIfExists(Path path)
	{
		try
		{
			Files.deleteIfExists(path);
		}
		catch (IOException e)
		{
			log("file kept because it is in use: " + path + " " + e);
		}
	}
}
