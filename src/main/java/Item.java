/*
 * Turns an item number into a filled-in item by reading fixed-stride rows from three parallel
 * static tables (stats, texts and prices), and draws the item as an icon tile. The constructor
 * loads the item at once, and loadItem can be called again to point the same object at another
 * item. Drawing puts down the tile background, then optional plate, effect and card frames cut
 * from three shared sheets, plus the item count. A -1 in a stats column turns the matching layer
 * off.
 */
import javax.microedition.lcdui.Image;

public class Item
{
	public GameCanvas canvas;
	/**
	 * The sheets are loaded once, when the class initialises, and every item shares them.
	 */
	public static Image cardImage = GameCanvas.loadImage("/ifu.png");
	public static Image plateImage = GameCanvas.loadImage("/ip.png");
	public static Image effectImage = GameCanvas.loadImage("/ie.png");

	public String name;
	public String description;
	public byte rarity;
	public byte heroType;
	public byte attackBonus;
	public byte defenseBonus;
	public byte speedBonus;
	/**
	 * loadItem never writes count, so reloading another item keeps the old count.
	 */
	public byte count;
	public short price;
	public short sellPrice;
	public short requirement;
	public short index;
	public byte cardIndex;
	public byte frameIndex;
	public byte effectIndex;

	public Item(GameCanvas g, int i)
	{
		canvas = g;
		loadItem(i);
	}

	/**
	 * Valid numbers run from 0 to 37, matching the 38 rows in all three tables; any other number
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public void loadItem(int i)
	{
		index = (short)i;
		// stats holds 8 bytes per item and texts and prices hold 2 entries each, so item 3 reads
		// stats[24..31], texts[6..7] and prices[6..7].
		int j = i << 3;
		attackBonus = stats[j];
		defenseBonus = stats[j + 1];
		speedBonus = stats[j + 2];
		rarity = stats[j + 3];
		heroType = stats[j + 4];
		frameIndex = stats[j + 5];
		effectIndex = stats[j + 6];
		cardIndex = stats[j + 7];
		j = i << 1;
		name = texts[j];
		description = texts[j + 1];
		price = prices[j];
		// The sell price is a sixteenth of the price, rounded down by the shift: 800 gives 50 and
		// 25 gives 1.
		sellPrice = (short)(price >> 4);
		requirement = prices[j + 1];
	}

	public void draw(int x, int y)
	{
		// The background goes down first so that every later frame and the count draw over it.
		GameCanvas.graphics.drawImage(GameCanvas.iconImage, x, y, 0);
		if(frameIndex != -1)
		{
			GameCanvas.drawFrame(plateImage, frameIndex, x + 2, y + 2, gfrm);
		}
		if(effectIndex != -1)
		{
			GameCanvas.drawFrame(effectImage, effectIndex, x + 3, y + 16, effects);
		}
		GameCanvas.drawNumber(GameCanvas.numImage, x + 13, y + 28, count, 4, 5, true);
		if(cardIndex != -1)
		{
			GameCanvas.drawFrame(cardImage, cardIndex, x + 1, y + 20, cardfrm);
			// Items 9 and 12 take card frame 3 beside their card; every other item with a card
			// takes frame 2.
			if(index != 9 && index != 12)
			{
				GameCanvas.drawFrame(cardImage, 2, x + 14, y + 20, cardfrm);
			}
			else
			{
				GameCanvas.drawFrame(cardImage, 3, x + 14, y + 20, cardfrm);
			}
		}
	}

	/**
	 * Four groups of four values; stats only picks card 0 or 1, and draw adds 2 and 3, so every
	 * group is used.
	 */
	public static final short cardfrm[] =
	{
		0, 0, 13, 7, 13, 0, 12, 7,
		26, 0, 13, 7, 39, 0, 15, 7
	};
	/**
	 * Seven groups, which covers the frame indexes 0 to 6 that appear in stats.
	 */
	public static final short gfrm[] =
	{
		0, 0, 26, 13,
		0, 13, 26, 13,
		0, 26, 26, 13,
		0, 39, 26, 13,
		0, 52, 26, 13,
		0, 65, 26, 13,
		0, 78, 26, 13
	};
	/**
	 * Seven groups, though stats only uses effect indexes 0 to 5.
	 */
	public static final short effects[] =
	{
		0, 0, 24, 11,
		23, 0, 23, 11,
		46, 0, 24, 11,
		70, 0, 23, 11,
		93, 0, 23, 11,
		116, 0, 23, 11,
		139, 0, 23, 11
	};
	//per item: attack bonus, defense bonus, speed bonus, rarity, hero type, frame, effect, card
	public final static byte stats[] =
	{
		0,0,0,1,-1,0,0,-1,
		0,0,0,2,-1,0,1,-1,
		0,0,0,3,-1,1,2,-1,
		0,0,0,4,-1,1,2,-1,
		10,0,0,5,-1,5,4,-1,
		0,10,0,6,-1,6,5,-1,
		0,0,5,7,-1,3,5,-1,
		0,0,0,8,-1,2,3,-1,
		0,0,0,9,-1,4,-1,0,
		0,0,0,10,-1,4,-1,0,
		0,0,0,11,-1,4,-1,0,
		0,0,0,12,-1,4,-1,1,
		0,0,0,13,-1,4,-1,1,
		0,0,0,14,-1,4,-1,1,
		2,0,0,100,0,-1,-1,-1,
		5,0,0,100,0,-1,-1,-1,
		10,0,0,100,0,-1,-1,-1,
		20,0,0,100,0,-1,-1,-1,
		30,0,0,100,0,-1,-1,-1,
		0,2,0,101,0,-1,-1,-1,
		0,5,0,101,0,-1,-1,-1,
		0,10,0,101,0,-1,-1,-1,
		2,0,0,100,1,-1,-1,-1,
		5,0,0,100,1,-1,-1,-1,
		10,0,0,100,1,-1,-1,-1,
		0,2,0,101,1,-1,-1,-1,
		0,5,0,101,1,-1,-1,-1,
		0,10,0,101,1,-1,-1,-1,
		2,0,0,100,2,-1,-1,-1,
		5,0,0,100,2,-1,-1,-1,
		10,0,0,100,2,-1,-1,-1,
		20,0,0,100,2,-1,-1,-1,
		0,2,0,101,2,-1,-1,-1,
		0,5,0,101,2,-1,-1,-1,
		0,10,0,101,2,-1,-1,-1,
		0,20,0,101,2,-1,-1,-1,
		0,0,0,15,-1,4,-1,-1,
		0,0,0,16,-1,4,-1,-1
	};
	//per item: name, description
	public final static String texts[] =
	{
		"牛黄解毒丸",
		"解除角色身上的中毒状态/单",
		"静心口服液",
		"解除角色身上的疯颠状态/单",
		"养心糖",
		"使角色从死亡状态苏醒，HP为1/单战斗时使用有效。",
		"灵芝糖",
		"使角色从死亡状态苏醒，HP为全满/单战斗时使用有效。",
		"挤大你四万",
		"攻击力提升10点/单战斗时使用有效，可维持5个回合，战斗结束后效果消失。",
		"师姑佳",
		"防御力提升10点/单战斗时使用有效，可维持5个回合，战斗结束后效果消失。",
		"菠萝薄荷糖",
		"速度提升5点/单战斗时使用有效，可维持5个回合，战斗结束后效果消失。",
		"迪迪威",
		"非BOSS级敌人逃跑100%",
		"精华胶囊颗粒",
		"补充1/2的HP/单",
		"原只椰子炖乌鸡",
		"补充MAX的HP/单",
		"妈妈老火靓汤",
		"补充1/2的HP/全",
		"川贝枇杷糕",
		"补充1/2的MP/单",
		"胃C U",
		"补充MAX的MP/单",
		"金鸡百凤丸",
		"补充1/2的MP/全",
		"纯棉手套",
		"攻击力+2",
		"牛皮手套",
		"攻击力+5",
		"不锈钢手套",
		"攻击力+10",
		"金沙手套",
		"攻击力+20",
		"秘制手套",
		"攻击力+30",
		"牛皮外套",
		"防御力+2",
		"钢制网格外套",
		"防御力+5",
		"精制大码外套",
		"防御力+10",
		"麻蓉豆腐刀",
		"攻击力+2",
		"锯大树的小刀",
		"攻击力+5",
		"见血封喉的刀",
		"攻击力+10",
		"矫形皮甲",
		"防御力+2",
		"3S认证皮甲",
		"防御力+5",
		"超强厚度皮甲",
		"防御力+10",
		"草皮人字拖",
		"攻击力+2",
		"胶制人字拖",
		"攻击力+5",
		"真皮人字拖",
		"攻击力+10",
		"绝版人字拖",
		"攻击力+20",
		"开叉背心",
		"防御力+2",
		"汗背分隔背心",
		"防御力+5",
		"竹简背心",
		"防御力+10",
		"夹层通爽背心",
		"防御力+20",
		"紧箍咒",
		"在战斗时使用可以破神打",
		"三十六",
		"在战斗时使用可以破旺财护罩"
	};
	//per item: price, requirement
	public static final short[] prices =
	{
		25,0,
		25,0,
		500,0,
		800,0,
		80,0,
		80,0,
		80,0,
		300,0,
		40,0,
		300,0,
		300,0,
		50,0,
		200,0,
		200,0,
		800,10,
		2500,50,
		4500,100,
		20000,200,
		32000,200,
		800,50,
		4200,100,
		32000,200,
		800,50,
		2500,100,
		32000,200,
		800,50,
		4200,100,
		32000,200,
		800,10,
		2500,50,
		23000,100,
		32000,200,
		800,10,
		2500,50,
		32000,100,
		32000,200,
		0,0,
		0,0
	};

}
