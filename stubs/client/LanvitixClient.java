// Stand-in for the LANVITIX game client, a host program that is not rebuilt here. It prints the
// arguments it got and the cache folder named by the launcher's location record, then stays
// running as a client does: in a small window, or, in a headless JVM, until it is ended.

import java.awt.GraphicsEnvironment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public final class LanvitixClient
{
	public static void main(String[] args) throws Exception
	{
		String argsLine = "client args=" + Arrays.toString(args);
		System.out.println(argsLine);

		// Record layout: three header bytes, then the path length as one byte, then the UTF-8 path.
		byte[] record = Files.readAllBytes(Paths.get(System.getProperty("user.home"), ".reason", ".runelite", "jagex_cl_oldschool_LIVE.dat"));
		Path cacheDir = Paths.get(new String(record, 4, record[3] & 0xFF, StandardCharsets.UTF_8));
		String cacheLine = "cache folder=" + cacheDir + " main_file_cache.dat2 present=" + Files.exists(cacheDir.resolve("main_file_cache.dat2"));
		System.out.println(cacheLine);

		if (GraphicsEnvironment.isHeadless())
		{
			Thread.sleep(Long.MAX_VALUE);
			return;
		}

		SwingUtilities.invokeLater(() ->
		{
			JFrame frame = new JFrame("LANVITIX client (stand-in)");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(new JTextArea(argsLine + System.lineSeparator() + cacheLine));
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
	}
}
