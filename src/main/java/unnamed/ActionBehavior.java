/*
 * Runs one battle unit per frame according to its state. States 0 and 5 play action 0, and state 1
 * shifts x by dx. State 3 plays action 1 and, on frame 4, hits the chosen party member. Hit state,
 * HP loss, death state and a floating damage number are all written into the target Unit, whose
 * draw method later animates the number.
 */
package unnamed;

/**
 * 行动行为类 - 继承自Mover
 * 根据当前模式更新动画、移动以及对目标造成伤害
 * 
 * 继承自: Mover (移动行为基类)
 */
public final class ActionBehavior extends Mover
{
    /**
     * 每帧更新 - 根据当前模式处理行为
     * 使用switch语句区分不同的行为模式
     */
    public final void update()
    {
        switch(state)
        {
        case 0:
            sprite.setAction(0);
            break;

        case 1:
            sprite.setAction(0);
            // 逐像素移动，直到完成所有delta
            int step = Math.abs(dx);
            // Moves one pixel per pass, so x ends changed by exactly dx; for example, a dx of -10
            // moves x ten pixels left.
            while(step != 0)
            {
                // 判断移动方向逐像素移动
                if(dx < 0 && step > 0)
                    x--;  // 向左移动
                else
                if(dx > 0 && step > 0)
                    x++;  // 向右移动
                if(step > 0)
                    step--;
            }
            break;

        case 2:
            break;

        case 3: // 攻击状态
            sprite.setAction(1);  // 播放攻击动画
            
            // 攻击动画第4帧时对目标造成伤害
            boolean canAttack = sprite.getAction() == 1 && sprite.getFrame() == 4;
            // The check runs on every update in state 3, and damage is applied on each update
            // during which frame 4 of action 1 is current.
            if(canAttack)
            {
                // The target is always the party member that battleScreen.chosenIndex selects.
                Unit target = Game.instance.battleScreen.party[Game.instance.battleScreen.chosenIndex];

                // 计算攻击伤害：基础伤害加上随机浮动部分
                int baseDmg = attack;
                // The +2 is added after the multiplication and before the integer division. With
                // attack 100 and a spread of 3, this gives 100 + 302/100 = 103.
                baseDmg += (attack * Game.instance.battleScreen.nextRandom(5) + 2) / 100;

                int actualDamage = baseDmg;
                Unit target2 = target;

                // 设置目标受伤状态
                if(target2.state != 9)
                    target2.state = 5;

                // 计算实际伤害：减去目标防御，至少为1
                int damage = baseDmg - target2.stats.defense[target2.index];
                // Defense at or above the rolled damage still costs 1 HP; for example, 103 against
                // defense 110 gives -7, which is raised to 1.
                if(damage < 1)
                    damage = 1;

                // 应用伤害并更新显示
                target2.stats.hp[target2.index] -= damage;
                actualDamage = damage;
                target2.flashing = true;

                // 初始化伤害飘字特效
                if(target2.flashFrames == null)
                {
                    target2.flashFrames = new int[10];
                    target2.flashX = new int[10];
                    target2.flashY = new int[10];
                    target2.flashValue = new int[10];
                }

                // 添加伤害数字特效
                target2.flashFrames[target2.flashIndex] = 1;
                target2.flashX[target2.flashIndex] = target2.x;
                target2.flashY[target2.flashIndex] = target2.y - 30;
                // The ten slots form a ring: after slot 9 the index wraps to 0, so an eleventh hit
                // reuses the oldest slot even if it is still animating.
                target2.flashValue[target2.flashIndex] = actualDamage;

                // 循环使用飘字循环缓冲区
                if(target2.flashIndex < 9)
                    target2.flashIndex++;
                else
                    target2.flashIndex = 0;

                // 目标生命值归零则死亡
                if(target2.stats.hp[target2.index] <= 0)
                    target2.state = 7;
            }
            break;

        case 4:
            break;

        case 5:
            sprite.setAction(0);

            // 当前动画播放完毕后回到模式0
            if(isLast())
                state = 0;
            break;

        case 6:
            break;
        }
    }
}
