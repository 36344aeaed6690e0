import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas{
	public static Image digitImage;
	final int SCROLL_SHAKE;
	final int SCROLL_JUMP;
	final int ROT_MID;
	final int ROT_LEFT;
	public final int ROT_RIGHT;
	public static Font mainFont = null;
	public static Font altFont = null;
	public static int gameMode = 0;
	public static int loadingProgress = 0;
	public static Image splashImage;
	public static Image splashImage2;
	public static Image titleImage;
	public static int frameTick = 0;
	public static Image[] miscImages = null;
	public static Image[] spriteImages = null;
	public static Image[] iconImages = null;
	public static Image[] loadingImages = null;
	public static Image[] fontImages = null;
	public static Image[] menuBgImages = null;
	public static final int COLOR_GLOW = packRgb(249, 183, 15);
	public static final int COLOR_WHITE = packRgb(255, 255, 255);
	public static final int COLOR_GRAY = packRgb(128, 128, 128);
	public static final int COLOR_YELLOW = packRgb(255, 255, 100);
	public static final int COLOR_WHITE_ALT = packRgb(255, 255, 255);
	public static Graphics graphics;
	public static String[] fontCharacters;
	public static int[][] fontWidths;
	public static int paintState = 0;
	public static int[][] teamCardX = new int[7][3];
	public static int[][] teamCardFrames = new int[7][3];
	public static int playerTeam = 0;
	public static int loadPhase;
	public static int[] stageProgress = new int[7];
	public static int[] rankScores = new int[10];
	public static int[] rankPoints = new int[10];
	public static int[] rankTimes = new int[10];
	public static int[] rankScoreTeams = new int[3];
	public static int[] rankPointTeams = new int[3];
	public static int[] rankTimeTeams = new int[3];
	public static int[] awardHolders = new int[3];
	public static int screenWidth2;
	public static byte[] paramData;
	public static int hasComplete;
	public static int okmenubits;
	public static String[] teamLeaderNames = null;
	public static String[] countryNames = null;
	public static String[] stageKm = null;
	public static String[] stageTypes = null;
	String[] helpLines;
	public static String[] softkeyLabels = null;
	public static String[] fontStrings = null;
	public static String[] menuTexts = null;
	public static String[] bgTopics = null;
	public static String[] rankingTopics;
	public static String[] memSelectTexts = null;
	public static String[] ingameTexts = null;
	public static String[] teamSelectTexts = null;
	public static String[] stageSelectTexts = null;
	public static int languageCount;
	public static String[] languageCodes;
	public static boolean clipPending = false;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static SoundPlayer soundPlayer = null;
	
	public final void paintResults(Graphics g)
	{
		try {
			if (!beginScreen(g, 10)) {
				return;
			}
			drawFrame(g);
			paintState = 1;
			g.setColor(0);
			drawString(g, ingameTexts[2], 64, 5, 0x11);
			int y = 30;

			// Only the first award whose holder is 0 shows its icon from iconImages[7..9], and the
			// text is pushed down to y 60 to make room for it.
			for (int idx = 0; idx < awardHolders.length; idx++) {
				if (awardHolders[idx] == 0) {
					drawImageNoFlip(g, iconImages[7+idx], 64, 25, 0x11);
					y = 60;
					break;
				}
			}

			paintState = 0;
			// Same full-screen reset as in drawImageNoFlip, needed before text follows the award
			// icon.
			if (clipPending) {
				clearRegion(g, -offsetX, -offsetY, screenWidth, screenHeight);
				clipPending = false;
			}
			g.setColor(0);
			drawString(g, (fontStrings[4] + ": "), 64, y, 0x11);

			drawTimeText(g, rankTimes[0], 64, y + getLineHeight());
			if (clipPending) {
				clearRegion(g, -offsetX, -offsetY, screenWidth, screenHeight);
				clipPending = false;
			}
			g.setColor(0);
			drawString(g, (ingameTexts[0] + ": " + (stageProgress[0] + 1)), 64, y + 2 * getLineHeight(), 0x11);

			finishFrame();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void paintCards(Graphics g)
	{
		if (!beginScreen(g, 11)) {
			return;
		}
		drawFrame(g);
		setColor(g, packRgb(234, 36, 36));
		drawTextSafe(g, fontStrings[5], 64, 64, 0,
					 0x20 | 1);
		for (int i = 0; i < 3; i++) {
			// The three cards of team 0 are drawn right to left, 26 pixels apart, as 24 by 22
			// frames. Anchor 5 centres each card horizontally and aligns its bottom edge.
			drawSpriteFrame(g, spriteImages[0], teamCardFrames[0][i], 24, 22, teamCardX[0][0] - 26 * i, 100, 5);
		}
		finishFrame();
	}

	public final void paintRankingList(Graphics g, int[] times, int[] counts, int menu)
	{
		try {
			int len6 = 0;
			int len3 = 0;
			int row = 0;
			int headerRows = 0;
			int teamIndex = 0;
			int length;
			int i2 = 1;

			// order maps each ranking row to a team index. With playerTeam 2 it starts as
			// {2,0,1,3,4,5,6}, and the sorts below permute it together with values.
			int[] order = new int[7];
			int[] values = new int[10];

			// The player's team comes first, the other teams follow in index order.
			order[0] = playerTeam;
		
			do {
				if (teamIndex == order[0]) {
					teamIndex++;
				}
				order[i2] = teamIndex;
				teamIndex++;
			} while (++i2 != 7);

			// If any of the first seven times is positive, all seven teams get rows. Entries 7..9
			// each count only when they are positive.
			for (i2 = 0; i2 < 7; i2++) {
				if (0 < times[i2]) {
					len6 = 7;
				}
				values[i2] = times[i2];
			}
			for (i2 = 7; i2 < 10; i2++) {
				if (0 < times[i2]) {
					len3++;
				}
				values[i2] = times[i2];
			}
			if (0 < len3) {
				headerRows = 2;
			}
			// This gives one title row, two rows per team, two rows per extra entry, and two
			// header rows when there are any extras. For example, len6 7 and len3 2 give 1 + 14 +
			// 4 + 2 = 21 rows.
			length = len6 * 2 + len3 * 2 + headerRows + 1;
			String[] list = new String[length];
			int[] colors = new int[length];
			int[] anchor = new int[length];
			for (i2 = 0; i2 < list.length; i2++) {
				list[i2] = "";
				colors[i2] = 4;
				anchor[i2] = 0;
			}
			list[row] = rankingTopics[menu];
			colors[row] = 1;
			anchor[row] = 0;
			row++;
		
			// Mode 0 ranks ascending (times), the other modes descending.
			for (i2 = 0; i2 < 7; i2++) {
				// This compares every pair and swaps, which leaves ascending order when the test
				// is values[i2] < values[k2] and descending order for the mirrored test.
				for (int k2 = 0; k2 < 7; k2++) {
					int tmp;
					if (0 == menu) {
						if (values[i2] < values[k2]) {
							tmp = values[i2];
							values[i2] = values[k2];
							values[k2] = tmp;
							tmp = order[i2];
							order[i2] = order[k2];
							order[k2] = tmp;
						}
					} else if (values[k2] < values[i2]) {
						tmp = values[k2];
						values[k2] = values[i2];
						values[i2] = tmp;
						tmp = order[k2];
						order[k2] = order[i2];
						order[i2] = tmp;
					}
				}
			}

			// This sorts the caller's counts array in place alongside values 7..9. rankTimeTeams,
			// rankPointTeams and rankScoreTeams keep the sorted order after painting.
			for (i2 = 0; i2 < 3; i2++) {
				for (int k2 = 0; k2 < 3; k2++) {
					int tmp;
					if (0 == menu) {
						if (values[7 + i2] < values[7 + k2]) {
							tmp = values[7 + i2];
							values[7 + i2] = values[7 + k2];
							values[7 + k2] = tmp;
							tmp = counts[i2];
							counts[i2] = counts[k2];
							counts[k2] = tmp;
						}
					} else if (values[7 + k2] < values[7 + i2]) {
						tmp = values[7 + k2];
						values[7 + k2] = values[7 + i2];
						values[7 + i2] = tmp;
						tmp = counts[k2];
						counts[k2] = counts[i2];
						counts[i2] = tmp;
					}
				}
			}
			int rank = 1;
			for (i2 = 0; i2 < 7; i2++) {
				if (0 < len6) {
					if (playerTeam == order[i2]) {
						list[row] = (rank + ": " + teamSelectTexts[order[i2]] + " *");
					} else {
						list[row] = (rank + ": " + teamSelectTexts[order[i2]]);
					}
					anchor[row] = 1;
					row++;
					rank++;
					if (0 == menu) {
						list[row] = formatTime(values[i2]);
					} else {
						list[row] = String.valueOf(values[i2]);
					}
					colors[row] = 8;
					anchor[row] = 1;
					row++;
				}
			}
			if (0 < headerRows) {
				list[row] = "";
				row++;
				list[row] = rankingTopics[menu+3];
				colors[row] = 1;
				anchor[row] = 0;
				row++;
			}
			int rank2 = 1;
			for (i2 = 0; i2 < len3; i2++) {
				list[row] = (rank2 + ": " + teamSelectTexts[counts[i2]]);
				anchor[row] = 1;
				row++;
				rank2++;
				if (0 == menu) {
					list[row] = formatTime(values[7 + i2]);
				} else {
					list[row] = String.valueOf(values[7 + i2]);
				}
				colors[row] = 8;
				anchor[row] = 1;
				row++;
			}
			// With no team results, the title row is replaced by rankingTopics[menu+6] and
			// centred. rankingTopics holds the titles at 0..2, the extra-section headers at 3..5
			// and these texts at 6..8.
			if (len6 <= 0) {
				list[0] = rankingTopics[menu+6];
				colors[0] = 1;
				anchor[0] = 1;
			}
			okmenubits = drawTextList(g, list, colors, anchor, hasComplete);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void paintBgTopics(Graphics g)
	{
		if (!beginScreen(g, 19)) {
			return;
		}
		drawHeading(g, true, bgTopics[2]);
		paintRankingList(g, rankTimes, rankTimeTeams, 0);
		finishFrame();
	}

	public final void paintTopTimes(Graphics g)
	{
		if (!beginScreen(g, 20)) {
			return;
		}

		drawHeading(g, true, bgTopics[3]);
		paintRankingList(g, rankPoints, rankPointTeams, 1);
		finishFrame();
	}

	public final void paintTopScores(Graphics g)
	{
		if (!beginScreen(g, 21)) {
			return;
		}
		drawHeading(g, true, bgTopics[4]);
		paintRankingList(g, rankScores, rankScoreTeams, 2);
		finishFrame();
	}

	public final void drawNumber(Graphics g, int value, int x, int y, int anchor)
	{
		int v = value;
		int div = 1;
		int len = 0;
		// Each digit cell is 6 by 7 pixels.
		if (0 != (anchor & 4)
			&& 0 != (anchor & 1)) { 
			x -= 6 * 1 + 5;
		} else if (0 != (anchor & 1)) { 
			x -= 6;
		}
		// div becomes the highest power of ten not above value, and len becomes the digit count
		// minus one. For example, 305 gives div 100 and len 2, so it draws 3, 0 and 5. A value of
		// 0 draws a single digit.
		while (v >= 10) {
			v /= 10;
			div *= 10;
			len++;
		}
		int idx = 0;
		do {
			int digit = value / div;
			value %= div;
			// With anchor bit 1 the digits are laid out leftwards, so the last digit ends at x.
			if (0 != (anchor & 1)) { 
				drawSpriteFrame(g, digitImage, digit, 6, 7, x - (len - idx)
								* 6, y, 0);
			} else {
				drawSpriteFrame(g, digitImage, digit, 6, 7, x + idx * 6, y, 0);
			}
			div /= 10;
		} while (idx++ != len);
	}

	/**
	 * langId indexes languageCodes. If reading fails, sections assigned before the failure keep
	 * their new values and the rest keep their old ones.
	 */
	public final void loadTexts(int langId)
	{
		try {
			String lang = languageCodes[langId];
			IniFile ini = new IniFile("/text__" + lang + ".txt");

			softkeyLabels = ini.getLines("softkeys");
			helpLines = ini.getLines("help");
			bgTopics = ini.getLines("bg_topics");
			rankingTopics = ini.getLines("ranking_topics");
			teamLeaderNames = ini.getLines("team_leader_names");
			countryNames = ini.getLines("country_names");
			fontStrings = ini.getLines("font");
			menuTexts = ini.getLines("menu");
			stageKm = ini.getLines("stage_km");
			stageTypes = ini.getLines("stage_type");
			memSelectTexts = ini.getLines("mem_select");
			teamSelectTexts = ini.getLines("team_select");
			ingameTexts = ini.getLines("ingame");
			stageSelectTexts = ini.getLines("stage_select");
			// The parsed file is dropped and collected before the caller goes on loading.
			ini.sections.clear();
			ini = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	public final int[] parseIntList(String s2)
	{
		// Every number, including the last, must be followed by a comma. For example, "3,4,5,"
		// yields {3,4,5}. At most 100 values are read, and a non-numeric entry returns null.
		int cursor = 0;
		int spare = 0;
		int count = 0;
		int[] parseInts = new int[100];
		int[] array = null;

		try {
			for (int i = 0; i < parseInts.length; i++) {
				int idx = s2.indexOf(',', cursor);
				parseInts[i] = Integer.parseInt(s2.substring(cursor, idx), 10);
				cursor = idx + 1;
				count++;
				if (s2.length() <= cursor) {
					break;
				}
			}
			array = new int[count];
			System.arraycopy(parseInts, 0, array, 0, count);
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		}
		return array;
	}

	public final void loadXfonts()
	{
		try {
			String lang;
			int langId = languageCount;
			// Each language takes two slots: 2*i for the large font and 2*i+1 for the small one.
			fontImages = new Image[langId * 2];
			fontWidths = new int[langId * 2][];
			fontCharacters = new String[langId];
			for (int i = 0; i < langId; i++) {
				lang = (languageCodes[i]);
				IniFile ini = new IniFile("/xfont__" + lang + ".txt");
				fontWidths[i * 2] = parseIntList(ini.getString("large_width"));
				fontWidths[i * 2 + 1] = parseIntList(ini.getString("small_width"));
				fontCharacters[i] = (ini.getString("character"));
				ini.sections.clear();
				ini = null;
				System.gc();
				fontImages[i * 2] = getBankImage(("/xf__"
										 + lang + ".bin"), 0);

				fontImages[i * 2 + 1] = getBankImage(("/xf__"
							+ lang + ".bin"), 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void loadFontForLanguage(int langId)
	{
		try {
			String lang = (languageCodes[langId]);
			if (0 == "en".compareTo(lang)) {
				fontImages = new Image[2];
				fontCharacters = new String[1];
				fontWidths = new int[2][];
			} else {
				fontImages = new Image[4];
				fontCharacters = new String[2];
				fontWidths = new int[4][];
			}
			// English is always loaded into slots 0 and 1, and any other language goes into slots
			// 2 and 3.
			IniFile ini = new IniFile("/xfont__en.txt");
			fontWidths[0] = parseIntList(ini.getString("large_width"));
			fontWidths[1] = parseIntList(ini.getString("small_width"));
			fontCharacters[0] = (ini.getString("character"));
			ini.sections.clear();
			ini = null;
			System.gc();
			fontImages[0] = getBankImage(("/xf__en.bin"), 0);
			fontImages[1] = getBankImage(("/xf__en.bin"), 1);

			if (0 != "en".compareTo(lang)) {
				IniFile iniLang = new IniFile(("/xfont__" + lang + ".txt"));
				fontWidths[2] = parseIntList(iniLang.getString("large_width"));
				fontWidths[3] = parseIntList(iniLang.getString("small_width"));
				fontCharacters[1] = iniLang.getString("character");
				iniLang.sections.clear();
				iniLang = null;
				System.gc();
				fontImages[2] = getBankImage(("/xf__"
									+ lang + ".bin"), 0);
				fontImages[3] = getBankImage(("/xf__"
					+ lang + ".bin"), 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void loadAssets()
	{
		try {
			setSoftKeyLabel(0, null);
			setSoftKeyLabel(1, null);
			loadPhase = 0;
			if (loadPhase == 0) {
				DataInputStream dis = openResource("/param.bin");
				// param.bin starts with a short giving the number of bytes that follow.
				dis.read(paramData = new byte[dis.readShort()]);
				dis.close();
				System.gc();
				try {
					Thread.sleep(20);
				} catch (Exception e) {
				}
				allocateImageArrays();

				loadImageSets();
				if (loadingImages == null) {
					loadingImages = new Image[1];
				}
				copyImageBank("/loading.bin", loadingImages,
							  0, 1, 0);
				splashImage = Image.createImage("/h.png");
				splashImage2 = Image.createImage("/h2.png");
				// The intro indicator runs one step per screen column, pausing 1 ms for each.
				for (int step = 0; step < screenWidth; step++) {
					drawIndicator(graphics, step);
					Thread.sleep(1);
				}
				// The splash images are released once shown to free heap before the map data
				// loads.
				splashImage = null;
				splashImage2 = null;

				loadMapData();

				Thread.sleep(1000);
				try {
					// If the sound player cannot be created, soundPlayer stays null.
					soundPlayer = SoundPlayer.getInstance();
				} catch (Exception e) {}
				digitImage = getBankImage("/window.bin", 1);
				menuBgImages = new Image[10];
				copyImageBank("/menu_bg.bin",
							  menuBgImages,
							  0, 10, 0);
										  
				try {
					titleImage = Image.createImage("/tdf.png");
					Thread.sleep(50);
				} catch (Exception e) {
				}
				drawBackdrop(graphics);
				Thread.sleep(3000);
				titleImage = null;
				
			}
		} catch (Exception e) {
		}
		// This runs even when loading throws, so the next paintLoading call is not held back by an
		// old progress value.
		loadingProgress = 0;
	}
	
	public final void paintLoading(Graphics g, int progress)
	{
		// The bar never moves backwards; 100 always draws and then resets it.
		if ((progress != 100) && progress < loadingProgress) {
			return;
		}
		loadingProgress = (progress);
		if (!beginScreen(g, 13)) {
			return;
		}
		int clamped = progress;

		setOffset(0, 0);
		setColor(g, COLOR_GLOW);
		fillRect(g, 0, 0, screenWidth, screenHeight);
		setColor(g, packRgb(255, 255, 255));

		fillRect(g, 0, getHighlightWidth((screenHeight) / 3), getHighlightWidth(screenWidth), getHighlightWidth((screenHeight) / 3));
		// release is set only when the array had to be created here.
		boolean release = false;
		if (loadingImages == null) {
			loadingImages = new Image[1];
			release = true;
		}
		copyImageBankRange("/loading.bin", loadingImages,
					  0, 1, 0, release);
		int startX = 0;
		int startY = 0;
		int centerY = (screenHeight) / 2;
		int margin = 0;
		int cursor = screenWidth - 2 * margin;
		int cursor2 = 0;
		// Only the bar width is clamped; loadingProgress keeps the raw value. At 128 pixels wide,
		// progress 50 draws 64-pixel bars.
		if (clamped > 100) {
			clamped = 100;
		}
		if (loadingImages != null) {
			g.drawImage(loadingImages[0],
						(screenWidth - loadingImages[0].getWidth()) / 2,
						centerY, 2 | 4);
			setColor(g, COLOR_GLOW);

			// These are 1-pixel bars: one grows from the left under the image, the other from the
			// right above it.
			g.fillRect(margin, centerY + loadingImages[0].getHeight() / 2 - 2, cursor * clamped / 100,
					   cursor2 + 1);
			g.fillRect(screenWidth - cursor * clamped / 100, centerY - loadingImages[0].getHeight() / 2 + 2,
					   cursor * clamped / 100,
					   cursor2 + 1);
		}
		setColor(g, packRgb(0, 0, 0));

		paintState = 1;
		drawString(g, softkeyLabels[12], 
				   getHighlightWidth((screenWidth) / 2),
				   getHighlightWidth(centerY - getHighlightWidth(mainFont.getHeight()) / 2), 0x11);
		paintState = 0;

		finishFrame();
		try {
			Thread.sleep(1);
		} catch (Exception e) {
		}
		System.gc();

		// Reaching 100 resets the guard so the next loading sequence can start from 0.
		if (progress == 100) {
			loadingProgress = (0);
		} else {
			loadingProgress = (progress);
		}
	}

	public static final void drawTimeText(Graphics g, int time, int x, int y)
	{
		paintState = 0;
		drawString(g, formatTime(time), x, y, 0x11);
	}

	// time is counted in tenths of a second
	public static String formatTime(int time)
	{
		StringBuffer timeStr = new StringBuffer();
		if (time / 36000 != 0) {
			timeStr.append(time / 36000);
			timeStr.append(':');
			time = time % 36000;
		}

		if (time / 600 % 60 < 10) {
			timeStr.append('0');
		}
		timeStr.append(time / 600 % 60);
		timeStr.append(':');
		if (time / 10 % 60 < 10) {
			timeStr.append('0');
		}
		timeStr.append(time / 10 % 60);
		timeStr.append(':');

		timeStr.append(time % 10);
		return timeStr.toString();

	}

	// Draws one cell of a sprite sheet laid out in rows of equally sized frames.
	public static void drawSpriteFrame(Graphics g, Image image, int frame,
								 int iconW, int iconH, int x, int y, int anchor)
	{
		try {
			int sheetWidth = (image).getWidth();
			sheetWidth = getHighlightWidth(sheetWidth);
			// cw is the number of frames per sheet row. For example, a 60-pixel sheet with 6-pixel
			// frames holds 10 per row, so frame 13 is cut from (18, 7).
			int cw = sheetWidth / iconW;
			// Anchor bit 1 centres horizontally, bit 2 centres vertically and bit 4 aligns the
			// bottom edge.
			if ((anchor & 1) != 0) {
				x -= iconW / 2;
			}
			if ((anchor & 2) != 0) {
				y -= iconH / 2;
			} else if((anchor & 4) != 0) {
				y -= iconH;
			}
			if(x < screenWidth2 || x+iconW> 0||  y+iconH>0 || y<iconH)
			{
				drawImageRegion(g, (image), x, y, frame % cw * iconW,
								frame / cw * iconH, iconW, iconH);
			}
		} catch (Exception e) {
		}
	}

	public static void drawSpriteAt(Graphics g, Image image, int x, int y, int sx, int sy,
							  int w, int h, boolean flip)
	{
		try {
			if (offsetX + x < screenWidth && offsetX + x > 0 - (image).getWidth())
			{
				clearRegion(g, x, y, w, h);

				// The sheet is shifted by -sx, -sy so that the wanted cell lands at x, y.
				g.drawImage((image),
						offsetX + x - sx, offsetY + y - sy,
							0x10 | 4);
				// This leaves clipPending set so that the next whole-image or text draw first
				// calls clearRegion over the full screen.
				clipPending = true;
			}
		} catch (Exception e) {
		}
	}
	public static void drawImageRegion(Graphics g , Image image, int x,
								int y, int sx, int sy, int w, int h)
	{
		try {
			if (offsetX + x < screenWidth && offsetX + x > 0 - (image).getWidth()) {
				clearRegion(g, x, y, w, h);
				g.drawImage((image),
						offsetX + x - sx, offsetY + y - sy,
							0x10 | 4);
				clipPending = true;
			}
		} catch (Exception e) {
		}
	}
	public static void drawImageAt(Graphics g , Image image, int x, int y, int anchor, boolean clip)
	{
		if (g == null || image == null) {
			return;
		}
		
		// This resets the full-screen region left by an earlier region draw. Without it the image
		// could be cut to the last sprite's bounds.
		if (clipPending) {
			clearRegion(g, -offsetX, -offsetY, screenWidth, screenHeight);
			clipPending = false;
		}
		g.drawImage((image), offsetX + x, offsetY + y, anchor);
	}

	public static void drawImageNoFlip(Graphics g , Image image, int x, int y, int anchor)
	{
		if (g == null || image == null) {
			return;
		}
		
		if (clipPending) {
			clearRegion(g, -offsetX, -offsetY, screenWidth, screenHeight);
			clipPending = false;
		}
		g.drawImage((image), offsetX + x, offsetY + y, anchor);
	}
	
}
