package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite: frames cut from a .png sheet, grouped into actions by a .sprite file.
 * The .sprite file is text (comments in slash-star form are allowed): the first line holds the
 * frame width, frame height and the origin x and y inside a frame; every further line is one
 * action, the sheet frames it plays in order. Sheet frames are numbered left to right, then top
 * to bottom. The position set by setX/setY/setPosition is where the origin is drawn.
 */
public final class AnimSprite {
	/** Sheets already loaded, by path, so copies and later sprites share one image. */
	private static Hashtable images = new Hashtable();
	private Image image;
	private int frameWidth;
	private int frameHeight;
	private int originX;
	private int originY;
	private int[][] actions;
	private int[] transforms;
	private int action;
	private int frame;
	private int x;
	private int y;

	public AnimSprite(String spriteFile, String pngFile) {
		// Line breaks split actions. A line with no frame numbers adds no action, so action
		// indices count only the lines that hold frames.
		Tokenizer lines = new Tokenizer(ResourceUtil.stripComments(ResourceUtil.loadText(spriteFile)), "\r\n");
		// A header with fewer than four numbers makes the constructor throw.
		Tokenizer head = new Tokenizer(lines.nextToken(), " \t");
		this.frameWidth = Integer.parseInt(head.nextToken());
		this.frameHeight = Integer.parseInt(head.nextToken());
		this.originX = Integer.parseInt(head.nextToken());
		this.originY = Integer.parseInt(head.nextToken());
		Vector list = new Vector();
		while (lines.hasMoreTokens()) {
			Tokenizer frames = new Tokenizer(lines.nextToken(), " \t");
			Vector ids = new Vector();
			while (frames.hasMoreTokens()) {
				ids.addElement(frames.nextToken());
			}
			if (ids.size() > 0) {
				int[] action = new int[ids.size()];
				for (int i = 0; i < action.length; i++) {
					action[i] = Integer.parseInt((String) ids.elementAt(i));
				}
				list.addElement(action);
			}
		}
		this.actions = new int[list.size()][];
		list.copyInto(this.actions);
		// One transform per action, all 0 (none) until setTransform.
		this.transforms = new int[this.actions.length];
		// A path that failed to load is not cached, so each new sprite tries again; until then
		// paint draws nothing.
		this.image = (Image) images.get(pngFile);
		if (this.image == null) {
			try {
				this.image = Image.createImage(pngFile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (this.image != null) {
				images.put(pngFile, this.image);
			}
		}
	}

	/**
	 * Shares the sheet and the actions of other; position, action, frame and transforms are its own.
	 */
	public AnimSprite(AnimSprite other) {
		this.image = other.image;
		this.frameWidth = other.frameWidth;
		this.frameHeight = other.frameHeight;
		this.originX = other.originX;
		this.originY = other.originY;
		this.actions = other.actions;
		this.transforms = new int[other.transforms.length];
		// The copy gets its own transforms, so mirroring it leaves the original as it was. The
		// action arrays stay shared.
		System.arraycopy(other.transforms, 0, this.transforms, 0, this.transforms.length);
		this.action = other.action;
		this.frame = other.frame;
		this.x = other.x;
		this.y = other.y;
	}

	/** Forgets the loaded sheets; sprites that hold one keep drawing it. */
	public static void releaseAll() {
		// The next constructor for a path loads its sheet again.
		images.clear();
	}

	public int getActionCount() {
		return this.actions.length;
	}

	/** Selecting the action already running keeps its frame; another action starts at frame 0. */
	public void setAction(int action) {
		// No range check: an action at or past getActionCount throws in getFrameCount or paint.
		if (action != this.action) {
			this.action = action;
			this.frame = 0;
		}
	}

	public int getAction() {
		return this.action;
	}

	public int getFrame() {
		return this.frame;
	}

	public void setFrame(int frame) {
		// An out-of-range frame is ignored.
		if (frame >= 0 && frame < getFrameCount()) {
			this.frame = frame;
		}
	}

	public int getFrameCount() {
		return this.actions[this.action].length;
	}

	/** Steps to the next frame of the action, back to the first after the last. */
	public void nextFrame() {
		// Every action has at least one frame, so the modulo never divides by zero. With 3 frames,
		// frame 2 steps to 0.
		this.frame = (this.frame + 1) % getFrameCount();
	}

	/** Sets the transform of the current action, as Sprite's codes (2 mirrors it). */
	public void setTransform(int transform) {
		// The transform stays with its action, so switching actions and back keeps it.
		this.transforms[this.action] = transform;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void paint(Graphics g) {
		if (this.image == null) {
			return;
		}
		int sheetFrame = this.actions[this.action][this.frame];
		// For a 120-wide sheet and 24-wide frames, cols is 5, and sheet frame 7 sits at column 2,
		// row 1, so it is cut from (48, frameHeight).
		int cols = this.image.getWidth() / this.frameWidth;
		int transform = this.transforms[this.action];
		// A mirrored frame keeps its origin on the same spot of the drawn figure.
		int left = transform == 2 ? this.x - (this.frameWidth - this.originX) : this.x - this.originX;
		g.drawRegion(this.image, (sheetFrame % cols) * this.frameWidth, (sheetFrame / cols) * this.frameHeight,
				this.frameWidth, this.frameHeight, transform, left, this.y - this.originY, Graphics.TOP | Graphics.LEFT);
	}

	public void draw(Graphics g, int x, int y) {
		setPosition(x, y);
		paint(g);
	}
}
