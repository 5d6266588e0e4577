/*
 * Holds one battle unit's position, movement state and floating damage numbers, and draws it with
 * its HP bar. HP and maximum HP come from the arrays of stats at slot index. onKey turns key
 * codes, including the release code 1000 that GameCanvas sends, into moveDelta and state.
 * applyMove adds moveDelta to x, and draw paints the sprite, advances its frame and steps each
 * damage number.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏单位类 - 表示战斗系统中的单个角色
 * 包含单位的属性、状态、动画和渲染信息
 * 
 * 该类用于管理：
 * - 单位的位置和动画
 * - 单位的生命值和状态
 * - 受伤飘字效果
 */
public class Unit
{
    /**
     * 单位的动画精灵对象
     */
    public AnimSprite sprite;

    /**
     * 单位在游戏世界中的X坐标（像素位置）
     */
    public int x;

    /**
     * 单位在游戏世界中的Y坐标（像素位置）
     */
    public int y;

    /**
     * 移动增量 - 表示单位下一步移动的距离
     * 负数表示向左移动，正数表示向右移动，0表示静止
     */
    private int moveDelta;

    /**
     * 单位在属性数组中的索引
     */
    public int index;

    /**
     * 单位的状态标识符
     */
    public int state = 0;

    /**
     * 步长
     */
    private int stepSize = 1;

    /**
     * 血条距离单位的高度偏移（像素）
     */
    private int barHeight = 40;

    /**
     * 属性数据引用
     * 用于取得单位的生命值等属性
     */
    GameMap stats = Game.instance.gameScreen.player;

    /**
     * 受伤飘字效果启用标识
     * 当单位受到攻击时设置为true
     */
    public boolean flashing;

    /**
     * 伤害飘字的X坐标数组
     */
    int[] flashX;

    /**
     * 伤害飘字的Y坐标数组
     * 飘字会向上飘动，这个值会不断更新
     */
    int[] flashY;

    /**
     * 伤害数值数组
     * 存储每个飘字槽位对应的伤害数值
     */
    int[] flashValue;

    /**
     * 飘字动画帧数追踪数组
     * 当值为0表示槽位未使用，1-20表示动画进度
     */
    int[] flashFrames;

    /**
     * 伤害飘字槽位索引的循环计数器
     * 范围0-9（共10个槽位）
     */
    int flashIndex;

    /**
     * 处理输入事件和调整单位状态
     * 
     * @param direction 键码
     */
    public final void onKey(int direction)
    {
        // Unlisted codes are ignored, and the up and down codes fall into empty cases and change
        // nothing.
        switch(direction)
        {
        // A direction key sets moveDelta to ±10, and it stays in force until the release code 1000
        // or the confirm key clears it.
        case -3: // 左方向
        case 52: // 数字4
            moveDelta = -10;  // 向左移动10像素
            break;

        case -4: // 右方向
        case 54: // 数字6
            moveDelta = 10;   // 向右移动10像素
            break;

        case -2: // 向下方向
        case 56: // 数字8
            break;

        case -1: // 向上方向
        case 50: // 数字2
            break;

        case 1000: // 按键释放事件
            moveDelta = 0;  // 停止移动
            state = 0;
            break;

        case 1001:
            state = 4;
            break;

        case -5: // 确认键
        case 53: // 数字5
            moveDelta = 0;
            state = 3;
            break;
        }
    }

    /**
     * 每帧调用 - 更新单位逻辑
     * 当前为空实现
     */
    public void onUpdate()
    {
    }

    /**
     * 移动处理 - 根据moveDelta逐像素移动单位
     */
    public final void applyMove()
    {
        // 根据移动增量的绝对值逐像素移动
        int step = Math.abs(moveDelta);
        // Moves one pixel per pass, so x ends changed by exactly moveDelta; moveDelta itself is
        // kept, so every call moves again.
        while(step != 0)
        {
            // 如果moveDelta < 0，向左移动（x--）
            if(moveDelta < 0 && step > 0)
                x--;
            // 如果moveDelta > 0，向右移动（x++）
            else
                if(moveDelta > 0 && step > 0)
                    x++;

            if(step > 0) // 移动一步后减少步数
                step--;
        }
    }

    /**
     * 检查当前动画是否播放到最后一帧
     * @return true表示已播放到最后一帧，false表示还未播放完
     */
    public final boolean isLastFrame()
    {
        // 判断当前帧是否为最后一帧
        if(sprite.getFrame() == (sprite.getFrameCount() - 1))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * 绘制单位及其相关效果
     * 包括精灵、生命条、HP数值、伤害飘字等
     * 
     * 绘制顺序：
     * 1. 单位精灵
     * 2. 生命条（绿色）
     * 3. 分隔符和HP数值
     * 4. 伤害飘字效果
     * 
     * @param g 绘图上下文
     * @param cameraX 摄像机的X偏移，用于相对坐标转换
     * @param cameraY 摄像机的Y偏移，用于相对坐标转换
     */
    public final void draw(Graphics g, int cameraX, int cameraY)
    {
        // 绘制单位精灵
        sprite.setX(x - cameraX);
        // The sprite is drawn 10 px below y.
        sprite.setY((y + 10) - cameraY);
        sprite.paint(g);
        // The frame advances once per draw, so the animation speed follows the draw rate.
        sprite.nextFrame();

        // 绘制生命值条
        g.setColor(156, 255, 0);  // 使用绿色
        // 计算当前生命值百分比并绘制相应长度的条
        g.fillRect(sprite.getX() - 24, sprite.getY() - barHeight - 5, (stats.hp[index] * 50) / stats.maxHp[index], 4);
        
        // 如果生命值满，添加血条末端的装饰条
        if(stats.hp[index] == stats.maxHp[index])
        {
            // The bar is 50 px at full HP; for example, hp 30 of maxHp 120 gives 30 * 50 / 120 =
            // 12 px, and maxHp must be nonzero. Only at full HP do three 1 px columns of height 3,
            // 2 and 1 taper its right end.
            g.fillRect((sprite.getX() - 24) + 50, sprite.getY() - barHeight - 4, 1, 3);
            g.fillRect((sprite.getX() - 24) + 51, sprite.getY() - barHeight - 3, 1, 2);
            g.fillRect((sprite.getX() - 24) + 52, sprite.getY() - barHeight - 2, 1, 1);
        }

        // 绘制HP数值：当前HP（左）/ 最大HP（右）
        GameScreen.drawNumberLeft(g, sprite.getX() + 1, sprite.getY() - barHeight - 19, stats.maxHp[index]);
        // The two values and the slash share one top 14 px above the bar: maxHp starts at sprite x
        // + 1, hp is placed at x - 8 and the slash at x - 7.
        GameScreen.drawNumberRight(g, sprite.getX() - 8, sprite.getY() - barHeight - 19, stats.hp[index]);
        GameScreen.drawSlash(g, sprite.getX() - 7, sprite.getY() - barHeight - 19);

        // 处理和绘制伤害飘字效果
        Graphics graphics = g;
        Unit unit = this;
        // ActionBehavior allocates the four arrays before it sets flashing.
        if(unit.flashing)  // 如果正在显示飘字效果
        {
            // 遍历所有飘字槽位
            for(int j = 0; j < unit.flashFrames.length; j++)
            {
                // 只处理正在动画中的飘字（flashFrames > 0）
                if(unit.flashFrames[j] > 0)
                {
                    // 绘制伤害数值
                    if(unit.flashValue[j] > 0)
                        GameScreen.drawNumberLeft(graphics, unit.flashX[j], unit.flashY[j] - 20, unit.flashValue[j]);

                    // 前两帧快速上升，之后缓慢上升，第20帧结束
                    if(unit.flashFrames[j] < 3)
                    {
                        // A slot is drawn at flashY - 20 on each of its 20 frames. Frames 1 and 2
                        // rise 10 px each, frames 3 to 19 rise 1 px each, and frame 20 is drawn
                        // once more before the slot is cleared, 37 px of rise in all. Starting 30
                        // px above y, a number first appears at y - 50.
                        unit.flashY[j] = unit.flashY[j] - 10;  // 快速上升10像素
                        unit.flashFrames[j]++;
                    } else
                    if(unit.flashFrames[j] < 20)
                    {
                        unit.flashY[j]--;  // 缓慢上升1像素
                        unit.flashFrames[j]++;
                    } else
                    {
                        unit.flashFrames[j] = 0;  // 重置飘字槽位
                    }
                }
            }
            
            // 检查是否还有正在动画中的飘字
            int j = 0;
            // flashing is cleared only when every slot is 0, so the loops are skipped until the
            // next hit.
            for(int k = 0; k < unit.flashFrames.length; k++)
                if(unit.flashFrames[k] > 0)
                    j = 1;

            // 如果没有飘字在动画，关闭飘字效果
            if(j == 0)
                unit.flashing = false;
        }
    }
}
