/*
 * Text and image helpers. split cuts a string at a delimiter, wrap breaks text into lines that fit
 * a font width, and two loadImage methods rebuild images from length-prefixed blocks in a
 * resource. The first loadImage keeps one static stream open across calls, so one resource can
 * hold several images read in order. The second opens its own stream, skips to an offset and
 * closes it. instance exists only to reach getClass() for resource lookup.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class TextUtil {
	private static TextUtil instance;
	private static InputStream stream;

	/**
	 * For example, split("a,b", ",") adds "a" at index 1, sets start to 2, finds no more
	 * delimiters and adds substring(2), which is "b". A source with no delimiter comes back whole
	 * as one element. With a one-character delimiter, the last piece is everything after the final
	 * delimiter.
	 */
	public static String[] split(String source, String delimiter) {
		int i = source.indexOf(delimiter);
        Vector parts = new Vector();
		int start = 0;
		while (i < source.length() && i != -1) {
			parts.addElement(source.substring(start, i));
			start = i + delimiter.length();
			i = source.indexOf(delimiter, start);
		}
		parts.addElement(source.substring((start + 1) - delimiter.length()));
		String[] result = new String[parts.size()];
		for (int i3 = 0; i3 < parts.size(); i3++) {
			result[i3] = (String) parts.elementAt(i3);
		}
		return result;
	}

	/**
	 * Each pass grows a line while the font width of its first temp + 1 characters stays within
	 * maxWidth. Reaching the delimiter ends the line there and drops the delimiter, and the rest
	 * of the text becomes the next line. For example, "ab\ncd" with "\n" and room to spare yields
	 * "ab" and then "cd".
	 */
	public static Vector wrap(String text, Font font, int maxWidth,
			String delimiter) {
        Vector lines = new Vector();
		String line = text;
		int index = 0;
		boolean foundDelimiter = false;
		while (!line.equals("")) {
			int temp = index;
			do {
				if (font.substringWidth(line, 0, temp + 1) > maxWidth) {
					break;
				} else if (!delimiter.equals("")) {
					if (line.substring(index, index + 1).equals(delimiter)) {
						index++;
						foundDelimiter = true;
						break;
					}
					foundDelimiter = false;
				}
				index++;
				temp = index;
			} while (index < line.length());
			// When foundDelimiter is set, index has already stepped past the delimiter, so one
			// fewer character is kept.
			if (foundDelimiter) {
				lines.addElement(line.substring(0, index - 1));
			} else {
				lines.addElement(line.substring(0, index));
			}
			if (index >= line.length()) {
				line = "";
			} else {
				line = line.substring(index);
			}
			index = 0;
		}
		return lines;
	}

	// Rebuilds a PNG from stored data: the signature, IHDR header and IEND
	// chunk are restored around the image data read from the stream.
	public static Image loadImage(String path, boolean close) {
		byte[] data = null;
		try {
			if (stream == null) {
				stream = instance.getClass().getResourceAsStream(path);
			}
			// Each block starts with a 4-byte big-endian length n.
			int chunkLen = (stream.read()&0xFF)<<24|(stream.read()&0xFF)<<16|
                           (stream.read()&0xFF)<<8|(stream.read()&0xFF);
			// The buffer is a 20-byte head, then n bytes, then a 12-byte tail. For n = 100 it is
			// 132 bytes: 9 stream bytes go to 16..24 and fixed bytes sit at 25..28. The other 91
			// stream bytes go to 29..119, and the tail fills 120..131.
			data = new byte[20 + chunkLen + 12];
			data[0] = -119;
			data[1] = 80;
			data[2] = 78;
			data[3] = 71;
			data[4] = 13;
			data[5] = 10;
			data[6] = 26;
			data[7] = 10;
			data[8] = 0;
			data[9] = 0;
			data[10] = 0;
			data[11] = 13;
			data[12] = 73;
			data[13] = 72;
			data[14] = 68;
			data[15] = 82;
			data[20 + 5] = 3;
			data[20 + 6] = 0;
			data[20 + 7] = 0;
			data[20 + 8] = 0;
			data[data.length - 12] = 0;
			data[data.length - 11] = 0;
			data[data.length - 10] = 0;
			data[data.length - 9] = 0;
			data[data.length - 8] = 73;
			data[data.length - 7] = 69;
			data[data.length - 6] = 78;
			data[data.length - 5] = 68;
			data[data.length - 4] = -82;
			data[data.length - 3] = 66;
			data[data.length - 2] = 96;
			data[data.length - 1] = -126;
			// readFully fills each range completely or throws, and a throw lands in the catch
			// below.
			DataInputStream in = new DataInputStream(stream);
			in.readFully(data, 16, 9);
			in.readFully(data, 20 + 9, chunkLen - 9);
			if (close) {
				stream.close();
				stream = null;
			}
		} catch (Exception e) {
			// Any failure drops the shared stream and returns null, so the next call reopens path
			// from its start.
			stream = null;
			e.printStackTrace();
			return null;
		}
		// createImage runs outside the try, so bytes it rejects throw to the caller instead of
		// giving null.
		return Image.createImage(data, 0, data.length);
	}

	static {
		instance = new TextUtil();
		stream = null;
	}

	/**
	 * Opens its own stream, skips position bytes and closes the stream on success. The buffer
	 * layout is the same as in loadImage.
	 */
	public static Image loadImage(String path, int position) {
		byte[] data = null;
		InputStream inputStream = null;
		try {
			inputStream = instance.getClass().getResourceAsStream(path);
			// position is the number of bytes from the start of the resource to the block's length
			// field.
			inputStream.skip(position);
			int chunkLength = (inputStream.read() & 0xFF) << 24
				| (inputStream.read() & 0xFF) << 16
				| (inputStream.read() & 0xFF) << 8 | inputStream.read() & 0xFF;
			data = new byte[20 + chunkLength + 12];
			data[0] = -119;
			data[1] = 80;
			data[2] = 78;
			data[3] = 71;
			data[4] = 13;
			data[5] = 10;
			data[6] = 26;
			data[7] = 10;
			data[8] = 0;
			data[9] = 0;
			data[10] = 0;
			data[11] = 13;
			data[12] = 73;
			data[13] = 72;
			data[14] = 68;
			data[15] = 82;
			data[20 + 5] = 3;
			data[20 + 6] = 0;
			data[20 + 7] = 0;
			data[20 + 8] = 0;
			data[data.length - 12] = 0;
			data[data.length - 11] = 0;
			data[data.length - 10] = 0;
			data[data.length - 9] = 0;
			data[data.length - 8] = 73;
			data[data.length - 7] = 69;
			data[data.length - 6] = 78;
			data[data.length - 5] = 68;
			data[data.length - 4] = -82;
			data[data.length - 3] = 66;
			data[data.length - 2] = 96;
			data[data.length - 1] = -126;
			DataInputStream in = new DataInputStream(inputStream);
			in.readFully(data, 16, 9);
			in.readFully(data, 20 + 9, chunkLength - 9);
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return Image.createImage(data, 0, data.length);
	}
}
