/*
 * Drives the overlays and scripted story of a 240x320 game screen: timed message popups, a paged
 * dialog box whose text is typed out row by row, a three-tab pause panel, two shop lists, a
 * square-wipe transition, a save-slot screen backed by a record store, and a low-health border
 * blink. Most methods read or change the shared player object. Any method can raise a popup just
 * by setting messageShowing and messageIndex, which drawMessagePopup then animates. Dialog text
 * flows from queueDialog through popDialog into currentDialog, which drawDialogBox paints and
 * handleDialogKey pages. Shop and item drawing must run before the matching cursor and settle
 * methods, because drawing is where row counts, item ids and prices get filled in.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps UI state across frames, so many draw methods here both paint and advance their own
 * animation counters; calling such a method twice in one frame advances it twice.
 */
public final class GameScreen
{
    boolean active;
    /**
     * Indexed by the location values stored in saveSlotLocation, so a saved location must be 0 to
     * 2 for drawSaveScreen to draw it.
     */
    private String[] locationNames =
    {
        "末日火山", "大森林", "临安城"
    };
    public int mapWidth;
    public int mapHeight;
    /**
     * Party and inventory state, created by resetState and read by nearly every method here, so it
     * must be non-null before any panel, shop, save or story method runs.
     */
    public GameMap player;
    /**
     * Labels drawn by drawSoftKeys. Its arguments index this array, so valid values are 0 to 11,
     * and any negative value leaves that corner empty.
     */
    private String[] buttonLabels =
    {
        "\u786e\u8ba4", "\u8fd4\u56de", "\u5173\u95ed", "\u8df3\u8fc7",
        "\u652f\u7ebf", "\u5267\u60c5", "\u8fdb\u5165", "\u9009\u62e9",
        "\u4f7f\u7528", "\u9886\u53d6", "\u88c5\u5907", "\u5378\u4e0b"
    };
    /**
     * Popup texts selected by messageIndex; drawMessagePopup breaks them into lines at "~" as well
     * as by width. Entry 27 is rewritten by updateStory before each reward popup, so it holds
     * whichever reward was shown last.
     */
    private String[] messages =
    {
        "魔力不足，无法释放必杀技！",
        "金钱不足，无法购买！",
        "购买成功！",
        "非战斗无法使用！",
        "任务物品无法使用！",
        "无装备！",
        "此人该装备不可用！",
        "此人已经为队长，必须自行控制！",
        "不能设置已死亡角色的AI！",
        "封技状态，无法使用！",
        "冰冻状态，无法使用！",
        "保存成功！",
        "经验不足！",
        "技能名称",
        "已领悟！",
        "使用成功！",
        "无支线任务！",
        "卖出成功！",
        "已装备！",
        "已卸下！",
        "您没有选择任何物品！",
        "状态非常好，无需使用！",
        "无任何物品！",
        "角色已死亡！",
        "无任何角色死亡！",
        "领取成功！",
        "不能领取多个任务！",
        "",
        "剧情过程无法打开！",
        "装备成功！",
        "卸下成功！",
        "看起来是个装置？但好象按下去没什么作用。",
        "未领悟此能力！",
        "支线任务达成，请交付！",
        "任务物品无法丢弃！",
        "无法设置！",
        "新任务已更新！",
        "父亲的腿老毛病又犯了，或许草药就在附近。先找找看吧！",
        "也许父亲有办法救他，我得赶紧回到村庄去！",
        "剧情战斗，无法逃跑！",
        "请去大森林进行修炼，当等级达到10级时，再回来找父亲。",
        "快点去哈亚拉村。",
        "这个方向貌似不对。",
        "按“6”键向右走",
        "按“2”键向上走",
        "按“4”键向左走",
        "按“8”键向下走",
        "无记录",
        "没有当前地图！"
    };
    /**
     * Wrapped lines of the popup being shown; null makes the next drawMessagePopup call rewrap and
     * measure instead of drawing.
     */
    private Vector textLines;
    public boolean messageShowing;
    public int messageIndex;
    /**
     * Index the cached lines belong to. A mismatch with messageIndex discards the cache, and the
     * -1 set on closing makes the next popup rewrap whatever its index.
     */
    private int lastMessageIndex;
    /**
     * Panel height in pixels: lines times Config.lineHeight plus 6, for example 38 for two lines
     * at a line height of 16.
     */
    private int messageHeight;
    /**
     * Counts frames of the open popup; the popup starts closing once this reaches 50.
     */
    int messageTimer;
    /**
     * Half the popup panel's width, moved by 20 per frame between 0 and 120, so opening or closing
     * takes six frames.
     */
    private int messageSlide;
    String[] storyText =
    {
        "        天会八年八月,~宋军主帅张浚发布声势浩大攻金檄文,命吴玠收复长安,赵哲收复麟州,延安.~经过连番苦战,战果以宋军大破金兵获得初战告捷结束.~金朝问宋军反攻,急命完颜兀术率精骑两万由洛阳驰援陕西.~命完颜娄室率军数万由河东进至绥德军.阻遏宋军东进.~九月,宋军大军相隔八十余里,重兵囤积隔岸擂鼓,准备一决雌雄~宋金这次规模最大,兵力投入最多的战役史称.....~富平之战"
    };
    int scrollLimit = 270;
    int[][] grid;
    public boolean paused;
    Vector pendingEvents;
    /**
     * Current dialog wrapped at 230 pixels and at "^"; null forces drawDialogBox to rewrap
     * currentDialog.
     */
    private Vector dialogLines;
    private int dialogLineCount;
    /**
     * Number of lines already paged past. handleDialogKey adds 2 each time, so it is always even.
     */
    private int dialogScrollY;
    /**
     * Rows shown per page; the reveal logic relies on firstLineIndex staying a multiple of this
     * value.
     */
    private int linesPerPage = 2;
    /**
     * Index of the first line of the visible page, moved forward by linesPerPage per page.
     */
    private int firstLineIndex;
    /**
     * Width of the clip on the row being typed out. It grows 16 pixels per frame, and 240 means
     * the row is complete.
     */
    private int revealWidth;
    /**
     * Row within the page, 0 or 1, that is currently being revealed.
     */
    private int revealLine = 0;
    /**
     * Only the array's length is read: it sets how many frames the portrait phase of drawDialogBox
     * lasts, 19 with these entries.
     */
    private int[] blinkFrames =
    {
        0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1, 0, 0
    };
    private int blinkCounter = 0;
    /**
     * Anchor of the portrait drawn during the portrait phase; popDialog overwrites both
     * coordinates from the third and fourth fields of an entry.
     */
    private int portraitX = 50;
    private int portraitY = 50;
    /**
     * Height of the black dialog panel at the bottom of the screen, stepped by 10 per frame
     * between 0 and 50.
     */
    private int panelHeight;
    /**
     * Panel animation: 0 idle, 1 opening or open, 2 closing. popDialog picks 1 or 2 depending on
     * whether an entry was available.
     */
    private int panelState;
    /**
     * FIFO of raw dialog entries, created on the first queueDialog call.
     */
    private Vector pendingDialogs;
    String currentDialog;
    /**
     * A value above 0 shows the portrait phase and hides the text. -2 draws the text in yellow
     * without the green speaker name. -1 or 0 draws white text with the speaker name in green.
     */
    private int dialogStage;
    private int speakerIndex;
    /**
     * True from popDialog until handleDialogKey finds the queue empty; updateStory waits on it to
     * know that a conversation ended.
     */
    public boolean dialogActive;
    /**
     * Slide factor for the save screen, out of 18. At 18 the list's top sits at y 1 (160 * 18 / 18
     * - 159).
     */
    private int menuAnimFrame;
    /**
     * Titles for tabs 0 to 2, matching the cases in drawTabPanel.
     */
    private String[] tabNames =
    {
        "\u89d2\u8272\u72b6\u6001", "\u9053\u5177", "\u7cfb\u7edf"
    };
    private int panelY = 20;
    private int panelX = 10;
    /**
     * Last tab drawn by drawTabPanel. cursorUp, cursorDown and confirmSelection act on it, so the
     * panel must be drawn before keys are handled.
     */
    private int activeTab;
    /**
     * Rows of the shop list. They are ItemDef objects when shopMode is 1, and otherwise values
     * whose string form is an item id looked up in itemTable.
     */
    Vector shopItems = null;
    /**
     * Per-row counts for the other shop mode; the value at the cursor row becomes shopMaxCount
     * when the list is drawn.
     */
    Vector sellCounts = null;
    int shopMode;
    /**
     * Chosen quantity per row. settleShop treats any positive entry as part of the deal and
     * reallocates the array afterwards.
     */
    int[] shopQuantities;
    /**
     * Item id per row, written while the visible rows are drawn; settleShop reads it back to find
     * each item.
     */
    int[] shopItemKinds;
    int shopCursor;
    int shopScroll;
    int shopCount;
    private int shopVisibleRows = 2;
    int shopTotal;
    int shopSelectedPrice;
    int shopMaxCount;
    private int commandCursor;
    private String[] commandNames =
    {
        "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"
    };
    private int itemCursor;
    private int itemScroll;
    /**
     * Horizontal offset of the item description marquee, decremented once per drawItemList call.
     */
    private int nameScrollX;
    private int itemCount;
    private String itemNameText;
    /**
     * Progress of the wipe; drawTransition draws only while it is positive. adjustTransition sets
     * it to 960 once the squares grow past full size.
     */
    int transitionLevel = 0;
    /**
     * Half the side of each wipe square in pixels; 10 covers a whole 20-pixel cell.
     */
    private int transitionSize;
    public boolean transitionActive;
    int[] savedPosition =
    {
        -1, -1, -1
    };
    Vector savedEntities;
    String sceneName;
    int sceneTimer;
    int sceneState;
    /**
     * 200 story flags, saved and loaded as ints in order; promoteFlags turns every 1 into 2.
     */
    public int[] flags = new int[200];
    public int[] animationTable =
    {
        0, 500, 1, -1, 500, -1, 0, 500, 1, -1, 500,
        0, 500, 1, -1, 500, 0, 500, 1, -1, 500, 0,
        500, 1, -1, 500, 0, 500, 1, -1, 500, 0, 500,
        1, -1, 500, 0, 500, 1, -1, 500
    };
    /**
     * Item definitions keyed by Integer id; every item and shop lookup here boxes the id before
     * calling get.
     */
    public Hashtable itemTable;
    /**
     * Set on the first drawSaveScreen call so that the slot summary record is read only once.
     */
    boolean dataLoaded;
    /**
     * Highlighted save slot, 0 to 2, wrapped by moveSaveUp and moveSaveDown. It also picks the
     * summary row that recordSave rewrites.
     */
    public int menuSelection;
    private int screenBaseY = 160;
    boolean saveConfirming;
    /**
     * Grows 3 per frame while saving. The write happens at 100, which takes 34 frames from 0.
     */
    private int confirmSlide;
    /**
     * Banner texts. drawSaveScreen shows entry 5 while saving and entry 0 while confirmOpen is
     * set.
     */
    private String[] confirmTexts =
    {
        "\u8986\u76d6\u5f53\u524d\u8bb0\u5f55\u5417\uff1f",
        "\u8d2d\u4e70\u8fd9\u4e9b\u4e1c\u897f\u5417\uff1f",
        "\u4e22\u5f03\u5168\u90e8\u4e1c\u897f\u5417\uff1f",
        "\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f",
        "\u5356\u51fa\u8fd9\u4e9b\u7269\u54c1\uff1f",
        "\u8bb0\u5f55\u4e2d...",
        "\u653e\u5f03\u8be5\u4efb\u52a1\u5417"
    };
    boolean confirmOpen;
    /**
     * Banner height in pixels, grown by 5 per frame up to twice Config.lineHeight.
     */
    private int confirmWidth;
    /**
     * Location index passed to recordSave for the slot being written. It must be 0 to 2 for the
     * slot list to draw it.
     */
    int pendingSaveSlot;
    /**
     * Location per slot, with -1 for an empty slot. It is loaded from record 1 and rewritten by
     * recordSave.
     */
    private int[] saveSlotLocation =
    {
        -1, -1, -1
    };
    /**
     * Per slot: party id, level, gold, and the year, month and day of the save. drawSaveScreen
     * shows only the month and day.
     */
    private int[][] saveSlotData = new int[3][6];
    String promptText;
    /**
     * Current scripted stage run by updateStory; resetState starts it at 25.
     */
    public int storyStage = 0;
    public boolean storyActive = false;
    /**
     * Held true while a stage scripts the player. updateStory clears it only around each injected
     * key and when a stage hands control back.
     */
    public boolean storyBlocking;
    int storySubStep;
    /**
     * Next index into storyLines for queueStoryLine; it is saved with the game.
     */
    private int storyEventIndex;
    /**
     * Lines used by the story stages, indexed 0 to 8 through storyEventIndex.
     */
    private String[] storyLines =
    {
        "太师大军压境,我那有闲功夫在这里睡觉,还是去多练习下剑术.",
        "龙领，您看这怎么办",
        "事不宜迟,太师可能随时攻打这里,我教你的不动明王学的怎么样了?",
        "哦，那个...那个还不是很熟练！",
        "那你现在去大森林中好好的磨练一下，等你达到20级时，再回来找我。你把这些东西拿上，会对你有用的。",
        "嗯，好的，我会在大森林中好好的磨练自己的。",
        "呼```呼````",
        "这就是大森林了，我一定会在这里好好的磨练自己的！",
        "嗯，看来你进步了很多!龙湛台又多了一员猛将,现在就让我们和太师决一死战吧~！"
    };
    /**
     * Frame counter for the low-health blink. It only advances while a warning level is active.
     */
    private int alertTimer;

    /**
     * Leaves every field at its declared value. player stays null until resetState runs, and
     * itemTable is not assigned here.
     */
    public GameScreen()
    {
        int[] initial =
        {
            2, 0, 2, 1, 0
        };
    }

    /**
     * Draws the left and right soft-key labels in black boxes 30 pixels wide at the bottom
     * corners, and a negative index skips that side. Anchors 36 and 40 are bottom-left and
     * bottom-right, so the text sits 2 pixels inside each corner.
     */
    public final void drawSoftKeys(final Graphics graphics, 
                            int leftLabel, int rightLabel)
    {
        if (leftLabel >= 0)
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 320 - Config.lineHeight - 4, 30, Config.lineHeight + 4);
            graphics.setColor(255, 255, 255);
            graphics.drawString(buttonLabels[leftLabel], 2, 318, 36);
        }
        if (rightLabel >= 0)
        {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(210, 320 - Config.lineHeight - 4, 30, Config.lineHeight + 4);
            graphics.setColor(255, 255, 255);
            graphics.drawString(buttonLabels[rightLabel], 238, 318, 40);
        }
    }

    /**
     * Starts a new game with a fresh GameMap, story stage 25, map level 2 stage 0, and all menu
     * cursors at the top. storyActive stays false, so updateStory does nothing until it is set.
     */
    public final void resetState()
    {
        player = new GameMap();
        storyStage = 25;
        storyActive = false;
        storyBlocking = false;
        MapScene.level = 2;
        MapScene.stage = 0;
        savedPosition[0] = -1;
        commandCursor = 0;
        activeTab = 0;
        itemCount = 0;
        itemScroll = 0;
        itemCursor = 0;
    }

    /**
     * Clears the whole screen to black and draws the loading text with the percentage appended,
     * centred at (120, 280) with anchor 17 (top, horizontal centre).
     */
    public static void drawLoadingProgress(final Graphics graphics, int percent)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(new StringBuffer()
                            .append("\u8bfb\u53d6\u4e2d...")
                            .append(percent)
                            .append("%").toString(),
                            120, 280, 17);
    }

    /**
     * Draws a number one digit at a time from the right, each digit 5 pixels left of the previous
     * one and anchored top-right. For 407 the string has 3 characters, so value / place % 10 with
     * place 1, 10 and 100 draws 7 at x, 0 at x-5 and 4 at x-10. Negative values draw as 0.
     */
    public static void drawNumberRight(final Graphics graphics, int x, int y, 
                                int value)
    {
        if (value < 0)
            value = 0;
        int place = 1;
        String digits = new StringBuffer().append(value).append("").toString();
        graphics.setColor(0xFFFFFF);
        for (int k = digits.length(); k > 0; --k)
        {
            graphics.drawString(new StringBuffer()
                                .append(value / place % 10)
                                .append("").toString(),
                                x, y, 24);
            x -= 5;
            place *= 10;
        }
    }

    /**
     * Draws the decimal digits left to right from x, 5 pixels apart and anchored top-left;
     * negative values draw as 0.
     */
    public static void drawNumberLeft(final Graphics graphics, int x, int y,
                               int value)
    {
        if (value < 0)
            value = 0;
        String digits = new StringBuffer().append(value).append("").toString();
        graphics.setColor(0xFFFFFF);
        for (int k = 0; k < digits.length(); ++k)
        {
            graphics.drawString(digits.substring(k, k + 1), x, y, 20);
            x += 5;
        }
    }

    /**
     * Fills a rectangle in the popup's fixed background colour. The first four numbers are used,
     * in order, as the left edge, top, width and height.
     */
    private static void fillPanel(final Graphics graphics, int halfWidth, int halfHeight,
                                  int width, int height, int arg4, int arg5)
    {
        graphics.setColor(76, 41, 54);
        graphics.fillRect(halfWidth, halfHeight, width, height);
    }

    /**
     * Runs the popup as a per-frame state machine. While messageShowing is set and messageTimer is
     * under 50, the first frame only wraps the text, the next six widen a panel centred at (120,
     * 130) by 20 pixels per side, and only then is text drawn. When the timer reaches 50, or
     * messageShowing is cleared, the panel shrinks by 20 per frame; once it is gone, all popup
     * state resets and messageShowing becomes false.
     */
    public final void drawMessagePopup(final Graphics graphics)
    {
        if (!messageShowing || messageTimer >= 50)
        {
            if (messageSlide > 0)
            {
                fillPanel(graphics, 120 - messageSlide, 130 - messageHeight / 2, messageSlide << 1, messageHeight, 0, 0);
                messageSlide -= 20;
                if (messageSlide <= 0)
                {
                    lastMessageIndex = -1;
                    textLines = null;
                    messageTimer = 0;
                    messageSlide = 0;
                    messageShowing = false;
                }
            }
        }
        else
        {
            // Switching messageIndex mid-display rewraps the new text but keeps messageTimer, so
            // the new message only gets the frames that remain out of 50.
            if (lastMessageIndex != messageIndex)
            {
                lastMessageIndex = messageIndex;
                textLines = null;
            }
            if (textLines == null)
            {
                textLines = TextUtil.wrap(messages[messageIndex],
                                          Config.font, 210, "~");
                messageHeight = textLines.size() * Config.lineHeight + 6;
            }
            else
            {
                fillPanel(graphics, 120 - messageSlide, 130 - messageHeight / 2, messageSlide << 1, messageHeight, 0, 0);
                if (messageSlide < 120)
                {
                    messageSlide += 20;
                    if (messageSlide > 120)
                    {
                        messageSlide = 120;
                    }
                    // Returning while the panel grows keeps messageTimer still. The count does
                    // include the wrap frame, so text stays visible for 49 frames.
                    return;
                }
                graphics.setColor(0xFFFFFF);
                // A single line is centred on x 120. Several lines are left-aligned at x 20, each
                // Config.lineHeight below the last, starting 3 pixels under the panel top.
                if (textLines.size() == 1)
                {
                    for (int i = 0; i < textLines.size(); ++i)
                    {
                        graphics.drawString((String)textLines.elementAt(i), 120, 130 - messageHeight / 2 + 3 + i * Config.lineHeight, 17);
                    }
                }
                else
                {
                    for (int i = 0; i < textLines.size(); ++i)
                    {
                        graphics.drawString((String)textLines.elementAt(i), 20, 130 - messageHeight / 2 + 3 + i * Config.lineHeight, 20);
                    }
                }
            }
            ++messageTimer;
        }
    }

    /**
     * Paints the bottom dialog panel and types out the current page of currentDialog. The panel
     * first grows to 50 pixels, returning early each frame until then, and a positive dialogStage
     * then holds a 19-frame portrait phase. After that, each frame widens the clip on the active
     * row by 16 pixels and moves to the second row once the first is full, so text appears left to
     * right one row at a time.
     */
    public final void drawDialogBox(final Graphics graphics)
    {
        if (panelState != 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 320 - panelHeight, 240, panelHeight);
            if (panelState == 1)
            {
                if (panelHeight < 50)
                {
                    panelHeight += 10;
                    return;
                }
            }
            else if (panelHeight >= 0)
            {
                // Closing has no early return; once the height reaches 0 the state goes back to
                // idle.
                panelHeight -= 10;
                if (panelHeight <= 0)
                {
                    panelState = 0;
                    panelHeight = 0;
                }
            }
        }
        if (currentDialog != null)
        {
            if (dialogStage > 0)
            {
                graphics.drawImage(null, portraitX, portraitY, 33);
                // blinkCounter runs 1 to 19. On wrapping it ends the portrait phase by setting
                // dialogStage to 0, which lets text drawing start in the same frame.
                if (++blinkCounter > blinkFrames.length - 1)
                {
                    blinkCounter = 0;
                    dialogStage = 0;
                }
            }
            if (dialogStage > 0)
            {
                return;
            }
            // The wrapped lines stay cached until handleDialogKey clears them for the next entry.
            if (dialogLines == null)
            {
                dialogLines = TextUtil.wrap(currentDialog, Config.font, 230, "^");
                dialogLineCount = dialogLines.size();
            }
            graphics.setColor(0);
            graphics.fillRect(0, 320 - panelHeight, 240, panelHeight);
            graphics.setColor(0xFFFFFF);
            // The shortcut below applies only when the page's first line is also the text's last
            // line. Once the clip is wider than that line, the row is marked done at once instead
            // of sweeping to 240. Otherwise a full row moves revealLine on to the second row and
            // restarts the sweep.
            if (revealWidth < 240)
            {
                revealWidth += 16;
                if (firstLineIndex < dialogLines.size() && revealWidth > Config.font.stringWidth(new StringBuffer().append(dialogLines.elementAt(firstLineIndex)).append("").toString()) && firstLineIndex + 1 >= dialogLines.size())
                {
                    ++revealLine;
                    revealWidth = 240;
                }
            }
            else if (revealLine < linesPerPage - 1)
            {
                revealWidth = 0;
                ++revealLine;
            }
            // Earlier rows of the page draw under the caller's clip, so they appear in full. The
            // active row is clipped to revealWidth. Every line after it, including those beyond
            // the current page, falls outside that clip rectangle and stays hidden.
            for (int z = firstLineIndex; z < dialogLineCount; ++z)
            {
                if (z < dialogLines.size())
                {
                    // Works because firstLineIndex is always a multiple of linesPerPage, so z %
                    // linesPerPage is the row within the page.
                    if (revealLine == z % linesPerPage)
                    {
                        int y = linesPerPage;
                        int row = revealLine;
                        int clipWidth = revealWidth;
                        int rowCopy = row;
                        int yCopy = y;
                        Graphics graphics1 = graphics;
                        GameScreen screen = this;
                        // The clip spans x 0 to revealWidth over the active row's band,
                        // Config.lineHeight + 2 high and starting 5 pixels above that row's text
                        // top.
                        graphics1.setClip(0, 320 - (Config.lineHeight - 4) / 2 - (Config.lineHeight + 2) * (yCopy - rowCopy), clipWidth, Config.lineHeight + 2);
                    }
                    if (dialogStage == -2)
                    {
                        graphics.setColor(255, 255, 0);
                    }
                    else
                    {
                        graphics.setColor(0xFFFFFF);
                    }
                    // Only the text's very first line carries the speaker prefix. It is drawn
                    // white, then the part up to and including the separator that queueStoryLine
                    // puts after the speaker is drawn again in green. Without that separator,
                    // indexOf gives -1 and the green part is empty.
                    if (z == 0)
                    {
                        String text = new StringBuffer().append(dialogLines.elementAt(z)).append("").toString();
                        graphics.drawString(text, 5, 320 - (Config.lineHeight + 2) * (linesPerPage - z + firstLineIndex) - (Config.lineHeight - 4) / 2 + 5, 20);
                        if (dialogStage >= -1)
                        {
                            graphics.setColor(0, 255, 0);
                            graphics.drawString(text.substring(0, text.indexOf("\uff1a") + 1), 5, 320 - (Config.lineHeight + 2) * (linesPerPage - z + firstLineIndex) - (Config.lineHeight - 4) / 2 + 5, 20);
                        }
                    }
                    else
                    {
                        graphics.drawString(new StringBuffer().append(dialogLines.elementAt(z)).append("").toString(), 5, 320 - (Config.lineHeight + 2) * (linesPerPage - z + firstLineIndex) - (Config.lineHeight - 4) / 2 + 5, 20);
                    }
                }
            }
        }
    }

    /**
     * Adds a raw entry to the dialog queue. Null and whitespace-only text are dropped, so an empty
     * entry never opens the panel.
     */
    public final void queueDialog(String text)
    {
        if (pendingDialogs == null)
        {
            pendingDialogs = new Vector();
        }
        if (text != null && text.trim().length() > 0)
        {
            pendingDialogs.addElement(text);
        }
    }

    public final String popDialog()
    {
        String result = null;
        if (pendingDialogs != null && pendingDialogs.size() > 0)
        {
            result = (String)pendingDialogs.elementAt(0);
            String[] parts;
            // entry format: kind~stage~x~y~text
            if ((parts = TextUtil.split(result, "~")).length > 4)
            {
                // The first field is parsed and its value discarded, so a non-numeric first field
                // throws NumberFormatException out of this method.
                Integer.parseInt(parts[0]);
                dialogStage = Integer.parseInt(parts[1]);
                // Any non-negative stage becomes -1, so entries popped here never start the
                // portrait phase; only negative values such as -2 pass through.
                if (dialogStage >= 0)
                {
                    dialogStage = -1;
                }
                portraitX = Integer.parseInt(parts[2]);
                portraitY = Integer.parseInt(parts[3]);
                // Skips the four fields plus their four separators. For "0~-1~-1~-1~text" that is
                // 1+2+2+2+4 = 11 characters, leaving "text".
                result = result.substring(parts[0].length() + parts[1].length() + parts[2].length() + parts[3].length() + 4);
            }
            pendingDialogs.removeElementAt(0);
        }
        if (result != null)
        {
            speakerIndex = 0;
            panelState = 1;
        }
        else
        {
            panelState = 2;
        }
        firstLineIndex = 0;
        // Set even when the queue was empty; handleDialogKey clears dialogActive after popDialog
        // returns null.
        dialogActive = true;
        return result;
    }

    /**
     * Advances the dialog on key code -5 or 53 (the 5 key in MIDP numbering). A press mid-reveal
     * finishes the page at once. A press on a finished page shows the next two lines or, at the
     * end, moves to the next queued entry. Presses during the portrait phase are ignored.
     */
    public final void handleDialogKey(int key)
    {
        if (dialogActive && (key == -5 || key == 53))
        {
            if (dialogStage > 0) return;
            if (revealWidth < 240)
            {
                revealLine = linesPerPage - 1;
                revealWidth = 240;
            }
            else
            {
                // Each press pages by two lines. While any line remains below the current
                // page, the next page shows; otherwise the next queued dialog is popped.
                if (dialogScrollY < dialogLineCount - 2)
                {
                    dialogScrollY += 2;
                    firstLineIndex += linesPerPage;
                    revealWidth = 0;
                    revealLine = 0;
                    return;
                }
                // Clearing the cached lines and every paging counter makes drawDialogBox wrap and
                // type out the next entry from its first row.
                dialogLines = null;
                firstLineIndex = 0;
                revealWidth = 0;
                revealLine = 0;
                dialogScrollY = 0;
                currentDialog = popDialog();
                if (currentDialog == null)
                {
                    dialogActive = false;
                }
            }
        }
    }

    /**
     * Draws the pause panel frame with the tab title above its top edge (anchor 33, bottom
     * centre), and records tab as activeTab. Tab 0 shows the level, gold and HP at index 0 of the
     * player's arrays; tabs 1 and 2 hand off to the item list and the command menu.
     */
    public final void drawTabPanel(final Graphics graphics, int tab)
    {
        activeTab = tab;
        graphics.setColor(0);
        graphics.fillRect(panelX, panelY, 240 - (panelX << 1), 80);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(panelX, panelY, 240 - (panelX << 1), 80);
        graphics.drawString(new StringBuffer()
                            .append("<<   ")
                            .append(tabNames[tab])
                            .append("   >>").toString(),
                            120, panelY - 1, 33);
        switch (tab)
        {
            case 0:
                {
                    Graphics graphics1 = graphics;
                    GameScreen screen = this;
                    graphics1.drawString(new StringBuffer().append("\u7b49\u7ea7\uff1a").append(screen.player.levels[0]).toString(), screen.panelX + 2, screen.panelY + 5, 20);
                    graphics1.drawString(new StringBuffer().append("\u91d1\u94b1\uff1a").append(screen.player.gold).toString(), screen.panelX + 2, screen.panelY + 25, 20);
                    graphics1.drawString(new StringBuffer().append("\u8840\u503c\uff1a").append(screen.player.hp[0]).append("/").append(screen.player.maxHp[0]).toString(), screen.panelX + 2, screen.panelY + 45, 20);
                    break;
                }
            case 1:
                drawItemList(graphics);
                return;
            case 2:
                drawCommandMenu(graphics);
                return;
        }
    }

    /**
     * Draws the shop panel: a header, two rows of name, chosen quantity and price, then the
     * running total at the left and the player's gold at the right. Mode 1 reads ItemDef rows
     * directly, and any other mode delegates to drawShopList. Drawing also records each visible
     * row's item id and the cursor row's price.
     */
    public final void drawTradePanel(final Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(panelX, panelY, 240 - (panelX << 1), 80);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(panelX, panelY, 240 - (panelX << 1), 80);
        if (shopMode == 1)
        {
            Graphics graphics1 = graphics;
            GameScreen screen = this;
            graphics1.setColor(0xFF0000);
            graphics1.drawString("名称   数量   价格", screen.panelX + 10, screen.panelY, 20);
            graphics1.setColor(0xFFFFFF);
            // Only rows shopScroll and shopScroll + 1 are visited. Indices at or past shopCount
            // are skipped, so a short list leaves blank rows.
            for (int row = screen.shopScroll; row < screen.shopVisibleRows + screen.shopScroll; ++row)
            {
                if (row >= screen.shopCount)
                {
                    continue;
                }
                if (screen.shopCursor == row)
                {
                    graphics1.setColor(65280);
                    graphics1.fillRect(screen.panelX + 1, screen.panelY + 20 + 20 * (row - screen.shopScroll), 240 - 2 * screen.panelX - 2, 20);
                }
                ItemDef itemDef = (ItemDef)screen.shopItems.elementAt(row);
                screen.shopItemKinds[row] = itemDef.id;
                if (screen.shopCursor == row)
                {
                    screen.shopSelectedPrice = itemDef.price;
                }
                graphics1.setColor(0xFFFFFF);
                graphics1.drawString(new StringBuffer().append(itemDef.name).append("   < ").append(screen.shopQuantities[row]).append(" >   ").append(itemDef.price).toString(), screen.panelX + 10, screen.panelY + 20 + 20 * (row - screen.shopScroll), 20);
            }
            // The total is green only while strictly below gold, so a total equal to gold shows
            // red.
            if (screen.shopTotal < screen.player.gold)
            {
                graphics1.setColor(65280);
            }
            else
            {
                graphics1.setColor(0xFF0000);
            }
            graphics1.drawString(new StringBuffer().append(screen.shopTotal).append("").toString(), screen.panelX + 10, screen.panelY + 20 + 40, 20);
            graphics1.setColor(255);
            graphics1.drawString(new StringBuffer().append(screen.player.gold).append("").toString(), 240 - screen.panelX - 10, screen.panelY + 20 + 40, 24);
        }
        else
        {
            drawShopList(graphics);
        }
    }

    /**
     * Draws a white "/" at (x, y), anchored top-left.
     */
    public static void drawSlash(final Graphics graphics, int x, int y)
    {
        graphics.setColor(0xFFFFFF);
        graphics.drawString("/", x, y, 20);
    }

    /**
     * Same layout as mode 1 of drawTradePanel, but each row's id is parsed from its string form
     * and looked up in itemTable, and the cursor row also sets shopMaxCount from sellCounts. An id
     * missing from itemTable yields null, and the name access then throws. The total is always
     * drawn green here.
     */
    private void drawShopList(final Graphics graphics)
    {
        graphics.setColor(0xFF0000);
        graphics.drawString("名称   数量   价格", panelX + 10, panelY, 20);
        graphics.setColor(0xFFFFFF);
        for (int row = shopScroll; row < shopVisibleRows + shopScroll; ++row)
        {
            if (row < shopCount)
            {
                if (shopCursor == row)
                {
                    graphics.setColor(65280);
                    graphics.fillRect(panelX + 1, panelY + 20 + 20 * (row - shopScroll), 240 - 2 * panelX - 2, 20);
                }
                ItemDef itemDef = (ItemDef)itemTable.get(Integer.valueOf(new StringBuffer().append("").append(Integer.parseInt(shopItems.elementAt(row).toString())).toString()));
                shopItemKinds[row] = itemDef.id;
                if (shopCursor == row)
                {
                    shopMaxCount = Integer.parseInt(sellCounts.elementAt(row).toString());
                    shopSelectedPrice = itemDef.price;
                }
                graphics.setColor(0xFFFFFF);
                graphics.drawString(new StringBuffer().append(itemDef.name).append("   < ").append(shopQuantities[row]).append(" >   ").append(itemDef.price).toString(), panelX + 10, panelY + 20 + 20 * (row - shopScroll), 20);
            }
        }
        graphics.setColor(65280);
        graphics.drawString(new StringBuffer().append(shopTotal).append("").toString(), panelX + 10, panelY + 20 + 40, 20);
        graphics.setColor(255);
        graphics.drawString(new StringBuffer().append(player.gold).append("").toString(), 240 - panelX - 10, panelY + 20 + 40, 24);
    }

    /**
     * Moves the shop cursor up, wrapping from row 0 to the last row. With 5 rows and 2 visible,
     * wrapping puts the cursor on 4 with shopScroll 3, and the next press gives cursor 3 and
     * scroll 2. On an empty list the cursor becomes -1 and the scroll is left alone.
     */
    public final void shopCursorUp()
    {
        if (shopCursor > 0)
        {
            --shopCursor;
            if (shopScroll > 0)
            {
                --shopScroll;
            }
        }
        else
        {
            shopCursor = shopCount - 1;
            if (shopCursor > shopVisibleRows - 1)
            {
                shopScroll = shopCursor - shopVisibleRows + 1;
            }
        }
    }

    /**
     * Moves the cursor down, scrolling one row per step once it passes row 1, and wraps to the top
     * with the scroll reset. With 5 rows, a press from cursor 1 and scroll 0 gives cursor 2 and
     * scroll 1.
     */
    public final void shopCursorDown()
    {
        if (shopCursor < shopCount - 1)
        {
            ++shopCursor;
            if (shopCursor > shopVisibleRows - 1)
            {
                ++shopScroll;
            }
        }
        else
        {
            shopCursor = 0;
            shopScroll = 0;
        }
    }

    /**
     * Settles a sale: every row with a positive quantity is passed to useItem, and the total is
     * added to gold.
     */
    public final void settleShop()
    {
        // A zero total means nothing was chosen, so message 20 is shown and no state changes.
        if (shopTotal > 0)
        {
            for (int i = 0; i < shopQuantities.length; ++i)
            {
                if (shopQuantities[i] > 0)
                {
                    // Each item is found through the id recorded for its row while the list was
                    // drawn.
                    ItemDef itemDef = (ItemDef)itemTable.get(Integer.valueOf(new StringBuffer().append("").append(shopItemKinds[i]).toString()));
                    player.useItem(itemDef.id, shopQuantities[i], 0, false);
                }
            }
            player.gold += shopTotal;
            shopScroll = 0;
            shopCursor = 0;
            shopTotal = 0;
            if (shopItems != null)
            {
                shopCount = shopItems.size();
            }
            else
            {
                shopCount = 0;
            }
            // Fresh arrays sized to the current list clear every chosen quantity for the next
            // deal.
            shopQuantities = new int[shopCount];
            shopItemKinds = new int[shopCount];
            messageShowing = true;
            messageIndex = 17;
        }
        else
        {
            messageShowing = true;
            messageIndex = 20;
        }
    }

    /**
     * Draws the command names centred, 20 pixels apart, with the one at commandCursor in red.
     */
    private void drawCommandMenu(final Graphics graphics)
    {
        for (int i = 0; i < commandNames.length; ++i)
        {
            if (commandCursor == i)
            {
                graphics.setColor(0xFF0000);
            }
            else
            {
                graphics.setColor(0xFFFFFF);
            }
            graphics.drawString(commandNames[i], 120, panelY + 5 + i * 20, 17);
        }
    }

    /**
     * Draws the player's items two rows at a time and scrolls the cursor item's description as a
     * marquee. itemCount is refreshed from player.itemIds on every draw, and cursorDown and
     * confirmSelection rely on that count. With no items, a placeholder line is drawn instead.
     */
    private void drawItemList(final Graphics graphics)
    {
        itemNameText = null;
        graphics.setColor(0xFF0000);
        itemCount = player.itemIds.size();
        graphics.drawString("\u540d\u79f0         \u6570\u91cf", panelX + 10, panelY, 20);
        graphics.setColor(0xFFFFFF);
        for (int i = itemScroll; i < itemScroll + 2; ++i)
        {
            if (i < itemCount)
            {
                if (itemCursor == i)
                {
                    graphics.setColor(65280);
                    graphics.fillRect(panelX + 1, panelY + 20 + 20 * (i - itemScroll), 240 - 2 * panelX - 2, 20);
                }
                ItemDef itemDef = (ItemDef)itemTable.get(Integer.valueOf(new StringBuffer().append("").append(Integer.parseInt(player.itemIds.elementAt(i).toString())).toString()));
                graphics.setColor(0xFFFFFF);
                graphics.drawString(new StringBuffer().append(itemDef.name).append("      ").append(Integer.parseInt(player.itemCounts.elementAt(i).toString())).toString(), panelX + 10, panelY + 20 + 20 * (i - itemScroll), 20);
                if (itemCursor == i)
                {
                    itemNameText = itemDef.description;
                }
            }
        }
        if (itemCount == 0)
        {
            graphics.drawString("\u65e0\u9053\u5177", 120, panelY + 35, 17);
        }
        else
        {
            // The marquee is clipped to the panel's inner width, then the clip goes back to the
            // full screen. Each frame moves it 1 pixel left, and once it has scrolled past its
            // width minus 10 it restarts at 240. For a 100-pixel text the reset happens when the
            // offset reaches -91.
            graphics.setClip(panelX + 2, 0, 240 - (panelX << 1) - 4, 320);
            graphics.setColor(255);
            graphics.drawString(itemNameText, panelX + 10 + nameScrollX, panelY + 20 + 40, 20);
            graphics.setClip(0, 0, 240, 320);
            --nameScrollX;
            if (-nameScrollX > Config.font.stringWidth(itemNameText) - 10)
            {
                nameScrollX = 240;
            }
        }
    }

    /**
     * Moves the cursor of the active tab up. Tab 0 has no cursor, the item list stops at row 0 and
     * resets the marquee, and the command menu wraps to its last entry.
     */
    public final void cursorUp()
    {
        switch (activeTab)
        {
            case 0:
                return;
            case 1:
                if (itemCursor > 0)
                {
                    --itemCursor;
                    nameScrollX = 0;
                    // The scroll drops by one on every step while above 0, so the window moves
                    // with the cursor on the way back up.
                    if (itemScroll > 0)
                    {
                        --itemScroll;
                    }
                }
                return;
            case 2:
                if (commandCursor > 0)
                {
                    --commandCursor;
                }
                else
                {
                    commandCursor = commandNames.length - 1;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Moves the cursor down. The item list stops at the last item and resets the marquee; the
     * command menu wraps to 0.
     */
    public final void cursorDown()
    {
        switch (activeTab)
        {
            case 0:
                return;
            case 1:
                if (itemCursor < itemCount - 1)
                {
                    ++itemCursor;
                    nameScrollX = 0;
                    // Past row 1, every step scrolls by one. For example, moving the cursor from 1
                    // to 2 sets itemScroll to 1, showing rows 1 and 2 with the cursor on the lower
                    // one.
                    if (itemCursor > 1)
                    {
                        ++itemScroll;
                    }
                }
                return;
            case 2:
                if (commandCursor < commandNames.length - 1)
                {
                    ++commandCursor;
                }
                else
                {
                    commandCursor = 0;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Acts on the active tab. On the item tab it uses one unit of the highlighted item; on the
     * command tab it either switches the game to screen 4 or sets confirmOpen.
     */
    public final void confirmSelection()
    {
        switch (activeTab)
        {
            case 0:
             return;
            case 1:
                if (itemCount > 0)
                {
                    ItemDef itemDef = (ItemDef)itemTable.get(Integer.valueOf(new StringBuffer().append("").append(Integer.parseInt(player.itemIds.elementAt(itemCursor).toString())).toString()));
                    GameMap playerProfile = player;
                    // The HP and MP arrays are indexed by the id held in partyIds[0], not by 0.
                    int slot = player.partyIds[0];
                    ItemDef item = itemDef;
                    GameMap profile = playerProfile;
                    int canEquip = 1;
                    // For type 0 items with an id below 19, use is refused when every stat the
                    // item restores is already full: HP-only items at full HP, MP-only items at
                    // full MP, and items with both at both full. An item whose HP and MP
                    // percentages are both 0 is never refused here.
                    switch (item.type)
                    {
                        case 0:
                         if (item.id < 19)
                        {
                            if (item.hpPercent != 0 && item.mpPercent == 0 && profile.hp[slot] == profile.maxHp[slot])
                            {
                                canEquip = 0;
                            }
                            if (item.mpPercent != 0 && item.hpPercent == 0 && profile.mp[slot] == profile.maxMp[slot])
                            {
                                canEquip = 0;
                            }
                            if (item.hpPercent != 0 && item.mpPercent != 0 && profile.hp[slot] == profile.maxHp[slot] && profile.mp[slot] == profile.maxMp[slot])
                            {
                                canEquip = 0;
                            }
                        }
                         break;
                        default:
                         break;
                    }
                    // A refusal shows message 21; otherwise the item is used and message 15 is
                    // shown.
                    if (canEquip == 0)
                    {
                        messageShowing = true;
                        messageIndex = 21;
                    }
                    else
                    {
                        // When the last unit is consumed, the count and cursor are moved back
                        // before useItem runs. This keeps the cursor off the row that is about
                        // to disappear.
                        if (Integer.parseInt(player.itemCounts.elementAt(itemCursor).toString()) == 1)
                        {
                            --itemCount;
                            cursorUp();
                        }
                        player.useItem(itemDef.id, 1, 0, true);
                        messageShowing = true;
                        messageIndex = 15;
                    }
                }
                return;
            case 2:
                if (commandCursor == 0)
                {
                    Game.instance.switchTo(4);
                }
                else
                {
                    confirmOpen = true;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Covers the screen with a 14 by 18 grid of 20-pixel cells, each holding a black square of
     * side 2 * transitionSize centred on the cell. At size 10 the squares meet and the screen is
     * black. transitionActive reports whether anything was drawn.
     */
    public final void drawTransition(final Graphics graphics)
    {
        transitionActive = true;
        if (transitionLevel > 0)
        {
            for (int i = 0; i < 18; ++i)
            {
                for (int j = 0; j < 14; ++j)
                {
                    graphics.setColor(0);
                    // 14 columns and 18 rows span 280 by 360 pixels, more than the 240 by 320
                    // screen.
                    graphics.fillRect(j * 20 + 10 - transitionSize, i * 20 + 10 - transitionSize, transitionSize << 1, transitionSize << 1);
                }
            }
        }
        else
        {
            transitionActive = false;
        }
    }

    /**
     * Steps the wipe: a negative delta shrinks the squares and a positive one grows them. Growing
     * past size 10 jumps transitionLevel to 960, so the wipe stays drawn until the squares shrink
     * below 0; from size 11 that takes 12 shrink steps. A wipe grown only 5 steps ends after 5
     * shrink steps, when transitionLevel hits 0.
     */
    public final void adjustTransition(int delta)
    {
        if (transitionLevel > 0 && delta < 0)
        {
            --transitionLevel;
            --transitionSize;
            if (transitionSize < 0)
            {
                transitionLevel = 0;
            }
        }
        if (delta > 0)
        {
            ++transitionLevel;
            ++transitionSize;
            if (transitionSize > 10)
            {
                transitionLevel = 960;
            }
        }
    }

    /**
     * Marks every flag that is 1 as 2; all other values stay.
     */
    public final void promoteFlags()
    {
        for (int i = 0; i < flags.length; ++i)
        {
            if (flags[i] == 1)
            {
                flags[i] = 2;
            }
        }
    }

    /**
     * Stores a scene name and restarts its 50-tick timer in state 0.
     */
    public final void startScene(String sceneName, int arg)
    {
        this.sceneName = sceneName;
        sceneTimer = 50;
        sceneState = 0;
    }

    /**
     * Serialises the game into one record with DataOutputStream, in a fixed order that loadGame
     * reads back field for field: story position, map level and stage, scroll and camera, party
     * ids, gold, total experience, ten ints per member, the item list, then all flags. Any change
     * here must be mirrored in loadGame at the same position. Any exception returns false.
     */
    private boolean saveGame(int slot)
    {
        Object placeholder = null;
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream;
            (dataStream = new DataOutputStream(byteStream)).writeInt(storyStage);
            dataStream.writeInt(storyEventIndex);
            dataStream.writeInt(MapScene.level);
            dataStream.writeInt(MapScene.stage);
            dataStream.writeInt(player.scrollX);
            dataStream.writeInt(player.scrollY);
            dataStream.writeInt(player.cameraX);
            dataStream.writeInt(player.cameraY);
            // With P party ids, H members and N items, the record holds 214 + P + 10H + 2N ints
            // and three booleans, which is 4 * (214 + P + 10H + 2N) + 3 bytes.
            for (int j = 0; j < player.partyIds.length; ++j)
            {
                dataStream.writeInt(player.partyIds[j]);
            }
            dataStream.writeInt(player.gold);
            dataStream.writeInt(player.expTotal);
            for (int j = 0; j < player.hp.length; ++j)
            {
                dataStream.writeInt(player.hp[j]);
                dataStream.writeInt(player.maxHp[j]);
                dataStream.writeInt(player.mp[j]);
                dataStream.writeInt(player.maxMp[j]);
                dataStream.writeInt(player.levels[j]);
                dataStream.writeInt(player.exp[j]);
                dataStream.writeInt(player.nextExp[j]);
                dataStream.writeInt(player.attack[j]);
                dataStream.writeInt(player.defense[j]);
                dataStream.writeInt(player.critChance[j]);
            }
            // The item count comes first so that loadGame knows how many id and count pairs
            // follow.
            dataStream.writeInt(player.itemIds.size());
            for (int j = 0; j < player.itemIds.size(); ++j)
            {
                dataStream.writeInt(Integer.parseInt(player.itemIds.elementAt(j).toString()));
                dataStream.writeInt(Integer.parseInt(player.itemCounts.elementAt(j).toString()));
            }
            for (int j = 0; j < flags.length; ++j)
            {
                dataStream.writeInt(flags[j]);
            }
            // Three trailing pairs of false and 0 are always written; loadGame stops reading
            // before them.
            dataStream.writeBoolean(false);
            dataStream.writeInt(0);
            dataStream.writeBoolean(false);
            dataStream.writeInt(0);
            dataStream.writeBoolean(false);
            dataStream.writeInt(0);
            byte[] bytes = byteStream.toByteArray();
            // Game records are written to ids menuSelection + 2, which is 2 to 4. Record 1 holds
            // the slot summary written by recordSave, so these must not overlap. A failed write
            // returns false and leaves the record unchanged.
            boolean saved = Game.instance.saveStore.writeRecord(slot, bytes, 0, bytes.length);
            dataStream.close();
            byteStream.close();
            return saved;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Reads a game record written by saveGame back into the current player and story state, in the
     * same field order. Nothing is assigned unless isFlagSet reports the slot as set.
     */
    public final void loadGame(int slot)
    {
        try
        {
            // The record is read before isFlagSet is checked. If the read throws, the catch
            // below swallows it and the whole load is silently skipped.
            byte[] bytes = Game.instance.saveStore.readRecord(slot);
            if (Game.instance.isFlagSet(slot))
            {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
                DataInputStream dataStream = new DataInputStream(byteStream);
                // If a read fails part-way, every field assigned so far keeps its loaded value and
                // the rest stay unchanged, since the catch below does nothing.
                storyStage = dataStream.readInt();
                storyEventIndex = dataStream.readInt();
                MapScene.level = dataStream.readInt();
                MapScene.stage = dataStream.readInt();
                player.scrollX = dataStream.readInt();
                player.scrollY = dataStream.readInt();
                player.cameraX = dataStream.readInt();
                player.cameraY = dataStream.readInt();
                for (int j = 0; j < player.partyIds.length; ++j)
                {
                    player.partyIds[j] = dataStream.readInt();
                }
                player.gold = dataStream.readInt();
                player.expTotal = dataStream.readInt();
                for (int j = 0; j < player.hp.length; ++j)
                {
                    player.hp[j] = dataStream.readInt();
                    player.maxHp[j] = dataStream.readInt();
                    player.mp[j] = dataStream.readInt();
                    player.maxMp[j] = dataStream.readInt();
                    player.levels[j] = dataStream.readInt();
                    player.exp[j] = dataStream.readInt();
                    player.nextExp[j] = dataStream.readInt();
                    player.attack[j] = dataStream.readInt();
                    player.defense[j] = dataStream.readInt();
                    player.critChance[j] = dataStream.readInt();
                }
                // Items are appended to the player's lists; entries already there are kept.
                int readInt = dataStream.readInt();
                for (int j = 0; j < readInt; ++j)
                {
                    player.itemIds.addElement(new Integer(dataStream.readInt()));
                    player.itemCounts.addElement(new Integer(dataStream.readInt()));
                }
                for (int j = 0; j < flags.length; ++j)
                {
                    flags[j] = dataStream.readInt();
                }
                dataStream.close();
                byteStream.close();
                // storyActive is cleared, so updateStory runs no stage after a load until it is
                // set again.
                storyActive = false;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Shows the three save slots and runs the save animation. On the first call it loads the slot
     * summary. Each frame it then draws a 155 by 100 panel at x 41, with the highlighted row 35
     * pixels lower per slot. While saveConfirming is set, it grows a progress line under banner
     * text 5 and performs the save when confirmSlide reaches 100.
     */
    public final void drawSaveScreen(final Graphics graphics)
    {
        if (!dataLoaded)
        {
            dataLoaded = true;
            GameScreen screen = this;
            try
            {
                // Record 1 holds 21 ints: for each of the 3 slots, a location followed by 6
                // summary values.
                byte[] bytes = Game.instance.saveStore.readRecord(1);
                if (Game.instance.isFlagSet(1))
                {
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    for (int i = 0; i < 3; ++i)
                    {
                        screen.saveSlotLocation[i] = dataStream.readInt();
                        for (int j = 0; j < 6; ++j)
                        {
                            screen.saveSlotData[i][j] = dataStream.readInt();
                        }
                    }
                    dataStream.close();
                    byteStream.close();
                }
            }
            catch (Exception e)
            {
                Exception e1 = e;
                e.printStackTrace();
            }
            // Opening resets the highlight to slot 0 and the slide factor to 18, which places the
            // list at its final position at once.
            menuSelection = 0;
            menuAnimFrame = 18;
        }
        graphics.setColor(42, 8, 30);
        // The top of the list is 160 * 18 / 18 - 159 = 1, and rows follow 35 pixels apart.
        graphics.fillRect(41, screenBaseY * menuAnimFrame / 18 - 159, 155, 100);
        graphics.setColor(87, 44, 34);
        graphics.fillRect(41, screenBaseY * menuAnimFrame / 18 - 159 + 35 * menuSelection, 155, 33);
        for (int i = 0; i < 3; ++i)
        {
            // An empty slot (-1) gets its own filled row and a placeholder text. A used slot shows
            // its location name followed by the month and day.
            if (saveSlotLocation[i] == -1)
            {
                if (menuSelection == i)
                {
                    graphics.setColor(87, 44, 34);
                }
                else
                {
                    graphics.setColor(42, 8, 30);
                }
                graphics.fillRect(41, screenBaseY * menuAnimFrame / 18 - 159 + i * 35, 155, 32);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(new StringBuffer().append("").append(i + 1).toString(), 46, screenBaseY * menuAnimFrame / 18 - 159 + i * 35 + 13, 17);
                graphics.drawString("无记录", 120, screenBaseY * menuAnimFrame / 18 - 159 + i * 35 + 13, 17);
            }
            else
            {
                graphics.setColor(0xFFFFFF);
                graphics.drawString(new StringBuffer().append("").append(i + 1).toString(), 46, screenBaseY * menuAnimFrame / 18 - 159 + i * 35 + 13, 17);
                graphics.setColor(65280);
                graphics.drawString(new StringBuffer().append(locationNames[saveSlotLocation[i]]).append("-").append(saveSlotData[i][4]).append("/").append(saveSlotData[i][5]).toString(), 120, screenBaseY * menuAnimFrame / 18 - 150 + i * 35, 17);
            }
        }
        if (saveConfirming)
        {
            confirmSlide += 3;
            drawConfirmBanner(graphics, 5);
            // The line is centred on x 120 and confirmSlide pixels wide, so it is about 100 pixels
            // wide when the save fires.
            graphics.fillRect(120 - confirmSlide / 2, 156, confirmSlide, 1);
            if (confirmSlide >= 100)
            {
                GameScreen screen = this;
                closeConfirm(false);
                // The summary and the success message follow only a written game record.
                if (screen.saveGame(screen.menuSelection + 2))
                {
                    screen.recordSave(screen.pendingSaveSlot);
                    screen.messageShowing = true;
                    screen.messageIndex = 11;
                }
                // Resetting both fields stops the animation, and the second closeConfirm leaves
                // confirmOpen false, so no banner follows the save.
                saveConfirming = false;
                confirmSlide = 0;
                closeConfirm(false);
            }
        }
        else if (confirmOpen)
        {
            drawConfirmBanner(graphics, 0);
        }
    }

    /**
     * Hides the confirm banner and collapses it to zero height so that it grows again next time.
     */
    public final void closeConfirm(boolean confirmed)
    {
        confirmOpen = false;
        confirmWidth = 0;
    }

    /**
     * Draws a full-width band centred on y 160 - Config.lineHeight that grows 5 pixels per frame
     * to twice the line height, and shows the chosen confirmTexts entry only once the band is
     * full. With a line height of 16 the band reaches 32 in seven frames (5, 10, ..., 30, then 35
     * clamped to 32).
     */
    public final void drawConfirmBanner(final Graphics graphics, int textIndex)
    {
        // The clip is reset first because earlier drawing in the same frame may have left a
        // narrower one.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(76, 41, 54);
        graphics.fillRect(0, 160 - Config.lineHeight - confirmWidth / 2, 240, confirmWidth);
        if (confirmWidth < Config.lineHeight << 1)
        {
            confirmWidth += 5;
            if (confirmWidth > Config.lineHeight << 1)
            {
                confirmWidth = Config.lineHeight << 1;
            }
        }
        else
        {
            graphics.setColor(0xFFFFFF);
            graphics.drawString(confirmTexts[textIndex], 120, 160 - Config.lineHeight - confirmWidth / 2 + Config.lineHeight / 2, 17);
        }
    }

    /**
     * Moves the slot highlight up, wrapping from 0 to 2; it is ignored while a banner is open or a
     * save is in progress.
     */
    public final void moveSaveUp()
    {
        if (saveConfirming || confirmOpen)
        {
            return;
        }
        if (menuSelection > 0)
        {
            --menuSelection;
        }
        else
        {
            menuSelection = 2;
        }
    }

    public final void moveSaveDown()
    {
        if (saveConfirming || confirmOpen)
        {
            return;
        }
        if (menuSelection < 2)
        {
            ++menuSelection;
        }
        else
        {
            menuSelection = 0;
        }
    }

    /**
     * Updates the highlighted slot's summary row and writes all three rows to record 1. slot is
     * stored as the location index; the other values are partyIds[0], levels[0], gold and today's
     * date.
     */
    private void recordSave(int slot)
    {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        Object placeholder = null;
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            saveSlotLocation[menuSelection] = slot;
            saveSlotData[menuSelection][0] = player.partyIds[0];
            saveSlotData[menuSelection][1] = player.levels[0];
            saveSlotData[menuSelection][2] = player.gold;
            // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH counts from 0,
            // hence the + 1.
            saveSlotData[menuSelection][3] = calendar.get(1);
            saveSlotData[menuSelection][4] = calendar.get(2) + 1;
            saveSlotData[menuSelection][5] = calendar.get(5);
            for (int j = 0; j < 3; ++j)
            {
                dataStream.writeInt(saveSlotLocation[j]);
                for (int k = 0; k < 6; ++k)
                {
                    dataStream.writeInt(saveSlotData[j][k]);
                }
            }
            byte[] bytes = byteStream.toByteArray();
            // Exceptions here print a stack trace; by then the in-memory row has already been
            // updated.
            Game.instance.saveStore.writeRecord(1, bytes, 0, bytes.length);
            dataStream.close();
            byteStream.close();
        }
        catch (Exception e)
        {
            Exception e1 = e;
            e.printStackTrace();
        }
    }

    public final void setPrompt(String promptText)
    {
        // Assigns only when the stored or new text is null, or the two differ.
        if (this.promptText == null || promptText == null || !promptText.equals(this.promptText))
        {
            this.promptText = promptText;
        }
    }

    /**
     * Runs one tick of the scripted story, selected by storyStage, while storyActive is set.
     * Scripted stages steer the player with keys passed to the map screen and queue dialog lines,
     * and advance once the player reaches a tile or a conversation ends. Cases 27, 31 and 34 never
     * change storyStage themselves, and stages without a case do nothing.
     */
    public final void updateStory()
    {
        if (!storyActive)
        {
            return;
        }
        switch (storyStage)
        {
        // Stage 25 waits 20 ticks, then steps the map with synthetic keys until the player
        // reaches row 6 and column 7. storyBlocking is dropped around each injected key so
        // the map accepts it, then restored.
        case 25:
            storyBlocking = true;
            if (storySubStep < 20)
            {
                ++storySubStep;
            }
            else if (player.getTileRow(0) < 6)
            {
                storyBlocking = false;
                Game.instance.mapScreen.keyPressed(-2);
                storyBlocking = true;
            }
            else if (player.getTileCol(0) < 7)
            {
                storyBlocking = false;
                Game.instance.mapScreen.keyPressed(-4);
                storyBlocking = true;
            }
            else
            {
                storyBlocking = false;
                Game.instance.mapScreen.keyPressed(1000);
                storyBlocking = true;
                if (player.direction == -1)
                {
                    player.frameIndex = 0;
                    storyEventIndex = 0;
                    queueStoryLine(0, -1, -1, -1, player.names[0], storyEventIndex++);
                    currentDialog = popDialog();
                    // Advances only once the player has stopped, so the intro line is queued once.
                    ++storyStage;
                }
            }
            break;
        // Ends the scripted sequence and moves to 27. Because storyActive is now false, stage 27
        // runs only once storyActive is set again.
        case 26:
            storyBlocking = false;
            storyActive = false;
            ++storyStage;
            break;
        // Each tick holds the player and keeps mapScreen.hasEvents set; nothing in this method
        // leaves stage 27.
        case 27:
            storyBlocking = true;
            Game.instance.mapScreen.hasEvents = true;
            break;
        // Moves the player until its tile row is 13, then queues the five-line exchange
        // using story lines 1 to 5.
        case 30:
            if (player.getTileRow(0) != 13)
            {
                storyBlocking = false;
                Game.instance.mapScreen.keyPressed(-2);
                storyBlocking = true;
            }
            else
            {
                storyBlocking = false;
                Game.instance.mapScreen.keyPressed(1000);
                storyBlocking = true;
                storyEventIndex = 1;
                queueStoryLine(0, -1, -1, -1, player.names[0], storyEventIndex++);
                queueStoryLine(6, -1, -1, -1, "\u6e5b\u8fb0\u5b89", storyEventIndex++);
                queueStoryLine(0, -1, -1, -1, player.names[0], storyEventIndex++);
                queueStoryLine(6, -1, -1, -1, "\u6e5b\u8fb0\u5b89", storyEventIndex++);
                queueStoryLine(0, -1, -1, -1, player.names[0], storyEventIndex++);
                currentDialog = popDialog();
                ++storyStage;
                storySubStep = 0;
            }
            break;
        // After the conversation ends, three rewards follow one at a time: 1000 gold, 5 of item 0,
        // then 3 of item 1. Each waits until the previous popup has fully closed, since
        // drawMessagePopup clears messageShowing only after shrinking. After the last one, key -3
        // is sent to the map every tick.
        case 31:
            if (!dialogActive)
            {
                if (storySubStep == 0)
                {
                    storySubStep = 1;
                    messageShowing = true;
                    messageIndex = 27;
                    // The reward text is written into entry 27, which the popup then reads through
                    // messageIndex.
                    messages[27] = "\u83b7\u5f97\u91d1\u94b11000";
                    player.gold += 1000;
                }
                else if (storySubStep == 1 && !messageShowing)
                {
                    storySubStep = 2;
                    messageShowing = true;
                    messageIndex = 27;
                    messages[27] = "\u83b7\u5f97\u9762\u5305x5";
                    player.addItem(0, 5);
                }
                else if (storySubStep == 2 && !messageShowing)
                {
                    storySubStep = 3;
                    messageShowing = true;
                    messageIndex = 27;
                    messages[27] = "\u83b7\u5f97\u9e21\u817fx3";
                    player.addItem(1, 3);
                }
                else if (!messageShowing)
                {
                    storyBlocking = false;
                    Game.instance.mapScreen.keyPressed(-3);
                    storyBlocking = true;
                }
            }
            break;
        case 32:
            Game.instance.mapScreen.hasEvents = false;
            storySubStep = 0;
            if (player.getTileRow(0) != 23)
            {
                storyBlocking = false;
                Game.instance.mapScreen.keyPressed(-1);
                storyBlocking = true;
            }
            else
            {
                storyBlocking = false;
                storyActive = false;
                Game.instance.mapScreen.keyPressed(1000);
                queueStoryLine(0, -1, -1, -1, player.names[0], storyEventIndex++);
                queueStoryLine(0, -1, -1, -1, player.names[0], storyEventIndex++);
                currentDialog = popDialog();
                ++storyStage;
            }
            break;
        // Runs only after storyActive is set again. It jumps storyEventIndex to 8 and queues the
        // last line under the same speaker name as the kind 6 lines of stage 30.
        case 33:
            storyEventIndex = 8;
            queueStoryLine(6, -1, -1, -1, "\u6e5b\u8fb0\u5b89", storyEventIndex++);
            currentDialog = popDialog();
            ++storyStage;
            break;
        // Waits for the dialog to finish, then releases the player, stops the script and switches
        // the game to screen 3.
        case 34:
            if (!dialogActive)
            {
                storyBlocking = false;
                storyActive = false;
                Game.instance.switchTo(3);
            }
            break;
        }
    }

    /**
     * Builds an entry in popDialog's format: kind, then -1 for stage, x and y, then the speaker,
     * the separator character and the line. popDialog turns it into dialogStage -1, which gives a
     * green speaker name, with the portrait anchor at (-1, -1).
     */
    private void queueStoryLine(int kind, int arg1, int arg2, int arg3, String speaker, int lineIndex)
    {
        queueDialog(new StringBuffer().append(kind).append("~").append(-1).append("~").append(-1).append("~").append(-1).append("~").append(speaker).append("\uff1a").append(storyLines[lineIndex]).toString());
    }

    /**
     * Blinks a 3-pixel border while the HP at index 0 is above 0 but under half of its maximum:
     * yellow, 10 frames on and 10 off, and red, 5 on and 5 off, once under 30%. The thresholds use
     * integer division, so with a maximum of 95 the limits are 47 and 28, and HP 47 shows nothing.
     */
    public final void drawLowHealthWarning(final Graphics graphics)
    {
        int level = 0;
        graphics.setClip(0, 0, 240, 320);
        for (int i = 0; i < 1; ++i)
        {
            if (player.hp[0] < player.maxHp[0] * 50 / 100 && player.hp[0] > 0)
            {
                level = 1;
                break;
            }
        }
        for (int i = 0; i < 1; ++i)
        {
            // The second test runs after the first and overrides it, so HP under 30% always picks
            // red.
            if (player.hp[0] < player.maxHp[0] * 30 / 100 && player.hp[0] > 0)
            {
                level = 2;
                break;
            }
        }
        if (level == 1)
        {
            ++alertTimer;
            graphics.setColor(0xFFFF00);
            if (alertTimer % 20 < 10)
            {
                graphics.fillRect(0, 0, 240, 3);
                graphics.fillRect(0, 317, 240, 3);
                graphics.fillRect(0, 0, 3, 320);
                graphics.fillRect(237, 0, 3, 320);
            }
        }
        else if (level == 2)
        {
            ++alertTimer;
            graphics.setColor(0xFF0000);
            if (alertTimer % 10 < 5)
            {
                graphics.fillRect(0, 0, 240, 3);
                graphics.fillRect(0, 317, 240, 3);
                graphics.fillRect(0, 0, 3, 320);
                graphics.fillRect(237, 0, 3, 320);
            }
        }
        // alertTimer only goes negative after int overflow; resetting it to 0 keeps the % tests in
        // their normal range.
        if (alertTimer < 0)
        {
            alertTimer = 0;
        }
    }
}
