/*
 * A particle effect that runs a fixed pool of 20 Transform slots, of which the first activeCount,
 * set by start, take part. Each frame, update() calls updateEmitter, which uses tick & periodMask
 * to decide whether this cycle emits and how many particles to spawn. It then rebuilds the emitter
 * matrix and runs updateParticle on each active slot. updateParticle ages the slot, advances live
 * particles with per-type motion, and respawns dead slots through initParticle while the frame and
 * cycle quotas allow. renderAll draws enabled slots, placing a 3D sprite for most types or
 * blitting a 2D image for ROCKET. visible is cleared at the end of updateEmitter and set again
 * only when a particle advances or spawns, so it tells renderAll whether the last update left
 * anything alive.
 */
package com.solsatra.asphalt3;

public class ParticleEmitter
{
    /**
     * A scratch buffer shared by all emitters. computeMatrix and renderParticle overwrite it on
     * each use, so no value in it survives between calls.
     */
    public static float[] matrix = new float[16];
    /**
     * One row per type constant. The row holds the part count, then two constructor arguments for
     * each AnimatedSprite part, then burstLimit, maxBurst, periodMask and periodStart. ROCKET's
     * row gives 1 part, burstLimit 7, maxBurst 10, periodMask 3 and periodStart 0.
     */
    public static int[][] presets = { 
    	{ 3, 3, 6, 4, 6, 5, 6, 1, 1, 1, 0 }, 
    	{ 1, 6, -1, 3, 4, 3, 2 }, 
    	{ 1, 1, 4, 7, 10, 3, 0 }, 
    	{ 1, 7, -1, 3, 4, 3, 0 },
        { 1, 6, -1, 3, 4, 3, 2 }, };
    /**
     * All 20 slots are allocated up front and reused, and only indices below activeCount are
     * updated or drawn.
     */
    private Transform[] particles;
    private short activeCount;
    public short type;
    public short positionX;
    public short positionY;
    public short positionZ;
    public short offsetX;
    public short offsetY;
    public short offsetZ;
    /**
     * The emitter's world position, which only computeMatrix writes and only for ROCKET. prevX,
     * prevY and prevZ hold the previous frame's value, used to drag rocket particles along.
     */
    public short x;
    public short y;
    public short z;
    public short prevX;
    public short prevY;
    public short prevZ;
    /**
     * Angles use units where 1024 is a quarter turn. Dividing by 11.37 turns them into degrees, so
     * 4096 comes to about 360.2.
     */
    public short rotationZ;
    public short rotationY;
    public short rotationX;
    public short emitYaw;
    public short emitPitch;
    private short spawnedInCycle;
    private short burstCount;
    private short spawnedThisFrame;
    private boolean emitting;
    private short tick;
    public short partCount;
    public short partIndex;
    public AnimatedSprite[] parts;
    public SpriteSheet sprite;
    public TextureImage image;
    public Matrix4 transform;
    public boolean paused;
    public boolean visible;
    public int[] colors;
    /**
     * Per-type emission limits from presets. maxBurst caps spawns per cycle, and burstLimit is the
     * minimum a cycle is topped up to on its last phase.
     */
    public short burstLimit;
    public short maxBurst;
    public short periodMask;
    public short periodStart;

    /**
     * eType indexes presets directly, so it must be one of the five type constants.
     */
    public ParticleEmitter(int eType) {
        this.particles = new Transform[20];
        this.activeCount = 0;
        this.type = 0;
        this.positionX = 0;
        this.positionY = 0;
        this.positionZ = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.offsetZ = 0;
        this.x = 0;
        this.y = 0;
        this.z = 0;
        this.prevX = 0;
        this.prevY = 0;
        this.prevZ = 0;
        this.rotationZ = 1024;
        this.rotationY = 0;
        this.rotationX = 0;
        // emitYaw also turns the TRAIL render.
        this.emitYaw = 1024;
        this.emitPitch = 0;
        this.spawnedInCycle = 0;
        this.burstCount = 0;
        this.spawnedThisFrame = 0;
        this.emitting = false;
        this.tick = 0;
        this.partCount = 1;
        this.partIndex = 0;
        this.parts = null;
        this.sprite = null;
        this.image = null;
        this.transform = new Matrix4();
        this.paused = false;
        this.visible = false;
        this.colors = null;
        // Types that pick from colors in initParticle need the array. AFTERBURNER's two entries
        // stay zero until setColors.
        switch (eType) {
        	case CIGARETTE_SMOKE: {
                this.colors = new int[2];
                this.colors[0] = -256;
                this.colors[1] = -14848;
            	break;
        	}
        	case ROCKET: {
                this.image = GameEngine.defaultTexture;
            	break;
        	}
        	case AFTERBURNER: {
                this.colors = new int[2];
            	break;
        	}
        	case FIRE: {
                this.colors = new int[2];
                this.colors[0] = -256;
                this.colors[1] = -14848;
            	break;
        	}
        	
        	default:
        		break;
        }
        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i] = new Transform();
        }
        this.partCount = (short)presets[eType][0];
        this.parts = new AnimatedSprite[this.partCount];
        for (int j = 0; j < this.partCount; ++j) {
            this.parts[j] = new AnimatedSprite(presets[eType][j * 2 + 0 + 1], presets[eType][j * 2 + 1 + 1]);
        }
        // The limits follow the part pairs. TRAIL has 3 parts, giving index 7, so it reads entries
        // 7 to 10.
        final int values = 1 + this.partCount * 2;
        this.burstLimit = (short)presets[eType][values + 0];
        this.maxBurst = (short)presets[eType][values + 1];
        this.periodMask = (short)presets[eType][values + 2];
        this.periodStart = (short)presets[eType][values + 3];
        this.type = (short)eType;
    }

    /**
     * Releases every part and drops the pool, so the emitter cannot be updated or drawn
     * afterwards.
     */
    public void dispose() {
        this.image = null;
        this.colors = null;
        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i] = null;
        }
        this.particles = null;
        for (int j = 0; j < this.partCount; ++j) {
            this.parts[j].release();
            this.parts[j] = null;
        }
        this.parts = null;
    }

    /**
     * Chooses which part renderParticle draws, so it must be below partCount. Only TRAIL has more
     * than one part.
     */
    public void setPart(final int partIndex) {
        this.partIndex = (short)partIndex;
    }

    /**
     * Each value is cast to short, so anything outside -32768..32767 wraps.
     */
    public void setRotation(int rotationZ, int rotationY, int rotationX, int emitYaw, int emitPitch) {
        this.rotationZ = (short)rotationZ;
        this.rotationY = (short)rotationY;
        this.rotationX = (short)rotationX;
        this.emitYaw = (short)emitYaw;
        this.emitPitch = (short)emitPitch;
    }

    public void setPosition(int positionX, int positionY, int positionZ, int offsetX, int offsetY, int offsetZ) {
        this.positionX = (short)positionX;
        this.positionY = (short)positionY;
        this.positionZ = (short)positionZ;
        this.offsetX = (short)offsetX;
        this.offsetY = (short)offsetY;
        this.offsetZ = (short)offsetZ;
    }

    public void renderAll(final Graphics3D graphics3D) {
    	if (this.visible) {
            for (int i = 0; i < this.activeCount; ++i) {
                if (this.particles[i].isEnabled()) {
                    this.renderParticle(this.particles[i], graphics3D);
                }
            }
        }
    }

    /**
     * CIGARETTE_SMOKE and FIRE start identically and differ only in the scale they grow toward in
     * advanceParticle. With speed 22, lifeStep is 11, so life goes 53, 42, 31, 20 and 9 before the
     * sixth update drops it to -2.
     */
    public void initParticle(Transform particle) {
        // life starts at 64 and drops by lifeStep on each update. TRAIL's 6 gives 10 advances
        // before the 11th update takes it to -2 and kills it.
        particle.life = 64;
        switch (this.type) {
	        case TRAIL: {
	            particle.setPosition(0, 0, 0);
	            particle.lifeStep = 6;
	            break;
	        }
	        case CIGARETTE_SMOKE: {
	            particle.setPosition(0, 0, 10 - FixedMath.randomRange(0, 20));
	            final int speed = FixedMath.randomRange(20, 25);
	            particle.setDirection(speed, this.emitYaw + 128 - FixedMath.randomRange(0, 256), this.emitPitch + 256 - FixedMath.randomRange(0, 512));
	            particle.setUpVector(FixedMath.randomRange(0, 1), 0, 2048 - FixedMath.randomRange(0, 1024));
	            particle.lifeStep = (short)(speed >> 1);
	            particle.scaleX = 4096;
	            particle.scaleY = FixedMath.randomRange(3, 4) * 4096;
	            particle.scaleZ = 4096;
	            particle.color = this.colors[FixedMath.randomRange(0, 8) >> 2];
	            break;
	        }
	        case ROCKET: {
	            // ROCKET particles start at the emitter's world position rather than a local
	            // offset, because rendering projects their coordinates directly.
	            particle.setPosition(this.x, this.y, this.z);
	            final int speed = FixedMath.randomRange(3, 8);
	            particle.setDirection(speed, this.emitYaw + this.rotationZ, this.emitPitch + this.rotationY);
	            particle.setUpVector(FixedMath.randomRange(0, 1), 0, 1024);
	            particle.lifeStep = (short)speed;
	            final int size = FixedMath.randomRange(1, 3) * 4096;
	            particle.scaleX = size;
	            particle.scaleY = size;
	            particle.scaleZ = size;
	            break;
	        }
	        case AFTERBURNER: {
	            particle.setPosition(0, 200 - FixedMath.randomRange(0, 400), FixedMath.randomRange(0, 200));
	            final int speed = FixedMath.randomRange(20, 25);
	            particle.setDirection(speed, this.emitYaw, this.emitPitch);
	            particle.setUpVector(0, 0, 0);
	            particle.lifeStep = (short)(speed >> 1);
	            particle.scaleX = 4096;
	            particle.scaleY = FixedMath.randomRange(3, 4) * 4096;
	            particle.scaleZ = 4096;
	            particle.color = this.colors[FixedMath.randomRange(0, 8) >> 2];
	            break;
	        }
	        case FIRE: {
	            particle.setPosition(0, 0, 10 - FixedMath.randomRange(0, 20));
	            final int speed = FixedMath.randomRange(20, 25);
	            particle.setDirection(speed, this.emitYaw + 128 - FixedMath.randomRange(0, 256), this.emitPitch + 256 - FixedMath.randomRange(0, 512));
	            particle.setUpVector(FixedMath.randomRange(0, 1), 0, 2048 - FixedMath.randomRange(0, 1024));
	            particle.lifeStep = (short)(speed >> 1);
	            particle.scaleX = 4096;
	            particle.scaleY = FixedMath.randomRange(3, 4) * 4096;
	            particle.scaleZ = 4096;
	            particle.color = this.colors[FixedMath.randomRange(0, 8) >> 2];
	            break;
	        }
        }
        // Resets the animation frame for a reused slot.
        particle.frame = 0;
        particle.setEnabled(true);
    }

    public void renderParticle(final Transform transform, final Graphics3D graphics3D) {
    	if (transform.isEnabled()) {
            // Every particle of this emitter is drawn with the same part.
            final AnimatedSprite animatedSprite = this.parts[this.partIndex];
            switch (this.type) {
	            case TRAIL: {
	                // TRAIL ignores the particle's own position and draws at the emitter's
	                // translation, scaled down by Config.worldScale. Only its frame differs
	                // between particles.
	                this.transform.toArray(ParticleEmitter.matrix);
	                animatedSprite.transform.reset();
	                animatedSprite.transform.translate(ParticleEmitter.matrix[3] / Config.worldScale, ParticleEmitter.matrix[7] / Config.worldScale, ParticleEmitter.matrix[11] / Config.worldScale);
	                final int dx = GameEngine.camX - (int)ParticleEmitter.matrix[3];
	                final int dy = GameEngine.camY - (int)ParticleEmitter.matrix[7];
	                // The turn between the emitter's heading and the direction from the emitter to
	                // the camera, used as an extra spin.
	                final int cameraAngle = FixedMath.wrapMask(FixedMath.wrapMask(this.rotationZ + this.emitYaw) + 4096 - FixedMath.angleOf(dx, dy));
	                animatedSprite.transform.rotate((this.rotationZ + this.emitYaw) / 11.37f, 0.0f, 0.0f, 1.0f);
	                // 90.0615692 equals 1024 / 11.37, a quarter turn in this code's angle units.
	                animatedSprite.transform.rotate(90.0615692f, 0.0f, 1.0f, 0.0f);
	                if (cameraAngle != 0) {
	                    animatedSprite.transform.rotate(cameraAngle / 11.37f, 0.0f, 0.0f, 1.0f);
	                }
	                animatedSprite.drawSequenceFrame(graphics3D, 0, transform.frame);
	                break;
	            }
	            case CIGARETTE_SMOKE: 
	            case FIRE: {
	                // Passes the particle's local offset through the emitter matrix to get a world
	                // position. The sprite matrix is then rebuilt holding only that translation, a
	                // Z turn and the particle's scale.
	                animatedSprite.transform.copyFrom(this.transform);
	                animatedSprite.transform.translate(transform.x, transform.y, transform.z);
	                animatedSprite.transform.toArray(ParticleEmitter.matrix);
	                animatedSprite.transform.reset();
	                animatedSprite.transform.translate(ParticleEmitter.matrix[3] / Config.worldScale, ParticleEmitter.matrix[7] / Config.worldScale, ParticleEmitter.matrix[11] / Config.worldScale);
	                animatedSprite.transform.rotate((this.rotationZ + transform.yaw - 1024) / 11.37f, 0.0f, 0.0f, 1.0f);
	                animatedSprite.transform.scale(transform.scaleX / 4096.0f, transform.scaleY / 4096.0f, transform.scaleZ / 4096.0f);
	                animatedSprite.drawable.setColor(transform.color);
	                animatedSprite.draw(graphics3D);
	                break;
	            }
	            case ROCKET: {
	                // The projection fills FixedMath.projectedX and projectedY, which the blit
	                // below offsets from the view centre.
	                FixedMath.projectToScreen(GameEngine.viewMatrix0, GameEngine.viewMatrix1, GameEngine.viewMatrix2, GameEngine.viewMatrix3, GameEngine.viewMatrix4, GameEngine.viewMatrix5, GameEngine.viewMatrix6, GameEngine.viewMatrix7, GameEngine.viewMatrix8, GameEngine.viewMatrix9, GameEngine.viewMatrix10, GameEngine.viewMatrix11, GameEngine.viewMatrix12, GameEngine.viewMatrix13, GameEngine.camX, GameEngine.camY, GameEngine.camZ, transform.x, transform.y, transform.z);
	                if (this.image != null) {
	                    // frame picks a 32 x 32 cell: 0..3 map to (0,0), (32,0), (0,32) and
	                    // (32,32). The cell is drawn at the view centre shifted by
	                    // FixedMath.projectedX and projectedY. y is subtracted so that positive values go
	                    // up.
	                    GameEngine.renderCanvas.drawImageRegion(this.image, (transform.frame & 0x1) * 32, (transform.frame >> 1) * 32, 32, 32, 0, (GameEngine.viewWidth >> 1) + FixedMath.projectedX, GameEngine.viewTop + (GameEngine.viewHeight >> 1) - FixedMath.projectedY, 3);
	                    break;
	                }
	                break;
	            }
	            case AFTERBURNER: {
	                animatedSprite.transform.copyFrom(this.transform);
	                animatedSprite.transform.translate(transform.x, transform.y, transform.z);
	                animatedSprite.transform.toArray(ParticleEmitter.matrix);
	                animatedSprite.transform.reset();
	                animatedSprite.transform.translate(ParticleEmitter.matrix[3] / Config.worldScale, ParticleEmitter.matrix[7] / Config.worldScale, ParticleEmitter.matrix[11] / Config.worldScale);
	                final int dx = GameEngine.camX - (int)ParticleEmitter.matrix[3];
	                final int dy = GameEngine.camY - (int)ParticleEmitter.matrix[7];
	                // Same placement as smoke, but the sprite is also turned about Y by the
	                // negated camera angle.
	                final int cameraAngle = FixedMath.wrapMask(FixedMath.wrapMask(this.rotationZ + transform.yaw) + 4096 - FixedMath.angleOf(dx, dy));
	                animatedSprite.transform.rotate((this.rotationZ + transform.yaw - 1024) / 11.37f, 0.0f, 0.0f, 1.0f);
	                if (cameraAngle != 0) {
	                    animatedSprite.transform.rotate(-cameraAngle / 11.37f, 0.0f, 1.0f, 0.0f);
	                }
	                animatedSprite.transform.scale(transform.scaleX / 4096.0f, transform.scaleY / 4096.0f, transform.scaleZ / 4096.0f);
	                animatedSprite.drawable.setColor(transform.color);
	                animatedSprite.draw(graphics3D);
	                break;
	            }
            }
        }
    }

    /**
     * Builds translate(position), then Z, negated Y and X rotations, then translate(offset). Zero
     * angles are skipped.
     */
    public void computeMatrix() {
        this.transform.reset();
        this.transform.translate(this.positionX, this.positionY, this.positionZ);
        if (this.rotationZ != 0) {
            this.transform.rotate(this.rotationZ / 11.37f, 0.0f, 0.0f, 1.0f);
        }
        if (this.rotationY != 0) {
            this.transform.rotate(-this.rotationY / 11.37f, 0.0f, 1.0f, 0.0f);
        }
        if (this.rotationX != 0) {
            this.transform.rotate(this.rotationX / 11.37f, 1.0f, 0.0f, 0.0f);
        }
        this.transform.translate(this.offsetX, this.offsetY, this.offsetZ);
        if (this.type == ROCKET) {
            this.prevX = this.x;
            this.prevY = this.y;
            this.prevZ = this.z;
            // Entries 3, 7 and 11 are read as the translation here and in renderParticle.
            this.transform.toArray(ParticleEmitter.matrix);
            this.x = (short)ParticleEmitter.matrix[3];
            this.y = (short)ParticleEmitter.matrix[7];
            this.z = (short)ParticleEmitter.matrix[11];
        }
    }

    /**
     * Disables all 20 slots, not just the first count, and count must not exceed 20. The new cycle
     * begins at the next updateEmitter.
     */
    public void start(int count) {
        this.activeCount = (short)count;
        for (int i = 0; i < this.particles.length; ++i) {
            this.killParticle(this.particles[i]);
        }
        this.tick = 0;
        this.emitting = false;
        this.tick = 0;
        this.spawnedInCycle = 0;
        this.visible = false;
    }

    public void setColors(final int index, final int alpha, final int red, final int green, final int blue) {
        // Packs four bytes with alpha in the top byte. colors must already exist for this type.
        this.colors[index] = ((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF));
    }

    /**
     * A slot is respawned in the same call in which its life goes negative, but only while
     * emitting. Once the frame quota burstCount or the cycle quota maxBurst is reached, emitting
     * stays off until the next updateEmitter.
     */
    public void updateParticle(Transform particle) {
        particle.life -= particle.lifeStep;
        if (particle.life < 0) {
            this.killParticle(particle);
            if (this.spawnedThisFrame >= this.burstCount || this.spawnedInCycle >= this.maxBurst) {
                this.emitting = false;
            }
            if (this.emitting) {
                this.visible = true;
                this.initParticle(particle);
                this.spawnedInCycle++;
                this.spawnedThisFrame++;
            }
        }
        else {
            this.visible = true;
            this.advanceParticle(particle);
        }
    }

    /**
     * The emitter step must run first, because it resets the per-frame spawn count and sets this
     * frame's quota.
     */
    public void update() {
        this.updateEmitter();
        for (int i = 0; i < this.activeCount; ++i) {
            this.updateParticle(this.particles[i]);
        }
    }

    public void killParticle(Transform particle) {
        particle.setEnabled(false);
    }

    public void updateEmitter() {
        // With ROCKET's mask 3, phase cycles 0..3. Reaching periodStart (0) starts a new cycle and
        // resets spawnedInCycle.
        final int phase = this.tick & this.periodMask;
        this.burstCount = (this.spawnedThisFrame = 0);
        if (!this.paused) {
            if (phase >= this.periodStart) {
                if (phase == this.periodStart) {
                    this.emitting = true;
                    this.spawnedInCycle = 0;
                }
                final int remaining = this.maxBurst - this.spawnedInCycle;
                if (remaining > 0) {
                    this.emitting = true;
                    // Random quota up to what the cycle has left. On the last phase the quota tops
                    // up to burstLimit. For example, ROCKET with 4 spawned gets 3 more.
                    this.burstCount = (short)FixedMath.randomRange(0, remaining);
                    if (phase == this.periodMask && this.spawnedInCycle < this.burstLimit) {
                        this.burstCount = (short)(this.burstLimit - this.spawnedInCycle);
                    }
                }
            }
        }
        else {
            this.emitting = false;
        }
        // The matrix is rebuilt only while something may spawn or was alive last frame. visible is
        // then cleared for updateParticle to set again.
        if (this.emitting || this.visible) {
            this.computeMatrix();
        }
        ++this.tick;
        this.visible = false;
    }

    /**
     * Called only on particles whose life is still 0 or more after the decrement.
     */
    public void advanceParticle(Transform particle) {
        switch (type) {
            case TRAIL: {
                // Gives frame 0..3 over the particle's life: life 64 gives 0, 32 gives 2, and 4
                // gives 3.
                particle.frame = (short)((64 - particle.life) * 4 >> 6);
                break;
            }
            case CIGARETTE_SMOKE: 
            case FIRE: {
                // scaleY eases toward 20.0 (FIRE) or 17.0 (smoke) by the fraction of life spent.
                // For FIRE, from 12288 at life 54: (81920 - 12288) * 10 >> 6 = 10880, giving
                // 23168.
                final int growth = (this.type == FIRE) ? ((81920 - particle.scaleY) * (64 - particle.life) >> 6) : ((69632 - particle.scaleY) * (64 - particle.life) >> 6);
                particle.scaleX = 4096;
                particle.scaleY = growth + particle.scaleY;
                particle.scaleZ = 4096;
                // up is added to dir on each step, and dir, in 1/4096 units, is added to the
                // position.
                particle.dirX += particle.upX;
                particle.dirY += particle.upY;
                particle.dirZ += particle.upZ;
                particle.x += particle.dirX >> 12;
                particle.y += particle.dirY >> 12;
                particle.z += particle.dirZ >> 12;
                break;
            }
            case ROCKET: {
                // Eases toward 3.0: scaleX 4096 at life 32 becomes 4096 + (8192 * 32 >> 6) =
                // 8192.
                final int scale = particle.scaleX + ((12288 - particle.scaleX) * (64 - particle.life) >> 6);
                particle.scaleX = scale;
                particle.scaleY = scale;
                particle.scaleZ = scale;
                // Life 64 gives frame 0 and life 0 gives 3, matching the four 32 x 32 cells the
                // ROCKET blit reads.
                particle.frame = (short)((64 - particle.life) * 3 >> 6);
                particle.dirX += particle.upX;
                particle.dirY += particle.upY;
                particle.dirZ += particle.upZ;
                particle.x += particle.dirX >> 12;
                particle.y += particle.dirY >> 12;
                particle.z += particle.dirZ >> 12;
                // Adds 7/8 of the emitter's movement since the last computeMatrix. An emitter step
                // of 16 moves the particle by 14.
                particle.x += (this.x - this.prevX) * 7 >> 3;
                particle.y += (this.y - this.prevY) * 7 >> 3;
                particle.z += (this.z - this.prevZ) * 7 >> 3;
                break;
            }
            case AFTERBURNER: {
                // Eases scaleY toward 14.0 (57344 / 4096) in the same way as smoke.
                final int growth = (57344 - particle.scaleY) * (64 - particle.life) >> 6;
                particle.scaleX = 4096;
                particle.scaleY = growth + particle.scaleY;
                particle.scaleZ = 4096;
                particle.dirX += particle.upX;
                particle.dirY += particle.upY;
                particle.dirZ += particle.upZ;
                particle.x += particle.dirX >> 12;
                particle.y += particle.dirY >> 12;
                particle.z += particle.dirZ >> 12;
                break;
            }
        }
    }
	/**
	 * Each constant is both a row of presets and the type switched on throughout.
	 */
	final static int TRAIL = 0;
	final static int CIGARETTE_SMOKE = 1;
	final static int ROCKET = 2;
	final static int AFTERBURNER = 3;
	final static int FIRE = 4;    
}
