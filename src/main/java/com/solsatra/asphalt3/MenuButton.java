/*
 * A tappable on-screen button that draws either a sprite alone (IMAGE_BUTTON) or an optional
 * sprite plus a text label (DEFAULT_BUTTON). It tracks a pressed flag from touch events and, when
 * a touch is released inside its rectangle, passes actionId to game.selectItem. Hit tests use x,
 * y, width and height, which scale() changes, while drawing uses the origin fields. Scaling
 * therefore enlarges the touch area around its centre without moving the picture. The static game
 * field is shared by every button and must be set before draw, onPress or activate run.
 */
package com.solsatra.asphalt3;

class MenuButton 
{
	/**
	 * Every button reads this one shared engine for screen state, options, labels, hints and item
	 * selection.
	 */
	public static GameEngine game = null;

	static final int IMAGE_BUTTON    = 0;
	static final int DEFAULT_BUTTON  = 1;

	int type;
	/**
	 * x, y, width and height form the hit rectangle and may be changed by scale. The origin fields
	 * keep the constructor values and are the only ones draw uses.
	 */
	public int x;
	public int originX;
	public int y;
	public int originY;
	public int width;
	public int originWidth;
	public int height;
	public int originHeight;
	int secondLabel;
	public int actionId;
	public boolean enabled;
	boolean pressed;
	SpriteSheet drawable;
	SpriteSheet font;
	int state;
	int frameIndex;
	
	public MenuButton(int inType,
			int inX,
			int inY,
			int inWidth,
			int inHeight,
			int action,
			SpriteSheet inFont,
			SpriteSheet inDrawable,
			int frame)
	{
		this.type = inType;
		this.x = inX;
		this.originX = inX;
		this.y = inY;
		this.originY = inY;
		this.width = inWidth;
		this.originWidth = inWidth;
		this.height = inHeight;
		this.originHeight = inHeight;
		this.actionId = action;
		// -99999 means no second label. Any other value from setSecondLabel makes draw append
		// labelFor of it.
		this.secondLabel = -99999;
		this.font = inFont;
		this.drawable = inDrawable;
		this.frameIndex = frame;
		this.pressed = false;
		this.enabled = true;
		this.state = 0;
	}

	public void show()
	{
		enabled = true;
	}

	/**
	 * Grows the hit rectangle about its centre. For example, width 100 with factor 1.2 becomes
	 * 120, and x moves left by 10. The compound assignment truncates the result to int, and
	 * repeated calls compound.
	 */
	public void scale(float factor)
	{
		int deltaW = width;
		width *= factor;
		x -= (width - deltaW) / 2;
		int deltaH = height;
		height *= factor;
		y -= (height - deltaH) / 2;
	}

	public void setState(int state)
	{
			this.state = state;
	}

	public void draw(PixelCanvas canvas)
	{
		if (enabled)
		{
			switch (type)
			{
			case IMAGE_BUTTON:
				// frameIndex + 1 is the pressed look. On the racing screen, the buttons at originY
				// 230 and originX 360 show it only while their option holds, and otherwise drawing
				// clears pressed.
				if(game.screenState == GameEngine.SCREEN_RACING)
				{
					if(originY==230)
					{
						if(pressed && game.options.autoRepeat)
							drawable.paintSequence(canvas, frameIndex+1, originX, originY, 0);
						else
						{
							drawable.paintSequence(canvas, frameIndex, originX, originY, 0);
							pressed = false;
						}
					}
					else if(originX == 360)
					{
						if(pressed && game.options.hasOption(GameEngine.OPTION_HOLD_BRAKE))
						{
							drawable.paintSequence(canvas, frameIndex+1, originX, originY, 0);
						}
						else
						{
							drawable.paintSequence(canvas, frameIndex, originX, originY, 0);
							pressed = false;
						}
					}
					else if(pressed)
						drawable.paintSequence(canvas, frameIndex+1, originX, originY, 0);
					else	
						drawable.paintSequence(canvas, frameIndex, originX, originY, 0);
				}
				else if(pressed)
					drawable.paintSequence(canvas, frameIndex+1, originX, originY, 0);
				else	
					drawable.paintSequence(canvas, frameIndex, originX, originY, 0);
				break;
				
			case DEFAULT_BUTTON:
				if (drawable != null)
				{
					if (pressed)
						drawable.paintSequence(canvas, frameIndex+1, originX, originY, 0);
					else
						drawable.paintSequence(canvas, frameIndex, originX, originY, 0);
				}

				// The palette is chosen from state before any text is painted, so setState affects
				// only the label colour.
				font.setCurrentPalette(state);
				// The hint is placed right of the sprite, half a rightEdge frame-4 width further
				// out, and is vertically centred on the sprite.
				if (actionId == GameEngine.ACTION_HINTS && GameEngine.showLabels && drawable != null)
					game.showHint(originX + drawable.getFrameWidth(frameIndex) + game.rightEdge.getImageWidth(4) / 2, originY + drawable.getSequenceHeight(frameIndex) / 2);

				// Either form of label is centred on the origin rectangle, not on the possibly
				// scaled hit rectangle.
				if (secondLabel != -99999)
					font.paintText(canvas, game.labelFor(actionId) + game.labelFor(secondLabel), originX + originWidth / 2, originY + originHeight / 2, 3);
				else
					font.paintIndexed(canvas, actionId, originX + originWidth / 2, originY + originHeight / 2, 3);
				break;
			}
		}
	}

	/**
	 * All four bounds are inclusive, so a width of 100 accepts 101 x values.
	 */
	public boolean contains(int X, int Y)
	{
		return ((X >= x) && (X <= x + width) && (Y >= y )&& (Y <= y + height));
	}

	public void hide()
	{
		enabled = false;
	}

	public void setSecondLabel(int label)
	{
		secondLabel = label;
	}

	/**
	 * A disabled button ignores the touch. While racing, a hit reports the action as held straight
	 * away; a touch outside clears pressed.
	 */
	public void onPress(int x, int y)
	{
		if (enabled)
		{
			if (contains(x, y))
			{
				if(game.screenState == GameEngine.SCREEN_RACING)
				{
					game.setButtonState(true, actionId);
				}
				pressed = true;
			}
			else
			{
				pressed = false;
			}
		}
	}

	/**
	 * Sets pressed with no hit test and no setButtonState call.
	 */
	public void press()
	{
		pressed = true;
	}

	/**
	 * Activation needs the release point inside the hit rectangle. pressed is cleared only when
	 * the button is enabled.
	 */
	public void onRelease(int x, int y)
	{
		if (enabled)
		{
			if (contains(x, y))
				activate();
			pressed = false;
		}
	}

	public void release()
	{
		pressed = false;
	}

	/**
	 * A hidden button never reaches selectItem, even when activate is called directly.
	 */
	void activate()
	{
		if (enabled)
		{
			game.selectItem(actionId);
		}
	}
	
}
