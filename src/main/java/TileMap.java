import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A map of 14-pixel tiles drawn into a wrap-around buffer image. GameScreen sets the fields
 * directly and scrolls the buffer in drawWorld.
 */
final class TileMap {
    /**
     * One array of tile indices per layer, a tile at column + row * columns. 0 is an empty cell,
     * and n > 0 draws cell n - 1 of the layer's sheet.
     */
    char[][] layerData = new char[1][];
    Image[] tileImages = new Image[1];
    /**
     * The number of tiles in a row of each layer's sheet.
     */
    int[] sheetColumns = new int[1];
    int columns;
    int rows;
    int tileWidth;
    int tileHeight;
    int pixelWidth;
    int pixelHeight;
    int viewWidth;
    int viewHeight;
    int bufferWidth;
    int bufferHeight;
    Image bufferImage;
    Graphics bufferGraphics;
    int backgroundColor;
    boolean bufferValid;
    int x;
    int y;
    int lastX;
    int lastY;
    int bufferedX;
    int bufferedY;
    int bufferOffsetX;
    int bufferOffsetY;

    void setSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        pixelWidth = columns * tileWidth;
        pixelHeight = rows * tileHeight;
        for (int layer = 0; layer < layerData.length; layer++) {
            layerData[layer] = new char[columns * rows];
        }
    }

    void setTile(int layer, int x, int y, int index) {
        layerData[layer][x + y * columns] = (char) index;
    }

    /**
     * Draws cols x rows tiles from map index startIndex at buffer pixel (bufferX, bufferY). Tile
     * positions wrap around the buffer's right and bottom edges.
     */
    void drawTiles(int bufferX, int bufferY, int cols, int rows, int startIndex) {
        bufferGraphics.setColor(backgroundColor);
        for (int row = 0; row < rows; row++) {
            int dy = (bufferY + row * tileHeight) % bufferHeight;
            for (int col = 0; col < cols; col++) {
                int dx = (bufferX + col * tileWidth) % bufferWidth;
                bufferGraphics.fillRect(dx, dy, tileWidth, tileHeight);
                for (int layer = 0; layer < layerData.length; layer++) {
                    int tile = layerData[layer][startIndex + col + row * columns] - 1;
                    if (tile >= 0) {
                        drawRegion(tileImages[layer], bufferGraphics,
                                tile % sheetColumns[layer] * tileWidth, tile / sheetColumns[layer] * tileHeight,
                                tileWidth, tileHeight, dx, dy);
                    }
                }
            }
        }
    }

    static void drawRegion(Image image, Graphics g, int sx, int sy, int width, int height, int dx, int dy) {
        g.drawRegion(image, sx, sy, width, height, Sprite.TRANS_NONE, dx, dy, Graphics.TOP | Graphics.LEFT);
    }
}
