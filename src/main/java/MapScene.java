/*
 * Builds and runs one map scene: the constructor names the map, reads its tile grid, tile images
 * and sprites from a resource stream, sizes the visible window from the screen and places the view
 * at grid (-1, 0). createObjects then adds NPC and foe units, and it indexes tiles, so loadMap
 * must have filled them first. Each frame, updateMovement advances the pendingAction set by
 * setAction in stepsPerMove small steps, moving offsetX/offsetY or jumpX/jumpY and committing grid
 * changes through updateBase. draw then paints the tiles in view from gridX, gridY, baseX, baseY
 * and those offsets. viewCols, viewRows, the cursor images and encounterImageIndex are static, so
 * every instance shares them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class MapScene {
	public GameCanvas game;
	/**
	 * Staggered grid stored row by row: 2*height-1 rows that alternate between width and width-1
	 * tiles. loadMap fills it, and it stays null if the header check fails.
	 */
	public GameConfig[] tiles = null;
	public Sprite[] sprites = null;
	public int width, height;
	public int pixelWidth = 0, pixelHeight = 0;
	public int gridX, gridY;
	/**
	 * Set by each constructor, so the newest scene decides the window size for all scenes.
	 */
	public static int viewCols, viewRows;
	/**
	 * Loaded once when the class initializes; draw alternates this and cursorImageAlt above tiles
	 * that have a nonzero eventId.
	 */
	public static Image cursorImage = GameCanvas.loadImage("/s1.png");
	public static Image cursorImageAlt = GameCanvas.loadImage("/s2.png");
	public Image[] tileImages;
	public short[] tileData;
	/**
	 * stepCounter counts the frames of the current action from 0 up to stepsPerMove, then goes
	 * back to 0; stepX and stepY are the per-frame pixel increments.
	 */
	public int pendingAction, stepCounter, stepsPerMove, stepY, stepX;
	/**
	 * jumpX/jumpY carry actions 200 to 203 and offsetX/offsetY carry actions ±100 and ±300.
	 * baseX/baseY come from updateBase, and drawX/drawY are recomputed by each draw.
	 */
	public int jumpX, jumpY, offsetY, offsetX, baseX, baseY, drawX, drawY;
	/**
	 * Flipped at the start of each ±100/±300 action, so two such actions make one full grid move.
	 */
	public boolean moving;
	/**
	 * Read when moving flips back to false, to choose which grid change commits the previous half
	 * step.
	 */
	public int lastMove;
	public BattleUnit[] npcs, foes;
	public String mapName;
	public int animFrame;
	public static int encounterImageIndex;
	/**
	 * Grows alongside the local name list in loadMap; the constructor creates it empty before
	 * loadMap runs.
	 */
	public Vector imageCache;

	// Default frame table, four shorts per entry: x, y, width, height
	public static final short[] defaultTileData = { 0, 0, 38, 20, 0, 20, 38, 20, 0, 40, 38, 20, 0, 60, 38, 20, 0, 80,
			38, 20, 0, 100, 38, 20, 0, 120, 38, 20, 0, 140, 38, 20, 0, 160, 38, 20, 0, 180, 38, 20, 38, 0, 38, 20, 38,
			20, 38, 20, 38, 40, 38, 20, 38, 60, 38, 20, 38, 80, 38, 20, 38, 100, 38, 20, 38, 120, 38, 20, 38, 140, 38,
			20, 38, 160, 38, 20, 38, 180, 38, 20 };

	public MapScene(GameCanvas game, int index, short[] data) {
		this.game = game;
		imageCache = new Vector();
		setMapName(index);
		loadMap(index, data);
		int distX = 5;
		int distY = 11;
		// Both dimensions start at 5 and 11 and get 2 or 3 added, e.g. a 240-pixel width
		// (divisible by 40) gives viewCols 7 and a 250-pixel width gives 8.
		if (GameCanvas.screenWidth % 40 == 0)
			distX += 2;
		else
			distX += 3;
		if (GameCanvas.screenHeight % 20 == 0)
			distY += 2;
		else
			distY += 3;
		viewCols = distX;
		viewRows = distY;
		stepsPerMove = 5;
		// With 5 steps this gives 4 and 2 pixels per frame, so an action covers exactly 20 by 10
		// pixels. The commit code in updateMovement resets offsets to ±20/±10 and relies on that
		// total.
		stepX = 20 / stepsPerMove;
		stepY = 10 / stepsPerMove;
		// Grid (-1, 0) makes updateBase produce baseX = 0 and baseY = 0.
		gridX = -1;
		gridY = 0;
		updateBase();
	}

	/**
	 * Either array may be null to skip that group. Each NPC is built from four shorts, and each
	 * foe from six shorts plus its defeat record for the current story stage.
	 */
	public void createObjects(short[] npcRecords, String[] npcImages, short[] foeRecords) {
		if (npcRecords != null) {
			// npcRecords holds four shorts per NPC, and npcImages needs one entry per NPC.
			npcs = new BattleUnit[npcRecords.length >> 2];
			int idx = 0;
			for (int i = 0; i < npcRecords.length; i += 4) {
				npcs[idx] = new BattleUnit(game, this);
				// Every NPC gets 50 as the first initUnit argument and 0 as the last.
				npcs[idx].initUnit(50, npcRecords[i], npcRecords[i + 1], npcRecords[i + 2], npcRecords[i + 3], npcImages[idx], 0);
				idx++;
			}
		}
		if (foeRecords != null) {
			int idx = 0;
			boolean flag = true;
			foes = new BattleUnit[foeRecords.length / 6];
			for (int i = 0; i < foeRecords.length; i += 6) {
				foes[idx] = new BattleUnit(game, this);
				foes[idx].initUnit(foeRecords[i], foeRecords[i + 1], foeRecords[i + 2], foeRecords[i + 3], foeRecords[i + 4], null,
						foeRecords[i + 5]);
				foes[idx].alive = true;
				// A foe whose defeated flag is 1 gets state 7 and its tile's blockFlag is cleared.
				// If every foe found a link and none had a flag other than 1, the loop after
				// this also clears all event tiles for the level.
				for (int k = 0; k < GameConfig.tileLinks[game.storyStage].length; k++)
					if (GameConfig.tileLinks[game.storyStage][k] == game.mapId) {
						// k is the link slot whose tileLinks entry equals the current mapId; the
						// defeat record is then looked up by that slot and the foe's order in
						// foeRecords.
						if (game.defeatedFoes[game.storyStage][k][idx] == 1) {
							foes[idx].state = 7;
							tiles[foes[idx].tileIndex].blockFlag = 0;
						} else
							flag = false;
						break;
					}
				idx++;
			}
			// eventRecords rows use eight shorts per event, the first being a tile index, which is
			// why the loop steps by 8.
			if (flag)
				for (int i = 0; i < GameConfig.eventRecords[game.mapId].length; i += 8)
					tiles[GameConfig.eventRecords[game.mapId][i]].blockFlag = 0;
		}
	}

	public void setPosition(int x, int y) {
		gridX = x;
		gridY = y;
		updateBase();
	}

	public void setMapName(int id) {
		switch (id) {
		case -1:
			mapName = "\u4E03\u5341\u4E8C\u4FBF\u5229\u5E97";
			break;
		case 0:
			mapName = "\u70C2\u5C3E\u697C";
			break;
		case 1:
			mapName = "\u65B0\u754C\u5143\u6717\u8857\u9053";
			break;
		case 2:
			mapName = "\u9999\u6E2F\u4E49\u5DE5\u4E8B\u52A1\u6240";
			break;
		case 3:
			mapName = "\u88D8\u5E9C\u9662\u5B50";
			break;
		case 4:
			mapName = "\u88D8\u5E9C\u5927\u5385";
			break;
		case 5:
			mapName = "\u65B0\u754C\u5143\u6717\u81F3\u5C6F\u95E8\u5546\u9053";
			break;
		case 6:
			mapName = "\u65B0\u754C\u5C6F\u95E8\u8857\u9053";
			break;
		case 7:
			mapName = "\u5C6F\u95E8\u53E4\u5239";
			break;
		case 8:
		case 16:
			mapName = "\u56ED\u6797\u533A-\u6CBC\u6CFD\u533A";
			break;
		case 9:
			mapName = "\u65B0\u754C\u5C6F\u95E8\u81F3\u4E5D\u9F99\u5E99\u8857\u5546\u9053";
			break;
		case 10:
			mapName = "\u4E5D\u9F99\u5E99\u8857\u8857\u9053";
			break;
		case 11:
			mapName = "\u9EA6\u8BB0";
			break;
		case 12:
			mapName = "\u6B66\u677E\u5E9C\u9662\u5B50";
			break;
		case 13:
			mapName = "\u6B66\u677E\u5E9C\u5730\u7A96\u4E00\u5C42";
			break;
		case 14:
			mapName = "\u6B66\u677E\u5E9C\u5730\u7A962\u5C42";
			break;
		case 15:
			mapName = "\u6B66\u677E\u5E9C\u5730\u7A963\u5C42";
			break;
		case 17:
			mapName = "\u56ED\u6797\u5C45\u4F4F\u533A";
			break;
		case 18:
			mapName = "\u56ED\u6797\u533A-\u79D8\u9053\u533A";
			break;
		case 19:
			mapName = "\u6E2F\u5C9B\u94DC\u9523\u6E7E\u8857\u9053";
			break;
		case 20:
			mapName = "\u9886\u4E8B\u9986";
			break;
		case 21:
			mapName = "\u4E16\u8D38\u5927\u53A6\u4E00\u5C42";
			break;
		case 22:
			mapName = "\u4E16\u8D38\u5927\u53A62\u5C42";
			break;
		case 23:
			mapName = "\u732A\u516B\u6212\u5E9C\u9662\u5B50";
			break;
		case 24:
			mapName = "\u732A\u516B\u6212\u5E9C\u5927\u5385";
			break;
		case 25:
			mapName = "\u4E5D\u9F99\u5E99\u8857\u81F3\u6E2F\u5C9B\u4E2D\u73AF";
			break;
		case 26:
			mapName = "\u6E2F\u5C9B\u4E2D\u73AF\u8857\u9053";
			break;
		case 27:
			mapName = "\u8D64\u67F1\u76D1\u72F1\u79D8\u9053";
			break;
		case 28:
			mapName = "\u8D64\u67F1\u76D1\u72F1";
			break;
		case 29:
			mapName = "\u6881\u5C71\u6CCA\u4E00\u5C42";
			break;
		case 30:
			mapName = "\u6881\u5C71\u6CCA\u4E8C\u5C42";
			break;
		case 31:
			mapName = "\u4E0D\u591C\u57CE";
			break;
		case 32:
			mapName = "\u4E0D\u591C\u57CE\u5730\u4E0B\u4E00\u5C42";
			break;
		case 33:
			mapName = "\u4E0D\u591C\u57CE\u5730\u4E0B2\u5C42";
			break;
		case 34:
			mapName = "\u4E0D\u591C\u57CE\u5730\u4E0B3\u5C42";
			break;
		case 35:
			mapName = "\u4E0D\u591C\u57CE\u5730\u7262\u4E00\u5C42";
			break;
		case 36:
			mapName = "\u4E0D\u591C\u57CE\u5730\u72622\u5C42";
			break;
		case 37:
			mapName = "\u4E0D\u591C\u57CE\u5730\u7262\u4E09\u5C42";
			break;
		}
	}

	/**
	 * Reads the map file in a fixed order: header, width and height, blocked-tile list, image id
	 * list, one image byte per tile, then sprites. Each read must keep this order, since the
	 * stream has no markers between sections.
	 */
	public void loadMap(int index, short[] data) {
		// Only indices 0..79 reset encounterImageIndex; other indices keep the value left from an
		// earlier map.
		if (index >= 0 && index < 80)
			encounterImageIndex = -1;
		// For example, index 5 opens "/5.mmp" from the classpath.
		DataInputStream is = new DataInputStream(
				getClass().getResourceAsStream(new StringBuffer().append("/").append(String.valueOf(index)).append(".mmp").toString()));
		// The early returns still pass through finally, so the stream is closed on every path.
		try {
			// A wrong header or version returns with tiles and sprites still null.
			if (!is.readUTF().equals("mmp"))
				return;
			if (is.readShort() != 100)
				return;
			tileData = defaultTileData;
			width = is.readShort();
			height = is.readShort();
			// Full rows plus short rows: width 3 and height 2 give 3*2 + 2*1 = 8 tiles in rows of
			// 3, 2, 3.
			tiles = new GameConfig[width * height + (width - 1) * (height - 1)];
			int idx = 0;
			for (int i = 0; i < tiles.length; i++)
				tiles[i] = new GameConfig();
			// The whole first full row and the first short row (2*width-1 tiles) get blockFlag =
			// 1, as does the last such span below.
			for (int i = 0; i < 2 * width - 1; i++)
				tiles[i].blockFlag = 1;
			// Each step of 2*width-1 moves to the start of the next full row; this marks the first
			// and last tile of the full and short rows on both sides as blockFlag = 1, framing
			// the map.
			for (int i = 2 * width - 1; i < tiles.length - width; i += 2 * width - 1) {
				tiles[i].blockFlag = 1;
				tiles[i + width - 1].blockFlag = 1;
				tiles[i - 1].blockFlag = 1;
				tiles[i - width + 1].blockFlag = 1;
			}
			for (int i = tiles.length - (2 * width - 1); i < tiles.length; i++)
				tiles[i].blockFlag = 1;
			idx = 0;
			// 2*height-1 rows: even rows are full (width tiles), odd rows are short (width-1
			// tiles).
			for (int r = 0; r < 2 * height - 1; r++) {
				int count;
				if (r % 2 == 0)
					count = width;
				else
					count = width - 1;
				for (int c = 0; c < count; c++) {
					// The first tile gets the seed coordinates (-1, 0); every later tile derives
					// its dx/dy from a neighbour already set, so this loop must run
					// in index order.
					if (r == 0 && c == 0) {
						tiles[idx].dx = -1;
						tiles[idx].dy = 0;
						tiles[idx].computePixelPosition();
					} else if (c == 0) {
						if (r % 2 == 0) {
							// A full row starts width-1 tiles after the start of the short row
							// above it: dy + 1 relative to that tile.
							tiles[idx].dx = tiles[idx - (width - 1)].dx;
							tiles[idx].dy = (short) (tiles[idx - (width - 1)].dy + 1);
							tiles[idx].computePixelPosition();
						} else {
							// A short row starts width tiles after the start of the full row above
							// it: dx + 1 relative to that tile.
							tiles[idx].dx = (short) (tiles[idx - width].dx + 1);
							tiles[idx].dy = tiles[idx - width].dy;
							tiles[idx].computePixelPosition();
						}
					} else {
						// Along a row dx rises and dy falls by one per tile.
						tiles[idx].dx = (short) (tiles[idx - 1].dx + 1);
						tiles[idx].dy = (short) (tiles[idx - 1].dy - 1);
						tiles[idx].computePixelPosition();
					}
					idx++;
				}
			}
			// Every grid cell counts as 40 by 20 pixels here.
			pixelWidth = 40 * width;
			pixelHeight = 20 * height;
			// The blocked list is a short count followed by one int tile index per entry. These
			// flags are set before the data overrides below, so a data entry can change them.
			short count = is.readShort();
			for (int i = 0; i < count; i++) {
				int mapIdx = is.readInt();
				tiles[mapIdx].blockFlag = 1;
			}
			// The length byte is signed, so the file must keep it at or below 127.
			byte[] imageIds = new byte[is.readByte()];
			for (int i = 0; i < imageIds.length; i++) {
				imageIds[i] = is.readByte();
				// The last matching entry wins; scene 26 never sets encounterImageIndex.
				if (imageIds[i] == 18 && game.currentScene != 26)
					encounterImageIndex = i;
			}
			tileImages = new Image[imageIds.length];
			for (int i = 0; i < tileImages.length; i++)
				tileImages[i] = GameCanvas
						.loadImage(new StringBuffer().append("/1").append(imageIds[i]).append(".png").toString());
			String image;
			for (int i = 0; i < tiles.length; i++) {
				// One byte per tile: -1 leaves the tile empty; any other value is replaced by its
				// position in imageIds, which is the index into tileImages.
				int dataIndex = is.readByte();
				if (dataIndex != -1)
					for (int j = 0; j < imageIds.length; j++)
						if (dataIndex == imageIds[j]) {
							dataIndex = j;
							break;
						}
				tiles[i].imageIndex = (byte) dataIndex;
				// data holds eight shorts per entry, keyed by tile index in the first short.
				// Entries are applied after the tile's image, and a later entry for the same tile
				// overwrites an earlier one.
				if (data != null)
					for (int j = 0; j < data.length; j += 8)
						if (i == data[j]) {
							tiles[i].eventId = (byte) data[j + 1];
							tiles[i].targetMap = (byte) data[j + 2];
							tiles[i].blockFlag = (byte) data[j + 3];
							tiles[i].arrivalTile = data[j + 4];
							tiles[i].arrivalDirection = (byte) data[j + 5];
							tiles[i].arrivalGridX = (byte) data[j + 6];
							tiles[i].arrivalGridY = (byte) data[j + 7];
						}
			}
			count = is.readShort();
			sprites = new Sprite[count];
			Vector currentImages = new Vector();
			// Each sprite record is: kind byte, cols byte, rows byte, tile index int, x short, y
			// short, image name UTF.
			for (int i = 0; i < count; i++) {
				sprites[i] = new Sprite(this);
				sprites[i].kind = is.readByte();
				// The kind byte is read only to keep the stream aligned; the kind is always
				// forced to 100.
				sprites[i].kind = 100;
				sprites[i].cols = is.readByte();
				sprites[i].rows = is.readByte();
				sprites[i].tileIndex = is.readInt();
				// Stored x and y are shifted by half a cell (20 and 10 pixels).
				sprites[i].x = (short) (is.readShort() - 20);
				sprites[i].y = (short) (is.readShort() - 10);
				image = is.readUTF();
				// Marks the tile width-1 places after the sprite's tile, which in this layout is
				// the first tile of the next row down from a full-row tile.
				if (image.equals("a35"))
					tiles[sprites[i].tileIndex + width - 1].besideSign = true;
				// The first sprite always loads its image. Later sprites reuse the image whose
				// name sits at the same position j in currentImages and imageCache.
				if (currentImages.size() > 0) {
					boolean flag = true;
					for (int j = 0; j < currentImages.size(); j++)
						if (image.equals((String) currentImages.elementAt(j))) {
							sprites[i].image = (Image) imageCache.elementAt(j);
							flag = false;
							break;
						}
					if (flag) {
						sprites[i].image = GameCanvas
								.loadImage(new StringBuffer().append("/").append(image).append(".png").toString());
						currentImages.addElement(image);
						imageCache.addElement(sprites[i].image);
					}
				} else {
					sprites[i].image = GameCanvas
							.loadImage(new StringBuffer().append("/").append(image).append(".png").toString());
					currentImages.addElement(image);
					imageCache.addElement(sprites[i].image);
				}
				// Size comes from the loaded image and must be set before updateTiles.
				sprites[i].width = sprites[i].image.getWidth();
				sprites[i].height = sprites[i].image.getHeight();
				sprites[i].updateTiles();
			}
		} catch (IOException e) {
			// The error is only printed; fields read so far keep their values and the rest stay as
			// they were.
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Example: the start position gridX = -1, gridY = 0 gives baseX = 20*0 = 0 and baseY = 10*0 =
	 * 0. Moving gridX and gridY in opposite directions shifts only baseX, by 40 per cell.
	 */
	public void updateBase() {
		baseX = 20 * (gridX + 1 - gridY);
		baseY = 10 * (gridX + 1 + gridY);
	}

	public void draw() {
		int idx = 0;
		int x = gridX;
		int y = gridY;
		int off = jumpX + offsetX;
		// Works out to jumpX + offsetX - baseX - 5; drawY below works out to jumpY + offsetY -
		// baseY + 55.
		drawX = off - 20 - baseX + 15;
		off = jumpY + offsetY;
		drawY = off - 10 - baseY + 65;
		// The first pass draws tiles of full rows. Each j steps 2*width-1 indices (one full row
		// down), and each i steps one index along the row, because x+1 and y-1 change the index by
		// width - (width-1).
		for (int i = 0; i < viewCols; i++) {
			for (int j = 0; j < viewRows; j++) {
				// At gridX = -1, gridY = 0, i = j = 0 this gives index 0, and j = 1 gives
				// 2*width-1, the start of the second full row.
				idx = (x + j) * width + (y + j) * (width - 1) + width;
				if (tiles[idx].imageIndex != -1) {
					GameCanvas.graphics.drawImage(tileImages[tiles[idx].imageIndex], tiles[idx].pixelX + drawX,
							tiles[idx].pixelY + drawY, 0);
					// The marker sits 15 pixels above the tile: cursorImage for animFrame 0 and 1,
					// cursorImageAlt for 2 and 3.
					if (tiles[idx].eventId != 0)
						if (animFrame < 2)
							GameCanvas.graphics.drawImage(cursorImage, tiles[idx].pixelX + drawX,
							tiles[idx].pixelY + drawY - 15, 0);
					else
						GameCanvas.graphics.drawImage(cursorImageAlt, tiles[idx].pixelX + drawX,
							tiles[idx].pixelY + drawY - 15, 0);
				}
			}
			x++;
			y--;
		}
		// The second pass starts at x = gridX+1, which at the start position gives index width,
		// the first short-row tile. Short rows hold one fewer tile, hence the counts minus one.
		x = 1 + gridX;
		y = gridY;
		for (int i = 0; i < viewCols - 1; i++) {
			for (int j = 0; j < viewRows - 1; j++) {
				idx = (x + j) * width + (y + j) * (width - 1) + width;
				if (tiles[idx].imageIndex != -1) {
					GameCanvas.graphics.drawImage(tileImages[tiles[idx].imageIndex], tiles[idx].pixelX + drawX,
							tiles[idx].pixelY + drawY, 0);
					if (tiles[idx].eventId != 0)
						if (animFrame < 2)
							GameCanvas.graphics.drawImage(cursorImage, tiles[idx].pixelX + drawX,
							tiles[idx].pixelY + drawY - 15, 0);
					else
						GameCanvas.graphics.drawImage(cursorImageAlt, tiles[idx].pixelX + drawX,
							tiles[idx].pixelY + drawY - 15, 0);
				}
			}
			x++;
			y--;
		}
		// Cycles 0, 1, 2, 3, so each marker image shows for two consecutive draws.
		animFrame = ++animFrame % 4;
		GameCanvas.resetClip();
	}

	/**
	 * The code is consumed by updateMovement on later frames; values other than ±100, ±300 and 200
	 * to 203 do nothing there.
	 */
	public void setAction(int action) {
		pendingAction = action;
	}

	/**
	 * At the start position (-1, 0), gridY-gridX is 1 and gridX+gridY is -1, so this returns
	 * false. The edges at 0 block only while moving is true.
	 */
	public boolean canMoveNorth() {
		if (moving && (gridY - gridX == 0 || gridX + gridY == 0))
			return false;
		if (gridY - gridX == 1 || gridX + gridY == -1)
			return false;
		return true;
	}

	/**
	 * The far edge depends on viewRows: with height 20 and viewRows 13, the hard limit is
	 * gridX+gridY+24 == 37, that is gridX+gridY == 13.
	 */
	public boolean canMoveEast() {
		if (moving && (gridY - gridX == 0 || gridX + gridY + (viewRows << 1) - 2 == (height << 1) - 4))
			return false;
		if (gridY - gridX == 1 || gridX + gridY + (viewRows << 1) - 2 == (height << 1) - 3)
			return false;
		return true;
	}

	public boolean canMoveWest() {
		if (moving && (gridX + gridY == 0 || gridX - gridY + (viewCols << 1) - 2 == (width << 1) - 4))
			return false;
		if (gridX + gridY == -1 || gridX - gridY + (viewCols << 1) - 2 == (width << 1) - 3)
			return false;
		return true;
	}

	public boolean canMoveSouth() {
		if (moving && (gridX + gridY + (viewRows << 1) - 2 == (height << 1) - 4
				|| gridX - gridY + (viewCols << 1) - 2 == (width << 1) - 4))
			return false;
		if (gridX + gridY + (viewRows << 1) - 2 == (height << 1) - 3
				|| gridX - gridY + (viewCols << 1) - 2 == (width << 1) - 3)
			return false;
		return true;
	}

	/**
	 * Used by action 100; it looks only at gridY-gridX, and value 0 blocks only while moving is
	 * true.
	 */
	public boolean canMoveUp() {
		if (gridY - gridX == 1)
			return false;
		if (gridY - gridX == 0) {
			if (moving)
				return false;
			else
				return true;
		}
		return true;
	}

	public boolean canMoveRight() {
		if (gridX - gridY + (viewCols << 1) - 2 == (width << 1) - 3)
			return false;
		if (gridX - gridY + (viewCols << 1) - 2 == (width << 1) - 4) {
			if (moving)
				return false;
			else
				return true;
		}
		return true;
	}

	public boolean canMoveDown() {
		if (gridX + gridY == -1)
			return false;
		if (gridX + gridY == 0) {
			if (moving)
				return false;
			else
				return true;
		}
		return true;
	}

	public boolean canMoveLeft() {
		if (gridX + gridY + (viewRows << 1) - 2 == (height << 1) - 3)
			return false;
		if (gridX + gridY + (viewRows << 1) - 2 == (height << 1) - 4) {
			if (moving)
				return false;
			else
				return true;
		}
		return true;
	}

	/**
	 * ±100 and ±300 move by half steps through offsetX/offsetY, toggling moving, and commit the
	 * grid change on the second half. 200 to 203 slide jumpX/jumpY over one action and commit at
	 * its end. The canMove checks run only on the first frame.
	 */
	public void updateMovement() {
		switch (pendingAction) {
		case 100:
			if (stepCounter == 0) {
				if (!canMoveUp()) {
					pendingAction = 0;
					return;
				}
				// For action 100, the first press sets moving and offsetX climbs 4 per frame to
				// 20. The second press clears moving, commits the grid move and sets offsetX to
				// -20, which climbs back to 0.
				moving = !moving;
				if (!moving) {
					// The grid change matches the previous half step, so drawX/drawY do not jump.
					// After a 100, gridX-1 and gridY+1 lower baseX by 40 while offsetX drops from
					// 20 to -20: drawX stays 20 - baseX.
					switch (lastMove) {
					case 100:
						gridX--;
						gridY++;
						offsetX = -20;
						break;
					case 300:
						gridX--;
						offsetX = -20;
						offsetY = 0;
						break;
					case -300:
						gridY++;
						offsetY = 0;
						offsetX = -20;
						break;
					}
					updateBase();
				}
			}
			offsetX += stepX;
			stepCounter++;
			// Reached on the fifth frame. If moving is still true, offsetX stays at 20 until the
			// next half step.
			if (stepCounter >= stepsPerMove) {
				stepCounter = 0;
				lastMove = pendingAction;
				pendingAction = 0;
				// The step is over: the player stands idle unless its key is still held the way
				// it walks (Player2.setIdle needs the pendingAction cleared above).
				if (!game.keyDown || game.player.pendingDir != game.player.direction)
					game.player.setIdle();
				if (!moving)
					offsetX = 0;
			}
			break;
		case -100:
			if (stepCounter == 0) {
				if (!canMoveRight()) {
					pendingAction = 0;
					return;
				}
				moving = !moving;
				if (!moving) {
					// Mirrors action 100 with signs reversed: offsetX starts at +20 and falls by
					// stepX to 0.
					switch (lastMove) {
					case -100:
						gridX++;
						gridY--;
						offsetX = 20;
						break;
					case 300:
						gridY--;
						offsetY = 0;
						offsetX = 20;
						break;
					case -300:
						gridX++;
						offsetY = 0;
						offsetX = 20;
						break;
					}
					updateBase();
				}
			}
			offsetX -= stepX;
			stepCounter++;
			if (stepCounter >= stepsPerMove) {
				stepCounter = 0;
				lastMove = pendingAction;
				pendingAction = 0;
				if (!game.keyDown || game.player.pendingDir != game.player.direction)
					game.player.setIdle();
				if (!moving)
					offsetX = 0;
			}
			break;
		case 300:
			if (stepCounter == 0) {
				if (!canMoveDown()) {
					pendingAction = 0;
					return;
				}
				moving = !moving;
				if (!moving) {
					// Same pattern on the vertical axis, using offsetY and stepY (10 pixels per
					// half step).
					switch (lastMove) {
					case 300:
						gridX--;
						gridY--;
						offsetY = -10;
						break;
					case 100:
						gridX--;
						offsetX = 0;
						offsetY = -10;
						break;
					case -100:
						gridY--;
						offsetX = 0;
						offsetY = -10;
						break;
					}
					updateBase();
				}
			}
			offsetY += stepY;
			stepCounter++;
			if (stepCounter >= stepsPerMove) {
				stepCounter = 0;
				lastMove = pendingAction;
				pendingAction = 0;
				if (!game.keyDown || game.player.pendingDir != game.player.direction)
					game.player.setIdle();
				if (!moving)
					offsetY = 0;
			}
			break;
		case -300:
			if (stepCounter == 0) {
				if (!canMoveLeft()) {
					pendingAction = 0;
					return;
				}
				moving = !moving;
				if (!moving) {
					switch (lastMove) {
					case -300:
						gridX++;
						gridY++;
						offsetY = 10;
						break;
					case 100:
						gridY++;
						offsetX = 0;
						offsetY = 10;
						break;
					case -100:
						gridX++;
						offsetX = 0;
						offsetY = 10;
						break;
					}
					updateBase();
				}
			}
			offsetY -= stepY;
			stepCounter++;
			if (stepCounter >= stepsPerMove) {
				stepCounter = 0;
				lastMove = pendingAction;
				pendingAction = 0;
				if (!game.keyDown || game.player.pendingDir != game.player.direction)
					game.player.setIdle();
				if (!moving)
					offsetY = 0;
			}
			break;
		// Five frames move jumpX to +20 and jumpY to -10. gridY+1 then lowers baseX by 20 and
		// raises baseY by 10, so resetting both jumps to 0 leaves drawX and drawY unchanged.
		case 200:
			if (stepCounter == 0) {
				if (!canMoveEast()) {
					pendingAction = 0;
					return;
				}
			}
			jumpX += stepX;
			jumpY -= stepY;
			stepCounter++;
			if (stepCounter >= stepsPerMove) {
				pendingAction = 0;
				if (!game.keyDown || game.player.pendingDir != game.player.direction)
					game.player.setIdle();
				stepCounter = 0;
				gridY++;
				jumpX = 0;
				jumpY = 0;
				updateBase();
			}
			break;
		case 203:
			if (stepCounter == 0) {
				if (!canMoveWest()) {
					pendingAction = 0;
					return;
				}
			}
			// Reverse of 200: after five frames gridY-1 cancels jumpX = -20 and jumpY = +10.
			jumpX -= stepX;
			jumpY += stepY;
			stepCounter++;
			if (stepCounter >= stepsPerMove) {
				pendingAction = 0;
				if (!game.keyDown || game.player.pendingDir != game.player.direction)
					game.player.setIdle();
				stepCounter = 0;
				gridY--;
				jumpX = 0;
				jumpY = 0;
				updateBase();
			}
			break;
		case 202:
			if (stepCounter == 0) {
				if (!canMoveSouth()) {
					pendingAction = 0;
					return;
				}
			}
			jumpX -= stepX;
			jumpY -= stepY;
			stepCounter++;
			if (stepCounter >= stepsPerMove) {
				pendingAction = 0;
				if (!game.keyDown || game.player.pendingDir != game.player.direction)
					game.player.setIdle();
				stepCounter = 0;
				// Here gridX+1 raises baseX by 20 and baseY by 10, matching jumpX = -20 and jumpY
				// = -10.
				gridX++;
				jumpX = 0;
				jumpY = 0;
				updateBase();
			}
			break;
		case 201:
			if (stepCounter == 0) {
				if (!canMoveNorth()) {
					pendingAction = 0;
					return;
				}
			}
			jumpX += stepX;
			jumpY += stepY;
			stepCounter++;
			if (stepCounter >= stepsPerMove) {
				pendingAction = 0;
				if (!game.keyDown || game.player.pendingDir != game.player.direction)
					game.player.setIdle();
				stepCounter = 0;
				// gridX-1 lowers both bases, matching jumpX = +20 and jumpY = +10.
				gridX--;
				jumpX = 0;
				jumpY = 0;
				updateBase();
			}
			break;
		}
		// Any move still in progress starts the player's walk cycle, unless it is already in state 1.
		if (stepCounter != 0 && game.player.state != 1)
			game.player.beginMove();
	}

}
