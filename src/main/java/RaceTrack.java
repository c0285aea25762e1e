/*
 * Draws a scrolling pseudo-3D track of ten depth columns with side pieces, trees, pickups, a
 * minimap marker and a race clock, and advances it over time. Each update adds speed to a
 * thousandths fraction and steps frame whenever it reaches 1000. paint and drawColumn then scale
 * every sprite by horizonY divided by its column's depth, and shift it by the interpolated lateral
 * position. Per-frame offsets and pickup flags come from the track's .run resource, while three
 * keyframe tables move the minimap marker. Callers use loadTrack, then start, then activate when
 * the race begins, then setSpeed while it runs, and stop to return to the looping idle run.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceTrack extends GameLayer {

	private final int laneCount = 3;
	private final int layerCount = 3;
	private final int columnCount = 10;
	private final int scrollLimit = 500;
	/**
	 * Fixed-point divisor for scrollPosition. paint draws at scrollPosition / 2500 pixels, and
	 * update wraps the value within the image width times this unit.
	 */
	private final int scrollUnit = 2500;
	private Image upperImages[] = new Image[layerCount];
	private Image midImages[] = new Image[layerCount];
	private Image lowerImages[] = new Image[layerCount];
	private Image postImages[] = new Image[layerCount];
	private Image frameImages[][] = new Image[laneCount][layerCount];
	private Image upperFlipImages[] = new Image[layerCount];
	private Image midFlipImages[] = new Image[layerCount];
	private Image lowerFlipImages[] = new Image[layerCount];
	private Image postFlipImages[] = new Image[layerCount];
	private Image frameFlipImages[][] = new Image[laneCount][layerCount];
	private Image finishImage;
	private Image treeImages[] = new Image[layerCount];
	private Image targetImages[] = new Image[layerCount];
	private Image eltonImages[] = new Image[layerCount];
	private Image peanutImages[] = new Image[layerCount];
	private Image trackImage;
	private Image minimapImage;
	private Image wokImage;
	/**
	 * Keyframe frame numbers for each track. Each row pairs index by index with the same row of
	 * heightTable and offsetTable, and update interpolates between neighbouring keyframes to place
	 * the minimap marker.
	 */
	private int positionTable[][] = {
		{ 0, 6, 7, 11, 15, 19, 20, 22, 24, 26, 28, 31, 33, 36, 39, 41, 44, 46, 48, 49, 50, 53, 59, 64, 70, 61, 70, 72, 73, 75, 77, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 90, 92, 93, 95, 97, 99, 100, 101, 103, 106, 110, 115, 122, 128, 129, 131, 132, 134, 138, 143, 148, 151, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165, 166, 167, 170, 171, 173, 175, 177, 179, 181, 184, 186, 190, 191, 193, 195, 197, 198, 200, 202, 203, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 224, 226, 228, 229, 238, 239, 240, 241, 243, 250 },
		{ 0, 6, 7, 17, 20, 21, 24, 27, 30, 33, 36, 39, 41, 44, 46, 51, 55, 58, 61, 64, 68, 71, 75, 80, 85, 90, 97, 99, 101, 104, 106, 108, 109, 110, 111, 112, 115, 117, 121, 124, 126, 130, 133, 138, 142, 145, 148, 152, 156, 160, 167, 170, 174, 178, 182, 184, 186, 189, 192, 196, 200, 203, 206, 210, 212, 214, 218, 222, 225, 227, 232, 236, 241, 250 },
		{ 0, 6, 8, 10, 12, 13, 17, 25, 34, 39, 44, 48, 51, 54, 60, 68, 74, 80, 82, 84, 86, 88, 90, 92, 94, 96, 105, 114, 116, 118, 120, 123, 124, 126, 127, 128, 129, 130, 131, 132, 133, 136, 140, 145, 150, 154, 158, 160, 163, 166, 170, 174, 177, 180, 186, 190, 194, 200, 206, 211, 215, 219, 223, 227, 230, 234, 238, 244, 250 },
		{ 0, 6, 13, 19, 26, 30, 33, 35, 37, 39, 42, 46, 48, 50, 52, 54, 56, 58, 60, 66, 72, 78, 84, 96, 98, 99, 100, 102, 104, 106, 108, 109, 111, 113, 115, 117, 121, 122, 123, 126, 128, 132, 134, 138, 144, 148, 150, 152, 154, 156, 158, 160, 164, 167, 170, 174, 178, 181, 185, 188, 191, 195, 208, 211, 216, 224, 230, 236, 242, 245, 250 }
		};
	private int heightTable[][] = {
		{ 33, 33, 32, 32, 31, 31, 30, 27, 27, 26, 26, 25, 25, 25, 25, 26, 26, 27, 27, 28, 29, 31, 31, 32, 32, 33, 33, 33, 33, 32, 32, 32, 31, 30, 30, 27, 25, 24, 22, 21, 17, 16, 16, 15, 15, 14, 14, 13, 13, 12, 12, 13, 13, 14, 14, 15, 22, 22, 23, 24, 24, 24, 25, 25, 24, 24, 22, 19, 17, 17, 16, 16, 17, 17, 18, 19, 19, 20, 24, 25, 25, 26, 26, 26, 26, 26, 26, 25, 25, 24, 24, 23, 22, 22, 17, 17, 16, 16, 16, 16, 15, 15, 14, 13, 11, 11, 10, 10, 10, 9, 9, 8, 3, 3, 2, 2, 1, 1 },
		{ 23, 23, 24, 29, 29, 28, 28, 27, 27, 26, 25, 24, 24, 23, 23, 20, 19, 19, 16, 16, 15, 15, 14, 11, 11, 10, 10, 9, 9, 7, 7, 4, 4, 2, 2, 1, 1, 2, 2, 4, 4, 6, 6, 9, 9, 10, 10, 5, 5, 7, 10, 11, 14, 16, 16, 14, 14, 17, 18, 19, 20, 23, 24, 24, 23, 23, 25, 27, 29, 32, 34, 34, 32, 22 },
		{ 31, 31, 30, 30, 29, 29, 23, 20, 19, 19, 18, 15, 14, 14, 11, 8, 8, 3, 2, 2, 1, 1, 2, 2, 3, 3, 6, 8, 11, 11, 16, 16, 14, 14, 15, 17, 20, 20, 22, 22, 23, 23, 22, 22, 21, 23, 25, 26, 27, 28, 30, 31, 31, 34, 37, 40, 40, 42, 45, 47, 49, 52, 54, 54, 52, 52, 54, 56, 60 },
		{ 28, 28, 27, 23, 22, 18, 17, 14, 12, 12, 13, 16, 17, 15, 15, 14, 14, 12, 10, 7, 4, 1, 1, 9, 10, 11, 13, 13, 16, 17, 17, 18, 18, 19, 23, 28, 28, 27, 27, 24, 22, 22, 24, 26, 29, 31, 34, 34, 35, 35, 33, 33, 33, 34, 37, 40, 44, 44, 45, 45, 46, 50, 51, 51, 52, 54, 54, 57, 58, 58, 53 }
		};
	private int offsetTable[][] = {
		{ 0, 3, 3, 4, 4, 5, 5, 5, 6, 6, 7, 7, 8, 9, 10, 10, 11, 11, 12, 12, 12, 12, 13, 13, 14, 14, 15, 16, 17, 17, 18, 19, 19, 19, 20, 20, 18, 16, 14, 13, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 18, 18, 19, 19, 20, 20, 20, 21, 21, 21, 22, 23, 23, 25, 25, 27, 28, 28, 29, 31, 31, 33, 33, 35, 35, 35, 36, 36, 36, 36, 37, 37, 38, 39, 40, 41, 42, 42, 43, 43, 44, 44, 45, 46, 46, 45, 45, 44, 43, 42, 41, 40, 40, 40, 40, 41, 41, 42, 46, 46, 47, 48, 48, 47, 47, 46, 46, 36 },
		{ 1, 7, 7, 12, 15, 15, 16, 16, 17, 17, 17, 17, 16, 16, 15, 12, 12, 11, 11, 12, 12, 14, 14, 15, 14, 14, 9, 9, 7, 7, 6, 6, 7, 7, 9, 9, 15, 15, 17, 17, 18, 18, 17, 17, 18, 18, 20, 24, 27, 29, 29, 27, 27, 29, 32, 33, 36, 36, 38, 37, 36, 36, 37, 40, 40, 42, 44, 44, 41, 41, 43, 46, 48, 48 },
		{ 1, 5, 5, 7, 7, 9, 12, 12, 10, 4, 3, 3, 4, 14, 15, 14, 12, 12, 13, 16, 16, 22, 22, 26, 26, 27, 27, 24, 22, 21, 23, 26, 28, 31, 33, 34, 34, 33, 33, 31, 31, 28, 28, 26, 23, 21, 21, 22, 23, 24, 24, 23, 18, 15, 15, 18, 22, 24, 24, 20, 18, 18, 20, 23, 24, 26, 28, 28, 23 },
		{ 1, 10, 12, 12, 11, 6, 6, 5, 7, 9, 10, 13, 15, 14, 15, 15, 16, 17, 15, 12, 12, 15, 20, 28, 28, 27, 27, 26, 26, 27, 31, 31, 33, 34, 34, 29, 25, 25, 24, 24, 22, 19, 17, 15, 15, 18, 18, 17, 17, 14, 13, 12, 10, 9, 9, 13, 13, 11, 10, 9, 8, 8, 9, 14, 15, 15, 14, 14, 15, 18, 22 }
		};
	private int currentHeight;
	private int currentOffset;
	private int segmentIndex;
	/**
	 * depthUnit is the depth step between columns, and horizonY is both the depth of column 0 at
	 * fraction 0 and the scale numerator. So column 0 draws at full size: channelScale * 6666 /
	 * 6666 = 30.
	 */
	private int depthUnit = 3333;
	private int horizonY = 6666;
	private int centerX = 88;
	private int baseY = 162;
	private int channelScale = 30;
	private int bumpScale = 5;
	private int farScale = 300;
	private int tiltOffset = -25;
	private int columnXOffsets[] = { -12, -11, -11, -10, -8, -1, -1, -1, -2, -2 };
	private int columnYOffsets[] = { -24, -24, -24, -24, -24, -24, -24, -24, -24, -24, -24 };
	private int columnDepthOffsets[] = { 0, 0, 0, 0, 0, 1, 0, -1, -3, -3 };
	private int nearScale = 80;
	private int tiltBase = -50;
	private int treeSpacingX = -28;
	private int treeSpacingY = -20;
	private int peanutScale = 10;
	private int peanutLift = 5;
	private int clockX = 166;
	private int clockY = 10;
	/**
	 * Progress toward the next frame, in thousandths. speed is added to it on every update.
	 */
	private int fraction = 0;
	private int speed = 250;
	private int frame = 0;
	private int scrollPosition = 0;
	private int position = 0;
	private byte offsetData[];
	private byte flagData[];
	/**
	 * Flag of the frame passed on the latest update, or 0 when that update did not cross a frame.
	 */
	private int lastStep;
	private int laneColor = 0xFFFFFF;
	private int textColor = 0xE4EDFF;
	private boolean racing = false;
	private boolean started = false;
	/**
	 * Grows by 100 per update while running. paint reads it as tenths via /100 and as minutes via
	 * /60000.
	 */
	private int elapsedTime;
	private int trackIndex;
	private Image digitImages[] = new Image[12];

	public RaceTrack()
	{
		for (int index = 0; index < layerCount; index++)
		{
			upperImages[index] = GraphicsTools.loadImage("/e" + (index + 1) + "_u.png");
			midImages[index] = GraphicsTools.loadImage("/e" + (index + 1) + "_m.png");
			lowerImages[index] = GraphicsTools.loadImage("/e" + (index + 1) + "_o.png");
			postImages[index] = GraphicsTools.loadImage("/e" + (index + 1) + "_p.png");
			upperFlipImages[index] = GraphicsTools.loadImage("/e" + (index + 1) + "_u_f.png");
			midFlipImages[index] = GraphicsTools.loadImage("/e" + (index + 1) + "_m_f.png");
			lowerFlipImages[index] = GraphicsTools.loadImage("/e" + (index + 1) + "_o_f.png");
			postFlipImages[index] = GraphicsTools.loadImage("/e" + (index + 1) + "_p_f.png");
			for (int lane = 0; lane < laneCount; lane++)
			{
				frameImages[lane][index] = GraphicsTools.loadImage("/e" + (index + 1) + "_" + (lane + 1) + ".png");
				frameFlipImages[lane][index] = GraphicsTools.loadImage("/e" + (index + 1) + "_" + (lane + 1) + "_f.png");
			}
			treeImages[index] = GraphicsTools.loadImage("/baum_" + (index + 1) + ".png");
			targetImages[index] = GraphicsTools.loadImage("/ziel_" + (index + 1) + ".png");
			eltonImages[index] = GraphicsTools.loadImage("/elton_" + (index + 1) + ".png");
			peanutImages[index] = GraphicsTools.loadImage("/erdnuss_" + (index + 1) + ".png");
		}
		finishImage = GraphicsTools.loadImage("/e4.png");
		for (int index = 0; index < 12; index++)
			digitImages[index] = GraphicsTools.loadImage("/" + index + ".png");
		wokImage = GraphicsTools.loadImage("/wokposition.png");
		// The value -1 matches no track, so loadTrack(0) always loads its resources here.
		trackIndex = -1;
		loadTrack(0);
	}

	public void paint(Graphics g)
	{
		int scroll = scrollPosition / scrollUnit;
		g.drawImage(trackImage, scroll, 0, Graphics.LEFT | Graphics.TOP);
		// Drawing the image again, one width to the left, fills the gap left by the wrapping
		// scroll.
		g.drawImage(trackImage, scroll - trackImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
		g.setColor(0xFFFFFF);
		g.fillRect(0, trackImage.getHeight(), g.getClipWidth(), g.getClipHeight() - trackImage.getHeight());
		g.drawImage(finishImage, centerX + (position * 9) / 10, baseY, Graphics.HCENTER | Graphics.BOTTOM);
		// Columns are drawn from far to near so that nearer sprites cover farther ones.
		for (int index = columnCount - 1; index >= 0; index--)
		{
			// Depth shrinks as fraction grows, so sprites slide toward the viewer between frame
			// steps. With fraction 500, column 1 sits at 6666 + 3333 - 1666 = 8333.
			int depth = horizonY + index * depthUnit - (depthUnit * fraction / 1000);
			// Farther columns shift more for the same lateral position: position 10 at column 5
			// with fraction 0 gives offset 5.
			int offset = (position * index - (position * fraction) / 1000) / 10;
			// isFinal marks the column that shows the track's last entry, where frame + index
			// equals the data length.
			drawColumn(g, position, index, offset, depth, getFlagAt(frame + index), (frame + index) == offsetData.length);
		}
		if (racing)
		{
			// The clock shows minutes, seconds and tenths, drawn right to left with images 10 and
			// 11 as separators. For elapsedTime 83400, tenths is 4, seconds is 83 % 60 = 23 (drawn
			// as 3 then 2), and minutes is 83400 / 60000 = 1.
			int time = elapsedTime / 100;
			int timeX = clockX;
			g.drawImage(minimapImage, 3, 3, Graphics.LEFT | Graphics.TOP);
			// The marker's x comes from currentHeight and its y from currentOffset, both relative
			// to the minimap drawn at (3, 3).
			g.drawImage(wokImage, 3 + currentHeight, 3 + currentOffset, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(digitImages[time % 10], timeX, clockY, Graphics.RIGHT | Graphics.TOP);
			time /= 10;
			time %= 60;
			timeX -= digitImages[0].getWidth() + 1;
			g.drawImage(digitImages[10], timeX, clockY, Graphics.RIGHT | Graphics.TOP);
			timeX -= digitImages[10].getWidth() + 1;
			g.drawImage(digitImages[time % 10], timeX, clockY, Graphics.RIGHT | Graphics.TOP);
			timeX -= digitImages[0].getWidth() + 1;
			time /= 10;
			g.drawImage(digitImages[time % 10], timeX, clockY, Graphics.RIGHT | Graphics.TOP);
			timeX -= digitImages[0].getWidth() + 1;
			g.drawImage(digitImages[11], timeX, clockY, Graphics.RIGHT | Graphics.TOP);
			timeX -= digitImages[11].getWidth() + 1;
			// update caps elapsedTime at 599900, so this index is at most 9.
			g.drawImage(digitImages[elapsedTime / 60000], timeX, clockY, Graphics.RIGHT | Graphics.TOP);
		}
	}

	/**
	 * Draws one depth slice: an optional tree, the left and right lane pieces, and an optional
	 * pickup. Column 0 is the nearest.
	 */
	public void drawColumn(Graphics g, int position, int column, int offset, int depth, int flag, boolean isFinal)
	{
		// Maps columns 0-4 to image set 0, 5-7 to 1 and 8-9 to 2, using Java truncation toward
		// zero (-2 / 3 is 0). This keeps indexes within layerCount only while columnCount stays 10.
		int type = (column - laneCount + 1) / laneCount;
		// Sizes shrink with depth. At column 9 with fraction 0 the depth is 36663, so 30 * 6666 /
		// 36663 gives 5, against 30 at column 0. The offset moves both sides by the same amount in
		// the same direction.
		int leftWidth = (channelScale * horizonY / depth) - offset;
		int rightWidth = (channelScale * horizonY / depth) + offset;
		int frontHeight = (bumpScale * horizonY / depth) + columnDepthOffsets[column];
		int postWidth = (farScale * horizonY / depth) - offset;
		int postHeight = (tiltOffset * horizonY / depth);
		int treeWidth = (nearScale * horizonY / depth) - offset;
		int treeWidthFlip = (nearScale * horizonY / depth) + offset;
		int treeHeight = (tiltBase * horizonY / depth);

		// 20 - frame % 20 lies in 1..20, so a left tree appears only in columns 1 to 9. It moves
		// one column nearer per frame, and a new one enters every 20 frames. At the track end the
		// target image is drawn instead.
		if (((20) - (frame % 20)) == column || isFinal)
		{
			int x = centerX - treeWidth + treeSpacingX;
			int y = baseY + treeHeight + treeSpacingY;
			if (isFinal)
				g.drawImage(targetImages[type], x, y, Graphics.LEFT | Graphics.BOTTOM);
			else
				g.drawImage(treeImages[type], x, y, Graphics.HCENTER | Graphics.BOTTOM);
		}

		{
			int x = centerX - leftWidth;
			int y = baseY + frontHeight;
			g.drawImage(upperImages[type], x, y, Graphics.RIGHT | Graphics.BOTTOM);
			x -= upperImages[type].getWidth();
			y -= upperImages[type].getHeight();
			g.drawImage(midImages[type], x, y, Graphics.LEFT | Graphics.BOTTOM);
			g.setColor(laneColor);
			y -= midImages[type].getHeight();
			// Lower pieces appear in columns 0, 1 and 5 to 9, and the post appears only in column
			// 0.
			if (column < 2 || column > 4)
			{
				g.drawImage(lowerImages[type], x, y, Graphics.LEFT | Graphics.BOTTOM);
				if (column < 1)
				{
					y -= lowerImages[type].getHeight();
					g.drawImage(postImages[type], x, y, Graphics.LEFT | Graphics.BOTTOM);
				}
			}
			x += columnXOffsets[column];
			y = baseY + postHeight + columnYOffsets[column];
			int number = 0;
			// Frame image 1 or 2 replaces 0 once position passes 5 or 8. The right side mirrors
			// this for negative positions.
			if (position > 5)
				number = position > 8 ? 2 : 1;
			g.drawImage(frameImages[number][type], x, y, Graphics.LEFT | Graphics.BOTTOM);
		}

		// Right-side trees use the same cycle shifted by 10 frames, so they alternate with the
		// left ones.
		if ((20) - ((frame + 10) % 20) == column)
		{
			int x = centerX + treeWidthFlip - treeSpacingX;
			int y = baseY + treeHeight + treeSpacingY;
			g.drawImage(treeImages[type], x, y, Graphics.HCENTER | Graphics.BOTTOM);
		}

		{
			int x = centerX + rightWidth;
			int y = baseY + frontHeight;
			g.drawImage(upperFlipImages[type], x, y, Graphics.LEFT | Graphics.BOTTOM);
			x += upperFlipImages[type].getWidth();
			y -= upperFlipImages[type].getHeight();
			g.drawImage(midFlipImages[type], x, y, Graphics.RIGHT | Graphics.BOTTOM);
			g.setColor(laneColor);
			y -= midFlipImages[type].getHeight();
			if (column < 2 || column > 4)
			{
				g.drawImage(lowerFlipImages[type], x, y, Graphics.RIGHT | Graphics.BOTTOM);
				if (column < 1)
				{
					y -= lowerFlipImages[type].getHeight();
					g.drawImage(postFlipImages[type], x, y, Graphics.RIGHT | Graphics.BOTTOM);
				}
			}
			x -= columnXOffsets[column];
			y = baseY + postHeight + columnYOffsets[column];
			int number = 0;
			if (position < -5)
				number = position < -8 ? 2 : 1;
			g.drawImage(frameFlipImages[number][type], x, y, Graphics.RIGHT | Graphics.BOTTOM);
		}

		// Pickups stay hidden until activate. Flag bit 0 puts the pickup on the right when set,
		// and bit 1 chooses eltonImages over peanutImages.
		if (flag != 0 && started)
		{
			int peanutSpace = peanutScale * horizonY / depth;
			int x;
			int y = baseY + peanutLift * horizonY / depth;
			if ((flag & 1) == 0)
				x = centerX - (peanutSpace - offset);
			else
				x = centerX + (peanutSpace + offset);
			g.drawImage((flag & 2) == 2 ? eltonImages[type] : peanutImages[type], x, y, Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	public void update()
	{
		fraction = fraction + speed;
		// Crossing 1000 steps one frame and keeps the remainder, so speed 250 steps a frame every
		// fourth update.
		if (fraction >= 1000)
		{
			fraction = fraction - 1000;
			lastStep = getFlagAt(frame);
			frame++;

			// Outside a race, the frame loops back to 0 after passing the track end, which gives
			// an endless idle run.
			if (frame > offsetData.length && !racing)
				frame = 0;

			// Past the last keyframe, the marker stays on the final table entry.
			if (frame >= positionTable[trackIndex][positionTable[trackIndex].length - 1])
			{
				currentHeight = heightTable[trackIndex][positionTable[trackIndex].length - 1];
				currentOffset = offsetTable[trackIndex][positionTable[trackIndex].length - 1];
			}
			else
			{
				// segmentIndex advances at most one keyframe per frame step. loadTrack resets it
				// to 0.
				if (frame >= positionTable[trackIndex][segmentIndex + 1])
					segmentIndex++;
				int heightA = heightTable[trackIndex][segmentIndex];
				int heightB = heightTable[trackIndex][segmentIndex + 1];
				int offsetA = offsetTable[trackIndex][segmentIndex];
				int offsetB = offsetTable[trackIndex][segmentIndex + 1];
				int positionA = positionTable[trackIndex][segmentIndex];
				int positionB = positionTable[trackIndex][segmentIndex + 1];
				// The slope is scaled by 100 before the integer divide. On track 0, segment 0 runs
				// from offset 0 at frame 0 to offset 3 at frame 6, so frame 4 gives 0 + (300 / 6)
				// * 4 / 100 = 2.
				currentHeight = heightA + ((heightB - heightA) * 100 / (positionB - positionA)) * (frame - positionA) / 100;
				currentOffset = offsetA + ((offsetB - offsetA) * 100 / (positionB - positionA)) * (frame - positionA) / 100;
			}
		}
		else
			lastStep = 0;
		// Blends this frame's offset with the next frame's offset by fraction. Frames out of range
		// read as 0.
		position = getOffsetAt(frame);
		position = position + (getOffsetAt(frame + 1) - position) * fraction / 1000;
		// Scrolls against the position. Position 10 at speed 250 subtracts 1250, which is half a
		// pixel at scrollUnit 2500. The wrap below keeps the value within one image width.
		scrollPosition = scrollPosition - (position * speed * scrollLimit / 1000);
		if (scrollPosition < 0)
			scrollPosition = scrollPosition + (trackImage.getWidth() * scrollUnit);
		else if (scrollPosition > (trackImage.getWidth() * scrollUnit))
			scrollPosition = scrollPosition - (trackImage.getWidth() * scrollUnit);
		// Time counts only after activate, and only until the frame passes the track end.
		if (racing && started && !(frame > offsetData.length))
			elapsedTime = elapsedTime + 100;
		if (elapsedTime > 599900)
			elapsedTime = 599900;
	}

	public void loadTrack(int index)
	{
		// Resources reload only when the index changes. The minimap state resets on every call, so
		// restarting the same track puts the marker back at its start.
		if (trackIndex != index)
		{
			trackImage = null;
			offsetData = null;
			flagData = null;
			trackImage = GraphicsTools.loadImage("/run" + index + ".png");
			minimapImage = GraphicsTools.loadImage("/map" + index + ".png");
			loadTrackData("/" + index + ".run");
			trackIndex = index;
		}
		currentHeight = heightTable[trackIndex][0];
		currentOffset = offsetTable[trackIndex][0];
		segmentIndex = 0;
	}

	public void start()
	{
		this.frame = 0;
		elapsedTime = 0;
		// Speed 0 and an unset started flag hold the track still, with the clock stopped, until
		// activate and setSpeed.
		speed = 0;
		position = 0;
		racing = true;
	}

	public void stop()
	{
		racing = false;
		started = false;
		// Restores the idle speed that the constructor starts with.
		speed = 250;
		position = 0;
	}

	public void activate()
	{
		started = true;
	}

	public boolean isStarted()
	{
		return started;
	}
	
	public boolean isFinished()
	{
		// Turns true once the frame moves past the last data entry. From then on, update stops
		// adding to elapsedTime.
		return frame > offsetData.length;
	}

	public int getSpeed()
	{
		return speed;
	}

	public void setSpeed(int speed)
	{
		this.speed = speed;
	}

	public int getPosition()
	{
		return position;
	}

	public int getElapsedTime()
	{
		return elapsedTime;
	}

	public int getLastStep()
	{
		return lastStep;
	}

	public int getTrackLength()
	{
		return offsetData.length;
	}

	public int getFrame()
	{
		return frame;
	}
	
	public int getTrackIndex()
	{
		return trackIndex;
	}

	public int findFlaggedFrame()
	{
		// Scans the current frame and the next eight. Returns the first flag with bit 1 set, not
		// its frame number, or 0 if none is found.
		for (int index = 0; index < 9; index++)
		{
			int flag = getFlagAt(frame + index);
			if ((flag & 2) == 2)
				return flag;
		}
		return 0;
	}

	private void loadTrackData(String file)
	{
		DataInputStream inputStream = new DataInputStream(getClass().getResourceAsStream(file));
		try
		{
			// Resource layout: a big-endian 16-bit count, then that many offset bytes, then the
			// same number of flag bytes.
			int length = inputStream.readShort();
			offsetData = new byte[length];
			flagData = new byte[length];
			GraphicsTools.readFully(inputStream, offsetData, length);
			GraphicsTools.readFully(inputStream, flagData, length);
		}
		catch (Exception e) { }
		finally
		{
			try { inputStream.close(); } catch (Exception e) { }
		}
	}

	private int getOffsetAt(int index)
	{
		// Indexes outside the data read as 0, which lets paint and update look past either end of
		// the track.
		if (index < 0 || index >= offsetData.length)
			return 0;
		return offsetData[index];
	}

	private int getFlagAt(int index)
	{
		// flagData is allocated with the same length as offsetData, so one bound serves both
		// arrays.
		if (index < 0 || index >= offsetData.length)
			return 0;
		return flagData[index];
	}

}
