/*
 * Wraps an AnimationPlayer for one of two hero skill kinds and, per kind, reports its damage,
 * which frames deal it, its hit area and its draw offset. The constructor sets the repeat count
 * and, for kind 1, aims the animation using the owner's action. Callers then draw it, poll advance
 * until it returns true, and call dispose last. After dispose the object can no longer be drawn or
 * advanced.
 */
package tools;

import elements.HeroSprite;

import javax.microedition.lcdui.Graphics;

/// <summary>
/// 英雄技能特效
/// 包含碰撞盒、偏移、伤害值和帧动画驱动
/// </summary>
public final class SkillEffect {

    public AnimationPlayer animation;
    public int kind;
    public int repeatCount;
    public int endsSeen;

    /// <summary>构造</summary>
    public SkillEffect(String binPath, String imgPath, int type, HeroSprite owner) {
        kind = type;
        animation = new AnimationPlayer(binPath, imgPath, 0);
        switch (kind) {
            case 0:
                repeatCount = 1;
                break;
            case 1:
                // The owner's action mod 4 selects the direction; for example, action 6 gives
                // direction 2.
                setDirection(owner.action % 4);
                repeatCount = 1;
                break;
        }
        endsSeen = 0;
    }

    public final void draw(Graphics g, int screenX, int screenY) {
        animation.draw(g, screenX, screenY);
    }

    public final boolean advance() {
        // Counts each call on which the animation reports it has ended, and returns true when that
        // count reaches repeatCount. With repeatCount 1, that is the first such call.
        if (animation.isEnded()) {
            endsSeen++;
            if (endsSeen == repeatCount) return true;
        }
        return false;
    }

    private void setDirection(int dir) {
        animation.setDirection(dir);
    }

    private int getSequence() {
        return animation.sequence;
    }

    private int getFrame() {
        return animation.frame;
    }

    /// <summary>getPower</summary>
    public final int getPower() {
        switch (kind) {
            case 0: return 300;
            case 1: return 1000;
            default: return 0;
        }
    }

    /// <summary>isHitFrame</summary>
    public final boolean isHitFrame() {
        switch (kind) {
            case 0: return animation.frame % 3 == 0;        // 每3帧伤害一次
            case 1: return animation.frame == 5;            // 仅第5帧伤害
            default: return false;
        }
    }

    /// <summary>getHitBox</summary>
    public final int[] getHitBox() {
        // Returns a new array on each call, laid out as {minX, maxX, minY, maxY}, unlike
        // HeroSprite's {left, top, right, bottom}. Kind 0 covers x -64..64 and y -96..64. Kind 1
        // reaches 320 pixels out in the sequence's direction as a narrow band. An unknown sequence
        // gives all zeros, and other kinds give null.
        int[] b = new int[4];
        switch (kind) {
            case 0:
                b[0] = -64;
                b[1] = 64;
                b[2] = -96;
                b[3] = 64;
                return b;
            case 1:  // 根据方向设置碰撞盒
                switch (getSequence()) {
                    case 0:  // 上
                        b[0] = -15; b[1] = 15; b[2] = -320; b[3] = 0;
                        return b;
                    case 1:  // 下
                        b[0] = -15; b[1] = 15; b[2] = -10; b[3] = 320;
                        return b;
                    case 2:  // 左
                        b[0] = -320; b[1] = 0; b[2] = -30; b[3] = 15;
                        return b;
                    case 3:  // 右
                        b[0] = 0; b[1] = 320; b[2] = -30; b[3] = 15;
                        return b;
                }
                return b;
            default:
                return null;
        }
    }

    /// <summary>getOffset</summary>
    public final int[] getOffset() {
        // Every branch yields {0, 0}, so callers always get a two-element zero offset.
        int[] o = new int[2];
        switch (kind) {
            case 0:
                if (getFrame() > 8 && getFrame() % 2 != 0) {
                    o[0] = 0; o[1] = 0;
                } else {
                    o[0] = 0; o[1] = 0;
                }
                return o;
            case 1:
                switch (getSequence()) {
                    case 0:
                        if (getFrame() == 5 || getFrame() == 6 || getFrame() == 7) {
                            o[0] = 0; o[1] = 0;
                        } else {
                            o[0] = 0; o[1] = 0;
                        }
                        return o;
                    case 1:
                        if (getFrame() == 5 || getFrame() == 6 || getFrame() == 7) {
                            o[0] = 0; o[1] = 0;
                        } else {
                            o[0] = 0; o[1] = 0;
                        }
                        return o;
                    case 2:
                        if (getFrame() == 5 || getFrame() == 6 || getFrame() == 7) {
                            o[0] = 0; o[1] = 0;
                        } else {
                            o[0] = 0; o[1] = 0;
                        }
                        return o;
                    case 3:
                        if (getFrame() == 5 || getFrame() == 6 || getFrame() == 7) {
                            o[0] = 0; o[1] = 0;
                        } else {
                            o[0] = 0; o[1] = 0;
                        }
                        return o;
                }
                return o;
            default:
                return o;
        }
    }

    /// <summary>
    /// dispose()
    /// 释放当前技能动画资源并清空引用
    /// </summary>
    public final void dispose() {
        // Drops the animation and asks the VM to collect garbage. Afterwards draw, advance and the
        // animation-reading queries would fail on the null reference.
        animation.release();
        animation = null;
        System.gc();
    }
}
