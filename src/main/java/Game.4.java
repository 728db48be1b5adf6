import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements MaskConstants, Runnable {

	public static int stageIndex2;
	public static boolean isPaused;
	public static int modeValue;
	public static boolean modeFlag;
	public static int scrollX;
	public static int scrollY2;
	public static boolean inputLocked2;
	public static int[] currentMenu = null;
	public static int[] cellFlags;
	public static int fallbackKey;
	public static int selectedIndex;
	public static int score;
	public static int firstIndex;
	public static int cursor;
	public static int visibleRows;
	public static int subMode;
	public static int stepValue;
	public static int hudHeight;
	public static int anchorX;
	public static int anchorY2;
	public static int cameraX2;
	public static int cellTableY;
	public static int cameraZoom;
	static boolean hasPendingDialog;
	static int coinCount;
	static int cursorHeight;
	public static final int[] emptyTable;
	public static final int[] lookupTable;
	public static boolean exitRequested;
	public static int coins;
	public static int keyCode;
	public static String headingText;
	public static int keyAction;
	public static boolean extendedMode;
	public static int bonusTimer;
	public static SoundPlayer2[] sprites2;
	public static int iconOffset;
	public static String statusText;
	static PlayerStats[] statsList;
	static PlayerStats activeStats;
	public static Image[] images;
	public static Sprite[] sprites;
	public static String versionText;
	public static int busyTimer;
	public static boolean needsRedraw;
	public static boolean blinkVisible;
	public static Graphics screenGraphics = null;
	static int screenWidth = 176;
	static int screenHeight = 208;

	private static void drawMenuItems(int i, int i2, int i3, int i4, int i5, int lineHeight) {
		// Sprite frame indices are looked up once before the loop and reused for every row.
		if (hasPendingDialog && (i4 & 1) == 1) {
			anchorX = sprites2[11].posX;
			anchorY2 = sprites2[11].posY;
			cameraX2 = sprites2[11].sprite.locate(anchorX, anchorY2);
			cellTableY = sprites2[11].sprite.locate(3, anchorY2);
			cameraZoom = sprites2[11].sprite.locate(0, 0);
		}
		// with flag 2 every row is drawn twice: first as a shadow shifted by one pixel, then normally
		boolean z2 = (i4 & 2) != 0;
		int i8 = i;
		int i9 = i2;
		if ((i3 & 2) == 2) {
			// With alignment bit 2 the block is centred vertically on i2: the start moves up by
			// half of (rows - 1) line heights. For example, 4 rows of 20 pixels start 30 pixels
			// above i2.
			i9 = i2 - ((visibleRows < cursor ? visibleRows : cursor) - 1) * (lineHeight >> 1);
		}
		int i10 = i9;
		int i11 = 0;
		while (i11 < (visibleRows < cursor ? visibleRows : cursor)) {
			// The row index wraps modulo the item count, so a window that starts near the end
			// continues from item 0. The loop never runs when cursor is 0, so this cannot divide
			// by zero.
			int i12 = (firstIndex + i11) % cursor;
			// The dialog sprite frame cycles through 5 values by absolute row position.
			int i13 = (firstIndex + i11) % 5;
			if (hasPendingDialog && (i4 & 1) == 1) {
				sprites2[11].sprite.setFrame(i13);
			}
			// With flag 8, x is reset every row, because the icon steps below move i8 right by 15.
			if ((i4 & 8) == 8) {
				i8 = i;
			}
			if (i12 >= 0) {
				// Only the low 28 bits of a cell are a text key; the top three bits are row flags.
				// Without a menu table, each row is the fallback text plus a 1-based number.
				String text = currentMenu != null ? getText(cellFlags[i12] & 0xfffffff) : getText(fallbackKey) + " " + (i12 + 1);
				if (currentMenu != null && currentMenu == emptyTable) {
					// A "%i" placeholder is replaced by the 1-based row number; if the text has
					// none, the number is appended.
					int indexOf = text.indexOf("%i");
					if (indexOf < 0) {
						text = text + " " + (i12 + 1);
					} else {
						text = (text.substring(0, indexOf) + (i12 + 1)) + text.substring(indexOf + 2, text.length());
					}
				}
				if ((cellFlags[i12] & 0xfffffff) == 86 && stageIndex2 == 6) {
					text = "Conversations";
				}
				if ((i4 & 128) == 128) {
					text = formatText(text);
				}
				// Text is uppercased unless flag 64 is set or the row carries bit 0x40000000.
				if ((i4 & 64) != 64 && (cellFlags[i12] & 0x40000000) != 0x40000000) {
					text = text.toUpperCase();
				}
				sprites[2].setText(text, null);
				int i14 = Sprite.textWidth;
				// The frame can come from a 4-bit field of i5, stored plus one so that 0 keeps the
				// default. For example, 0x30000 selects frame 2 for rows with the top bit.
				if ((cellFlags[i12] & 0x80000000) == 0x80000000) {
					if ((i4 & 2) == 2) {
						sprites[2].setFrame(z2 ? 0 : 2);
					} else if ((i5 & 0xf0000) != 0) {
						sprites[2].setFrame(((i5 & 0xf0000) / 65536) - 1);
					} else {
						sprites[2].setFrame(2);
					}
				} else if (i11 + firstIndex == selectedIndex) {
					if ((cellFlags[i12] & 0x40000000) == 0x40000000) {
						sprites[2].setFrame(3);
					} else if ((i4 & 2) == 2) {
						sprites[2].setFrame(z2 ? 0 : 2);
					} else if ((cellFlags[i12] & 0x20000000) == 0x20000000) {
						if ((i5 & 0xf000) != 0) {
							sprites[2].setFrame(((i5 & 0xf000) / 4096) - 1);
						} else {
							sprites[2].setFrame(2);
						}
					} else if ((i5 & 0xf000000) != 0) {
						sprites[2].setFrame(((i5 & 0xf000000) / 16777216) - 1);
					} else {
						sprites[2].setFrame(0);
					}
				} else if ((cellFlags[i12] & 0x40000000) == 0x40000000) {
					sprites[2].setFrame(3);
				} else if ((i4 & 2) == 2) {
					sprites[2].setFrame(z2 ? 0 : 4);
				} else if ((cellFlags[i12] & 0x20000000) == 0x20000000) {
					if ((i5 & 0xf000) != 0) {
						sprites[2].setFrame(((i5 & 0xf000) / 4096) - 1);
					} else {
						sprites[2].setFrame(2);
					}
				} else if ((i5 & 0xf00000) != 0) {
					sprites[2].setFrame(((i5 & 0xf00000) / 1048576) - 1);
				} else {
					sprites[2].setFrame(1);
				}
				// The half-HUD offset applies only to the backgrounds and icons; it is removed
				// again before the text is drawn.
				if ((i3 & 16) == 16) {
					i10 += hudHeight >> 1;
				}
				if ((cellFlags[i12] & 0x80000000) == 0x80000000) {
					if (hasPendingDialog) {
						if ((i4 & 1) == 1) {
							sprites2[11].sprite.draw(screenGraphics, cameraZoom, i8, i10, 0, 0, 0);
						}
					} else if ((i4 & 1) == 1) {
						screenGraphics.setColor(13553358);
						screenGraphics.fillRect(i8 - (coinCount / 2), i10 - (cursorHeight / 2), coinCount, cursorHeight);
					}
					if ((i4 & 8) == 8) {
						if ((i3 & 1) == 1) {
							sprites[9].draw(screenGraphics, 11, i8 - (i14 >> 1) - 10, i10, 0, 0, 0);
						} else if ((i3 & 4) == 4) {
							i8 += 5;
							sprites[9].draw(screenGraphics, 11, i8, i10, 0, 0, 0);
							i8 += 10;
						}
					}
				} else if (i11 + firstIndex == selectedIndex) {
					if (hasPendingDialog) {
						if ((i4 & 1) == 1) {
							sprites2[11].sprite.draw(screenGraphics, cameraX2, i8, i10, 0, 0, 0);
							sprites2[11].sprite.draw(screenGraphics, 3 + i13, i8, i10, 0, 0, 0);
						}
					} else if ((i4 & 1) == 1) {
						screenGraphics.setColor(16751001);
						screenGraphics.fillRect(i8 - (coinCount / 2), i10 - (cursorHeight / 2), coinCount, cursorHeight);
					}
					if ((i4 & 4) == 4) {
						sprites[9].draw(screenGraphics, 129 + (iconOffset << 1), i8, i10, 0, 0, 0);
					}
					if ((i4 & 16) == 16) {
						// A list with a single entry gets the fixed frame 127 instead of the
						// animated one.
						sprites[9].draw(screenGraphics, cursor > 1 ? 129 + (iconOffset << 1) : 127, screenWidth >> 1, i10, 0, 0, 0);
					}
					if ((i4 & 8) == 8) {
						if ((i3 & 1) == 1) {
							sprites[9].draw(screenGraphics, (cellFlags[i12] & 0x20000000) == 0x20000000 ? 11 : 10, i8 - (i14 >> 1) - 10, i10, 0, 0, 0);
						} else if ((i3 & 4) == 4) {
							i8 += 5;
							sprites[9].draw(screenGraphics, (cellFlags[i12] & 0x20000000) == 0x20000000 ? 11 : 10, i8, i10, 0, 0, 0);
							i8 += 10;
						}
					}
				} else {
					if (hasPendingDialog) {
						if ((i4 & 1) == 1) {
							sprites2[11].sprite.draw(screenGraphics, i11 + firstIndex == score ? cellTableY : cameraZoom, i8, i10, 0, 0, 0);
						}
					} else if ((i4 & 1) == 1) {
						screenGraphics.setColor(13553358);
						screenGraphics.fillRect(i8 - (coinCount / 2), i10 - (cursorHeight / 2), coinCount, cursorHeight);
					}
					if ((i4 & 8) == 8) {
						if ((i3 & 1) == 1) {
							sprites[9].draw(screenGraphics, (cellFlags[i12] & 0x20000000) == 0x20000000 ? 11 : 10, i8 - (i14 >> 1) - 10, i10, 0, 0, 0);
						} else if ((i3 & 4) == 4) {
							i8 += 5;
							sprites[9].draw(screenGraphics, (cellFlags[i12] & 0x20000000) == 0x20000000 ? 11 : 10, i8, i10, 0, 0, 0);
							i8 += 10;
						}
					}
				}
				// Rows with bit 0x40000000 get images[2] at the right edge, except text key 67.
				if ((cellFlags[i12] & 0x40000000) == 0x40000000 && (cellFlags[i12] & 0xfffffff) != 67) {
					blinkVisible = ImageUtil.drawImageClip(screenGraphics, images[2], 173, i10 - 8, 24);
				}
				if ((i3 & 16) == 16) {
					i10 -= hudHeight >> 1;
				}
				sprites[2].drawText(screenGraphics, text, i8 + (z2 ? 1 : 0), i10 + (z2 ? 1 : 0), i3, true);
			}
			// Shadow pass of flag 2: i11 is stepped back so the same row is drawn again unshifted,
			// and i10 only advances after that second pass.
			if (z2) {
				z2 = false;
				i11--;
			} else {
				if ((i4 & 2) == 2) {
					z2 = true;
				}
				i10 += lineHeight;
			}
			i11++;
		}
		// Y of the last row drawn, used to place the lower arrow.
		int i16 = i10 - lineHeight;
		setClipRect(screenGraphics, 0, 0, 176, 208);
		if ((i4 & 32) == 32) {
			return;
		}
		// Scroll arrows appear only when the list is longer than the window and no sub-mode, busy
		// timer or pause is active.
		if (cursor <= visibleRows || subMode != 0 || busyTimer != 0 || isPaused) {
			return;
		}
		if (firstIndex > 0) {
			int i17 = (i9 - 10) - 2;
			sprites2[14].sprite.draw(screenGraphics, 39, 0, i8, i17, 0, 0, 0);
		}
		if (cursor - firstIndex > visibleRows) {
			int i18 = i16 + 10;
			sprites2[14].sprite.draw(screenGraphics, 38, 0, i8, i18, 0, 0, 0);
		}
	}

    private static void showHeadingKey(int key) {
        coins = 0;
        keyCode = key;
        headingText = getText(key);
        // Text is wrapped to 86 pixels. coins 0 selects the plain message layout in
        // drawOptionsPanel.
        versionText = wrapText(sprites[3], headingText, 86);
        sprites[3].setText(versionText, null);
        // drawOptionsPanel uses this as the height of the wrapped text.
        bonusTimer = Sprite.lineHeight;
        needsRedraw = true;
    }

	private static void showHeadingText(String message) {
        coins = 0;
        // -1 marks a heading that comes from free text rather than a text key.
        keyCode = -1;
        headingText = message;
        versionText = wrapText(sprites[3], headingText, 86);
        sprites[3].setText(versionText, null);
        bonusTimer = Sprite.lineHeight;
        needsRedraw = true;
    }

    private static void handleInput() {
        if (busyTimer == 0) {
            int key = highestSetBit();
            // In the two-choice layout these keys toggle keyAction between 0 and 1.
            if (coins == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                keyAction = (keyAction + 1) % 2;
                needsRedraw = true;
            }
            if (key == 18 || key == 5 || key == 11) {
                subMode = 3;
                exitRequested = true;
            }
            if (coins == 1 && extendedMode && key == 19) {
                exitRequested = true;
                subMode = 3;
                keyAction = 2;
            }
        }
        // Runs even while busy, so a transition keeps progressing without input.
        updateTransition(true);
    }

    private static void drawOptionsPanel() {
        sprites2[0].reset();
        int yPos = sprites2[0].posY;
        int length2 = sprites2[0].getLength() - 1;
        int charIndex = sprites2[0].sprite.locate(sprites2[0].posX, yPos);
        int cellPropByteSize = sprites2[0].sprite.extent(charIndex);
        int charPropYOffset = sprites2[0].sprite.offsetOf(charIndex);
        // A negative busy timer plays the reveal backwards.
        if (busyTimer < 0) {
            yPos = length2 - yPos;
        }
        // Guards the division below. A length of 0 shows the whole panel.
        if (length2 == 0) {
            yPos = 1;
            length2 = 1;
        }
        // The visible height grows with the position and stays centred. For example, an extent of
        // 80 at 2 of 4 gives 40 pixels, inset by 20.
        int cellH = (yPos * cellPropByteSize) / length2;
        setClipRect(screenGraphics, 0, (screenHeight >> 1) + charPropYOffset + ((cellPropByteSize - cellH) >> 1), screenWidth, cellH);
        int textHeight = bonusTimer + 32;
        if (coins == 0) {
            sprites[3].setFrame(0);
            sprites[3].drawText(screenGraphics, versionText, screenWidth >> 1, 131, 3);
            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
            return;
        }
        if (coins == 1) {
            int textHeight2 = textHeight + 72;
            // Centres the heading plus the two option lines around y 131.
            int yPos3 = (131 - (textHeight2 >> 1)) + (bonusTimer >> 1);
            sprites[3].setFrame(0);
            sprites[3].drawText(screenGraphics, versionText, screenWidth >> 1, yPos3 + 16, 3);
            int textHeight3 = yPos3 + 16 + (bonusTimer >> 1) + 20;
            sprites[2].setText(getText(6), null);
            // The highlighted frame follows keyAction: option 6 when it is 1, option 7 when it is
            // 0.
            sprites[2].setFrame(keyAction == 1 ? 1 : 0);
            sprites[2].drawText(screenGraphics, getText(6), screenWidth >> 1, textHeight3, 3, true);
            int textHeight4 = textHeight3 + 20;
            sprites[2].setFrame(keyAction == 0 ? 1 : 0);
            sprites[2].drawText(screenGraphics, getText(7), screenWidth >> 1, textHeight4, 3, true);
        }
    }

    private static void restoreView() {
        // The scroll and lock state is saved and handed back after paintScreen, so the temporary
        // cursor lasts only for this one paint.
        int px = scrollX;
        int py = scrollY2;
        boolean hasFocus = inputLocked2;
        if (coins == 1) {
            if (extendedMode) {
                setCursor(-4, -3, true);
            } else {
                setCursor(-1, -3, true);
            }
        } else {
            setCursor(-1, -3, true);
        }
        paintScreen();
        setCursor(py, px, hasFocus);
    }

    private static boolean inRect(int x1, int y1, int x2, int y2, int px, int py) {
        // Both edges are inclusive.
        return py >= y1 && y2 >= py && px >= x1 && x2 >= px;
    }

    private static String lookupTitle(int id) {
        return getText(id);
    }

    private static String lookupName(int id) {
        return getText(id);
    }

	private static void setSpriteValue(int id, int slot, int value) {
		new StringBuffer().append("Attempting module access on an invalid sprite index: ").append(id);
		PlayerStats.sprites[id].scriptData[slot] = value;
	}

	// converts a 0xRRGGBB colour into packed hue (9 bits), saturation and value (8 bits each)
	private static int rgbToPacked(int rgb24bit) {
		int colRed = (rgb24bit >> 16) & 255;
		int colGreen = (rgb24bit >> 8) & 255;
		int colBlue = (rgb24bit >> 0) & 255;
		// Channels are shifted left by 8 into fixed point before the fixed-point helpers are
		// applied.
		int colRedN = colRed << 8;
		int colGreenN = colGreen << 8;
		int colBlueN = colBlue << 8;
		int min;
		int max;
		if (colRedN > colGreenN) {
			max = Math.max(colRedN, colBlueN);
			min = Math.min(colGreenN, colBlueN);
		} else {
			max = Math.max(colGreenN, colBlueN);
			min = Math.min(colRedN, colBlueN);
		}
		int delta = max - min;
		// Black has zero saturation, and hue is only computed when saturation is non-zero, so grey
		// maps to hue 0.
		int sat = (max == 0) ? 0 : divideFixed(delta, max);
		int hue = 0;
		if (sat != 0) {
			if (colRedN == max) {
				hue = divideFixed(multiplyFixed(bankOffset0, colGreenN - colBlueN), delta);
			} else if (colGreenN == max) {
				hue = bankOffset1 +
					divideFixed(multiplyFixed(bankOffset0, colBlueN - colRedN), delta);
			} else {
				hue = bankShiftHigh +
					divideFixed(multiplyFixed(bankOffset0, colRedN - colGreenN), delta);
			}
			if (hue < 0) {
				hue += bankLimitHigh;
			} else if (hue > bankLimitHigh) {
				hue -= bankLimitHigh;
			}
		}
		hue = roundToPixel(hue);
		sat = roundToPixel(multiplyFixed(sat, bankMaskHigh));
		max = roundToPixel(max);
		// Rounding can land exactly on 360, which wraps to 0 to stay in range.
		if (hue == 360){
			hue = 0;
		}
		int col24bit = (hue & 511) << 16 | (sat & 255) << 8 |	(max & 255) << 0;
		return col24bit;
	}
}
