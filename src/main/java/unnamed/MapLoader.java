/*
 * Parses a level's text data into LevelData and its binary tile layers into LevelData2. loadLevel
 * first builds the shared item table in Game.instance.gameScreen, once only. It then reads the
 * level file's brace sections in order: NPCs, then exits into events, then one or more map
 * sections, each a header plus placed NPCs. The order matters because NPC item lists look up the
 * item table and map sections look up the NPCs just parsed. loadMap builds its path from the level
 * kept by the last loadLevel, so loadLevel must run first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/*
 * 地图加载器
 * 负责从资源文件中读取和解析地图数据,包括NPC、物品、地图瓦片等信息
 */
public final class MapLoader
{
    /** 单例模式 - 全局地图加载器实例 */
    public static final MapLoader instance = new MapLoader();

    /** 当前加载的关卡 */
    private LevelData level;
    /** 已加载精灵的NPC编号及其图象编号（加一），用于复用精灵 */
    private int tileIds[];
    /**
     * Paired with tileIds slot by slot. It holds spriteIndex + 1, so 0 marks an unused slot and
     * ends the search in parseNpcs.
     */
    private int spawnTypes[];
    /**
     * Number of filled slots in tileIds and spawnTypes; all three are reset at the start of each
     * parseNpcs call.
     */
    private int spawnCount;

    /**
     * 私有构造函数 - 防止外部实例化
     */
    private MapLoader()
    {
    }

    /**
     * 加载关卡数据
     * 包括NPC、物品、关卡地图数据的读取和解析
     * 
     * @param levelData 要加载的关卡数据对象
     */
    public final void loadLevel(LevelData levelData)
    {
        // The level is kept so that loadMap can build its file path later.
        level = levelData;

        // 首次加载时读取全局物品表
        if(Game.instance.gameScreen.itemTable == null)
        {
            // The item table is read only while gameScreen.itemTable is null, so it is built once
            // and reused for every later level.
            String mapFile = "/map/all.map";
            String content = ResourceUtil.loadText(mapFile);
            content = ResourceUtil.stripComments(content);

            // 取出花括号内的数据
            int start = content.indexOf("{");
            // Only the text between the first { and the next } is parsed; anything after that in
            // the file is ignored.
            int end = content.indexOf("}", start);
            String dataSection = content.substring(start + 1, end);

            // 使用#分隔物品记录
            Tokenizer tokenizer = new Tokenizer(dataSection, "#");
            Hashtable table = new Hashtable();

            // 解析每条物品记录
            while(tokenizer.hasMoreTokens())
            {
                String record = tokenizer.nextToken();
                // A blank record ends the loop, so no record after it is read.
                if(record.trim().length() == 0)
                    break;

                ItemDef item = new ItemDef();

                // 使用|分隔字段
                Tokenizer fields = new Tokenizer(record, "|");

                // 解析物品数据
                item.id = Integer.parseInt(fields.nextToken().trim());
                // value and level are parsed only to keep the field order; they are not stored.
                // The 12 fields, in order, are id, kind, value, name, type, description,
                // price, weight, power, durability, level and value.
                item.kind = Integer.parseInt(fields.nextToken().trim());
                int itemValue = Integer.parseInt(fields.nextToken().trim());
                item.name = fields.nextToken().trim();
                item.type = Integer.parseInt(fields.nextToken().trim());
                item.description = fields.nextToken().trim();
                item.price = Integer.parseInt(fields.nextToken().trim());
                item.hpPercent = Integer.parseInt(fields.nextToken().trim());
                item.mpPercent = Integer.parseInt(fields.nextToken().trim());
                item.durability = Integer.parseInt(fields.nextToken().trim());
                int itemLevel = Integer.parseInt(fields.nextToken().trim());
                item.value = Integer.parseInt(fields.nextToken().trim());

                // Keys are item ids, so a repeated id replaces the earlier item.
                table.put(new Integer(item.id), item);
            }

            // The table is published only after every record has parsed; an exception leaves
            // itemTable null, so the next loadLevel reads the file again.
            Game.instance.gameScreen.itemTable = table;
        }

        // ================ 加载关卡具体数据 ================
        String levelMapFile = "/map/level" + level.level + "/fh.map";
        // For example, level 3 reads /map/level3/fh.map.
        String levelContent = ResourceUtil.loadText(levelMapFile);
        levelContent = ResourceUtil.stripComments(levelContent);

        // 读取第一段: NPC数据
        int sectionStart = levelContent.indexOf("{");
        int sectionEnd = levelContent.indexOf("}", sectionStart);
        String npcData = levelContent.substring(sectionStart + 1, sectionEnd);
        // NPCs must be parsed before the map sections, because parseSpawns looks them up by id in
        // levelData.npcs.
        parseNpcs(npcData, level);

        // 读取第二段: 物品数据
        sectionStart = levelContent.indexOf("{", sectionEnd + 1);
        // Each search starts after the previous closing brace, so sections are taken strictly in
        // file order. The second section goes to levelData.events.
        sectionEnd = levelContent.indexOf("}", sectionStart + 1);
        String itemData = levelContent.substring(sectionStart + 1, sectionEnd);
        parseItems(itemData, level);

        // 读取第三段及后续: 生成点数据（可能有多个）
        sectionStart = levelContent.indexOf("{", sectionEnd + 1);
        // indexOf returns -1 once no { remains, which ends the loop; each further section adds one
        // map to levelData.maps.
        while(sectionStart >= 0)
        {
            sectionEnd = levelContent.indexOf("}", sectionStart + 1);
            String spawnData = levelContent.substring(sectionStart + 1, sectionEnd);
            parseSpawns(spawnData, level);

            sectionStart = levelContent.indexOf("{", sectionEnd + 1);
        }
    }

    /**
     * 解析NPC数据
     * 
     * @param npcData NPC数据字符串
     * @param levelData 关卡数据对象
     */
    private void parseNpcs(String npcData, LevelData levelData)
    {
        Tokenizer tokenizer = new Tokenizer(npcData, "#");
        Hashtable table = new Hashtable();
        // The reuse cache holds at most 60 distinct sprite indexes. It is rebuilt on every call,
        // so sprites are shared only within one level's NPC section.
        tileIds = new int[60];
        spawnTypes = new int[60];
        spawnCount = 0;

        // 解析每条NPC记录
        while(tokenizer.hasMoreTokens())
        {
            String record = tokenizer.nextToken();
            if(record.trim().length() == 0)
                break;

            Npc npc = new Npc();
            Tokenizer fields = new Tokenizer(record, "|");

            // 解析NPC数据字段
            npc.npcId = Integer.parseInt(fields.nextToken().trim());
            npc.spriteIndex = Integer.parseInt(fields.nextToken().trim());
            // The third field names the .sprite file and spriteIndex names the .png, so the two
            // can differ unless they are remapped below.
            int imageIndex = Integer.parseInt(fields.nextToken().trim());

            // 特殊处理：某些NPC编号映射到特定图象
            if(npc.spriteIndex == 7 || npc.spriteIndex == 12 || npc.spriteIndex == 14 || npc.spriteIndex == 20)
            {
                // Sprite indexes 7, 12, 14 and 20 use image 13 for both files, and 11, 15, 16 and
                // 19 use image 5. The cache below matches on the remapped index.
                npc.spriteIndex = 13;
                imageIndex = 13;
            } else if(npc.spriteIndex == 11 || npc.spriteIndex == 15 || npc.spriteIndex == 16 || npc.spriteIndex == 19)
            {
                npc.spriteIndex = 5;
                imageIndex = 5;
            }

            npc.name = fields.nextToken().trim();
            npc.kind = Integer.parseInt(fields.nextToken().trim());
            npc.speed = Integer.parseInt(fields.nextToken().trim());

            // 检查是否需要复用已加载的精灵图
            Npc cachedNpc = null;
            int checkCount = 0;
            // The scan stops at the first empty slot, because slots are filled from 0 in order.
            while(checkCount < tileIds.length && spawnTypes[checkCount] != 0)
            {
                // Matching uses spriteIndex alone. Example: NPC 12 with spriteIndex 4 fills
                // tileIds[0] = 12 and spawnTypes[0] = 5. A later NPC with spriteIndex 4 finds slot
                // 0, looks up NPC 12 and copies its sprite, even if its own image field differed.
                if(spawnTypes[checkCount] == npc.spriteIndex + 1)
                {
                    // The key is rebuilt through a string, which gives an Integer equal to the new
                    // Integer(npcId) used when that NPC was stored.
                    cachedNpc = (Npc)table.get(Integer.valueOf(tileIds[checkCount] + ""));
                    break;
                }
                checkCount++;
            }

            // 创建或复用动画精灵
            if(cachedNpc == null)
            {
                // A new sprite index takes the next slot; a 61st distinct index would run past the
                // 60-slot arrays.
                tileIds[spawnCount] = npc.npcId;
                spawnTypes[spawnCount++] = npc.spriteIndex + 1;
                npc.sprite = new AnimSprite("/npc/" + imageIndex + ".sprite", "/npc/" + npc.spriteIndex + ".png");
            } else
            {
                // The sprite is built from the cached NPC's sprite instead of loading the two
                // resource files again.
                npc.sprite = new AnimSprite(cachedNpc.sprite);
            }

            // 解析基础属性
            npc.magic = Integer.parseInt(fields.nextToken().trim());
            npc.attack = Integer.parseInt(fields.nextToken().trim());
            npc.headHeight = Integer.parseInt(fields.nextToken().trim());

            // 根据NPC种类解析不同的数据
            if(npc.kind == 1)
            {
                // Kinds 1, 2 and 7 read a ^-separated script list next; a null token leaves
                // scripts unset. Kinds outside 1 to 7 read no further fields.
                String scriptStr = fields.nextToken();
                if(scriptStr != null)
                {
                    scriptStr = scriptStr.trim();
                    Tokenizer scriptTokenizer = new Tokenizer(scriptStr, "^");
                    Vector scripts = new Vector();
                    while(scriptTokenizer.hasMoreTokens())
                    {
                        scripts.addElement(scriptTokenizer.nextToken().trim());
                    }
                    npc.scripts = scripts;
                }
            } else if(npc.kind == 2)
            {
                String scriptStr = fields.nextToken();
                if(scriptStr != null)
                {
                    scriptStr = scriptStr.trim();
                    Tokenizer scriptTokenizer = new Tokenizer(scriptStr, "^");
                    Vector scripts = new Vector();
                    while(scriptTokenizer.hasMoreTokens())
                    {
                        scripts.addElement(scriptTokenizer.nextToken().trim());
                    }
                    npc.scripts = scripts;
                }
                npc.partners = new Vector();
                String itemListStr = fields.nextToken().trim();
                // The first and last characters of the list field are dropped, leaving item ids
                // separated by ^. The ids are parsed without trimming, so a space inside the list
                // makes Integer.valueOf throw.
                itemListStr = itemListStr.substring(1, itemListStr.length() - 1);
                Tokenizer itemTokenizer = new Tokenizer(itemListStr, "^");
                Hashtable itemTable = Game.instance.gameScreen.itemTable;
                while(itemTokenizer.hasMoreElements())
                {
                    // An id missing from itemTable gives null from Hashtable.get, and that null is
                    // still added to the list.
                    ItemDef item = (ItemDef)itemTable.get(Integer.valueOf(itemTokenizer.nextToken()));
                    npc.partners.addElement(item);
                }
            } else if(npc.kind == 3)
            {
                // Kinds 3 to 6 carry only an item list, stored in sellItems, questItems,
                // rewardItems and dropItems respectively.
                npc.sellItems = new Vector();
                String itemListStr = fields.nextToken().trim();
                itemListStr = itemListStr.substring(1, itemListStr.length() - 1);
                Tokenizer itemTokenizer = new Tokenizer(itemListStr, "^");
                Hashtable itemTable = Game.instance.gameScreen.itemTable;
                while(itemTokenizer.hasMoreElements())
                {
                    ItemDef item = (ItemDef)itemTable.get(Integer.valueOf(itemTokenizer.nextToken()));
                    npc.sellItems.addElement(item);
                }
            } else if(npc.kind == 4)
            {
                npc.questItems = new Vector();
                String itemListStr = fields.nextToken().trim();
                itemListStr = itemListStr.substring(1, itemListStr.length() - 1);
                Tokenizer itemTokenizer = new Tokenizer(itemListStr, "^");
                Hashtable itemTable = Game.instance.gameScreen.itemTable;
                while(itemTokenizer.hasMoreElements())
                {
                    ItemDef item = (ItemDef)itemTable.get(Integer.valueOf(itemTokenizer.nextToken()));
                    npc.questItems.addElement(item);
                }
            } else if(npc.kind == 5)
            {
                npc.rewardItems = new Vector();
                String itemListStr = fields.nextToken().trim();
                itemListStr = itemListStr.substring(1, itemListStr.length() - 1);
                Tokenizer itemTokenizer = new Tokenizer(itemListStr, "^");
                Hashtable itemTable = Game.instance.gameScreen.itemTable;
                while(itemTokenizer.hasMoreElements())
                {
                    ItemDef item = (ItemDef)itemTable.get(Integer.valueOf(itemTokenizer.nextToken()));
                    npc.rewardItems.addElement(item);
                }
            } else if(npc.kind == 6)
            {
                npc.dropItems = new Vector();
                String itemListStr = fields.nextToken().trim();
                itemListStr = itemListStr.substring(1, itemListStr.length() - 1);
                Tokenizer itemTokenizer = new Tokenizer(itemListStr, "^");
                Hashtable itemTable = Game.instance.gameScreen.itemTable;
                while(itemTokenizer.hasMoreElements())
                {
                    ItemDef item = (ItemDef)itemTable.get(Integer.valueOf(itemTokenizer.nextToken()));
                    npc.dropItems.addElement(item);
                }
            } else if(npc.kind == 7)
            {
                String scriptStr = fields.nextToken();
                if(scriptStr != null)
                {
                    scriptStr = scriptStr.trim();
                    Tokenizer scriptTokenizer = new Tokenizer(scriptStr, "^");
                    Vector scripts = new Vector();
                    while(scriptTokenizer.hasMoreTokens())
                    {
                        scripts.addElement(scriptTokenizer.nextToken().trim());
                    }
                    npc.scripts = scripts;
                }
                // Kind 7 reads its scripts and then its id list, the same way kind 2 does, but
                // stores the items in shopGoods.
                npc.shopGoods = new Vector();
                String skillListStr = fields.nextToken().trim();
                skillListStr = skillListStr.substring(1, skillListStr.length() - 1);
                Tokenizer skillTokenizer = new Tokenizer(skillListStr, "^");
                Hashtable itemTable = Game.instance.gameScreen.itemTable;
                while(skillTokenizer.hasMoreElements())
                {
                    ItemDef item = (ItemDef)itemTable.get(Integer.valueOf(skillTokenizer.nextToken()));
                    npc.shopGoods.addElement(item);
                }
            }

            // Keyed by npcId, so a repeated id replaces the earlier NPC.
            table.put(new Integer(npc.npcId), npc);
        }

        // A new table is assigned on every call, replacing the previous level's NPCs.
        levelData.npcs = table;
    }

    /**
     * 解析物品/怪物数据
     * 
     * @param itemData 物品数据字符串
     * @param levelData 关卡数据对象
     */
    private static void parseItems(String itemData, LevelData levelData)
    {
        // Records are separated by | and each one is bracketed. The 10 comma-separated fields of an
        // exit are id, label, mapId, col, row, frame, targetLevel, targetStage, targetX (the row)
        // and targetY (the column).
        Tokenizer tokenizer = new Tokenizer(itemData, "|");
        Hashtable table = new Hashtable();

        // 解析每条怪物记录
        while(tokenizer.hasMoreTokens())
        {
            // Each record is trimmed and then loses its first and last characters. There is no
            // blank check, so every |-separated token must be a full bracketed record; an empty
            // one makes substring throw.
            String record = tokenizer.nextToken().trim();
            record = record.substring(1, record.length() - 1);  // 去掉括号

            Tokenizer fields = new Tokenizer(record, ",");
            MonsterDef monster = new MonsterDef();

            monster.monsterId = Integer.parseInt(fields.nextToken().trim());
            monster.label = fields.nextToken().trim();
            monster.mapId = Integer.parseInt(fields.nextToken().trim());
            monster.col = Integer.parseInt(fields.nextToken().trim());
            monster.row = Integer.parseInt(fields.nextToken().trim());
            monster.frame = Integer.parseInt(fields.nextToken().trim());
            monster.targetLevel = Integer.parseInt(fields.nextToken().trim());
            monster.targetStage = Integer.parseInt(fields.nextToken().trim());
            monster.targetX = Integer.parseInt(fields.nextToken().trim());
            monster.targetY = Integer.parseInt(fields.nextToken().trim());

            // Keyed by the first field, so a repeated id replaces the earlier entry; a new table
            // replaces levelData.events on each call.
            table.put(new Integer(monster.monsterId), monster);
        }

        levelData.events = table;
    }

    /**
     * 解析生成点数据
     * 
     * @param spawnData 生成点数据字符串
     * @param levelData 关卡数据对象
     */
    private static void parseSpawns(String spawnData, LevelData levelData)
    {
        Tokenizer tokenizer = new Tokenizer(spawnData, "#");
        // The table is created only when levelData.maps is null, so each map section of the level
        // adds to the same table.
        Hashtable table = levelData.maps;
        if(levelData.maps == null)
        {
            table = new Hashtable();
        }

        // 解析生成点基本信息
        String header = tokenizer.nextToken();
        // The section is split on #: the first token is the map header and the second is the list
        // of placed NPCs.
        Tokenizer headerFields = new Tokenizer(header, "|");

        LevelData2 spawnData2 = new LevelData2();
        String indexStr = headerFields.nextToken().trim();
        spawnData2.cols = Integer.parseInt(indexStr);

        // The header fields, in order, are key (cols), tilesWide, id, rows, tileX, tileY and
        // tilesHigh: the map's size in tiles is the second and the last field.
        spawnData2.tilesWide = Integer.parseInt(headerFields.nextToken().trim());
        // Unlike the first two fields, these header fields are parsed without trimming, so they
        // must carry no surrounding spaces.
        spawnData2.id = Integer.parseInt(headerFields.nextToken());
        spawnData2.rows = Integer.parseInt(headerFields.nextToken());
        spawnData2.tileX = Integer.parseInt(headerFields.nextToken());
        spawnData2.tileY = Integer.parseInt(headerFields.nextToken());

        String capacityStr = headerFields.nextToken();
        spawnData2.tilesHigh = Integer.parseInt(capacityStr.trim());
        spawnData2.entities = new Vector();

        // 解析实体数据
        String entityListStr = tokenizer.nextToken().trim();
        Tokenizer entityTokenizer = new Tokenizer(entityListStr, "|");

        try
        {
            while(entityTokenizer.hasMoreTokens())
            {
                String entity = entityTokenizer.nextToken();
                // Each entity is "(npcId,spawnCol,spawnRow,hitRate)", for example "(5,10,20,80)".
                entity = entity.substring(1, entity.length() - 1);  // 去掉括号

                // 实体数据以逗号分隔的四个字段
                int pos1 = entity.indexOf(",");
                // With the example entry stripped to "5,10,20,80", pos1 is 1, pos2 is 4 and pos3
                // is 7. That gives id "5", column "10", row "20" and hitRate "80".
                int pos2 = entity.indexOf(",", pos1 + 1);
                int pos3 = entity.indexOf(",", pos2 + 1);

                // Each entry overwrites the spawn, home and hitRate fields of the NPC fetched by
                // id, then passes it to ResourceUtil.copyNpc; what that returns is added to
                // entities.
                Npc npc = (Npc)levelData.npcs.get(Integer.valueOf(entity.substring(0, pos1)));
                npc.spawnCol = Integer.parseInt(entity.substring(pos1 + 1, pos2));
                npc.spawnRow = Integer.parseInt(entity.substring(pos2 + 1, pos3));
                npc.homeCol = npc.spawnCol;
                npc.homeRow = npc.spawnRow;
                npc.hitRate = Integer.parseInt(entity.substring(pos3 + 1));
                spawnData2.entities.addElement(ResourceUtil.copyNpc(npc));
            }
        } catch(Exception e)
        {
            // Any failure, such as an unknown NPC id giving null, prints the trace and stops the
            // remaining entries. The map is still stored below with the entities read so far.
            e.printStackTrace();
        }

        // Keyed by the first header field, so a later section with the same key replaces the
        // earlier map.
        table.put(new Integer(spawnData2.cols), spawnData2);
        levelData.maps = table;
    }

    /**
     * 加载地图图层数据
     * 包括地面图层、碰撞图层和事件图层
     * 
     * @param spawnData 生成点数据对象
     * @param layerIndex 图层索引
     */
    public final void loadMap(LevelData2 spawnData, int layerIndex)
    {
        DataInputStream in = null;
        try
        {
            // 加载图层数据文件
            String layerFile = "/map/level" + level.level + "/dutu" + layerIndex + ".map";
            // For example, level 3 with layerIndex 2 reads /map/level3/dutu2.map.
            InputStream is = getClass().getResourceAsStream(layerFile);
            in = new DataInputStream(is);

            // 读取地图尺寸
            in.read();
            // The header is five bytes: the second is the width and the third the height, and the
            // other three are discarded. read() returns one unsigned byte, so each size is 0 to
            // 255.
            int mapWidth = in.read();       // 宽度（列数）
            int mapHeight = in.read();      // 高度（行数）
            in.read();
            in.read();

            // 初始化各图层数组
            spawnData.tileLayer = new int[mapHeight][mapWidth];
            // All three layers are indexed [row][column] and replaced on each call.
            spawnData.collisionLayer = new int[mapHeight][mapWidth];
            spawnData.eventLayer = new int[mapHeight][mapWidth];

            // 读取地面图层数据（Tile Layer）
            for(int y = 0; y < mapHeight; y++)
                for(int x = 0; x < mapWidth; x++)
                {
                    // Bytes are stored row by row. A byte of 255 becomes -1 in the tile and
                    // collision layers, while the event layer keeps its raw value.
                    spawnData.tileLayer[y][x] = in.read();
                    if(spawnData.tileLayer[y][x] == 255)
                        spawnData.tileLayer[y][x] = -1;
                }

            // 读取碰撞图层数据（Collision Layer）
            for(int y = 0; y < mapHeight; y++)
                for(int x = 0; x < mapWidth; x++)
                {
                    spawnData.collisionLayer[y][x] = in.read();
                    if(spawnData.collisionLayer[y][x] == 255)
                        spawnData.collisionLayer[y][x] = -1;
                }

            // 跳过不需要的数据
            in.skip(mapHeight * mapWidth);

            // 读取事件图层数据（Event Layer）
            for(int y = 0; y < mapHeight; y++)
                for(int x = 0; x < mapWidth; x++)
                {
                    // A third width × height block lies between the collision and event layers and
                    // is skipped. For a 20 × 15 map the file holds 5 header bytes and four
                    // 300-byte blocks, 1205 bytes in all, with the events starting at offset 905.
                    spawnData.eventLayer[y][x] = in.read();
                }

            in.close();
        } catch(Exception e)
        {
            // On failure, any layers already allocated stay in spawnData partly filled, and the
            // caller gets no signal apart from the printed trace.
            e.printStackTrace();
            try
            {
                in.close();
            } catch(Exception ignored) { }
        }
    }

}
