/*
 * Contract for one game scene: its frame logic, its drawing and its key handling.
 */
package J2ME;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏场景接口
 * GameCanvas每帧调用update和paint，并把按键（松开为1000）交给keyPressed
 */
public interface Screen {

	public void update();

	public void paint(Graphics g);

	public void keyPressed(int key);
}
