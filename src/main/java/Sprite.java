import javax.microedition.lcdui.Image;

public class Sprite
{
	public MapScene map;
	public int dx;
	public int dy;
	public int x;//位置
	public int y;
	public int cols;
	public int rows;
	public int width;
	public int height;
	public int tileIndex;
	public int startDx;
	public int startDy;
	public int endDx;
	public int endDy;
	public Image image;
	public int kind;
	public int score;
	public short serial;
	public static short counter;

	public Sprite(MapScene map)
	{
		this.map = map;
		// Serials come from a shared static counter, so each new sprite gets the next number in
		// sequence.
		counter++;
		serial = counter;
	}

	public void updateTiles()
	{
		startDx = map.tiles[tileIndex].dx;
		startDy = map.tiles[tileIndex].dy;
		//step through the map to the tiles at the sprite's far edges
		int i = tileIndex;
		for(int j = 0; j < cols - 1; j++)
		{
			i += map.width;
		}
		endDx = map.tiles[i].dx;
		for(int k = 0; k < rows - 1; k++)
		{
			i += map.width - 1;
		}
		endDy = map.tiles[i].dy;
	}

	public boolean isOnScreen()
	{
		// The right and bottom edges are tested with map offsets, both strictly, so a sprite whose
		// top lies exactly on the screen height is off screen.
		return x + map.drawX < GameCanvas.screenWidth && y + map.drawY < GameCanvas.screenHeight && x + map.drawX + width > 0 && y + map.drawY + height > 0;
	}

	public void render()
	{
		GameCanvas.graphics.drawImage(image, x + map.drawX, y + map.drawY, 0);
	}
}
