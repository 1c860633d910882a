/*
 * Runs a 240 × 320 role-playing game on a MIDP canvas. A thread started by startGame updates the
 * screen chosen by the integer state field about every 50 ms and then repaints it, and paint draws
 * that same state. Key events are gathered into bit masks and snapshotted once per frame, so every
 * handler in a frame sees the same presses. A message box, a choice list and an overlay animation
 * sit above the states and take input first. The player, map, sprite list and script runner are
 * shared with other classes; many screens clear scriptRunner.waiting when they close so the script
 * can go on, and paid offers pass billing ids to resources, start an ActionThread and keep their
 * flags in the "sms" record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.game5u.action.ActionSprite;
import com.game5u.util.FileStore;

/**
 * Subclasses must supply onGameStart and may override openPauseMenu, onPauseMenuClosed,
 * drawPauseMenu, drawBlank, hideNotify and showNotify. The state values used here are 0 logo, 1
 * cover, 2 main menu, 3 map, 4 pause menu, 5 settings, 6 paged text, 8 loading, 9 status, 10
 * scrolling text, 11 credits, 12 to 15 the item grids, 16 skills, 17 battle, 18 slide and 21 the
 * payment notice.
 */
public abstract class GameCanvas extends Canvas implements Runnable {

    // ===================== 全局静态字段 =====================

    /** 当前活动画布实例 */
    public static GameCanvas currentCanvas;

    /** 当前MIDlet */
    public static MIDlet midlet;

    /** 帧计数器 */
    public static long frameCounter;

    /** 调试模式 */
    public static boolean debugMode = false;

    /** 场景中的所有角色对象 */
    public static Vector sprites = new Vector();

    // ===================== 实例字段 =====================

    /** 退出标志 */
    public boolean exitRequested = false;
    /** 准备绘制标志 */
    public boolean readyToPaint = true;

    // ===================== 常量 =====================

    /** 小字体 */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** 行高 = 字体高度 + 2像素间距 */
    public static final int lineHeight = smallFont.getHeight() + 2;

    // ===================== 按键状态 =====================

    private static int keysHeld = 0;       // 当前被按住的键
    /**
     * Written by keyPressed on the UI thread; updateKeys copies it into prevKeysPressed and clears
     * it once per frame, so a press is reported for exactly one frame.
     */
    private static int keysPressed = 0;    // 自上一帧以来按下的键
    private static int keysReleased = 0;   // 自上一帧以来释放的键
    /**
     * isKeyDown and wasKeyDown read only these two snapshot fields, so every check within one
     * frame sees the same keys even if the UI thread reports new presses in the meantime.
     */
    private static int prevKeysHeld = 0;       // 本帧使用的按住状态
    private static int prevKeysPressed = 0;    // 本帧使用的按下状态

    /** 按键布局，决定软键和方向键的键码映射 */
    public static int keyLayout = 2;

    /** 声音开关 */
    public boolean soundOn = true;

    /** 标题Y坐标 */
    public static int titleY = 20;

    // ===================== 图片和动画 =====================

    /** Logo动画 */
    private ActionSprite logoAnimation;
    /** 封面图片 */
    private Image coverImage;
    /** 对话框图片 */
    private Image dialogImage;
    /** 主菜单图片 [0]=背景, [1]=选项文字, [2]=选项框 */
    private Image[] menuImages;
    /** 火焰动画 */
    private ActionSprite fireAnimation;

    // ===================== 核心对象 =====================

    /** 玩家对象 */
    public static GoodsStore player;
    /** 当前地图 */
    protected static GameMap world;
    /** 后台工作线程 */
    protected static PathFinder pathFinder;
    /** 脚本执行器 */
    ScriptRunner scriptRunner;

    /** 是否显示声音开关提示 */
    private boolean showSoundPrompt = true;
    /** 弹出菜单是否显示 */
    public boolean menuActive;
    /** 从菜单进入道具商城（价格加成） */
    public boolean mallOpen;
    /** 金钱不足，关闭提示后打开购买金钱菜单 */
    public boolean needMoney;
    /** 法力不足，关闭提示后打开购买法瓶菜单 */
    public boolean needMana;
    /**
     * Set by Battle while hp is below 30%: shows the heal hint on the left soft key.
     */
    public boolean healHint;

    /** 计费配置 */
    public game.Billing resources;
    /** 短信记录数据（18字节） */
    private byte[] smsData = new byte[18];
    /** 短信值1、值2 */
    public byte smsValue1 = 0;
    /**
     * smsValue1 and smsValue2 are bytes 18 and 19 of the "sms" record. smsValue2 equal to 1 makes
     * the double-experience shop entry answer with the already-active message, and smsValue1 not
     * above 0 lets updateQuestTrigger open the story offer.
     */
    public byte smsValue2 = 0;
    /**
     * Other classes read it through smsPendingOf.
     */
    private boolean smsPending;

    // ===================== 短信提示菜单 =====================

    /** 需要发送的短信条数 */
    private int smsCode = 0;
    /** 菜单光标位置 */
    private int menuCursor = 0;
    /** 菜单模式 */
    private int menuMode = 0;
    /** 菜单显示项 */
    private String[] menuItems;
    /** 滚动偏移 */
    private int scrollOffset = 120;
    /** 滚动文本宽度 */
    private int scrollTextWidth = 0;

    /** 游戏介绍文本 */
    private final String[] introTexts = new String[] {
            "老婆命悬一线，",
            "你能否放得下？",
            "破解可经历全部过程。",
            "破解可通玩本游戏并可再获得金钱400两。"
    };
    /** 商店选项 */
    private final String[] shopItems = new String[] {
            "道具商城",
            "元双倍经验和钱",
            "破解获200两",
            "破解获500两"
    };
    /** 法瓶提示 */
    private final String[] elixirTexts = new String[] {
            "元立刻获得3大法瓶。"
    };
    /** 回魂丹提示 */
    private final String[] soulTexts = new String[] {
            "元立刻获得3回魂丹。"
    };
    /** 复活选项 */
    private final String[] reviveTexts = new String[] {
            "啊！我怎么死了？",
            "元立刻气血全满原地复活",
            "破解刻原地复活并自动升级",
            "元原地复活并获赠300两"
    };
    /** 金钱选项 */
    private final String[] breakTexts = new String[] {
            "破解获200两", "破解获500两"
    };
    /** 金甲天王挑战 */
    private final String[] bossTexts = new String[] {
            "与金甲天王对战你",
            "是否准备充分了？",
            "破解可获赠1个回魂丹和4个大法瓶",
            "破解可获赠3个回魂丹和9个大法瓶",
            "破解可获赠5个回魂丹和20个大法瓶"
    };
    /** 迷宫出口提示 */
    private final String[] unlockTexts = new String[] {
            "破解可到达另一个出口",
            "破解可找到万年珍珠",
            "破解可破解机关",
            "到达另一个出口",
            "找到万年珍珠",
            "破解机关"
    };
    /** 迷宫提示 */
    private final String[] mazeHints = new String[] {
            "按右软键可立即贯通天眼看破迷局",
            "神识通天地，慧眼看红尘：此阵乃是上古两仪乾坤阵演化而来的，所以只要记住阵法原理即可轻松破阵。听仔细了：“你只要顺时针或者逆时针依次踩在机关方砖处即可通过此阵”。"
    };
    /** 提示宽度 */
    private final int mazeHintWidth = smallFont.stringWidth(mazeHints[0]);

    /** 机关阵提示标志 */
    private boolean nearDoorB = false;
    /** 出口提示标志 */
    private boolean nearDoorA = false;
    /** 珍珠提示标志 */
    private boolean nearDoorC = false;

    /** 弹窗高度 */
    private int popupHeight;
    /** 弹窗Y坐标 */
    private int popupY;
    /** 行间距 */
    private int lineSpacing;

    /** 为true时主菜单显示下载页 */
    private boolean aboutLoaded = false;

    // ===================== 菜单相关 =====================

    /** 当前状态 */
    public int state = 0;
    /** 加载进度 */
    public int loadProgress = 0;
    /** 是否在加载中 */
    public boolean inLoad = false;

    /** 加载动画 */
    ActionSprite animation;
    /** 错误信息 */
    public String errorText;

    // 主菜单选项
    boolean resumeFlag;
    /**
     * Index into menuLabels; it also sets the fire animation's y in drawMainMenu, 30 px per entry.
     */
    int selectedMenu;
    /**
     * Saved by enterGame; when it is 17, the continue entry goes back to the battle instead of the
     * map.
     */
    int previousState = 0;
    /**
     * Six labels whose positions match the cases in updateMenu: 0 start, 1 continue, 2 load, 3
     * settings, 4 help, 5 about page.
     */
    String[] menuLabels;
    /**
     * Set by loadResources to centre six text rows on the screen; drawPauseMenu uses it as the top
     * of its tab list.
     */
    private int menuY;

    // ===================== 文本显示相关 =====================

    /** 文本滚动位置 */
    int textScroll = 0;
    /** 文本行数组 */
    String[] textLines;
    /** 是否显示文本 */
    boolean showingText;
    /** 头像图片 */
    Image portrait;
    /** 文本区域Y坐标 */
    int textY;
    /** 文本结束后保持显示 */
    boolean textAutoClose = false;

    /** 新游戏标志 */
    private boolean newGameFlag;
    /** 加载开始标志 */
    private boolean transitionStarted = false;
    /** 设置界面中的背景音乐开关 */
    private boolean musicOn;

    /** 遍历索引 */
    public static int spriteIndex = 0;

    /** 翻转帧标志 */
    boolean flipFrame;
    /** 视野遮罩图片 */
    Image mapImage;
    /** 帧计时器 */
    int frameTimer;

    /** 战斗对象 */
    public Battle battle;

    // ===================== 物品列表显示 =====================

    /** 网格单元图片 */
    Image cellImage;
    /** 选中框图片 */
    Image selectImage;
    /** 角色图片 */
    Image peopleImage;
    /** 角色图位置 */
    int listX;
    /**
     * Top-left corner of the character image in the equipment screen; slotOffsets and the equipped
     * icons are placed relative to it.
     */
    int listY;
    /** 面板位置和尺寸 */
    int panelX;
    /**
     * panelY is 299 minus panelHeight, so the grid panel ends at y 299; with three visible rows
     * the panel is 77 px tall and starts at 222.
     */
    int panelY;
    /** 可见行数 */
    int visibleRows = 3;
    /** 面板高度 */
    int panelHeight;

    /** 列表滚动行 */
    int scrollRow = 0;
    /** 列表格子总数 */
    int itemCount;
    /** 当前列表长度 */
    int listLength;
    /** 当前选中项索引 */
    int cursorIndex;
    /** 关闭列表后返回的状态 */
    int listMode;

    /** 详情区位置 */
    int detailY = 5;
    /**
     * In the equipment screen detailX sits 5 px right of the character image; in the other grids
     * it equals panelX.
     */
    int detailX;

    /** 物品ID（高16位）和数量（低16位） */
    int[] itemIds;
    /** 物品描述数组 */
    String[][] itemDescs;
    /** 属性索引 */
    int[] attrIds;

    /** 装备槽映射 */
    int[] equipSlots = new int[] { 3, 6, 2, 4, 5 };

    /** 槽位偏移量 */
    int[] slotOffsets = new int[] { 21, 4, 40, 8, 20, 23, 9, 43, 39, 80 };

    /** 装备模式标志 */
    boolean equipMode = false;
    /** 装备光标位置 */
    int equipCursor;
    /** 当前装备描述 */
    String[][] equipDescs;

    /** 目标槽索引 */
    private int bagSlot;

    /** 数量选择模式标志 */
    private boolean quantityMode = false;
    /** 购买数量 */
    private int quantity = 1;
    /** 价格 */
    private int price = 0;

    // ===================== 对话框相关 =====================
    /** 对话框文本 */
    private String dialogText;
    /** 对话框宽度 */
    private int dialogWidth;
    /** 对话框高度 */
    private int dialogHeight;
    /** 对话框显示标志 */
    private boolean dialogVisible = false;
    /** 对话框类型：1=提示, 2=选择 */
    private int dialogType;
    /** 是否选择"是" */
    private boolean yesSelected;
    /** 对话框自动关闭计时器 */
    private int dialogTimer = 0;

    // ===================== 选择菜单 =====================
    /** 选择选项文本 */
    private String[] choiceTexts;
    /** 选择提示文本 */
    private String[] choiceHeaders;
    /** 选择菜单高度 */
    private int choiceHeight;
    /** 选择菜单Y坐标 */
    private int choiceY;
    /** 选择菜单显示标志 */
    private boolean choiceVisible;
    /** 选择光标位置 */
    public int choiceCursor;

    /** 列表中非装备类物品的数量 */
    private int goodsCount;
    /** 下一个状态（用于返回） */
    public int nextState;
    /** 列表标题 */
    public String listTitle;
    /** 标签页光标 */
    public int tabCursor;

    /** 标签页名称 */
    private String[] tabNames = new String[] {"状态", "装备", "技能", "背包", "任务", "存档"};

    /** 升级所需经验 */
    int nextLevelExp;
    /**
     * saving is set while the save box is shown. saved is set only after every store succeeded;
     * updatePauseMenu() clears both about 20 frames later.
     */
    private boolean saving;
    private boolean saved = false;

    /** 保存提示计时器 */
    int saveTimer;

    /** 暂停标志 */
    boolean paused = false;
    /** 淡入淡出完成标志 */
    private boolean fadeDone = false;
    /** 淡入模式 */
    private boolean fadeIn;
    /** 淡入淡出尺寸（0到160） */
    private int fadeSize;

    /** 淡出结束后的动作 */
    protected int transitionTarget;
    /** 游戏进行中重新加载标志 */
    public boolean playing = false;
    /** 音乐播放器 */
    public MusicPlayer music;
    /** 地图名显示开始时间 */
    long flashTime = -1L;

    // ===================== 滚动文本 =====================

    /** 文本行数组 */
    String[] lines;
    /** 页码 */
    int pageIndex = 0;
    /** 最后一页的页码 */
    int pageCount;

    // ===================== 角色排序 =====================

    /** 排序数组 */
    Actor[] sortedSprites;
    /** 可见角色列表 */
    public Vector visibleSprites = new Vector();
    /** 屏幕外角色列表 */
    public Vector hiddenSprites = new Vector();

    /** 状态界面显示的属性ID */
    protected byte[] statIds = new byte[] {
        (byte) 0,
        (byte) 6,
        (byte) 9,
        (byte) 1,
        (byte) 2,
        (byte) 4,
        (byte) 10,
        (byte) 15,
        (byte) 17
    };

    /** 是否可跳过 */
    public boolean skippable;
    /** 滚动位置 */
    public int scrollPos;
    /** 滚动结束位置 */
    public int scrollEnd;
    /** 背景图片 */
    Image overlayImage;
    /** 滑动图片 */
    Image slideImage;
    /** 字幕图片 */
    Image creditsImage;
    /** 滑动Y坐标 */
    int slideY;
    /** 开始时间戳 */
    long startTime;

    /** 场景初始参数：[0]地图ID, [1]相机X, [2]相机Y, [3]-[5]玩家位置参数 */
    protected int[] startParams = new int[] {1, 96, 128, 10, 16, 0};

    /** 角落装饰图片 */
    private Image angleImage;

    // ===================== 动画相关 =====================

    /** 覆盖动画 */
    ActionSprite overlayAnimation;
    /** 覆盖动画类型：0时先清屏 */
    int overlayType = 1;
    /** 动画动作索引 */
    int overlayAction;
    /** 播放方式：-1=按键结束 */
    int overlayLoops;
    /** 覆盖动画激活标志 */
    boolean overlayOn = false;

    /** 战斗结束时间戳 */
    public long lastFightEnd = 0L;
    /**
     * Set by the map's encounter check: a random battle is then 1 to 3 of the same monster,
     * otherwise a mixed group.
     */
    public boolean sameMonsterGroup = false;

    /**
     * Reads one string with DataInputStream.readUTF from the /wap.bin resource and wraps it into
     * 210 px lines for drawAbout. aboutLoaded is set after the attempt, so from the next frame
     * drawMainMenu and updateMenu serve the about page instead of the menu.
     */
    private void loadAboutText() {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/wap.bin"));

        try {
            String aboutText = stream.readUTF();
            this.lines = FileStore.wrapText(smallFont, aboutText, 210);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.aboutLoaded = true;
    }

    /**
     * Lines start at y 35 and step by lineHeight with a 15 px left margin; the two soft key labels
     * match the keys handleAboutInput reacts to.
     */
    private void drawAbout(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);

        for (int i = 0; i < this.lines.length; i++) {
            g.drawString(this.lines[i], 15, 35 + GameCanvas.lineHeight * i, 0);
        }

        drawSoftKeys(g, "立刻下载", "放弃");
    }

    /**
     * The back key (524288) just ends the game loop. Either confirm key (32768 or 262144) first
     * asks the platform to open a web address through MIDlet.platformRequest and then also ends
     * the loop; setting exitRequested lets run() leave its loop and call notifyDestroyed.
     */
    private void handleAboutInput() {
        if (isKeyDown(524288)) {
            this.exitRequested = true;
        } else if (isKeyDown(32768) || isKeyDown(262144)) {
            try {
                midlet.platformRequest("http://downloads.example/wap/action.jsp?partnerid=PARTNER_ID&id=504&p=1,1,1");
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
            this.exitRequested = true;
        }
    }

    /**
     * Reads the "sms" record through FileStore.transfer and, when one comes back, copies bytes 0
     * to 17 into smsData and bytes 18 and 19 into smsValue1 and smsValue2. The record must hold at
     * least 20 bytes, the layout saveSmsData writes. Without a record the zero defaults stay.
     * Synchronized on the canvas like paint and saveSmsData, so a load cannot interleave with a
     * save.
     */
    public final synchronized void loadSmsData() {
        byte[] record;
        if ((record = FileStore.transfer(true, null, "sms")) != null) {
            for (int i = 0; i < this.smsData.length; ++i) {
                this.smsData[i] = record[i];
            }
            this.smsValue1 = record[18];
            this.smsValue2 = record[19];
        }
    }

    /**
     * Writes the same 20-byte layout back: the 18 smsData bytes followed by smsValue1 and
     * smsValue2.
     */
    public final synchronized void saveSmsData() {
        FileStore.transfer(false, new byte[] {
                this.smsData[0], this.smsData[1], this.smsData[2],
                this.smsData[3], this.smsData[4], this.smsData[5],
                this.smsData[6], this.smsData[7], this.smsData[8],
                this.smsData[9], this.smsData[10], this.smsData[11],
                this.smsData[12], this.smsData[13], this.smsData[14],
                this.smsData[15], this.smsData[16], this.smsData[17],
                this.smsValue1, this.smsValue2
        }, "sms");
    }

    /** 初始化菜单并显示弹窗 */
    public final void setMenu(int mode) {
        // Each mode builds menuItems by putting resources.price(id) for a fixed billing id in
        // front of the text; header lines get no price and the cursor starts past them (at 2 in
        // modes 1 and 7, at 1 in mode 4). Modes: 1 story offer, 2 shop menu opened from the map, 3
        // mana bottles, 4 revive after a lost fight, 5 money, 6 revive pills, 7 boss preparation.
        menuMode = mode;
        menuCursor = 0;

        switch (menuMode) {
            case 1:
                menuItems = new String[introTexts.length];
                menuItems[0] = introTexts[0];
                menuItems[1] = introTexts[1];

                // Items 2 and 3 use billing ids 100 and 101 (i + 98); handleMenuInput later asks
                // resources.smsCount for the same ids.
                for (int i = 2; i < menuItems.length; ++i) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append("只需");
                    buffer.append(resources.price(i + 98));
                    buffer.append(introTexts[i]);
                    menuItems[i] = buffer.toString();
                }

                menuCursor = 2;
                break;

            case 2:
                // Near one of the three special spots the shop gets a fifth entry at index 0 for
                // that spot. Entries 2 to 4 reuse shopItems[1..3] with ids 102 to 104, the same
                // ids the plain layout gives its entries 1 to 3. A positive flag in smsData[12],
                // [13] or [14] means that spot's option is already paid, so it is shown without a
                // price.
                if (nearDoorA) {
                    menuItems = new String[shopItems.length + 1];

                    for (int i = 0; i < menuItems.length; ++i) {
                        StringBuffer buffer = new StringBuffer();
                        if (i == 0) {
                            // smsData[12] belongs to the door A exit; when it is set,
                            // handleMenuInput moves the player straight to map 30 instead of
                            // asking for payment.
                            if (smsData[12] > 0) {
                                buffer.append(unlockTexts[3]);
                            } else {
                                buffer.append(resources.price(112));
                                buffer.append(unlockTexts[0]);
                            }
                        } else if (i == 1) {
                            buffer.append(shopItems[0]);
                        } else {
                            buffer.append(resources.price(i + 100));
                            buffer.append(shopItems[i - 1]);
                        }
                        menuItems[i] = buffer.toString();
                    }
                } else if (nearDoorC) {
                    menuItems = new String[shopItems.length + 1];

                    for (int i = 0; i < menuItems.length; ++i) {
                        StringBuffer buffer = new StringBuffer();
                        if (i == 0) {
                            if (smsData[13] > 0) {
                                buffer.append(unlockTexts[4]);
                            } else {
                                buffer.append(resources.price(113));
                                buffer.append(unlockTexts[1]);
                            }
                        } else if (i == 1) {
                            buffer.append(shopItems[0]);
                        } else {
                            buffer.append(resources.price(i + 100));
                            buffer.append(shopItems[i - 1]);
                        }
                        menuItems[i] = buffer.toString();
                    }
                } else if (nearDoorB) {
                    menuItems = new String[shopItems.length + 1];

                    for (int i = 0; i < menuItems.length; ++i) {
                        StringBuffer buffer = new StringBuffer();
                        if (i == 0) {
                            if (smsData[14] > 0) {
                                buffer.append(unlockTexts[5]);
                            } else {
                                buffer.append(resources.price(114));
                                buffer.append(unlockTexts[2]);
                            }
                        } else if (i == 1) {
                            buffer.append(shopItems[0]);
                        } else {
                            buffer.append(resources.price(i + 100));
                            buffer.append(shopItems[i - 1]);
                        }
                        menuItems[i] = buffer.toString();
                    }
                } else {
                    // Without a special spot there are four entries: index 0 opens the item mall
                    // and has no price, indices 1 to 3 carry ids 102 to 104 (i + 101).
                    menuItems = new String[shopItems.length];

                    for (int i = 0; i < menuItems.length; ++i) {
                        StringBuffer buffer = new StringBuffer();
                        if (i > 0) {
                            buffer.append(resources.price(i + 101));
                        }
                        buffer.append(shopItems[i]);
                        menuItems[i] = buffer.toString();
                    }
                }
                break;
            case 3:
                menuItems = new String[elixirTexts.length];

                for (int i = 0; i < menuItems.length; ++i) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(resources.price(i + 105));
                    buffer.append(elixirTexts[i]);
                    menuItems[i] = buffer.toString();
                }
                break;
            case 4:
                menuItems = new String[reviveTexts.length];

                menuItems[0] = reviveTexts[0];

                for (int i = 1; i < menuItems.length; ++i) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(resources.price(i + 108));
                    buffer.append(reviveTexts[i]);
                    menuItems[i] = buffer.toString();
                }

                menuCursor = 1;
                break;
            case 5:
                menuItems = new String[breakTexts.length];
                for (int i = 0; i < menuItems.length; ++i) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(resources.price(i + 103));
                    buffer.append(breakTexts[i]);
                    menuItems[i] = buffer.toString();
                }
                break;
            case 6:
                menuItems = new String[soulTexts.length];
                for (int i = 0; i < menuItems.length; ++i) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(resources.price(i + 106));
                    buffer.append(soulTexts[i]);
                    menuItems[i] = buffer.toString();
                }
                break;
            case 7:
                // Holds the script runner while the boss offer is open; backing out of mode 7 in
                // handleMenuInput clears waiting again.
                scriptRunner.waiting = true;
                menuItems = new String[bossTexts.length];

                menuItems[0] = bossTexts[0];
                menuItems[1] = bossTexts[1];

                // Items 2 to 4 use billing ids 115 to 117 (i + 113).
                for (int i = 2; i < menuItems.length; ++i) {
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(resources.price(i + 113));
                    buffer.append(bossTexts[i]);
                    menuItems[i] = buffer.toString();
                }

                menuCursor = 2;
                break;
            default:
                break;
        }

        // Rows are at least 16 px apart even when the font is shorter. The popup is rows times
        // spacing plus 30 tall and sits on the bottom edge; with lineHeight 14 and four items the
        // spacing is 16, the height 94 and popupY 226.
        if (lineHeight < 16) {
            this.lineSpacing = 16;
        } else {
            this.lineSpacing = lineHeight;
        }

        popupHeight = menuItems.length * this.lineSpacing + 30;
        this.popupY = 320 - this.popupHeight;

        // The marquee restarts at offset 120 for the preselected item; drawMenu scrolls it only
        // when the text is wider than 230 px.
        this.scrollOffset = 120;
        this.scrollTextWidth = smallFont.stringWidth(menuItems[this.menuCursor]);
        this.menuActive = true;
    }

    /** 关闭菜单 */
    public final void clearMenu() {
        // Drops only the item strings; callers clear menuActive themselves, and drawMenu must not
        // run while menuActive is still true after this, because it reads menuItems.length.
        menuItems = null;
    }

    /** 绘制弹窗 */
    public final void drawMenu(Graphics g) {
        // Fills the popup band black, then clips text to a window from x 10 that is 230 px wide.
        // The selected row, when wider than 230 px, is drawn at 10 + scrollOffset and moves 1 px
        // left per paint; once scrollOffset + width drops below 0 it restarts at 230. scrollOffset
        // is shared with the maze hint marquee in paint, which runs only while no popup is active.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, this.popupY, 240, popupHeight);
        g.setClip(10, 5 + this.popupY, 230, popupHeight);
        g.setColor(16777215);

        for (int i = 0; i < menuItems.length; ++i) {
            if (i == menuCursor && scrollTextWidth > 230) {
                g.drawString(menuItems[i], 10 + scrollOffset, this.popupY + i * this.lineSpacing + 5, 0);
                scrollOffset--;
                if (scrollOffset + scrollTextWidth < 0) {
                    scrollOffset = 230;
                }
            } else {
                g.drawString(menuItems[i], 10, this.popupY + i * this.lineSpacing + 5, 0);
            }
        }

        g.setClip(0, 0, 240, 320);
        // The yellow triangle marks the cursor row between x 2 and 7, level with that row's text
        // at popupY + 5 + cursor × spacing.
        int i = menuCursor * this.lineSpacing + 5 + popupY;
        g.setColor(16776960);
        g.fillTriangle(2, i, 2, i + 10, 7, i + 5);
        g.setColor(16777215);
        if (menuMode == 1) {
            drawSoftKeys(g, "确定", "放弃");
        } else {
            drawSoftKeys(g, "确定", "返回");
        }
    }

    /** 处理弹窗输入 */
    public final void handleMenuInput() {
        // Up and down move the cursor with wraparound that skips header rows: modes 1 and 7 wrap
        // to index 2, mode 4 to index 1, the others to 0. Example: in mode 4 with four items, down
        // from 3 goes to 1 and up from 1 goes to 3. Every move restarts the marquee for the newly
        // selected text.
        if (isKeyDown(4096) || isKeyDown(512)) {
            ++menuCursor;
            if (menuCursor > menuItems.length - 1) {
                if (menuMode == 1 || menuMode == 7) {
                    menuCursor = 2;
                } else if (menuMode == 4) {
                    menuCursor = 1;
                } else {
                    menuCursor = 0;
                }
            }
            scrollOffset = 120;
            scrollTextWidth = smallFont.stringWidth(menuItems[menuCursor]);
        } else if (isKeyDown(2048) || isKeyDown(8)) {
            --menuCursor;
            if (menuMode == 1 || menuMode == 7) {
                if (menuCursor < 2) {
                    menuCursor = menuItems.length - 1;
                }
            } else if (menuMode == 4) {
                if (menuCursor < 1) {
                    menuCursor = menuItems.length - 1;
                }
            } else if (menuCursor < 0) {
                menuCursor = menuItems.length - 1;
            }
            scrollOffset = 120;
            scrollTextWidth = smallFont.stringWidth(menuItems[menuCursor]);
        } else {
            // Confirm keys start a purchase: smsCount for the entry's billing id goes into smsCode
            // for the state-21 notice, then an ActionThread starts with an action number and a
            // second number that is 3, 14, 16 or 17, the state numbers of the map, shop, skill and
            // battle screens. Back closes the popup; in mode 1 it also sets state 3, in mode 4 it
            // ends the battle as lost, and in mode 7 it releases the waiting script.
            switch (menuMode) {
                case 1:
                    if (isKeyDown(524288)) {
                        menuActive = false;
                        clearMenu();
                        setState(3);
                    } else if (isKeyDown(32768) || isKeyDown(262144)) {
                        // For cursor 2 or 3 the billing id is 100 or 101 and the action number 0
                        // or 1 (cursor − 2).
                        smsCode = resources.smsCount(menuCursor + 98);
                        setState(21);
                        (new ActionThread(this, menuCursor - 2, 3)).start();
                    }
                    break;
                case 2:
                    if (isKeyDown(524288)) {
                        menuActive = false;
                        clearMenu();
                    } else if (isKeyDown(32768) || isKeyDown(262144)) {
                        // With a special spot the indices are shifted by one compared to the plain
                        // shop, so the double-experience entry is at 2 and the mall at 1; entries
                        // 2 to 4 send action numbers 2 to 4, the same numbers the plain layout
                        // sends for its entries 1 to 3.
                        if (nearDoorA) {
                            if (menuCursor == 2 && smsValue2 == 1) {
                                showMessage("已经是该状态", 1);
                            } else if (menuCursor == 1) {
                                mallOpen = true;
                                openSlotList(-1, 0);
                                menuActive = false;
                            } else if (menuCursor == 0) {
                                // Once paid, the option moves the player: changeMap(30, 12, 0, 16,
                                // 4, 2) puts them on tile (16, 4) of map 30, which meets
                                // checkMapEvents' test for tile x 16 and y below 5 while the quest
                                // step is still 24.
                                if (smsData[12] > 0) {
                                    menuActive = false;
                                    changeMap(30, 12, 0, 16, 4, 2);
                                } else {
                                    smsCode = resources.smsCount(112);
                                    setState(21);
                                    (new ActionThread(this, 12, 3)).start();
                                }
                            } else {
                                smsCode = resources.smsCount(menuCursor + 100);
                                setState(21);
                                (new ActionThread(this, menuCursor, 3)).start();
                            }
                        } else if (nearDoorC) {
                            if (menuCursor == 2 && smsValue2 == 1) {
                                showMessage("已经是该状态", 1);
                            } else if (menuCursor == 1) {
                                mallOpen = true;
                                openSlotList(-1, 0);
                                menuActive = false;
                            } else if (menuCursor == 0) {
                                if (smsData[13] > 0) {
                                    menuActive = false;
                                    // Paid door C moves the player to tile (17, 5) on map 29,
                                    // inside checkMapEvents' range of x 16 to 17 at row 5, which
                                    // advances step 29.
                                    changeMap(29, 13, 0, 17, 5, 2);
                                } else {
                                    smsCode = resources.smsCount(113);
                                    setState(21);
                                    (new ActionThread(this, 13, 3)).start();
                                }
                            } else {
                                smsCode = resources.smsCount(menuCursor + 100);
                                setState(21);
                                (new ActionThread(this, menuCursor, 3)).start();
                            }
                        } else if (nearDoorB) {
                            if (menuCursor == 2 && smsValue2 == 1) {
                                showMessage("已经是该状态", 1);
                            } else if (menuCursor == 1) {
                                mallOpen = true;
                                openSlotList(-1, 0);
                                menuActive = false;
                            } else if (menuCursor == 0) {
                                // Paid door B solves the floor puzzle through world.puzzle.solve()
                                // and shows mazeHints[1] as a dialogue that closes after its last
                                // page.
                                if (smsData[14] > 0) {
                                    world.puzzle.solve();
                                    showDialogue(mazeHints[1], true);
                                    menuActive = false;
                                } else {
                                    smsCode = resources.smsCount(114);
                                    setState(21);
                                    (new ActionThread(this, 14, 3)).start();
                                }
                            } else {
                                smsCode = resources.smsCount(menuCursor + 100);
                                setState(21);
                                (new ActionThread(this, menuCursor, 3)).start();
                            }
                        } else {
                            // Plain layout: entry 0 is the mall and entry 1 double experience;
                            // entries 1 to 3 send billing ids 102 to 104 and action numbers 2 to
                            // 4.
                            if (menuCursor == 1 && smsValue2 == 1) {
                                showMessage("已经是该状态", 1);
                                return;
                            }
                            if (menuCursor == 0) {
                                mallOpen = true;
                                openSlotList(-1, 0);
                                menuActive = false;
                                return;
                            }
                            smsCode = resources.smsCount(menuCursor + 101);
                            setState(21);
                            (new ActionThread(this, menuCursor + 1, 3)).start();
                        }
                    }
                    break;
                case 3:
                    if (isKeyDown(524288)) {
                        menuActive = false;
                        clearMenu();
                    } else if (isKeyDown(32768) || isKeyDown(262144)) {
                        // Mana bottles use billing id 105 and action number 5.
                        smsCode = resources.smsCount(menuCursor + 105);
                        setState(21);
                        (new ActionThread(this, menuCursor + 5, 16)).start();
                    }
                    break;
                case 4:
                    if (isKeyDown(524288)) {
                        menuActive = false;
                        clearMenu();
                        battle.lose();
                    } else if (isKeyDown(32768) || isKeyDown(262144)) {
                        // Entry 1 of the revive offer is refused at level 40 (stats[0]), which the
                        // message names as the highest level; entries 1 to 3 use billing ids 109
                        // to 111 and action numbers 9 to 11.
                        if (menuCursor == 1 && player.stats[0] == 40) {
                            showMessage("已达到最高等级", 1);
                        } else {
                            smsCode = resources.smsCount(menuCursor + 108);
                            setState(21);
                            (new ActionThread(this, menuCursor + 8, 17)).start();
                        }
                    }
                    break;
                case 5:
                    if (isKeyDown(524288)) {
                        menuActive = false;
                        clearMenu();
                    } else if (isKeyDown(32768) || isKeyDown(262144)) {
                        // Billing ids 103 and 104 with action numbers 3 and 4. The thread is built
                        // before setState(21) because the choice between 14 and 16 reads the state
                        // the money offer was opened from.
                        smsCode = resources.smsCount(menuCursor + 103);
                        ActionThread thread;
                        if (this.state == 14) {
                            thread = new ActionThread(this, menuCursor + 3, 14);
                        } else {
                            thread = new ActionThread(this, menuCursor + 3, 16);
                        }
                        setState(21);
                        thread.start();
                    }
                    break;
                case 6:
                    if (isKeyDown(524288)) {
                        menuActive = false;
                        clearMenu();
                    } else if (isKeyDown(32768) || isKeyDown(262144)) {
                        // Revive pills use billing id 106 and action number 6.
                        smsCode = resources.smsCount(menuCursor + 106);
                        setState(21);
                        (new ActionThread(this, menuCursor + 6, 17)).start();
                    }
                    break;
                case 7:
                    if (isKeyDown(524288)) {
                        scriptRunner.waiting = false;
                        menuActive = false;
                        clearMenu();
                    } else if (isKeyDown(32768) || isKeyDown(262144)) {
                        // Boss offers use billing ids 115 to 117 and action numbers 15 to 17.
                        smsCode = resources.smsCount(menuCursor + 113);
                        setState(21);
                        (new ActionThread(this, menuCursor + 13, 3)).start();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final void updateQuestTrigger() {
        // Opens the story offer (mode 1) while the quest step stats[18] is 12, smsValue1 is not
        // positive and no popup is showing.
        if (player.stats[18] == 12 && smsValue1 <= 0
                && !menuActive) {
            setMenu(1);
        }
    }

    /** 更新迷宫提示标志 */
    public final void updateMenuFlags() {
        // Recomputed each map frame from the quest step and map id, so a flag holds only while its
        // step lasts: step 24 on maps 21 to 30 sets A, step 29 on those maps sets C, step 40 on
        // map 38 sets B. checkMapEvents raises those steps to 25, 30 and 41, which clears the flag
        // on the next frame. While a flag is set, paint scrolls the first maze hint and the back
        // key's shop menu gains that spot's entry.
        nearDoorB = nearDoorA = nearDoorC = false;

        if (player.stats[18] == 24 && world.mapId > 20 && world.mapId < 31) {
            nearDoorA = true;
        }

        if (player.stats[18] == 29 && world.mapId > 20 && world.mapId < 31) {
            nearDoorC = true;
        }

        if (player.stats[18] == 40 && world.mapId == 38) {
            nearDoorB = true;
        }

    }

    /** 购买商品 */
    private void buyItem() {
        // Silver and gold ingots are found by name and bought through billing ids 107 and 108 with
        // action numbers 7 and 8. Every other item is paid from stats[17], the money balance.
        // Example: 3 units of a stackable item priced 25 in the mall give price 112 (3 × 25 × 3 /
        // 2 with integer division), so 3 units are added and 112 is subtracted.
        int indexOf;
        if ((indexOf = itemIds[cursorIndex] >> 16) == Goods.indexOfGoods("银元宝")) {
            smsCode = resources.smsCount(107);
            setState(21);
            (new ActionThread(this, 7, 14)).start();
        } else if (indexOf == Goods.indexOfGoods("金元宝")) {
            smsCode = resources.smsCount(108);
            setState(21);
            (new ActionThread(this, 8, 14)).start();
        } else {
            short s1 = Goods.goodsList[indexOf].stats[19];
            // Kind 1 is stackable: add the chosen quantity and charge the total price. Other
            // kinds are added one by one at stats[19].
            if (Goods.goodsList[indexOf].kind == 1) {
                player.items[indexOf] += quantity;
                player.stats[17] -= price;
            } else {
                player.addItem(indexOf);
                player.stats[17] -= s1;
            }
            // Type 3 makes this a one-line notice that closes by itself after 10 frames.
            showMessage("wap.portal.example", 3);
        }
    }

    /**
     * 构造函数
     * 设置全屏模式并加载基础资源
     */
    public GameCanvas() {
        // In full-screen mode getWidth and getHeight report the whole display; paint draws the
        // game in the top-left 240 × 320 area and greys anything beyond it. The corner and dialog
        // images load here because drawFrame and drawDialogue use them across many states.
        setFullScreenMode(true);
        angleImage = FileStore.loadImage("/other/angle");
        dialogImage = FileStore.loadImage("/other/dialog");

        // setMenu and handleMenuInput get their price texts and message counts from this object.
        resources = new game.Billing(midlet, "/game.png");

        // Purchase flags are restored from storage before any menu can read smsData.
        loadSmsData();
    }

    /**
     * Order matters: currentCanvas and the sound setting are set before the game loop thread
     * starts, and that thread runs while the goods, monster, NPC, task and magic tables load, so
     * the logo or cover is already updated and painted meanwhile. The script runner and the
     * path-finding thread are created last. A state of 1 starts at the cover, any other value at
     * the logo animation.
     */
    protected final void startGame(int state, MIDlet loader, int keyConfig) {
        currentCanvas = this;

        loadSoundSetting();

        midlet = loader;
        keyLayout = keyConfig;

        this.state = state;

        if (state == 1) {
            setCoverState();
        } else {
            setupLogo();
        }

        new Thread(this).start();
        Goods.loadGoods();
        Monster.loadTable();
        Npc.loadNpcTable();
        TaskManager.loadTasks();
        MagicTable.load();

        this.scriptRunner = new ScriptRunner(this);
        pathFinder = new PathFinder();
        pathFinder.start();
    }

    private void setupLogo() {
        logoAnimation = new ActionSprite("/logo.bin");
        state = 0;
    }

    public final void setCoverState() {
        coverImage = FileStore.loadImage("/other/cover.png");
        state = 1;
    }

    /**
     * Called from run() when the logo animation finishes: switches to the cover, removes the
     * logo's entry from ActionSprite.registry and drops the field so the animation can be
     * collected.
     */
    private void disposeLogo() {
        setCoverState();
        ActionSprite.registry.remove(logoAnimation.entry);
        logoAnimation = null;
        System.gc();
    }

    /**
     * Takes a String or an Image for each key; null or any other type draws nothing. With
     * keyLayout 1 the sides are swapped, the first argument going to the right corner and the
     * second to the left, matching that layout's codes in keyToMask. Right-side items end 9 px
     * from the right edge (x 231 minus their width), left-side items start at x 9, and text sits
     * one lineHeight above the bottom.
     */
    protected static void drawSoftKeys(Graphics g, Object leftSoftKey, Object rightSoftKey) {
        g.setClip(0, 0, 240, 320);

        if (keyLayout == 1) {
            if (leftSoftKey != null) {
                if (leftSoftKey instanceof String) {
                    String text = leftSoftKey.toString();
                    g.drawString(text, 231 - GameCanvas.smallFont.stringWidth(text), 320
                            - GameCanvas.lineHeight, 0);
                } else if (leftSoftKey instanceof Image) {
                    Image img = (Image) leftSoftKey;
                    g.drawImage(img, 231 - img.getWidth(), 320 - img.getHeight(), 0);
                }
            }

            if (rightSoftKey != null) {
                if (rightSoftKey instanceof String) {
                    g.drawString(rightSoftKey.toString(), 9, 320 - GameCanvas.lineHeight, 0);
                } else if (rightSoftKey instanceof Image) {
                    Image img = (Image) rightSoftKey;
                    g.drawImage(img, 9, 320 - img.getHeight(), 0);
                }
            }
        } else {
            if (rightSoftKey != null) {
                if (rightSoftKey instanceof String) {
                    String text = rightSoftKey.toString();
                    g.drawString(text, 231 - GameCanvas.smallFont.stringWidth(text), 320
                            - GameCanvas.lineHeight, 0);
                } else if (rightSoftKey instanceof Image) {
                    Image img = (Image) rightSoftKey;
                    g.drawImage(img, 231 - img.getWidth(), 320 - img.getHeight(), 0);
                }
            }

            if (leftSoftKey != null) {
                if (leftSoftKey instanceof String) {
                    g.drawString(leftSoftKey.toString(), 9, 320 - GameCanvas.lineHeight, 0);
                } else if (leftSoftKey instanceof Image) {
                    Image img = (Image) leftSoftKey;
                    g.drawImage(img, 9, 320 - img.getHeight(), 0);
                }
            }
        }
    }

    /**
     * The bar frame is 101 px wide at x 69; loadProgress runs from 0 to 10 and fills 10 px per
     * step, so step 5 fills 50 px and the load animation is drawn at x 120, the end of the fill.
     * Exceptions from the animation are swallowed so the rest of the frame still paints.
     */
    private void drawProgress(Graphics g) {
        g.setGrayScale(255);

        if (!this.inLoad) {
            g.drawRect(69, 155, 101, 4);
            g.setColor(0, 0, 255);
            g.fillRect(70, 156, loadProgress * 10, 2);
        }

        if (this.animation != null) {
            try {
                this.animation.draw(0, g, 70 + loadProgress * 10, 156);
                this.animation.setAction(0, -1);
            } catch (Exception e) {
                // 绘制失败时忽略
            }
        }
    }

    /**
     * Does nothing until inLoad is true; then it clears it, enters the map with a fade-in through
     * startGameScene and loads the map init script. run() calls it on every loading frame and
     * steps the script runner only while inLoad is false.
     */
    protected final void finishLoading() {
        if (this.inLoad) {
            inLoad = false;
            setState(3);
            loadProgress = 0;
            startGameScene();
            scriptRunner.loadScript("/script/mapinit.scr");
        }

    }

    /**
     * Runs on the UI thread. Both masks change under the GameCanvas.class lock, the same monitor
     * the static synchronized updateKeys and clearKeys use, so a press cannot slip in between the
     * snapshot copy and the reset.
     */
    protected final void keyPressed(int key) {
        int mask = keyToMask(key);
        synchronized (GameCanvas.class) {
            keysPressed |= mask;
            keysHeld |= mask;
        }
    }

    /**
     * The key leaves keysHeld at once, but a press earlier in the same frame stays in keysPressed,
     * so a quick tap between two frames is still seen by isKeyDown.
     */
    protected final void keyReleased(int key) {
        int mask = keyToMask(key);
        synchronized (GameCanvas.class) {
            keysReleased |= mask;
            keysHeld &= ~mask;
        }
    }

    /**
     * Tests the press snapshot taken by updateKeys at the start of the frame: true in the one
     * frame after the key went down, not in every frame it is held.
     */
    public static final boolean isKeyDown(int keyMask) {
        return (prevKeysPressed & keyMask) != 0;
    }

    /**
     * Tests the held snapshot, so it stays true in every frame until the key is released.
     */
    public static final boolean wasKeyDown(int keyMask) {
        return (prevKeysHeld & keyMask) != 0;
    }

    /**
     * Reads the live held mask rather than a snapshot, so the answer can change within a frame;
     * the cover screen and overlay animations use it to go on at any key.
     */
    public static final boolean anyKeyHeld() {
        return keysHeld != 0;
    }

    /**
     * Called once per frame at the top of run(); it snapshots and then clears the pending presses.
     */
    public static final synchronized void updateKeys() {
        prevKeysPressed = keysPressed;
        prevKeysHeld = keysHeld;
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * Every state change clears all key masks, snapshots included, so the key that caused the
     * change is not seen again by the new state.
     */
    public final void setState(int state) {
        this.state = state;
        clearKeys();
    }

    public static final synchronized void clearKeys() {
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        prevKeysHeld = 0;
        prevKeysPressed = 0;
    }

    /** 将键码转换为按键位掩码 */
    public static final int keyToMask(int keyCode) {
        // Negative platform key codes are made positive first, so −1 and 1 give the same mask.
        if (keyCode < 0) keyCode = -keyCode;

        int mask = 0;

        // The pound, star and 5 keys are tested before the digit range. 5 gets 32768 rather than
        // its digit bit, so it acts as the confirm key.
        if (keyCode == KEY_POUND) {
            mask = 131072;
        } else if (keyCode == KEY_STAR) {
            mask = 65536;
        } else if (keyCode == KEY_NUM5) {
            mask = 32768;
        } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digits map to 1 << (code − 47): '0' (48) gives 2, '2' gives 8, '4' gives 32, '6'
            // gives 128 and '8' gives 512, which is why those bits are paired with up, left, right
            // and down in the handlers.
            mask = 1 << keyCode - 47;
        } else {
            // Other codes depend on keyLayout. In layouts 0 and 2, codes 1 to 4 become up 2048,
            // down 4096, left 8192 and right 16384, 5 the confirm key 32768, 6 the soft key 262144
            // and 7 the back key 524288. Layout 1 uses 1, 6, 2 and 5 for the directions and 20, 22
            // and 21 for those three keys. Any other code gives 0.
            switch (keyLayout) {
                case 1:
                    if (keyCode == 20) {
                        mask = 32768;
                    } else if (keyCode == 22) {
                        mask = 262144;
                    } else if (keyCode == 21) {
                        mask = 524288;
                    } else if (keyCode == 1) {
                        mask = 2048;
                    } else if (keyCode == 6) {
                        mask = 4096;
                    } else if (keyCode == 2) {
                        mask = 8192;
                    } else if (keyCode == 5) {
                        mask = 16384;
                    }
                    break;
                case 0:
                case 2:
                    if (keyCode == 5) {
                        mask = 32768;
                    } else if (keyCode == 6) {
                        mask = 262144;
                    } else if (keyCode == 7) {
                        mask = 524288;
                    } else if (keyCode == 1) {
                        mask = 2048;
                    } else if (keyCode == 2) {
                        mask = 4096;
                    } else if (keyCode == 3) {
                        mask = 8192;
                    } else if (keyCode == 4) {
                        mask = 16384;
                    }
                    break;
                default:
                    break;
            }
        }

        return mask;
    }

    /**
     * Goes to the main menu. loadSave true means a game is running and can be resumed: the cursor
     * starts on the second entry and updateMenu's continue path returns to the map, or to the
     * battle when previousState is 17.
     */
    protected final void enterGame(boolean loadSave) {
        previousState = state;
        resumeFlag = loadSave;
        // 可返回游戏时默认选中"继续"
        selectedMenu = resumeFlag ? 1 : 0;

        loadResources();

        state = 2;

        stopMusic();
    }

    /**
     * Menu images load once and stay until releaseMenuImages, but the fire animation is created
     * anew on every call. menuY centres six rows: (320 − lineHeight × 6) >> 1, for example 118
     * with lineHeight 14.
     */
    protected final void loadResources() {

        if (menuImages == null) {
            this.menuImages = new Image[3];
            for (int i = 0; i < menuImages.length; ++i) {
                this.menuImages[i] = FileStore.loadImage("/other/menu" + i);
            }
        }

        this.fireAnimation = new ActionSprite("/other/fire.bin");

        this.menuLabels = new String[]{
                "开始",
                "继续",
                "载入",
                "设置",
                "帮助",
                "退出"
        };

        this.menuY = 320 - lineHeight * menuLabels.length >> 1;
    }

    protected static void fillScreen(int color, Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Each entry draws the frame image centred at x 120 every 30 px, then clips a 50 × 13 window
     * and draws the whole label strip shifted up by 13 × i, so only the i-th 13 px slice shows.
     * For i = 2 the clip covers y 115 to 127 and the strip is drawn at y 89, exposing its rows 26
     * to 38. The fire animation marks the selection at x 80.
     */
    protected final void drawMainMenu(Graphics g) {
        if (aboutLoaded) {
            drawAbout(g);
        } else {
            g.drawImage(menuImages[0], 0, 0, 0);

            for (int i = 0; i < menuLabels.length; i++) {
                g.setClip(0, 0, 240, 320);
                g.drawImage(menuImages[2], 120, 50 + i * 30, 17);
                g.setClip(95, 55 + i * 30, 50, 13);
                g.drawImage(menuImages[1], 120, 55 + i * 30 - 13 * i, 17);
            }

            fireAnimation.draw(0, g, 80, 50 + selectedMenu * 30);
        }
    }

    /**
     * Directions and digits 2, 4, 6 and 8 move the selection with wraparound; confirm acts on it.
     * Start, continue without a running game, and load all use the same loader thread: it resets
     * script register 12, clears ActionSprite.registry, builds the load animation, runs
     * startGameInit and loads load.scr while the canvas shows state 8. transitionStarted blocks a
     * second loader until startGameInit clears it, and newGameFlag chooses a fresh game over
     * reading the save.
     */
    protected final void updateMenu() {
        if (aboutLoaded) {
            handleAboutInput();
        } else {
            fireAnimation.setAction(0, -1);
            if (isKeyDown(4096) || isKeyDown(16384) || isKeyDown(128) || isKeyDown(512)) {
                ++selectedMenu;
                if (selectedMenu == menuLabels.length) {
                    selectedMenu = 0;
                }
            } else if (isKeyDown(2048) || isKeyDown(8192) || isKeyDown(8) || isKeyDown(32)) {
                --selectedMenu;
                if (selectedMenu < 0) {
                    selectedMenu = menuLabels.length - 1;
                }
            } else if (isKeyDown(32768) || isKeyDown(64)) {
                switch (selectedMenu) {
                    case 0:
                        if (!transitionStarted) {
                            releaseMenuImages();
                            transitionStarted = true;
                            newGameFlag = true;
                            playing = false;
                            setState(8);
                            new Thread() {
                                public final void run() {
                                    try {
                                        scriptRunner.registers[12] = 0;
                                        ActionSprite.registry.clear();
                                        animation = new ActionSprite("/load.bin");
                                        startGameInit();
                                        scriptRunner.loadScript("/script/load.scr");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                            return;
                        }
                        break;
                    case 1:
                        releaseMenuImages();
                        // With a running game, continue skips loading: it goes back to battle
                        // state 17 with the fight music when the menu was opened from a battle,
                        // otherwise it calls onGameStart and fades in on the map.
                        if (resumeFlag) {
                            if (previousState == 17) {
                                this.state = 17;
                                this.music = new MusicPlayer("fight");
                                return;
                            }
                            this.onGameStart();
                            this.startGameScene();
                            return;
                        }
                        if (!transitionStarted) {
                            transitionStarted = true;
                            newGameFlag = false;
                            playing = false;
                            setState(8);
                            new Thread() {
                                public final void run() {
                                    try {
                                        scriptRunner.registers[12] = 0;
                                        ActionSprite.registry.clear();
                                        animation = new ActionSprite("/load.bin");
                                        startGameInit();
                                        scriptRunner.loadScript("/script/load.scr");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                            return;
                        }
                        break;
                    case 2:
                        if (!this.transitionStarted) {
                            releaseMenuImages();
                            this.transitionStarted = true;
                            this.newGameFlag = false;
                            this.playing = false;
                            setState(8);
                            new Thread() {
                                public final void run() {
                                    try {
                                        scriptRunner.registers[12] = 0;
                                        ActionSprite.registry.clear();
                                        animation = new ActionSprite("/load.bin");
                                        startGameInit();
                                        scriptRunner.loadScript("/script/load.scr");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.start();
                            return;
                        }
                        break;
                    case 3:
                        // Settings edit a copy (musicOn), so backing out leaves soundOn unchanged.
                        musicOn = soundOn;
                        setState(5);
                        return;
                    case 4:
                        // The help text is one readUTF string from /help.bin shown as paged text
                        // that returns to the main menu (state 2); if reading fails the menu stays
                        // as it was.
                        DataInputStream istrm = new DataInputStream(this.getClass().getResourceAsStream("/help.bin"));

                        try {
                            showScrollText(istrm.readUTF(), 2, "帮助");
                            istrm.close();
                        } catch (IOException e) {
                            // 帮助文本读取失败时不显示
                        }
                        return;
                    case 5:
                        // From the next frame drawMainMenu and updateMenu serve the about page.
                        loadAboutText();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Wraps the text into 190 px lines shown two at a time from y 260. The part of the first line
     * before a full-width colon names the speaker and picks the portrait through Npc.imageFor,
     * with the speaker "女孩" shown using the image named "韩香儿"; with no colon the previous portrait
     * stays. The camera moves so the player appears scrollMargin px above the bottom edge.
     * autoClose true hides the box after the last page; false leaves showingText set with no text.
     */
    public final void showDialogue(String text, boolean autoClose) {
        this.textScroll = 0;
        this.textLines = FileStore.wrapText(smallFont, text, 190);
        this.textY = 260;
        String speaker;
        int colonIndex;
        if ((colonIndex = this.textLines[0].indexOf("：")) == -1) {
            colonIndex = this.textLines[0].indexOf("：");
        }

        if (colonIndex != -1) {
            speaker = this.textLines[0].substring(0, colonIndex);
        } else {
            speaker = "";
        }

        if (speaker.equals("女孩")) {
            this.portrait = Npc.imageFor("韩香儿");
        } else if (speaker != "") {
            this.portrait = Npc.imageFor(speaker);
        }

        this.showingText = true;
        world.camY = player.y - (320 - world.scrollMargin);
        this.textAutoClose = autoClose;
    }

    /** 绘制文本对话框 */
    private void drawDialogue(Graphics g) {
        // The dialog image is anchored by its bottom-left corner to the screen's bottom (anchor
        // 36). Up to two lines from textScroll are drawn at x 40; portraits up to 40 px tall sit
        // 10 px below textY, taller ones hang with their bottom edge at textY.
        g.setClip(0, 0, 240, 320);
        g.setGrayScale(0);
        g.drawImage(dialogImage, 0, 320, 36);
        g.setColor(16776960);
        g.setClip(0, 0, 240, 320);

        if (this.textLines != null) {
            int i = textScroll;

            int j;
            for (j = 0; i < textScroll + 2 && i < textLines.length; j++) {
                g.drawString(this.textLines[textScroll + j], 40, this.textY + 5 + j * lineHeight, 0);
                i++;
            }

            if (this.portrait != null) {
                if (this.portrait.getHeight() <= 40) {
                    g.drawImage(this.portrait, 0, this.textY + 10, 0);
                } else {
                    g.drawImage(this.portrait, 0, this.textY, 36);
                }
            }
        }
    }

    /**
     * Any direction key or confirm pages forward by two lines; past the last page it drops the
     * text and portrait and releases the waiting script. Example: five lines show pages starting
     * at 0, 2 and 4; from page 4, 4 + 2 is not below 5, so the box ends.
     */
    private void advanceDialogue() {
        if (isKeyDown(4096) || isKeyDown(8192) || isKeyDown(2048) ||
                isKeyDown(16384) || isKeyDown(32768)) {
            if (this.textScroll + 2 < this.textLines.length) {
                textScroll += 2;
            } else {
                showingText = !this.textAutoClose;
                textLines = null;
                portrait = null;
                System.gc();
                scriptRunner.waiting = false;
            }
        }
    }

    /**
     * Hides the box at once and lets the script go on.
     */
    public final void closeDialogue() {
        showingText = false;
        scriptRunner.waiting = false;
        System.gc();
    }

    public final void showScrollText(String text, int nextState, String title) {
        this.lines = FileStore.wrapText(smallFont, text, 210);
        showList(lines, nextState, title);
    }

    /**
     * pageCount holds the index of the last 10-line page: 25 lines give 2 (pages 0 to 2) and 20
     * lines give 1. Confirm later returns to nextState.
     */
    public final void showList(String[] text, int nextState, String title) {
        this.nextState = nextState;
        this.listTitle = title;

        this.lines = text;
        if (this.lines.length % 10 == 0) {
            this.pageCount = this.lines.length / 10 - 1;
        } else {
            this.pageCount = this.lines.length / 10;
        }

        this.pageIndex = 0;
        this.setState(6);
    }

    protected final void drawSettings(Graphics g) {
        fillScreen(0, g);
        drawFrame(g, 0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("设置", 120, titleY, 65);
        g.setColor(1048575);
        g.drawString("背景音乐:" + (musicOn ? "开" : "关"), 120, 150, 17);
        g.setColor(16777215);
        drawSoftKeys(g, "确定", "返回");
    }

    /**
     * Left, right and digits 4 and 6 toggle the copy; confirm stores it into soundOn and the
     * "sound" record, back discards it, and both return to the main menu.
     */
    public final void updateSettings() {
        if (isKeyDown(8192) || isKeyDown(16384) || isKeyDown(32) || isKeyDown(128)) {
            musicOn = !musicOn;
        } else if (isKeyDown(32768) || isKeyDown(262144)) {
            this.soundOn = this.musicOn;
            saveSoundSetting();
            setState(2);
        } else if (isKeyDown(524288)) {
            setState(2);
        }
    }

    /** 加载声音设置 */
    public final void loadSoundSetting() {
        // The first byte of the "sound" record is 1 for on; without a record sound defaults to on.
        byte[] data;
        if ((data = FileStore.transfer(true, null, "sound")) != null) {
            this.soundOn = data[0] == 1;
        } else {
            this.soundOn = true;
        }
    }

    public final void saveSoundSetting() {
        FileStore.transfer(false, new byte[] {(byte) (this.soundOn ? 1 : 0)}, "sound");
    }

    public final void drawLogo(Graphics g) {
        g.drawImage(this.coverImage, 0, 0, 0);
    }

    /**
     * Synchronized on the canvas, so changeMap and the sms record methods wait for a frame to
     * finish. readyToPaint stays false while drawing, and run() skips its update step while it is
     * false. Each state draws over a black screen; afterwards the debug error, message box, choice
     * list and overlay animation are layered on top in that order, and the area outside 240 × 320
     * is filled grey.
     */
    protected final synchronized void paint(Graphics g) {
        readyToPaint = false;
        g.setFont(smallFont);
        fillScreen(0, g);

        try {
            switch (this.state) {
                case 0:
                    this.logoAnimation.draw(0, g, 120, 160);
                    break;

                case 1:
                    if (this.showSoundPrompt) {
                        g.setColor(16777215);
                        g.drawString("开启游戏声音？", 120, 160, 65);
                        drawSoftKeys(g, "是", "否");
                    } else {
                        drawLogo(g);
                    }
                    break;
                case 2:
                    drawMainMenu(g);
                    break;
                case 3:
                    // Script register 11 non-zero hides the map and sprites entirely; register 12
                    // equal to 1 turns on the vision mask below.
                    if (scriptRunner.registers[11] == 0) {
                        world.render(g);
                        world.paintMap(g);
                        if (world.puzzle != null) {
                            world.puzzle.draw(g);
                        }

                        // Sprites are drawn in list order, which sortSpritesByY keeps ascending by
                        // y, so lower sprites cover higher ones.
                        for (spriteIndex = 0; spriteIndex < sprites.size(); spriteIndex++) {
                            Actor sprite = (Actor) sprites.elementAt(spriteIndex);
                            sprite.draw(g);
                        }

                        if (this.scriptRunner.registers[12] == 1) {
                            if (this.mapImage != null) {
                                // The mask leaves a 135 × 135 window whose top-left lies 60 px
                                // left of and 81 px above the player on screen, and blacks out the
                                // four bands around it; player.x 200 with camX 100 gives a window
                                // from x 40 to 175. The mask image alternates between two 135 px
                                // wide frames, switching on every third paint. It is loaded
                                // lazily, so the first masked frame shows no mask.
                                int mapLeft = player.x - 60 - world.camX;
                                int mapTop = player.y - 81 - world.camY;
                                g.setGrayScale(0);
                                g.setClip(0, 0, 240, 320);
                                g.fillRect(0, 0, 240, mapTop);
                                g.fillRect(0, 0, mapLeft, 320);
                                g.fillRect(mapLeft + 135, 0, 240 - (mapLeft + 135), 320);
                                g.fillRect(0, mapTop + 135, 240, 320 - (mapTop + 135));
                                g.setClip(mapLeft, mapTop, 135, 135);
                                if (this.flipFrame) {
                                    g.drawImage(this.mapImage, mapLeft, mapTop, 0);
                                } else {
                                    g.drawImage(this.mapImage, mapLeft - 135, mapTop, 0);
                                }

                                if (this.frameTimer++ >= 2) {
                                    this.flipFrame = !this.flipFrame;
                                    this.frameTimer = 0;
                                }
                            } else {
                                this.mapImage = FileStore.loadImage("/cl.png");
                            }
                        }
                    }

                    // During a fade only the black bars are drawn over the map; map name, dialogue
                    // and hints wait until it is done. The map name stays until run() resets
                    // flashTime 5 s after startGameInit set it.
                    if (!this.fadeDone) {
                        this.drawFade(g);
                    } else {
                        if (this.flashTime != -1L) {
                            FileStore.drawText(g, world.mapName, 120, 160, 65, 0, 16777215);
                        }

                        if (this.showingText) {
                            this.drawDialogue(g);
                        } else {
                            // The maze hint scrolls along the top 1 px per frame and restarts at
                            // 230 once fully past the left edge, reusing the popup's scrollOffset.
                            if ((nearDoorA || nearDoorC || nearDoorB) && !menuActive) {
                                this.scrollOffset--;
                                if (scrollOffset + mazeHintWidth < 0) {
                                    scrollOffset = 230;
                                }

                                FileStore.drawText(g, mazeHints[0], scrollOffset, 0, 0, 0, 16776960);
                            }
                            FileStore.drawText(g, "游戏辅助", 240, 320, 40, 0, 16777215);
                        }
                    }

                    if (this.menuActive) {
                        this.drawMenu(g);
                    }
                    break;

                case 4:
                    this.drawPauseMenu(g);

                    // saveGame sets saving before the stores run, and its forced repaint shows
                    // "正在保存"; the text changes to "保存成功" once every store has succeeded.
                    if (this.saving) {
                        g.setClip(80, 150, 80, 20);
                        g.setColor(0);
                        g.fillRect(80, 150, 80, 20);
                        g.setColor(16777215);
                        g.drawRect(80, 150, 79, 19);
                        if (this.saved) {
                            g.drawString("保存成功", 120, 165, 65);
                        } else {
                            g.drawString("正在保存", 120, 165, 65);
                        }
                    }
                    break;
                case 5:
                    this.drawSettings(g);
                    break;
                case 6:
                    this.drawTextPage(g);
                    break;
                case 8:
                    this.drawProgress(g);
                    break;
                case 9:
                    this.drawStatus(g);
                    break;
                case 10:
                    this.drawLongText(g);
                    break;
                case 11:
                    this.drawCredits(g);
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                    this.drawItemList(g);
                    break;
                case 16:
                    this.drawSelect(g);
                    break;
                case 17:
                    if (this.battle != null) {
                        this.battle.paint(g);
                    }
                    break;
                case 18:
                    this.drawBlank(g);
                    break;
                // State 21 only shows the notice with the message count from smsCode; run() has no
                // branch for it, so the screen stays until setState is called from another thread.
                case 21:
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(16777215);
                    g.drawString("将破解文字短信" + this.smsCode, 120, 50, 17);
                    g.drawString("次，请按确定键，", 120, 70, 17);
                    g.drawString("即可继续精彩游戏", 120, 90, 17);
                    g.drawString("，要有耐心哦！", 120, 110, 17);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Drawing errors are kept in errorText together with the state number and shown at the
            // top left only in debugMode.
            errorText = "draw:" + this.state + e.toString();
            e.printStackTrace();
        }

        if (debugMode && errorText != null) {
            g.setClip(0, 0, 240, 320);
            g.setGrayScale(255);
            g.drawString(errorText, 0, 0, 0);
        }

        if (this.dialogVisible) {
            this.drawMessage(g);
        }

        if (this.choiceVisible) {
            this.drawChoice(g);
        }

        if (this.overlayOn) {
            this.drawOverlay(g);
        }

        // On displays larger than 240 × 320, the grey fill covers the part right of and below the
        // game area.
        readyToPaint = true;
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(11184810);
        g.fillRect(0, 320, this.getWidth(), this.getHeight() - 320);
        g.fillRect(240, 0, this.getWidth() - 240, 320);
    }

    public final void startFight(int fightId, int fightParam) {
        // Switching to state 17 also clears keys, and the current music is replaced by the fight
        // track.
        this.battle = new Battle(fightId, fightParam);
        this.setState(17);
        this.stopMusic();
        this.music = new MusicPlayer("fight");
    }

    public final void loadSelectImages() {
        cellImage = FileStore.loadImage("/other/rect.png");
        selectImage = FileStore.loadImage("/other/selectrect.png");
    }

    /** 打开装备界面 */
    public final void openInventory() {
        // Equipment screen (state 13): only kind-2 goods are listed, one per cell, so three copies
        // of one piece take three cells, and back returns to the pause menu (listMode 4). The
        // panel holds three rows, 18 × 3 + 4 × 2 + 15 = 77 px, and ends at y 299. equipDescs gets
        // one entry per position in equipSlots.
        this.goodsCount = 0;

        setState(13);
        peopleImage = FileStore.loadImage("/other/people");

        panelX = 59;
        panelHeight = 18 * visibleRows + (visibleRows - 1) * 4 + 15;
        panelY = 299 - panelHeight;
        listX = 5;
        listY = 5;
        detailX = listX + peopleImage.getWidth() + 5;
        this.detailY = this.listY;

        loadSelectImages();
        this.scrollRow = 0;
        this.itemCount = player.getMaxWeight();
        this.itemIds = new int[this.itemCount];
        this.itemDescs = new String[this.itemCount][];
        listLength = 0;
        cursorIndex = 0;
        this.listMode = 4;

        this.attrIds = new int[] {0, 1, 2, 3, 4, 7, 8, 11, 12, 13};

        for (int i = 0; i < player.items.length; i++) {
            byte count;
            // i < itemCount keeps the goods index inside the grid size, which comes from
            // player.getMaxWeight().
            if ((count = player.items[i]) > 0 && i < this.itemCount && Goods.goodsList[i].kind == 2) {
                for (int j = 0; j < count; j++) {
                    addListItem(i, 1);
                }
            }
        }

        equipDescs = new String[equipSlots.length][];
    }

    /** 打开出售列表 */
    public final void openEquipmentList() {
        // Sell screen (state 15) that returns to the state it was opened from. Kind-1 goods are
        // split into stacks of 10 and kind-2 goods take one cell each, so 23 of a stackable item
        // fill three cells holding 10, 10 and 3.
        this.goodsCount = 0;

        panelX = 59;
        panelHeight = 18 * this.visibleRows + (this.visibleRows - 1) * 4 + 15;
        this.panelY = 299 - this.panelHeight;

        detailX = panelX;
        this.detailY = 5;
        loadSelectImages();

        this.scrollRow = 0;
        this.itemCount = player.getMaxWeight();
        this.itemIds = new int[this.itemCount];
        this.itemDescs = new String[this.itemCount][];
        listLength = 0;
        cursorIndex = 0;
        // listMode is read before setState(15), so back returns to the caller's state.
        this.listMode = this.state;

        attrIds = new int[] {0, 1, 2, 3, 4, 7, 8, 9, 11, 12, 13};
        this.setState(15);
        for (int i = 0; i < player.items.length; i++) {
            byte count;
            if ((count = player.items[i]) > 0 && i < this.itemCount) {
                if (Goods.goodsList[i].kind == 1) {
                    int full = count / 10;

                    for (int j = 0; j < full; j++) {
                        this.addListItem(i, 10);
                    }

                    int rem;
                    if ((rem = count % 10) > 0) {
                        this.addListItem(i, rem);
                    }
                } else if (Goods.goodsList[i].kind == 2) {
                    for (int j = 0; j < count; j++) {
                        this.addListItem(i, 1);
                    }
                }
            }
        }

    }

    /** 打开商店列表 */
    public final void openSlotList(int type, int subtype) {
        // Shop screen (state 14) that returns to the state it was opened from. Type 2 lists kind-2
        // goods: subtype 6 only those of type 6, any other subtype those of neither type 6 nor 3.
        // Otherwise the mall (mallOpen) lists every item whose kind is not 0, and the normal shop
        // lists kind-1 items plus kind-2 items of type 3. Each shop cell shows a count of 1.
        this.goodsCount = 0;

        panelX = 59;
        panelHeight = 18 * this.visibleRows + (this.visibleRows - 1) * 4 + 15;
        panelY = 299 - this.panelHeight;

        detailX = this.panelX;
        detailY = 5;
        loadSelectImages();
        this.scrollRow = 0;
        this.itemCount = player.getMaxWeight();
        this.itemIds = new int[this.itemCount];
        this.itemDescs = new String[this.itemCount][];
        this.listLength = 0;
        this.cursorIndex = 0;
        this.listMode = this.state;

        this.attrIds = new int[] {0, 1, 2, 3, 4, 7, 8, 10, 11, 12, 13};
        this.setState(14);
        if (type == 2) {
            for (int i = 0; i < Goods.goodsList.length; i++) {
                Goods item = Goods.goodsList[i];
                if (subtype == 6) {
                    if (item.kind == 2 && item.type == 6) {
                        this.addListItem(i, 1);
                    }
                } else if (item.kind == 2 && item.type != 6 &&
                        item.type != 3) {
                    this.addListItem(i, 1);
                }
            }
        } else if (this.mallOpen) {
            for (int i = 0; i < Goods.goodsList.length; ++i) {
                Goods item = Goods.goodsList[i];
                if (item.kind != 0) {
                    this.addListItem(i, 1);
                }
            }
        } else {
            for (int i = 0; i < Goods.goodsList.length; ++i) {
                Goods item = Goods.goodsList[i];
                if (item.kind == 1 || item.kind == 2 &&
                        item.type == 3) {
                    this.addListItem(i, 1);
                }
            }
        }
    }

    /** 打开背包列表 */
    public final void openItemList(int listMode) {
        // Bag screen (state 12). Outside battle (listMode not 17) kinds 0 and 1 are stacked by 10
        // and other kinds take one cell per unit; in battle only kind-1 goods are listed, stacked
        // by 10.
        this.goodsCount = 0;

        panelX = 59;
        panelHeight = 18 * this.visibleRows + (this.visibleRows - 1) * 4 + 15;
        panelY = 299 - this.panelHeight;

        detailX = this.panelX;
        loadSelectImages();

        this.scrollRow = 0;
        this.itemCount = player.getMaxWeight();
        this.itemIds = new int[this.itemCount];
        this.itemDescs = new String[this.itemCount][];
        this.listLength = 0;
        this.cursorIndex = 0;
        this.listMode = listMode;

        this.attrIds = new int[] {0, 1, 2, 3, 4, 7, 8, 11, 12, 13};
        this.setState(12);
        for (int i = 0; i < player.items.length; i++) {
            byte count;
            if ((count = player.items[i]) > 0) {
                if (this.listMode != 17) {
                    if (Goods.goodsList[i].kind < 2) {
                        int full = count / 10;

                        for (int j = 0; j < full; ++j) {
                            this.addListItem(i, 10);
                        }

                        int rem;
                        if ((rem = count % 10) > 0) {
                            this.addListItem(i, rem);
                        }
                    } else {
                        for (int j = 0; j < count; ++j) {
                            this.addListItem(i, 1);
                        }
                    }
                } else if (Goods.goodsList[i].kind == 1) {
                    int full = count / 10;

                    for (int j = 0; j < full; ++j) {
                        this.addListItem(i, 10);
                    }

                    int rem;
                    if ((rem = count % 10) > 0) {
                        this.addListItem(i, rem);
                    }
                }
            }
        }

    }

    /**
     * Packs goods index and count into one int with the index in the high 16 bits: index 5 with
     * count 3 gives 5 << 16 | 3 = 327683. A count of 0 marks a cell empty, and items beyond the
     * array length are dropped. goodsCount counts the cells that are not kind 2; the handlers
     * address the player's per-item arrays with cursorIndex − goodsCount.
     */
    public final void addListItem(int goodsIndex, int count) {
        if (this.listLength < this.itemIds.length) {
            this.itemIds[this.listLength] = goodsIndex << 16 | count;
            String[] desc = Goods.describeGoods(goodsIndex, this.attrIds);
            this.itemDescs[this.listLength] = desc;
            ++this.listLength;
            if (Goods.goodsList[goodsIndex].kind != 2) {
                ++this.goodsCount;
            }
        }
    }

    /**
     * Cells are 22 px apart in five columns starting at panelX + 7 and panelY + 8, shifted up by
     * scrollRow rows: cursorIndex 7 with scrollRow 0 lands at (110, 252) for panelX 59 and panelY
     * 222. In equip mode the selection box sits on the character image instead, at listX and listY
     * plus the slotOffsets pair for equipCursor.
     */
    public final void drawItemList(Graphics g) {
        drawFrame(g, 0, 0, 240, 320);
        drawFrame(g, this.panelX, this.panelY, 121, this.panelHeight);
        g.setColor(16777215);
        g.drawImage(this.cellImage, this.detailX, this.detailY, 0);

        int cursorY;
        int cursorX;

        if (!this.equipMode) {
            cursorY = (cursorIndex / 5 - this.scrollRow) * 22 + this.panelY + 8;
            cursorX = cursorIndex % 5 * 22 + this.panelX + 7;
        } else {
            cursorY = this.listY + this.slotOffsets[(this.equipCursor << 1) + 1];
            cursorX = this.listX + this.slotOffsets[this.equipCursor << 1];
        }

        // The equipment screen centres each equipped piece on its slot using slotOffsets[2i] and
        // [2i + 1] plus 9. Example: position 2 (player slot 2) has offset (20, 23), so with listX
        // and listY at 5 its icon centres at (34, 37).
        if (this.state == 13) {
            g.drawImage(this.peopleImage, this.listX, this.listY, 0);

            for (int i = 0; i < this.equipSlots.length; ++i) {
                byte equipped;
                if ((equipped = player.equipSlots[this.equipSlots[i]]) != -1) {
                    g.drawImage(Goods.getImage(equipped), this.listX + this.slotOffsets[i << 1] +
                                    9, this.listY + this.slotOffsets[(i << 1) + 1] + 9, 3);
                }
            }
        }

        if (this.equipMode) {
            byte equipped;
            if ((equipped = player.equipSlots[this.equipSlots[this.equipCursor]]) != -1) {
                // Durability shows slotWear for the piece against the goods' stats[12], and only
                // when that maximum is positive.
                byte wear = player.slotWear[this.equipCursor];
                short maxWear = Goods.goodsList[equipped].stats[12];
                g.drawImage(Goods.getImage(equipped), this.detailX + 9, this.detailY + 9, 3);
                g.drawString(Goods.goodsList[equipped].name,
                        this.detailX + 20, this.detailY + (18 - (lineHeight - 2)), 0);
                this.equipDescs[this.equipCursor] = Goods.describeGoods(equipped, this.attrIds);

                for (int i = 0; i < this.equipDescs[this.equipCursor].length; ++i) {
                    g.drawString(this.equipDescs[this.equipCursor][i], this.detailX,
                            this.detailY + 22 + i * lineHeight, 0);
                }

                if (maxWear > 0) {
                    g.drawString("耐久：" + wear + "/" + maxWear, this.detailX,
                            this.detailY + 22 + this.equipDescs[this.equipCursor].length * lineHeight, 0);
                }
            }
        } else if ((itemIds[cursorIndex] & 0xffff) != 0) {
            int k = itemIds[cursorIndex] >> 16;
            short maxWear;
            short wear;
            // For a goods cell with durability, the shop shows the goods' own stats[10]; the other
            // lists read the player's itemCounts at cursorIndex − goodsCount.
            if ((maxWear = Goods.goodsList[k].stats[12]) > 0) {
                if (this.state == 14) {
                    wear = Goods.goodsList[k].stats[10];
                } else {
                    wear = player.itemCounts[cursorIndex - this.goodsCount];
                }
            } else {
                wear = 0;
            }

            g.drawImage(Goods.getImage(itemIds[cursorIndex] >>> 16), this.detailX + 9, this.detailY + 9, 3);
            g.drawString(Goods.goodsList[itemIds[cursorIndex] >> 16].name + "(" + (itemIds[cursorIndex] & 0xffff) + ")",
                    this.detailX + 20, this.detailY + (18 - (lineHeight - 2)), 0);
            this.itemDescs[cursorIndex] = Goods.describeGoods(itemIds[cursorIndex] >> 16, this.attrIds);

            for (int i = 0; i < this.itemDescs[cursorIndex].length; ++i) {
                g.drawString(this.itemDescs[cursorIndex][i], this.detailX, this.detailY + 22 + i * lineHeight, 0);
            }

            if (maxWear > 0) {
                g.drawString("耐久：" + wear + "/" + maxWear, this.detailX,
                        this.detailY + 22 + this.itemDescs[cursorIndex].length * lineHeight, 0);
            }
        }

        // Only visibleRows × 5 cells from row scrollRow are drawn, stopping at itemCount.
        int k = this.scrollRow * 5;

        for (int m = 0; m < this.visibleRows * 5 && k < this.itemCount; ++k, ++m) {
            int n = (k / 5 - this.scrollRow) * 22 + this.panelY + 8;
            int i1 = k % 5 * 22 + this.panelX + 7;
            g.drawImage(this.cellImage, i1, n, 0);
            if ((this.itemIds[k] & 0xffff) != 0) {
                g.drawImage(Goods.getImage(this.itemIds[k] >>> 16), i1 + 9, n + 9, 3);
            }
        }

        g.drawImage(this.selectImage, cursorX, cursorY, 0);
        if (this.quantityMode) {
            this.drawQuantity(g);
        }

        g.setColor(16777215);
        // In the equipment screen key 262144 toggles equip mode instead of confirming, so that
        // soft key gets no label and a hint is drawn in its place.
        if (this.state == 13) {
            g.drawString("左软键切换", 120, 315, 33);
            drawSoftKeys(g, "", "返回");
        } else {
            drawSoftKeys(g, "确定", "返回");
        }

        if (this.menuActive) {
            this.drawMenu(g);
        } else if (this.showingText) {
            this.drawDialogue(g);
        }
    }

    public final void updateItemList() {
        // Keys go first to an open dialogue, then to the quantity picker, then to a popup menu;
        // only when none is open does the grid handle them. Up and down move by five cells and
        // left and right by one, never past 0 or itemCount − 1; in equip mode up and down cycle
        // through the five slots instead.
        if (this.showingText) {
            this.advanceDialogue();
            return;
        }
        if (this.quantityMode) {
            this.updateQuantity();
            return;
        }
        if (this.menuActive) {
            this.handleMenuInput();
            return;
        }
        int x;
        // Back sorts the player's items, returns to listMode, frees the cell arrays and the goods
        // cache, and releases a waiting script.
        if (isKeyDown(524288)) {
            this.mallOpen = false;
            player.sortItems();
            this.setState(this.listMode);
            this.itemIds = null;
            this.itemDescs = (String[][]) null;
            Goods.cache.clear();
            this.equipMode = false;
            this.equipCursor = 0;
            this.scriptRunner.waiting = false;
            System.gc();
        } else if (isKeyDown(2048) || isKeyDown(8)) {
            if (this.equipMode) {
                --this.equipCursor;
                if (this.equipCursor < 0) {
                    this.equipCursor = this.equipSlots.length - 1;
                }
            } else if (this.cursorIndex - 5 >= 0) {
                this.cursorIndex -= 5;
            }
        } else if (isKeyDown(4096) || isKeyDown(512)) {
            if (this.equipMode) {
                ++this.equipCursor;
                if (this.equipCursor >= this.equipSlots.length) {
                    this.equipCursor = 0;
                }
            } else if (this.cursorIndex + 5 < this.itemCount) {
                this.cursorIndex += 5;
            }
        } else if (isKeyDown(16384) || isKeyDown(128)) {
            if (!this.equipMode && this.cursorIndex + 1 < this.itemCount) {
                ++this.cursorIndex;
            }
        } else if (isKeyDown(8192) || isKeyDown(32)) {
            if (!this.equipMode && this.cursorIndex - 1 >= 0) {
                --this.cursorIndex;
            }
        } else if (isKeyDown(262144) && this.state == 13) {
            this.equipMode = !this.equipMode;
            this.equipCursor = 0;
        } else if (isKeyDown(262144) || isKeyDown(32768) || isKeyDown(64)) {
            // Confirm does not act at once; it opens a notice or a yes/no box, and updateMessage
            // performs the action on yes. In the bag the kind decides the question: kind 0 type 0
            // cannot be used, kind 0 type 1 and kind 2 can be thrown away, kind 1 can be used.
            switch (this.state) {
                case 12:
                    if ((this.itemIds[this.cursorIndex] & 0xffff) != 0) {
                        if ((x = Goods.goodsList[this.itemIds[this.cursorIndex] >>> 16].kind) == 0) {
                            x = this.itemIds[this.cursorIndex] >>> 16;
                            if (Goods.goodsList[x].type == 0) {
                                this.showMessage("无法使用!", 1);
                            } else if (Goods.goodsList[x].type == 1) {
                                this.showMessage("扔掉物品吗?", 2);
                            }
                        } else if (x == 1) {
                            this.showMessage("使用物品吗?", 2);
                        } else if (x == 2) {
                            this.showMessage("扔掉物品吗?", 2);
                        }
                    }
                    break;
                case 13:
                    if (this.equipMode) {
                        byte equipped;
                        if ((equipped = player.equipSlots[this.equipSlots[this.equipCursor]]) != -1) {
                            // Taking a piece off needs a free grid cell (bagSlot, kept for
                            // updateMessage) and room in the player's bag; otherwise the bag-full
                            // notice shows.
                            this.bagSlot = this.findEmptySlot();
                            if (this.bagSlot != -1 && player.canAddItem(equipped, 1)) {
                                this.showMessage("取下装备吗?", 2);
                                break;
                            }
                            this.showMessage("背包已满", 1);
                            return;
                        }
                    } else if ((this.itemIds[this.cursorIndex] & 0xffff) != 0) {
                        x = this.itemIds[this.cursorIndex] >> 16;
                        // The goods' stats[20] is the level needed, compared with the player's
                        // stats[0].
                        if (player.stats[0] < Goods.goodsList[x].stats[20]) {
                            this.showMessage("等级不够!", 1);
                        } else {
                            this.showMessage("装备物品吗?", 2);
                        }
                    }
                    break;
                case 14:
                    if ((this.itemIds[this.cursorIndex] & 0xffff) != 0) {
                        x = this.itemIds[this.cursorIndex] >> 16;
                        // Stackable goods placed after the gold ingot in the goods list open the
                        // quantity picker; everything else is bought one at a time after the money
                        // and space checks. Lacking money sets needMoney, so closing the notice
                        // opens the money offer (menu mode 5).
                        if (Goods.goodsList[x].kind == 1 && x > Goods.indexOfGoods("金元宝")) {
                            this.beginSell();
                        } else if (player.stats[17] < Goods.goodsList[x].stats[19]) {
                            this.showMessage("金钱不够!", 1);
                            this.needMoney = true;
                        } else if (!player.canAddItem(x, 1)) {
                            this.showMessage("背包已满!", 1);
                        } else {
                            this.showMessage("破解物品吗?", 2);
                        }
                    }
                    break;
                case 15:
                    if ((this.itemIds[this.cursorIndex] & 0xffff) != 0) {
                        this.showMessage("卖掉物品吗?", 2);
                    }
                    break;
                default:
                    break;
            }
        }

        // scrollRow keeps the cursor on the middle visible row where possible: it is the cursor
        // row minus 1, clamped to 0 and to total rows minus visibleRows. Example: itemCount 30
        // gives 6 rows; cursorIndex 27 is row 5, 5 − 1 = 4, and 4 + 3 > 6 clamps it to 3, showing
        // rows 3 to 5.
        int row = this.cursorIndex / 5 - 1;
        x = this.itemCount % 5 == 0 ? this.itemCount / 5 : this.itemCount / 5 + 1;
        if (row < 0) {
            row = 0;
        } else if (row + this.visibleRows > x) {
            row = x - this.visibleRows;
        }

        this.scrollRow = row;
    }

    /**
     * Returns the first cell whose count is 0, or −1 when every cell holds something.
     */
    private int findEmptySlot() {
        for (int index = 0; index < this.itemIds.length; index++) {
            if ((this.itemIds[index] & 0xffff) == 0) {
                return index;
            }
        }
        return -1;
    }

    /** 开始选择购买数量 */
    private void beginSell() {
        // Opens the quantity picker for a stackable shop item at quantity 1. The unit price is the
        // goods' stats[19], raised by half in the mall with integer division, so 25 becomes 37.
        // The picker is refused when the player already owns 100 or more.
        this.dialogHeight = 15 + lineHeight * 2;
        this.dialogWidth = 80;
        int x = this.itemIds[this.cursorIndex] >> 16;
        this.price = Goods.goodsList[x].stats[19];
        if (this.mallOpen) {
            this.price = this.price * 3 / 2;
        }

        this.quantity = 1;
        this.quantityMode = true;
        if (this.quantity + player.items[x] > 100) {
            this.showMessage("该物品有很多了", 1);
            this.quantityMode = false;
        }

    }

    /**
     * Left, down and digits 4 and 8 lower the quantity to no less than 1; right, up and digits 2
     * and 6 raise it while quantity plus owned stays under 100, so at most 100 are held. price is
     * recomputed at the end of every frame, so when confirm is tested it matches the quantity
     * shown; confirm checks money, then space, then calls buyItem.
     */
    private void updateQuantity() {
        if (isKeyDown(524288)) {
            this.quantityMode = false;
            return;
        }
        int x = this.itemIds[this.cursorIndex] >> 16;
        if (isKeyDown(262144) || isKeyDown(32768) || isKeyDown(64)) {
            if (player.stats[17] < this.price) {
                this.showMessage("金钱不够!", 1);
                this.quantityMode = false;
                this.needMoney = true;
                return;
            }
            if (!player.canAddItem(x, this.quantity)) {
                this.showMessage("背包已满!", 1);
                this.quantityMode = false;
            } else {
                this.buyItem();
                this.quantityMode = false;
            }
        } else if (isKeyDown(8192) || isKeyDown(4096) || isKeyDown(512) || isKeyDown(32)) {
            --this.quantity;
            if (this.quantity <= 0) {
                this.quantity = 1;
            }
        } else if ((isKeyDown(16384) || isKeyDown(2048) || isKeyDown(8) || isKeyDown(128))
                && this.quantity + player.items[x] < 100) {
            ++this.quantity;
        }

        short s2 = Goods.goodsList[x].stats[19];
        if (this.mallOpen) {
            this.price = this.quantity * s2 * 3 / 2;
        } else {
            this.price = this.quantity * s2;
        }
    }

    private void drawQuantity(Graphics g) {
        // Centres the box on the screen, its width and height set by beginSell.
        int x = 240 - this.dialogWidth >> 1;
        int y = 320 - this.dialogHeight >> 1;
        g.setClip(0, 0, 240, 320);
        drawFrame(g, x, y, this.dialogWidth, this.dialogHeight);
        g.setColor(16771590);
        g.drawString("数量：< " + this.quantity + " >", 120, y + 8, 17);
        g.drawString("价格：" + this.price, 120, y + 12 + lineHeight, 17);
    }

    /** 显示提示框，类型3为自动关闭的提示 */
    public final void showMessage(String text, int type) {
        // Type 3 is a one-line notice that closes by itself after 10 frames, about 0.5 s at 50 ms
        // per frame. Type 2 is one line taller for the yes/no row. Width is the text width plus
        // 16, at least 56. yesSelected starts true, so confirming at once answers yes.
        if (type == 3) {
            this.dialogTimer = 10;
            type = 1;
        }

        this.dialogText = text;
        this.dialogHeight = 15 + lineHeight * type;
        this.dialogType = type;
        int w = smallFont.stringWidth(text) + 16;
        this.dialogWidth = w > 56 ? w : 56;
        this.yesSelected = true;
        this.dialogVisible = true;
    }

    private void drawMessage(Graphics g) {
        int x = 240 - this.dialogWidth >> 1;
        int y = 320 - this.dialogHeight >> 1;
        drawFrame(g, x, y, this.dialogWidth, this.dialogHeight);
        g.setColor(16771590);
        g.drawString(this.dialogText, 120, y + 8, 17);
        // The chosen answer is drawn white and the other grey.
        if (this.dialogType == 2) {
            if (!this.yesSelected) {
                g.setColor(11184810);
                g.drawString("是", 100, y + 12 + lineHeight, 17);
                g.setColor(16777215);
                g.drawString("否", 140, y + 12 + lineHeight, 17);
            } else {
                g.setColor(16777215);
                g.drawString("是", 100, y + 12 + lineHeight, 17);
                g.setColor(11184810);
                g.drawString("否", 140, y + 12 + lineHeight, 17);
            }
        }

    }

    public final void showChoice(String header, String options) {
        // Header and options are wrapped to 200 px; each wrapped option line counts as one choice,
        // and the box sits on the bottom edge.
        this.choiceHeaders = FileStore.wrapText(smallFont, header, 200);
        this.choiceTexts = FileStore.wrapText(smallFont, options, 200);
        this.choiceHeight = (this.choiceTexts.length + this.choiceHeaders.length) * lineHeight + 15;
        this.choiceY = 320 - this.choiceHeight;
        this.choiceVisible = true;
        this.choiceCursor = 0;
    }

    private void drawChoice(Graphics g) {
        drawFrame(g, 0, this.choiceY, 240, this.choiceHeight);
        g.setColor(255, 255, 255);

        for (int i = 0; i < this.choiceHeaders.length; ++i) {
            g.drawString(this.choiceHeaders[i], 20, this.choiceY + 8 + i * lineHeight, 0);
        }

        for (int i = 0; i < this.choiceTexts.length; ++i) {
            // The line under the cursor is drawn yellow, the others white.
            if (i != this.choiceCursor) {
                g.setColor(255, 255, 255);
            } else {
                g.setColor(16771590);
            }

            g.drawString(this.choiceTexts[i], 20, this.choiceY + 8 + (i + this.choiceHeaders.length) * lineHeight, 0);
        }

    }

    private void updateChoice() {
        // Confirm stores the choice 1-based in script register 9, so the second line gives 2, then
        // hides the list and releases the waiting script.
        if (isKeyDown(2048) || isKeyDown(8)) {
            --this.choiceCursor;
            if (this.choiceCursor < 0) {
                this.choiceCursor = this.choiceTexts.length - 1;
            }
        } else if (isKeyDown(4096) || isKeyDown(512)) {
            ++this.choiceCursor;
            if (this.choiceCursor >= this.choiceTexts.length) {
                this.choiceCursor = 0;
            }
        } else if (isKeyDown(32768) || isKeyDown(64) || isKeyDown(262144)) {
            this.scriptRunner.registers[9] = this.choiceCursor + 1;
            this.choiceVisible = false;
            this.scriptRunner.waiting = false;
        }
    }

    /**
     * Returns the position of a player slot number within equipSlots, or 0 when absent; slot 6,
     * for example, is at position 1.
     */
    private int findEquipIndex(int equipSlot) {
        int x = 0;

        for (int i = 0; i < this.equipSlots.length; ++i) {
            if (equipSlot == this.equipSlots[i]) {
                x = i;
                break;
            }
        }

        return x;
    }

    /**
     * A running timer counts down one per frame; at 0 the box closes and in battle play goes on:
     * if the hero fled, returnFromFight(true), otherwise, when battle.notified is false, the
     * enemies' turn begins. Keys are still read while the timer runs. Left or right flips yes and
     * no. Confirm on a notice closes it and opens the offer for missing money or mana; confirm on
     * a question performs the action of the screen that asked.
     */
    private void updateMessage() {
        if (this.dialogTimer > 0) {
            --this.dialogTimer;
            if (this.dialogTimer == 0) {
                this.closeMessage();
                if (this.state == 17 && this.battle != null) {
                    if (this.battle.fled) {
                        this.battle.notified = false;
                        this.returnFromFight(true);
                        return;
                    }
                    if (!this.battle.notified) {
                        this.battle.notified = false;
                        this.battle.state = 3;
                        this.battle.turnIndex = 0;
                        this.battle.nextEnemyAttack();
                    }
                }

                return;
            }
        }

        if (isKeyDown(16384)) {
            this.yesSelected = !this.yesSelected;
        } else if (isKeyDown(8192)) {
            this.yesSelected = !this.yesSelected;
        } else if (isKeyDown(32768) || isKeyDown(262144)) {
            if (this.dialogType == 1) {
                this.closeMessage();
                if (this.needMoney) {
                    this.setMenu(5);
                    this.needMoney = false;
                }

                if (this.needMana) {
                    this.setMenu(3);
                    this.needMana = false;
                }

                if (this.state == 17 && this.battle != null) {
                    if (this.battle.fled) {
                        this.battle.notified = false;
                        this.returnFromFight(true);
                        return;
                    }
                    if (!this.battle.notified) {
                        this.battle.notified = false;
                        this.battle.state = 3;
                        this.battle.turnIndex = 0;
                        this.battle.nextEnemyAttack();
                    }
                }
            } else {
                int x;
                if (!this.yesSelected) {
                    this.closeMessage();
                } else {
                    this.closeMessage();
                    switch (this.state) {
                        case 12:
                            if ((this.itemIds[this.cursorIndex] & 0xffff) != 0) {
                                if ((x = Goods.goodsList[this.itemIds[this.cursorIndex] >> 16].kind) == 1) {
                                    // useItem with true returns whether the item took effect; only
                                    // then is one unit taken from the player's stock, never below
                                    // 0, and from the count in the cell's low bits.
                                    boolean upgraded = player.useItem(this.itemIds[this.cursorIndex] >> 16, true);
                                    this.refreshDetail();
                                    if (upgraded) {
                                        player.items[this.itemIds[this.cursorIndex] >> 16]--;
                                        if (player.items[this.itemIds[this.cursorIndex] >> 16] < 0) {
                                            player.items[this.itemIds[this.cursorIndex] >> 16] = 0;
                                        }

                                        this.itemIds[this.cursorIndex]--;
                                    }

                                    // Using an item in battle closes the bag and hands the turn to
                                    // the enemies.
                                    if (this.battle != null && this.listMode == 17) {
                                        this.setState(this.listMode);
                                        this.itemIds = null;
                                        this.itemDescs = (String[][]) null;
                                        Goods.cache.clear();
                                        this.equipMode = false;
                                        this.equipCursor = 0;
                                        System.gc();
                                        this.battle.beginEnemyPhase();
                                        return;
                                    }
                                } else if (x == 2 || x == 0 && Goods.goodsList[this.itemIds[this.cursorIndex] >>> 16].type == 1) {
                                    // Throwing away removes one unit from the stock and the cell,
                                    // and removes the player's entry at cursorIndex − goodsCount.
                                    player.items[this.itemIds[this.cursorIndex] >> 16]--;
                                    if (player.items[this.itemIds[this.cursorIndex] >> 16] < 0) {
                                        player.items[this.itemIds[this.cursorIndex] >> 16] = 0;
                                    }

                                    player.removeItem(this.cursorIndex - this.goodsCount);
                                    this.itemIds[this.cursorIndex]--;
                                }
                            }
                            break;
                        case 13:
                            if (this.equipMode) {
                                // Taking off: the slot becomes −1, the piece returns into the
                                // remembered free cell with count 1, and useItem(..., false) is
                                // applied to it.
                                byte equipped = player.equipSlots[this.equipSlots[this.equipCursor]];
                                this.equipDescs[this.equipCursor] = null;
                                player.equipSlots[this.equipSlots[this.equipCursor]] = -1;
                                player.items[equipped]++;
                                this.itemIds[this.bagSlot] = (equipped << 16) + 1;
                                player.swapSlots(player.firstEmptySlot(), this.equipCursor);
                                player.useItem(equipped, false);
                                this.refreshDetail();
                            } else {
                                // The goods' type is the player slot it fills, and findEquipIndex
                                // gives that slot's position in equipSlots for swapSlots. When the
                                // slot is taken, the old piece moves into the chosen cell with
                                // count 1 and gets useItem(..., false) before the new piece gets
                                // useItem(..., true); otherwise the cell is simply emptied.
                                int ownedIndex = this.itemIds[this.cursorIndex] >> 16;
                                int slotType = Goods.goodsList[ownedIndex].type;
                                int slotPos = this.findEquipIndex(slotType);
                                this.itemIds[this.cursorIndex] = 0;
                                if (player.equipSlots[slotType] != -1) {
                                    byte prevEquipped = player.equipSlots[slotType];
                                    player.useItem(prevEquipped, false);
                                    this.equipDescs[this.equipCursor] = null;
                                    this.itemDescs[this.cursorIndex] = null;
                                    this.itemIds[this.cursorIndex] = (prevEquipped << 16) + 1;
                                    player.items[prevEquipped]++;
                                    player.equipSlots[slotType] = (byte) ownedIndex;
                                    player.items[ownedIndex]--;
                                    player.useItem(ownedIndex, true);
                                    this.refreshDetail();
                                    player.swapSlots(this.cursorIndex - this.goodsCount, slotPos);
                                } else {
                                    player.equipSlots[slotType] = (byte) ownedIndex;
                                    player.items[ownedIndex]--;
                                    player.useItem(ownedIndex, true);
                                    this.refreshDetail();
                                    player.swapSlots(this.cursorIndex - this.goodsCount, slotPos);
                                }
                            }
                            break;
                        case 14:
                            this.buyItem();
                            break;
                        case 15:
                            // Selling adds the goods' stats[18] to stats[17], removes one unit and
                            // lowers the cell's count by one.
                            x = this.itemIds[this.cursorIndex] >> 16;
                            short sellPrice = Goods.goodsList[x].stats[18];
                            player.items[x]--;
                            player.stats[17] += sellPrice;
                            player.removeItem(this.cursorIndex - this.goodsCount);
                            this.itemIds[this.cursorIndex]--;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void closeMessage() {
        this.dialogText = null;
        this.dialogVisible = false;
        System.gc();
    }

    /** 把玩家属性同步到战斗中的角色 */
    public final void refreshDetail() {
        // Copies attack (stats[15]), defence (stats[10]) and hp (stats[2]) to the battle hero so
        // changes from items and equipment apply in the running fight; without a battle it does
        // nothing.
        if (this.battle != null) {
            this.battle.hero.attack = player.stats[15];
            this.battle.hero.defense = player.stats[10];
            this.battle.hero.hp = player.stats[2];
        }

    }

    public void drawPauseMenu(Graphics g) {
        fillScreen(0, g);
        g.setColor(16777215);

        // Tabs start at menuY, set by loadResources; the selected one is drawn again in blue over
        // its white text.
        for (int i = 0; i < this.tabNames.length; ++i) {
            g.drawString(this.tabNames[i], 120, this.menuY + lineHeight * i, 65);
        }

        g.setColor(255);
        g.drawString(this.tabNames[this.tabCursor], 120, this.menuY + lineHeight *
                this.tabCursor, 65);
        g.setColor(16777215);
        drawSoftKeys(g, "继续", "主菜单");
    }

    public void onPauseMenuClosed() {
    }

    public final void updatePauseMenu() {
        // After a successful save the box stays for about 22 frames (saveTimer counts 0 to 21) and
        // input is ignored meanwhile. Key 262144 resumes the map with a fade-in, back goes to the
        // main menu with resume enabled. Confirm opens the tab: status with the experience for the
        // next level, equipment, skills returning here as state 4, bag, the task list, or saving.
        if (this.saved && this.saveTimer++ > 20) {
            this.saveTimer = 0;
            this.saving = false;
            this.saved = false;
        }

        if (this.saved) {
            return;
        }

        if (isKeyDown(4096) || isKeyDown(512)) {
            ++this.tabCursor;
            if (this.tabCursor == this.tabNames.length) {
                this.tabCursor = 0;
            }
        } else if (isKeyDown(2048) || isKeyDown(8)) {
            --this.tabCursor;
            if (this.tabCursor < 0) {
                this.tabCursor = this.tabNames.length - 1;
            }
        } else if (isKeyDown(262144)) {
            this.onPauseMenuClosed();
            this.startGameScene();
        } else if (isKeyDown(524288)) {
            this.enterGame(true);
        } else if (isKeyDown(32768) || isKeyDown(64)) {
            switch (this.tabCursor) {
                case 0:
                    this.nextLevelExp = Hero.expForLevel(player.stats[0] + 1);
                    this.setState(9);
                    break;
                case 1:
                    this.openInventory();
                    break;
                case 2:
                    this.openSelectItems(4);
                    break;
                case 3:
                    this.openItemList(4);
                    break;
                case 4:
                    this.showList(TaskManager.getTaskDescriptions(), 4, "任务列表");
                    break;
                case 5:
                    if (this.saved) {
                        this.saving = false;
                        this.saved = false;
                        this.saveTimer = 0;
                    } else if (!this.saving) {
                        this.saveGame();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * repaint followed by serviceRepaints paints the saving box before the stores block the game
     * loop. The stores run in a fixed order (player data, player, map, NPC states, tasks); saved
     * is set only after the last one returns, and any exception clears both flags so the box
     * disappears.
     */
    public final void saveGame() {
        this.saving = true;
        this.repaint();
        this.serviceRepaints();

        try {
            player.saveData();
            player.save();
            world.save();
            Npc.saveStates();
            TaskManager.saveTasks();
            this.saved = true;
        } catch (Exception e) {
            this.saved = false;
            this.saving = false;
            e.printStackTrace();
        }

    }

    /** 打开技能列表 */
    public final void openSelectItems(int nextState) {
        // Skill grid (state 16) with 15 cells, −1 marking an empty one. Learned spells (non-zero
        // magicFlags) fill cells in index order, each with its description wrapped to 121 px. With
        // nextState 4 it returns to the pause menu; casting needs a running battle.
        this.nextState = nextState;
        MagicTable.images = new Image[MagicTable.modes.length];
        panelX = 59;
        panelHeight = 18 * this.visibleRows + (this.visibleRows - 1) * 4 + 15;
        panelY = 299 - this.panelHeight;
        detailX = this.panelX;
        this.loadSelectImages();
        this.scrollRow = 0;
        this.itemCount = 15;
        this.itemIds = new int[this.itemCount];

        for (int i = 0; i < this.itemIds.length; ++i) {
            this.itemIds[i] = -1;
        }

        this.itemDescs = new String[this.itemCount][];
        this.cursorIndex = 0;
        this.listLength = 0;

        for (int i = 0; i < player.magicFlags.length; ++i) {
            if (player.magicFlags[i] != 0) {
                this.itemIds[this.listLength] = i;
                this.itemDescs[this.listLength++] = FileStore.wrapText(smallFont, MagicTable.describe(i), 121);
            }
        }

        this.setState(16);
    }

    private void drawSelect(Graphics g) {
        drawFrame(g, 0, 0, 240, 320);
        drawFrame(g, this.panelX, this.panelY, 121, this.panelHeight);
        g.setColor(16777215);
        g.drawImage(this.cellImage, this.detailX, this.detailY, 0);

        int curCellY = (this.cursorIndex / 5 - this.scrollRow) * 22 + this.panelY + 8;
        int curCellX = this.cursorIndex % 5 * 22 + this.panelX + 7;
        if (this.itemIds[this.cursorIndex] != -1) {
            g.drawImage(MagicTable.getImage(this.itemIds[this.cursorIndex]), this.detailX + 9, this.detailY + 9, 3);
            g.drawString(MagicTable.names[this.itemIds[this.cursorIndex]], this.detailX + 20, this.detailY + (18 - (lineHeight - 2)), 0);

            for (int i = 0; i < this.itemDescs[this.cursorIndex].length; ++i) {
                g.drawString(this.itemDescs[this.cursorIndex][i], this.detailX, this.detailY + 22 + i * lineHeight, 0);
            }
        }

        int tmpX = scrollRow * 5;

        for (int tmpY = 0; tmpY < this.visibleRows * 5 && tmpX < this.itemCount; ++tmpX, ++tmpY) {
            int tmpCellY = (tmpX / 5 - this.scrollRow) * 22 + this.panelY + 8;
            int tmpCellX = tmpX % 5 * 22 + this.panelX + 7;
            g.drawImage(this.cellImage, tmpCellX, tmpCellY, 0);
            if (this.itemIds[tmpX] != -1) {
                g.drawImage(MagicTable.getImage(this.itemIds[tmpX]), tmpCellX + 9, tmpCellY + 9, 3);
            }
        }

        g.drawImage(this.selectImage, curCellX, curCellY, 0);
        // Opened from the pause menu (nextState 4) the grid only shows spells, so the use label is
        // left out.
        if (this.nextState == 4) {
            drawSoftKeys(g, "", "返回");
        } else {
            drawSoftKeys(g, "使用", "返回");
        }

        if (this.menuActive) {
            this.drawMenu(g);
        }

    }

    /**
     * Keys go to a popup menu first; back returns to nextState and frees the grid, and the
     * directions move the cursor as in the item grids.
     */
    private void updateSelect() {
        if (this.menuActive) {
            this.handleMenuInput();
            return;
        }
        if (isKeyDown(524288)) {
            this.setState(this.nextState);
            this.itemIds = null;
            this.itemDescs = (String[][]) null;
            MagicTable.images = null;
            this.equipCursor = 0;
            System.gc();
        } else if (isKeyDown(2048) || isKeyDown(8)) {
            if (cursorIndex - 5 >= 0) {
                cursorIndex -= 5;
            }
        } else if (isKeyDown(4096) || isKeyDown(512)) {
            if (this.cursorIndex + 5 < this.itemCount) {
                this.cursorIndex += 5;
            }
        } else if (isKeyDown(16384) || isKeyDown(128)) {
            if (this.cursorIndex + 1 < this.itemCount) {
                ++this.cursorIndex;
            }
        } else if (isKeyDown(8192) || isKeyDown(32)) {
            if (this.cursorIndex - 1 >= 0) {
                --this.cursorIndex;
            }
        } else if (this.nextState == 17 && isKeyDown(262144) || isKeyDown(32768) || isKeyDown(64)) {
            // An empty cell (-1) holds no spell, so the press is ignored.
            if (this.itemIds[this.cursorIndex] == -1) {
                return;
            }
            // Spell 10 needs a weapon; a slotIds[1] of 99 shows the no-weapon notice.
            if (this.itemIds[this.cursorIndex] == 10 && player.slotIds[1] == 99) {
                this.showMessage("您的手中没有武器", 3);
                return;
            }
            int pointIndex;
            // Each spell may cost two stats named in MagicTable; a name Hero.indexOfStat does not
            // know (−1) means no cost. Lacking the first cost sets needMana and lacking the second
            // needMoney, so closing the notice opens the matching offer, menu mode 3 or 5.
            if ((pointIndex = Hero.indexOfStat(MagicTable.costItemNames[this.itemIds[this.cursorIndex]])) != -1
                    && player.stats[pointIndex] < MagicTable.costItemAmounts[this.itemIds[this.cursorIndex]]) {
                this.showMessage(MagicTable.costItemNames[this.itemIds[this.cursorIndex]] + "不够!", 1);
                this.needMana = true;
                return;
            }
            int pointIndex2;
            if ((pointIndex2 = Hero.indexOfStat(MagicTable.costItem2Names[this.itemIds[this.cursorIndex]])) != -1
                    && player.stats[pointIndex2] < MagicTable.costItem2Amounts[this.itemIds[this.cursorIndex]]) {
                this.showMessage(MagicTable.costItem2Names[this.itemIds[this.cursorIndex]] + "不够!", 1);
                this.needMoney = true;
                return;
            }
            // A spell is cast only in battle: the grid closes back to nextState and the battle
            // starts the spell.
            if (this.battle != null) {
                this.setState(this.nextState);
                this.itemDescs = (String[][]) null;
                MagicTable.images = null;
                this.equipCursor = 0;
                this.battle.startMagic(this.itemIds[this.cursorIndex]);
                this.itemIds = null;
            }
        }

        // With 15 cells and three visible rows the clamp 3 − visibleRows is 0, so the skill grid
        // never scrolls.
        int tmpScrollRow;
        if ((tmpScrollRow = this.cursorIndex / 5 - 1) < 0) {
            tmpScrollRow = 0;
        } else if (tmpScrollRow + this.visibleRows > 3) {
            tmpScrollRow = 3 - this.visibleRows;
        }

        this.scrollRow = tmpScrollRow;
    }

    /**
     * Game loop on its own thread, aiming at one frame per 50 ms, about 20 per second. While
     * paused or while a paint is running it loops again at once without updating. Input goes to
     * the top layer first, the message box and then the choice list; the state machine runs only
     * when neither is open and no overlay animation plays, otherwise the overlay advances.
     * Exceptions from a state's update are printed and the loop goes on; when exitRequested is set
     * the MIDlet is destroyed.
     */
    public final void run() {
        while (!this.exitRequested) {
            long startTime = System.currentTimeMillis();
            if (this.paused || !this.readyToPaint) {
                continue;
            }

            ++frameCounter;
            updateKeys();
            if (this.dialogVisible) {
                this.updateMessage();
            } else if (this.choiceVisible) {
                this.updateChoice();
            } else if (!this.overlayOn) {
                try {
                    switch (this.state) {
                        case 0:
                            // setAction(0, 1) plays the logo once; when it has finished the cover
                            // replaces it.
                            this.logoAnimation.setAction(0, 1);
                            if (this.logoAnimation.isFinished(0)) {
                                this.disposeLogo();
                            }
                            break;
                        case 1:
                            // Back turns sound off and either confirm key turns it on; both store
                            // the choice and clear keys so the same press does not also leave the
                            // cover.
                            if (this.showSoundPrompt) {
                                if (isKeyDown(524288)) {
                                    clearKeys();
                                    this.showSoundPrompt = false;
                                    this.soundOn = false;
                                    this.saveSoundSetting();
                                    break;
                                }
                                if (isKeyDown(262144) || isKeyDown(32768)) {
                                    clearKeys();
                                    this.showSoundPrompt = false;
                                    this.soundOn = true;
                                    this.saveSoundSetting();
                                }
                                break;
                            }

                            if (anyKeyHeld()) {
                                if (Runtime.getRuntime().totalMemory() >> 20 > 6L) {
                                    return;
                                }

                                // The cover image is dropped before the main menu loads, with no
                                // game to resume.
                                this.coverImage = null;
                                this.enterGame(false);
                            }
                            break;
                        case 2:
                            updateMenu();
                            break;
                        case 3:
                            // During a fade only the fade and the sprite order advance, so the
                            // player cannot act until it completes.
                            if (!this.fadeDone) {
                                this.updateFade();
                                this.sortSpritesByY();
                                break;
                            }
                            // On the map an open popup or dialogue takes the keys; otherwise back
                            // opens the shop menu, and map events, spot flags, sprite order, each
                            // sprite's update and onTick, the puzzle and the register-5 trigger
                            // run in that order. The script runner steps every frame either way.
                            if (this.menuActive) {
                                this.handleMenuInput();
                            } else if (this.showingText) {
                                this.advanceDialogue();
                            } else {
                                if (isKeyDown(524288)) {
                                    this.setMenu(2);
                                    break;
                                }

                                this.checkMapEvents();
                                this.updateMenuFlags();
                                this.sortSpritesByY();

                                for (spriteIndex = 0; spriteIndex < sprites.size(); ++spriteIndex) {
                                    Actor sprite = (Actor) sprites.elementAt(spriteIndex);
                                    sprite.update();
                                    sprite.onTick();
                                }

                                if (world.puzzle != null) {
                                    world.puzzle.updateEnabled();
                                }

                                if (this.scriptRunner.registers[5] != 0) {
                                    this.checkTrigger();
                                }
                            }

                            // The map name disappears 5000 ms after it was shown.
                            if (this.flashTime != -1L && System.currentTimeMillis() - this.flashTime >= 5000L) {
                                this.flashTime = -1L;
                            }

                            this.scriptRunner.step();
                            break;
                        case 4:
                            this.updatePauseMenu();
                            break;
                        case 5:
                            this.updateSettings();
                            break;
                        case 6:
                            this.updateTextPage();
                            break;
                        case 8:
                            // The script runner keeps stepping the load script while inLoad is
                            // false; once finishLoading has run, the map state takes over.
                            this.finishLoading();
                            if (!this.inLoad) {
                                this.scriptRunner.step();
                            }
                            break;
                        case 9:
                            this.updateStatus();
                            break;
                        case 10:
                            this.updateLongText();
                            break;
                        case 11:
                            this.updateCredits();
                            break;
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            this.updateItemList();
                            break;
                        case 16:
                            this.updateSelect();
                            break;
                        case 17:
                            if (this.battle != null) {
                                this.battle.update();
                            }
                            break;
                        case 18:
                            this.updateSlide();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                this.updateOverlay();
            }

            // repaint plus serviceRepaints draws the frame before timing ends, so the 50 ms budget
            // includes painting: 30 ms of work sleeps 20 ms, 60 ms sleeps nothing.
            this.repaint();
            this.serviceRepaints();
            long frameTime;
            if ((frameTime = System.currentTimeMillis() - startTime) < 50L) {
                sleepMs(50L - frameTime);
            }
        }

        midlet.notifyDestroyed();
    }

    /** 进入游戏场景并开始淡入 */
    protected final void startGameScene() {
        // Enters the map with a fade-in: fadeSize 160 covers the screen with two 160 px bars, and
        // updateFade shrinks them.
        setState(3);
        fadeIn = true;
        fadeSize = 160;
        fadeDone = false;
    }

    /** 开始淡出，结束后执行目标动作 */
    protected final void startTransition(int targetState) {
        // Starts a fade-out whose end runs the target: 1 opens the pause menu, 2 goes to the main
        // menu with resume, 3 reloads the map from startParams. updateFade runs only in state 3,
        // so the fade advances only while the map is shown.
        fadeIn = false;
        fadeSize = 0;
        fadeDone = false;
        transitionTarget = targetState;
    }

    /**
     * Bars move 13 px per frame. Fading in from 160, fadeSize is −9 after 13 steps and the next
     * frame finishes, 14 frames or about 0.7 s, and then the music starts. Fading out from 0
     * reaches 169 after 13 steps and finishes on the next frame. Keys are cleared on finishing, so
     * presses during the fade are dropped.
     */
    private final void updateFade() {
        if (this.fadeIn) {
            if (fadeSize <= 0) {
                this.fadeDone = true;
                clearKeys();
                if (this.music != null) {
                    this.music.start();
                }
            } else {
                this.fadeSize -= 13;
            }
        } else if (this.fadeSize >= 160) {
            this.fadeDone = true;
            clearKeys();
        } else {
            this.fadeSize += 13;
        }

        if (this.fadeDone && !this.fadeIn) {
            if (this.transitionTarget == 1) {
                this.openPauseMenu();
            } else if (this.transitionTarget == 2) {
                this.enterGame(true);
            } else if (this.transitionTarget == 3) {
                this.playing = true;
                this.setState(8);
                (new Thread() {
                    public final void run() {
                        try {
                            scriptRunner.registers[12] = 0;
                            ActionSprite.registry.clear();
                            animation = new ActionSprite("/load.bin");
                            startGameInit();
                            scriptRunner.loadScript("/script/load.scr");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
            }
        }

    }

    public void openPauseMenu() {
        setState(4);
    }

    public final void drawFade(Graphics g) {
        // Two black bars grow from the top and bottom; at 160 each covers half of the 320 px
        // screen.
        g.setGrayScale(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, this.fadeSize);
        g.fillRect(0, 320 - this.fadeSize, 240, this.fadeSize);
    }

    /**
     * Interruptions and other errors are ignored, so the frame just ends early.
     */
    private static void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }

    }

    /**
     * Runs on a loader thread while the canvas shows state 8, raising loadProgress so the bar
     * advances, with 50 ms pauses between steps. It holds the script runner and clears the sprites
     * and the decoration image cache. Unless playing is set for a map change, it either starts a
     * new game, resetting the player, script registers 11 and 12, the start position, NPC states
     * and tasks, or loads the save; a failed load falls back to new-game values with all NPC
     * states 0. The sprite list is then rebuilt with the player alone, placed from startParams,
     * and the map and camera are set.
     */
    private final void startGameInit() {
        sprites.removeAllElements();
        MapDecoration.imageCache.clear();
        currentCanvas.scriptRunner.registers[10] = 0;
        this.scriptRunner.waiting = true;
        this.showingText = false;
        System.gc();
        if (world == null) {
            world = new GameMap();
        }

        loadProgress = 1;
        sleepMs(50L);
        if (!this.playing) {
            if (this.newGameFlag) {
                if (player == null) {
                    player = new GoodsStore();
                }

                player.newGame();
                player.reset();
                this.scriptRunner.registers[12] = 0;
                this.scriptRunner.registers[11] = 0;
                this.showingText = false;
                this.startParams = new int[]{1, 96, 128, 10, 16, 0};
                Npc.initStates();
                TaskManager.clearTasks();
            } else {
                if (player == null) {
                    player = new GoodsStore();
                }

                try {
                    player.loadData();
                    player.load();
                    GameMap.load();
                    Npc.loadStates();
                    TaskManager.restoreTasks();
                } catch (Exception e) {
                    player.newGame();
                    player.reset();
                    this.scriptRunner.registers[12] = 0;
                    this.scriptRunner.registers[11] = 0;
                    this.showingText = false;
                    this.startParams = new int[]{1, 96, 128, 10, 16, 0};
                    Npc.states = new byte[Npc.sprites.length];
                }

                player.refreshStats();
            }
        }

        loadProgress = 4;
        sleepMs(50L);
        sprites.removeAllElements();
        System.gc();
        sprites.addElement(player);
        loadProgress = 5;
        sleepMs(50L);
        player.placeAt(this.startParams[3], this.startParams[4], this.startParams[5]);
        loadProgress = 6;
        loadProgress = 7;
        sleepMs(50L);
        world.loadMap(this.startParams[0]);
        loadProgress = 9;
        sleepMs(50L);
        world.camX = this.startParams[1];
        loadProgress = 10;
        world.camY = this.startParams[2];
        // Clearing transitionStarted lets the main menu start another load later; flashTime starts
        // the 5 s map-name display.
        this.transitionStarted = false;
        this.flashTime = System.currentTimeMillis();
        this.onGameStart();
    }

    public abstract void onGameStart();

    /** 释放主菜单资源 */
    public final void releaseMenuImages() {
        // Called when leaving the main menu; the fire animation's registry entry is removed so it
        // can be collected, which needs fireAnimation to have been created by loadResources.
        stopMusic();
        menuImages = null;
        ActionSprite.registry.remove(fireAnimation.entry);
        fireAnimation = null;
        System.gc();
    }

    /**
     * Shows page pageIndex as up to 10 lines from line pageIndex × 10; the right soft key label
     * shows the page as "n/total", for example "2/3".
     */
    protected final void drawTextPage(Graphics g) {
        drawFrame(g, 0, 0, 240, 320);
        g.setColor(16777215);
        if (listTitle != null) {
            g.drawString(listTitle, 120, titleY, 65);
        }

        g.setColor(255, 255, 255);
        int start = this.pageIndex * 10;

        for (int i = 0; i < 10 && start + i < lines.length; ++i) {
            g.drawString(lines[i + start], 15, 35 + lineHeight * i, 0);
        }

        drawSoftKeys(g, "确定", this.pageIndex + 1 + "/" + (this.pageCount + 1));
    }

    protected final void updateTextPage() {
        // Down and up step the page within 0 and pageCount; confirm returns to nextState, drops
        // the lines and releases the waiting script.
        if (isKeyDown(4096) || isKeyDown(512)) {
            ++this.pageIndex;
            if (this.pageIndex >= this.pageCount + 1) {
                this.pageIndex = this.pageCount;
            }
        } else if (isKeyDown(2048) || isKeyDown(8)) {
            --this.pageIndex;
            if (this.pageIndex <= 0) {
                this.pageIndex = 0;
            }
        } else if (isKeyDown(32768) || isKeyDown(64) || isKeyDown(262144)) {
            setState(this.nextState);
            lines = null;
            this.pageIndex = 0;
            this.scriptRunner.waiting = false;
            System.gc();
        }
    }

    /** 按Y坐标排序角色，屏幕外的装饰物排在最后 */
    private void sortSpritesByY() {
        // Runs under the sprites lock. Map decorations whose rectangle overlaps the 240 × 320
        // screen count as visible and the rest as hidden; other actors are always visible. The
        // visible ones are sorted by y descending and added back in reverse, giving ascending y,
        // and hidden decorations go last, so paint draws lower sprites on top. The scratch vectors
        // are emptied for the next frame.
        synchronized (sprites) {
            int numSprites;
            if ((numSprites = sprites.size()) == 0) {
                return;
            }

            int spriteIndex;
            for (spriteIndex = 0; spriteIndex < numSprites; ++spriteIndex) {
                Object obj;
                if ((obj = sprites.elementAt(spriteIndex)) instanceof MapDecoration) {
                    MapDecoration d;
                    if ((d = (MapDecoration) obj).screenX + d.width > 0 &&
                            d.screenY + d.height > 0 && d.screenX < 240 && d.screenY < 320) {
                        this.visibleSprites.addElement(obj);
                    } else {
                        this.hiddenSprites.addElement(obj);
                    }
                } else {
                    this.visibleSprites.addElement(obj);
                }
            }

            int visibleCount = this.visibleSprites.size();
            this.sortedSprites = new Actor[visibleCount];
            this.visibleSprites.copyInto(this.sortedSprites);
            this.sortSprites(0, visibleCount - 1);
            sprites.removeAllElements();

            for (spriteIndex = this.sortedSprites.length - 1; spriteIndex >= 0; --spriteIndex) {
                sprites.addElement(this.sortedSprites[spriteIndex]);
            }

            for (spriteIndex = 0; spriteIndex < this.hiddenSprites.size(); ++spriteIndex) {
                sprites.addElement(this.hiddenSprites.elementAt(spriteIndex));
            }

            this.visibleSprites.removeAllElements();
            this.hiddenSprites.removeAllElements();
            this.sortedSprites = null;
        }
    }

    /** 快速排序（按Y降序） */
    private void sortSprites(int startIndex, int endIndex) {
        // Quicksort with the first entry's y as pivot: left moves past larger y, right moves past
        // smaller y, and out-of-place pairs swap until the indices cross; each side is then sorted
        // recursively. Example: y values 5, 9, 3 with pivot 5 become 9, 5, 3.
        int left = startIndex;
        int right = endIndex;
        int pivot = this.sortedSprites[startIndex].y;

        while (left < right) {
            while (this.sortedSprites[left].y > pivot) {
                ++left;
            }

            while (this.sortedSprites[right].y < pivot) {
                --right;
            }

            if (left <= right) {
                Actor temp = this.sortedSprites[left];
                this.sortedSprites[left] = this.sortedSprites[right];
                this.sortedSprites[right] = temp;
                ++left;
                --right;
            }
        }

        if (right > startIndex) {
            this.sortSprites(startIndex, right);
        }

        if (left < endIndex) {
            this.sortSprites(left, endIndex);
        }

    }

    /**
     * Nine stats in two columns: the first six at x 5 and the rest at x 125, with rows by i mod 6
     * from y 30, so entry i = 7 is in the right column's second row. Stat 2 is shown against
     * stats[3], stat 4 against stats[5], and stat 1 against nextLevelExp set by updatePauseMenu.
     */
    public final void drawStatus(Graphics g) {
        fillScreen(0, g);
        drawFrame(g, 0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("状态", 120, titleY, 65);

        for (int i = 0; i < this.statIds.length; ++i) {
            StringBuffer line;
            (line = new StringBuffer(Hero.statNames[this.statIds[i]])).append(':');
            line.append(player.stats[this.statIds[i]]);
            if (this.statIds[i] == 2) {
                line.append("/" + player.stats[3]);
            } else if (this.statIds[i] == 4) {
                line.append("/" + player.stats[5]);
            } else if (this.statIds[i] == 1) {
                line.append("/" + this.nextLevelExp);
            }

            g.drawString(line.toString(), i < 6 ? 5 : 125, 30 + i % 6 * lineHeight, 0);
        }

        drawSoftKeys(g, "确定", "");
    }

    public final void updateStatus() {
        // Either confirm key returns to the pause menu.
        if (isKeyDown(262144) || isKeyDown(32768)) {
            setState(4);
        }

    }

    /**
     * The text starts at y 300 and rises 1 px per frame until scrollEnd, the point where the last
     * line has passed above y 20. Example: 12 lines at lineHeight 14 end at −148, so the scroll
     * takes about 449 frames, about 22 s.
     */
    public final void showLongText(String text, int nextState, boolean skippable) {
        this.nextState = nextState;
        this.overlayImage = null;
        this.skippable = skippable;
        this.lines = FileStore.wrapText(smallFont, text, 210);
        this.scrollPos = 300;
        this.scrollEnd = -(this.lines.length * lineHeight) + 20;
        this.setState(10);
    }

    public final void drawLongText(Graphics g) {
        fillScreen(0, g);
        if (this.overlayImage != null) {
            g.drawImage(this.overlayImage, 120, 160, 3);
            g.setColor(0);
        } else {
            g.setColor(16777215);
        }

        // Text is clipped to y 20 to 300, leaving the top and bottom bands free for the skip
        // label.
        g.setClip(0, 20, 240, 280);

        for (int i = 0; i < this.lines.length; ++i) {
            g.drawString(this.lines[i], 15, this.scrollPos + i * lineHeight, 0);
        }

        if (this.skippable) {
            g.setClip(0, 300, 240, 20);
            g.setColor(16777215);
            drawSoftKeys(g, "跳过", null);
        }

    }

    public final void updateLongText() {
        // scrollPos is compared before it is lowered. Key 262144 skips when the text is skippable
        // or in debugMode; either way the script goes on and the state becomes nextState.
        if (this.scrollPos-- <= this.scrollEnd ||
                (this.skippable || debugMode) && isKeyDown(262144)) {
            this.setState(this.nextState);
            this.scriptRunner.waiting = false;
            this.overlayImage = null;
            System.gc();
        }

    }

    public void drawBlank(Graphics g) {
    }

    public final void updateSlide() {
        // Moves slideY up 1 px per frame and returns to nextState once the full slideImage height
        // has passed, releasing the waiting script. drawBlank, this state's paint branch, draws
        // nothing here and can be overridden.
        --this.slideY;
        if (this.slideY <= -this.slideImage.getHeight()) {
            this.setState(this.nextState);
            this.scriptRunner.waiting = false;
        }

    }

    public final void showCredits(String text, int nextState) {
        // Centres the text vertically at (320 − lines × lineHeight) >> 1 and leaves after 3 s
        // counted from startTime.
        this.nextState = nextState;
        this.lines = FileStore.wrapText(smallFont, text, 210);
        this.scrollPos = 320 - this.lines.length * lineHeight >> 1;
        this.startTime = System.currentTimeMillis();
        this.setState(11);
    }

    public final void drawCredits(Graphics g) {
        fillScreen(0, g);
        g.setColor(16777215);

        for (int i = 0; i < this.lines.length; ++i) {
            g.drawString(this.lines[i], 120, this.scrollPos + i * lineHeight, 65);
        }

    }

    public final void updateCredits() {
        if (System.currentTimeMillis() - this.startTime > 3000L) {
            this.scriptRunner.waiting = false;
            this.setState(this.nextState);
        }

    }

    public final synchronized void changeMap(int mapId, int cameraX, int cameraY, int playerX, int playerY, int facing) {
        // Camera values come in tiles and are stored in pixels (× 16): changeMap(30, 12, 0, 16, 4,
        // 2) stores {30, 192, 0, 16, 4, 2}. The player position stays in tiles for placeAt. Music
        // stops and a fade-out with target 3 reloads the map.
        this.startParams = new int[]{mapId, cameraX << 4, cameraY << 4, playerX, playerY, facing};
        this.stopMusic();
        this.startTransition(3);
    }

    /** 把指定NPC移动到格子(x, y) */
    public static void moveNpc(String name, int x, int y) {
        // Moves only the first NPC of that kind; unknown names and targets outside the map do
        // nothing.
        if (x >= 0 && y >= 0 && x < world.colCount && y < world.rowCount) {
            int kind;
            if ((kind = Npc.indexOf(name)) < 0 || kind >= Npc.names.length) {
                return;
            }

            for (int i = 0; i < sprites.size(); ++i) {
                if (sprites.elementAt(i) instanceof Npc) {
                    Npc s;
                    if ((s = (Npc) sprites.elementAt(i)).kind == kind) {
                        // Restores the cell's saved value at the old spot, moves to the centre of
                        // tile (x, y), saves the new cell's value, then toggles its top bit to mark
                        // it occupied.
                        world.cells[s.y >> 4][s.x >> 4] = s.savedCell;
                        s.x = (x << 4) + 8;
                        s.y = (y << 4) + 8;
                        s.savedCell = world.cells[s.y >> 4][s.x >> 4];
                        world.cells[s.y >> 4][s.x >> 4] ^= 0x80000000;
                        return;
                    }
                }
            }
        }

    }

    /** 移除指定NPC并恢复其所在格子 */
    public static void removeNpc(String name) {
        // Restores the cell value the NPC saved when it claimed the cell, then removes the first
        // NPC of that kind.
        int kind;
        if ((kind = Npc.indexOf(name)) >= 0 && kind < Npc.names.length) {
            for (int i = 0; i < sprites.size(); ++i) {
                if (sprites.elementAt(i) instanceof Npc) {
                    Npc s;
                    if ((s = (Npc) sprites.elementAt(i)).kind == kind) {
                        world.cells[s.y >> 4][s.x >> 4] = s.savedCell;
                        s.remove();
                        return;
                    }
                }
            }
        }

    }

    public static void activateMonster(String name) {
        int kind;
        // Looks the kind up through FlagIndex and activates every monster of that kind, not only
        // the first.
        if ((kind = FlagIndex.indexOf(name)) >= 0 && kind < Npc.names.length) {
            for (int i = 0; i < sprites.size(); ++i) {
                if (sprites.elementAt(i) instanceof Monster) {
                    Monster s;
                    if ((s = (Monster) sprites.elementAt(i)).kind == kind) {
                        s.activate();
                    }
                }
            }
        }

    }

    public static void refreshMonsters() {
        // Refreshes every monster in the sprite list.
        for (int i = 0; i < sprites.size(); ++i) {
            if (sprites.elementAt(i) instanceof Monster) {
                ((Monster) sprites.elementAt(i)).refresh();
            }
        }

    }

    public static void addMonster(String name, int tileX, int tileY) {
        // Negative tiles are ignored.
        if (tileX >= 0 && tileY >= 0) {
            Monster sprite = Monster.create(name, tileX, tileY);
            sprites.addElement(sprite);
        }
    }

    public static void setNpcFacing(String name, int facing) {
        int kind;
        // Turns only the first NPC of that kind.
        if ((kind = Npc.indexOf(name)) >= 0 && kind < Npc.names.length) {
            for (int i = 0; i < sprites.size(); ++i) {
                if (sprites.elementAt(i) instanceof Npc) {
                    Npc s;
                    if ((s = (Npc) sprites.elementAt(i)).kind == kind) {
                        s.facing = facing;
                        return;
                    }
                }
            }
        }

    }

    public static void addNpc(String name, int tileX, int tileY, int direction, String walk) {
        // Targets outside the map are ignored.
        if (tileX >= 0 && tileY >= 0 && tileX < world.colCount && tileY < world.rowCount) {
            Npc sprite = Npc.createByName(name, tileX, tileY, direction, walk);
            // NPCs with no walk (under 2 chars) claim their cell: the old value is saved in savedCell
            // and the top bit marks it.
            if (walk.length() < 2) {
                sprite.savedCell = world.cells[tileY][tileX];
                world.cells[tileY][tileX] ^= 0x80000000;
            }

            sprites.addElement(sprite);
        }
    }

    public static void setPlayerPos(int tileX, int tileY, int direction) {
        player.placeAt(tileX, tileY, direction);
    }

    private void checkTrigger() {
        if (countMonsters(-1) < this.scriptRunner.registers[6]) {
            int x = FileStore.randomInt(4, world.colCount - 3);
            int y = FileStore.randomInt(4, world.rowCount - 3);
            if (world.cells[y][x] > 0 && Math.abs((x << 4) - player.x) <= 16) {
                Math.abs((y << 4) - player.y);
            }
        }

    }

    /** 统计怪物数量，-1表示全部 */
    public static int countMonsters(int kind) {
        // kind −1 counts every monster in the sprite list; any other value counts only that kind.
        int count = 0;

        for (int i = 0; i < sprites.size(); ++i) {
            if (sprites.elementAt(i) instanceof Monster) {
                Monster monster = (Monster) sprites.elementAt(i);
                if (kind == -1) {
                    ++count;
                } else if (monster.kind == kind) {
                    ++count;
                }
            }
        }

        return count;
    }

    /** 绘制带角饰的边框 */
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        // Draws the border as three nested line layers (light gold, dark gold, black) that stop 9
        // px short of each corner, fills the inside inset by 4 px, then draws the same 9 × 9
        // corner image at all four corners with a different final drawTile argument for each. The
        // clip is reset before and after, so callers' clips are lost.
        g.setClip(0, 0, 240, 320);
        g.setColor(248, 188, 64);
        g.drawLine(x + 9, y, x + width - 9, y);
        g.drawLine(x, y + 9, x, y + height - 9);
        g.drawLine(x + width - 1, y + 9, x + width - 1, y + height - 9);
        g.drawLine(x + 9, y + height - 1, x + width - 9, y + height - 1);
        g.setColor(152, 112, 0);
        g.drawRect(x + 9, y + 1, width - 18, 1);
        g.drawRect(x + 1, y + 9, 1, height - 18);
        g.drawRect(x + width - 3, y + 9, 1, height - 18);
        g.drawRect(x + 9, y + height - 3, width - 18, 1);
        g.setColor(0, 0, 0);
        g.drawLine(x + 9, y + 3, x + width - 9, y + 3);
        g.drawLine(x + 3, y + 9, x + 3, y + height - 9);
        g.drawLine(x + width - 4, y + 9, x + width - 4, y + height - 9);
        g.drawLine(x + 9, y + height - 4, x + width - 9, y + height - 4);
        g.setColor(56, 40, 56);
        g.fillRect(x + 4, y + 4, width - 8, height - 8);
        FileStore.drawTile(g, this.angleImage, x, y, 0, 0, 9, 9, 0);
        FileStore.drawTile(g, this.angleImage, x + width - 9, y, 0, 0, 9, 9, 5);
        FileStore.drawTile(g, this.angleImage, x, y + height - 9, 0, 0, 9, 9, 1);
        FileStore.drawTile(g, this.angleImage, x + width - 9, y + height - 9, 0, 0, 9, 9, 7);
        g.setClip(0, 0, 240, 320);
    }

    public final void startAction(int type, int loops, int action, String resourcePath) {
        // Starts a full-screen animation that stops the state machine in run() until it ends; type
        // 0 clears the screen behind it.
        this.overlayAnimation = new ActionSprite(resourcePath);
        this.overlayType = type;
        this.overlayAction = action;
        this.overlayLoops = loops;
        this.overlayOn = true;
    }

    public final void drawOverlay(Graphics g) {
        if (this.overlayType == 0) {
            fillScreen(0, g);
        }

        this.overlayAnimation.draw(this.overlayAction, g, 120, 160);
    }

    public final void updateOverlay() {
        // loops −1 keeps the animation until a key is held; any other value ends it when the
        // action has finished. Either way the waiting script is released.
        this.overlayAnimation.setAction(this.overlayAction, this.overlayLoops);
        if (this.overlayLoops == -1 && anyKeyHeld() ||
                this.overlayLoops != -1 && this.overlayAnimation.isFinished(this.overlayAction)) {
            this.overlayOn = false;
            this.scriptRunner.waiting = false;
        }

    }

    private void checkBossEvent() {
        // After a won fight at quest step 15, owning the item looked up by name raises the step to
        // 16 and shows a dialogue that closes after its end.
        if (player.stats[18] == 15 && player.items[Goods.indexOfGoods("母狼之牙")] > 0) {
            this.showDialogue("孙兴祖：好危险啊，幸亏当年的功夫没忘干净。快回去交给那个怪女孩吧。", true);
            player.stats[18] = 16;
        }

    }

    private void checkMapEvents() {
        // Each check needs a quest step and raises it by one, so each event fires once: the
        // elder's script on map 9 the first time, guarded by her NPC state; step 24 on map 30 at
        // tile x 16 above row 5; step 29 on map 29 at row 5 or 19; step 39 on map 38 at row 17;
        // step 40 once the puzzle is finished, removing the door NPC and the puzzle; and step 42
        // on map 40.
        if (world.mapId == 9 &&
                Npc.states[Npc.indexOf("姥姥")] == 0) {
            Npc.states[Npc.indexOf("姥姥")] = 1;
            this.scriptRunner.loadScript("/script/laolao.scr");
        }

        if (world.mapId == 30 && player.tileX() == 16 && player.tileY() < 5 &&
                player.stats[18] == 24) {
            player.stats[18] = 25;
            this.scriptRunner.loadScript("/script/general.scr");
        }

        if (world.mapId == 29 && (player.tileY() == 5 || player.tileY() == 19) &&
                player.tileX() > 15 && player.tileX() < 18 &&
                player.stats[18] == 29) {
            player.stats[18] = 30;
            this.scriptRunner.loadScript("/script/general.scr");
        }

        if (world.mapId == 38 && player.tileX() > 24 && player.tileX() < 28 &&
                player.tileY() == 17 &&
                player.stats[18] == 39) {
            player.stats[18] = 40;
            this.showDialogue("孙兴祖：这里好像有几个地块与其他的不同，踩上去会怎么样呢？", true);
        }

        if (world.mapId == 38 && world.puzzle != null &&
                player.stats[18] == 40 && world.puzzle.allFinished()) {
            player.stats[18] = 41;
            removeNpc("门");
            world.puzzle = null;
            this.scriptRunner.loadScript("/script/king.scr");
        }

        if (world.mapId == 40 && player.tileX() >= 20 && player.tileY() <= 9 &&
                player.stats[18] == 42) {
            player.stats[18] = 43;
            this.scriptRunner.loadScript("/script/lastdoor.scr");
        }

    }

    public final void returnFromFight(boolean isWin) {
        // A win returns straight to the map without a new fade, checks the boss follow-up, calls
        // onGameStart and restarts the music; a loss goes to the main menu with nothing to resume.
        // Both cases record the fight's end time and release the battle.
        this.scriptRunner.waiting = false;
        this.lastFightEnd = System.currentTimeMillis();
        if (isWin) {
            this.setState(3);
            this.checkBossEvent();
            this.onGameStart();
            if (this.music != null) {
                this.music.start();
            }
        } else {
            this.enterGame(false);
        }

        this.battle = null;
        System.gc();
    }

    /** 停止并关闭音乐 */
    public final void stopMusic() {
        // Stops and closes the player and drops it, so later music calls see null until a new
        // track is made.
        if (this.music != null) {
            this.music.stop();
            this.music.close();
            this.music = null;
        }

    }

    protected void hideNotify() {
        // While the app is hidden the music stops, except on the logo, cover and loading screens;
        // showNotify restarts it under the same rule.
        if (this.state != 0 && this.state != 1 && this.state != 8 &&
                this.music != null) {
            this.music.stop();
        }

    }

    protected void showNotify() {
        if (this.state != 0 && this.state != 1 && this.state != 8 &&
                this.music != null) {
            this.music.start();
        }

    }

    static byte[] smsDataOf(GameCanvas canvas) {
        // Returns the live array, so changes made by callers are written by the next saveSmsData.
        return canvas.smsData;
    }

    static boolean smsPendingOf(GameCanvas canvas) {
        return canvas.smsPending;
    }

    static String[] mazeHintsOf(GameCanvas canvas) {
        return canvas.mazeHints;
    }
}
