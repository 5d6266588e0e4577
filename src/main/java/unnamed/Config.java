package unnamed;

import javax.microedition.lcdui.Font;

public final class Config {
	public static int maxWidth = 40;
	public static final Font font;

	static {
		// 0, 0, 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
		font = Font.getFont(0, 0, 8);
	}
	/**
	 * Static fields initialise in source order, so font is already set when this line runs.
	 */
	public static int lineHeight = font.getHeight();
	/** Target length of one frame of the game loop, in milliseconds. */
	public static int frameTime = 50;
	/** Set by the battle's flashes; nothing reads it. */
	public static int transitionSpeed = 40;
}
