package J2ME;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Config;

/**
 * 游戏画布类
 * 继承Canvas，管理游戏主循环和输入事件
 */
public final class GameCanvas extends Canvas implements Runnable {
	
	/** 游戏运行标志 */
	private boolean running;
	
	/** 游戏暂停标志 */
	private volatile boolean paused;
	
	/** 帧开始时间 */
	private long frameStart;
	
	/** 帧结束时间 */
	private long frameEnd;
	
	/** 一帧处理时长 */
	private long elapsed;
	
	/** 帧睡眠时间 */
	private long sleepTime;
	
	/** 当前游戏场景 */
	private Screen state;
	
	/** 场景已设置标志 */
	private boolean stateSet;
	
	/** 显示继续提示标志 */
	private boolean showContinuePrompt;
	
	/**
	 * 构造函数
	 * 初始化状态并设置全屏模式
	 */
	public GameCanvas()
	{
        running = true;
        paused = false;
        stateSet = false;
        showContinuePrompt = false;
        frameStart = 0L;
        frameEnd = 0L;
        elapsed = 0L;
        sleepTime = 0L;
        setFullScreenMode(true);
    }
	
	/**
	 * 设置游戏场景
	 * @param newState 新场景对象
	 */
	public final synchronized void setState(Screen newState)
	{
        if(newState != null) {
            state = newState;
            stateSet = true;
        } else {
            stateSet = false;
        }
    }
	
	/**
	 * 绘制画布
	 * 绘制当前场景并显示暂停提示
	 */
	protected final void paint(Graphics g)
	{
		// paint, keys and the loop all check stateSet so nothing touches state before setState has
		// been given a non-null screen.
		if (stateSet) {
			// 设置字体
			g.setFont(Config.font);
			// 绘制当前场景
			state.paint(g);
			
			// 显示继续游戏提示
			if (showContinuePrompt) {
				// The overlay assumes a fixed 240x320 screen and fully covers the scene painted
				// just before it.
				g.setClip(0, 0, 240, 320);
				g.setColor(0x000000);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xffffff);
				g.drawString("按任意键继续游戏", 120, 130, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}
	
	/**
	 * 键盘按下事件
	 * @param key 按下的键码
	 */
	protected final void keyPressed(int key)
	{
		if (stateSet) {
			if (showContinuePrompt) {
				// Any nonzero key only dismisses the prompt and resumes. That key is not passed on
				// to the screen.
				if (key != 0)
				{
					paused = false;
					showContinuePrompt = false;
				}
			} else {
				state.keyPressed(key);
			}
		}
	}
	
	/**
	 * 键盘释放事件
	 * 发送虚拟键码1000表示松开
	 */
	protected final void keyReleased(int key)
	{
		if (stateSet) {
			// Every release is forwarded as the code 1000, whatever the key was. The screen treats
			// 1000 as "stop moving".
			state.keyPressed(1000);
		}
	}
	
	/**
	 * 触摸按下事件（触屏设备）
	 * 根据位置映射到虚拟按键
	 */
	public final void pointerPressed(int x, int y)
	{
		// 左下角 - 左软键
		if (x < 40 && y > 280) {
			// The pointer handlers do not check stateSet, so a screen must be set before any
			// touch. The corner tests come first, so (30,300) gives -6, not left. An x of exactly
			// 80 or 160 falls through to the centre key -5 at any height.
			state.keyPressed(-6);
		}
		// 右下角 - 右软键
		else if (x > 200 && y > 280) {
			state.keyPressed(-7);
		}
		// 上方中间区域 - 上方向键
		else if (x > 80 && x < 160 && y < 80) {
			state.keyPressed(-1);
		}
		// 下方中间区域 - 下方向键
		else if (x > 80 && x < 160 && y > 240) {
			state.keyPressed(-2);
		}
		// 左侧区域 - 左方向键
		else if (x < 80) {
			state.keyPressed(-3);
		}
		// 右侧区域 - 右方向键
		else if (x > 160) {
			state.keyPressed(-4);
		}
		// 中间区域 - 确认键
		else {
			state.keyPressed(-5);
		}
	}
	
	/**
	 * 触摸释放事件
	 */
	public final void pointerReleased(int x, int y)
	{
		state.keyPressed(1000);
	}
	
	/**
	 * 游戏主循环线程
	 * 控制游戏逻辑更新和渲染
	 */
	public final void run()
	{
		while (running) {
			try {
				if (!paused) {
					// 记录帧开始时间
					frameStart = System.currentTimeMillis();
					
					// 更新游戏场景
					if(stateSet && !showContinuePrompt)
						state.update();
					
					// 绘制场景
					if(running && isShown())
						repaint();
					
					// 计算帧时间并控制帧率
					frameEnd = System.currentTimeMillis();
					elapsed = frameEnd - frameStart;
					// With frameTime 50 and a 48 ms frame, the sleep would be 2 ms, so it is
					// raised to 3. This means the loop always yields at least 3 ms per frame.
					sleepTime = Config.frameTime - elapsed;
					
					// 若睡眠时间小于3ms则使用最小值
					if(sleepTime < 3L)
						sleepTime = 3L;
					
					// 暂停指定时长以控制帧率
					Thread.sleep(sleepTime);
				}
			} catch(Exception e) {
				// Exceptions are logged and the loop keeps running, so one bad frame does not stop
				// the game.
				System.out.println(getClass().getName());
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * 应用隐藏通知
	 * 当应用最小化时调用
	 */
	protected final void hideNotify()
	{
		// showNotify clears only paused and leaves the prompt up. Updates stay skipped until a key
		// is pressed.
		showContinuePrompt = true;
		paused = true;
	}
	
	/**
	 * 应用显示通知
	 * 当应用恢复时调用
	 */
	protected final void showNotify()
	{
		paused = false;
	}
	
}
