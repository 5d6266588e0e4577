/*
 * Shows text wrapped to 200 pixels, with "~" forcing line breaks, and scrolls it continuously
 * inside a clipped area above the soft-key strip. Type 1 builds a numbered help text from the
 * title and text arrays, while any other type shows the credits string. Keys change the scroll
 * speed and direction, and key -7 returns to screen 3 or 7 according to screenMode.
 */
package unnamed;

import J2ME.Screen;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class HelpScrollScreen implements Screen {
	private Vector lines;

	public final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(16777215);
		g.setClip(0, 0, 240, 320 - Config.lineHeight - 2);
		for (int i2 = 0; i2 < this.lines.size(); i2++) {
			g.drawString((String) this.lines.elementAt(i2), 20,
					this.scrollY + (i2 * (Config.lineHeight + 2)), 20);
		}
		g.setClip(0, 0, 240, 320);
		Game.instance.gameScreen.drawSoftKeys(g, -1, 1);
	}

	public final void keyPressed(int key) {
		switch (key) {
		case 1000:
			this.scrollDir = 0;
			return;
		case -2:
		case 56:
			this.scrollDir = 1;
			return;
		case -1:
		case 50:
			this.scrollDir = 2;
			return;
		case -7:
			if (Game.instance.screenMode == 0) {
				Game.instance.switchTo(3);
				return;
			} else if (Game.instance.screenMode == 1) {
				Game.instance.switchTo(7);
				return;
			} else {
				return;
			}
		case -6:
		default:
			return;
		}
	}

	public final void update() {
		if (this.scrollDir == 0 || this.scrollDir == 1) {
			// Directions 0 and 1 scroll up by 2 and 4 pixels a frame; once scrollY plus the text
			// height drops below 0, the text restarts at the bottom, 320.
			this.scrollY -= (this.scrollDir << 1) + 2;
			if (this.scrollY + 21
					+ (this.lines.size() * (Config.lineHeight + 2)) < 21) {
				this.scrollY = 320;
				return;
			}
			return;
		}
		// Direction 2 scrolls down by 3; past 320 the text restarts just above the top, so for
		// example 10 lines of height 14 set scrollY to -160.
		this.scrollY += 3;
		if (this.scrollY > 320) {
			this.scrollY = -(this.lines.size() * (Config.lineHeight + 2));
		}
	}

	public HelpScrollScreen(int type) {
		if (type == 1) {
			this.credits = "1." + this.helpTitles[0] + ":" + this.helpTexts[0];
			for (int i2 = 1; i2 < this.helpTitles.length; i2++) {
				this.credits = this.credits + "~" + (i2 + 1) + "."
						+ this.helpTitles[i2] + ":" + this.helpTexts[i2];
			}
		}
		this.lines = TextUtil.wrap(this.credits, Config.font, 200, "~");
	}

	private String[] helpTitles = { "基本操作说明" };
	private String[] helpTexts = { ("方向键上（或数字键2）：人物向上移动/菜单指令向上移动；"
			+ "~方向键下（或数字键8）：人物向下移动/菜单指令向下移动；"
			+ "~方向键左（或数字键4）：人物向左移动/菜单指令向左移动；"
			+ "~方向键右（或数字键6）：人物向右移动/菜单指令向右移动；"
			+ "~左软键（或数字键5）：确定键~右软键：取消/返回") };
	private int scrollY = 50;
	private String credits = "游戏名称：龙湛台之吉凶悔吝~~发行商：范例工作室~~开发商：样本工作室~~客服电话：000-00000000~~客服邮箱：support@publisher.example~~样本工作室为龙湛台之吉凶悔吝游戏的软件著作权人。样本工作室授权范例工作室在中国大陆从事本游戏的商业运营。范例工作室同时负责处理本游戏运营的相关客户服务及技术支持。";
	private int scrollDir;
}
