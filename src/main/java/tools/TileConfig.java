package tools;

/// <summary>
/// 地图平铺系统配置
/// 定义屏幕尺寸、分块参数和滚动状态
/// </summary>
public final class TileConfig {

    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * The centre of the screen, half its size: 176/2 and 208/2.
     */
    public static int centerX = 88;
    public static int centerY = 104;
    public static int tileShift = 0;        // 瓦片尺寸幂次 5 = 2^5 = 32
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int bufferColumns = 0;
    public static int bufferRows = 0;

    /// <summary>地图瓦片类型索引数组</summary>
    public static final int[] tileFlags = {1, 1, 2, 2, 3, 3, 3, 6, 1, 6, 4, 5, 5, 5, 5, 5, 3, 3};

    static {
        // 瓦片尺寸对应的位移次数 = log2(32) = 5
        int sz = 32;
        tileShift = 0;
        // Halving 32 five times reaches 1, so tileShift ends as 5. The loop only ends for a power
        // of two.
        while (sz != 1) {
            sz >>= 1;
            tileShift++;
        }
    }
}
