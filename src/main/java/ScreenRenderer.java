import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ── ScreenRenderer ──────────────────────────────────────────────────────────────
// Owns all rendering: menus, HUD, world, loading and map screens.
// Also holds the static screen-layout values (screenWidth/Height, colors, etc.).
// Reads from Board, Walker, Ball and MenuController directly.
//
// Sections:
//   Layout and paint          – main frame dispatcher (paintView), layoutScreen()
//   World and playfield       – drawWorld, drawBonusLabels, drawProgressBar
//   Loading and map           – drawLoading, drawMap, scaleCoord, drawSlidingImage
//   Menus and text            – drawEdgeLines, drawTextMenu, drawTextHeader, drawDigits,
//                               drawMenuItems, drawProgressLine, drawMessage
//   Scrolling and utilities   – blendColor, clampScroll, requestRepaint, setupLayout()

public class ScreenRenderer {


	public static final void paintView() {

		// The wait screen is drawn without taking tickLock.
		if (waiting) {
			if (GameStateMachine.currentState == GameStateMachine.STATE_SPLASH) {
				drawLoading();
			} else {
				// All other states — "Please wait" screen.
				graphics.setColor(colorBgDark);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				int cy = screenHeight >> 1;
				graphics.setColor(colorBlueMid);
				graphics.drawString("Please wait", screenWidth >> 1, cy - pad,
						Graphics.BOTTOM | Graphics.HCENTER);
				drawProgressLine(cy + pad);
			}

			return;
		}

		// Every frame except the wait screen is drawn while holding GameLoop.tickLock.
		synchronized (GameLoop.tickLock) {
			if (GameStateMachine.currentState == GameStateMachine.STATE_PLAY) {
				drawWorld(graphics);

				// The imageList[21] overlay is drawn only while no cut is armed or in
				// progress.
				if (!Board.cutArmed && !Board.pendingSwap) {
					if (imageList.length > 21)
						graphics.drawImage(imageList[21], 0, screenHeight,
							Graphics.BOTTOM | Graphics.LEFT);
				}

			} else {
				graphics.setColor(colorBgDark);
				graphics.fillRect(0, 0, screenWidth, screenHeight);

				// The ranges are checked from the top down, so state 0 gets only the fill.
				if (GameStateMachine.currentState >= GameStateMachine.STATE_FULL_SCREENS) {
					switch (GameStateMachine.currentState) {
						case GameStateMachine.STATE_SPLASH:
							drawLoading();
							break;
						case GameStateMachine.STATE_MAP:
							drawMap();
							break;
						case GameStateMachine.STATE_LEVEL_DONE:
						case GameStateMachine.STATE_LIFE_LOST:
							drawSlidingImage();
							break;
					}
				} else if (GameStateMachine.currentState >= GameStateMachine.STATE_MESSAGES) {
					graphics.drawImage(mapImage, originX, originY,
							Graphics.BOTTOM | Graphics.HCENTER);
					drawDigits(boundsW, boundsH,
							Graphics.RIGHT | Graphics.BOTTOM, graphics);
					drawEdgeLines();

				} else if (GameStateMachine.currentState >= GameStateMachine.STATE_LIST_MENUS) {
					drawMenuItems();
					drawEdgeLines();

				} else if (GameStateMachine.currentState >= GameStateMachine.STATE_TEXT_SCREENS) {
					drawTextMenu(screenHeight, -1);

				}

			}

		}
	}

	public static final void layoutScreen() {
		// drawFlags bits are 1 left, 2 right, 4 top and 8 bottom. They are read by drawEdgeLines.
		drawFlags = 0;

		if (GameStateMachine.currentState >= GameStateMachine.STATE_FULL_SCREENS) {
			switch (GameStateMachine.currentState) {
				case GameStateMachine.STATE_SPLASH:
					screenWidth = canvas.getWidth();
					screenHeight = canvas.getHeight();

					if (mapImage != null) {
						originX = (screenWidth >> 1);
						originY = screenHeight >> 1;
						boundsW = originY - (mapImage.getHeight() >> 1);
						// This is the separator y: the map's bottom plus a quarter of the gap
						// above it. With screenHeight 320 and a 200-pixel map the gap is 60,
						// giving 275.
						boundsW = screenHeight - boundsW + (boundsW >> 2);
						break;
					}

					boundsW = screenHeight >> 1;
					break;
				case GameStateMachine.STATE_PLAY:
					// Playfield layout.
					originX = (screenWidth - barWidth) >> 1;

					// When imageList[22] is present the bar moves left: to a third of the centred
					// offset when autoCut is set, and to two thirds otherwise.
					if (imageList.length > 22)
						originX = (originX << (Game.autoCut ? 0 : 1)) / 3;

					originY = screenHeight - barHeight;
					// Precedence makes this (originY - marginBottom) >> 1, so the bar top sits
					// midway between the board's bottom y and screenHeight - barHeight.
					originY -= originY - Board.marginBottom >> 1;
					// goalShare counts in 1024ths of barWidth, as Board.threshold does, so the mark
					// stands where the level completes; 256 takes a quarter off the bar.
					boundsW = barWidth - (Game.goalShare * barWidth >> 10);
					boundsH = imageList.length > 18 ? imageList[19].getWidth() : -1;
					drawProgressBar();
					break;
				case GameStateMachine.STATE_MAP:
					originX = mapNodes[MenuController.selectedIndex][0];
					originY = mapNodes[MenuController.selectedIndex][1];
					// Bottom of the map area, leaving room for two text lines.
					boundsW = screenHeight - (lineHeight << 1) - pad - 1;
					// This centres the map in the view. With boundsW 200 and a 150-pixel map it
					// gives 175.
					boundsH = boundsW - ((boundsW - mapImage.getHeight()) >> 1);

					break;
				case GameStateMachine.STATE_LEVEL_DONE:
				case GameStateMachine.STATE_LIFE_LOST:
					originX = (GameStateMachine.currentState == GameStateMachine.STATE_LEVEL_DONE) ? 2 : 1;
					// originX becomes an image index. originY is how far drawSlidingImage slides
					// that image, which is half the screen plus half the image.
					originY = screenWidth + imageList[originX].getWidth() >> 1;
					boundsW = screenWidth >> 1;
					boundsH = screenHeight >> 1;
					break;
				default:
					break;
			}

		} else if (GameStateMachine.currentState >= GameStateMachine.STATE_MESSAGES) {
			originX = screenWidth >> 1;
			originY = (screenHeight >> 1) + (pad << 1);
			boundsH = originY + headerHeight;
			boundsW = 0;

			for (int idx = 0; idx < digitValues.length; idx++) {
				if (digitValues[idx] > -1)
					boundsW += digitWidth;
			}

			// boundsW ends as the right edge of the digit row, so right-anchored digits come out
			// centred. Four 8-pixel digits around 120 give 136.
			boundsW = originX + (boundsW >> 1);
			drawFlags = 12; // bottom + top
			// This replaces mapImage, which drawLoading and drawMap also draw.
			mapImage = imageList[((GameStateMachine.currentState == GameStateMachine.STATE_GAME_WON) ? 2 : 0)];

			return;

		} else if (GameStateMachine.currentState >= GameStateMachine.STATE_LIST_MENUS) {
			boundsW = screenWidth - leftInset + pad;
			boundsH = lineHeight + pad + pad;
			// This is the row pitch, one item plus scrollBase.
			originX = boundsH + scrollBase;

			if (menuLines != null) {
				if (MenuController.lastIndex >= menuLines.length)
					MenuController.lastIndex = menuLines.length - 1;

				// This is the total list height. It keeps its previous value when menuLines is
				// null.
				originY = (MenuController.lastIndex + 1) * originX;

			}

			// Draw the left and right edges.
			drawFlags = 3;

			// Top and bottom edges are added only in state 16, and only when the list ends above
			// the bottom edge.
			if ((GameStateMachine.currentState != GameStateMachine.STATE_MAIN_MENU)
					|| (originY >= screenHeight - (edgeSize << 1)))
				return;

			// Also draw the top and bottom edges.
			drawFlags |= 0xC;

		} else if (GameStateMachine.currentState >= GameStateMachine.STATE_TEXT_SCREENS) {
			originX = lineHeight * menuLines.length + headerHeight;
			originY = leftInset;

			// This is the x column of the scroll arrows, which reach 4 pixels left of it.
			if (originY > 4)
				originY -= 4;

			drawFlags = 1; // left

		}

	}

	// Draws the playfield, walkers and balls.
	static final void drawWorld(Graphics onGraphics) {
		onGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Each moveDir has two frames, for example moveDir 1 with moveCount 5 picks sprite 3.
		onGraphics.drawImage(spriteImages[(((Board.moveDir << 1)) + (Board.moveCount >> 2))],
				Board.cursorMain, Board.cursorCross, Graphics.VCENTER | Graphics.HCENTER);

		if (Board.pendingSwap) {
			onGraphics.setColor(colorWhite);
			Board.drawSegments(Board.pendingSegsA, Board.pendingSegsB, onGraphics);
		}

		// Walkers on a horizontal span have their coordinates swapped.
		for (int walkerIndex = 0; walkerIndex <= Walker.walkerCount; walkerIndex++) {
			Walker walker = Walker.walkers[walkerIndex];

			// Walker 0 is drawn only while its state is positive, and the others down to state -1.
			// Walkers below -1 are skipped here and get a bonus label instead.
			if (walker.state > ((walkerIndex > 0) ? -2 : 0)) {
				int drawX = walker.segment.coord;
				int drawY = walker.pos;

				if (walker.onHorizontal) {
					int temp = drawX;
					drawX = drawY;
					drawY = temp;
				}

				onGraphics.drawImage(spriteImages[8], drawX, drawY,
					Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		for (int ballIndex = 0; ballIndex < Ball.count; ballIndex++) {
			Ball ball = Ball.balls[ballIndex];
			onGraphics.drawImage(spriteImages[9], ball.x, ball.y,
					Graphics.VCENTER | Graphics.HCENTER);
		}

		if (Board.shakeTimer > -1)
			drawBonusLabels();
	}

	// Draws the score text and "bonus!" labels over flagged balls and walkers.
	static final void drawBonusLabels() {
		// These always draw on graphics, whatever target drawWorld was given.
		graphics.setFont(titleFont);
		graphics.setColor(colorWhite);
		graphics.drawChars(Board.percentChars, 0, Board.percentChars.length, Board.textX,
				Board.textY, Graphics.BOTTOM | Graphics.HCENTER);

		// Balls from Ball.count upward are not drawn by drawWorld. Those with flipY only get a
		// label here.
		for (int ballIndex = Ball.count; ballIndex < Ball.balls.length; ballIndex++) {
			if (Ball.balls[ballIndex].flipY)
				graphics.drawString(bonusLabel, Ball.balls[ballIndex].x, Ball.balls[ballIndex].y,
						Graphics.BOTTOM | Graphics.HCENTER);
		}

		for (int walkerIndex = 1; walkerIndex < Walker.walkers.length; walkerIndex++) {
			// The label goes at x = timer and y = pos of the walker.
			if (Walker.walkers[walkerIndex].state < -1)
				graphics.drawString(bonusLabel, Walker.walkers[walkerIndex].timer,
						Walker.walkers[walkerIndex].pos,
						Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	// Draws the board, progress bar, score and lives onto the overlay image.
	static final void drawProgressBar() {

		if (overlayImage != null)
			overlayGraphics.drawImage(overlayImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		else {
			overlayGraphics.setColor(colorBgDark);
			overlayGraphics.fillRect(0, 0, screenWidth, screenHeight);
		}

		// draw filled segments
		overlayGraphics.setColor(colorBlue);
		int filledSegs = Board.paintFilled(Board.segsHoriz, Board.segsVert, overlayGraphics);
		overlayGraphics.setColor(colorWhite);
		// draw segment outlines
		Board.drawSegments(Board.segsHoriz, Board.segsVert, overlayGraphics);
		// This is the unfilled share of the board scaled to barWidth. With fieldArea 20000, 5000
		// filled and barWidth 128 it gives 96. The multiply is done in long before the divide.
		long progressW = (long) (Game.fieldArea - filledSegs) * barWidth / Game.fieldArea;

		if (imageList.length > 18) {
			overlayGraphics.drawImage(imageList[18], originX, originY,
					Graphics.TOP | Graphics.LEFT);
			overlayGraphics.setClip(originX, originY + 1, boundsW, barHeight - 2);


			// tile the bar texture
			for (int tileX = barHeight >> 1; tileX <= boundsW; tileX += boundsH) {
				overlayGraphics.drawImage(
						imageList[19],
						originX + tileX,
						originY,
						Graphics.TOP | Graphics.LEFT);
			}

			overlayGraphics.setColor(colorOlive);
			int endX = originX + boundsW - 1;
			overlayGraphics.drawLine(endX, originY + 1, endX, originY + barHeight - 1);
			// draw filled part
			int clipW = (int) progressW;
			overlayGraphics.setClip(originX, originY, clipW, barHeight);
			overlayGraphics.drawImage(imageList[17], originX, originY,
					Graphics.TOP | Graphics.LEFT);
			// The clip is reset so the score, lives and corner image below are not cut to the bar.
			overlayGraphics.setClip(0, 0, screenWidth, screenHeight);

			if (clipW > 3) {
				int markX = clipW + originX;
				overlayGraphics.setColor(colorBlack); // notch

				overlayGraphics.drawLine(markX,
						originY + 1,
						markX,
						originY + barHeight - 1);
			}
		} else {
			overlayGraphics.setColor(colorGrayLight);
			overlayGraphics.fillRect(originX, originY, barWidth, barHeight);
			overlayGraphics.setColor(colorOlive);
			overlayGraphics.fillRect(originX, originY, boundsW, barHeight);
			overlayGraphics.setColor(colorRedBright);
			int fillW = (int) progressW;
			overlayGraphics.fillRect(originX, originY, fillW, barHeight);
			overlayGraphics.setColor(colorBlack); // notch

			overlayGraphics.drawLine(originX + fillW,
					originY,
					originX + fillW,
					originY + barHeight);

			// draw bar outline border
			overlayGraphics.drawRect(originX, originY, barWidth, barHeight);
		}

		// draw score digits
		int iconY = (Board.marginTop
				- (imageList.length > 3 ? imageList[3].getHeight() : lineHeight)) >> 1;
		drawDigits(screenWidth - pad - iconY, iconY,
				Graphics.TOP | Graphics.RIGHT,
				overlayGraphics);

		// draw player lives
		for (int lifeIndex = 0; lifeIndex < Game.lives; lifeIndex++) {
			// Lives alternate between sprites 6 and 7.
			Image lifeIcon = spriteImages[(6 + (lifeIndex % 2))];
			overlayGraphics.drawImage(lifeIcon, pad + lifeIndex * (lifeIcon.getWidth() + pad),
					Board.marginTop >> 1, Graphics.VCENTER | Graphics.LEFT);
		}

		if ((imageList.length > 22) && (GameStateMachine.pendingState >= 0))
			overlayGraphics.drawImage(imageList[22], screenWidth, screenHeight,
					Graphics.BOTTOM | Graphics.RIGHT);
	}

	// Displays the loading screen.
	private static final void drawLoading() {
		graphics.setColor(colorBgDark);
		graphics.fillRect(0, 0, screenWidth, screenHeight);

		if (mapImage != null)
			graphics.drawImage(mapImage, originX, originY,
					Graphics.HCENTER | Graphics.VCENTER);

		if (GameStateMachine.transitionTicks == Byte.MIN_VALUE)
			drawProgressLine(boundsW);

		// The -128 sentinel is set once the transition is over, so the separator shows from the
		// next frame on.
		if (!GameStateMachine.transitionPending && (GameStateMachine.transitionTicks > -10))
			GameStateMachine.transitionTicks = Byte.MIN_VALUE;

	}

	private static void drawMap() {
		if (mapImage == null) {
			drawMessage("No map");
			return;
		}

		int nodeX = mapNodes[MenuController.selectedIndex][0];
		int nodeY = mapNodes[MenuController.selectedIndex][1];

		if (MenuController.itemTimers[0] > 0) {
			// The node moves from the position stored at layout time toward its current one.
			nodeX = scaleCoord(originX, nodeX);
			nodeY = scaleCoord(originY, nodeY);
		}

		int viewBottom = boundsW; // bottom of the map area on screen
		int mapY = boundsH; // bottom of the map image
		// Draw the map, centered on the node's x offset
		int mapX = (screenWidth >> 1) - nodeX;

		if (GameStateMachine.transitionPending) { // Transition to/from
			// Over ticks 0 to 8 the map rises until its bottom reaches y 0, while the view opens
			// to full height.
			mapY -= (mapY * GameStateMachine.transitionTicks) >> 3;
			viewBottom += ((screenHeight - viewBottom) * GameStateMachine.transitionTicks) >> 3;
		}

		graphics.setClip(0, 0, screenWidth, viewBottom);
		graphics.drawImage(mapImage,
				mapX,
				mapY,
				Graphics.BOTTOM | Graphics.LEFT);

		// During a transition only the map is drawn.
		if (GameStateMachine.transitionPending) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			return;
		}

		int cursorY = mapY - nodeY;
		int centerX = screenWidth >> 1;

		if (imageList.length > 20) {
			// An arm is 6 long toward a neighbour and 3 where the entry equals the node's own
			// index, which marks no neighbour. The clip trims imageList[20] to these arms.
			int leftW = ((mapNodes[MenuController.selectedIndex][4] == MenuController.selectedIndex)
					? 3 : 6);
			int topH = ((mapNodes[MenuController.selectedIndex][2] == MenuController.selectedIndex)
					? 3 : 6);
			int rightW = ((mapNodes[MenuController.selectedIndex][5] == MenuController.selectedIndex)
					? 3 : 6);
			int bottomH = ((mapNodes[MenuController.selectedIndex][3] == MenuController.selectedIndex)
					? 3 : 6);

			graphics.setClip(centerX - leftW,
					cursorY - topH,
					leftW + 1 + rightW,
					topH + 1 + bottomH);

			graphics.drawImage(imageList[20],
					centerX - 6,
					cursorY - 6,
					Graphics.TOP | Graphics.LEFT);
		} else {
			int arm = ((screenWidth < 140) ? 3 : 4);
			// Stalks of the position indicator
			int armEnd = (arm << 1);
			graphics.setColor(colorRedBright); // position indicator color

			// Stalks are drawn only toward real neighbours.
			if (mapNodes[MenuController.selectedIndex][2] != MenuController.selectedIndex)
				graphics.drawLine(centerX, cursorY - arm, centerX, cursorY - armEnd); // up

			if (mapNodes[MenuController.selectedIndex][3] != MenuController.selectedIndex)
				graphics.drawLine(centerX, cursorY + arm, centerX, cursorY + armEnd); // down

			if (mapNodes[MenuController.selectedIndex][4] != MenuController.selectedIndex)
				graphics.drawLine(centerX - arm, cursorY, centerX - armEnd, cursorY); // left

			if (mapNodes[MenuController.selectedIndex][5] != MenuController.selectedIndex)
				graphics.drawLine(centerX + arm, cursorY, centerX + armEnd, cursorY); // right

			graphics.setColor(colorWhite);
			graphics.drawArc(centerX - arm, cursorY - arm, armEnd, armEnd, 0, 360);
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(colorWhite);
		// The pre-increment puts the divider one pixel below the clip. The footer and text below
		// use the raised value.
		graphics.drawLine(0, ++viewBottom, screenWidth, viewBottom);

		if (imageList.length > 24) {
			int footY = viewBottom + (screenHeight - boundsW);

			graphics.drawImage(imageList[23], 0, footY,
					Graphics.BOTTOM | Graphics.LEFT);
			// The right footer image is hidden on the last node.
			if (MenuController.selectedIndex != (mapNodes.length - 1))
				graphics.drawImage(imageList[24], screenWidth, footY,
						Graphics.BOTTOM | Graphics.RIGHT);
		}

		// two text lines per map node
		int textIdx = MenuController.selectedIndex << 1;

		if ((menuLines != null) && (menuLines.length >= (textIdx + 1))) {
			int textY = viewBottom + pad;
			int textX = screenWidth >> 1;
			graphics.setFont(menuFont);
			graphics.setColor(colorWhite);
			graphics.drawString(menuLines[textIdx], textX,
					textY, Graphics.TOP | Graphics.HCENTER);
			textY += lineHeight;
			graphics.setColor(colorCyanAlt);
			graphics.drawString(menuLines[textIdx + 1], textX,
					textY, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// Interpolate between two coords.  When itemTimers[0] is 0 return to,
	// and when it is 32 return from.
	static final int scaleCoord(int from, int to) {
		// With from 98, to 20 and a timer of 16 this gives 59, halfway between.
		return (to - (((to - from) * MenuController.itemTimers[0]) >> 5));
	}

	// Draws the background with an image that slides during transitions.
	private static final void drawSlidingImage() {
		graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		if (Board.shakeTimer > -1)
			drawBonusLabels();

		int x;

		if (GameStateMachine.transitionPending) {
			// At transitionTicks 8 the offset equals originY. With screenWidth 240 and a 60-pixel
			// image, 120 + 150 puts the left edge at 240, just off screen.
			x = ((originY * GameStateMachine.transitionTicks) >> 3);

			// The slide direction flips when pendingState equals currentState.
			if (GameStateMachine.pendingState == GameStateMachine.currentState)
				x = -x;

			x = (boundsW + x);
		} else
			x = boundsW;

		graphics.drawImage(imageList[originX], x, boundsH,
				Graphics.HCENTER | Graphics.VCENTER);

	}

	// Draws the screen edges selected by drawFlags.
	private static final void drawEdgeLines() {
		int edge = edgeSize;

		if (GameStateMachine.transitionPending)
			edge = (edgeSize * (8 - GameStateMachine.transitionTicks)) >> 3;

		if (imageList.length > 14) {
			int pos = 0;

			if ((drawFlags & 3) != 0) {
				int sliceH = imageList[15].getHeight();

				while (pos < screenHeight) {
					// left of screen
					if ((drawFlags & 1) != 0)
						graphics.drawImage(imageList[15], edge - 1, pos, 
							Graphics.TOP | Graphics.RIGHT);

					// right of screen
					if ((drawFlags & 2) != 0)
						graphics.drawImage(imageList[16], screenWidth - edge,
							pos, Graphics.TOP | Graphics.LEFT);

					pos += sliceH;
				}

				// pos is reset for the horizontal pass. Both top and bottom strips step by the
				// width of imageList[14].
				pos = 0;
			}

			if ((drawFlags & 12) != 0) {
				int sliceW = imageList[14].getWidth();

				while (pos < screenWidth) {
					// top of screen
					if ((drawFlags & 4) != 0)
						graphics.drawImage(imageList[14], pos, edge,
							Graphics.BOTTOM | Graphics.LEFT);

					// bottom of screen
					if ((drawFlags & 8) != 0)
						graphics.drawImage(imageList[13], pos, screenHeight - edge,
							Graphics.TOP | Graphics.LEFT);

					pos += sliceW;
				}
			}
		} else {
			graphics.setColor(colorWhite);

			if ((drawFlags & 4) != 0)
				graphics.drawLine(0, edge, screenWidth, edge); // top of screen

			// bottom of screen
			if ((drawFlags & 8) != 0)
				graphics.drawLine(0, screenHeight - edge, screenWidth, screenHeight - edge);

			if ((drawFlags & 1) != 0)
				graphics.drawLine(edge, screenHeight, edge, 0); // left of screen

			// right of screen
			if ((drawFlags & 2) != 0)
				graphics.drawLine(screenWidth - edge, 0, screenWidth - edge, screenHeight);

		}

	}

	// Scrolling text box.  The first line of text appears as a title on a
	// band at the top.  Lines below limitY are not drawn.
	private static final void drawTextMenu(int limitY, int count) {
		if (menuLines == null) {
			drawMessage("No text");
			return;
		}

		// A negative or too-large count means all lines.
		if ((count < 0) || (count > menuLines.length))
			count = menuLines.length;

		graphics.setFont(menuFont);
		// This is positive and centred when the content height in originX is below limitY.
		// Otherwise it is the clamped scroll, zero or negative.
		int scroll = clampScroll(originX, limitY);
		int edgeOffset = edgeSize;

		if (GameStateMachine.transitionPending)
			edgeOffset = (edgeSize * (8 - GameStateMachine.transitionTicks)) >> 3;

		// See if we need to scroll up for text
		if (scroll < 0) { // draw up arrow
			graphics.setColor(colorWhite);
			// The arrows use column originY, set from leftInset in layoutScreen.
			graphics.drawLine(originY, 4, originY - 4, 4);
			graphics.drawLine(originY - 1, 3, originY - 3, 3);
		}

		// Draw header band and edge lines
		int lineY = drawTextHeader(edgeOffset, scroll) + 2;
		drawEdgeLines();
		int minY = -lineHeight; // no text is drawn if lineY is less than this, above the screen
		graphics.setColor(colorCyanAlt);
		int idx = 1; // header text is drawn already

		for (count--; idx <= count; idx++) {
			// Lines above the screen are skipped but still advance lineY.
			if ((lineY > minY) && (menuLines[idx] != null)) {
				graphics.setColor(menuLines[idx].startsWith("www.") ? colorBlueLink
						: colorCyanAlt);

				// draw left-justified
				graphics.drawString(menuLines[idx], leftInset, lineY,
						Graphics.TOP | Graphics.LEFT);
			}

			lineY += lineHeight;

			// There's more text to scroll to
			if (lineY > limitY) { // draw down arrow
				// The line that crossed limitY is already drawn. The arrow sits 4 pixels above
				// limitY, and no later line is drawn.
				limitY -= 4;
				graphics.setColor(colorWhite);
				graphics.drawLine(originY, limitY, originY - 4, limitY++);
				graphics.drawLine(originY - 1, limitY, originY - 3, limitY);
				break;
			}
		}
	}

	// Draw header band, including title.  Returns the bottom y of the band.
	private static final int drawTextHeader(int x, int y) {
		int headerY = y + headerHeight;

		// A band that lies wholly above the view is not drawn, but its bottom is still returned.
		if (headerY < -headerHeight)
			return headerY;

		graphics.setColor(colorBgShade);
		graphics.fillRect(0, 0, screenWidth, headerY);
		graphics.setColor(colorWhite);
		graphics.drawString(menuLines[0], x + pad,
				headerY - ((headerHeight - lineHeight) >> 1),
				Graphics.BOTTOM | Graphics.LEFT);
		return headerY;
	}

	// Draws digitValues from right to left, using image digits if present.
	private static final void drawDigits(int x, int y, int anchor, Graphics graphics) {
		graphics.setColor(colorWhite);
		int idx = 0;

		// digitValues[0] is drawn rightmost. Drawing stops at the first negative entry.
		while (idx < digitValues.length) {
			if (digitValues[idx] < 0)
				return;

			if (imageList.length > 3) {
				// Digit images take indices 3 to 12.
				graphics.drawImage(imageList[3 + digitValues[idx]],
						x, y, anchor);
				x -= digitWidth;
			} else {
				char ch = (char) (digitValues[idx] + '0');

				if (graphics == overlayGraphics) {
					graphics.setColor(colorBlack);

					// On the overlay a 3 by 3 black block is drawn behind the white digit.
					for (int dy = -1; dy < 2; dy++)
						for (int dx = -1; dx < 2; dx++)
							graphics.drawChar(ch, x + dx, y + dy, anchor);

					graphics.setColor(colorWhite);
				}

				graphics.drawChar(ch, x, y, anchor);
				x -= menuFont.charWidth(ch) + 2;
			}

			idx++;
		}
	}

	// Draw a menu. Some items have a colored band behind them and some
	// have a gray under-rule.  One menu item is the selected one and some
	// begin with "<".
	private static final void drawMenuItems() {
		if ((menuLines == null) || (menuLines.length == 0)) {
			drawMessage("No menu text");
			return;
		}

		// Nothing is drawn once the transition reaches tick 8.
		if (GameStateMachine.transitionPending && (GameStateMachine.transitionTicks >= 8))
			return;

		// This wraps the selection into 0..lastIndex.
		MenuController.selectedIndex = (MenuController.selectedIndex %
				(MenuController.lastIndex + 1));

		// This keeps the selection at a proportional height on screen. A pitch of 30, 10 items,
		// screenHeight 200 and selection 5 give 150 - 100 = 50.
		scrollOffset = originX * MenuController.selectedIndex
				- ((screenHeight * MenuController.selectedIndex)
						/ (MenuController.lastIndex + 1));

		// Vertical position of the item being drawn.
		int itemY = clampScroll(originY, screenHeight);
		itemY += pad >> 1;
		graphics.setFont(menuFont);
		boolean centered = ((GameStateMachine.currentState == GameStateMachine.STATE_MAIN_MENU)
				|| (GameStateMachine.currentState == GameStateMachine.STATE_GAME_OVER_MENU));

		for (int idx = 0; idx <= MenuController.lastIndex; idx++) {
			// Null means that there's no menu item in this place
			if (menuLines[idx] == null)
				continue;

			// An item whose timer is positive gets a band behind it
			if (MenuController.itemTimers[idx] > 0) {
				graphics.setColor((MenuController.itemTimers[idx] == 256) ? colorRed
						: colorRedDark);

				// The band is centred in the row and scaled by timer/256. With boundsH 20 and a
				// timer of 128 it is 10 high. At 256 it is full height and drawn in colorRed.
				int barH = (boundsH * MenuController.itemTimers[idx]) >> 8;
				graphics.fillRect(0, itemY - pad + ((boundsH - barH) >> 1),
						screenWidth, barH);
			}

			// selected item is white
			boolean selected = (MenuController.selectedIndex == idx);
			graphics.setColor(selected ? colorWhite
					: ((idx > MenuController.lastIndex) ? colorBlueMid
						: (menuLines[idx].startsWith("<") ? colorBlueLink
							: colorCyanAlt)));

			int textX = boundsW - (selected ? leftInset
					: (leftInset + 4 - (MenuController.itemTimers[idx] >> 6)));

			graphics.drawString(menuLines[idx], centered ? (screenWidth >> 1) : textX,
					itemY, Graphics.TOP | (centered ? Graphics.HCENTER : Graphics.RIGHT));

			// Double line under some items in state 22
			if ((GameStateMachine.currentState == GameStateMachine.STATE_SETTINGS_MENU)
					&& (((idx == 0) && Game.autoCut) || ((idx == 2) && !Game.soundOn))) {
				graphics.setColor(colorBlueMid);
				int lineY = itemY + (lineHeight >> 1);
				graphics.drawLine(0, lineY, screenWidth, lineY);
				graphics.drawLine(0, lineY - 1, screenWidth, lineY - 1);

			}

			itemY += originX;

		}
	}

	// Draws a progress line of GameStateMachine.loadingProgress pixels between two
	// gray lines.
	private static final void drawProgressLine(int y) {
		// screenWidth 176 gives a 128 line from x 24 to x 152.
		int lineW = screenWidth < 130 ? 64 : 128;
		int left = (screenWidth - lineW) >> 1;
		int right = left + lineW;
		graphics.setColor(colorGrayDark);
		graphics.drawLine(left, y, right, y);
		y += 2;
		graphics.drawLine(left, y, right, y);
		int span = GameStateMachine.loadingProgress;

		// A width of exactly 130 uses the 128 line but still halves the step.
		if (screenWidth <= 130)
			span >>= 1;

		graphics.setColor(colorOrangeLight);
		// The orange progress line sits between the two grays, at the first y + 1.
		graphics.drawLine(left, --y, left + span, y);
	}

	private static void drawMessage(String message) {
		graphics.setColor(colorCyanAlt);
		int y = (screenHeight - lineHeight) >> 1;
		int x = screenWidth >> 1;
		graphics.drawString(message, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	// Sets the graphics color to a blend of the two colors weighted by alpha.
	private static final void blendColor(int from, int to, int alpha) {
		graphics.setColor(to
				+ ((((((to & 0xff0000) - (from & 0xff0000)) >> 16) * alpha) & 0xff00) << 8)
				+ ((((((to & 0xff00) - (from & 0xff00)) >> 8) * alpha) & 0xff00))
				+ ((((to & 0xff) - (from & 0xff)) * alpha) >> 8));
	}

	// Returns the vertical offset for the content: centered if it fits,
	// otherwise the clamped scrollOffset, which is updated.
	private static int clampScroll(int viewLen, int contentLen) {
		// When the first argument is below the second, the result is centred. Otherwise
		// scrollOffset is clamped to 0 .. viewLen - contentLen and its negation is returned.
		if (viewLen < contentLen)
			return ((contentLen - viewLen) >> 1);

		int offset = -scrollOffset;
		int limit = -(viewLen - contentLen);

		if (offset < limit)
			offset = limit;

		if (offset > 0)
			offset = 0;

		scrollOffset = -offset;
		return offset;
	}

	static final void requestRepaint(byte step) {
		GameStateMachine.loadingProgress = step;
		waiting = true;
		canvas.repaint();
		// serviceRepaints blocks until the pending paint is done, so the wait screen is up before
		// this returns. waiting is not cleared here.
		canvas.serviceRepaints();
	}

	public static void setupLayout() {
		pad = 2;

		menuFont = Font.getFont(
				Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD,
				((screenHeight > 240) ? Font.SIZE_LARGE : Font.SIZE_MEDIUM));

		lineHeight = menuFont.getHeight();
		textScrollStep = lineHeight << 1;
		titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// This is one sixty-fourth of the shorter side, so 240 by 320 gives 3.
		Board.moveStep = ((screenHeight < screenWidth) ? screenHeight : screenWidth) >> 6;
		if (imageList.length > 3) {
			digitWidth = (byte) (imageList[3].getWidth() + 1);
			Board.marginTop = imageList[3].getHeight() + 1;
		} else {
			digitWidth = barHeight = (byte) lineHeight;
			Board.marginTop = lineHeight;
		}

		if (imageList.length > 14) {
			edgeSize = imageList[14].getHeight();
			barHeight = (byte) imageList[15].getWidth();

			// At this point barHeight holds the side-edge image width, which caps edgeSize. It is
			// overwritten below.
			if (barHeight < edgeSize)
				edgeSize = barHeight;

		} else
			edgeSize = screenWidth >> 4;

		if (imageList.length > 17) {
			barHeight = (byte) imageList[17].getHeight();
			barWidth = imageList[17].getWidth();
		} else {
			barHeight = (byte) (screenHeight >> 5);
			// determine width of bar
			barWidth = screenWidth < 140 ? 64 : 128;
		}

		if (imageList.length > 23)
			headerHeight = imageList[23].getWidth();
		else
			headerHeight = lineHeight + (3 * pad);

		// gridH is a whole number of steps, one fewer than fits. With screenHeight 320, barHeight
		// 10, marginTop 15 and moveStep 3 it is 291.
		int gridH = (((screenHeight - barHeight - Board.marginTop)
				/ Board.moveStep) - 1) * Board.moveStep;
		Board.marginTop += Board.moveStep >> 1;
		Board.marginBottom = Board.marginTop + gridH;
		// gridW is also a whole number of steps: 240 wide with step 3 gives 234, spanning x 3 to
		// 237.
		int gridW = ((screenWidth / Board.moveStep) - 2) * Board.moveStep;
		Board.marginLeft = (screenWidth - gridW) >> 1;
		Board.marginRight = Board.marginLeft + gridW;
		// Inset the board edges.
		int inset = Board.moveStep << 1;

		// Pointer devices get one inset on every side. Other devices get whole multiples of it
		// that grow with the screen, so width 240 gives two insets.
		if (canvas.hasPointerEvents()) {
			Board.marginLeft += inset;
			Board.marginBottom -= inset;
			Board.marginRight -= inset;
			Board.marginTop += inset;
		} else {
			if (screenWidth > 140) {
				int shiftX = (screenWidth / 120) * inset;
				Board.marginLeft += shiftX;
				Board.marginRight -= shiftX;
			}

			if (screenHeight > 140) {
				int shiftY = (screenHeight / 80) * inset;
				Board.marginTop += shiftY;
				Board.marginBottom -= shiftY;
			}
		}

		// This is the board area in pixels. drawProgressBar divides by it, so the bar shows the
		// share of the board not yet filled.
		Game.fieldArea = (Board.marginRight - Board.marginLeft) * (Board.marginBottom - Board.marginTop);

		// This scales the shared table in place, so every further call to setupLayout enlarges the
		// positions again. A node at 98,35 becomes 147,52.
		if (screenWidth > 140) {
			// scale mapNodes positions for wider screens
			for (int nodeIdx = 0; nodeIdx < mapNodes.length; nodeIdx++) {
				mapNodes[nodeIdx][0] = (mapNodes[nodeIdx][0] * 3) >> 1;
				mapNodes[nodeIdx][1] = (mapNodes[nodeIdx][1] * 3) >> 1;
			}
		}

		leftInset = edgeSize + pad;
		innerWidth = screenWidth - leftInset;
		// This doubles on every call, the same way the mapNodes scaling repeats.
		scrollBase <<= 1;
		// mapNodes holds the position of each node on the game's map, and
		// the indices of adjacent nodes
		//
		// 0    x pixel
		// 1    y pixel
		// 2..5 adjacent node up, down, left, right
	}

	 /**
	  * Each row is x, y, then the up, down, left and right neighbours. A neighbour equal to the
	  * row's own index means none. Coordinates are scaled in setupLayout.
	  */
	 static final int[][] mapNodes = {
		{ 98, 35,  2, 0,
						  1, 3 },
		{ 20, 50,  3, 0,
						  1, 0 },
		{ 135, 43, 3, 0,
						  3, 4 },
		{ 116, 69, 3, 2,
						  1, 2 },
		{ 175, 40, 2, 0,
						  2, 4 }
	};

	private static final String bonusLabel = "bonus!";
	static final int cellPad = 20;
	private static final int anchorTopCenter = Graphics.TOP | Graphics.HCENTER; // 17
	private static final int anchorTopRight = Graphics.TOP | Graphics.RIGHT; // 24
	private static final int sepGap = 6;
	private static final int iconGap = 3;
	private static final int lineGap = 10;
	private static final int anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT; // 36
	private static final int anchorBottomCenter = Graphics.BOTTOM | Graphics.HCENTER; // 33
	private static final int anchorBottomRight = Graphics.BOTTOM | Graphics.RIGHT; // 40
	private static final int colorBgDark = 0x295d94;
	private static final int colorBgShade = 0x3063;
	private static final int colorWhite = 0xffffff;
	private static final int colorCyanLight = 0x9ccfff;
	private static final int colorOrangeLight = 0xffc500;
	private static final int colorGrayDark = 0x444444;
	private static final int colorRed = 0xff4000;
	private static final int colorRedDark = 0xbb5060;
	private static final int colorWhiteAlt = 0xffffff;
	private static final int colorCyanAlt = 0x9ccfff;
	private static final int colorBlueLink = 0x6ea1d4;
	private static final int colorBlueMid = 0x4c78a6;
	private static final int colorRedBright = 0xff0000;
	private static final int colorGrayLight = 0x999999;
	private static final int colorBlack = 0x0;
	private static final int colorOlive = 0x666600;
	static final int colorDarkRed = 0x990000;
	static final int colorGreen = 0xff00;
	static final int colorBlackAlt = 0x0;
	static final int colorWhiteFull = 0xffffff;
	static final int colorBlue = 0xff;

	// Bit flags
	static final byte stateCode1 = 1;
	private static final byte flagBit2 = 2;
	private static final byte flagBit4 = 4;
	private static final byte flagBit8 = 8;
	private static final byte flagPairLow = flagBit2 | stateCode1; // 3
	private static final byte flagMaskHigh = flagBit4 | flagBit8; // 12
	private static final byte flagMaskAll = flagMaskHigh | flagPairLow; // 15
	private static final byte stateNone = 0;
	private static final byte stateSelected = 1;
	private static final byte stateActive = 2;
	static final byte stateDone = 3;
	private static final byte stateCode13 = 13;
	private static final byte stateCode14 = 14;
	private static final byte stateCode15 = 15;
	private static final byte stateCode16 = 16;
	private static final byte stateCode17 = 17;
	private static final byte stateCode18 = 18;
	private static final byte stateCode19 = 19;
	private static final byte stateCode20 = 20;
	private static final byte stateCode23 = 23;
	private static final byte stateCode21 = 21;
	static final byte stateCode22 = 22;
	private static final byte stateCode23Alt = 23;
	private static final byte stateCode24 = 24;
	static final byte stateCode8 = (byte) 8;
	private static final byte stateCode8Alt = (byte) 8;
	static final byte stateCode9 = (byte) 9;
	static final byte stateCode10 = (byte) 10;
	static Font menuFont = null;
	private static int lineHeight = 10;
	static Font titleFont = null;
	static Canvas canvas = null;
	static Graphics graphics = null;
	// set while the "Please wait" screen is shown
	static boolean waiting = false;
	public static int screenWidth;
	public static int screenHeight;
	private static int pad;
	private static int leftInset;
	static int innerWidth;
	private static int scrollBase;
	private static byte digitWidth;
	private static byte barHeight;
	private static int barWidth;
	private static int edgeSize;
	private static int headerHeight;
	static int scrollOffset = 0;
	static int textScrollStep;
	private static int drawFlags = 0;
	static Image mapImage = null;
	static Image[] imageList = null;
	static Image[] spriteImages = null;
	static String[] menuLines = null;
	/**
	 * Digits are stored rightmost first, and a negative entry ends the number.
	 */
	static byte[] digitValues = new byte[7];
	static Image backgroundImage = null;
	static Graphics overlayGraphics = null;
	static Image overlayImage = null;
	/**
	 * The meaning of these four fields depends on the state. layoutScreen sets them.
	 */
	static int originX = 0;
	static int originY = 0;
	static int boundsW = 0;
	static int boundsH = 0;

}
