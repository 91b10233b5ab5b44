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
    public int reserved = 0;
    public int exp = 0;
    public int weaponId = -1;   // -1=none
    public int armorId = -1;
    public int accessoryId = -1;
    public AnimationPlayer levelUpEffect = null;
    public int spare = 0;
    public boolean dirty = false;
    public int[][] skills = null;

    /// <summary>构造</summary>
    public HeroStats(int lv) {
        level = lv;
        weaponId = -1;
        armorId = -1;
        accessoryId = -1;
        // Must run before hp/mp are set, because maxHp and maxMp are only computed here; hp is
        // still 0, so the clamp does nothing.
        recalcStats();
        hp = maxHp;
        mp = maxMp;
        initSkills();
    }

    /// <summary>
    /// 重算属性
    /// </summary>
    public void recalcStats() {
        // At level 1 this gives maxHp 137, maxMp 53, attack 38, defense 25, speed 102 and
        // expToNext 90 + 3*2*10 = 150; at level 2 expToNext is 90 + 4*3*10 = 210.
        maxHp = level * 7 + 130;
        maxMp = level * 3 + 50;
        attack = level * 3 + 35;
        defense = level * 2 + 23;
        speed = level * 2 + 100;
        expToNext = 90 + (level + 2) * (level + 1) * 10;

        // Equipment fields hold table row indices 0–9, as set by equip from id % 10; -1 skips the
        // bonus.
        if (weaponId != -1) attack += Game.itemCatalog.weaponStats[weaponId][3];
        if (armorId != -1) {
            defense += Game.itemCatalog.materialStats[armorId][3];
            maxHp += Game.itemCatalog.materialStats[armorId][4];
        }
        if (accessoryId != -1) {
            maxHp += Game.itemCatalog.accessoryStats[accessoryId][2];
            maxMp += Game.itemCatalog.accessoryStats[accessoryId][3];
            speed += Game.itemCatalog.accessoryStats[accessoryId][4];
        }

        // Lowering max (for example by unequipping) only clamps current hp/mp down; raising max
        // never refills them.
        if (maxHp < hp) hp = maxHp;
        if (maxMp < mp) mp = maxMp;
    }

    /// <summary>
    /// 增加经验
    /// 如果升级则播放升级特效并重算属性
    /// </summary>
    public boolean addExp(int amount) {
        exp += amount;
        // At most one level per call. With 140 of 150 exp at level 1, adding 400 gives 390, then
        // 240 left at level 2 against 210, and that second level waits for the next call.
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
        // Precondition: levelUpEffect is non-null, as it is after addExp returns true. The same
        // animation is drawn five times, from 15 pixels above the player to 5 below.
        levelUpEffect.draw(g, playerX, playerY);
        levelUpEffect.draw(g, playerX, playerY - 5);
        levelUpEffect.draw(g, playerX, playerY - 10);
        levelUpEffect.draw(g, playerX, playerY - 15);
        levelUpEffect.draw(g, playerX, playerY + 5);
        if (levelUpEffect.isEnded()) {
            levelUpEffect.release();
            // Once this returns true the field is null, so callers must stop calling this method.
            levelUpEffect = null;
            return true;
        }
        return false;
    }

    // ════════════════════════════════════════
    // 技能/背包系统
    // ════════════════════════════════════════

    private void initSkills() {
        // Forty slots of {id, count}; id 0 marks an empty slot. removeSkill shifts entries left,
        // so used slots stay packed at the front.
        skills = new int[40][2];
    }

    public boolean hasSkill(int id, int lv) {
        for (int i = 0; i < skills.length; i++) {
            if (skills[i][0] == id && skills[i][1] >= lv) return true;
        }
        return false;
    }

    public boolean addSkill(int id, int amount) {
        for (int i = 0; i < skills.length; i++) {
            // Relies on packing: an existing id is always found before the first empty slot.
            // Returns false only when all 40 slots hold other ids.
            if (skills[i][0] == id || skills[i][0] == 0) {
                skills[i][0] = id;
                skills[i][1] += amount;
                return true;
            }
        }
        return false;
    }

    public boolean removeSkill(int id, int amount) {
        for (int i = 0; i < skills.length; i++) {
            // Returns true even when amount exceeds the count held; a count below 1 drops the slot
            // and shifts the rest left, clearing slot 39.
            if (skills[i][0] == id) {
                skills[i][1] -= amount;
                if (skills[i][1] < 1) {
                    for (int j = i + 1; j < skills.length; j++) {
                        skills[j - 1][0] = skills[j][0];
                        skills[j - 1][1] = skills[j][1];
                    }
                    skills[39][0] = 0;
                    skills[39][1] = 0;
                }
                return true;
            }
        }
        return false;
    }

    public void unequip(int id) {
        // Ids 10–19 are weapons, 20–29 armor and 30–39 accessories; any other id changes nothing
        // but still recalculates.
        if (id >= 10 && id < 20) weaponId = -1;
        else if (id >= 20 && id < 30) armorId = -1;
        else if (id >= 30 && id < 40) accessoryId = -1;
        recalcStats();
    }

    public void equip(int id) {
        if (id >= 10 && id < 20) weaponId = id % 10;
        else if (id >= 20 && id < 30) armorId = id % 10;
        else if (id >= 30 && id < 40) accessoryId = id % 10;
        recalcStats();
    }

    /// <summary>获取武器技能列表</summary>
    public int[] getWeaponSkills() {
        int count = 0;
        int[] tmp = new int[40];
        for (int i = 0; i < skills.length; i++) {
            if (skills[i][0] >= 10 && skills[i][0] < 20) {
                tmp[count] = skills[i][0];
                count++;
            }
        }
        // Returns null rather than an empty array when nothing matches.
        if (count == 0) return null;
        int[] result = new int[count];
        for (int i = 0; i < count; i++) result[i] = tmp[i];
        return result;
    }

    /// <summary>获取护甲技能列表</summary>
    public int[] getArmorSkills() {
        int count = 0;
        int[] tmp = new int[40];
        for (int i = 0; i < skills.length; i++) {
            if (skills[i][0] >= 20 && skills[i][0] < 30) {
                tmp[count] = skills[i][0];
                count++;
            }
        }
        if (count == 0) return null;
        int[] result = new int[count];
        for (int i = 0; i < count; i++) result[i] = tmp[i];
        return result;
    }

    /// <summary>获取饰品技能列表</summary>
    public int[] getAccessorySkills() {
        int count = 0;
        int[] tmp = new int[40];
        for (int i = 0; i < skills.length; i++) {
            if (skills[i][0] >= 30 && skills[i][0] < 40) {
                tmp[count] = skills[i][0];
                count++;
            }
        }
        if (count == 0) return null;
        int[] result = new int[count];
        for (int i = 0; i < count; i++) result[i] = tmp[i];
        return result;
    }

    /// <summary>查找攻击技能槽位</summary>
    public int findAttackSkill() {
        for (int i = 0; i < skills.length; i++) {
            // Stops at the first empty slot, relying on packing; ids 40–42 count as attack skills,
            // and 43–45 as buff skills in findBuffSkill.
            if (skills[i][0] == 0) return -1;
            if (skills[i][0] >= 40 && skills[i][0] <= 42) return i;
        }
        return -1;
    }

    /// <summary>查找Buff技能槽位</summary>
    public int findBuffSkill() {
        for (int i = 0; i < skills.length; i++) {
            if (skills[i][0] == 0) return -1;
            if (skills[i][0] >= 43 && skills[i][0] <= 45) return i;
        }
        return -1;
    }

    /// <summary>使用药水</summary>
    public void useItem(int id) {
        removeSkill(id, 1);
        // Item ids from 40 upward map to potionStats rows via id - 40. Hp and mp are capped at max
        // but have no lower bound.
        hp += Game.itemCatalog.potionStats[id - 40][2];
        mp += Game.itemCatalog.potionStats[id - 40][3];
        if (hp > maxHp) hp = maxHp;
        if (mp > maxMp) mp = maxMp;
    }
}
