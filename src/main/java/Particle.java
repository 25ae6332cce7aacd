import javax.microedition.lcdui.Graphics;

/**
 * A single particle
 */
public final class Particle {
	/** Current X position in pixels */
	public int x;
	/** Current Y position in pixels */
	public int y;
	/** Particle width in pixels */
	private int width;
	/** Particle height in pixels */
	private int height;
    /** Base X velocity in thousandths of a pixel per tick */
    public int velocityX;
    /** Base Y velocity in thousandths of a pixel per tick */
    public int velocityY;
    /**
     * Sub-pixel remainder in thousandths of a pixel, carried from tick to tick.
     */
    private int velXFrac;
    private int velYFrac;
	/** Age counter */
	public int age;
	/** Visual phase (for animation) */
	private int phase;
	/** Render mode for special effects (e.g., sparkle animation) */
	public int wobble;
	/** Animation tick counter */
	private int tick;
	/** Active state */
	public int active = 0;
    /** Particle shape */
    private int shape;
	
	/** Shape 0, drawn like a rectangle */
	public static final int SHAPE_CIRCLE = 0;
	/** Shape: Rectangle */
	public static final int SHAPE_RECT = 1;
	/** Shape: Crosshair */
	public static final int SHAPE_CROSS = 2;

    /**
     * Tells whether the particle is in its lit phase
     * @return true if the phase is 0
     */
    public final boolean isLit() {
        return (this.phase == 0);
    }

    /**
     * Updates the particle's position and state
     */
	public final void advance(int velX, int velY) {
	    // Whole pixels move and the remainder stays. For example, 400 + 1800 = 2200 moves 2 pixels
	    // and keeps 200. Division truncates toward zero, so -2200 moves -2 and keeps -200.
	    this.velXFrac += velX;
        this.velYFrac += velY;
		this.x += this.velXFrac / 1000;
		this.y += this.velYFrac / 1000;
		this.age++;
        this.velXFrac -= this.velXFrac / 1000 * 1000;
        this.velYFrac -= this.velYFrac / 1000 * 1000;

		// Animate sparkle
		if (this.wobble > 0) {
			// Post-increment means the phase flips when tick is 0, 5, 10 and so on. Tick only
			// counts while wobble is above 0.
			if ((this.tick++) % 5 == 0) {
                this.phase ^= 1;
			}
		}
	}

	/**
	 * Draws the particle
	 */
	public final void draw(Graphics g, int offsetX, int offsetY, int color) {
		if (this.active == 1) {
			g.setColor(color);
			int renderW = this.width;
			int renderH = this.height;

			// Apply sparkle animation
			if (this.wobble > 0) {
				// Step runs from 0 to 4, so the scaled size goes from 0 up to 4/5 of full size.
				// Height 5 at step 3 gives 3. Bit 1 scales height and bit 2 scales width.
				int step = this.tick % 5;
                renderH = ((this.wobble & 1) != 0) ? (this.height * step) / 5 : this.height;
                renderW = ((this.wobble & 2) != 0) ? (this.width * step) / 5 : this.width;
            }
			
			// Draw particle based on shape
			switch (this.shape) {
				// Circle falls through and draws the same as a rectangle.
				case SHAPE_CIRCLE:
				case SHAPE_RECT:
					// Centred on x,y. A width of 5 starts 2 pixels left of x.
					g.fillRect(offsetX + this.x - renderW / 2, offsetY + this.y - renderH / 2, renderW, renderH);
					break;
				case SHAPE_CROSS:
					// Horizontal and vertical 1-pixel bars crossing at x,y.
					g.fillRect(offsetX + this.x - renderW / 2, offsetY + this.y, renderW, 1);
					g.fillRect(offsetX + this.x, offsetY + this.y - renderH / 2, 1, renderH);
					break;
			}
		}
	}
	
	// Activation methods

	/**
	 * Spawns particle with preset attributes
     * @param velocityX base X velocity
     * @param velocityY base Y velocity
	 */
	public final void spawn(int velocityX, int velocityY) {
		// Position is relative to the offset passed to draw. Tick, wobble and the sub-pixel
		// remainders keep their old values here.
		this.x = 0;
		this.y = 0;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
		this.width = 5;
		this.height = 5;
		this.phase = 0;
		this.age = 0;
        this.active = 1;
        // Both spawn methods always use the cross shape.
        this.shape = SHAPE_CROSS;
	}

    /**
     * Spawns particle with preset attributes at a specific position
     * @param velocityX base X velocity
     * @param velocityY base Y velocity
     * @param x x coordinate
     * @param y y coordinate
     */
	public final void spawnAt(int velocityX, int velocityY, int x, int y) {
		this.x = x;
		this.y = y;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
		this.width = 5;
		this.height = 5;
		this.phase = 0;
		this.age = 0;
        this.active = 1;
        this.shape = SHAPE_CROSS;
	}

	
	/**
	 * Deactivates the particle
	 */
	public final void deactivate() {
		this.active = 0;
	}

}
