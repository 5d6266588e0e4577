/*
 * Creates the game on the first startApp and, on every later startApp, puts Game.instance.canvas
 * back on the display. pauseApp calls the canvas's hideNotify, which pauses the loop and shows its
 * continue prompt.
 */
package J2ME;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Game;

/**
 * 游戏启动类
 * 处理MIDlet的生命周期：启动、暂停、销毁
 */
public class MyMIDlet extends MIDlet {
	
	public Display m_display;
	
	/**
	 * 启动应用程序（或从挂起状态返回）
	 * 首次调用时初始化游戏，后续调用切换到游戏画布
	 */
	protected void startApp() {
		try {
			// m_display stays null until the first getDisplay succeeds, so it marks whether the
			// game has already been created.
			if (m_display == null) {
				// 首次启动
				m_display = Display.getDisplay(this);
				// 创建游戏主类
				new Game(this);
			} else {
				// 从挂起状态返回
				m_display.setCurrent(Game.instance.canvas);
			}
		} catch(Exception e) {
			// 初始化失败，销毁应用
			destroyApp(false);
			notifyDestroyed();
		}
	}

	/**
	 * 暂停应用程序
	 * 通过hideNotify通知游戏画布暂停
	 */
	protected void pauseApp() {
		if (Game.instance.canvas != null) {
			Game.instance.canvas.hideNotify();
		}
	}

	/**
	 * 销毁应用程序
	 * @param unconditional 为true时必须销毁
	 */
	protected void destroyApp(boolean unconditional) {
	}
	
}
