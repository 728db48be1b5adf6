import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements MaskConstants, Runnable{

	public static int CHARACTER_INDEX;
	public static boolean ACTIVE;
	public static int FRAME_COUNTER;
	public static boolean SOUND_READY;
	public static boolean FULL_REPAINT;
	public static int[] CHARACTER_ANIM_OFFSETS;
	public static final int[][] ANIM_TABLE;
	// 23 entries per bar style: x, y, span, 10 base colours, 10 ramp colours
	public static final int[] BAR_LAYOUT;
	public static final int[][] PORTRAIT_ANIMS;
	public static final int[] TRACK_IDS;
	public static int SCROLL_MODE;
	public static int STATUS_VALUE;
	public static int STATUS_MAX;
	public static byte[] DATA_BUFFER;
	static boolean SCENE_FLAG;
	public static int STAGE_NUMBER;
	public static int STAGE_COUNT;
	public static int PROGRESS_STEP;
	public static int SUB_STATE;
	public static SpriteSheet MAIN_SHEET;
	public static int HINT_TIMER;
	public static final int[] COLOR_TABLE;
	public static int HINT_STATE;
	public static SoundPlayer2[] SPRITE;
	public static int INPUT_MASK;
	static int PROGRESS_NEW;
	public static int ABSTRACT_SCREEN_TYPE;
	public static PlayerStats ACTOR_RETREAT_ACTOR;
	public static PlayerStats PREVIOUS_TARGET;
	public static int ABSTRACT_PROGRESS_COLUMN;
	public static String ACTIVE_CHAIN_PAGE;
	public static int PANEL_MODE;
	public static int BAR_STYLE;
	public static int BAR_VALUE;
	public static int BAR_MAX;
	public static int BAR_X;
	public static int BAR_Y;
	public static int BAR_SPAN;
	public static boolean USE_COLOR_RAMP;
	public static int ABSTRACT_REGION;
	public static int ABSTRACT_PROXIMITY;
	public static int ABSTRACT_SPEED_COLUMN;
	public static int ABSTRACT_HOST_HEIGHT;
	public static int[][] bubbles;
	static boolean DO_SCALING;
	static PlayerStats[] ACTORS;
	static PlayerStats CAMERA_ACTOR;
	static PlayerStats player;
	static PlayerStats SCENE_ACTOR;
	public static int DIAL_COLOR_MASK;
	public static int PORTRAIT_SET;
	public static int MESSAGE_X;
	public static int MESSAGE_Y;
	public static String MESSAGE_TEXT;
	public static PlayerStats SPEAKER;
	public static int ABSTRACT_RUN_HEIGHT;
	public static String GRAPHIC_STATE;
	public static String GRAPHIC_OBJECT_AMOUNT;
	public static boolean HINT_SHOWN;
	public static boolean TITLE_BG;
	public static String HINT_TEXT;
	public static Image[] IMAGES;
	public static SpriteSheet[] SHEETS;
	public static boolean actionQueued;
	public static int INPUT_LOCK;
	public static int COOLDOWN;
	public static boolean ABSTRACT_SCENE;
	public static boolean ABSTRACT_CUTSCENE;
	public static Graphics GRAPHIC_CANVAS = null;
	/**
	 * Used as the screen width in pixels for clipping and centring.
	 */
	static int ABSTRACT_WIDTH = 176;
	/**
	 * Used as the screen height in pixels for clipping and centring.
	 */
	static int ACTOR_SPARK = 208;
	static int WORLD_IDENTITY;
	static int ABSTRACT_SPEED_INCREMENT;

	/**
	 * Runs a script command. The meaning of card, card2, span and span2 depends on cmd, and
	 * unknown commands are ignored.
	 */
	static void dispatchCommand(int cmd, int card, int card2, int span, int span2)
	{
		switch (cmd)
		{
			// These commands go straight to the actor whose id is card, with cmd as the action.
			case 10:
			case 11:
			case 12:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
				applyToActor(card, cmd, -1, -1);
				break;
			case 100:
				if ((card == 0))
				{
					loadSprite(card2, false);
					return;
				}
				if ((card == 1))
				{
					setSpriteFlag(card2, false);
					return;
				}
				if ((card == 2))
				{
					setSpriteFlag(card2, true);
					return;
				}
				// Codes of 1000 and above carry a step in the low three digits, so 1007 sets
				// PROGRESS_NEW to 7. Codes 3 to 999 do nothing.
				if ((card >= 1000))
				{
					PROGRESS_NEW = (card % 1000);
					loadSprite(card2, true);
					return;
				}
				break;
			case 101:
				moveActorTo(card, card2);
				return;
			case 102:
				runEvent(card);
				return;
			case 103:
				actionQueued = false;
				if ((card == -1))
					MESSAGE_TEXT = " ";
				else if ((card != -2))
				{
					// normal message path
					MESSAGE_TEXT = lookupTitle(card);
					MESSAGE_TEXT = formatText(MESSAGE_TEXT);
					MESSAGE_X = 6;
					MESSAGE_Y = 158;
				}
				// 0 means the last target, falling back to the default one
				if ((card2 == 0))
				{
					// The stored target is used once and then reset to -1, so the next 0 falls
					// back to target 0.
					if ((PlayerStats.lastTarget == -1))
						PlayerStats.lastTarget = 0;
					card2 = PlayerStats.lastTarget;
					PlayerStats.lastTarget = -1;
				}
				if ((card2 == -2))
					DIAL_COLOR_MASK = player.ID;
				else
					DIAL_COLOR_MASK = card2;

				SPEAKER = PlayerStats.findActorIn(card2, 1);
				if ((SPEAKER != null))
				{
					setScreen(1);
					SPRITE[4].setAnimation(PORTRAIT_ANIMS[PORTRAIT_SET][SPEAKER.getFaceIndex()], 1);
					if ((span2 != -1))
					{
						SPEAKER.anim.setAnimation(span2, -1);
						return;
					}
				}
				break;
			case 104:
				return;
			case 105:
				return;
			case 106:
				return;
			case 108:
			{
				int index;
				// A negative entry means there is no track for this id, and nothing is stopped.
				if (((index = TRACK_IDS[card]) >= 0))
				{
					cleanup();
					if ((card2 == 1))
					{
						playMusic(index, false);
						return;
					}
					playEffect(index);
					return;
				}
				break;
			}
			case 109:
				return;
			case 110:
				return;
			case 111:
				return;
			case 113:
				return;
			case 115:
			{
				PlayerStats act;
				// Type 4 stores params 10 and 11 and picks state 1 when span2 is 0, otherwise
				// state 2. Type 15 stores params 5 and 6 and queues event 6.
				if ((act = PlayerStats.findActorIn(card, 1)) != null && act.type == 4)
				{
					act.params[10] = card2;
					act.params[11] = span;
					if ((span2 == 0))
					{
						act.setState(1);
					}
					else
					{
						act.setState(2);
					}
					act.params[15] = -1;
					return;
				}
				if ((act != null && act.type == 15))
				{
					act.params[5] = card2;
					act.params[6] = span;
					PlayerStats.queueEvent(6, act);
					return;
				}
				break;
			}
			case 116:
				// When bindId fails, an unknown id is loaded as a sprite. Types 3 and 5 are
				// triggered, and other types are ignored.
				if ((!bindId(card, false)))
				{
					PlayerStats ss;
					if (((ss = PlayerStats.findActor(card)) == null))
					{
						loadSprite(card, false);
						return;
					}
					if ((ss.type == 3))
					{
						ss.triggerSpawn();
						return;
					}
					if ((ss.type == 5))
					{
						ss.triggerConditional();
						return;
					}
				}
				break;
			case 117:
				setMinStep(card);
				return;
			case 118:
				PlayerStats.addTable(card);
				return;
			case 119:
				PlayerStats.removeTable(card);
				return;
			case 120:
				// No more experience is granted once it reaches the last threshold, index 19.
				if ((PlayerStats.experience >= PlayerStats.levelThresholds[19]))
				{
					return;
				}
				ABSTRACT_CUTSCENE = true;
				PlayerStats.targetExperience = (PlayerStats.experience + card);
				return;
			case 121:
			{
				PlayerStats actor9;
				// Ids for this command are offset by 10000.
				if ((actor9 = PlayerStats.findActor(card + 10000)) != null)
				{
					// params[6] is 1 on attack and 0 on retreat.
					actor9.params[6] = ((card2 == 0) ? 1 : 0);
					if ((card2 == 0))
					{
						actor9.startAttack();
						return;
					}
					actor9.startRetreat();
					actor9.params[5] = 0;
					markSolidArea(actor9);
					return;
				}
				break;
			}
			case 125:
				// Only 0 disables, and any other value enables.
				if ((card == 0))
				{
					PlayerStats.disabled = true;
					return;
				}
				PlayerStats.disabled = false;
				return;
			default:
				break;
		}
	}

	private static void updateCooldown()
	{
		// Count down; once finished, go back to the main screen
		COOLDOWN--;
		if ((COOLDOWN <= 0))
		{
			COOLDOWN = 0;
			PlayerStats.updateAll();
			// COOLDOWN is checked again after updateAll. If that update raised it, the switch back
			// to screen 0 waits.
			if (((COOLDOWN <= 0)) && ((!DO_SCALING)))
			{
				setScreen(0);
				// A camera with no target, id -1, follows the player again.
				if ((CAMERA_ACTOR.target.ID == -1))
				{
					CAMERA_ACTOR.setTarget(player);
				}
			}
		}
	}

	private static void applyToActor(int id, int action, int param1, int param2)
	{
		PlayerStats act;
		if ((act = PlayerStats.findActor(id)) != null)
		{
			act.performAction(action, param1);
		}
	}

	private static void resetScene()
	{
		setScene(0);
		resetBufferRowsAll();
	}

	/**
	 * Screen types 2 to 4 need SCENE_ACTOR to be set. Types 2 to 5 centre their panels at (88,
	 * 104), half the screen size.
	 */
	private static void setScene(int screen)
	{
		ABSTRACT_SCREEN_TYPE = screen;
		if (((ABSTRACT_SCREEN_TYPE == 0)))
		{
			if ((CAMERA_ACTOR != null))
				PlayerStats.setCameraRect(0, 0, 0, 30);
			PlayerStats.clearTarget();
			ACTOR_RETREAT_ACTOR = null;
			PREVIOUS_TARGET = null;
			ABSTRACT_PROGRESS_COLUMN = 0;
			if ((SCENE_ACTOR != null))
				SCENE_ACTOR.ABS_X = true;
		}
		else if (((ABSTRACT_SCREEN_TYPE == 1)))
		{
			PlayerStats.clearTarget();
			BAR_STYLE = 0;
			USE_COLOR_RAMP = false;
			ACTOR_RETREAT_ACTOR = null;
			PREVIOUS_TARGET = null;
			ABSTRACT_PROGRESS_COLUMN = 0;
			switch (SCROLL_MODE)
			{
				case 1:
				case 3:
				case 4:
					SPRITE[0].setAnimation(8 + CHARACTER_ANIM_OFFSETS[CHARACTER_INDEX], 1);
					break;
				default:
					break;
			}
		}
		else if (((ABSTRACT_SCREEN_TYPE == 2)))
		{
			PlayerStats.setCameraRect(0, 0, 0, 30);
			SPRITE[5].x = (ABSTRACT_WIDTH >> 1);
			SPRITE[5].y = (ACTOR_SPARK >> 1);
			SPRITE[6].x = (ABSTRACT_WIDTH >> 1);
			SPRITE[6].y = (ACTOR_SPARK >> 1);
			SPRITE[3].x = (ABSTRACT_WIDTH >> 1);
			SPRITE[3].y = (ACTOR_SPARK >> 1);
			BAR_STYLE = 1;
			USE_COLOR_RAMP = false;
			SCENE_ACTOR.ABS_X = false;
		}
		else if ((ABSTRACT_SCREEN_TYPE == 3))
		{
			PlayerStats.clearTarget();
			PlayerStats.setCameraRect(0, 0, 0, 30);
			SPRITE[5].x = (ABSTRACT_WIDTH >> 1);
			SPRITE[5].y = (ACTOR_SPARK >> 1);
			SPRITE[6].x = (ABSTRACT_WIDTH >> 1);
			SPRITE[6].y = (ACTOR_SPARK >> 1);
			ABSTRACT_PROGRESS_COLUMN = 0;
			BAR_STYLE = 1;
			USE_COLOR_RAMP = false;
			SCENE_ACTOR.ABS_X = true;
		}
		else if ((ABSTRACT_SCREEN_TYPE == 4))
		{
			PlayerStats.setCameraRect(0, 0, 0, 30);
			SPRITE[7].x = (ABSTRACT_WIDTH >> 1);
			SPRITE[7].y = (ACTOR_SPARK >> 1);
			SPRITE[8].x = (ABSTRACT_WIDTH >> 1);
			SPRITE[8].y = (ACTOR_SPARK >> 1);
			PlayerStats.clearTarget();
			ACTOR_RETREAT_ACTOR = null;
			PREVIOUS_TARGET = null;
			ABSTRACT_PROGRESS_COLUMN = 0;
			BAR_STYLE = 2;
			USE_COLOR_RAMP = true;
			SCENE_ACTOR.ABS_X = true;
		}
		else if (((ABSTRACT_SCREEN_TYPE == 5)))
		{
			SPRITE[7].x = (ABSTRACT_WIDTH >> 1);
			SPRITE[7].y = (ACTOR_SPARK >> 1);
			SPRITE[8].x = (ABSTRACT_WIDTH >> 1);
			SPRITE[8].y = (ACTOR_SPARK >> 1);
			ACTOR_RETREAT_ACTOR = null;
			PREVIOUS_TARGET = null;
			ABSTRACT_PROGRESS_COLUMN = 0;
			BAR_STYLE = 2;
			USE_COLOR_RAMP = true;
		}
		// Each style uses 23 layout entries, so style 2 reads x, y and span from entries 46, 47
		// and 48. Screen 0 leaves the bar geometry untouched.
		if ((ABSTRACT_SCREEN_TYPE != 0))
		{
			BAR_X = BAR_LAYOUT[23 * BAR_STYLE + 0];
			BAR_Y = BAR_LAYOUT[23 * BAR_STYLE + 1];
			BAR_SPAN = BAR_LAYOUT[23 * BAR_STYLE + 2];
		}
	}

	private static void updateCamera2()
	{
		int menuAndLevelSolved;
		if ((ABSTRACT_SCREEN_TYPE != 0))
		{
			if ((ABSTRACT_SCREEN_TYPE == 1))
			{
				BAR_VALUE = STATUS_VALUE;
				BAR_MAX = STATUS_MAX;
			}
			else if (((ABSTRACT_SCREEN_TYPE == 2)))
			{
				selectActor();
				updateScroll();
				updateBubbles();
				if ((ACTOR_RETREAT_ACTOR != null))
				{
					SPRITE[2].update(WORLD_IDENTITY);
				}
				if ((ABSTRACT_PROGRESS_COLUMN != 0))
				{
					SPRITE[3].update(WORLD_IDENTITY);
				}
				// progress within the current level
				menuAndLevelSolved = (PlayerStats.level == 0) ? 0 : PlayerStats.levelThresholds[PlayerStats.level - 1];
				BAR_VALUE = PlayerStats.experience - menuAndLevelSolved;
				BAR_MAX = PlayerStats.levelThresholds[PlayerStats.level] - menuAndLevelSolved;
				SPRITE[10].update(WORLD_IDENTITY);
				if ((HINT_TEXT != null) && (!TITLE_BG) && (!HINT_SHOWN))
				{
					updateHint();
				}
			}
			else
			{
				if (((ABSTRACT_SCREEN_TYPE == 3)))
				{
					updateScroll();
					if ((ACTOR_RETREAT_ACTOR != null))
					{
						SPRITE[2].update(WORLD_IDENTITY);
					}
					if ((ABSTRACT_PROGRESS_COLUMN != 0))
					{
						SPRITE[3].update(WORLD_IDENTITY);
					}
					menuAndLevelSolved = (PlayerStats.level == 0) ? 0 : PlayerStats.levelThresholds[PlayerStats.level - 1];
					BAR_VALUE = PlayerStats.experience - menuAndLevelSolved;
					BAR_MAX = PlayerStats.levelThresholds[PlayerStats.level] - menuAndLevelSolved;
					// Unlike screen 2, this ignores HINT_SHOWN.
					if ((HINT_TEXT != null) && (!TITLE_BG))
					{
						updateHint();
					}
				}
				else
				{
					if (((ABSTRACT_SCREEN_TYPE == 4)) || ((ABSTRACT_SCREEN_TYPE == 5)))
					{
						BAR_VALUE = PlayerStats.bonusValue;
						BAR_MAX = PlayerStats.bonusMax;
						PlayerStats.stepBonusDisplay();
					}
				}
			}
		}
	}

	private static void drawScene()
	{
		if (((ABSTRACT_SCREEN_TYPE == 0)) && ((!ABSTRACT_SCENE)))
			return;
		if ((ABSTRACT_SCREEN_TYPE == 1))
		{
			drawBars();
			return;
		}
		if ((ABSTRACT_SCREEN_TYPE == 2))
		{
			if ((TITLE_BG == false))
			{
				if ((ACTOR_RETREAT_ACTOR != null))
				{
					if ((ACTOR_RETREAT_ACTOR.type == 4))
					{
						int tip = 62;
						// The tip sits 62 above the actor, or 35 above for animations 63 and 64.
						if ((ACTOR_RETREAT_ACTOR.anim.animId == 63) || (ACTOR_RETREAT_ACTOR.anim.animId == 64))
							tip = 35;
						SPRITE[2].x = ACTOR_RETREAT_ACTOR.START_X;
						SPRITE[2].y = ACTOR_RETREAT_ACTOR.START_Y - tip;
					}
					else if ((ACTOR_RETREAT_ACTOR.type == 55))
					{
						int x = roundToPixel(ACTOR_RETREAT_ACTOR.fixedX) - SoundPlayer2.glyphWidths[0][12] + (ACTOR_RETREAT_ACTOR.params[3] >> 1);
						int y = roundToPixel(ACTOR_RETREAT_ACTOR.fixedY) - SoundPlayer2.getWidth(0) - 20;
						SPRITE[2].x = x;
						SPRITE[2].y = y;
					}
					else if (((ACTOR_RETREAT_ACTOR.type == 16) || (ACTOR_RETREAT_ACTOR.type == 17) || (ACTOR_RETREAT_ACTOR.type == 26)))
					{
						SPRITE[2].x = ACTOR_RETREAT_ACTOR.START_X;
						SPRITE[2].y = ACTOR_RETREAT_ACTOR.START_Y - 20;
						SPRITE[2].refresh();
					}
				}
				if ((ABSTRACT_PROGRESS_COLUMN != 0))
				{
					SHEETS[9].drawFrame(GRAPHIC_CANVAS, 139, ABSTRACT_REGION, 190, 0, 0, 0);
					GRAPHIC_CANVAS.setColor(0);
					fillRect(GRAPHIC_CANVAS, ABSTRACT_REGION, 180, ABSTRACT_WIDTH - ABSTRACT_REGION, 20);
					GRAPHIC_CANVAS.setColor(16777215);
					fillRect(GRAPHIC_CANVAS, ABSTRACT_REGION, 181, ABSTRACT_WIDTH - ABSTRACT_REGION, 18);
					drawText(2, 0, ACTIVE_CHAIN_PAGE, ABSTRACT_REGION, 190, 6);
				}
				// The clip is saved, narrowed to the top 176x104 for the bubbles, and then
				// restored.
				int clipX = GRAPHIC_CANVAS.getClipX();
				int clipY = GRAPHIC_CANVAS.getClipY();
				int clipWidth = GRAPHIC_CANVAS.getClipWidth();
				int clipHeight = GRAPHIC_CANVAS.getClipHeight();
				setClipRect(GRAPHIC_CANVAS, 0, 0, 176, 104);
				drawBubbles();
				setClipRect(GRAPHIC_CANVAS, clipX, clipY, clipWidth, clipHeight);
				if ((HINT_TEXT != null))
				{
					drawHeader();
				}
			}
			int panelX = SPRITE[5].x;
			int panelY = SPRITE[5].y + 13 + 7;
			SPRITE[5].sheet.drawFrame(GRAPHIC_CANVAS, 67, panelX, panelY, 0, 0, 0);

			drawCounter(drawBars(), panelY);

			player.tickCountdown();
			return;
		}
		if (((ABSTRACT_SCREEN_TYPE == 3)))
		{
			int panelX = SPRITE[5].x;
			int panelY = SPRITE[5].y + 13 + 7;
			SPRITE[5].sheet.drawFrame(GRAPHIC_CANVAS, 67, panelX, panelY, 0, 0, 0);
			drawCounter(drawBars(), panelY);
			if ((HINT_TEXT != null) && (!TITLE_BG))
			{
				drawHeader();
				return;
			}
		}
		else if (((ABSTRACT_SCREEN_TYPE == 4)) || ((ABSTRACT_SCREEN_TYPE == 5)))
		{
			int panelX = SPRITE[7].x;
			int panelY = SPRITE[7].y + 13;
			// Fill ratios are in 1/256 units before roundToPixel, and BAR_MAX must be nonzero. A
			// target of 50 of 200 gives 64, and times a span of 80 gives 5120.
			int i = roundToPixel((PlayerStats.bonusTarget << 8) / BAR_MAX * BAR_SPAN);

			SPRITE[7].sheet.drawFrame(GRAPHIC_CANVAS, 103, panelX, panelY, 0, 0, 0);
			SPRITE[7].sheet.drawFrame(GRAPHIC_CANVAS, 104, panelX, panelY, 0, 0, 0);
			SPRITE[7].sheet.drawFrame(GRAPHIC_CANVAS, 106, BAR_X + i, panelY, 0, 0, 0);
			drawBars();
			int j = roundToPixel((BAR_VALUE << 8) / BAR_MAX * BAR_SPAN);

			SPRITE[7].sheet.drawFrame(GRAPHIC_CANVAS, 105, BAR_X + i, panelY, 0, 0, 0);
			SPRITE[6].sheet.drawFrame(GRAPHIC_CANVAS, 68, BAR_X + j, panelY + 10, 0, 0, 0);
			if ((GRAPHIC_OBJECT_AMOUNT != null))
				drawText(1, 0, GRAPHIC_OBJECT_AMOUNT, ABSTRACT_WIDTH >> 1, 7, 3);
			if ((ABSTRACT_RUN_HEIGHT > 0))
			{
				ABSTRACT_RUN_HEIGHT -= WORLD_IDENTITY;
				// the text rises while the timer runs out
				int k = 65 - 55 * ABSTRACT_RUN_HEIGHT / 1500;
				// Drawing is skipped on the frame the count reaches zero.
				if ((ABSTRACT_RUN_HEIGHT > 0))
					drawText(3, 4, GRAPHIC_STATE, (ABSTRACT_WIDTH >> 1), k, 17);
				FULL_REPAINT = true;
				ABSTRACT_SPEED_INCREMENT &= ~0xde0;
			}
		}
	}


	/**
	 * Panel states: 0 hidden, 1 sliding out, 2 shown or resizing, 3 sliding in. ABSTRACT_REGION is
	 * the panel's left x, so its width is ABSTRACT_WIDTH - ABSTRACT_REGION.
	 */
	private static void updateScroll()
	{
		if ((ABSTRACT_PROGRESS_COLUMN == 0))
		{
			ACTIVE_CHAIN_PAGE = null;
			return;
		}
		if ((ABSTRACT_PROGRESS_COLUMN == 1))
		{
			// sliding out
			ABSTRACT_PROXIMITY += WORLD_IDENTITY;
			// The step grows with elapsed time: it is (elapsed << 8) / 400 of the panel width, so
			// the slide speeds up. With width 60 and 100 elapsed that is 64 * 60 = 3840 before
			// roundToPixel. The slide ends after 400 or once past the screen edge.
			ABSTRACT_REGION += roundToPixel((ABSTRACT_PROXIMITY << 8) / 400 * ABSTRACT_SPEED_COLUMN);
			if ((ABSTRACT_PROXIMITY > 400) || (ABSTRACT_REGION > ABSTRACT_WIDTH))
			{
				ABSTRACT_REGION = ABSTRACT_WIDTH;
				ABSTRACT_PROGRESS_COLUMN = 0;
				return;
			}
		}
		else if ((ABSTRACT_PROGRESS_COLUMN == 2))
		{
			// A lost target starts the slide-out, but this frame still runs the checks below with
			// the new state.
			if ((ACTOR_RETREAT_ACTOR == null))
			{
				ABSTRACT_PROGRESS_COLUMN = 1;
				ABSTRACT_PROXIMITY = 0;
			}
			// A new width has been set but the resize has not started yet. The current visible
			// width is taken as the starting point, and the animation runs from the next frame.
			if (((ABSTRACT_SPEED_COLUMN == ABSTRACT_HOST_HEIGHT) && (ABSTRACT_REGION != ABSTRACT_WIDTH - ABSTRACT_SPEED_COLUMN)))
			{
				ABSTRACT_HOST_HEIGHT = ABSTRACT_WIDTH - ABSTRACT_SPEED_COLUMN;
				return;
			}
			if ((ABSTRACT_SPEED_COLUMN != ABSTRACT_HOST_HEIGHT))
			{
				// resize towards the new width
				ABSTRACT_PROXIMITY += WORLD_IDENTITY;
				// The resize covers the width difference over 100 elapsed, in the same 1/256 fixed
				// point as the slide.
				int dst = roundToPixel((ABSTRACT_PROXIMITY << 8) / 100 * (ABSTRACT_SPEED_COLUMN - ABSTRACT_HOST_HEIGHT < 0 ? -(ABSTRACT_SPEED_COLUMN - ABSTRACT_HOST_HEIGHT) : ABSTRACT_SPEED_COLUMN - ABSTRACT_HOST_HEIGHT));
				if ((ABSTRACT_REGION > ABSTRACT_WIDTH - ABSTRACT_SPEED_COLUMN))
				{
					ABSTRACT_REGION -= dst;
					if ((ABSTRACT_PROXIMITY > 100) || (ABSTRACT_REGION < ABSTRACT_WIDTH - ABSTRACT_SPEED_COLUMN))
					{
						ABSTRACT_REGION = ABSTRACT_WIDTH - ABSTRACT_SPEED_COLUMN;
						ABSTRACT_HOST_HEIGHT = ABSTRACT_SPEED_COLUMN;
						return;
					}
				}
				else if ((ABSTRACT_REGION < ABSTRACT_WIDTH - ABSTRACT_SPEED_COLUMN))
				{
					ABSTRACT_REGION += dst;
					if ((ABSTRACT_PROXIMITY > 100) || (ABSTRACT_REGION > ABSTRACT_WIDTH - ABSTRACT_SPEED_COLUMN))
					{
						ABSTRACT_REGION = ABSTRACT_WIDTH - ABSTRACT_SPEED_COLUMN;
						ABSTRACT_HOST_HEIGHT = ABSTRACT_SPEED_COLUMN;
						return;
					}
				}
			}
			else if (((ACTOR_RETREAT_ACTOR == null) || (ACTOR_RETREAT_ACTOR.type != 4)))
			{
				ABSTRACT_PROGRESS_COLUMN = 1;
				ABSTRACT_PROXIMITY = 0;
				return;
			}
		}
		else if ((ABSTRACT_PROGRESS_COLUMN == 3))
		{
			// sliding in
			ABSTRACT_PROXIMITY += WORLD_IDENTITY;
			ABSTRACT_REGION -= roundToPixel((ABSTRACT_PROXIMITY << 8) / 400 * ABSTRACT_SPEED_COLUMN);
			if ((ABSTRACT_PROXIMITY > 400) || (ABSTRACT_REGION < ABSTRACT_WIDTH - ABSTRACT_SPEED_COLUMN))
			{
				ABSTRACT_REGION = ABSTRACT_WIDTH - ABSTRACT_SPEED_COLUMN;
				ABSTRACT_PROGRESS_COLUMN = 2;
			}
		}
	}

	/**
	 * The eight neighbours are scanned in order, and the first eligible one becomes the target. A
	 * neighbour before maxOrder is skipped unless the kind at maxOrder is 56 or isAllowed passes.
	 */
	private static void selectActor()
	{
		int i;
		int type;
		PlayerStats safe;

		if ((player == null))
			return;
		if ((INPUT_LOCK != 0) && (ABSTRACT_PROGRESS_COLUMN != 0))
		{
			ABSTRACT_PROGRESS_COLUMN = 1;
		}

		PREVIOUS_TARGET = ACTOR_RETREAT_ACTOR;
		ACTOR_RETREAT_ACTOR = null;
		for (i = 0; i < 8; i++)
		{
			if ((player.neighbours[i] != null))
			{
				type = PlayerStats.actorKindForIndex(i);
				safe = player.neighbours[i];
				switch (type)
				{
					case 4:
					{
						if ((ABSTRACT_PROGRESS_COLUMN == 3 && ACTOR_RETREAT_ACTOR != null && ACTOR_RETREAT_ACTOR.type == 4) || (i < PlayerStats.maxOrder && PlayerStats.actorKindForIndex(PlayerStats.maxOrder) != 56 && !PlayerStats.isAllowed(player, safe)))
							break;
						ACTOR_RETREAT_ACTOR = safe;
						// If the target is the same as last frame, return early so the animation
						// and text are not restarted every frame.
						if ((PREVIOUS_TARGET != null) && (PREVIOUS_TARGET.ID == ACTOR_RETREAT_ACTOR.ID) && (ABSTRACT_PROGRESS_COLUMN == 2))
							return;
						SPRITE[2].setAnimation(25, -1);
						SPRITE[2].x = ACTOR_RETREAT_ACTOR.START_X;
						SPRITE[2].y = ACTOR_RETREAT_ACTOR.START_Y - 62;
						// The text id is 563 + state, plus 36 for states 14 to 33 when params[3]
						// is 1. State 20 gives 583, or 619.
						int textId = (563 + ACTOR_RETREAT_ACTOR.state);
						if ((ACTOR_RETREAT_ACTOR.state > 13) && (ACTOR_RETREAT_ACTOR.state < 34) && (ACTOR_RETREAT_ACTOR.params[3] == 1))
							textId += 36;
						ACTIVE_CHAIN_PAGE = formatText(getText(textId));
						SHEETS[2].layoutText(ACTIVE_CHAIN_PAGE, null);
						ABSTRACT_SPEED_COLUMN = SpriteSheet.textWidth + 2;
						ABSTRACT_PROXIMITY = 0;
						// If the panel is sliding out, it resizes from its current width instead.
						// If it is hidden, it slides in from the right edge.
						if ((ABSTRACT_PROGRESS_COLUMN == 1))
						{
							ABSTRACT_HOST_HEIGHT = ABSTRACT_WIDTH - ABSTRACT_REGION;
							ABSTRACT_PROGRESS_COLUMN = 2;
						}
						if ((ABSTRACT_PROGRESS_COLUMN == 0))
						{
							ABSTRACT_PROGRESS_COLUMN = 3;
							ABSTRACT_HOST_HEIGHT = ABSTRACT_SPEED_COLUMN;
							ABSTRACT_REGION = ABSTRACT_WIDTH;
						}
						return;
					}
					case 16:
					{
						if ((i < PlayerStats.maxOrder && PlayerStats.actorKindForIndex(PlayerStats.maxOrder) != 56 && !PlayerStats.isAllowed(player, safe)))
							break;
						ACTOR_RETREAT_ACTOR = safe;
						if ((PREVIOUS_TARGET != null) && (PREVIOUS_TARGET.ID == ACTOR_RETREAT_ACTOR.ID))
							return;
						SPRITE[2].setAnimation(27, -1);
						if ((ABSTRACT_PROGRESS_COLUMN == 2))
							ABSTRACT_PROGRESS_COLUMN = 1;
						return;
					}
					case 17:
					{
						if ((i < PlayerStats.maxOrder && PlayerStats.actorKindForIndex(PlayerStats.maxOrder) != 56 && !PlayerStats.isAllowed(player, safe)))
							break;
						ACTOR_RETREAT_ACTOR = safe;
						if ((PREVIOUS_TARGET != null) && (PREVIOUS_TARGET.ID == ACTOR_RETREAT_ACTOR.ID))
							return;
						SPRITE[2].setAnimation(27, -1);
						if ((ABSTRACT_PROGRESS_COLUMN == 2))
							ABSTRACT_PROGRESS_COLUMN = 1;
						return;
					}
					case 26:
					{
						ACTOR_RETREAT_ACTOR = safe;
						if ((PREVIOUS_TARGET != null) && (PREVIOUS_TARGET.ID == ACTOR_RETREAT_ACTOR.ID))
							return;
						SPRITE[2].setAnimation(27, -1);
						if ((ABSTRACT_PROGRESS_COLUMN == 2))
							ABSTRACT_PROGRESS_COLUMN = 1;
						// Unlike the other kinds, this one breaks instead of returning, so a later
						// neighbour can still replace it.
						break;
					}
					case 55:
					{
						ACTOR_RETREAT_ACTOR = safe;
						if ((PREVIOUS_TARGET != null) && (PREVIOUS_TARGET.ID == ACTOR_RETREAT_ACTOR.ID))
							return;
						SPRITE[2].setAnimation(27, -1);
						if ((ABSTRACT_PROGRESS_COLUMN == 2))
							ABSTRACT_PROGRESS_COLUMN = 1;
						return;
					}
					case 56:
					{
						ACTOR_RETREAT_ACTOR = safe;
						if ((PREVIOUS_TARGET != null) && (PREVIOUS_TARGET.ID == ACTOR_RETREAT_ACTOR.ID))
							return;
						resetBufferRowsAll();
						addBubble(0, ACTOR_RETREAT_ACTOR.START_X + (ACTOR_RETREAT_ACTOR.params[1] >> 1) + ACTOR_RETREAT_ACTOR.params[6], ACTOR_RETREAT_ACTOR.START_Y + ACTOR_RETREAT_ACTOR.params[7], ACTOR_RETREAT_ACTOR.params[3], false);
						SPRITE[3].setAnimation(43, -1);
						return;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Draws the fill as ten one-pixel rows, colour i taken from layout entries 3 to 12, and ramp
	 * entries 13 to 22 when blending. Returns the fill's right end x, which is BAR_X when empty.
	 */
	private static int drawBars()
	{
		int i;
		int ratio;
		int w;
		if (((w = roundToPixel((ratio = (BAR_VALUE << 8) / BAR_MAX) * BAR_SPAN)) > 0))
		{
			for (i = 0; i < 10; i++)
			{
				if ((!USE_COLOR_RAMP))
				{
					int j = BAR_LAYOUT[23 * BAR_STYLE + 3 + i];
					GRAPHIC_CANVAS.setColor(j);
				}
				else
				{
					// blend the base colour towards the ramp colour by the fill ratio
					int gradient = interpolateColor(BAR_LAYOUT[23 * BAR_STYLE + 3 + i], BAR_LAYOUT[23 * BAR_STYLE + 13 + i], ratio, 1);
					GRAPHIC_CANVAS.setColor(gradient);
				}

				fillRect(GRAPHIC_CANVAS, BAR_X, BAR_Y + i, w, 1);
			}
		}

		// Afterwards the clip always covers the whole screen.
		setClipRect(GRAPHIC_CANVAS, 0, 0, ABSTRACT_WIDTH, ACTOR_SPARK);


		return (BAR_X + w);
	}

	/**
	 * The 8x6 array is allocated on first use and reused after that. Every row is then marked
	 * empty.
	 */
	private static void resetBufferRowsAll() {
		// If array not allocated yet, allocate once
	if (bubbles == null) {
		bubbles = new int[8][6];
	}

	// Reset each row
	for (int row = 0; row < 8; row++) {
			resetBufferRow(row);
		}
}

	/**
	 * Indexes outside 0 to 7 are ignored. An empty row holds -1 in fields 0, 1, 2 and 4, and 0 in
	 * fields 3 and 5.
	 */
	private static void resetBufferRow(int idx) {
		if (bubbles != null && idx >= 0 && idx < 8) {
			bubbles[idx][3] = 0;
			bubbles[idx][0] = -1;
			bubbles[idx][1] = -1;
			bubbles[idx][2] = -1;
			bubbles[idx][4] = -1;
			bubbles[idx][5] = 0;
		}
	}

}
