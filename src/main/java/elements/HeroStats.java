/*
 * Keeps a hero's level, derived combat stats, equipment and a 40-slot inventory, and plays a
 * level-up animation. recalcStats derives every stat from the level plus the equipped items' rows
 * in Game.itemCatalog, and equip, unequip and addExp all end in it. addExp raises the level and
 * creates levelUpEffect, which updateLevelUpEffect draws on each call until the animation ends and
 * is released. The inventory methods share the items array and rely on used slots staying packed
 * at the front.
 */
package elements;

import javax.microedition.lcdui.Graphics;

import tools.AnimationPlayer;
import ui.game.Game;

/// <summary>
/// 英雄状态数据
/// </summary>
public final class HeroStats {

    public int hp = 0;
    public int mp = 0;
    public int attack = 0;
    public int defense = 0;
    public int speed = 0;
    public int level = 0;
    public int maxHp = 0;
    public int maxMp = 0;
    public int expToNext = 0;
    public int money = 0;
    public int exp = 0;
    /**
     * Equipment fields hold a row index into a catalog table (id % 10), not the item id itself.
     */
    public int weaponId = -1;   // -1=none
    public int armorId = -1;
    public int accessoryId = -1;
    public AnimationPlayer levelUpEffect = null;
    public int missTicks = 0;
    public boolean missed = false;
    public int[][] items = null;

    /// <summary>构造</summary>
    public HeroStats(int lv) {
        level = lv;
        weaponId = -1;
        armorId = -1;
        accessoryId = -1;
        // Stats are computed first; hp and mp are still 0 here, so the clamp in recalcStats has no
        // effect before they are filled.
        recalcStats();
        hp = maxHp;
        mp = maxMp;
        initItems();
    }

    /// <summary>
    /// 重算属性
    /// </summary>
    public void recalcStats() {
        // Base values come from the level alone. Level 1 gives maxHp 137, maxMp 53, attack 38,
        // defense 25, speed 102 and expToNext 90 + 3*2*10 = 150.
        maxHp = level * 7 + 130;
        maxMp = level * 3 + 50;
        attack = level * 3 + 35;
        defense = level * 2 + 23;
        speed = level * 2 + 100;
        expToNext = 90 + (level + 2) * (level + 1) * 10;

        // Bonuses come from fixed columns. Weapon column 3 adds to attack; armor columns 3 and 4
        // add to defense and maxHp; accessory columns 2, 3 and 4 add to maxHp, maxMp and speed.
        if (weaponId != -1) attack += Game.itemCatalog.weaponStats[weaponId][3];
        if (armorId != -1) {
            defense += Game.itemCatalog.armorStats[armorId][3];
            maxHp += Game.itemCatalog.armorStats[armorId][4];
        }
        if (accessoryId != -1) {
            maxHp += Game.itemCatalog.accessoryStats[accessoryId][2];
            maxMp += Game.itemCatalog.accessoryStats[accessoryId][3];
            speed += Game.itemCatalog.accessoryStats[accessoryId][4];
        }

        // This only lowers hp and mp when the new maximum is smaller, for example after removing
        // armor; it never raises them.
        if (maxHp < hp) hp = maxHp;
        if (maxMp < mp) mp = maxMp;
    }

    /// <summary>
    /// 增加经验
    /// 如果升级则播放升级特效并重算属性
    /// </summary>
    public boolean addExp(int amount) {
        // At most one level is gained per call, and the surplus carries over. Example: at level 1
        // with exp 140, addExp(30) gives 170 ≥ 150, so exp becomes 20, level becomes 2, hp and mp
        // refill, and expToNext becomes 90 + 4*3*10 = 210. Returns true only on a level-up.
        exp += amount;
        if (exp >= expToNext) {
            exp -= expToNext;
            level++;
            recalcStats();
            hp = maxHp;
            mp = maxMp;
            expToNext = 90 + (level + 2) * (level + 1) * 10;
            levelUpEffect = new AnimationPlayer("/AnmiationBin/skill05", "/AnmiationImg/skill05.png", 0);
            return true;
        }
        return false;
    }

    /// <summary>
    /// 更新升级特效
    /// 绘制5个偏移位置的升级闪光动画
    /// </summary>
    public boolean updateLevelUpEffect(Graphics g, int playerX, int playerY) {
        // levelUpEffect must be non-null, which holds after addExp returned true. The same
        // animation is drawn at five heights from -15 to +5 around playerY. Returns true once the
        // animation has ended and been released.
        levelUpEffect.draw(g, playerX, playerY);
        levelUpEffect.draw(g, playerX, playerY - 5);
        levelUpEffect.draw(g, playerX, playerY - 10);
        levelUpEffect.draw(g, playerX, playerY - 15);
        levelUpEffect.draw(g, playerX, playerY + 5);
        if (levelUpEffect.isEnded()) {
            levelUpEffect.release();
            levelUpEffect = null;
            return true;
        }
        return false;
    }

    // ════════════════════════════════════════
    // 背包系统
    // ════════════════════════════════════════

    private void initItems() {
        // Forty slots of {id, count}; id 0 marks an empty slot. removeItem shifts entries left,
        // so used slots stay packed at the front.
        items = new int[40][2];
    }

    public boolean hasItem(int id, int amount) {
        for (int i = 0; i < items.length; i++) {
            // The amount is checked against a single slot's count, not a sum across slots.
            if (items[i][0] == id && items[i][1] >= amount) return true;
        }
        return false;
    }

    public boolean addItem(int id, int amount) {
        // Because used slots are packed, an existing stack of the id is met before the first empty
        // slot, so one id never fills two slots. Counts have no cap. Returns false only when all
        // 40 slots hold other ids.
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] == id || items[i][0] == 0) {
                items[i][0] = id;
                items[i][1] += amount;
                return true;
            }
        }
        return false;
    }

    public boolean removeItem(int id, int amount) {
        // Returns true whenever the id is found, even if fewer were held. A count that drops below
        // 1 frees the slot, shifts later slots left and clears slot 39. Example: [{41,1},{12,1}]
        // after removeItem(41, 1) becomes [{12,1},{0,0}].
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] == id) {
                items[i][1] -= amount;
                if (items[i][1] < 1) {
                    for (int j = i + 1; j < items.length; j++) {
                        items[j - 1][0] = items[j][0];
                        items[j - 1][1] = items[j][1];
                    }
                    items[39][0] = 0;
                    items[39][1] = 0;
                }
                return true;
            }
        }
        return false;
    }

    public void unequip(int id) {
        // Only the id's range matters: any id in 10–19 clears whichever weapon is worn. The items
        // array is not touched.
        if (id >= 10 && id < 20) weaponId = -1;
        else if (id >= 20 && id < 30) armorId = -1;
        else if (id >= 30 && id < 40) accessoryId = -1;
        recalcStats();
    }

    public void equip(int id) {
        // Example: id 23 is armor and sets armorId to 3, row 3 of armorStats. Ids outside 10–39
        // change nothing but still trigger a recalculation.
        if (id >= 10 && id < 20) weaponId = id % 10;
        else if (id >= 20 && id < 30) armorId = id % 10;
        else if (id >= 30 && id < 40) accessoryId = id % 10;
        recalcStats();
    }

    /// <summary>获取武器列表</summary>
    public int[] getWeapons() {
        // Collects weapon ids in slot order into a buffer sized like items, then trims it. Returns
        // null, not an empty array, when none are held. getArmors and getAccessories do the same
        // for 20–29 and 30–39.
        int count = 0;
        int[] tmp = new int[40];
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] >= 10 && items[i][0] < 20) {
                tmp[count] = items[i][0];
                count++;
            }
        }
        if (count == 0) return null;
        int[] result = new int[count];
        for (int i = 0; i < count; i++) result[i] = tmp[i];
        return result;
    }

    /// <summary>获取护甲列表</summary>
    public int[] getArmors() {
        int count = 0;
        int[] tmp = new int[40];
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] >= 20 && items[i][0] < 30) {
                tmp[count] = items[i][0];
                count++;
            }
        }
        if (count == 0) return null;
        int[] result = new int[count];
        for (int i = 0; i < count; i++) result[i] = tmp[i];
        return result;
    }

    /// <summary>获取饰品列表</summary>
    public int[] getAccessories() {
        int count = 0;
        int[] tmp = new int[40];
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] >= 30 && items[i][0] < 40) {
                tmp[count] = items[i][0];
                count++;
            }
        }
        if (count == 0) return null;
        int[] result = new int[count];
        for (int i = 0; i < count; i++) result[i] = tmp[i];
        return result;
    }

    /// <summary>查找生命药水槽位</summary>
    public int findHpPotion() {
        for (int i = 0; i < items.length; i++) {
            // Stops at the first empty slot, relying on packing; ids 40–42 are the hp potions,
            // and 43–45 the mp potions of findMpPotion.
            if (items[i][0] == 0) return -1;
            if (items[i][0] >= 40 && items[i][0] <= 42) return i;
        }
        return -1;
    }

    /// <summary>查找魔法药水槽位</summary>
    public int findMpPotion() {
        for (int i = 0; i < items.length; i++) {
            if (items[i][0] == 0) return -1;
            if (items[i][0] >= 43 && items[i][0] <= 45) return i;
        }
        return -1;
    }

    /// <summary>使用药水</summary>
    public void useItem(int id) {
        // Consumes one of the id, then adds columns 2 and 3 of potionStats row id - 40 to hp and
        // mp, capped at the maxima. For example, id 43 uses row 3.
        removeItem(id, 1);
        hp += Game.itemCatalog.potionStats[id - 40][2];
        mp += Game.itemCatalog.potionStats[id - 40][3];
        if (hp > maxHp) hp = maxHp;
        if (mp > maxMp) mp = maxMp;
    }
}
