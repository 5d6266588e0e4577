package unnamed;

import java.util.Vector;

/*
 * NPC数据类
 * 存储NPC对象的属性和相关物品列表
 */
public final class Npc extends Entity
{
    /** NPC类型 */
    public int kind;
    /** 文本列表（^分隔） */
    public Vector scripts;
    /** 类型2的物品列表 */
    public Vector partners;
    /** 类型3的物品列表 */
    public Vector sellItems;
    /** 类型4的物品列表 */
    public Vector questItems;
    /** 类型5的物品列表 */
    public Vector rewardItems;
    /** 类型6的物品列表 */
    public Vector dropItems;
    /** 类型7的物品列表 */
    public Vector shopGoods;
    public Vector learnItems;
    /** 基础属性 */
    public int attack, headHeight, speed, magic;
    public int hitRate, stepSize;
    /**
     * homeCol and homeRow start from spawnCol and spawnRow, and hitRate comes from the fourth
     * field of a spawn entry in MapLoader.parseSpawns.
     */
    public int respawnTimer, homeCol, homeRow;
    /** 编号、图象编号、出生点（spawnCol列、spawnRow行）与对话头像 */
    public int npcId, spriteIndex, spawnCol, spawnRow, portraitId;
    /** 所在格（row行、col列）、走动中的像素偏移，collected为1时暂时消失 */
    public int row, col, offsetX, offsetY, collected;

    /**
     * 构造函数 - 创建NPC对象
     */
    public Npc()
    {
    }

}
