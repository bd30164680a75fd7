// Stand-in for the LANVITIX cache host, a game's server that is not rebuilt here. It serves the
// version manifest and the cache archive of a local FOLDER, computed at each request, on
// 127.0.0.1 only. Start: java stubs/CacheServer.java FOLDER [PORT]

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
import java.security.MessageDigest;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CacheServer
{
	public static void main(String[] args) throws Exception
	{
		Path folder = Paths.get(args[0]).toAbsolutePath();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange ->
		{
			try
			{
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/cache/cache_version.txt"))
				{
					send(exchange, 200, manifest(folder).getBytes(StandardCharsets.UTF_8));
				}
				else if (path.equals("/cache/cache.zip"))
				{
					send(exchange, 200, zip(folder));
				}
				else
				{
					send(exchange, 404, new byte[0]);
				}
			}
			catch (Exception e)
			{
				System.err.println("request failed: " + e);
				send(exchange, 500, new byte[0]);
			}
		});
		server.start();
		System.out.println("cache host stand-in serving " + folder + " on http://127.0.0.1:" + port + "/cache");
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static String manifest(Path folder) throws Exception
	{
		Path liveDir = folder.resolve(Paths.get("jagexcache", "oldschool", "LIVE"));
		Path dat2 = liveDir.resolve("main_file_cache.dat2");
		StringBuilder text = new StringBuilder()
			.append("dat2=").append(Files.size(dat2)).append('\n')
			.append("dat2sha256=").append(sha256(dat2)).append('\n')
			.append("idx255=").append(Files.size(liveDir.resolve("main_file_cache.idx255"))).append('\n');
		try (Stream<Path> files = Files.list(liveDir))
		{
			for (Path index : files.sorted().collect(Collectors.toList()))
			{
				String name = index.getFileName().toString();
				if (name.matches("main_file_cache\\.idx\\d+"))
				{
					text.append(name.substring("main_file_cache.".length())).append("sha256=").append(sha256(index)).append('\n');
				}
			}
		}
		return text.toString();
	}

	private static byte[] zip(Path folder) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (String top : List.of("jagexcache", "cache"))
			{
				if (!Files.isDirectory(folder.resolve(top)))
				{
					continue;
				}
				try (Stream<Path> files = Files.walk(folder.resolve(top)))
				{
					for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList()))
					{
						zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
						Files.copy(file, zip);
						zip.closeEntry();
					}
				}
			}
		}
		return bytes.toByteArray();
	}

	private static String sha256(Path file) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)))
		{
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}
}
