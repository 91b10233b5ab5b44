/*
 * Holds a hero's collision box, current action and frame, its images and its AnimationPlayer, and
 * tests the box against a byte tile map. hitBox stores four offsets {left, top, right, bottom}
 * from posX/posY. The constructor fills it with {0, 0, width, height}, and setHitBox rewrites it
 * so that the box ends one pixel above posY. checkTileCollision reads whatever offsets hitBox
 * holds at the time and maps them onto 32-pixel tiles. release drops every reference.
 */
package elements;

import javax.microedition.lcdui.Image;

import tools.AnimationPlayer;
import tools.Draw;
import tools.TileConfig;

public class HeroSprite extends Actor {
   public Image copitImage = null;
   public Image attackNumImage = null;
   public Image attackNumImage2 = null;
   public int[] hitBox = null;
   public AnimationPlayer animation;
   public int action = 0;
   public int frame = 0;

   public HeroSprite(int width, int height, int spriteType) {
      super(width, height);
      // The three extra images load only for sprite type 0, and only when the unlocked entry for
      // the current level is non-zero; otherwise they stay null.
      if (GameSettings.unlocked[control.GameSettings.level] != 0 && spriteType == 0) {
         this.copitImage = Draw.loadImage("/game/copit0.png");
         this.attackNumImage = Draw.loadImage("/game/atknum.png");
         this.attackNumImage2 = Draw.loadImage("/game/atknum2.png");
      }

      if (spriteType == 0) {
         this.animation = new AnimationPlayer("/AnmiationBin/hero01", "/AnmiationImg/hero01.png", 0);
      }

      this.hitBox = new int[]{0, 0, width, height};
   }

   public final void setAction(int action) {
      this.action = action;
      // Restarts the frame count so that a new action plays from its first frame.
      this.frame = 0;
   }

   /**
    * Offsets are relative to posX/posY, with posY as the bottom edge, so the box spans -height to
    * -1 vertically. Centred example: width 20 and height 40 give {-10, -40, 9, -1}. With fromLeft,
    * the left offset is the given value and the right offset is width - 1, independent of left.
    */
   public final void setHitBox(int left, int width, int height, boolean fromLeft) {
      if (fromLeft) {
         this.hitBox[0] = left;
         this.hitBox[1] = -height;
         this.hitBox[2] = width - 1;
         this.hitBox[3] = -1;
      } else {
         this.hitBox[0] = -(width >> 1);
         this.hitBox[1] = -height;
         this.hitBox[2] = (width >> 1) - 1;
         this.hitBox[3] = -1;
      }
   }

   /**
    * Scans the tiles under the box from top to bottom, and left to right within a row. It returns
    * {tile, tileAbove} for the first tile that really collides; result[0] is 0 when none does.
    * Example: posX 100, posY 64 and box {-10, -40, 9, -1} scan rows 24/32 = 0 to 63/32 = 1 and
    * columns 90/32 = 2 to 109/32 = 3.
    */
   public final int[] checkTileCollision(byte[][] map, int emptyTile) {
      int row = (this.posY + this.hitBox[1]) / 32;
      int rightCol = (this.posX + this.hitBox[2]) / 32;
      int bottomRow = (this.posY + this.hitBox[3]) / 32;
      int[] result = new int[]{0, 0};

      for (; row <= bottomRow; ++row) {
         for (int col = (this.posX + this.hitBox[0]) / 32; col <= rightCol; ++col) {
            if (map[row][col] != emptyTile) {
               result[0] = map[row][col];
               // The tile above is recorded only when row is 3 or more.
               if (row - 1 > 1) {
                  result[1] = map[row - 1][col];
               }

               // Tile 15 is reported at once, without the partial-area test below.
               if (result[0] == 15) {
                  return result;
               }

               int left = this.posX + this.hitBox[0];
               int top = this.posY + this.hitBox[1];
               int right = this.posX + this.hitBox[2];
               int bottom = this.posY + this.hitBox[3];
               // tileShift is 5 after TileConfig's static setup, so this equals col * 32, the
               // tile's pixel origin.
               int tileX = col << TileConfig.tileShift;
               int tileY = row << TileConfig.tileShift;
               // 部分填充的瓦片只有碰撞盒与其实心区域重叠时才算碰撞
               switch (result[0]) {
               // Each case passes the box's four corners, then the corners of the tile's solid
               // area. Ids 1, 2, 4 and 8 are the top-left, top-right, bottom-left and bottom-right
               // quarters; 3, 5, 10 and 12 are the top, left, right and bottom halves. Any other
               // non-empty id counts as a full-tile hit.
               case 1:
                  if (!Draw.overlaps(left, top, right, top, left, bottom, right, bottom, tileX, tileY, tileX + 16, tileY, tileX, tileY + 16, tileX + 16, tileY + 16)) {
                     result[0] = 0;
                  }
                  break;
               case 2:
                  if (!Draw.overlaps(left, top, right, top, left, bottom, right, bottom, tileX + 16, tileY, tileX + 32, tileY, tileX + 16, tileY + 16, tileX + 32, tileY + 16)) {
                     result[0] = 0;
                  }
                  break;
               case 3:
                  if (!Draw.overlaps(left, top, right, top, left, bottom, right, bottom, tileX, tileY, tileX + 32, tileY, tileX, tileY + 16, tileX + 32, tileY + 16)) {
                     result[0] = 0;
                  }
                  break;
               case 4:
                  if (!Draw.overlaps(left, top, right, top, left, bottom, right, bottom, tileX, tileY + 16, tileX + 16, tileY + 16, tileX, tileY + 32, tileX + 16, tileY + 32)) {
                     result[0] = 0;
                  }
                  break;
               case 5:
                  if (!Draw.overlaps(left, top, right, top, left, bottom, right, bottom, tileX, tileY, tileX + 16, tileY, tileX, tileY + 32, tileX + 16, tileY + 32)) {
                     result[0] = 0;
                  }
                  break;
               case 8:
                  if (!Draw.overlaps(left, top, right, top, left, bottom, right, bottom, tileX + 16, tileY + 16, tileX + 32, tileY + 16, tileX + 16, tileY + 32, tileX + 32, tileY + 32)) {
                     result[0] = 0;
                  }
                  break;
               case 10:
                  if (!Draw.overlaps(left, top, right, top, left, bottom, right, bottom, tileX + 16, tileY, tileX + 32, tileY, tileX + 16, tileY + 32, tileX + 32, tileY + 32)) {
                     result[0] = 0;
                  }
                  break;
               case 12:
                  if (!Draw.overlaps(left, top, right, top, left, bottom, right, bottom, tileX, tileY + 16, tileX + 32, tileY + 16, tileX, tileY + 32, tileX + 32, tileY + 32)) {
                     result[0] = 0;
                  }
                  break;
               default:
                  break;
               }

               // When the box misses a partial tile's solid area, result[0] stays 0 and the scan
               // moves on to the next tile.
               if (result[0] != 0) {
                  return result;
               }
            }
         }
      }

      return result;
   }

   /// <summary>
   /// 释放所有资源
   /// 清理碰撞数据、图片引用和动画播放器
   /// </summary>
   public void release() {
      hitBox = null;
      copitImage = null;
      attackNumImage = null;
      attackNumImage2 = null;
      // Sprite types other than 0 have no animation.
      if (animation != null) {
         animation.release();
      }
   }
}
