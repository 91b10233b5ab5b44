/*
 * Runs the playable level screen. loadResources builds an off-screen tile buffer through
 * loadScene, loads the HUD images and starts the music, and it must run before update or paint,
 * because both use the map, hero and scene objects it creates. Each frame, update advances play
 * according to the static state (0 play, 1 map view, 2 and 3 battle menu, 4 death spin, 5 death
 * message), and paint draws the map, the sprites in depth order, the HUD and the overlays for that
 * same state. The key handlers record the held direction in currentKey and previousKey, which
 * moveHero reads to walk, collide, scroll and trigger tile or object events. Static flags such as
 * gotoMenu and showFloatDamage let other code ask for a menu or for hero damage; update or paint
 * consume them, and release frees everything and resets those statics.
 */
package ui.game;

import elements.HeroSprite;
import elements.GameSettings;
import elements.MapObject;
import elements.SceneData;
import elements.HeroStats;
import control.GameCanvas;
import tools.SkillEffect;
import tools.MusicPlayer;
import tools.Draw;
import tools.TileConfig;
import dialog.DialogPanel;
import ui.Screen;
import ui.menu.MenuScreen;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene extends Screen
{
	/**
	 * Wrap-around off-screen copy of the map tiles, bufferColumns by bufferRows tiles in size.
	 * loadScene draws it through bufferGraphics, moveHero passes bufferGraphics to tileMap.scroll
	 * so tiles are drawn into it as the view moves, and paint copies it to the screen four times
	 * around the seam.
	 */
	private Image mapImage;
	private Image hpRimImage;
	private Image hpImage;
	private Image mpImage;
	private Image numberImage;
	private Image skillRimImage;
	private Image skillIconImage;
	private Image potionIcon8Image;
	private Image potionIcon9Image;
	/**
	 * Besides being drawn, its width sets the horizontal offset of the skill bar in paintHud and
	 * of the touch areas in onTouch, so the two line up because both use this same image.
	 */
	public Image expRimImage;
	/**
	 * Static images set by loadResources and cleared by release. paint draws missImage above the
	 * hero while Game.hero.missed is set, and doubleHitImage beside the combo count.
	 */
	public static Image missImage;
	public static Image doubleHitImage;
	/**
	 * Non-null only while inSkillAnim is true. handleKey creates it for keys 1 and 3, and paint
	 * disposes of it and clears both fields when advance reports the last frame.
	 */
	public SkillEffect skillAnimation;
	/**
	 * 0 when idle, 1 during a normal attack. Key 5 sets it to 1 and update returns it to 0 when
	 * the attack animation ends. While it is 1, direction keys and skills are refused and moveHero
	 * is not called.
	 */
	public byte attackPhase;
	/**
	 * The direction held before the current one, kept in both the negative-code form and the digit
	 * form, so that releasing the newer key can resume walking in the older direction.
	 */
	private int previousKey;
	private int previousKeyCode;
	/**
	 * Updates left before either skill can be cast. It starts at 20 and is set back to 20 when a
	 * skill animation ends; update lowers it by one on even ticks, so a cooldown lasts about 40
	 * updates. paintHud uses it as the height in pixels of the cooldown shade.
	 */
	private int skillCooldown;
	public boolean inSkillAnim;
	/**
	 * Scratch fields reused by every loop over sceneData.objects. Objects are stored under the
	 * decimal string of their index plus 41, so index 0 is looked up as "41" and index 5 as "46".
	 */
	public MapObject currentEntity;
	private String entityKey;
	/**
	 * Pixel widths of the HP, MP and experience bars, recomputed on every paintHud call.
	 */
	private int hpBarWidth;
	private int mpBarWidth;
	private int expBarWidth;
	private MapView mapView;
	/**
	 * Set by applyDamage when addExp reports a level gain. paint keeps calling updateLevelUpEffect
	 * until it returns true, then clears the flag.
	 */
	public boolean levelingUp;
	/**
	 * In state 1, keys, updates and painting reach mapView only while this is true. In state 0,
	 * wanderers stand still while it is true.
	 */
	public boolean inMenu;
	/**
	 * Scene objects whose range is above 0, gathered in loadScene and walked around their home
	 * position by updateWanderers. The array is sized by sceneData.wandererCount, so that count
	 * has to match the number of such objects.
	 */
	public MapObject[] wanderers;
	/**
	 * Tile map of the current level, loaded by loadScene from the level's map script. It holds
	 * scrollX and scrollY, the buffer seam, the tiles used for hero collision and the map size in
	 * tiles.
	 */
	public GameSettings tileMap;
	public SceneData sceneData;
	/**
	 * Tested for null before drawing, before the per-frame update loop and before the movement
	 * collision scan. State 3 marks a dead monster, which is neither drawn nor hit; state 4 marks
	 * one paused by the key 1 skill.
	 */
	public Creature[] monsters;
	public int[] spareInts;
	/**
	 * Created by createMenu when gotoMenu or gotoSubMenu is consumed, and set back to null by
	 * closeMenu. States 2 and 3 forward keys, updates and painting to it.
	 */
	public BattleMenu menuScreen;
	/**
	 * Hero sprite, rebuilt by every loadScene. Its action keeps the facing in action % 4 (0 up, 1
	 * down, 2 left, 3 right). Actions 0 to 3 are used in levels where unlocked is 0 and for the
	 * death spin, 4 to 7 for walking in other levels, and 8 to 11 while attacking.
	 */
	public HeroSprite player;
	/**
	 * Source of the crit, dodge and damage-spread rolls. Values are taken as (nextInt() >>> 1) %
	 * n, so they are never negative.
	 */
	public Random random;
	public Game owner;
	public GameCanvas controller;
	/**
	 * Graphics of mapImage; it is null until loadResources creates the buffer.
	 */
	private Graphics bufferGraphics;
	/**
	 * Counts the frames the level name has been shown; paint hides the name once the count passes
	 * 80.
	 */
	private int            titleTicks;
	/**
	 * Mode of the scene shared through a static: 0 play, 1 map view, 2 battle menu main page, 3
	 * battle menu sub page, 4 death spin, 5 death message. It keeps its value across scene
	 * instances until release sets it back to 0.
	 */
	public static int state;
	/**
	 * Snapshot written by saveState when the menu is requested: scrollX, scrollY, hero x, hero y
	 * and hero action, in that order.
	 */
	public static int[] savedState;
	/**
	 * In state 3 it picks the BattleMenu key handler: 1 list, 2 detail, 3 confirm. Any other value
	 * drops the key.
	 */
	public int      subMode;     // 子状态
    /**
     * Text and timer of the item-drop popup. popupTimer also times the showCannotEnter popup, and
     * update hides a popup when the timer reaches 15.
     */
    public String   popupText;
    public int      popupTimer;
    public boolean  showPopup;      // 道具获得弹窗
    /**
     * Set when a skill is refused for lack of MP; paint shows the notice for 15 frames, counted in
     * noManaTimer.
     */
    public boolean  showNoMana;     // 魔法值不足提示
    public boolean  showCannotEnter;
    public int      noManaTimer;
    
    /**
     * When 0, the HUD is painted before the monster hit numbers, so the numbers appear over it;
     * above 0, it is painted after them.
     */
    public static int                drawOrder;
	/**
	 * Request to hurt the hero. The damage in floatDamage is taken from hero hp on the frame where
	 * floatTimer is 0, and the number, or the miss image, is animated while floatTimer runs from 0
	 * to 5.
	 */
	public static boolean            showFloatDamage;
	public static int                floatDamage;
	public static int                floatTimer;
	/**
	 * Requests to open the battle menu on its main page (state 2) or its sub page (state 3).
	 * update consumes them after its state step, so the switch takes effect at the end of that
	 * update.
	 */
	public static boolean            gotoMenu;
	public static boolean            gotoSubMenu;
	/**
	 * Index into Game.hero.items of an HP or MP potion, or -1 when there is none. They are
	 * refreshed after a potion is used, after the menu closes and on release, and are read by the
	 * key 7 and 9 handlers and by paintHud.
	 */
	public int         hpPotionSlot;
	public int         mpPotionSlot;
	private boolean    showTitle;
	public int         tick;
	/**
	 * Hold time for each facing during the death spin; update counts it down from 10 in state 4.
	 */
	public int         spinCountdown;
	/**
	 * Counts the frames the DialogPanel message has been shown; the message is cleared at 20.
	 */
	private int messageTicks;
	/**
	 * Level titles indexed by control.GameSettings.level, 17 of them for levels 0 to 16. paint
	 * shows the current one at the top right when a scene starts.
	 */
	public static String levelNames[] = {
        "教学关", "奈希尔镇", "奈希尔西郊", "奈希尔东郊",
        "洞穴第一层", "洞穴第二层", "洞穴第三层",
        "鲍内斯东郊", "鲍内斯镇", "鲍内斯南郊",
        "索伦废墟", "地牢", "索伦塔一层", "索伦塔二层",
        "无限回廊", "玛纳的巢穴", "圣光殿堂"
    };
	/**
	 * Result of the latest moveHero collision scan. Element 0 is 0 when the step was free;
	 * otherwise it holds the code returned by checkTileCollision or the id of the scene object
	 * hit.
	 */
	public int[]               collisionResult;
	/**
	 * Held direction. currentKey holds the negative code that moveHero reads (-1 up, -2 down, -3
	 * left, -4 right) and currentKeyCode the matching digit key; 0 means nothing is held.
	 */
	public int                 currentKey;
	public int                 currentKeyCode;
	/**
	 * comboCount counts hits. comboTimer counts the updates since the last hit and also indexes
	 * comboOffsetX and comboOffsetY, so it must stay below 10; update enforces this by resetting
	 * both fields when it reaches 10.
	 */
	public int  comboCount;
	public int  comboTimer;
	/**
	 * Offsets of the combo label for comboTimer 0 to 9. The label starts 8 px up, moves to 1 px
	 * left and 4 px down, then stays put, giving a short bounce after each hit.
	 */
	public int[] comboOffsetX;
	public int[] comboOffsetY;
	
	/**
	 * Resets every shared static when the class loads. release repeats the same resets, so a later
	 * scene starts in state 0 with no pending menu or damage.
	 */
	static
	{
		missImage = null;
		doubleHitImage = null;
		state = 0;
		savedState = new int[5];
		drawOrder = 0;
		showFloatDamage = false;
		floatDamage = 0;
		floatTimer = 0;
		gotoMenu = false;
		gotoSubMenu = false;
	}
	
	/**
	 * Keeps owner, whose saveData loadScene reads when a saved game is loaded. Because the
	 * cooldown starts at 20, skills are unavailable for about the first 40 updates of a scene.
	 */
	public GameScene(final Game owner, final GameCanvas controller) {
		this.skillAnimation = null;
		this.attackPhase = 0;
		this.previousKey = 0;
		this.previousKeyCode = 0;
		this.skillCooldown = 20;
		this.inSkillAnim = false;
		this.currentEntity = null;
		this.entityKey = null;
		this.hpBarWidth = 0;
		this.mpBarWidth = 0;
		this.expBarWidth = 0;
		this.mapView = null;
		this.levelingUp = false;
		this.inMenu = false;
		this.wanderers = null;
		this.tileMap = null;
		this.sceneData = null;
		this.monsters = null;
		this.menuScreen = null;
		this.player = null;
		this.owner = null;
		this.controller = null;
		this.bufferGraphics = null;
		this.titleTicks = 0;
		this.subMode = 0;
		this.noManaTimer = 0;
		this.mapImage = null;
		this.hpRimImage = null;
		this.hpImage = null;
		this.mpImage = null;
		this.numberImage = null;
		this.skillRimImage = null;
		this.skillIconImage = null;
		this.potionIcon8Image = null;
		this.potionIcon9Image = null;
		this.expRimImage = null;
		this.showTitle = false;
		this.tick = 0;
		this.spinCountdown = 10;
		this.collisionResult = new int[] { 0, 0 };
		this.currentKey = 0;
		this.currentKeyCode = 0;
		this.messageTicks = 0;
		this.comboCount = 0;
		this.comboTimer = 0;
		this.comboOffsetX = new int[] { 0, -1, 0, 0, 0, 0, 0, 0, 0, 0 };
		this.comboOffsetY = new int[] { -8, 4, 0, 0, 0, 0, 0, 0, 0, 0 };
		this.owner = owner;
		this.controller = controller;
		this.random = new Random();
	}
	
	/**
	 * Same defaults as the two-argument constructor, except that owner is left null.
	 */
	public GameScene(final GameCanvas controller) {
		this.skillAnimation = null;
		this.attackPhase = 0;
		this.previousKey = 0;
		this.previousKeyCode = 0;
		this.skillCooldown = 20;
		this.inSkillAnim = false;
		this.currentEntity = null;
		this.entityKey = null;
		this.hpBarWidth = 0;
		this.mpBarWidth = 0;
		this.expBarWidth = 0;
		this.mapView = null;
		this.levelingUp = false;
		this.inMenu = false;
		this.wanderers = null;
		this.tileMap = null;
		this.sceneData = null;
		this.monsters = null;
		this.menuScreen = null;
		this.player = null;
		this.owner = null;
		this.controller = null;
		this.bufferGraphics = null;
		this.titleTicks = 0;
		this.subMode = 0;
		this.noManaTimer = 0;
		this.mapImage = null;
		this.hpRimImage = null;
		this.hpImage = null;
		this.mpImage = null;
		this.numberImage = null;
		this.skillRimImage = null;
		this.skillIconImage = null;
		this.potionIcon8Image = null;
		this.potionIcon9Image = null;
		this.expRimImage = null;
		this.showTitle = false;
		this.tick = 0;
		this.spinCountdown = 10;
		this.collisionResult = new int[] { 0, 0 };
		this.currentKey = 0;
		this.currentKeyCode = 0;
		this.messageTicks = 0;
		this.comboCount = 0;
		this.comboTimer = 0;
		this.comboOffsetX = new int[] { 0, -1, 0, 0, 0, 0, 0, 0, 0, 0 };
		this.comboOffsetY = new int[] { -8, 4, 0, 0, 0, 0, 0, 0, 0, 0 };
		this.controller = controller;
		this.random = new Random();
	}
	
	/**
	 * The order of steps matters. The buffer must exist before loadScene draws the map into it,
	 * mapView is built after loadScene so it sees the new map and hero, and the potion slots are
	 * read from the hero's current inventory. A load error inside loadScene is printed rather than
	 * reported, and the method returns true.
	 */
	public final boolean loadResources() 
	{
		int track = 0;
		// Drops any hero damage display left over from an earlier scene.
		GameScene.showFloatDamage = false;
		this.mapImage = null;
		this.bufferGraphics = null;
		// The off-screen map buffer is bufferColumns by bufferRows tiles in pixels. It is cleared to color 0
		// before loadScene draws into it.
		this.mapImage = Image.createImage(TileConfig.bufferColumns << TileConfig.tileShift, TileConfig.bufferRows << TileConfig.tileShift);
		this.bufferGraphics = this.mapImage.getGraphics();
		this.bufferGraphics.setColor(0);
		this.bufferGraphics.setClip(0, 0, TileConfig.bufferColumns << TileConfig.tileShift, TileConfig.bufferRows << TileConfig.tileShift);
		this.bufferGraphics.fillRect(0, 0, TileConfig.bufferColumns << TileConfig.tileShift, TileConfig.bufferRows << TileConfig.tileShift);
		this.loadScene(this.bufferGraphics);
		this.hpRimImage = Draw.loadImage("/game/hmrim.png");
		this.hpImage = Draw.loadImage("/game/hp.png");
		this.mpImage = Draw.loadImage("/game/mp.png");
		this.skillRimImage = Draw.loadImage("/game/skillrim.png");
		this.numberImage = Draw.loadImage("/game/hmnum.png");
		this.skillIconImage = Draw.loadImage("/game/skillicon.png");
		this.potionIcon8Image = Draw.loadImage("/wupinicon/wupinicon8.png");
		this.potionIcon9Image = Draw.loadImage("/wupinicon/wupinicon9.png");
		this.expRimImage = Draw.loadImage("/game/exprim.png");
		GameScene.missImage = Draw.loadImage("/game/miss.png");
		GameScene.doubleHitImage = Draw.loadImage("/game/doublehit.png");
		this.mapView = new MapView(this);
		// Shows the level name again for the new scene, counting from frame 0.
		this.showTitle = true;
		this.titleTicks = 0;
		this.hpPotionSlot = Game.hero.findHpPotion();
		this.mpPotionSlot = Game.hero.findMpPotion();
		// Track numbers by level: 0, 1 and 8 use track 1; 2, 3, 7, 9 and 10 use track 3; 4 to 6
		// and 11 to 16 use track 2. Any other level leaves the track at 0 and opens "/0.mid".
		// startMusic repeats this table.
		if (control.GameSettings.soundEnabled) {
			switch (control.GameSettings.level) {
			case 0:
			case 1:
			case 8: {
				track = 1;
				break;
			}
			case 2:
			case 3:
			case 7:
			case 9:
			case 10: {
				track = 3;
				break;
			}
			case 4:
			case 5:
			case 6:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16: {
				track = 2;
				break;
			}
			default: {
				break;
			}
			}
			control.GameSettings.music = new MusicPlayer("/" + track + ".mid", 0, -1);
			control.GameSettings.music.start();
		}
		return true;
	}
	
	/**
	 * Dispatches on state. There is no case for state 4, so keys do nothing during the death spin.
	 * In state 0 each digit key shares a case with a negative navigation code, so the keypad and
	 * the direction pad act the same.
	 */
	public final void handleKey(final int key) 
	{
		switch (GameScene.state) 
		{
			case 0: 
			{
				switch (key) 
				{
					// Attack. The facing in action % 4 selects attack action 8 to 11; for example,
					// facing left while walking (action 6) gives 10. update then runs the hit
					// frames and returns attackPhase to 0. The attack is refused in levels where
					// unlocked is 0, during a skill and during another attack.
					case -5:
					case Canvas.KEY_NUM5: {
						// 普通攻击
						if (this.attackPhase == 0 && GameSettings.unlocked[control.GameSettings.level] != 0 && !this.inSkillAnim) {
							this.attackPhase = 1;
							this.player.setAction(this.player.action % 4 + 8);
							this.player.frame = 0;
						}
						return;
					}
					case Canvas.KEY_NUM1: 
					{
						// Key '1': needs hero level 10, zero
						// cooldown and 25 MP. Held direction keys are cleared first so the hero
						// stops during the skill.
						if (Game.hero.level < 10 || this.skillCooldown != 0 || GameSettings.unlocked[control.GameSettings.level] == 0 || this.inSkillAnim || this.attackPhase != 0) 
						{
							return;
						}
						this.currentKey = 0;
						this.currentKeyCode = 0;
						if (Game.hero.mp < 25) 
						{
							this.showNoMana = true;
							return;
						}
						Game.hero.mp -= 25;
						// Kind 0 is the skill that pauses the monsters it hits. The hero's pose is
						// reset to action 0, frame 0, because paint does not draw the hero while a
						// skill is playing.
						this.skillAnimation = new SkillEffect("/AnmiationBin/skill01", "/AnmiationImg/skill01.png", 0, this.player);
						this.inSkillAnim = true;
						this.player.frame = 0;
						this.player.setAction(0);
						return;
					}
					case Canvas.KEY_NUM3: 
					{
						// Key 3 skill: needs hero level 5 and 10 MP. Unlike key 1, it leaves the
						// hero's action and frame alone, and its kind 1 deals damage without
						// pausing monsters.
						if (Game.hero.level < 5 || this.skillCooldown != 0 || GameSettings.unlocked[control.GameSettings.level] == 0 || this.inSkillAnim || this.attackPhase != 0) 
						{
							return;
						}
						this.currentKey = 0;
						this.currentKeyCode = 0;
						if (Game.hero.mp < 10) 
						{
							this.showNoMana = true;
							return;
						}
						Game.hero.mp -= 10;
						this.skillAnimation = new SkillEffect("/AnmiationBin/skill02", "/AnmiationImg/skill02.png", 1, this.player);
						this.inSkillAnim = true;
						return;
					}
					// Up. In levels where unlocked is 0, the hero uses the plain facing actions 0
					// to 3 instead of the walking actions 4 to 7. For example, holding right and
					// then pressing up stores -4 and KEY_NUM6 as the previous direction and makes
					// up the current one.
					case -1:
					case Canvas.KEY_NUM2: {
						if (this.attackPhase != 0 || this.inSkillAnim) {
							return;
						}
						// The previous held direction is kept in previousKey/previousKeyCode so releasing
						// this key can fall back to it. currentKey holds the negative code and
						// currentKeyCode the digit code, and both are checked on release.
						this.previousKey = this.currentKey;
						this.previousKeyCode = this.currentKeyCode;
						if (GameSettings.unlocked[control.GameSettings.level] != 0) {
							this.player.setAction(4);
						}
						else {
							this.player.setAction(0);
						}
						this.currentKey = -1;
						this.currentKeyCode = Canvas.KEY_NUM2;
						return;
					}
					case -4:
					case Canvas.KEY_NUM6: {
						if (this.attackPhase != 0 || this.inSkillAnim) {
							return;
						}
						this.previousKey = this.currentKey;
						this.previousKeyCode = this.currentKeyCode;
						if (GameSettings.unlocked[control.GameSettings.level] != 0) {
							this.player.setAction(7);
						}
						else {
							this.player.setAction(3);
						}
						this.currentKey = -4;
						this.currentKeyCode = Canvas.KEY_NUM6;
						return;
					}
					case -3:
					case Canvas.KEY_NUM4: {
						if (this.attackPhase != 0 || this.inSkillAnim) {
							return;
						}
						this.previousKey = this.currentKey;
						this.previousKeyCode = this.currentKeyCode;
						if (GameSettings.unlocked[control.GameSettings.level] != 0) {
							this.player.setAction(6);
						}
						else {
							this.player.setAction(2);
						}
						this.currentKey = -3;
						this.currentKeyCode = Canvas.KEY_NUM4;
						return;
					}
					case -2:
					case Canvas.KEY_NUM8: {
						if (this.attackPhase != 0 || this.inSkillAnim) {
							return;
						}
						this.previousKey = this.currentKey;
						this.previousKeyCode = this.currentKeyCode;
						if (GameSettings.unlocked[control.GameSettings.level] != 0) {
							this.player.setAction(5);
						}
						else {
							this.player.setAction(1);
						}
						this.currentKey = -2;
						this.currentKeyCode = Canvas.KEY_NUM8;
						return;
					}
					// Sets Game.mode to 3 and forgets every held key, so no walking carries over
					// when play resumes.
					case Canvas.KEY_NUM0: {
						Game.mode = 3;
						this.currentKey = 0;
						this.currentKeyCode = 0;
						this.previousKey = 0;
						this.previousKeyCode = 0;
						return;
					}
					case Canvas.KEY_NUM7: {
						// With no potion found, the case breaks out of the switch and the method
						// returns without doing anything; key 9 works the same way.
						if (this.hpPotionSlot != -1) {
							// Slots are recomputed after use because using the item can change
							// what findHpPotion and findMpPotion return, including -1 for
							// none.
							Game.hero.useItem(Game.hero.items[this.hpPotionSlot][0]);
							this.hpPotionSlot = Game.hero.findHpPotion();
							this.mpPotionSlot = Game.hero.findMpPotion();
							return;
						}
						break;
					}
					case Canvas.KEY_NUM9: {
						if (this.mpPotionSlot != -1) {
							Game.hero.useItem(Game.hero.items[this.mpPotionSlot][0]);
							this.hpPotionSlot = Game.hero.findHpPotion();
							this.mpPotionSlot = Game.hero.findMpPotion();
							return;
						}
						break;
					}
					// Soft key -6: held keys are cleared and saveState takes a snapshot before
					// gotoMenu is raised. update then builds the BattleMenu and switches to state
					// 2.
					case -6: {
						this.currentKey = 0;
						this.currentKeyCode = 0;
						this.previousKey = 0;
						this.previousKeyCode = 0;
						this.saveState();
						GameScene.gotoMenu = true;
						break;
					}
				}
				return;
			}
			
			// In state 1 only the map view handles keys, and only while inMenu is true.
			case 1: {
				if (this.inMenu) {
					this.mapView.handleKey(key);
					return;
				}
				return;
			}
			case 2: {
				this.menuScreen.handleMainKey(key);
				return;
			}
			case 3: {
				if (this.subMode == 1) {
					this.menuScreen.handleListKey(key);
					return;
				}
				if (this.subMode == 2) {
					this.menuScreen.handleDetailKey(key);
					return;
				}
				if (this.subMode == 3) {
					this.menuScreen.handleConfirmKey(key);
					return;
				}
				return;
			}
			
			// Any key in the death message starts the fade back to the title, by setting the fade
			// flags and Game.mode to 0.
			case 5: {
				control.GameSettings.fading = true;
				control.GameSettings.uncovering = false;
				control.GameSettings.backToTitle = true;
				Game.mode = 0;
				return;
			}
		}
	}
	
	/**
	 * Releasing the older held key just forgets it. Releasing the current key falls back to the
	 * older one and reselects its walking action. For example, hold up, press left, then release
	 * left: currentKey becomes -1 again and the action returns to 4, or to 0 in a level where
	 * unlocked is 0. Both key forms are compared, so the negative code and the digit key release
	 * alike.
	 */
	public final void handleKeyRelease(final int key) 
	{
		if (key == this.previousKey || key == this.previousKeyCode) {
			this.previousKeyCode = 0;
			this.previousKey = 0;
		}
		if (key == this.currentKey || key == this.currentKeyCode) {
			this.currentKeyCode = 0;
			this.currentKey = 0;
			if (this.previousKey == 0 && this.previousKeyCode == 0) {
				return;
			}
			// 松开后恢复仍按住的方向键
			this.currentKey = this.previousKey;
			this.currentKeyCode = this.previousKeyCode;
			if (this.currentKey == -1 || this.currentKey == Canvas.KEY_NUM2 || this.currentKeyCode == -1 || this.currentKeyCode == Canvas.KEY_NUM2) {
				if (GameSettings.unlocked[control.GameSettings.level] != 0) {
					this.player.setAction(4);
				}
				else {
					this.player.setAction(0);
				}
			}
			else if (this.currentKey == -2 || this.currentKey == Canvas.KEY_NUM8 || this.currentKeyCode == -2 || this.currentKeyCode == Canvas.KEY_NUM8) {
				if (GameSettings.unlocked[control.GameSettings.level] != 0) {
					this.player.setAction(5);
				}
				else {
					this.player.setAction(1);
				}
			}
			else if (this.currentKey == -3 || this.currentKey == Canvas.KEY_NUM4 || this.currentKeyCode == -3 || this.currentKeyCode == Canvas.KEY_NUM4) {
				if (GameSettings.unlocked[control.GameSettings.level] != 0) {
					this.player.setAction(6);
				}
				else {
					this.player.setAction(2);
				}
			}
			else if (this.currentKey == -4 || this.currentKey == Canvas.KEY_NUM6 || this.currentKeyCode == -4 || this.currentKeyCode == Canvas.KEY_NUM6) {
				if (GameSettings.unlocked[control.GameSettings.level] != 0) {
					this.player.setAction(7);
				}
				else {
					this.player.setAction(3);
				}
			}
		}
	}
	
	/**
	 * Drawing order: black fill, shake translation, map-view overlay, white fill, map buffer
	 * (black during a skill), sprites behind the hero, the hero, the level-up effect, sprites in
	 * front, tileMap passes, the skill effect, then the HUD and popups for the state. Several
	 * timers advance here rather than in update (level title, hero damage, dialog message, no-mana
	 * notice, skill animation), so they count painted frames.
	 */
	public final void paint(final Graphics graphics) {
		graphics.setFont(Draw.font);
		int[] offset = null;
		paintFill(graphics, 0);
		// During a skill, getOffset shifts the whole scene to make it shake. Otherwise any
		// translation left from the previous frame is undone by translating back to the origin.
		if (this.inSkillAnim) {
			offset = this.skillAnimation.getOffset();
			graphics.translate(offset[0], offset[1]);
		}
		else {
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		}
		if (this.inMenu) {
			this.mapView.paintOverlay(graphics);
		}
		graphics.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
		if (!this.inSkillAnim) {
			graphics.setColor(0xFFFFFF);
			this.bufferGraphics.setClip(0, 0, this.mapImage.getWidth(), this.mapImage.getHeight());
			// The off-screen map is drawn four times, offset by whole buffer sizes around
			// tileMap.seamX/seamY, so the view is covered wherever the buffer's seam lies. scrollX
			// % 32 adds the sub-tile shift.
			final int shiftX = this.tileMap.scrollX % 32;
			// Java's % keeps the sign of scrollX, so a scroll of -70 gives shiftX -6. With seamX
			// 3, the first copy then lands at x = -6 - 96 = -102.
			final int shiftY = this.tileMap.scrollY % 32;
			graphics.drawImage(this.mapImage, shiftX - this.tileMap.seamX * 32, shiftY - this.tileMap.seamY * 32, 0);
			graphics.drawImage(this.mapImage, shiftX - this.tileMap.seamX * 32, shiftY + (TileConfig.bufferRows - this.tileMap.seamY) * 32, 0);
			graphics.drawImage(this.mapImage, shiftX + (TileConfig.bufferColumns - this.tileMap.seamX) * 32, shiftY + (TileConfig.bufferRows - this.tileMap.seamY) * 32, 0);
			graphics.drawImage(this.mapImage, shiftX + (TileConfig.bufferColumns - this.tileMap.seamX) * 32, shiftY - this.tileMap.seamY * 32, 0);
		}
		else {
			graphics.setColor(0);
			graphics.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
		}
		// The pass with false draws objects and monsters whose feet are above the hero's feet; the
		// pass with true, after the hero, draws the rest. Lower sprites therefore overlap higher
		// ones.
		this.paintMonsters(graphics, false);
		this.paintEntities(graphics, false);
		if (!this.inSkillAnim) {
			// Action and frame are kept on the player, so they are copied into its animation
			// before each draw.
			this.player.animation.setAction(this.player.action);
			this.player.animation.frame = this.player.frame;
			graphics.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
			this.player.animation.draw(graphics, this.player.posX + this.tileMap.scrollX, this.player.posY + this.tileMap.scrollY);
		}
		// updateLevelUpEffect draws at the hero's screen position and returns true on its last
		// frame, which ends the effect.
		if (this.levelingUp && Game.hero.updateLevelUpEffect(graphics, this.player.posX + this.tileMap.scrollX, this.player.posY + this.tileMap.scrollY)) {
			this.levelingUp = false;
		}
		this.paintEntities(graphics, true);
		this.paintMonsters(graphics, true);
		// During a skill the tileMap passes for the hero and the monsters are skipped.
		if (!this.inSkillAnim) {
			this.tileMap.draw(graphics, this.player);
			if (this.monsters != null) {
				for (int i = 0; i < this.monsters.length; ++i) {
					this.tileMap.draw(graphics, this.monsters[i]);
				}
			}
		}
		graphics.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
		if (this.inSkillAnim) {
			this.skillAnimation.draw(graphics, this.player.posX + this.tileMap.scrollX, this.player.posY + this.tileMap.scrollY);
			// On the skill's last frame the effect is freed, the cooldown restarts at 20 and every
			// monster paused by the skill (state 4) resumes. update stops applying skill hits once
			// inSkillAnim is false.
			if (this.skillAnimation.advance()) {
				this.skillAnimation.dispose();
				this.skillAnimation = null;
				System.gc();
				this.inSkillAnim = false;
				this.skillCooldown = 20;
				for (int j = 0; j < this.monsters.length; ++j) {
					if (this.monsters[j].state == 4) {
						this.monsters[j].resume();
					}
				}
			}
		}
		switch (GameScene.state) {
			case 0:
			{
				// The HUD is painted with the shake offset undone, so it stays still while the
				// scene shakes; the offset is then put back for the drawing that follows.
				if (GameScene.drawOrder == 0) 
				{
					if (this.inSkillAnim) 
					{
						graphics.translate(-offset[0], -offset[1]);
					}
					this.paintHud(graphics);
					if (this.inSkillAnim) 
					{
						graphics.translate(offset[0], offset[1]);
					}
				}
				if (this.monsters != null) 
				{
					graphics.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
					// paintHit works in map coordinates, so the scroll is applied as a translation
					// around it and removed afterwards.
					graphics.translate(this.tileMap.scrollX, this.tileMap.scrollY);
					for (int k = 0; k < this.monsters.length; ++k) {
						this.monsters[k].paintHit(graphics, this.player.attackNumImage2);
					}
					graphics.translate(-this.tileMap.scrollX, -this.tileMap.scrollY);
				}
				if (GameScene.drawOrder > 0) 
				{
					if (this.inSkillAnim) 
					{
						graphics.translate(-offset[0], -offset[1]);
					}
					this.paintHud(graphics);
					if (this.inSkillAnim) 
					{
						graphics.translate(offset[0], offset[1]);
					}
				}
				
				
				//显示场景名称
				if (showTitle) {
					// Clips to the right half of the top 30 px and right-aligns the name 10 px
					// from the edge. titleTicks passes 80 on the 81st frame, which hides the name.
					graphics.setClip(TileConfig.centerX, 0, TileConfig.centerX, 30);
					graphics.setFont(Draw.font);
					Draw.drawText(graphics, levelNames[control.GameSettings.level], 0xFFFF00, TileConfig.screenWidth - 10, 0, Graphics.TOP | Graphics.RIGHT);
					titleTicks++;
					if (titleTicks > 80) {
						showTitle = false;
						titleTicks = 0;
					}
				}
				
				
				if (GameScene.showFloatDamage) 
				{
					// The damage is applied once, on the first frame of the display, and never in
					// level 0. Only hp below 0 starts the death spin; tick is reset because update
					// times the spin with tick.
					if (GameScene.floatTimer == 0 && control.GameSettings.level != 0) 
					{
						Game.hero.hp -= GameScene.floatDamage;
						if (Game.hero.hp < 0) 
						{
							GameScene.state = 4;
							this.player.setAction(0);
							this.player.frame = 0;
							this.tick = 0;
						}
					}
					// The miss image rises over four frames while missTicks counts 0..3, then missed is
					// cleared.
					if (Game.hero.missed) 
					{
						graphics.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
						// 40 / (5 - tileShift + 1) is 40 when tileShift is 5 and 20 when it is 4;
						// the same divisor scales the hit boxes in update and loadScene. The image
						// moves 2 px left and 4 px up per frame.
						graphics.drawImage(GameScene.missImage, this.player.posX + this.tileMap.scrollX - (Game.hero.missTicks << 1), this.player.posY + this.tileMap.scrollY - (Game.hero.missTicks << 2) - 40 / (5 - TileConfig.tileShift + 1), Graphics.TOP | Graphics.HCENTER);
						++Game.hero.missTicks;
						if (Game.hero.missTicks == 4) 
						{
							Game.hero.missTicks = 0;
							Game.hero.missed = false;
						}
					}
					else 
					{
						// The number starts 43 px above the hero's feet, rises 1 px per frame and
						// drifts right 1 px every two frames.
						Draw.drawNumber(graphics, this.player.copitImage, 13, 13, this.player.posX + 8 + (GameScene.floatTimer >> 1) + this.tileMap.scrollX, this.player.posY - 43 - GameScene.floatTimer + this.tileMap.scrollY, GameScene.floatDamage);
					}
					// After six frames floatTimer reaches 6 and the display ends. The damage is
					// applied only while floatTimer is 0, so whoever raises showFloatDamage has to
					// set floatTimer back to 0 for the damage to land.
					++GameScene.floatTimer;
					if (GameScene.floatTimer > 5) 
					{
						GameScene.showFloatDamage = false;
					}
				}
				if (DialogPanel.message != null) 
				{
					graphics.setFont(Draw.font);
					final int stringWidth = Draw.font.stringWidth(DialogPanel.message);
					final int height = Draw.font.getHeight();
					graphics.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
					// The box is centred on the screen. Three rectangles, each 1 px inside the
					// last, form a green, yellow and dark red frame, and the text is drawn at
					// centerY - 10. The message is cleared after 20 frames.
					final int boxX = TileConfig.centerX - (stringWidth >> 1);
					final int boxY = TileConfig.centerY - (height >> 1);
					graphics.setColor(0x0CC600);
					graphics.fillRect(boxX - 10, boxY - 4, stringWidth + 20, height + 8);
					graphics.setColor(0xFFFF00);
					graphics.fillRect(boxX - 9, boxY - 3, stringWidth + 18, height + 6);
					graphics.setColor(0x660000);
					graphics.fillRect(boxX - 8, boxY - 2, stringWidth + 16, height + 4);
					graphics.setColor(0xFFFFFF);
					graphics.drawString(DialogPanel.message, TileConfig.centerX, TileConfig.centerY - 10, Graphics.TOP | Graphics.HCENTER);
					++this.messageTicks;
					if (this.messageTicks == 20) {
						DialogPanel.message = null;
						this.messageTicks = 0;
					}
				}
				if (showPopup) drawPopup(graphics);
                if (showCannotEnter) drawNoEntryPopup(graphics);
				if (this.showNoMana) {
					graphics.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
					graphics.setColor(0xFFFFFF);
					graphics.drawString("当前魔法值不足", TileConfig.centerX, TileConfig.centerY, Graphics.TOP | Graphics.HCENTER);
					++this.noManaTimer;
                	if (this.noManaTimer == 15) {
                		this.showNoMana = false;
	                    this.noManaTimer = 0;
                	}
				}
				// Shown from the second hit on. The label bounces by comboTimer, and the count is
				// drawn with digitCount digits from the 13 by 13 number strip.
				if (this.comboCount >= 2) {
					graphics.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
					graphics.drawImage(GameScene.doubleHitImage, TileConfig.screenWidth - 50 + this.comboOffsetX[this.comboTimer], 30 + this.comboOffsetY[this.comboTimer], 0);
					Draw.drawDigits(graphics, this.player.attackNumImage2, TileConfig.screenWidth - 50 + this.comboOffsetX[this.comboTimer], 30 + this.comboOffsetY[this.comboTimer], 13, 13, Draw.digitCount(this.comboCount), this.comboCount);
					return;
				}
				break;
			}
			
			
			case 1: {
				if (this.inMenu) {
					this.mapView.paint(graphics);
					return;
				}
				return;
			}
			case 2: {
				this.menuScreen.paintMain(graphics);
				return;
			}
			case 3: {
				this.menuScreen.paintSub(graphics);
				return;
			}
			// Nothing is added on top of the scene; the turning hero drawn earlier is the whole
			// death animation.
			case 4: {
				return;
			}
			case 5: {
				graphics.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
				graphics.setColor(0);
				graphics.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
				graphics.setColor(0xFFFFFF);
				// Four lines, 21 px apart, on a black screen; case 5 of handleKey leaves this
				// screen.
				graphics.drawString("真正的勇士！", TileConfig.centerX, TileConfig.centerY - 42, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("是不会就这样跌倒的。", TileConfig.centerX, TileConfig.centerY - 21, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("再次勇敢的站起来，", TileConfig.centerX, TileConfig.centerY, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString("世界还需要你来拯救！", TileConfig.centerX, TileConfig.centerY + 21, Graphics.TOP | Graphics.HCENTER);
				break;
			}
		}
		
		
	}
	
	/**
	 * Runs only the tileMap pass for the hero, and does nothing while the battle menu is open.
	 */
	public final void paintSmallMap(final Graphics graphics) 
	{
		if (BattleMenu.isOpen()) {
			return;
		}
		this.tileMap.draw(graphics, this.player);
	}
	
	/**
	 * Walks the objects by key 41, 42 and so on up to size + 40, skipping those off screen. An
	 * object tied to a mission shows action 1 once reachedLevel returns 5, and action 0 until
	 * then. With afterHero false it draws objects whose feet are above the hero's; with true,
	 * those level with or below. Both passes call tileMap.draw for each visible object.
	 */
	private void paintEntities(final Graphics graphics, final boolean afterHero) 
	{
		int i = 0;
		while (true) {
			if (i >= this.sceneData.objects.size()) {
				return;
			}
			this.entityKey = Integer.toString(i + 41);
			this.currentEntity = (MapObject) this.sceneData.objects.get(this.entityKey);
			// Gives rectOverlap the object's on-screen box. posX is the object's horizontal centre
			// and posY its bottom, so the box starts half a width to the left and a full height
			// up.
			if (Draw.rectOverlap(this.currentEntity.posX - (this.currentEntity.width >> 1) + this.tileMap.scrollX, this.currentEntity.posY - this.currentEntity.height + this.tileMap.scrollY, this.currentEntity.width, this.currentEntity.height)) {
				if (this.currentEntity.hasMission(Game.missionLoader)) {
					this.currentEntity.action = this.currentEntity.reachedLevel(Game.missionLoader) == 5 ? 1 : 0;
				}
				if (afterHero) {
					if (this.player.posY <= this.currentEntity.posY) 
					{
						this.currentEntity.sprite.setAction(this.currentEntity.action);
						this.currentEntity.sprite.frame = this.currentEntity.frame;
						this.currentEntity.sprite.draw(graphics, this.currentEntity.posX + this.tileMap.scrollX, this.currentEntity.posY + this.tileMap.scrollY);
					}
				}
				else if (this.player.posY > this.currentEntity.posY) {
					this.currentEntity.sprite.setAction(this.currentEntity.action);
					this.currentEntity.sprite.frame = this.currentEntity.frame;
					this.currentEntity.sprite.draw(graphics, this.currentEntity.posX + this.tileMap.scrollX, this.currentEntity.posY + this.tileMap.scrollY);
				}
				this.tileMap.draw(graphics, this.currentEntity);
			}
			++i;
		}
	}
	
	private void paintHud(final Graphics graphics) {
		Draw.drawRegion(graphics, this.hpRimImage, 2, 2, 108, 72);
		// Width = 14848 / maxHp * hp >> 8, a fixed-point bar up to 58 px wide (14848 >> 8).
		// Example: maxHp 100, hp 50 gives 14848 / 100 = 148, times 50 = 7400, >> 8 = 28 px.
		// Because the division runs first, a full 100 HP gives 148 * 100 >> 8 = 57. The MP bar
		// uses the same formula.
		this.hpBarWidth = (14848 / Game.hero.maxHp * Game.hero.hp >> 8);
		Draw.drawRegion(graphics, this.hpImage, 47, 36, this.hpBarWidth, 3);
		this.mpBarWidth = (14848 / Game.hero.maxMp * Game.hero.mp >> 8);
		Draw.drawRegion(graphics, this.mpImage, 47, 41, this.mpBarWidth, 2);
		// Two-digit levels are shifted 2 px to the right.
		Draw.drawNumber(graphics, this.numberImage, 5, 8, 48 + ((Game.hero.level > 9) ? 2 : 0), 54, Game.hero.level);
		// Shifts the skill bar so its left edge sits at centerX minus half the experience-rim
		// width. The translation is undone at the end of the method, and onTouch computes the same
		// left edge to find its touch areas.
		graphics.translate(TileConfig.centerX - (this.expRimImage.getWidth() >> 1), 0);
		//技能栏
		for (int i = 0; i < 4; ++i) {
			// Four 24 px rims, 25 px apart, at x 3, 28, 53 and 78. They hold the key 1 skill, the
			// key 3 skill, the HP potion and the MP potion, each labelled with its key digit.
			Draw.drawRegion(graphics, this.skillRimImage, 3 + i * 25, TileConfig.screenHeight - 35, 24, 24);
		}
		if (Game.hero.level >= 10) {
			graphics.setClip(5, TileConfig.screenHeight - 33, 20, 20);
			// The icon sheet holds 20 px cells. The key 1 skill shows sheet x 0 to 20 in its slot;
			// the key 3 skill, drawn at 10 into a clip starting at 30, shows x 20 to 40; both
			// cooldown overlays show x 40 to 60.
			graphics.drawImage(this.skillIconImage, 5, TileConfig.screenHeight - 33, 0);
			// The clip's top moves up by skillCooldown, so a second image cell covers the lower
			// 0..20 px of the icon during cooldown.
			graphics.setClip(5, TileConfig.screenHeight - 13 - this.skillCooldown, 20, 20);
			graphics.drawImage(this.skillIconImage, -35, TileConfig.screenHeight - 33, Graphics.TOP | Graphics.LEFT);
			Draw.drawNumber(graphics, this.numberImage, 5, 8, 20, TileConfig.screenHeight - 13, 1);
		}
		if (Game.hero.level >= 5) {
			graphics.setClip(30, TileConfig.screenHeight - 33, 20, 20);
			graphics.drawImage(this.skillIconImage, 10, TileConfig.screenHeight - 33, 0);
			graphics.setClip(30, TileConfig.screenHeight - 13 - this.skillCooldown, 20, 20);
			graphics.drawImage(this.skillIconImage, -10, TileConfig.screenHeight - 33, Graphics.TOP | Graphics.LEFT);
			Draw.drawNumber(graphics, this.numberImage, 5, 8, 45, TileConfig.screenHeight - 13, 3);
		}
		// A potion icon appears only while a slot was found for it; the digit drawn is the key
		// that uses it.
		if (this.hpPotionSlot != -1) {
			graphics.setClip(55, TileConfig.screenHeight - 33, 20, 20);
			graphics.drawImage(this.potionIcon8Image, 65, TileConfig.screenHeight - 23, Graphics.VCENTER | Graphics.HCENTER);
			Draw.drawNumber(graphics, this.numberImage, 5, 8, 70, TileConfig.screenHeight - 13, 7);
		}
		if (this.mpPotionSlot != -1) {
			graphics.setClip(80, TileConfig.screenHeight - 33, 20, 20);
			graphics.drawImage(this.potionIcon9Image, 90, TileConfig.screenHeight - 23, Graphics.VCENTER | Graphics.HCENTER);
			Draw.drawNumber(graphics, this.numberImage, 5, 8, 95, TileConfig.screenHeight - 13, 9);
		}
		// Same fixed point as the HP bar, with a full width of 103 px to match the background bar
		// (26368 >> 8 = 103). Example: expToNext 200, exp 100 gives 26368 / 200 = 131, times 100 =
		// 13100, >> 8 = 51 px.
		this.expBarWidth = (26368 / Game.hero.expToNext * Game.hero.exp >> 8);
		Draw.drawBar(graphics, 0, 3, TileConfig.screenHeight - 7, 103, 2, true);
		Draw.drawBar(graphics, 0xFFFF00, 3, TileConfig.screenHeight - 7, this.expBarWidth, 2, true);
		Draw.drawRegion(graphics, this.expRimImage, 2, TileConfig.screenHeight - 10, 107, 6);
		graphics.translate(-(TileConfig.centerX - (this.expRimImage.getWidth() >> 1)), 0);
	}
	
	/**
	 * Same depth split as paintEntities. Dead monsters (state 3) are skipped, and each monster
	 * drawn also paints its hit effect 20 px left of and 18 px above its anchor, using the hero's
	 * attack number strip.
	 */
	private void paintMonsters(final Graphics graphics, final boolean afterHero) 
	{
		if (this.monsters != null) 
		{
			for (int i = 0; i < this.monsters.length; ++i) 
			{
				if (Draw.rectOverlap(this.monsters[i].posX - (this.monsters[i].width >> 1) + this.tileMap.scrollX, this.monsters[i].posY - this.monsters[i].height + this.tileMap.scrollY, this.monsters[i].width, this.monsters[i].height) && this.monsters[i].state != 3) 
				{
					if (afterHero) 
					{
						if (this.player.posY <= this.monsters[i].posY) 
						{
							this.monsters[i].paint(graphics, this.tileMap.scrollX, this.tileMap.scrollY);
							this.monsters[i].paintEffect(graphics, this.player.attackNumImage, this.monsters[i].posX + this.tileMap.scrollX - 20, this.monsters[i].posY + this.tileMap.scrollY - 18);
						}
					}
					else if (this.player.posY > this.monsters[i].posY) 
					{
						this.monsters[i].paint(graphics, this.tileMap.scrollX, this.tileMap.scrollY);
						this.monsters[i].paintEffect(graphics, this.player.attackNumImage, this.monsters[i].posX + this.tileMap.scrollX - 20, this.monsters[i].posY + this.tileMap.scrollY - 18);
					}
				}
			}
		}
	}
	
	/**
	 * In state 0 the steps run in a fixed order: combo and popup timers, wanderers, visible
	 * monsters, then either the attack or a movement step, then skill hits and the cooldown. After
	 * the state step, tick advances in every state and pending menu requests are consumed.
	 */
	public final void update() 
	{
		switch (GameScene.state)
		{
			case 0:
			{
				// The combo resets 10 updates after the last hit, because calcDamage and skill
				// hits set comboTimer back to 0.
				if (this.comboCount != 0) 
				{
					++this.comboTimer;
					if (this.comboTimer >= 10)
					{
						this.comboTimer = 0;
						this.comboCount = 0;
					}
				}
				if (showPopup) {
                    popupTimer++;
                    if (popupTimer == 15) {
                        popupTimer = 0;
                        showPopup = false;
                    }
                }
                if (showCannotEnter) {
                    popupTimer++;
                    if (popupTimer == 15) {
                        popupTimer = 0;
                        showCannotEnter = false;
                    }
                }
				if (!this.inMenu) {
					this.updateWanderers();
				}
				if (this.monsters != null) {
					for (int i = 0; i < this.monsters.length; ++i) {
						// Only monsters on screen are updated and animated, so monsters off screen
						// stay where they are.
						if (Draw.rectOverlap(this.monsters[i].posX - (this.monsters[i].width >> 1) + this.tileMap.scrollX, this.monsters[i].posY - this.monsters[i].height + this.tileMap.scrollY, this.monsters[i].width, this.monsters[i].height)) {
							this.monsters[i].update(this.tileMap, this.player);
							this.monsters[i].sprite.setAction(this.monsters[i].action);
							this.monsters[i].sprite.frame = this.monsters[i].frame;
							this.monsters[i].sprite.advance();
							this.monsters[i].frame = this.monsters[i].sprite.frame;
						}
					}
				}
				if (this.attackPhase == 1) {
					// 按朝向计算攻击判定框
					final int facing = this.player.action % 4;
					// The eight ints are the four corners (x, y) of the hit box relative to the
					// hero: top left, top right, bottom left, bottom right. Facing up with
					// tileShift 5 gives x -12 to 12 and y -40 to -20, in front of the hero's head;
					// with tileShift 4 every value is halved.
					final int[] box = new int[8];
					switch (facing) {
						case 0: {
							box[0] = -12 / (5 - TileConfig.tileShift + 1);
							box[1] = -40 / (5 - TileConfig.tileShift + 1);
							box[2] = 12 / (5 - TileConfig.tileShift + 1);
							box[3] = -40 / (5 - TileConfig.tileShift + 1);
							box[4] = -12 / (5 - TileConfig.tileShift + 1);
							box[5] = -20 / (5 - TileConfig.tileShift + 1);
							box[6] = 12 / (5 - TileConfig.tileShift + 1);
							box[7] = -20 / (5 - TileConfig.tileShift + 1);
							break;
						}
						case 1: {
							box[0] = -12 / (5 - TileConfig.tileShift + 1);
							box[1] = 0 / (5 - TileConfig.tileShift + 1);
							box[2] = 12 / (5 - TileConfig.tileShift + 1);
							box[3] = 0 / (5 - TileConfig.tileShift + 1);
							box[4] = -12 / (5 - TileConfig.tileShift + 1);
							box[5] = 20 / (5 - TileConfig.tileShift + 1);
							box[6] = 12 / (5 - TileConfig.tileShift + 1);
							box[7] = 20 / (5 - TileConfig.tileShift + 1);
							break;
						}
						case 2: {
							box[0] = -40 / (5 - TileConfig.tileShift + 1);
							box[1] = -30 / (5 - TileConfig.tileShift + 1);
							box[2] = -20 / (5 - TileConfig.tileShift + 1);
							box[3] = -30 / (5 - TileConfig.tileShift + 1);
							box[4] = -40 / (5 - TileConfig.tileShift + 1);
							box[5] = -6 / (5 - TileConfig.tileShift + 1);
							box[6] = -20 / (5 - TileConfig.tileShift + 1);
							box[7] = -6 / (5 - TileConfig.tileShift + 1);
							break;
						}
						case 3: {
							box[0] = 20 / (5 - TileConfig.tileShift + 1);
							box[1] = -30 / (5 - TileConfig.tileShift + 1);
							box[2] = 40 / (5 - TileConfig.tileShift + 1);
							box[3] = -30 / (5 - TileConfig.tileShift + 1);
							box[4] = 20 / (5 - TileConfig.tileShift + 1);
							box[5] = -6 / (5 - TileConfig.tileShift + 1);
							box[6] = 40 / (5 - TileConfig.tileShift + 1);
							box[7] = -6 / (5 - TileConfig.tileShift + 1);
							break;
						}
					}
					if (this.monsters != null) {
						for (int j = 0; j < this.monsters.length; ++j) {
							// A monster that is on screen, alive and overlapping the attack box
							// gets an effect frame chosen by the hero's frame. Frames 4, 9 and 12
							// also deal damage, so one attack can hit a monster up to three times,
							// each time through calcDamage with its own crit and dodge rolls. Any
							// frame not listed clears the effect with -1.
							if (Draw.rectOverlap(this.monsters[j].posX - (this.monsters[j].width >> 1) + this.tileMap.scrollX, this.monsters[j].posY - this.monsters[j].height + this.tileMap.scrollY, this.monsters[j].width, this.monsters[j].height) && this.monsters[j].state != 3 && Draw.overlaps(this.player.posX + box[0], this.player.posY + box[1], this.player.posX + box[2], this.player.posY + box[3], this.player.posX + box[4], this.player.posY + box[5], this.player.posX + box[6], this.player.posY + box[7], this.monsters[j].posX + this.monsters[j].hitBox[0], this.monsters[j].posY + this.monsters[j].hitBox[1], this.monsters[j].posX + this.monsters[j].hitBox[2], this.monsters[j].posY + this.monsters[j].hitBox[1], this.monsters[j].posX + this.monsters[j].hitBox[0], this.monsters[j].posY + this.monsters[j].hitBox[3], this.monsters[j].posX + this.monsters[j].hitBox[2], this.monsters[j].posY + this.monsters[j].hitBox[3]))
							{
								switch (this.player.frame) {
									case 2: {
										this.monsters[j].effectFrame = 0;
										break;
									}
									case 3: {
										this.monsters[j].effectFrame = 1;
										break;
									}
									case 4: {
										this.monsters[j].effectFrame = 2;
										this.applyDamage(this.monsters[j], this.calcDamage(this.monsters[j], Game.hero));
										continue;
									}
									case 6: {
										this.monsters[j].effectFrame = 3;
										break;
									}
									case 8: {
										this.monsters[j].effectFrame = 4;
										break;
									}
									case 9: {
										this.monsters[j].effectFrame = 5;
										this.applyDamage(this.monsters[j], this.calcDamage(this.monsters[j], Game.hero));
										continue;
									}
									case 10: {
										this.monsters[j].effectFrame = 0;
										break;
									}
									case 11: {
										this.monsters[j].effectFrame = 1;
										break;
									}
									case 12: {
										this.monsters[j].effectFrame = 2;
										this.applyDamage(this.monsters[j], this.calcDamage(this.monsters[j], Game.hero));
										continue;
									}
									default: {
										this.monsters[j].effectFrame = -1;
										break;
									}
								}
							}
						}
					}
					this.player.animation.frame = this.player.frame;
					// When the attack animation ends, the hero returns to the walking action of
					// the same facing and every monster's hit effect is cleared. Otherwise the
					// advanced frame is stored back on the hero.
					if (this.player.animation.advance()) {
						this.player.setAction(this.player.action % 4 + 4);
						this.player.frame = 0;
						this.attackPhase = 0;
						for (int k = 0; k < this.monsters.length; ++k) {
							this.monsters[k].effectFrame = -1;
						}
					}
					else {
						this.player.frame = this.player.animation.frame;
					}
				}
				else {
					if (this.currentKey != 0) {
						// Moves 8 px per update in the held direction. When the step is blocked,
						// moveHero leaves collisionResult set, and that value picks the event
						// below.
						this.moveHero(8);
						if (this.collisionResult[0] != 0) {
							// collisionResult[0] ranges: 21..40 are tile events passed to mapView,
							// and 41..110 are scene object ids (index + 41), which run the
							// object's event.
							if (this.collisionResult[0] > 20 && this.collisionResult[0] < 41) {
								this.mapView.onTileEvent(this.collisionResult[0]);
							}
							else if (this.collisionResult[0] > 40 && this.collisionResult[0] < 111) {
								this.runObjectEvent();
							}
						}
					}
				}
				// Skill hits use strict bounds on the monster's anchor: hitBox[0] and [1] bound x,
				// and [2] and [3] bound y, relative to the hero. The damage is the skill's power
				// plus the hero's attack and bypasses calcDamage, so defense, crits and dodges
				// play no part, but it still adds to the combo. Kind 0 pauses each monster it
				// hits.
				if (this.inSkillAnim && this.skillAnimation.isHitFrame()) {
					final int[] hitBox = this.skillAnimation.getHitBox();
					for (int l = 0; l < this.monsters.length; ++l) {
						if (this.monsters[l].state != 3 && this.monsters[l].posX > this.player.posX + hitBox[0] && this.monsters[l].posX < this.player.posX + hitBox[1] && this.monsters[l].posY > this.player.posY + hitBox[2] && this.monsters[l].posY < this.player.posY + hitBox[3]) {
							if (this.monsters[l].state != 4 && this.skillAnimation.kind == 0) {
								this.monsters[l].pause();
							}
							this.applyDamage(this.monsters[l], this.skillAnimation.getPower() + Game.hero.attack);
							this.comboTimer = 0;
							++this.comboCount;
						}
					}
				}
				// Lowers the cooldown on even ticks only, so a cooldown of 20 takes about 40
				// updates.
				if (this.skillCooldown > 0 && this.tick % 2 == 0) 
				{
					--this.skillCooldown;
				}
				break;
			}
			case 1:
			{
				if (this.inMenu) 
				{
					this.mapView.update();
				}
				break;
			}
			case 2:
			{
				if (this.menuScreen != null) 
				{
					this.menuScreen.updateMain();
				}
				break;
			}
			case 3:
			{
				if (this.menuScreen != null) 
				{
					this.menuScreen.updateSub();
				}
				break;
			}
			case 4:
			{
				// tick restarts at 0 after each step, so the holds of 10, 9 and so on down to 1
				// updates add up to about 55 updates of turning before the final phase.
				if (this.spinCountdown != 0) {
					// Death spin: the hero cycles up, left, down, right and holds each facing for
					// spinCountdown updates (10, 9, ... 1). It then turns every update until tick
					// passes 8, then state 5 shows the message.
					switch ((10 - this.spinCountdown) % 4) {
						case 0: {
							this.player.setAction(0);
							break;
						}
						case 1: {
							this.player.setAction(2);
							break;
						}
						case 2: {
							this.player.setAction(1);
							break;
						}
						case 3: {
							this.player.setAction(3);
							break;
						}
					}
					if (this.spinCountdown == this.tick) {
						--this.spinCountdown;
						this.tick = 0;
					}
				}
				else {
					switch (this.tick % 4) {
						case 0: {
							this.player.setAction(0);
							break;
						}
						case 1: {
							this.player.setAction(2);
							break;
						}
						case 2: {
							this.player.setAction(1);
							break;
						}
						case 3: {
							this.player.setAction(3);
							break;
						}
					}
					if (this.tick > 8) {
						GameScene.state = 5;
					}
				}
				break;
			}
			default:
			{
				break;
			}
		}
		// Wraps tick after 100000 so it never overflows.
		if (++this.tick > 100000) 
		{
			this.tick = 0;
		}
		// Menu requests are handled after the state step, so the update that raises gotoMenu still
		// finishes its play logic. Each request builds a fresh BattleMenu.
		if (GameScene.gotoMenu) 
		{
			this.createMenu();
			GameScene.state = 2;
			GameScene.gotoMenu = false;
		}
		if (GameScene.gotoSubMenu) 
		{
			this.createMenu();
			GameScene.state = 3;
			GameScene.gotoSubMenu = false;
		}
	}
	
	/**
	 * Base damage is attack * 3 - defense * 2. It is doubled on a crit, whose chance is speed / 10
	 * percent, and a dodge roll with chance dodgeChance / 10 percent can then cancel it. Example:
	 * attack 20, defense 15 and speed 150 give 60 - 30 = 30, or 60 on the 15% crit. The negative
	 * clamp comes after the doubling, and a result of 0 still adds to the combo.
	 */
	private int calcDamage(final Creature creature, final HeroStats heroStats) {
		creature.dodged = false;
		creature.effectTimer = 0;
		int damage = heroStats.attack * 3 - creature.defense * 2;
		// >>> 1 clears the sign bit, so % 100 yields 0 to 99 and the test passes for speed / 10 of
		// those hundred values.
		if ((this.random.nextInt() >>> 1) % 100 < heroStats.speed / 10) {
			damage *= 2;
		}
		// A dodge sets dodged and effectTimer and returns 0. The combo counter only advances on a
		// hit that is not dodged.
		if ((this.random.nextInt() >>> 1) % 100 < creature.dodgeChance / 10) {
			creature.dodged = true;
			creature.effectTimer = 1;
			return 0;
		}
		if (damage < 0) {
			damage = 0;
		}
		this.comboTimer = 0;
		++this.comboCount;
		return damage;
	}
	
	/**
	 * Ignored while the battle menu is open. On a kill the hero gains Draw.random(20, 40) money,
	 * and the monster enters state 3 with its death time taken from BattleMenu.now and its hit
	 * effect cleared. A drop or a level change may follow depending on the monster's type, and
	 * experience is then granted.
	 */
	private void applyDamage(final Creature creature, final int damage) {
		if (BattleMenu.isOpen()) {
			return;
		}
		// dodged is reset by calcDamage and by paintHit once the miss has risen. Skill hits skip
		// calcDamage, so they are ignored while a dodge is still showing.
		if (creature.dodged) {
			return;
		}
		// Subtracts a random 0..level+2 from the given amount, e.g. level 5 takes off 0..7, and
		// never below 0, so a blow does not heal.
		creature.shownDamage = damage - (this.random.nextInt() >>> 1) % (Game.hero.level + 3);
		if (creature.shownDamage < 0) {
			creature.shownDamage = 0;
		}
		// The monster dies once its hp falls below 1; until then only hp changes.
		creature.hp -= creature.shownDamage;
		if (creature.hp < 1) {
			Game.hero.money += Draw.random(20, 40);
			creature.state = 3;
			creature.frame = 0;
			creature.diedAt = BattleMenu.now();
			creature.effectFrame = -1;
			// 按怪物类型掉落道具
			if (creature.type == 3) {
				final int roll;
				// Type 3 drops item 50 on rolls 0 to 29 and shows a popup naming the first drop
				// entry.
				if ((roll = Draw.random(0, 99)) >= 0 && roll < 30) {
					Game.hero.addItem(50, 1);
					this.popupText = "获得" + Game.itemCatalog.dropNames[0];
					this.popupTimer = 0;
					this.showPopup = true;
				}
			}
			else if (creature.type == 5) {
				final int roll;
				// Type 5 drops item 56 on rolls 0 to 29 or item 57 on rolls 30 to 59, each with a
				// popup naming the matching drop entry.
				if ((roll = Draw.random(0, 99)) >= 0 && roll < 30) {
					Game.hero.addItem(56, 1);
					this.popupText = "获得" + Game.itemCatalog.dropNames[6];
					this.popupTimer = 0;
					this.showPopup = true;
				}
				else if (roll >= 30 && roll < 60) {
					Game.hero.addItem(57, 1);
					this.popupText = "获得" + Game.itemCatalog.dropNames[7];
					this.popupTimer = 0;
					this.showPopup = true;
				}
			}
			else if (creature.type == 9) {
				// Killing a type 9 monster sets stage 4 and calls Game.changeLevel(1); its
				// experience is still granted below.
				control.GameSettings.stage = 4;
				Game.changeLevel(1);
			}
			// addExp returning true sets levelingUp, which paint uses to run updateLevelUpEffect
			// until that returns true.
			if (Game.hero.addExp(creature.expReward)) {
				this.levelingUp = true;
			}
		}
	}
	
	/**
	 * Calls mapView in a fixed order: beginEvent, loadEvent, runEvent only when hasEvent reports
	 * an event, then endEvent, which runs whether or not an event was found.
	 */
	private void runObjectEvent() {
		this.mapView.beginEvent();
		this.mapView.loadEvent();
		if (this.mapView.hasEvent()) {
			this.mapView.runEvent();
		}
		this.mapView.endEvent();
	}
	
	/**
	 * A step past the map edges is refused first, and that also skips the walk animation.
	 * Otherwise the hero moves, animates on even ticks, and is tested against the tiles, then
	 * against visible scene objects, then against visible monsters. Any hit undoes the step; a
	 * free step scrolls the map once the hero is past the screen centre in the direction of
	 * travel.
	 */
	private void moveHero(final int step) 
	{
		if (BattleMenu.isOpen()) 
		{
			return;
		}
		if (this.currentKey == -1) 
		{
			// Bounds in pixels: when moving up the new y must be at least 32, when moving down
			// below height * 32 + 4, when moving left x must be at least 8, and when moving right
			// below width * 32 - 8.
			if (this.player.posY - step < 32) {
				return;
			}
			this.player.move(0, -step);
		}
		else if (this.currentKey == -2) 
		{
			if (this.player.posY + step >= this.tileMap.height * 32 + 4) 
			{
				return;
			}
			this.player.move(0, step);
		}
		else if (this.currentKey == -3) 
		{
			if (this.player.posX - step < 8) 
			{
				return;
			}
			this.player.move(-step, 0);
		}
		else if (this.currentKey == -4) 
		{
			if (this.player.posX + step >= this.tileMap.width * 32 - 8) 
			{
				return;
			}
			this.player.move(step, 0);
		}
		if (this.tick % 2 == 0) {
			this.player.animation.frame = this.player.frame;
			this.player.animation.advance();
			this.player.frame = this.player.animation.frame;
		}
		this.collisionResult = this.player.checkTileCollision(this.tileMap.tiles, 0);
		// Objects are scanned only when the tiles did not block. A hit stores the object's id, its
		// index plus 41, in collisionResult[0], and update then hands that id to runObjectEvent.
		if (this.collisionResult[0] == 0) 
		{
			for (int i = 0; i < this.sceneData.objects.size(); ++i) 
			{
				this.entityKey = Integer.toString(i + 41);
				this.currentEntity = (MapObject) this.sceneData.objects.get(this.entityKey);
				if (Draw.rectOverlap(this.currentEntity.posX - (this.currentEntity.width >> 1) + this.tileMap.scrollX, this.currentEntity.posY - this.currentEntity.height + this.tileMap.scrollY, this.currentEntity.width, this.currentEntity.height)) {
					final int heroLeft = this.player.posX + this.player.hitBox[0];
					final int heroTop = this.player.posY + this.player.hitBox[1];
					final int heroRight = this.player.posX + this.player.hitBox[2];
					final int heroBottom = this.player.posY + this.player.hitBox[3];
					final int otherLeft = this.currentEntity.posX + this.currentEntity.hitBox[0];
					final int otherTop = this.currentEntity.posY + this.currentEntity.hitBox[1];
					final int otherRight = this.currentEntity.posX + this.currentEntity.hitBox[2];
					final int otherBottom = this.currentEntity.posY + this.currentEntity.hitBox[3];
					if (Draw.overlaps(heroLeft, heroTop, heroRight, heroTop, heroLeft, heroBottom, heroRight, heroBottom, otherLeft, otherTop, otherRight, otherTop, otherLeft, otherBottom, otherRight, otherBottom)) {
						this.collisionResult[0] = i + 41;
						break;
					}
				}
			}
		}
		boolean intersects = false;
		if (this.monsters != null && this.collisionResult[0] == 0) {
			for (int j = 0; j < this.monsters.length; ++j) {
				if (Draw.rectOverlap(this.monsters[j].posX - (this.monsters[j].width >> 1) + this.tileMap.scrollX, this.monsters[j].posY - this.monsters[j].height + this.tileMap.scrollY, this.monsters[j].width, this.monsters[j].height)) {
					// A type 3 monster in state 1 ends the monster scan at once, so neither it nor
					// any monster after it in the array blocks this step.
					if (this.monsters[j].type == 3 && this.monsters[j].state == 1) {
						break;
					}
					if (this.monsters[j].state != 3) {
						final int heroLeft = this.player.posX + this.player.hitBox[0];
						final int heroTop = this.player.posY + this.player.hitBox[1];
						final int heroRight = this.player.posX + this.player.hitBox[2];
						final int heroBottom = this.player.posY + this.player.hitBox[3];
						final int otherLeft = this.monsters[j].posX + this.monsters[j].hitBox[0];
						final int otherTop = this.monsters[j].posY + this.monsters[j].hitBox[1];
						final int otherRight = this.monsters[j].posX + this.monsters[j].hitBox[2];
						final int otherBottom = this.monsters[j].posY + this.monsters[j].hitBox[3];
						if (intersects = Draw.overlaps(heroLeft, heroTop, heroRight, heroTop, heroLeft, heroBottom, heroRight, heroBottom, otherLeft, otherTop, otherRight, otherTop, otherLeft, otherBottom, otherRight, otherBottom)) {
							break;
						}
					}
				}
			}
		}
		// When blocked, the step is reversed so the hero ends where it started; the walk frame
		// already advanced is kept.
		if (this.collisionResult[0] != 0 || intersects) {
			// 发生碰撞时退回原位
			if (this.currentKey == -1) {
				this.player.move(0, step);
			}
			else if (this.currentKey == -2) {
				this.player.move(0, -step);
			}
			else if (this.currentKey == -3) {
				this.player.move(step, 0);
			}
			else {
				if (this.currentKey != -4) {
					return;
				}
				this.player.move(-step, 0);
			}
		}
		else {
			// 主角未到屏幕中心时滚动地图
			if (this.currentKey == -1) {
				// The hero's map position has already moved, and scrolling by the same step keeps
				// its screen position fixed. The view therefore follows the hero once
				// tileMap.locate places it past centerY or centerX in the direction of travel.
				if (this.tileMap.locate(this.player.posX, this.player.posY)[1] < TileConfig.centerY) {
					this.tileMap.scroll(0, step, this.bufferGraphics);
					return;
				}
			}
			else if (this.currentKey == -2) {
				if (this.tileMap.locate(this.player.posX, this.player.posY)[1] > TileConfig.centerY) {
					this.tileMap.scroll(0, -step, this.bufferGraphics);
					return;
				}
			}
			else if (this.currentKey == -3) {
				if (this.tileMap.locate(this.player.posX, this.player.posY)[0] < TileConfig.centerX) {
					this.tileMap.scroll(step, 0, this.bufferGraphics);
					return;
				}
			}
			else {
				if (this.currentKey != -4) {
					return;
				}
				if (this.tileMap.locate(this.player.posX, this.player.posY)[0] > TileConfig.centerX) {
					this.tileMap.scroll(-step, 0, this.bufferGraphics);
					return;
				}
			}
		}
	}
	
	/**
	 * Only wanderers on screen move. Direction 5 means idle: idleTicks counts down, and at 0 a new
	 * direction roll / 25 (0 up, 1 down, 2 left, 3 right for rolls 0 to 99) and a step count are
	 * chosen. Each walking update moves 4 px, and when the steps run out the wanderer idles for 40
	 * + Draw.random(0, 10) updates.
	 */
	private final void updateWanderers() {
		for (int i = 0; i < this.wanderers.length; ++i) 
		{
			if (Draw.rectOverlap(this.wanderers[i].posX - (this.wanderers[i].width >> 1) + this.tileMap.scrollX, this.wanderers[i].posY - this.wanderers[i].height + this.tileMap.scrollY, this.wanderers[i].width, this.wanderers[i].height)) 
			{
				// 停留结束后随机选择新方向
				if (this.wanderers[i].idleTicks == 0 && this.wanderers[i].direction == 5) {
					final int roll = Draw.random(0, 99);
					this.wanderers[i].steps = MapObject.randomSteps();
					this.wanderers[i].direction = roll / 25;
					this.wanderers[i].facing = this.wanderers[i].direction;
					this.wanderers[i].setDirection(this.wanderers[i].direction);
				}
				int idle;
				if (this.wanderers[i].direction == 5) {
					idle = this.wanderers[i].idleTicks - 1;
				}
				else {
					if (this.wanderers[i].steps > 0) {
						this.wanderers[i].action = this.wanderers[i].direction;
						this.wanderers[i].steps--;
						if (this.wanderers[i].direction == 0) {
							this.wanderers[i].move(0, -4);
						}
						else if (this.wanderers[i].direction == 1) {
							this.wanderers[i].move(0, 4);
						}
						else if (this.wanderers[i].direction == 2) {
							this.wanderers[i].move(-4, 0);
						}
						else if (this.wanderers[i].direction == 3) {
							this.wanderers[i].move(4, 0);
						}
						final int heroLeft = this.player.posX + this.player.hitBox[0];
						final int heroTop = this.player.posY + this.player.hitBox[1];
						final int heroRight = this.player.posX + this.player.hitBox[2];
						final int heroBottom = this.player.posY + this.player.hitBox[3];
						final int otherLeft = this.wanderers[i].posX + this.wanderers[i].hitBox[0];
						final int otherTop = this.wanderers[i].posY + this.wanderers[i].hitBox[1];
						final int otherRight = this.wanderers[i].posX + this.wanderers[i].hitBox[2];
						final int otherBottom = this.wanderers[i].posY + this.wanderers[i].hitBox[3];
						// 超出活动范围或碰到主角时退回并停止
						if (this.wanderers[i].direction == 0) {
							// The allowed range is range tiles on either side of home, with the
							// vertical window shifted 32 px down. Example with tileShift 5, range
							// 2 and homeY 200: moving up stops below 168 and moving down stops
							// above 296. Touching the hero also ends the walk, after the wanderer
							// steps back.
							if (this.wanderers[i].posY < this.wanderers[i].homeY - (this.wanderers[i].range << TileConfig.tileShift) + 32 || Draw.overlaps(heroLeft, heroTop, heroRight, heroTop, heroLeft, heroBottom, heroRight, heroBottom, otherLeft, otherTop, otherRight, otherTop, otherLeft, otherBottom, otherRight, otherBottom)) {
								this.wanderers[i].move(0, 4);
								this.wanderers[i].steps = 0;
							}
						}
						else if (this.wanderers[i].direction == 1) {
							if (this.wanderers[i].posY > this.wanderers[i].homeY + (this.wanderers[i].range << TileConfig.tileShift) + 32 || Draw.overlaps(heroLeft, heroTop, heroRight, heroTop, heroLeft, heroBottom, heroRight, heroBottom, otherLeft, otherTop, otherRight, otherTop, otherLeft, otherBottom, otherRight, otherBottom)) {
								this.wanderers[i].move(0, -4);
								this.wanderers[i].steps = 0;
							}
						}
						else if (this.wanderers[i].direction == 2) {
							if (this.wanderers[i].posX < this.wanderers[i].homeX - (this.wanderers[i].range << TileConfig.tileShift) || Draw.overlaps(heroLeft, heroTop, heroRight, heroTop, heroLeft, heroBottom, heroRight, heroBottom, otherLeft, otherTop, otherRight, otherTop, otherLeft, otherBottom, otherRight, otherBottom)) {
								this.wanderers[i].move(4, 0);
								this.wanderers[i].steps = 0;
							}
						}
						else if (this.wanderers[i].direction == 3) {
							if (this.wanderers[i].posX > this.wanderers[i].homeX + (this.wanderers[i].range << TileConfig.tileShift) || Draw.overlaps(heroLeft, heroTop, heroRight, heroTop, heroLeft, heroBottom, heroRight, heroBottom, otherLeft, otherTop, otherRight, otherTop, otherLeft, otherBottom, otherRight, otherBottom)) {
								this.wanderers[i].move(-4, 0);
								this.wanderers[i].steps = 0;
							}
						}
						// The animation advances only while the walk continues; a blocked step
						// ends the walk without a new frame.
						if (this.wanderers[i].steps != 0) {
							this.wanderers[i].sprite.setAction(this.wanderers[i].action);
							this.wanderers[i].sprite.frame = this.wanderers[i].frame;
							this.wanderers[i].sprite.advance();
							this.wanderers[i].frame = this.wanderers[i].sprite.frame;
						}
						continue;
					}
					// With its steps used up, the wanderer stops on frame 0 and begins its idle
					// count.
					this.wanderers[i].direction = 5;
					this.wanderers[i].frame = 0;
					idle = 40 + Draw.random(0, 10);
				}
				this.wanderers[i].idleTicks = idle;
			}
		}
	}
	
	/**
	 * Music is stopped and closed, menu open or not, only when music is enabled. Outside the menu
	 * held keys are cleared so the hero does not keep walking after resuming.
	 */
	public final void pause() {
		if (control.GameSettings.soundEnabled) {
			if (control.GameSettings.music != null) {
				control.GameSettings.music.stop();
				control.GameSettings.music.close();
				control.GameSettings.music = null;
			}
		}
		if (BattleMenu.isOpen()) {
			return;
		}
		this.currentKey = 0;
		this.currentKeyCode = 0;
		this.previousKey = 0;
		this.previousKeyCode = 0;
	}
	
	/**
	 * Builds a new music player for the current level using the same table as loadResources; for
	 * example, level 12 plays "/2.mid". pause is the method that closes the previous player.
	 */
	public final void startMusic() {
		if (control.GameSettings.soundEnabled) {
			int track = 0;
			switch (control.GameSettings.level) {
			case 0:
			case 1:
			case 8: {
				track = 1;
				break;
			}
			case 2:
			case 3:
			case 7:
			case 9:
			case 10: {
				track = 3;
				break;
			}
			case 4:
			case 5:
			case 6:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16: {
				track = 2;
				break;
			}
			default: {
				break;
			}
			}
			control.GameSettings.music = new MusicPlayer("/" + track + ".mid", 0, -1);
			control.GameSettings.music.start();
		}
	}
	
	/**
	 * Releases the previous level's monsters, scene data and map before loading. Save data starts
	 * at 95 + the mission count and is read in this order: level, spawn, scrollX, scrollY, hero x,
	 * hero y, hero action, then x and y for each scene object in key order. A load error is
	 * printed and loading continues.
	 */
	private void loadScene(final Graphics graphics) {
		if (this.monsters != null) {
			for (int i = 0; i < this.monsters.length; ++i) {
				this.monsters[i].release();
			}
		}
		if (this.sceneData != null) {
			this.sceneData.release();
		}
		this.sceneData = null;
		if (this.tileMap != null) {
			this.tileMap.release();
		}
		this.tileMap = null;
		// 存档数据的读取位置
		int index = 95 + Game.missionLoader.entries.size();
		// Save data is only read when MenuScreen.sel is 1. This requires owner to be set,
		// which only the two-argument constructor does.
		if (MenuScreen.sel == 1) {
			control.GameSettings.level = this.owner.saveData[index];
			++index;
			control.GameSettings.spawn = this.owner.saveData[index];
			++index;
		}
		this.sceneData = new SceneData();
		try {
			this.sceneData.load("/sceneScript/scene" + control.GameSettings.level + ".bin");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// elements.GameSettings holds the tile map here; the level number comes from
		// control.GameSettings.
		this.tileMap = new GameSettings();
		try {
			this.tileMap.load("/mapScript/map" + control.GameSettings.level + ".bin", this);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		if (MenuScreen.sel == 1) {
			this.tileMap.scrollX = this.owner.saveData[index];
			++index;
			this.tileMap.scrollY = this.owner.saveData[index];
			++index;
		}
		else {
			// For a new game the view is centred on the spawn tile, taken from sceneData.spawns by
			// spawn index as tile x, tile y and hero action.
			this.tileMap.centerOn(this.sceneData.spawns[control.GameSettings.spawn][0], this.sceneData.spawns[control.GameSettings.spawn][1]);
		}
		if (this.player != null) {
			this.player.release();
		}
		this.player = null;
		// The hero is one tile wide and two tiles tall.
		this.player = new HeroSprite(1 << TileConfig.tileShift, 1 << TileConfig.tileShift << 1, 0);
		if (MenuScreen.sel == 1) {
			this.player.setPosition(this.owner.saveData[index], this.owner.saveData[index + 1]);
			index += 2;
			this.player.setHitBox(6 / (5 - TileConfig.tileShift + 1), 26 / (5 - TileConfig.tileShift + 1), 18 / (5 - TileConfig.tileShift + 1), false);
			this.player.setAction(this.owner.saveData[index]);
			++index;
			for (int i = 0; i < this.sceneData.objects.size(); ++i) {
				this.entityKey = Integer.toString(i + 41);
				this.currentEntity = (MapObject) this.sceneData.objects.get(this.entityKey);
				this.currentEntity.posX = this.owner.saveData[index];
				++index;
				this.currentEntity.posY = this.owner.saveData[index];
				++index;
			}
		}
		else {
			// Places the hero at the spawn tile's horizontal centre and bottom edge. With
			// tileShift 5, spawn (3, 4) gives (3 << 5) + 16 = 112 and (4 << 5) + 32 = 160.
			this.player.setPosition((this.sceneData.spawns[control.GameSettings.spawn][0] << TileConfig.tileShift) + 16, (this.sceneData.spawns[control.GameSettings.spawn][1] << TileConfig.tileShift) + 32);
			this.player.setHitBox(6 / (5 - TileConfig.tileShift + 1), 26 / (5 - TileConfig.tileShift + 1), 18 / (5 - TileConfig.tileShift + 1), false);
			this.player.setAction(this.sceneData.spawns[control.GameSettings.spawn][2]);
		}
		// Each object with range above 0 takes the next wanderer slot, in key order.
		this.wanderers = new MapObject[this.sceneData.wandererCount];
		int count = 0;
		for (int j = 0; j < this.sceneData.objects.size(); ++j) {
			this.entityKey = Integer.toString(j + 41);
			this.currentEntity = (MapObject) this.sceneData.objects.get(this.entityKey);
			if (this.currentEntity.range > 0) {
				this.wanderers[count] = this.currentEntity;
				++count;
			}
		}
		// Renders the map into the buffer. Clearing MenuScreen.sel afterwards makes later reloads
		// start a new scene instead of reading the save again.
		this.tileMap.drawMap(graphics);
		MenuScreen.sel = 0;
		MenuScreen.slotIndex = 0;
	}
	
	 /**
	  * Same three-layer box as the dialog message in paint, sized to popupText; update hides it
	  * after 15 updates.
	  */
	 private void drawPopup(Graphics g) {
        // 获取字体并计算文本尺寸
        g.setFont(Draw.font);
        int fontWidth = Draw.font.stringWidth(popupText);
        int fontHeight = Draw.font.getHeight();

        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);

        // 居中计算
        int textX = TileConfig.centerX - fontWidth / 2;
        int textY = TileConfig.centerY - fontHeight / 2;
                
        // 绘制分层背景
        g.setColor(0x0CC600); // 外框
        g.fillRect(textX - 10, textY - 4, fontWidth + 20, fontHeight + 8);
        g.setColor(0xFFFF00); // 金色边框
        g.fillRect(textX - 9, textY - 3, fontWidth + 18, fontHeight + 6);
        g.setColor(0x660000); // 深色底层
        g.fillRect(textX - 8, textY - 2, fontWidth + 16, fontHeight + 4);
        
        // 绘制文本
        g.setColor(0xFFFFFF);
        g.drawString(popupText, TileConfig.centerX, TileConfig.centerY - 10,
                Graphics.TOP | Graphics.HCENTER);
    }
	 
	 /**
	  * Same box as drawPopup but with fixed text; it uses no scene fields, which is why it can be
	  * static.
	  */
	 private static void drawNoEntryPopup(final Graphics g) {
        // 获取字体并计算文本尺寸
        g.setFont(Draw.font);
        int fontWidth = Draw.font.stringWidth("此场景无法进入");
        int fontHeight = Draw.font.getHeight();

        g.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
        // 居中计算
        int textX = TileConfig.centerX - fontWidth / 2;
        int textY = TileConfig.centerY - fontHeight / 2;
                
        // 绘制分层背景
        g.setColor(0x0CC600); // 外框
        g.fillRect(textX - 10, textY - 4, fontWidth + 20, fontHeight + 8);
        g.setColor(0xFFFF00); // 金色边框
        g.fillRect(textX - 9, textY - 3, fontWidth + 18, fontHeight + 6);
        g.setColor(0x660000); // 深色底层
        g.fillRect(textX - 8, textY - 2, fontWidth + 16, fontHeight + 4);
        
        // 绘制文本
        g.setColor(0xFFFFFF);
        g.drawString("此场景无法进入", TileConfig.centerX, TileConfig.centerY - 10,
                Graphics.TOP | Graphics.HCENTER);
    }
	
	/**
	 * Records the view and hero pose when the menu is requested, in the element order listed for
	 * savedState.
	 */
	private void saveState() {
		GameScene.savedState[0] = this.tileMap.scrollX;
		GameScene.savedState[1] = this.tileMap.scrollY;
		GameScene.savedState[2] = this.player.posX;
		GameScene.savedState[3] = this.player.posY;
		GameScene.savedState[4] = this.player.action;
	}
	
	/**
	 * Resets the clip to the whole screen before filling it with the given colour.
	 */
	private static void paintFill(final Graphics graphics, final int color) {
		graphics.setColor(color);
		graphics.setClip(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
		graphics.fillRect(0, 0, TileConfig.screenWidth, TileConfig.screenHeight);
	}
	
	/**
	 * Builds a fresh BattleMenu for each request and opens it; closeMenu discards it again.
	 */
	private void createMenu() {
		this.menuScreen = new BattleMenu(this);
		this.menuScreen.open();
	}
	
	/**
	 * The potion slots are refreshed first, because items can change while the menu is open.
	 */
	public final void closeMenu() {
		this.hpPotionSlot = Game.hero.findHpPotion();
		this.mpPotionSlot = Game.hero.findMpPotion();
		this.menuScreen.close();
		this.menuScreen = null;
		System.gc();
	}
	
	/**
	 * Maps a touch to the four HUD slots, each a 21 px square with inclusive bounds, at the same
	 * translated positions paintHud uses. Example: with left at 100, a touch at x 135 and y
	 * screenHeight - 20 falls within 130 to 150 and acts as key 3. Touches go through handleKey,
	 * so the current state decides what they do.
	 */
	public final void onTouch(final int x, final int y) 
	{
		final int left = TileConfig.centerX - (this.expRimImage.getWidth() >> 1);
		if (x >= left + 5 && x <= left + 25 && y >= TileConfig.screenHeight - 33 && y <= TileConfig.screenHeight - 13) 
		{
			this.handleKey(Canvas.KEY_NUM1);
		}
		else if (x >= left + 30 && x <= left + 50 && y >= TileConfig.screenHeight - 33 && y <= TileConfig.screenHeight - 13) 
		{
			this.handleKey(Canvas.KEY_NUM3);
		}
		else if (x >= left + 55 && x <= left + 75 && y >= TileConfig.screenHeight - 33 && y <= TileConfig.screenHeight - 13) 
		{
			this.handleKey(Canvas.KEY_NUM7);
		}
		else 
		{
			if (x < left + 80 || x > left + 100 || y < TileConfig.screenHeight - 33 || y > TileConfig.screenHeight - 13) 
			{
				return;
			}
			this.handleKey(Canvas.KEY_NUM9);
		}
	}
	
	/**
	 * Expects a loaded scene, because player is released without a null check. Frees the monsters,
	 * scene data, map, menu and images, puts every shared static back to its initial value,
	 * refreshes the potion slots and stops and closes any music.
	 */
	public final void release() {
		if (this.monsters != null) {
			for (int i = 0; i < this.monsters.length; ++i) {
				this.monsters[i].release();
			}
		}
		if (this.sceneData != null) {
			this.sceneData.release();
		}
		this.sceneData = null;
		if (this.tileMap != null) {
			this.tileMap.release();
		}
		if (this.menuScreen != null) {
			this.menuScreen.close();
			this.menuScreen = null;
		}
		this.player.release();
		this.mapImage = null;
		this.hpRimImage = null;
		this.hpImage = null;
		this.mpImage = null;
		this.numberImage = null;
		this.skillRimImage = null;
		this.skillIconImage = null;
		this.potionIcon8Image = null;
		this.potionIcon9Image = null;
		this.expRimImage = null;
		GameScene.missImage = null;
		GameScene.doubleHitImage = null;
		GameScene.state = 0;
		GameScene.showFloatDamage = false;
		GameScene.floatDamage = 0;
		GameScene.floatTimer = 0;
		GameScene.gotoMenu = false;
		GameScene.gotoSubMenu = false;
		this.hpPotionSlot = Game.hero.findHpPotion();
		this.mpPotionSlot = Game.hero.findMpPotion();
		if (control.GameSettings.music != null) {
			control.GameSettings.music.stop();
			control.GameSettings.music.close();
			control.GameSettings.music = null;
		}
	}
}
