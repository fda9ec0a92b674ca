/*
 * Fills the shared 332-entry strings table from a text resource, one entry for each non-blank line
 * in order, and then loads and applies Settings. Slots left after the file ends become
 * "UNAVAILABLE". Any failure while opening or reading returns false.
 */
import java.io.InputStream;

public final class StringTable {
	public static String[] strings = new String[332];

	public static boolean loadStrings(String resourcePath) {
		if (resourcePath == null) {
			return false;
		}

		InputStream inputStream = null;
		LineReader lineReader = null;

		try {
			inputStream = SkinLoader.openResource(resourcePath);
			lineReader = new LineReader(new BufferedInput(inputStream));

			int index = 0;
			String line;

			// Blank lines use no index, so entry N is the Nth non-blank line.
			while (index < strings.length && (line = lineReader.readLine()) != null) {
				if (line.trim().length() != 0) {
					strings[index++] = line;
				}
			}

			inputStream.close();
			Settings.languagePath = resourcePath;
			new Settings();

			// Settings errors are ignored here, so they never make the language load fail.
			try {
				Settings.load();
				Settings.check();
				Settings.apply();
			} catch (Exception e) {
			}

			while (index < strings.length) {
				strings[index++] = "UNAVAILABLE";
			}

			return true;
		} catch (Exception e) {
			try {
				lineReader.close();
			} catch (Exception e2) {
			}

			try {
				inputStream.close();
			} catch (Exception e2) {
			}

			return false;
		}
	}
}
