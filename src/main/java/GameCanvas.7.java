import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable {

	public int currentId, mapId, comboCount, lastX, lastY, charSpacing,
			detailMode, frame, experience, bonusGold, cursorCol;
	public int timer, action;
	public static int gameState;

	public static int currentScene;
	public static int screenWidth;
	public static int screenHeight;
	public int[] lineOffsets;
	public String aboutText;
	public int creditOffset;
	public int creditSpeed;
	public int creditLines;
	public int creditEnd;
	public byte difficulty, buyTab, facing, armorType, bootsType;
	public int menuRows, energy, nextActionId;

	public static Random random;

	public Player music;
	public Hero[] heroes;
	public Hero currentMenu;
	public MapScene mapScene;
	public Thread gameThread;
	public SmsPurchaseDialog host = null;
	public Vector party;
	public int linePitch;

	public static Graphics graphics;
	public boolean soundOn;
	public int scrollOffset;
	public int selectedIndex;
	public int selectedMember;
	public int equipTab;
	public static final String[] gameMenuItems;
	public int tabOffset;
	public byte[][][] tileGrid;
	public boolean firstRun;
	public int cameraX;
	public int cameraY;
	public int cursorX;
	public int cursorY;
	public int panelWidth;
	public int panelHeight;
	public int animTick;
	public int storyStep;

	public void updateSubState() {
		switch (timer) {
		case 0:
			gameState = currentScene;
			break;
		case 1:
			selectedMember = 0;
			selectedIndex = 0;
			scrollOffset = 0;
			gameState = 17;
			break;
		case 2:
			selectedIndex = 0;
			scrollOffset = 0;
			selectedMember = 0;
			if (Hero.unitPool.size() > 0) {
				wrapDescription(screenWidth - 16,
						(Item) Hero.unitPool.elementAt(0));
			}
			gameState = 16;
			break;
		case 3:
			selectedIndex = 0;
			scrollOffset = 0;
			selectedMember = 0;
			gameState = 18;
			break;
		case 4:
			soundOn = !soundOn;
			if (soundOn) {
				playMidi("/map.mid");
				startMusic(-1);
				// The sound entry of the shared menu array is relabelled to show the new state.
				gameMenuItems[4] = "声音 开";
			} else {
				stopMusic();
				gameMenuItems[4] = "声音 关";
			}
			break;
		case 5:
			gameState = 19;
		default:
			break;
		}
	}

	public void updateSelection() {
		switch (detailMode) {
		case 0:
			detailMode = 1;
			equipTab = 0;
			break;
		case 1:
			detailMode = 2;
			selectedIndex = 0;
			scrollOffset = 0;
			break;
		case 2:
			Hero character = (Hero) party.elementAt(selectedMember);
			Vector vector = Hero.huaYuan;
			Item item = character.primaryUnit;
			if (equipTab == 1) {
				vector = Hero.bieSi;
				item = character.secondaryUnit;
			}
			if (vector.size() > 0) {
				Item item1 = (Item) vector.elementAt(selectedIndex);
				// The swap happens only if the item belongs to this member. Stock is taken out
				// first and may remove the entry, then the previously equipped item is put back at
				// the same position.
				if (item1.ownerType == character.memberId) {
					item1.count--;
					if (item1.count <= 0) {
						item1.count = 0;
						vector.removeElementAt(selectedIndex);
					}
					addCard(vector, item, selectedIndex);
					if (equipTab == 0) {
						character.primaryUnit = item1;
					} else {
						character.secondaryUnit = item1;
					}
					detailMode = 1;
				}
			}
			break;
		}
	}

	/**
	 * 48–57 are the Canvas KEY_NUM0–KEY_NUM9 codes. Each direction is reachable from both a
	 * negative key code and a digit key.
	 */
	public void setPaletteByKey(int colorCode) {
		switch (colorCode) {
		case -4:
		case 54:
			action = 5;
			break;
		case -3:
		case 52:
			action = 2;
			break;
		case -2:
		case 56:
			action = 6;
			break;
		case -1:
		case 50:
			action = 1;
			break;
		default:
			action = -61695;
			break;
		case 48:
			action = 48;
			break;
		case 49:
			action = 16773122;
			break;
		case 51:
			action = 16773124;
			break;
		case 53:
			action = 8;
			break;
		case 55:
			action = 16773123;
			break;
		case 57:
			action = 16773125;
			break;
		case -7:
			action = 16773121;
			break;
		case -6:
			action = 16773120;
			break;
		case -5:
			action = 16773126;
			break;
		}
	}

	/**
	 * Merges by item index: an existing entry gains one, an unseen item is inserted with its own
	 * count raised by one. Either way the count never goes past lastX.
	 */
	public void addCard(Vector cards, Item newItem, int insertIndex) {
		int i;
		for (i = 0; i < cards.size(); i++) {
			Item card = (Item) cards.elementAt(i);
			if (card.index == newItem.index) {
				if (card.count < lastX) {
					card.count++;
				}
				return;
			}
		}
		if (newItem.count < lastX) {
			newItem.count++;
			cards.insertElementAt(newItem, insertIndex);
		}
	}

	/**
	 * Returns true when s1 sorts before s2. Single-cell sprites are compared along the axis where
	 * they lie farther apart. Larger sprites are compared by their tileRow..endX and tileCol..endY
	 * spans. Overlapping spans fall back to true.
	 */
	public boolean compareDepth(Sprite s1, Sprite s2) {
		int x1A = s1.tileRow;
		int x1B = s1.tileCol;
		int y1A = s1.endX;
		int y1B = s1.endY;
		int x2A = s2.tileRow;
		int x2B = s2.tileCol;
		int y2A = s2.endX;
		int y2B = s2.endY;
		if (s1.tileCount <= 1 && s1.rowCount <= 1 && s2.tileCount <= 1
				&& s2.rowCount <= 1) {
			int xDiff = Math.abs(x1A - x2A);
			int yDiff = Math.abs(x1B - x2B);
			if (x1A < x2A) {
				if (xDiff > yDiff) {
					return true;
				} else if (xDiff <= yDiff) {
					return x1B < x2B ? true : false;
				}
			} else {
				if (xDiff > yDiff) {
					return false;
				} else if (xDiff <= yDiff) {
					return x1B < x2B ? true : false;
				}
			}
		} else {
			if (y1A < x2A) {
				return true;
			}
			if (x1A > y2A) {
				return false;
			}
			if (y1B < x2B) {
				return true;
			} else if (x1B > y2B) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 加载文本消息的行偏移量索引
	 */
	public void loadLineOffsets(String filePath) {
		try {
			int lineCount = 0;
			InputStream is = getClass().getResourceAsStream(filePath);
			is.read();
			is.read(); // skip first 2 bytes
			int ch = 0;
			int next = 0;

			while ((ch = is.read()) >= 0) {
				next = is.read();
				if (ch == 10 && next == 0) {
					lineCount++;
				}
			}
			is.close();
			is = null;
			lineOffsets = new int[lineCount];
			is = getClass().getResourceAsStream(filePath);
			is.read();
			is.read(); // skip first 2 bytes
			int byteCount = 0, index = 0;
			// The first line starts right after the header, at byte 2. Each later entry is the
			// byte position just past a newline pair. With 3 newlines the array holds {2, after
			// the 1st, after the 2nd}; the last newline adds no entry.
			lineOffsets[index++] = (short) (byteCount += 2); // skip first 2
			// bytes

			ch = 0;
			while ((ch = is.read()) != -1) {
				next = is.read();
				byteCount += 2;
				if (ch == 10 && next == 0) {
					if (index < lineCount) {
						lineOffsets[index++] = byteCount;
					}
				}

			}
			is.close();
			is = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从文件读取指定行的消息文本
	 */
	public String readMessage(int lineIndex) {
		try {
			InputStream is = getClass().getResourceAsStream("/msg.txt");
			is.skip(lineOffsets[lineIndex]);

			int ch=0;
			int nextCh=0;
			String title = null;
			StringBuffer buffer = new StringBuffer();
			char[] chars = new char[1];
			int sectionCount = 0;

			while ((ch = is.read()) >= 0) {
				nextCh = is.read();
				if (ch == 10 && nextCh == 0 || ch == 13 && nextCh == 0) {
					if (sectionCount == 2) {
						creditSpeed = Integer.parseInt(buffer.toString());
					} else if (sectionCount == 1) {
						creditOffset = Integer.parseInt(buffer.toString());
					}
					break;
				}
				// The low byte comes first, matching the layout indexed by loadLineOffsets.
				chars[0] = (char) ((nextCh << 8) | ch);
				if (chars[0] == '=') {
					sectionCount++;
					if (sectionCount == 1) {
						title = buffer.toString();
					} else if (sectionCount == 2) {
						creditOffset = Integer.parseInt(buffer.toString());
					}
					buffer = new StringBuffer();
				} else if (chars[0] == ':') {
					aboutText = buffer.toString();
					buffer = new StringBuffer();
				} else {
					buffer.append(chars);
				}
			}
			is.close();
			is = null;
			return title;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Starts at character creditEnd and stores in creditLines the index where drawing stopped, so
	 * the next page can resume there. '/' forces a line break without being drawn. Every glyph
	 * advances by charSpacing - 1 pixels.
	 */
	public void drawText(int x, int y, int width, int maxLines, int color,
			String text) {
		char currentChar = '\0';
		int charWidth = 0;
		int offset = 0;
		int drawX = x;
		int lineNum = 0;
		int i = 0;
		i = creditEnd;
		graphics.setColor(color);
		while (lineNum < maxLines) {
			if (currentChar != '/') {
				drawX += charWidth;
				offset += charWidth;
			}
			currentChar = text.charAt(i);
			charWidth = charSpacing - 1;

			i++;
			if (i >= text.length()) {
				creditLines = i;
				break;
			} else {
				if (offset + charWidth <= width && currentChar != '/') {
					graphics.drawChar(currentChar, drawX, y, 0);
				} else {
					offset = 0;
					y += charSpacing;
					drawX = x;
					if (++lineNum < maxLines) {
						if (currentChar == '/') {
							if (lineNum >= maxLines) {
								creditLines = i;
								break;
							} else {
								continue;
							}
						} else {
							graphics.drawChar(currentChar, drawX, y, 0);
						}
					} else {
						creditLines = i;
						break;
					}
				}
			}
		}
	}

	/**
	 * Called once per frame: "saving" shows on frame 0, "saved" on frame 2, and control returns to
	 * state 1 after frame 10.
	 */
	public void saveProgress() {
		if (frame == 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			renderWorld();
			drawMessageBox("保存中....", 120, 40);
		} else if (frame == 2) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			renderWorld();
			drawMessageBox("保存成功!", 120, 40);
		} else if (frame > 10) {
			gameState = 1;
			frame = 0;
			return;
		}

		frame++;
	}

	/**
	 * The field order and widths here form the save layout, and reading a save depends on them
	 * exactly. List counts and item indices take one byte each.
	 */
	public void saveRecord() {
		int oldCount;
		try {
			RecordStore recordStore;
			int key;
			int rowIndex;
			int columnIndex;
			int depthIndex;
			Skill skillEntry;
			Item itemEntry;
			recordStore = RecordStore.openRecordStore("yy", true);
			ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();

			DataOutputStream dataOut = new DataOutputStream(outBuffer);
			dataOut.writeByte(this.currentId);
			dataOut.writeByte(this.mapId);
			dataOut.writeByte(comboCount);
			dataOut.writeByte(gameState);
			dataOut.writeByte(this.creditSpeed);
			dataOut.writeByte(this.storyStep);

			dataOut.writeInt(this.experience);
			dataOut.writeByte(this.nextActionId);
			dataOut.writeInt(this.bonusGold);
			dataOut.writeByte(this.lastY);
			dataOut.writeByte(menuRows);
			dataOut.writeByte(energy);
			dataOut.writeInt(this.cursorCol);
			dataOut.writeByte(difficulty);
			dataOut.writeByte(buyTab);
			dataOut.writeByte(facing);
			dataOut.writeByte(this.armorType);
			dataOut.writeByte(this.bootsType);
			dataOut.writeShort(this.cameraX);
			dataOut.writeShort(this.cameraY);
			dataOut.writeInt(Hero.timeLeft);

			dataOut.writeByte(Hero.unitPool.size());
			for (key = 0; key < Hero.unitPool.size(); key++) {
				itemEntry = (Item) Hero.unitPool.elementAt(key);
				dataOut.writeByte(itemEntry.index);
				dataOut.writeByte(itemEntry.count);
			}

			dataOut.writeByte(Hero.huaYuan.size());
			for (key = 0; key < Hero.huaYuan.size(); key++) {
				itemEntry = (Item) Hero.huaYuan.elementAt(key);
				dataOut.writeByte(itemEntry.index);
				dataOut.writeByte(itemEntry.count);
			}

			dataOut.writeByte(Hero.bieSi.size());
			for (key = 0; key < Hero.bieSi.size(); key++) {
				itemEntry = (Item) Hero.bieSi.elementAt(key);
				dataOut.writeByte(itemEntry.index);
				dataOut.writeByte(itemEntry.count);
			}

			// 3 for a full party, the second member's memberId for two members, 0 otherwise.
			int partyId = 0;
			if (party.size() == 3) {
				partyId = 3;
			} else if (party.size() == 2) {
				partyId = ((Hero) party.elementAt(1)).memberId;
			}

			dataOut.writeByte(partyId);
			for (key = 0; key < heroes.length; key++) {
				dataOut.writeByte(heroes[key].level);
				dataOut.writeInt(heroes[key].experience);
				dataOut.writeInt(heroes[key].attack);
				dataOut.writeInt(heroes[key].defense);
				dataOut.writeByte(heroes[key].primaryUnit.index);
				dataOut.writeByte(heroes[key].secondaryUnit.index);
				dataOut.writeByte(heroes[key].party.size());
				for (depthIndex = 0; depthIndex < heroes[key].party.size(); depthIndex++) {
					skillEntry = (Skill) heroes[key].party.elementAt(depthIndex);
					dataOut.writeByte(skillEntry.index);
					dataOut.writeByte(skillEntry.level);
					dataOut.writeByte(skillEntry.hits);
				}
			}

			for (key = 0; key < tileGrid.length; key++) {
				for (rowIndex = 0; rowIndex < tileGrid[key].length; rowIndex++) {
					for (columnIndex = 0; columnIndex < tileGrid[key][rowIndex].length; columnIndex++) {
						dataOut.writeByte(tileGrid[key][rowIndex][columnIndex]);
					}
				}
			}

			dataOut.flush();

			oldCount = recordStore.getNumRecords();
			byte[] buffer = outBuffer.toByteArray();
			// The first record added to a new store gets ID 1, so later saves overwrite that
			// record.
			if (oldCount <= 0) {
				recordStore.addRecord(buffer, 0, buffer.length);
			} else {
				recordStore.setRecord(1, buffer, 0, buffer.length);
			}

			dataOut.close();
			recordStore.closeRecordStore();

		} catch (RecordStoreException eRec) {
		} catch (IOException eIO) {
		}
	}

	public void showLoading() {
		if (frame == 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.setColor(16777215);
			// 65 is HCENTER | BASELINE.
			graphics.drawString("载入中....", screenWidth >> 1, screenHeight >> 1, 65);
		}
		frame++;
		if (frame > 2) {
			gameState = 10;
			creditSpeed = 1;
			currentMenu.drawY = 0;
			frame = 0;
			if (currentId != -1) {
				mapId = 0;
			}

			// On a first run, state 55 replaces the state 10 set above.
			if (firstRun) {
				gameState = 55;
			}
		}
	}

	public void playMidi(String resourcePath) {
		int state;
		if (this.music != null) {
			stopMusic();
			this.music = null;
		}
		try {
			this.music = Manager.createPlayer(getClass().getResourceAsStream(resourcePath),
					"audio/midi");
			// 100 and 200 are Player.UNREALIZED and Player.REALIZED. Moving to PREFETCHED here
			// lets start() begin with less delay. A failure is swallowed and can leave music null.
			if (this.music.getState() == 100) {
				this.music.realize();
			}
			state = this.music.getState();
			if (state == 200) {
				this.music.prefetch();
			}

		} catch (Exception e) {
		}
	}

	public void startMusic(int loopCount) {
		try {
			this.music.setLoopCount(loopCount);
			this.music.start();

		} catch (MediaException eMedia) {
		} catch (Exception egeneral) {
		}
	}

	public void stopMusic() {
		try {
			this.music.close();
		} catch (Exception e) {
		}
	}

	/**
	 * max must be positive; 0 throws ArithmeticException.
	 */
	public static int randomInt(int max) {
		return Math.abs(random.nextInt()) % max;
	}

	public static void drawFrame(Image image, int frameIndex, int x, int y,
			short[] parameters) {
		// Four shorts per frame: source x, source y, width, height. Frame 3 reads
		// parameters[12..15].
		int base = frameIndex << 2;
		if (x >= screenWidth || y >= screenHeight) {
			return;
		}
		graphics.setClip(x, y, parameters[base + 2], parameters[base + 3]);
		graphics.drawImage(image, x - parameters[base], y - parameters[base + 1],
				0);
		resetClip();
	}

	public static void drawTile(Image image, int column, int row, int x, int y,
			int width, int height) {
		if (x >= screenWidth || y >= screenHeight) {
			return;
		}
		graphics.setClip(x, y, width, height);
		// Shifts the sheet so only cell (column, row) falls inside the clip. With width 16, column
		// 2 moves it 32 pixels left.
		graphics.drawImage(image, x - column * width, y - row * height, 0);
		resetClip();
	}

	public static void resetClip() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	public static Image loadImage(String resourcePath) {
		try {
			return Image.createImage(resourcePath);
		} catch (IOException e) {
		}
		return null;
	}

}
