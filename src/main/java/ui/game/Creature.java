/*
 * Hostile map creatures that patrol, chase and attack the hero, with their stats, hit box,
 * per-tick behaviour and on-screen popups. respawn must run first: it records the home point,
 * allocates spawnPoint and fills level-scaled stats and the hit box for the given stage. update is
 * then called every tick and runs a state machine: types 0 to 2 wander, chase, attack, lie dead or
 * stay paused, and type 3 alternates a countdown with a timed pursuit. Hits on the hero come from
 * rollDamage and are published through static GameScene fields. pause/resume park a creature in
 * state 4, reset restores it after death, and one Random is shared by all instances.
 */
package ui.game;

import control.GameSettings;
import elements.HeroSprite;
import elements.HeroStats;
import tools.AnimationPlayer;
import tools.Draw;
import tools.TileConfig;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Creature extends HeroSprite {
    /**
     * Centre of the wander area, allocated by respawn; reset writes into it, so respawn must have
     * run first.
     */
    public int[] spawnPoint;
    public int chaseRange;
    public int attackRange;
    public int attackOffset;
    /**
     * For types 0 to 2: 0 wander, 1 chase, 2 attack, 3 dead and not painted, 4 paused. Type 3 only
     * uses 0 (waiting) and 1 (pursuing).
     */
    public int state;
    public int expReward;
    /**
     * Shared by every Creature and created by the first constructor call.
     */
    public static Random random;
    /**
     * Ticks left in the current wander step; 0 makes the next update pick a new step.
     */
    public int stepTimer;
    /**
     * 0 up, 1 down, 2 left, 3 right, matching the move deltas in update; walk actions use the same
     * numbers and attack actions add 4.
     */
    public int direction;
    /**
     * Damage number drawn by paintHit; flashFrame and flashCounter time its three-call display.
     */
    public int shownDamage;
    public int flashFrame;
    public int effectTimer;
    public int flashCounter;
    public int stage;
    public int hp;
    public int attackPower;
    public int dodgeChance;
    public int defense;
    public AnimationPlayer sprite;
    public int type;
    /**
     * Type 3 countdown: 30 ticks waiting, then 100 ticks pursuing.
     */
    public int timer;
    public boolean dodged;
    /**
     * Hero position and map scroll captured when an attack starts; any change to them ends the
     * attack.
     */
    private int lockedX;
    private int lockedY;
    private int lockedViewX;
    private int lockedViewY;
    /**
     * Position given to respawn; reset returns here.
     */
    private int homeX;
    private int homeY;
    /**
     * Compared with BattleMenu.now() to delay the return from state 3 by more than 5000.
     */
    public long diedAt;

    /**
     * State saved by pause and restored by resume.
     */
    public int savedState;
    public int effectFrame;

    public Creature(int width, int height, int type) {
        super(width, height, 2);
        spawnPoint = null;
        chaseRange = 0;
        attackRange = 0;
        attackOffset = 0;
        state = 0;
        expReward = 0;
        stepTimer = 0;
        direction = 0;
        shownDamage = 0;
        flashFrame = 0;
        effectTimer = 0;
        flashCounter = 0;
        stage = 0;
        hp = 0;
        attackPower = 0;
        dodgeChance = 0;
        defense = 0;
        timer = 30;
        dodged = false;
        lockedX = 0;
        lockedY = 0;
        lockedViewX = 0;
        lockedViewY = 0;
        homeX = 0;
        homeY = 0;
        diedAt = 0L;
        // -1 means paintEffect draws nothing.
        effectFrame = -1;
        if (random == null) {
            random = new Random();
        }
        this.type = type;
        // Starts on action 0, the upward walk.
        setAction(0);
    }

    /**
     * Places the creature, copies the point into both home and spawnPoint, and derives stats from
     * the current hero level for stages 3, 5, 7 and 9.
     */
    public final void respawn(int spawnX, int spawnY, int stage) {
        this.homeX = spawnX;
        this.homeY = spawnY;
        this.setPosition(spawnX, spawnY);
        this.spawnPoint = new int[2];
        this.spawnPoint[0] = spawnX;
        this.spawnPoint[1] = spawnY;
        // expReward is level * 5 + 20, which is 40 at level 4.
        this.expReward = Game.hero.level * 5 + 20;
        this.stage = stage;

        if (this.stage == 3) {
            // Stats scale with the hero's level; at level 4 this stage gives 1040 hp and 23
            // attack. Stages other than 3, 5, 7 and 9 keep the zero stats set in the constructor.
            this.hp = Game.hero.level * 10 + 1000;
            this.attackPower = Game.hero.level * 2 + 15;
            this.dodgeChance = 200;
            this.defense = Game.hero.level + 1;
            // With tileShift 5 this is 96 px of wander range, attackRange is 128 and attackOffset
            // is 48.
            this.chaseRange = 3 << TileConfig.tileShift;
            this.attackRange = 4 << TileConfig.tileShift;
            this.attackOffset = (2 << TileConfig.tileShift) - 16;
            // Every bound is divided by 6 - tileShift, so the pixel sizes hold at tileShift 5 and
            // halve at tileShift 4.
            this.setBounds(22 / (5 - TileConfig.tileShift + 1), 16 / (5 - TileConfig.tileShift + 1), 32 / (5 - TileConfig.tileShift + 1), 32 / (5 - TileConfig.tileShift + 1));
        } else if (this.stage == 5) {
            this.hp = Game.hero.level * 15 + 1500;
            this.attackPower = Game.hero.level * 3 + 13;
            this.dodgeChance = 250;
            this.defense = Game.hero.level + 1;
            this.chaseRange = 3 << TileConfig.tileShift;
            this.attackRange = 4 << TileConfig.tileShift;
            this.attackOffset = (2 << TileConfig.tileShift) - 16;
            this.setBounds(22 / (5 - TileConfig.tileShift + 1), 20 / (5 - TileConfig.tileShift + 1), 32 / (5 - TileConfig.tileShift + 1), 32 / (5 - TileConfig.tileShift + 1));
        } else if (this.stage == 7) {
            this.hp = Game.hero.level * 13 + 1000;
            this.attackPower = Game.hero.level * 2 + 18;
            this.dodgeChance = 200;
            this.defense = Game.hero.level + 1;
            this.chaseRange = 3 << TileConfig.tileShift;
            this.attackRange = 4 << TileConfig.tileShift;
            this.attackOffset = (2 << TileConfig.tileShift) - 16;
            this.setBounds(18 / (5 - TileConfig.tileShift + 1), 20 / (5 - TileConfig.tileShift + 1), 32 / (5 - TileConfig.tileShift + 1), 32 / (5 - TileConfig.tileShift + 1));
        } else if (this.stage == 9) {
            // Stage 9 is not scaled by the hero level.
            this.hp = 20000;
            this.attackPower = 60;
            this.dodgeChance = 500;
            this.defense = 1;
            this.chaseRange = 3 << TileConfig.tileShift;
            this.attackRange = 4 << TileConfig.tileShift;
            this.attackOffset = (2 << TileConfig.tileShift) - 16;
            this.setBounds(20 / (5 - TileConfig.tileShift + 1), 30 / (5 - TileConfig.tileShift + 1), 40 / (5 - TileConfig.tileShift + 1), 40 / (5 - TileConfig.tileShift + 1));
        }

    }

    /**
     * Stores the box as offsets from the position: with tileShift 5, stage 3 passes 22, 16, 32, 32
     * and gets left -22, top -16, right 10, bottom 16.
     */
    private void setBounds(int x, int y, int width, int height) {
        this.hitBox[0] = -x;
        this.hitBox[1] = -y;
        this.hitBox[2] = width - x;
        this.hitBox[3] = height - y;
    }

    public final void paint(Graphics graphics, int cameraX, int cameraY) {
        // Dead creatures are not drawn.
        if (this.state == 3) {
            return;
        }
        // Copies this sprite's action and frame into the shared animation player before drawing,
        // so the animation shows this creature's state.
        this.sprite.setAction(this.action);
        this.sprite.frame = this.frame;
        this.sprite.paint(graphics, this.posX + cameraX, this.posY + cameraY);
    }

    /**
     * Advances one tick. The break after a new wander step, and the returns, end the tick early.
     */
    public final void update(elements.GameSettings map, HeroSprite hero) {
        switch (this.type) {
            case 0:
            case 1:
            case 2:
                if (this.state == 0) {
                    // Wander around the spawn point until the hero comes close
                    if (this.stepTimer == 0) {
                        // Rolls a new step length; the break below means no move happens on this
                        // tick.
                        this.stepTimer = Draw.random(4, 16);
                        // Integer division by 50 maps a roll of 0 to 49 to direction 0 and 50 to
                        // 99 to direction 1.
                        this.direction = Draw.random(0, 99) / 50;
                        break;
                    }

                    if (this.stepTimer > 0) {
                        --this.stepTimer;
                        // Moves 2 px first, then tests the new position and takes the move back if
                        // it is not allowed.
                        if (this.direction == 0) {
                            this.move(0, -2);
                        } else if (this.direction == 1) {
                            this.move(0, 2);
                        } else if (this.direction == 2) {
                            this.move(-2, 0);
                        } else if (this.direction == 3) {
                            this.move(2, 0);
                        }

                        if (this.direction == 0) {
                            // The vertical band is shifted 32 px down: with chaseRange 96 the
                            // creature stays between spawnY - 64 and spawnY + 128.
                            if (this.posY < this.spawnPoint[1] - this.chaseRange + 32 || Draw.collides(hero, this) || this.isBlocked(map.tiles, 32, 32, 0)) {
                                this.move(0, 2);
                                this.stepTimer = 0;
                            } else {
                                this.setAction(this.direction);
                            }
                        } else if (this.direction == 1) {
                            // Backing out of a move also zeroes stepTimer, so the next tick picks
                            // a new direction instead of pushing into the wall or hero again.
                            if (this.posY > this.spawnPoint[1] + this.chaseRange + 32 || Draw.collides(hero, this) || this.isBlocked(map.tiles, 32, 32, 0)) {
                                this.move(0, -2);
                                this.stepTimer = 0;
                            } else {
                                this.setAction(this.direction);
                            }
                        } else if (this.direction == 2) {
                            // Horizontally the band is symmetric: spawnX ± chaseRange.
                            if (this.posX < this.spawnPoint[0] - this.chaseRange || Draw.collides(hero, this) || this.isBlocked(map.tiles, 32, 32, 0)) {
                                this.move(2, 0);
                                this.stepTimer = 0;
                            } else {
                                this.setAction(this.direction);
                            }
                        } else if (this.direction == 3) {
                            if (this.posX > this.spawnPoint[0] + this.chaseRange || Draw.collides(hero, this) || this.isBlocked(map.tiles, 32, 32, 0)) {
                                this.move(-2, 0);
                                this.stepTimer = 0;
                            } else {
                                this.setAction(this.direction);
                            }
                        }

                        // The hero inside a square of half-width attackRange around the creature
                        // starts a chase; this is only checked on ticks that took a step.
                        if (hero.posX >= this.posX - this.attackRange && hero.posX <= this.posX + this.attackRange && hero.posY >= this.posY - this.attackRange && hero.posY <= this.posY + this.attackRange) {
                            this.state = 1;
                            this.stepTimer = 0;
                            this.direction = 0;
                            break;
                        }
                    }
                } else if (this.state == 1) {
                    // Chase the hero and start attacking once close enough
                    if (this.posX >= hero.posX - this.attackOffset && this.posX <= hero.posX + this.attackOffset && this.posY >= hero.posY - this.attackOffset && this.posY <= hero.posY + this.attackOffset - 16) {
                        // The attack action is direction + 4 (0→4, 1→5, 2→6, 3→7).
                        if (this.direction == 0) {
                            this.setAction(4);
                        } else if (this.direction == 2) {
                            this.setAction(6);
                        } else if (this.direction == 1) {
                            this.setAction(5);
                        } else if (this.direction == 3) {
                            this.setAction(7);
                        }

                        // Snapshots hero position and map scroll so state 2 can tell whether the
                        // hero or the view has moved since.
                        this.state = 2;
                        this.frame = 0;
                        this.lockedX = hero.posX;
                        this.lockedY = hero.posY;
                        this.lockedViewX = map.scrollX;
                        this.lockedViewY = map.scrollY;
                    } else {
                        // Closes the horizontal gap first; it moves vertically only once posX
                        // equals hero.posX.
                        if (hero.posX > this.posX) {
                            if (this.direction != 3) {
                                this.direction = 3;
                                this.setAction(this.direction);
                            }

                            this.move(2, 0);
                        } else if (hero.posX < this.posX) {
                            if (this.direction != 2) {
                                this.direction = 2;
                                this.setAction(this.direction);
                            }

                            this.move(-2, 0);
                        } else if (hero.posY < this.posY) {
                            if (this.direction != 0) {
                                this.direction = 0;
                                this.setAction(this.direction);
                            }

                            this.move(0, -2);
                        } else if (hero.posY > this.posY) {
                            if (this.direction != 1) {
                                this.direction = 1;
                                this.setAction(this.direction);
                            }

                            this.move(0, 2);
                        }

                        // Takes back a move into a blocked cell and ends the tick, so the creature
                        // waits at the obstacle.
                        if (this.isBlocked(map.tiles, 32, 32, 0)) {
                            switch (this.direction) {
                                case 0:
                                    this.move(0, 2);
                                    break;
                                case 1:
                                    this.move(0, -2);
                                    break;
                                case 2:
                                    this.move(2, 0);
                                    break;
                                case 3:
                                    this.move(-2, 0);
                            }

                            return;
                        }
                    }
                } else if (this.state == 2) {
                    // Keep attacking while the hero stays where the attack started
                    if (this.lockedX == hero.posX && this.lockedY == hero.posY && this.lockedViewX == map.scrollX && this.lockedViewY == map.scrollY && Game.hero.hp >= 0) {
                        // Shifts both positions by fixed offsets before comparing, so facing uses
                        // the larger gap between these shifted points.
                        int heroTileX = hero.posX - 16;
                        int heroTileY = hero.posY - 16;
                        int selfTileX = this.posX - 10;
                        int selfTileY = this.posY - 10;
                        // Faces along the axis with the larger gap and switches to the matching
                        // attack action, without moving.
                        if (Math.abs(heroTileX - selfTileX) > Math.abs(heroTileY - selfTileY)) {
                            if (hero.posX > this.posX) {
                                if (this.direction != 3) {
                                    this.direction = 3;
                                    this.setAction(7);
                                }
                            } else if (hero.posX < this.posX && this.direction != 2) {
                                this.direction = 2;
                                this.setAction(6);
                            }
                        } else if (hero.posY < this.posY) {
                            if (this.direction != 0) {
                                this.direction = 0;
                                this.setAction(4);
                            }
                        } else if (hero.posY > this.posY && this.direction != 1) {
                            this.direction = 1;
                            this.setAction(5);
                        }
                    } else {
                        // Subtracting 4 turns the attack action back into the walk action for the
                        // same direction; because the action is now below 4, the damage checks
                        // below do nothing on this tick.
                        this.state = 1;
                        this.setAction(this.action - 4);
                        this.frame = 0;
                    }

                    // Damage is published once per attack cycle, on one chosen animation frame;
                    // stage 9 publishes none here.
                    if (this.stage == 3) {
                        // Stages 3 and 5 hit on the second-to-last frame of the attack animation:
                        // for a 6-frame attack that is frame 4.
                        if (this.action > 3 && this.action < 8 && this.frame == this.sprite.data.frames[this.action].length - 2) {
                            GameScene.showFloatDamage = true;
                            GameScene.floatDamage = rollDamage(this, Game.hero);
                            GameScene.floatTimer = 0;
                        }
                    } else if (this.stage == 5) {
                        if (this.action > 3 && this.action < 8 && this.frame == this.sprite.data.frames[this.action].length - 2) {
                            GameScene.showFloatDamage = true;
                            GameScene.floatDamage = rollDamage(this, Game.hero);
                            GameScene.floatTimer = 0;
                        }
                    } else if (this.stage == 7) {
                        // Stage 7 hits on a fixed frame 2 whatever the animation length.
                        if (this.action > 3 && this.action < 8 && this.frame == 2) {
                            GameScene.showFloatDamage = true;
                            GameScene.floatDamage = rollDamage(this, Game.hero);
                            GameScene.floatTimer = 0;
                        }
                    }
                } else if (this.state == 3) {
                    // Dead: come back after a while if the hero is away from home
                    if (GameSettings.level != 0 && BattleMenu.now() - this.diedAt > 5000L && (this.homeX < hero.posX - 60 / (5 - TileConfig.tileShift + 1) || this.homeX > hero.posX + 60 / (5 - TileConfig.tileShift + 1) || this.homeY < hero.posY - 60 / (5 - TileConfig.tileShift + 1) || this.homeY > hero.posY + 60 / (5 - TileConfig.tileShift + 1))) {
                        // reset does nothing while a BattleMenu is open, leaving the creature in
                        // state 3 to try again next tick.
                        this.reset();
                        return;
                    }
                } else {
                    // Paused: nothing moves until resume.
                    if (this.state == 4) {
                        return;
                    }
                }
                break;
            case 3:
                switch (this.state) {
                    case 0:
                        // Waits 30 ticks, then starts a 100-tick pursuit with action 1.
                        --this.timer;
                        if (this.timer == 0) {
                            this.state = 1;
                            this.action = 1;
                            this.timer = 100;
                        }
                        break;
                    case 1:
                        // Steps 6 px on each axis toward the hero, ignoring collision tiles, so it
                        // moves diagonally until one axis lines up.
                        if (this.posX > hero.posX) {
                            this.posX -= 6;
                        } else if (this.posX < hero.posX) {
                            this.posX += 6;
                        }

                        if (this.posY > hero.posY) {
                            this.posY -= 6;
                        } else if (this.posY < hero.posY) {
                            this.posY += 6;
                        }

                        // Manhattan distance; len * len < 400 means a hit whenever it is under 20
                        // px, on every tick that holds.
                        int len = Math.abs(this.posX - hero.posX) + Math.abs(this.posY - hero.posY);
                        if (len * len < 400) {
                            GameScene.showFloatDamage = true;
                            // Takes a further random 0 to level + 2 off the rolled damage.
                            GameScene.floatDamage = rollDamage(this, Game.hero) - (random.nextInt() >>> 1) % (Game.hero.level + 3);
                            // Any result below 1, including the 0 returned for an evade, is
                            // replaced by Draw.random(1, 5).
                            if (GameScene.floatDamage < 1) {
                                GameScene.floatDamage = Draw.random(1, 5);
                            }

                            GameScene.floatTimer = 0;
                        }

                        --this.timer;
                        // Pursuit over: back to waiting with a fresh 30-tick count.
                        if (this.timer == 0) {
                            this.state = 0;
                            this.action = 0;
                            this.timer = 30;
                            // Turns the two hit boxes into absolute edges and passes the four
                            // corners of each to Draw.overlaps.
                            int heroLeft = hero.posX + hero.hitBox[0];
                            int heroTop = hero.posY + hero.hitBox[1];
                            int heroRight = hero.posX + hero.hitBox[2];
                            int heroBottom = hero.posY + hero.hitBox[3];
                            int selfLeft = this.posX + this.hitBox[0];
                            int selfTop = this.posY + this.hitBox[1];
                            int selfRight = this.posX + this.hitBox[2];
                            int selfBottom = this.posY + this.hitBox[3];
                            if (Draw.overlaps(heroLeft, heroTop, heroRight, heroTop, heroLeft, heroBottom, heroRight, heroBottom, selfLeft, selfTop, selfRight, selfTop, selfLeft, selfBottom, selfRight, selfBottom)) {
                                // Map height in pixels is rows << tileShift, halved by >> 1; with
                                // 20 rows and tileShift 5 that is 320, so a creature at y ≤ 320 is
                                // moved 30 px below the hero, otherwise 30 px above.
                                if (this.posY <= map.tiles.length << TileConfig.tileShift >> 1) {
                                    this.posY = hero.posY + 30;
                                } else {
                                    this.posY = hero.posY - 30;
                                }
                            }
                        }
                }
        }

    }

    /**
     * Computes one hit on the hero, clearing and possibly setting the hero's miss flags as a side
     * effect.
     */
    private static int rollDamage(Creature creature, HeroStats heroStats) {
        heroStats.missTicks = 0;
        heroStats.missed = false;
        // Base damage, for example attack 23 against defense 10 gives 69 - 20 = 49.
        int damage = creature.attackPower * 3 - heroStats.defense * 2;
        // The unsigned shift clears the sign bit, so the remainder is 0 to 99; dodgeChance 200
        // gives a 20 percent chance of doubling, here to 98.
        if ((random.nextInt() >>> 1) % 100 < creature.dodgeChance / 10) {
            damage *= 2;
        }

        // The hero evades with a chance of speed / 10 percent. An evade is reported as missTicks = 1
        // plus missed, with zero damage.
        if ((random.nextInt() >>> 1) % 100 < heroStats.speed / 10) {
            heroStats.missTicks = 1;
            heroStats.missed = true;
            return 0;
        } else {
            // Takes off a random 0 to level + 2 (0 to 6 at level 4); a result of 0 or below
            // becomes a random 0 to 2.
            if ((damage -= (random.nextInt() >>> 1) % (Game.hero.level + 3)) <= 0) {
                damage = (random.nextInt() >>> 1) % 3;
            }

            return damage;
        }
    }

    /**
     * Ignored while a BattleMenu is open; otherwise remembers the current state for resume.
     */
    public final void pause() {
        if (BattleMenu.isOpen()) {
            return;
        }

        this.savedState = this.state;
        this.state = 4;
    }

    /**
     * Restores whatever the last effective pause saved.
     */
    public final void resume() {
        this.state = this.savedState;
    }

    /**
     * Puts a creature back at home in state 0 with stats re-derived from the current hero level;
     * ignored while a BattleMenu is open.
     */
    public final void reset() {
        if (BattleMenu.isOpen()) {
            return;
        }

        // spawnPoint must still be the array from respawn; after release it is null and these
        // writes throw.
        this.setPosition(this.homeX, this.homeY);
        this.spawnPoint[0] = this.homeX;
        this.spawnPoint[1] = this.homeY;
        this.expReward = Game.hero.level * 5 + 20;
        // Only stages 3, 5 and 7 are re-derived; other stages, including 9, keep their current hp
        // and attack.
        if (this.stage == 3) {
            this.hp = Game.hero.level * 10 + 1000;
            this.attackPower = Game.hero.level * 2 + 15;
            this.dodgeChance = 200;
            this.defense = Game.hero.level + 1;
        } else if (this.stage == 5) {
            this.hp = Game.hero.level * 15 + 1500;
            this.attackPower = Game.hero.level * 3 + 13;
            this.dodgeChance = 250;
            this.defense = Game.hero.level + 1;
        } else if (this.stage == 7) {
            this.hp = Game.hero.level * 13 + 1000;
            this.attackPower = Game.hero.level * 2 + 18;
            this.dodgeChance = 200;
            this.defense = Game.hero.level + 1;
        }

        // direction and action are left as they were; wandering resumes with a new step on the
        // next tick.
        this.state = 0;
        this.frame = 0;
        this.stepTimer = 0;
    }

    /**
     * Draws cell effectFrame from a sheet of 40 x 28 px cells at the given screen point.
     */
    public final void paintEffect(Graphics g, Image effectImage, int screenX, int screenY) {
        if (this.effectFrame > -1) {
            Draw.drawSprite(g, effectImage, this.effectFrame, 40, 28, screenX, screenY);
        }
    }

    /**
     * A damage number takes precedence over the miss image: the miss branch runs only while
     * shownDamage is 0.
     */
    public final void paintHit(Graphics g, Image image) {
        if (this.shownDamage > 0) {
            // The number is drawn three times: once at offset 0, then twice 12 px further left and
            // 6 px higher once flashFrame is 6.
            Draw.drawNumber(g, image, 13, 13, this.posX + 30 - (this.flashFrame << 1), this.posY - 16 - this.flashFrame, this.shownDamage);
            if (this.flashFrame < 6) {
                this.flashFrame = 6;
            } else if (this.flashFrame == 6 && this.flashCounter++ == 1) {
                this.flashCounter = 0;
                this.flashFrame = 0;
                this.shownDamage = 0;
            }
        } else if (this.effectTimer > 0) {
            // Counting effectTimer from 1, the miss image is drawn
            // three times, rising 4 px and moving 2 px left each call.
            g.drawImage(GameScene.missImage, this.posX - (this.effectTimer << 1), this.posY - 16 - (5 - TileConfig.tileShift + 1) - (this.effectTimer << 2), Graphics.TOP | Graphics.HCENTER);
            ++this.effectTimer;
            if (this.effectTimer == 4) {
                this.dodged = false;
                this.effectTimer = 0;
            }
        }

    }

    // True if the hit box leaves the map or covers a tile other than freeTile
    private boolean isBlocked(byte[][] collisionMap, int cellWidth, int cellHeight, int freeTile) {
        int row = 0;
        // Integer division turns the hit-box edges into cell indices: with 32 px cells a box
        // spanning y 40 to 70 covers rows 1 and 2.
        int top = (this.posY + this.hitBox[1]) / cellHeight;
        int bottom = (this.posY + this.hitBox[3]) / cellHeight;
        int left = (this.posX + this.hitBox[0]) / cellWidth;
        int right = (this.posX + this.hitBox[2]) / cellWidth;
        if (top < 0) {
            return true;
        } else if (bottom >= collisionMap.length) {
            return true;
        } else if (right >= collisionMap[0].length) {
            return true;
        } else {
            // Every cell under the box must hold freeTile; the first other value blocks.
            for (row = top; row <= bottom; ++row) {
                for (int column = left; column <= right; ++column) {
                    if (collisionMap[row][column] != freeTile) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Frees the animation player and drops spawnPoint; respawn must run again before reset or
     * update can use the creature.
     */
    public final void release() {
        this.sprite.release();
        this.spawnPoint = null;
    }
}
