import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Particle emitter; emission directions come from a cosine table loaded from /cos.bin
 */
public final class ParticleSystem {
	
	// particle burst mode
	private static final int MODE_BURST = 0;
	/**
	 * Spread mode places particles at a random x around the emitter and draws them shifted left by
	 * spread/2.
	 */
	private static final int MODE_SPREAD = 1;
	
	private static final int COLOR_RANDOM = 1;
	private static final int COLOR_LOOP = 2;
	private static final int COLOR_PINGPONG = 3;
	
	private int emitterX;
	public int emitterY;
	private int directionStart;
	private int directionEnd;
	private int directionSpan; // Direction difference for random selection
	private int drift; // Hue drift per emission
	private int spread; // Spawn offset range for spread mode
	private int mode; // MODE_BURST or MODE_SPREAD
	public int burstsLeft;
	private int[] offsetsX;
	private int[] offsetsY;
	private int maxAge; // Particle lifespan in ticks
	private int maxParticles; // Max particles per emission
	private int particleCount; // Total particle pool size
	private int scale; // Cosine scaling for velocity
	private Particle[] particles;
    
    private int[] frontColors;
    private int[] backColors;
    
    private int patternIndex;
    private int patternMode;
    
    private int period;
	
	private static int[] cosineTable;
	
	// timing management
	private int[] freeSlots;  // indices of unused particles for reuse
	private int freeCount; // Number of available slots
	private long nextEmitTime; // Next allowed emission time
	private long nextUpdateTime;
	private int emitInterval; // Milliseconds between emissions
	
	
	private int clipLeft;
	private int clipRight;
    private int clipTop;
    private int clipBottom;
	
	private Random random = new Random();
	
	public ParticleSystem(int max) {
		this.particleCount = max;
		
		this.particles = new Particle[this.particleCount];

		for (int i = 0; i < particleCount; i++) {
			particles[i] = new Particle();
		}
		
		this.initDefaults();
		// Sized by maxParticles, so initDefaults must run first.
		this.freeSlots=new int[this.maxParticles];
		this.freeCount=0;
        this.nextEmitTime = 0;
        
        // The table is static, so it is loaded once and shared by every instance.
        if (cosineTable==null) {
			// Prepare cosine lookup table
			this.loadCosineTable();
        }
	}

    /**
     * Changes the center of the emitter
     * @param x new x position
     * @param y new y position
     */
	public final void setEmitterPosition(int x, int y) {
		this.emitterX = x;
		this.emitterY = y;
	}

    /**
     * Sets the range of table indices new particles are emitted from
     * @param min start of the range
     * @param max end of the range
     */
	public final void setDirectionRange(int min, int max) {
		// Indices wrap within 0..255 and choose the emission direction in emit. Span is at least
		// 1, because emit takes a modulo by it. Span is the plain difference: min 250 and max 10
		// give 240.
		this.directionStart = min & 255;
		this.directionEnd = max & 255;
		
		this.directionSpan = Math.abs(directionEnd - directionStart) > 0 ? Math.abs(directionEnd - directionStart) : 1;
	}
    
    /**
     * Sets how far the range moves with each emission; negative values become 0
     * @param drift shift per emission
     */
    public final void setDrift(int drift) {
        if (drift < 0) {
            this.drift = 0;
        } else {
            this.drift = drift;
        }
    }
    
    /**
     * Sets the area particles may move in, relative to the emitter; negative values become 0
     * @param clipLeft distance to the left edge
     * @param clipRight distance to the right edge
     * @param clipTop distance to the top edge
     * @param clipBottom distance to the bottom edge
     */
    public final void setClip(int clipLeft, int clipRight, int clipTop, int clipBottom) {
        if (clipLeft < 0) {
            this.clipLeft = 0;
        } else {
            // Left and top are stored negated so they compare directly with emitter-relative
            // positions: 20 becomes -20. When all four are 0, no clipping is applied.
            this.clipLeft = clipLeft * -1;
        }
        
        if (clipRight < 0) {
        	this.clipRight = 0;
        } else {
        	this.clipRight = clipRight;
        }
        
        if (clipTop < 0) {
        	this.clipTop = 0;
        } else {
        	this.clipTop = clipTop * -1;
        }
        
        if (clipBottom < 0) {
        	this.clipBottom = 0;
        } else {
        	this.clipBottom = clipBottom;
        }
        
    }

    
    /**
     * Allows certain color patterns
     * @param fc colors for the lit phase
     * @param bc colors for the unlit phase
     * @param patternMode 1: random, 2: sequence loop, 3: sequence ping-pong, other: fixed
     * @param period ticks per color
     */
    public final void setColors(int[] fc, int[] bc, int patternMode, int period) {
    	
        // Copies the arrays, so later changes by the caller have no effect.
        this.frontColors = new int[fc.length];
        this.backColors = new int[bc.length];
        
        for (int i=0; i<fc.length; i++) {
            this.frontColors[i] = fc[i];
        }
        for (int i=0; i<bc.length; i++) {
            this.backColors[i] = bc[i];
        }
        System.out.println("fc length: "+this.frontColors.length+" bc length: "+this.backColors.length);
        // Period is stored only for modes 2 and 3, which divide age by it in render.
        switch (patternMode) {
        
        	case 1: 
        		this.patternMode = COLOR_RANDOM;
        		this.patternIndex = 0;
        		break;
        	case 2: 
        		this.patternMode = COLOR_LOOP;
        		this.period = period;
        		this.patternIndex = 0;
        		break;
        	case 3: 
        		this.patternMode = COLOR_PINGPONG;
        		this.period = period;
        		this.patternIndex = 0;
        		break;
        	
        	default: 
        		this.patternMode = 0;
        		this.patternIndex = 0;
        		break;
        }
    }
	    

	/**
	 * Sets the particle burst count mode.
	 * @param burstsLeft -1: continuous, otherwise emit this many bursts then stop
	 */
	public final void setBursts(int burstsLeft) {
		// A value of 0 or less means continuous emission. burstsLeft reaches 0 only by counting
		// down in emit.
		if (burstsLeft <= 0) {
			this.burstsLeft = -1;
		} else {
			this.burstsLeft = burstsLeft;
		}
	}

    /**
     * Changes the spawn conditions of new particles
     * @param emitInterval milliseconds between spawns
     * @param maxParticles maximum number of new particles
     */
	public final void configure(int emitInterval, int maxParticles) {
		this.emitInterval = emitInterval;
		this.maxParticles = maxParticles;
		this.freeSlots = new int[this.maxParticles];
		this.freeCount = 0;
	}
	
    /**
     * Sets per-tick acceleration terms for x and y; both arrays must have the same length
     * @param offsetsX x values
     * @param offsetsY y values
     */
    public final void setOffsets(int[] offsetsX, int[] offsetsY) {
        // Null or mismatched arrays are ignored, and the previous offsets stay in place.
        if (offsetsX == null || offsetsY == null || offsetsX.length != offsetsY.length) {
            return;
        }
        this.offsetsX = new int[offsetsX.length];
        this.offsetsY = new int[offsetsX.length];
        
        for (int i=0; i<offsetsX.length; i++) {
            this.offsetsX[i] = offsetsX[i];
            this.offsetsY[i] = offsetsY[i];
        }
    }
    

    /**
     * Changes the speed scale of new particles; values outside 1..10000 are ignored
     * @param scale speed scale
     */
	public final void setScale(int scale) {
		if (scale > 0 && scale <= 10000) {
			this.scale = scale;
		}
	}
	
    /**
     * Changes the lifespan of new particles; values of 0 or less are ignored
     * @param maxAge lifetime in ticks
     */
	public final void setMaxAge(int maxAge) {
		if (maxAge > 0) {
			this.maxAge = maxAge;
		}
	}
	
	/**
	 * Updates all particles and handles emission timing
	 */
	public final void update() {
		if (System.currentTimeMillis() > this.nextUpdateTime) {
			// Update existing particles; the free list is built anew by each scan
			this.freeCount = 0;
			for (int i=0; i<this.particleCount; i++) {
				// Inactive particles are collected as free slots, capped at the slot array length.
				// They are spawned again at the next emission.
				if (this.particles[i].active != 1) {
					if (this.freeCount < this.freeSlots.length) {
						this.freeSlots[this.freeCount] = i;
						this.freeCount++;
					}
					continue;
				}
				
				// Kill particles at end of life
				if (this.particles[i].age >= this.maxAge) {
					this.particles[i].deactivate();
					continue;
				}
				
				int rx = this.particles[i].velocityX;
				int ry = this.particles[i].velocityY;
				// Apply gravity offsets if configured
				if (this.offsetsX!=null) {
					for (int f = 0; f < offsetsX.length; f++) {
						// Each term grows with age squared: offset 2 at age 3 adds 18 thousandths.
						// All pairs are summed.
						rx += offsetsX[f] * (particles[i].age * particles[i].age);
						ry += offsetsY[f] * (particles[i].age * particles[i].age);
					}
				}
                
				// advance the particle
                if (this.clipLeft == 0 && this.clipRight == 0 && this.clipTop == 0 && this.clipBottom == 0) {
                	this.particles[i].advance(rx, ry);
                } else {
                	
                	// Tests the whole-pixel position after this tick's move. Outside the box the
                	// particle still advances with 0, so it ages and eventually dies.
                	if (this.particles[i].x+(rx)/1000 > this.clipLeft && this.particles[i].x+(rx)/1000 < clipRight
                		&& this.particles[i].y+(ry)/1000 > clipTop && this.particles[i].y+(ry)/1000 < clipBottom) {
                		
	            		this.particles[i].advance(rx, ry);
                	} else {
                		 // stand still to avoid plotting out of view
                		this.particles[i].advance(0, 0);
                	}
                }
			}
			nextUpdateTime = System.currentTimeMillis();
		}
		
		// Emission timing is checked separately from the particle update.
		if (System.currentTimeMillis() > this.nextEmitTime) {
			this.emit();
		}
	}

    /**
     * Draws the particles
     * @param g global Graphics
     */
	public final void render(Graphics g) {
		int patInd=this.patternIndex;
		for (int i=0; i<particleCount; i++) {			
            switch (this.patternMode) {
                case COLOR_RANDOM:
                    patInd = Math.abs(random.nextInt() % (this.particles[i].isLit() ? this.frontColors.length : this.backColors.length));
                    break;
                case COLOR_LOOP:
                    // Age 7 with period 2 and 3 colours gives 3 % 3 = 0.
                    patInd = (this.particles[i].age/this.period) % (this.particles[i].isLit() ? this.frontColors.length : this.backColors.length);
                    break;
                case COLOR_PINGPONG:
                    int patLen = this.particles[i].isLit() ? this.frontColors.length : this.backColors.length;
                    // The modulus 2*patLen-2 needs patLen of at least 2. With 4 colours, steps
                    // 0..5 give indices 0,1,2,3,2,1.
                    patInd = (this.particles[i].age/this.period) % (2*patLen-2);
                    if (patInd>=patLen) {
                        patInd = 2*patLen-2 - patInd;
                    }
                    break;
            }

			// Draw particle at appropriate position, lit ones in the front colours
			int color = this.particles[i].isLit() ? this.frontColors[patInd] : this.backColors[patInd];
			if (this.mode == MODE_BURST) {
				this.particles[i].draw(g, this.emitterX, this.emitterY, color);
			} else if (this.mode == MODE_SPREAD) {
				this.particles[i].draw(g, this.emitterX-this.spread/2, this.emitterY, color);
			}
		}
		
	}

	/**
	 * Initializes all spawning parameters
	 */
	private void initDefaults() {
		this.spread = 0;
		this.mode = MODE_BURST;
		this.frontColors = new int[]{14516515};
		this.backColors = new int[]{2202127};
		this.directionStart = 0;
		this.directionEnd = 255;
		this.directionSpan = 255;
		this.maxAge = 145;
		this.maxParticles = 10;
		this.emitInterval = 400;
		this.scale = 2000;
		this.burstsLeft = -1;
	}
	
	
	/**
	 * Emits a burst of particles at current emitter position.
	 */
	private void emit() {
		// Continuous mode keeps -1, so only a counted-down burst stops here.
		if (this.burstsLeft == 0) {
		    return; // Stop emission when burst count exhausted
		}
		
        int direction, cosIdx, sign;
        
		// Drift shifts the direction window on every emission, wrapping at 256.
		this.directionStart = (this.directionStart + this.drift) & 255;
		this.directionEnd = (this.directionEnd + this.drift) & 255;
		
		// Limited by both free slots and maxParticles.
		int nrOfParts = (this.freeCount < this.maxParticles) ? this.freeCount : this.maxParticles;
		
		for (int i=0; i<nrOfParts; i++) {
			// Random index from directionStart up to directionStart+directionSpan-1, wrapped to 0..255.
			direction = (this.directionStart + Math.abs(this.random.nextInt()) % this.directionSpan) & 255;
			
			// Quadrant from the index divided by half the table length. X is negative in quadrants
			// 2 and 3, Y in 1 and 2. Indices are masked to 0..127, so the table needs at least 128
			// entries.
			sign = (direction/(cosineTable.length/2)==2 || direction/(cosineTable.length/2)==3) ? -1 : 1;
			// Spawn outward burst
			cosIdx = direction & 127;
			// Multiplying before dividing by table[0] keeps precision. An entry half of table[0]
			// with scale 2000 gives 1000 thousandths, which is 1 pixel per tick.
			int particleX = cosineTable[cosIdx] * this.scale / cosineTable[0] * sign;
			cosIdx = (cosIdx + cosineTable.length / 2) & 127;
			sign = (direction/(cosineTable.length/2)==1 || direction/(cosineTable.length/2)==2) ? -1 : 1;
			int particleY = cosineTable[cosIdx] * this.scale / cosineTable[0] * sign;

			if (this.mode == MODE_BURST) {
				this.particles[this.freeSlots[i]].spawn(particleX, particleY);
			} else if (this.mode == MODE_SPREAD) {
				// nextInt may be negative, so the start x can fall on either side of the emitter.
				this.particles[this.freeSlots[i]].spawnAt(particleX, particleY, this.random.nextInt() % (this.spread/2), 0);
			}
			// Reused particles must not keep a sparkle mode from before.
			this.particles[this.freeSlots[i]].wobble = 0;
			
			this.freeSlots[i] = -1;
		}
		// The free list is used up and is rebuilt by the next update scan.
		this.freeCount = 0;
		
		this.nextEmitTime = (System.currentTimeMillis()) + this.emitInterval;
		if (this.burstsLeft > 0) {
			this.burstsLeft--;
		}
		
	}

    /**
     * Read errors are only printed. Whatever bytes were read still become the table.
     */
    private void loadCosineTable() {
        System.out.println("initCosinus()");
		
		InputStream is = getClass().getResourceAsStream("/cos.bin");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int b;
		try {
			while ((b = is.read()) >= 0) {
				os.write(b);
			}
		} catch (Throwable e) {
System.out.println("init cosinus 1");
		}
		try {
			is.close();
		} catch (Throwable e) {
System.out.println("init cosinus 2");
		}
		byte[] table = os.toByteArray();
		try {
			os.close();
		} catch (Throwable e) {
System.out.println("init cosinus 3");
		}
		
		// Four bytes per entry, big-endian, so bytes 00 00 01 00 give 256. Leftover bytes after
		// the last full group of four are ignored.
		int tableLen = table.length >> 2;
System.out.println("init cosinus 4");
		cosineTable = new int[tableLen];
		int pos = 0;
		for (int i=0; i<tableLen; i++) {
			cosineTable[i] |= (table[pos++] & 255) << 24;
			cosineTable[i] |= (table[pos++] & 255) << 16;
			cosineTable[i] |= (table[pos++] & 255) << 8;
			cosineTable[i] |= table[pos++] & 255;
		}
System.out.println("init cosinus 5");
	}
}
