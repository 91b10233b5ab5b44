/*
 * Runs the game start for the MIDlet and draws and steers the in-game menu over a scene. The
 * menu's position lives in shared state: GameScene.state picks the main page or a sub page, and
 * GameScene.subMode moves a sub page from list (1) to detail (2) to confirm (3). openPage picks a
 * page and calls fill, which rebuilds ids from Game.hero, the save slots or the shop goods. A
 * confirmed action changes HeroStats or a save slot, then returns to the list and refills it so
 * counts and rows match. Notices set by say are drawn as a box and are cleared by the update
 * methods after 15 ticks.
 */
package ui.game;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import control.GameMIDlet;
import control.GameSettings;
import control.rms.SaveManager;
import elements.HeroStats;
import elements.ItemCatalog;
import tools.Draw;
import tools.TileConfig;

/**
 * Starts the game for the MIDlet, keeps the clock, and is the in-game menu that GameScene opens
 * (state 2: its main page; state 3: a sub page, with GameScene.subMode 1 list, 2 detail, 3 confirm).
 */
public final class BattleMenu {

    /** True while an in-game menu is open. */
    private static boolean opened = false;
    /**
     * Set only by the start constructor; scene is set only by the scene constructor, so each
     * instance serves one path.
     */
    private GameMIDlet midlet = null;
    private GameScene scene = null;

    /**
     * Entry i of the main page opens sub page i, so this order must match the page numbers; entry
     * 3 leaves instead.
     */
    private static final String[] ENTRIES = {"物品", "装备", "存档", "返回"};
    /**
     * Shown for an empty slot and in the save question.
     */
    private static final String[] SLOTS = {"存档一", "存档二", "存档三"};
    /** The sub page: 0 items, 1 equipment, 2 save, 3 shop goods, 4 selling in the shop. */
    private int page = 0;
    /** The main page's entry. */
    private int entry = 0;
    /** The row chosen in the list, and the first row shown. */
    private int index = 0;
    /**
     * paintSub moves top so that index always lies within the rows on screen.
     */
    private int top = 0;
    /** The item ids of the list (the slots on the save page). */
    private int[] ids = new int[0];
    /** The shop's goods: MapView.shopKind 1 weapons, armour, accessories; 2 potions. */
    private int[] goods = null;
    /**
     * Drawn as a box over any page until noticeTicks runs out.
     */
    private String notice = null;
    private int noticeTicks = 0;

    /** The start path of startApp. */
    public BattleMenu(GameMIDlet midlet, int mode) {
        this.midlet = midlet;
    }

    /** The in-game menu of a scene; a shop when the scene asked for its sub page. */
    public BattleMenu(GameScene scene) {
        this.scene = scene;
        // Shop goods are half-open id ranges: kind 2 gives the six potions 40..45; otherwise
        // 10..17, 20..27 and 30..36, 23 ids in all.
        if (GameScene.gotoSubMenu) {
            this.goods = MapView.shopKind == 2 ? range(40, 46, 0, 0, 0, 0) : range(10, 18, 20, 28, 30, 37);
            // The scene is already set here, which openPage needs for subMode.
            this.openPage(3);
        }
    }

    /** Creates the game and shows its canvas. */
    public final void start() {
        midlet.initialize();
        midlet.showCanvas();
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static boolean isOpen() {
        return opened;
    }

    /**
     * opened is static, so isOpen reports it to callers that hold no instance.
     */
    public final void open() {
        opened = true;
    }

    public final void close() {
        opened = false;
    }

    // ---------------------------------------------------------------- main page (state 2)

    public final void paintMain(Graphics g) {
        HeroStats h = Game.hero;
        int w = TileConfig.screenWidth;
        // Row height: the font height plus 4 px of spacing.
        int rh = Draw.font.getHeight() + 4;
        panel(g);
        g.setColor(0xFFFFFF);
        g.drawString("等级 " + h.level, 20, 16, 0);
        g.drawString("金钱 " + h.money, w - 20, 16, Graphics.TOP | Graphics.RIGHT);
        g.drawString("生命 " + h.hp + "/" + h.maxHp, 20, 16 + rh, 0);
        g.drawString("魔法 " + h.mp + "/" + h.maxMp, 20, 16 + rh * 2, 0);
        g.drawString("经验 " + h.exp + "/" + h.expToNext, 20, 16 + rh * 3, 0);
        g.drawString("攻击 " + h.attack + "  防御 " + h.defense + "  速度 " + h.speed, 20, 16 + rh * 4, 0);
        // Entries start below the five stat lines, one every rh + 8 px; with rh 20 the first is at
        // y 132 and the next at 160.
        int y = 32 + rh * 5;
        for (int i = 0; i < ENTRIES.length; i++) {
            row(g, i == this.entry, y + i * (rh + 8), rh + 4);
            g.drawString(ENTRIES[i], TileConfig.centerX, y + i * (rh + 8) + 4, Graphics.TOP | Graphics.HCENTER);
        }
        softKeys(g);
        this.paintNotice(g);
    }

    public final void updateMain() {
        this.tickNotice();
    }

    public final void handleMainKey(int key) {
        if (up(key)) {
            // Adding length - 1 steps back with wrap-around: entry 0 goes to 3.
            this.entry = (this.entry + ENTRIES.length - 1) % ENTRIES.length;
        } else if (down(key)) {
            this.entry = (this.entry + 1) % ENTRIES.length;
        } else if (key == -7 || ok(key) && this.entry == 3) {
            this.leave();
        } else if (ok(key)) {
            // The page is filled before state 3 is set, so the first sub-page frame already has
            // its list.
            this.openPage(this.entry);
            GameScene.state = 3;
        }
    }

    // ---------------------------------------------------------------- sub pages (state 3)

    public final void paintSub(Graphics g) {
        HeroStats h = Game.hero;
        int rh = Draw.font.getHeight() + 4;
        panel(g);
        g.setColor(0xFFFF00);
        // The shop pages show a title pointing at the other shop page; pages 0..2 reuse the main
        // entry label.
        String title = this.page == 3 ? "购买  >" : this.page == 4 ? "<  出售" : ENTRIES[this.page];
        g.drawString(title, 20, 14, 0);
        g.setColor(0xFFFFFF);
        if (this.page >= 3) {
            g.drawString("金钱 " + h.money, TileConfig.screenWidth - 20, 14, Graphics.TOP | Graphics.RIGHT);
        } else if (this.page == 1) {
            g.drawString("攻" + h.attack + " 防" + h.defense + " 速" + h.speed, TileConfig.screenWidth - 20, 14, Graphics.TOP | Graphics.RIGHT);
            g.drawString("生命 " + h.hp + "/" + h.maxHp + "  魔法 " + h.mp + "/" + h.maxMp, 20, 14 + rh, 0);
        }
        // Detail replaces the list; the confirm box of subMode 3 is drawn over the list.
        if (this.scene.subMode == 2) {
            this.paintDetail(g, rh);
        } else {
            int y = 20 + rh * 2;
            // Rows that fit between the list top and 40 px kept for the soft keys: screen height
            // 320 and rh 20 give (320 - 60 - 40) / 20 = 11.
            int rows = (TileConfig.screenHeight - y - 40) / rh;
            // With 11 rows, index 12 and top 0, the second test moves top to 2.
            if (this.index < this.top) this.top = this.index;
            if (this.index >= this.top + rows) this.top = this.index - rows + 1;
            if (this.ids.length == 0) {
                g.drawString("无", TileConfig.centerX, y, Graphics.TOP | Graphics.HCENTER);
            }
            for (int i = this.top; i < this.ids.length && i < this.top + rows; i++) {
                int ry = y + (i - this.top) * rh;
                row(g, i == this.index, ry - 2, rh);
                g.drawString(this.label(i), 20, ry, 0);
                g.drawString(this.value(i), TileConfig.screenWidth - 20, ry, Graphics.TOP | Graphics.RIGHT);
            }
        }
        if (this.scene.subMode == 3) {
            // The question depends on the page; on the equipment page an equipped item offers
            // unequipping.
            String q = this.page == 0 ? "使用" : this.page == 1 ? (this.equipped(this.ids[this.index]) ? "卸下" : "装备")
                    : this.page == 2 ? "存入" : this.page == 3 ? "购买" : "出售";
            // ids is not empty here: fill drops subMode back to 1 for an empty list and the list
            // keys open nothing on one.
            box(g, q + (this.page == 2 ? SLOTS[this.index] : name(this.ids[this.index])) + "？");
        }
        softKeys(g);
        this.paintNotice(g);
    }

    public final void updateSub() {
        this.tickNotice();
    }

    public final void handleListKey(int key) {
        int n = this.ids.length;
        // The n > 0 guards keep the modulo from dividing by zero on an empty list.
        if (up(key) && n > 0) {
            this.index = (this.index + n - 1) % n;
        } else if (down(key) && n > 0) {
            this.index = (this.index + 1) % n;
        } else if (this.page >= 3 && (key == -3 || key == Canvas.KEY_NUM4 || key == -4 || key == Canvas.KEY_NUM6)) {
            this.openPage(7 - this.page);
        } else if (ok(key) && n > 0) {
            // The save page goes straight to its confirm question; other pages show the item
            // detail first.
            this.scene.subMode = this.page == 2 ? 3 : 2;
        } else if (key == -7) {
            // The shop was opened from the scene, not from the main page, so back returns to play.
            if (this.page >= 3) {
                this.leave();
            } else {
                GameScene.state = 2;
                this.scene.subMode = 0;
            }
        }
    }

    public final void handleDetailKey(int key) {
        int id = this.ids[this.index];
        if (key == -7) {
            this.scene.subMode = 1;
        } else if (ok(key)) {
            // Only potions, ids 40..45, can be used; ok on another item does nothing.
            if (this.page == 0 && (id < 40 || id > 45)) {
                return;
            }
            // A drop item whose row starts with 1 is refused with a notice.
            if (this.page == 4 && id >= 50 && Game.itemCatalog.dropStats[id - 50][0] == 1) {
                this.say("任务物品不能出售");
                return;
            }
            this.scene.subMode = 3;
        }
    }

    public final void handleConfirmKey(int key) {
        if (key == -7) {
            // Back returns where the confirm came from: the list on the save page, the detail
            // elsewhere.
            this.scene.subMode = this.page == 2 ? 1 : 2;
            return;
        }
        if (!ok(key)) {
            return;
        }
        HeroStats h = Game.hero;
        int id = this.ids[this.index];
        if (this.page == 0) {
            h.useItem(id);
        } else if (this.page == 1) {
            if (this.equipped(id)) {
                h.unequip(id);
            } else {
                h.equip(id);
            }
        } else if (this.page == 2) {
            this.save(this.index);
        } else if (this.page == 3) {
            // Money is taken only when addItem accepts the item, so a full inventory costs
            // nothing.
            int price = price(id, false);
            if (h.money < price) {
                this.say("金钱不足");
            } else if (h.addItem(id, 1)) {
                h.money -= price;
            } else {
                this.say("物品已满");
            }
        } else {
            // Once the last copy of an equipped item is sold, it is also unequipped.
            h.removeItem(id, 1);
            if (this.equipped(id) && !h.hasItem(id, 1)) {
                h.unequip(id);
            }
            h.money += price(id, true);
        }
        // The list is refilled so counts, sold-out rows and the chosen row match the new state.
        this.scene.subMode = 1;
        this.fill();
    }

    // ---------------------------------------------------------------- helpers

    private void openPage(int p) {
        // A new page always starts at its first row in list mode.
        this.page = p;
        this.index = 0;
        this.top = 0;
        this.scene.subMode = 1;
        this.fill();
    }

    /** Fills the list of the page and keeps the chosen row inside it. */
    private void fill() {
        HeroStats h = Game.hero;
        if (this.page == 1) {
            // Weapons, armour and accessories in one list, counted first and then copied; a null
            // part counts as empty.
            int[][] parts = {h.getWeapons(), h.getArmors(), h.getAccessories()};
            int n = 0;
            for (int i = 0; i < 3; i++) n += parts[i] == null ? 0 : parts[i].length;
            this.ids = new int[n];
            n = 0;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; parts[i] != null && j < parts[i].length; j++) this.ids[n++] = parts[i][j];
            }
        } else if (this.page == 2) {
            // The save page's rows are the three slots themselves.
            this.ids = new int[] {0, 1, 2};
        } else if (this.page == 3) {
            this.ids = this.goods;
        } else {
            // Item rows are {id, count}; the list runs up to the first row whose id is 0.
            int n = 0;
            while (n < h.items.length && h.items[n][0] != 0) n++;
            this.ids = new int[n];
            for (int i = 0; i < n; i++) this.ids[i] = h.items[i][0];
        }
        // Keeps the chosen row inside a shrunken list: three rows with index 3 gives index 2, an
        // empty list 0.
        if (this.index >= this.ids.length) {
            this.index = this.ids.length == 0 ? 0 : this.ids.length - 1;
        }
        // Detail and confirm both read ids[index], so an empty list falls back to list mode.
        if (this.ids.length == 0 && this.scene.subMode > 1) {
            this.scene.subMode = 1;
        }
    }

    /** Back to play where the hero stood. */
    private void leave() {
        // Play first, so a frame drawn meanwhile no longer asks for the menu.
        GameScene.state = 0;
        // subMode is cleared before closeMenu so nothing drawn next sees a sub page.
        this.scene.subMode = 0;
        this.scene.closeMenu();
    }

    /**
     * Writes the date, time and level into the slot's row and the game into its store; where
     * nothing could be saved, the row the store still holds comes back and a notice says so.
     */
    private void save(int slot) {
        Calendar c = Calendar.getInstance();
        // The old row is kept to be put back if saving fails.
        int[] stored = GameSettings.slotValues[slot];
        // Calendar months count from 0, hence + 1; the row is year, month, day, hour, minute,
        // second, level.
        GameSettings.slotValues[slot] = new int[] {c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                c.get(Calendar.SECOND), GameSettings.level};
        // The slot's store is created before the game is written into it.
        SaveManager.createStore(slot);
        if (new SaveManager().saveGame(slot, this.scene)) {
            this.say("存档成功");
        } else {
            GameSettings.slotValues[slot] = stored;
            this.say("存档失败");
        }
    }

    private String label(int i) {
        if (this.page == 2) {
            int[] v = GameSettings.slotValues[i];
            // A slot whose year is above 0 shows the name of its saved level, otherwise its own
            // name.
            return v != null && v[0] > 0 ? GameScene.levelNames[v[6]] : SLOTS[i];
        }
        int id = this.ids[i];
        // "E " marks the equipped item.
        return (this.page == 1 && this.equipped(id) ? "E " : "") + name(id);
    }

    private String value(int i) {
        int id = this.ids[i];
        if (this.page == 2) {
            int[] v = GameSettings.slotValues[i];
            return v != null && v[0] > 0 ? v[0] + "/" + v[1] + "/" + v[2] + " " + v[3] + ":" + v[4] + ":" + v[5] : "";
        }
        if (this.page == 3) {
            return Integer.toString(price(id, false));
        }
        if (this.page == 4) {
            // Drop items marked 1, which cannot be sold, show "--" instead of a price.
            return id >= 50 && Game.itemCatalog.dropStats[id - 50][0] == 1 ? "--" : Integer.toString(price(id, true));
        }
        // The count comes from the first hero item row with this id.
        for (int k = 0; k < Game.hero.items.length; k++) {
            if (Game.hero.items[k][0] == id) return "x" + Game.hero.items[k][1];
        }
        return "";
    }

    private void paintDetail(Graphics g, int rh) {
        int id = this.ids[this.index];
        ItemCatalog c = Game.itemCatalog;
        int y = 20 + rh * 2;
        g.setColor(0xFFFF00);
        g.drawString(name(id), 20, y, 0);
        g.setColor(0xFFFFFF);
        // Wrapped to the screen width less a 20 px margin on each side.
        String[] lines = Draw.wrapText(Draw.font, TileConfig.screenWidth - 40, describe(id));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 20, y + rh * (i + 1), 0);
        }
        // Moves below the name, the wrapped lines and one blank line.
        y += rh * (lines.length + 2);
        String s = "";
        // Stat line by id range: weapon column 3, armour columns 3 and 4, accessory columns 2 to
        // 4; potions and drops show none.
        if (id < 20) {
            s = "攻击+" + c.weaponStats[id - 10][3];
        } else if (id < 30) {
            s = "防御+" + c.armorStats[id - 20][3] + " 生命+" + c.armorStats[id - 20][4];
        } else if (id < 40) {
            int[] a = c.accessoryStats[id - 30];
            s = "生命+" + a[2] + " 魔法+" + a[3] + " 速度+" + a[4];
        }
        g.drawString(s, 20, y, 0);
        if (this.page >= 3) {
            g.drawString((this.page == 3 ? "价格 " : "售价 ") + this.value(this.index), 20, y + rh, 0);
        }
    }

    private boolean equipped(int id) {
        HeroStats h = Game.hero;
        // The hero keeps only the last digit of each equipped id: weapon 13 is equipped when
        // weaponId is 3.
        return id >= 10 && id < 20 && h.weaponId == id % 10 || id >= 20 && id < 30 && h.armorId == id % 10
                || id >= 30 && id < 40 && h.accessoryId == id % 10;
    }

    private static String name(int id) {
        ItemCatalog c = Game.itemCatalog;
        // Ids run in bands, 10s weapons, 20s armour, 30s accessories, 40s potions, 50 up drops;
        // the row is the id less its band start.
        return id < 20 ? c.weaponNames[id - 10] : id < 30 ? c.armorNames[id - 20] : id < 40 ? c.accessoryNames[id - 30]
                : id < 50 ? c.potionNames[id - 40] : c.dropNames[id - 50];
    }

    private static String describe(int id) {
        ItemCatalog c = Game.itemCatalog;
        return id < 20 ? c.weaponDescriptions[id - 10] : id < 30 ? c.armorDescriptions[id - 20]
                : id < 40 ? c.accessoryDescriptions[id - 30] : id < 50 ? c.potionDescriptions[id - 40] : c.dropDescriptions[id - 50];
    }

    /** The buy or sell price: weapon and armour rows {level, buy, sell, ...}, the others {buy, sell, ...}. */
    private static int price(int id, boolean sell) {
        ItemCatalog c = Game.itemCatalog;
        int[] r = id < 20 ? c.weaponStats[id - 10] : id < 30 ? c.armorStats[id - 20] : id < 40 ? c.accessoryStats[id - 30]
                : id < 50 ? c.potionStats[id - 40] : c.dropStats[id - 50];
        // Armour 22 sold reads armorStats[2][2]; potion 41 bought reads potionStats[1][0].
        return r[(id < 30 ? 1 : 0) + (sell ? 1 : 0)];
    }

    /** The ids from a to b, c to d and e to f, each end left out. */
    private static int[] range(int a, int b, int c, int d, int e, int f) {
        // The sum of the three half-open spans: (40, 46, 0, 0, 0, 0) gives 6.
        int[] r = new int[b - a + d - c + f - e];
        int n = 0;
        for (int i = a; i < b; i++) r[n++] = i;
        for (int i = c; i < d; i++) r[n++] = i;
        for (int i = e; i < f; i++) r[n++] = i;
        return r;
    }

    private void say(String text) {
        this.notice = text;
        // Counted down once per updateMain or updateSub call.
        this.noticeTicks = 15;
    }

    private void tickNotice() {
        // The notice is cleared only on the step that reaches zero, so an idle counter stays at 0.
        if (this.noticeTicks > 0 && --this.noticeTicks == 0) {
            this.notice = null;
        }
    }

    private void paintNotice(Graphics g) {
        if (this.notice != null) {
            box(g, this.notice);
        }
    }

    private static boolean up(int key) {
        return key == -1 || key == Canvas.KEY_NUM2;
    }

    private static boolean down(int key) {
        return key == -2 || key == Canvas.KEY_NUM8;
    }

    private static boolean ok(int key) {
        // -6 confirms like the centre keys, while -7 backs out.
        return key == -5 || key == Canvas.KEY_NUM5 || key == -6;
    }

    /**
     * A 2 px yellow frame around a dark red fill, 4 px in from the edges; the font is set so box
     * measures text with the font it draws in.
     */
    private static void panel(Graphics g) {
        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        g.setColor(0xFFFF00);
        g.fillRect(4, 4, TileConfig.screenWidth - 8, TileConfig.screenHeight - 8);
        g.setColor(0x660000);
        g.fillRect(6, 6, TileConfig.screenWidth - 12, TileConfig.screenHeight - 12);
        g.setFont(Draw.font);
    }

    /**
     * Leaves the text colour set; the caller draws the row's text after it.
     */
    private static void row(Graphics g, boolean chosen, int y, int h) {
        if (chosen) {
            g.setColor(0xAA4400);
            g.fillRect(14, y, TileConfig.screenWidth - 28, h);
        }
        g.setColor(chosen ? 0xFFFF00 : 0xFFFFFF);
    }

    private static void box(Graphics g, String text) {
        // The box fits the text with 10 px each side and 6 px above and below, centred, inside a 2
        // px green border.
        int w = Draw.font.stringWidth(text) + 20;
        int h = Draw.font.getHeight() + 12;
        int x = TileConfig.centerX - (w >> 1);
        int y = TileConfig.centerY - (h >> 1);
        g.setColor(0x0CC600);
        g.fillRect(x - 2, y - 2, w + 4, h + 4);
        g.setColor(0x000000);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawString(text, TileConfig.centerX, y + 6, Graphics.TOP | Graphics.HCENTER);
    }

    private static void softKeys(Graphics g) {
        g.setColor(0xFFFFFF);
        // The labels match the keys: ok on the left, back (-7) on the right.
        g.drawString("确定", 10, TileConfig.screenHeight - 8, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", TileConfig.screenWidth - 10, TileConfig.screenHeight - 8, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
