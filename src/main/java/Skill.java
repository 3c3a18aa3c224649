import javax.microedition.lcdui.Image;

public class Skill
{
	public GameCanvas game;
	public String name;
	public static Image icon = GameCanvas.loadImage("/gest.png");
	public byte baseValue;
	public byte level;
	public byte threshold;
	public byte range;
	public short extraValue;
	public byte kind;
	public byte iconIndex;
	public byte index;
	public byte hits;

	public Skill(GameCanvas g, byte index)
	{
		game = g;
		this.index = index;
		level = 1;
		loadSkill(index);
	}

	public void draw(int x, int y)
	{
		GameCanvas.graphics.drawImage(GameCanvas.iconImage, x, y, 0);
		// Icon frames run in steps of 4 per level, so icon 3 at level 2 uses frame 7. gfrm holds
		// x, y, w, h for each frame.
		GameCanvas.drawFrame(icon, iconIndex + (level-1) * 4, x + 2, y + 2, gfrm);
		GameCanvas.drawFrame(GameCanvas.levelImage, 0, x + 4, y + 17, GameCanvas.frameHeights);
		GameCanvas.drawNumber(GameCanvas.numImage, x + 18, y + 16, level, 4, 5, true);
		GameCanvas.drawFrame(GameCanvas.levelImage, 1, x + 4, y + 23, GameCanvas.frameHeights);
		GameCanvas.drawNumber(GameCanvas.numImage, x + 18, y + 22, baseValue, 4, 5, true);
		GameCanvas.drawFrame(GameCanvas.levelImage, 2, x + 4, y + 29, GameCanvas.frameHeights);
		GameCanvas.drawNumber(GameCanvas.numImage, x + 18, y + 28, extraValue, 4, 5, true);
	}

	public void loadSkill(int i)
	{
		// stats holds 5 bytes per skill, so skill 3 starts at stats[15].
		int j = i * 5;
		iconIndex = stats[j];
		kind = stats[j + 1];
		range = stats[j + 2];
		threshold = stats[j + 3];
		baseValue = stats[j + 4];
		name = names[i];
		if(kind == 1)
		{
			// Skill kind 1 values come from values, which holds 5 shorts per skill and starts at
			// skill 7, so skill 9 at level 2 reads values[(9-7)*5+1] = values[11]. The slot is
			// picked by level, which goes from 1 to 4, so the fifth slot in each row is never read.
			extraValue = values[(i - 7) * 5 + (level - 1)];
		}
	}

	public void reset()
	{
		level = 1;
		// The level must be 1 before the reload, because loadSkill picks the extra value by level.
		loadSkill(index);
		hits = 0;
	}

	public void levelUp()
	{
		// A threshold of zero means the skill never levels up.
		if(threshold <= 0)
		{
			return;
		}
		// A skill levels up only once enough hits have built up, and the level stops at 4. The hit
		// count goes back to zero each time it levels.
		if(hits >= threshold && level < 4)
		{
			level++;
			// A skill whose extra value is zero or less gains base value when it levels. Any other
			// skill reloads its extra value from values for the new level.
			if(extraValue <= 0)
			{
				baseValue++;
			}
			else
			{
				extraValue = values[(index - 7) * 5 + (level - 1)];
			}
			hits = 0;
		}
	}

	public static final short gfrm[] =
	{
		0, 0, 26, 13, 26, 0, 26, 13, 52, 0, 26, 
		13, 78, 0, 26, 13, 0, 13, 26, 13, 26, 13, 
		26, 13, 52, 13, 26, 13, 78, 13, 26, 13, 0, 
		26, 26, 13, 26, 26, 26, 13, 52, 26, 26, 13, 
		78, 26, 26, 13, 0, 39, 26, 13, 26, 39, 26, 
		13, 52, 39, 26, 13, 78, 39, 26, 13, 0, 52, 
		26, 13, 26, 52, 26, 13, 52, 52, 26, 13, 78, 
		52, 26, 13
	};
	//per skill: icon index, kind, range, level-up threshold, base value
	public final static byte stats[] =
	{
		3,0,0,0,10,
		3,0,5,10,15,
		3,0,8,10,18,
		3,0,10,15,20,
		2,0,35,15,23,
		3,0,15,0,30,
		3,0,15,15,25,
		3,1,0,0,10,
		3,1,3,0,0,
		0,1,7,15,0,
		0,1,20,10,0,
		1,1,25,15,0,
		0,1,15,20,0,
		1,1,50,20,0,
		3,2,0,0,10,
		3,2,10,10,18,
		3,2,20,15,23,
		2,2,35,15,23,
		3,10,10,0,12,
		3,11,10,0,12,
		3,11,10,0,13,
		3,11,10,0,15,
		3,11,10,0,16,
		3,12,10,0,13,
		3,13,10,0,15,
		3,13,10,0,20,
		3,14,10,0,15,
		3,15,10,0,15,
		3,16,10,0,16,
		3,16,10,0,18,
		3,17,10,0,15,
		3,18,10,0,15
	};
	public static final String names[] =
	{
		"野游神拳",
		"一阳指",
		"如来神掌",
		"铁沙掌",
		"万发朝中-全体",
		"挖肚脐",
		"万发朝中",
		"小刀锯大树",
		"趋风邮",
		"初心妙手回春",
		"回生佛术",
		"初心妙手回春-全体",
		"会心妙手回春",
		"会心妙手回春-全体",
		"拖鞋拍拍拍",
		"人道一拍",
		"战豪",
		"降龙十八式-全体",
		"咸猪手",
		"我读得书少，你骗不了我",
		"噶咋",
		"神打",
		"神打",
		"乘你不防，抓你XX",
		"神打",
		"绝密神打",
		"九齿钉耙",
		"汪汪",
		"雷射激光枪",
		"残酷一枪",
		"你要死了，但你又不知道什么时候死 ",
		"剁肉饼"
	};
	//five values per skill starting at skill 7, indexed by level
	public static final short values[] =
	{
		0, 0, 0, 0, 0,
		0, 0, 0, 0, 0,
		30, 50, 100, 150, 500,
		10, 50, 100, 200, 300,
		30, 50, 100, 150, 500,
		300, 350, 400, 450, 500,
		300, 350, 400, 450, 500
	};
}
