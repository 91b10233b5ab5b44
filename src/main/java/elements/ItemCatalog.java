package elements;

/**
 * Holds each item category as parallel arrays, so entry i of its names, stats and descriptions
 * arrays is one item, and a row added or removed in one array must be matched in the other two.
 * The final modifier fixes only the array references, not their elements.
 */
public final class ItemCatalog {

    // 武器
    public final String[] weaponNames = {
            "银斥", "柏律", "赤炼", "缘启",
            "炙焰", "灾变", "焚魔", "噬神"
    };

    /**
     * One row of four numbers per weapon, in weaponNames order: eight rows for eight names.
     */
    public final int[][] weaponStats = {
            {1, 573, 217, 7},       // 银斥
            {6, 964, 486, 13},      // 柏律
            {10, 1752, 854, 21},    // 赤炼
            {14, 2511, 1143, 28},   // 缘启
            {18, 4145, 1791, 37},   // 炙焰
            {23, 7741, 3397, 51},   // 灾变
            {1, 18888, 8888, 71},   // 焚魔
            {1, 38888, 18888, 99}   // 噬神
    };

    /**
     * Eight texts, indexed like weaponNames.
     */
    public final String[] weaponDescriptions = {
            "普通的兵刃，居家旅行防身必备。",
            "流线的外形下丝毫掩盖不了锋芒的剑气。",
            "由赤炼蛇的毒液淬炼，散发出咄人的寒气。",
            "传言只有有缘人才能驾驭的兵刃。",
            "人间罕见的兵刃，附有火精灵的化身。",
            "吹毛利刃，世间少有。却不易长久使用,否则会使使用者丧心病狂。",
            "传言是由神界圣水所锻造，冥王厄尔波斯亦惧其三分。",
            "逆天的神器！传言此剑由父神所打造，拥有毁天灭地之奇效！"
    };

    // 铠甲
    public final String[] armorNames = {
            "银色铠", "环之铠", "乌屡铠", "旅行铠",
            "冰封铠", "遗忘铠", "黑色甲", "圣光铠"
    };

    /**
     * Armor rows hold five numbers each, not four, so weapon and armor rows cannot be read with
     * the same row width.
     */
    public final int[][] armorStats = {
            {1, 341, 163, 3, 10},       // 银色铠
            {5, 661, 324, 4, 15},       // 环之铠
            {9, 1432, 714, 8, 20},      // 乌屡铠
            {13, 1977, 983, 13, 25},    // 旅行铠
            {17, 2841, 1434, 17, 30},   // 冰封铠
            {21, 5751, 2349, 24, 50},   // 遗忘铠
            {1, 16666, 6666, 41, 100},  // 黑色甲
            {1, 36666, 16666, 60, 200}  // 圣光铠
    };

    /**
     * Eight texts, indexed like armorNames.
     */
    public final String[] armorDescriptions = {
            "普通的银色铠甲",
            "由无数铁环相连制作的铠甲，防震效果相当好。",
            "由乌丝所制，散发着黑色光芒。",
            "修行者必备，十分合身的铠甲。",
            "散发着咄咄逼人的寒气，但是穿在身上却十分暖和。",
            "被遗忘者丢失的铠甲，拥有极强的防御性能。",
            "外表只是普通的黑色布衣，但是蕴含着强大的能量。",
            "神界圣衣，非凡人所能拥有。"
    };

    // 饰品
    public final String[] accessoryNames = {
            "秘法戒指", "坚韧球", "十字章", "热情耳环", "廉耻指环", "灼热之球", "龙骨勋章"
    };

    /**
     * Seven rows of five numbers, matching the seven accessoryNames, with zero in many cells.
     */
    public final int[][] accessoryStats = {
            {530, 241, 0, 20, 0},     // 秘法戒指
            {875, 433, 10, 10, 0},    // 坚韧球
            {771, 327, 0, 0, 8},      // 十字章
            {941, 421, 0, 35, 0},     // 热情耳环
            {2110, 1010, 0, 30, 30},  // 廉耻指环
            {2247, 1100, 0, 50, 0},   // 灼热之球
            {3102, 1489, 0, 0, 65}    // 龙骨勋章
    };

    /**
     * Seven texts, indexed like accessoryNames.
     */
    public final String[] accessoryDescriptions = {
            "注入魔力的深蓝色指环。",
            "很柔软很有弹性的魔法球。",
            "普通的带有十字的印章。",
            "十分漂亮的红色耳环，戴上它你会觉得身体在膨胀！",
            "十分诡异的指环，上面印刻着一个赤裸女人雕文。",
            "红色的水晶球，散发着冥火一样的光芒。",
            "由冥界龙骨所制成的勋章。"
    };

    // 药品
    public final String[] potionNames = {
            "小普斯秘药", "中普斯秘药", "大普斯秘药",
            "小卜林灵药", "中卜林灵药", "大卜林灵药"
    };

    /**
     * The third column equals the life amount in the matching description (60, 100, 150) and the
     * fourth equals the mana amount (30, 50, 90), so changing a value means editing its text too.
     */
    public final int[][] potionStats = {
            {80, 35, 60, 0},        // 小普斯秘药
            {150, 70, 100, 0},      // 中普斯秘药
            {230, 110, 150, 0},     // 大普斯秘药
            {60, 25, 0, 30},        // 小卜林灵药
            {100, 45, 0, 50},       // 中卜林灵药
            {150, 70, 0, 90}        // 大卜林灵药
    };

    /**
     * The amounts here are literal text, not read from potionStats.
     */
    public final String[] potionDescriptions = {
            "可瞬间增加60点生命。",
            "可瞬间增加100点生命。",
            "可瞬间增加150点生命。",
            "可瞬间增加30点魔法值。",
            "可瞬间增加50点魔法值。",
            "可瞬间增加90点魔法值。"
    };

    // 杂物
    public final String[] dropNames = {
            "蝙蝠牙齿", "破碎的皮毛", "完整的皮毛", "野蛮触角", "大地精华", "勒克的外壳",
            "魔幻草", "大鼻涕粘液", "精魔瓶", "药剂", "信笺", "信笺", "信笺", "圣光印记",
            "玛华的头颅", "玛纳的头颅", "修弥尔顿的头颅"
    };

    /**
     * Seventeen pairs, one per dropNames entry. The first nine rows are 0 followed by a nonzero
     * value, and the last eight are 1 followed by 0.
     */
    public final int[][] dropStats = {
            {0, 8}, {0, 13}, {0, 25}, {0, 17}, {0, 31}, {0, 35}, {0, 23},
            {0, 40}, {0, 30}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0},
            {1, 0}, {1, 0}, {1, 0}
    };

    /**
     * Indexes 10 to 12 all have the name 信笺, so only their index and these texts tell them apart.
     */
    public final String[] dropDescriptions = {
            "蝙蝠的牙齿，上面还留有血渍。",
            "怪物的破碎皮毛。如果它完整，可以卖出更高的价钱。",
            "有了它我们冬天就不怕冷了。",
            "怪物的触角，可以换一些塔露币。",
            "这些泥都是可塑造的。",
            "带有尖刺的外壳，十分的坚硬。",
            "它总是能随着时间而改变自己的颜色。",
            "虽然很恶心，但是却是一种很好的药材。",
            "很精美的器皿。",
            "治疗里瓦母亲的药剂。",
            "雷奥给麦考尔的信，里面记录着商讨对付怪兽的事情。",
            "情书还是不要看的好。",
            "家书抵万金！",
            "神圣的印记，散发着圣光。",
            "恶魔玛华的头颅。",
            "恶魔玛纳的头颅。",
            "恶魔修弥尔顿的头颅。"
    };
}
