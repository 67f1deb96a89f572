/*
 * Models one scene actor whose behaviour is picked by kind: the player in slot 0, its attack or
 * skill effect in slot 1, monsters and bosses, pickups and map triggers. load() fills an actor
 * from a 19-byte record. update() moves it over the tile map in fixed point with 8 fractional
 * bits, then runs the state machine for its kind. draw() renders the frame's parts, shadow, damage
 * numbers and hit spark, then advances the animation. Actors act on each other through
 * SceneManager.actors, and cutscenes share the static stage and story flags. sprite must be set
 * before setState(), which reads the layer's frames, boxes and velocities.
 */
import javax.microedition.lcdui.Image;

public final class GameActor {
	/**
	 * Animation data for the current kind: frames made of parts, source rectangles, per-frame
	 * boxes, per-state frame sequences and per-state velocities. load() and setSprite() replace
	 * it.
	 */
	private MapLayer sprite;
    /**
     * facing is +44 or -44, and its sign follows flags[0]; load(), setFacing() and setSprite()
     * keep the two in step.
     */
    public int facing, offsetY, spare;
    /**
     * Position and velocity are fixed point with 8 fractional bits: x >> 8 is the pixel, so adding
     * 60 << 8 moves 60 pixels. vx and vy are applied once per update() tick in sub-steps. kind
     * picks the layer in SceneManager.layers and the behaviour branch.
     */
    public int x, y, vx, vy, kind;
    /**
     * flags[0] mirrors the sprite horizontally and flags[1] vertically, and both also negate the
     * state velocities. update() returns early while flags[3] is clear. load() takes all four from
     * the low bits of the third record byte.
     */
    public boolean[] flags;
    /**
     * Monster numbers: stats[0] is a level roll, stats[1] hit points lowered by hit(), stats[2]
     * attack power used against the player, and stats[3] defence subtracted from the player's
     * damage.
     */
    private int[] stats;
    /**
     * frame is the layer frame being shown, and -1 hides the actor. frameStep is the position in
     * the state's sequence. lockY holds the ground y while a monster is knocked into the air and
     * is 0 otherwise. effectFrame counts hit-spark draws.
     */
    private int state, frameStep, frame, lockY, effectFrame;
    /**
     * Hit spark: [0] is a random variant, and [1] and [2] are the pixel position it is drawn
     * around.
     */
    private int[] effectPos;
    /**
     * effectShown keeps the hit spark visible until effectFrame reaches 8.
     */
    private boolean effectShown, frameChanged;
    /**
     * Ticks spent on the current frame. It is a byte, and animate() stops advancing once it turns
     * negative.
     */
    private byte frameTick;
    /**
     * ax and ay are added to vx and vy after each move. waitCount counts ticks for key-hold
     * delays, combo windows and trigger waits.
     */
    private int ax, ay, waitCount;
    public boolean isActive;
    /**
     * Set by animate() when the state's sequence wraps back to its first step, and cleared by
     * setState(). Most state machines advance on it.
     */
    private boolean frameDone;
    /**
     * Attack box of the current frame, filled by collidesWith() from bytes 4 to 7 of the frame's
     * box entry.
     */
    private int[] attackBounds;
    private int cooldown;
    /**
     * Body box of the current frame as pixel offsets from x, y: [0] left, [1] top, [2] right, [3]
     * bottom. computeBounds() rebuilds it on every state or facing change.
     */
    private int[] bounds;
    /**
     * Random offsets and direction rolled by think() when choosing where to walk. pauseTimer keeps
     * a monster from walking for a while after it is stunned.
     */
    private int targetOffsetX, targetOffsetY, moveDir, pauseTimer;
    /**
     * Set per kind in think(), and moveSpeed also for the player. They are the walking speed in
     * pixels, the distance kept beside the player when flanking, and the horizontal distance at
     * which the player is chased.
     */
    private int moveSpeed, attackRange, aggroRange;
    /**
     * Slot of this actor in SceneManager.actors. load() derives it from the record offset, so the
     * record at byte 57 is slot 3.
     */
    public int index;
    /**
     * Jumps made by the kind 5 effect since its count was last reset.
     */
    private int appearCount;
    /**
     * Record values: [0] and [1] are bytes, and [2] and [3] are shorts. Triggers use them as
     * dialog ids, chapter numbers and spawn coordinates.
     */
    private int[] params;
    /**
     * Latched when attack is pressed again during a swing, and consumed when the swing ends.
     */
    private boolean comboQueued;
    /**
     * Ticks counted by the player's cutscene waits.
     */
    private int stepCount;
    /**
     * Ticks before this actor can be struck again. It is decremented at the start of every
     * update(), even while the actor is disabled.
     */
    private int hitCooldown;
    /**
     * Tile types found on each side during the last move, or -1 before probing. tileBlockedX() and
     * tileBlockedY() write them.
     */
    private int leftHit, rightHit, topTile, bottomTile;
    /**
     * Patrol destination in pixels, and the last per-axis step taken towards it.
     */
    private int targetX, targetY, stepX, stepY;
    /**
     * Fixed-point horizontal patrol limits from the record. A ground walker only honours them when
     * both are above zero.
     */
    private int minX, maxX;
    private boolean pendingFlag;
    /**
     * True while any damage number may still be active. draw() clears it after a pass finds none.
     */
    private boolean hasEffects;
    /**
     * Eight floating damage numbers of four ints each: value (0 marks a free slot), x, y, and the
     * rise in pixels.
     */
    private int[] effects;
    /**
     * Three parallel blocks of ten: x, y, and a third value. Its remainder by 100 picks the drift
     * direction, and its quotient gives tryAttack() the hit type. An x of 0 marks an empty entry.
     */
    private int[] ghosts;
    /**
     * Story flags shared by all actors. stageCleared, bossAwake and bossEnraged send the player
     * and monsters into their cutscene states.
     */
    public static boolean stageCleared, bossAwake, bossEnraged;
    // Cleared once a boss's pre-fight dialog (12 or 31) has ended.
    public static boolean eventPending, finalEventPending;
    /**
     * Cutscene step shared by every actor. The player's states 15 and 16 and the monster states 8,
     * 9 and 6 read it and advance it from positions, kill counts and camera state.
     */
    public static int stage;

    /**
     * Allocates the fixed-size arrays once so reset() and load() can reuse them. Every flag starts
     * false, so update() does nothing until load() reads the record's flag bits.
     */
    public GameActor()
    {
        pendingFlag = false;
        isActive = false;
        attackBounds = new int[4];
        params = new int[4];
        stats = new int[4];
        effectPos = new int[4];
        targetOffsetX = 0;
        targetOffsetY = 0;
        moveDir = 0;
        state = 1;
        effects = new int[32];
        ghosts = new int[30];
        flags = new boolean[4];
        bounds = new int[4];
        facing = 44;
        offsetY = -34;
    }

    public final void setActive(boolean active)
    {
        isActive = active;
    }

    /**
     * Clears position, motion and boxes and sets state to -1 without calling setState(). frame is
     * left at 0 and sprite at null until load() or setSprite() runs again.
     */
    public final void reset()
    {
        sprite = null;
        x = y = vx = vy = ax = ay = waitCount = 0;
        for(int i = 0; i < 4; i++)
        {
            flags[i] = false;
            bounds[i] = 0;
            attackBounds[i] = 0;
        }

        frame = frameTick = 0;
        state = -1;
        frameStep = kind = 0;
        frameChanged = frameDone = false;
        cooldown = 0;
    }

    /**
     * Reads a 19-byte record starting at pos. The layout is kind, state, flag bits and two skipped
     * bytes, then params[0] and params[1], then six shorts: x, y, minX, maxX, params[2] and
     * params[3]. The final setState(state, 1) picks the first frame and loads that state's
     * velocities, so sprite must be assigned before it.
     */
    public final void load(byte[] data, int pos)
    {
		index = pos / 19;
        kind = data[pos++];
        sprite = SceneManager.layers[kind];
        state = data[pos++];
        int tmp = data[pos++];
        flags[0] = (tmp & 0x01) != 0;
        flags[1] = (tmp & 0x02) != 0;
        flags[2] = (tmp & 0x04) != 0;
        flags[3] = (tmp & 0x08) != 0;
        // The sign of facing follows the mirror bit, so a mirrored actor gets -44.
        facing = flags[0] ? -44 : 44;
        pos++;
        pos++;
        params[0] = data[pos++];
        params[1] = data[pos++];
        // Positions and patrol limits are converted to fixed point. params[2] and params[3] stay
        // in pixels because warp triggers copy them into stageSpawn, and this method shifts those
        // values when it loads slot 0.
        x = GameCanvas.readShortAt(data, pos) << 8;
        pos += 2;
        y = GameCanvas.readShortAt(data, pos) << 8;
        pos += 2;
        minX = GameCanvas.readShortAt(data, pos) << 8;
        pos += 2;
        maxX = GameCanvas.readShortAt(data, pos) << 8;
        pos += 2;
        params[2] = GameCanvas.readShortAt(data, pos);
        pos += 2;
        params[3] = GameCanvas.readShortAt(data, pos);
        for(int i = 0; i < effects.length; i++)
            effects[i] = 0;

        // The monster level is gateId + 1 plus a random 0 to gateId, so gate 2 yields 3 to 5. At
        // level 3 that gives 80 + 90 = 170 hit points, attack 18 and defence 8 + 8 + 3 = 19.
        if(GameCanvas.isMonster(this))
        {
            GameCanvas.enemyCount++;
            stats[0] = GameCanvas.gateId + 1 + Math.abs(GameCanvas.random.nextInt() % (GameCanvas.gateId + 1));
            stats[1] = 80 + 10 * (stats[0] * 3);
            stats[2] = 2 * (stats[0] * 3);
            stats[3] = 8 + 4 * (stats[0] - 1) + stats[0];
            System.out.println(" ==" + stats[0] + "\n\u602A\u7269\u8840\u91CF ==" + stats[1] + "\n\u653B\u51FB ==" + stats[2] + "\n\u9632\u5FA1 ==" + stats[3]);
        }
        // Kind 9 counts as an enemy. In gates 6 and 19 it gets fixed hit points and defence, and
        // its attack is set 3 or 10 above the player's slot 7 defence, so its contact damage in
        // think() is exactly 3 or 10.
        if(kind == 9)
		{
            GameCanvas.enemyCount++;
            if (GameCanvas.gateId == 6)
            {
                stats[1] = 10000;
                stats[2] = 3 + GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 7];
                stats[3] = 20;
            }
            else if (GameCanvas.gateId == 19)
            {
                stats[1] = 30000;
                stats[2] = 10 + GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 7];
                stats[3] = 80;
            }

        }

        // Record 0 is the player. It is placed at the spawn stored by the last warp trigger rather
        // than at its record position, and stageSpawn[0] becomes its mirror flag.
        if(index == 0)
        {
            x = GameCanvas.stageSpawn[1] << 8;
            y = GameCanvas.stageSpawn[2] << 8;
            flags[0] = GameCanvas.stageSpawn[0] != 0;
        }
        for(int i = 0; i < effectPos.length; i++)
            effectPos[i] = 0;
        effectShown = false;

        // Only on the map loaded after an exit trigger or a continue set arriveAtEntrance. The
        // entrance whose params[1] tens digit equals chapterId's hundreds digit becomes the
        // arrival point.
        if(kind == 1 && state == 3 && GameCanvas.arriveAtEntrance)
        {
            System.out.println(GameCanvas.chapterId / 100 + "," + params[1] / 10);
            if(GameCanvas.chapterId / 100 == params[1] / 10)
            {
                for(int i = 0; i < 5; i++){
                    SceneManager.actors[i].x = x;
                    SceneManager.actors[i].y = y;
                }

                // Slots 0 to 4 all start on the entrance, then the player steps 60 pixels towards
                // x 240. An entrance at 100 puts the player at 160; one at 400 puts it at 340.
                if(SceneManager.actors[0].x >> 8 < 240)
                    SceneManager.actors[0].x += 60 << 8;
                else
				{
                    SceneManager.actors[0].x -= 60 << 8;
                }
                // An entrance right of x 240 mirrors the player; one at or left of 240 clears the
                // mirror.
                if(x >> 8 > 240)
                    SceneManager.actors[0].setFacing(true);
                else
				{
                    SceneManager.actors[0].setFacing(false);
                }
                // params[0] 99 marks an entrance that is never an exit, since state 3 below
                // refuses it. It is disabled here once the player arrives at it.
                if(params[0] == 99)
                    flags[3] = false;
            }
        }
        for(int i = 0; i < effects.length; i++)
            effects[i] = 0;

        setState(state, 1);
    }

    public final void draw(int absX, int absY)
    {
        // Kinds above 0 outside the camera margin are not drawn, except kinds 4, 11 and 12.
        if(kind > 0 && kind != 4 && kind != 11 && kind != 12 && !isNearCamera(this))
            return;
        int drawX = (x >> 8) - absX;
        int drawY = (y >> 8) - absY;

        // Kinds 1, 5, 6 and 7 cast no shadow.
        if(kind != 5 && kind != 6 && kind != 7 && kind != 1)
        {
            // the shadow shrinks while the actor is lifted above lockY
            int shadowX = x >> 8;
            int shadowY = lockY == 0 ? y >> 8 : lockY >> 8;
            // The shadow loses 1 pixel of radius per 15 pixels of height. An actor 45 pixels above
            // lockY gets 15 * (15 - 3) / 15 = 12.
            int shadowRadius = lockY == 0 ? 15 : 15 * (15 - (lockY - y >> 8) / 15) / 15;
            int shadowHeight = lockY == 0 ? 15 : 15 * (15 - (lockY - y >> 8) / 15) / 15;
            GameCanvas.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.graphics.setColor(0x101010);
            // The shadow is an ellipse twice the radius wide, centred on x and raised 5 pixels
            // above the ground point. The clip is reset first because each part drawn below leaves
            // a narrow clip behind.
            GameCanvas.graphics.fillRoundRect(shadowX - shadowRadius - SceneManager.cameraX, shadowY - shadowHeight / 2 - SceneManager.cameraY - 5, shadowRadius << 1, shadowHeight, shadowRadius << 1, shadowHeight);
        }
        MapLayer layer = sprite;
        boolean flip0 = flags[0];
        boolean flip1 = flags[1];

        // Each frame is a run of 4-byte parts: rectangle index, flip bits (1 horizontal, 2
        // vertical, 4 rotated), and signed x and y offsets. Each rectangle is 4 unsigned bytes in
        // layer.rects: source x, y, width and height within layer.image.
        byte data[] = layer.frames[frame];
        int imgWidth = layer.image.getWidth();
        int imgHeight = layer.image.getHeight();
        for(int m = 0; m < data.length; m += 4)
        {
            int rectIndex = (data[m] & 0xff) << 2;
            int flip = data[m + 1] & 0xff;
            int srcX = layer.rects[rectIndex] & 0xff;
            int srcY = layer.rects[rectIndex + 1] & 0xff;
            int partW = layer.rects[rectIndex + 2] & 0xff;
            int partH = layer.rects[rectIndex + 3] & 0xff;
            // Rectangles that run past the image edge are trimmed, and a part with nothing left is
            // skipped.
            if(srcX + partW > imgWidth)
                partW = imgWidth - srcX;
            if(srcY + partH > imgHeight)
                partH = imgHeight - srcY;
            if(partW <= 0 || partH <= 0)
                continue;
            int px = drawX;
            int py = drawY;
            // The actor's own mirror bits negate the part offsets and toggle the part's flip bits.
            // A part that is already flipped horizontally therefore draws unflipped on a mirrored
            // actor.
            if(flip0)
            {
                px -= data[m + 2];
                flip ^= 1;
            } else
            {
                px += data[m + 2];
            }
            if(flip1)
            {
                py -= data[m + 3];
                flip ^= 2;
            } else
            {
                py += data[m + 3];
            }

            int dispW = partW;
            int dispH = partH;
            // A rotated part (bit 4) swaps its displayed width and height. The anchor shifts so
            // that px, py stay the part's top-left corner on screen.
            if((flip & 4) != 0)
            {
                if((flip & 1) == 0)
                    px -= partH;

                if((flip & 2) != 0)
                    py -= partW;
                dispW = partH;
                dispH = partW;
            } else
            {
                if((flip & 1) != 0)
                    px -= partW;

                if((flip & 2) != 0)
                    py -= partH;
            }

            // The whole image is drawn with the MIDP Sprite transform matching the flip bits, and
            // the clip keeps only the part. The mapping is 1 mirror, 2 mirror-rot180, 3 rot180, 4
            // rot90, 5 mirror-rot270, 6 mirror-rot90, 7 rot270. srcX and srcY are remapped to
            // where the part lands in the transformed image, so drawing at px - srcX puts it at
            // px. Mirroring a 100-wide image moves a 20-wide part at x 10 to 70.
            int transform = 0;
            int tmp;
            switch(flip)
            {
            case 1:
                transform = 2;
                srcX = imgWidth - srcX - partW;
                break;

            case 4:
                transform = 5;
                tmp = srcX;
                srcX = imgHeight - srcY - partH;
                srcY = tmp;
                break;

            case 6:
                transform = 7;
                tmp = srcX;
                srcX = imgHeight - srcY - partH;
                srcY = imgWidth - tmp - partW;
                break;

            case 7:
                transform = 6;
                tmp = srcX;
                srcX = srcY;
                srcY = imgWidth - tmp - partW;
                break;

            case 2:
                transform = 1;
                srcY = imgHeight - srcY - partH;
                break;

            case 3:
                transform = 3;
                srcX = imgWidth - srcX - partW;
                srcY = imgHeight - srcY - partH;
                break;

            case 5:
                transform = 4;
                tmp = srcX;
                srcX = srcY;
                srcY = tmp;
                break;
            }
            // Parts wholly above the screen top or below y 320 are skipped. Partly visible parts
            // are clipped to that band.
            if(py + dispH < 0 || py >= 320)
                continue;
            if(py < 0)
            {
                GameCanvas.graphics.setClip(px, 0, dispW, dispH + py);
                GameCanvas.graphics.clipRect(px, 0, dispW, dispH + py);
            } else
			if(py + dispH > 320)
            {
                GameCanvas.graphics.setClip(px, py, dispW, 320 - py);
                GameCanvas.graphics.clipRect(px, py, dispW, 320 - py);
            } else
            {
                GameCanvas.graphics.setClip(px, py, dispW, dispH);
                GameCanvas.graphics.clipRect(px, py, dispW, dispH);
            }
            // Anchor 20 is TOP | LEFT. Untransformed parts use plain drawImage.
            if(transform == 0)
                GameCanvas.graphics.drawImage(layer.image, px - srcX, py - srcY, 20);
            else
                GameCanvas.graphics.drawRegion(layer.image, 0, 0, layer.image.getWidth(), layer.image.getHeight(), transform, px - srcX, py - srcY, 20);
        }

        // Damage numbers and the hit spark are drawn for every kind except kind 1 triggers and
        // kinds 11 and 12.
        if(kind != 1 && kind != 12 && kind != 11)
        {
            int count = 0;
            // Each active number is drawn rise pixels above its start and rises 3 pixels per draw.
            // It is freed once rise passes 30, which is after 11 draws. hasEffects drops when a
            // whole pass over the eight slots finds none.
            if(hasEffects)
            {
                for(int i = 0; i < 8; i++)
                {
                    if(effects[i << 2] > 0)
                    {
                        count++;
                        GameCanvas.drawNumber(GameCanvas.numImage, effects[i << 2], effects[(i << 2) + 1] - SceneManager.cameraX, effects[(i << 2) + 2] - SceneManager.cameraY - effects[(i << 2) + 3], 10, 12, 0);
                        effects[(i << 2) + 3] += 3;
                        if(effects[(i << 2) + 3] > 30)
                        {
                            for(int j = 0; j < 4; j++)
                                effects[(i << 2) + j] = 0;

                        }
                    }
                    if(i == 7 && count == 0)
                        hasEffects = false;
                }
            }

            // The spark sheet has 64-pixel cells, each shown for two draws. effectFrame 0 to 7
            // shows cells 0 to 3, and the spark turns off after the eighth draw.
            if(effectShown)
                GameCanvas.drawImageRegion(GameCanvas.hitImages[0], effectPos[1] - SceneManager.cameraX - 32, effectPos[2] - SceneManager.cameraY - 60, 64, 64, (effectFrame / 2) << 6, 0);
            effectFrame++;
            if(effectFrame >= 8)
                effectShown = false;
        }

        if(index == 0)
        {
            // Only the player draws ghosts. Entry i uses ghosts[i] for x, ghosts[i + 10] for y and
            // ghosts[i + 20] for direction. Each ghost moves 12 pixels per draw and is cleared
            // once it leaves the camera on either side.
            for(int i = 0; i < ghosts.length / 3; i++)
            {
                if(ghosts[i] != 0)
                {
                    int bgOffsetX = ghosts[i];
                    int bgOffsetY = ghosts[i + ghosts.length / 3];
                    GameCanvas.drawImageRegion(null, bgOffsetX - SceneManager.cameraX, bgOffsetY - SceneManager.cameraY, -1, -1, 0, 0);
                    ghosts[i] += ghosts[i + (ghosts.length / 3 << 1)] % 100 != 0 ? 12 : -12;
                    if(ghosts[i] + ((Image) null).getWidth() <= SceneManager.cameraX)
                        ghosts[i] = 0;
                    else
					if(ghosts[i] >= SceneManager.cameraX + GameCanvas.screenWidth)
                        ghosts[i] = 0;
                }
            }

        }
        // Animation stops during dialogs, transitions and any game state other than 7, except
        // gates 20 and 22, which keep animating through a transition.
        if(GameCanvas.gameState == 7 && !GameCanvas.dialogActive && !GameCanvas.transitionFlag)
            animate(false);
        else
		if(GameCanvas.transitionFlag && (GameCanvas.gateId == 22 || GameCanvas.gateId == 20) && !GameCanvas.dialogActive && GameCanvas.gameState == 7)
            animate(false);
    }

    /**
     * Advances the animation by one tick. Each step of sequences[state] is a pair whose second
     * entry is its duration in ticks; once frameTick reaches that duration, the next step's frame
     * is shown. Passing frameCounts[state] wraps to step 0, loops the animation and sets
     * frameDone. A state or step outside the tables gives duration -1, so the step always
     * advances.
     */
    private int animate(boolean flag)
    {
        if(frame == -1)
            return -1;
        if(frameTick < 0)
            return -1;
        frameTick++;
        int duration = state >= 0 && state < sprite.frameCounts.length ? frameStep >= 0 && frameStep < sprite.frameCounts[state] ? sprite.sequences[state][(frameStep << 1) + 1] : -1 : -1;
        if(frameTick < duration)
            return frame;
        frameStep++;
        if(frameStep >= sprite.frameCounts[state])
        {
            frameStep = 0;
            frameDone = true;
        }
        frame = sprite.frameAt(state, frameStep) & 0xff;
        frameTick = 0;
        return frame;
    }

    /**
     * Returns true for the listed kinds, which keep running anywhere. For other kinds it returns
     * whether the body box lies within 100 pixels of the camera rectangle. draw() uses it to skip
     * drawing, and update() uses it to freeze distant actors.
     */
    private static boolean isNearCamera(GameActor actor)
    {

        if(actor.kind == 7 || actor.kind == 1 || actor.kind == 2 || actor.kind == 11 || actor.kind == 13 || actor.kind == 14 || actor.kind == 24 || actor.kind == 25 || actor.kind == 30)
            return true;
        return (actor.x >> 8) + actor.bounds[0] <= SceneManager.cameraX + GameCanvas.screenWidth + 100 && (actor.x >> 8) + actor.bounds[2] >= SceneManager.cameraX - 100 && (actor.y >> 8) + actor.bounds[1] <= SceneManager.cameraY + GameCanvas.screenHeight + 100 && (actor.y >> 8) + actor.bounds[3] >= SceneManager.cameraY - 100;
    }

    /**
     * Runs one game tick. It counts down hitCooldown, then, for an enabled, visible actor near the
     * camera, moves by vx and vy against the tile map, applies acceleration and runs the logic for
     * its kind. Returns false when the actor was skipped and true otherwise.
     */
    public final boolean update()
	{
        if(hitCooldown > 0)
            hitCooldown--;
        if(!flags[3])
            return false;
        
        // frame -1 means setState(-1) has hidden the actor.
        if(frame == -1)
            return false;
        if(kind >= 1)
        {
            if(!isNearCamera(this))
                return false;
        }
        if(cooldown > 0)
            cooldown--;
        // Kinds not listed here, such as 10, 15, 16 and 26, skip tile movement but still get
        // acceleration and kind logic.
        switch(kind)
        {
        default:
            break;

        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 11:
        case 12:
        case 13:
        case 14:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
            if(vx != 0 || vy != 0)
            {
                // move in sub-steps no longer than one tile so walls are not skipped
                int steps = Math.max(Math.abs(vx / GameCanvas.tileWidth) >> 8, Math.abs(vy / GameCanvas.tileHeight) >> 8) + 1;
                // For example, with 16-pixel tiles and vx 4096 (16 pixels), vx / 16 >> 8 is 1.
                // That gives 2 steps, each moving dx = 2048, or 8 pixels.
                int dx = vx / steps;
                int dy = vy / steps;
                // Reset so the probes after the loop can tell which sides a collision has already
                // recorded.
                leftHit = rightHit = topTile = bottomTile = -1;
                // Kinds outside this list are ground walkers: they stop at ledges, walls, the
                // camera scroll limits and their patrol range. The listed kinds, the player
                // included, only stop on tile collisions in the loop below.
                if(kind != 0 && kind != 1 && kind != 2 && kind != 3 && kind != 6 && kind != 7 && kind != 8 && kind != 5 && kind != 12 && kind != 13 && kind != 15 && kind != 14)
                {
                    boolean movingRight = dx > 0;
                    // footRow is the tile row one pixel under the feet, and col is the column just
                    // past the leading edge.
                    int footRow = ((y >> 8) + bounds[3] + 1) / GameCanvas.tileHeight;
                    int col;
                    boolean canStep;
                    if(!movingRight)
                        col = ((x >> 8) + bounds[0] - 1) / GameCanvas.tileWidth;
                    else
                        col = ((x >> 8) + bounds[2] + 1) / GameCanvas.tileWidth;
                    // Walking right stops one pixel before the right end of the map (mapColumns[0]
                    // columns).
                    if(movingRight && (x >> 8) + bounds[2] + 1 >= GameCanvas.mapColumns[0] * GameCanvas.tileWidth)
                        canStep = false;
                    else
                        canStep = GameCanvas.getTileType(col + (flags[0] ? 1 : -1), footRow) >= 3 && GameCanvas.getTileType(col, footRow + 1) != 5 && GameCanvas.getTileType(col, footRow + 1) != 6;
                    // A step is allowed only when two tiles agree. At foot level, the tile one
                    // column further on (right when flags[0] is set, left otherwise) must be type
                    // 3 or higher. Below the leading column, the tile must not be a slope (5 or
                    // 6). Without that, horizontal motion is dropped unless the actor is also
                    // moving vertically.
                    if(canStep || dy != 0)
                    {
                        boolean right = dx > 0;
                        // Even with ground ahead, a wall on the leading side or the camera scroll
                        // limit stops horizontal motion.
                        if((tileBlockedX(-1, true) && !right || tileBlockedX(1, true) && right) || atScreenEdge(x >> 8, dx > 0))
                            dx = 0;
                    } else
					{
                        dx = 0;
                    }
                    // minX and maxX are fixed point, so they compare directly with x. Motion back
                    // towards the range is still allowed.
                    if(minX > 0 && maxX > 0)
                    {
                        if(x < minX && dx < 0)
                            dx = 0;
                        if(x > maxX && dx > 0)
                            dx = 0;
                    }
                }
                // Each sub-step moves and then checks the leading edge. A wall hit snaps the
                // position flush and zeroes that axis for the remaining sub-steps.
                for(int i = 0; i < steps; i++)
                {
                    x += dx;
                    if(vx != 0)
                    {
                        boolean blockedX;
                        if(vx > 0)
                            blockedX = tileBlockedX(1, false);
                        else
                            blockedX = tileBlockedX(-1, false);
                        if(blockedX)
                            dx = 0;
                    }
                    y += dy;
                    if(vy != 0)
                    {
                        boolean blockedY;
                        if(vy > 0)
                            blockedY = tileBlockedY(1, false);
                        else
                            blockedY = tileBlockedY(-1, false);
                        if(blockedY)
                            dy = 0;
                    }
                }
                // A vertical collision ends vertical motion; dy is also 0 when |vy| is smaller
                // than steps. Landing while falling drops the downward acceleration, and the next
                // setState() reloads it.
                if(dy == 0)
                {
                    if(vy > 0)
                        ay = 0;
                    vy = 0;
                }
                // Sides that were not hit while moving are probed one pixel out, so leftHit,
                // rightHit, topTile and bottomTile always describe the neighbours after a move.
                if(leftHit == -1 && vx <= 0)
                    tileBlockedX(-1, true);
                if(rightHit == -1 && vx >= 0)
                    tileBlockedX(1, true);
                if(topTile == -1 && vy <= 0)
                    tileBlockedY(-1, true);
                if(bottomTile == -1 && vy >= 0)
                    tileBlockedY(1, true);
            }
            break;
        }
        // Acceleration is applied after moving, and falling speed is capped at 4096, which is 16
        // pixels per tick.
        vx += ax;
        vy += ay;
        if(vy > 4096)
            vy = 4096;
        actorLogic:
        switch(kind)
        {
        // The player moves at 4 pixels per tick. tickCounter counts down to the next multiple of
        // 10 and then jumps to 0, so 23 becomes 22, 21, 20 and then 0.
        case 0:
            moveSpeed = 4;
            if(GameCanvas.tickCounter % 10 != 0)
                GameCanvas.tickCounter--;
            else
                GameCanvas.tickCounter = 0;
            switch(state)
            {
            // Idle. The story flags and the skill key are checked before the movement keys, and a
            // key branch below may replace a state set here in the same tick.
            case 0:
                if(GameCanvas.gateId == 6 && stage == 10)
                    bossAwake = true;
                if(GameCanvas.gateId == 19 && stage == 18)
                    bossEnraged = true;
                if(stageCleared || bossAwake || stage == 12 || bossEnraged)
                    setState(16, 1);
                if(GameCanvas.gateId == 13 && stage == 17)
                    setState(15, 1);
                // Key 0x80 starts the skill (state 12) and spends 20 from slot 4 of the hero's
                // stats. It requires more than 21, so exactly 21 is refused.
                if(!stageCleared)
                {
                    if(!GameCanvas.dialogActive && !GameCanvas.transitionFlag && (GameCanvas.keysPressed & 0x80) != 0 && GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 4] > 21)
                    {
                        GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 4] -= 20;
                        setState(12, 1);
                    }
                }
                // A direction must be held for three ticks (waitCount passing 2) before walking
                // starts. A fresh press only turns the player and restarts idle. Bits 0x1010 are
                // left and 0x2040 are right.
                if(isMoveXKey(true))
                {
                    if(++waitCount > 2)
                    {
                        int held = GameCanvas.keysHeld;
                        if((held & 0x1010) != 0)
                        {
                            flags[0] = true;
                            facing = -44;
                        } else
                        if((held & 0x2040) != 0)
                        {
                            facing = 44;
                            flags[0] = false;
                        }
                        waitCount = 0;
                        setState(1, 1);
                        break actorLogic;
                    }
                } else
                if(isMoveXKey(false))
                {
                    setFacing(!GameCanvas.dialogActive && !GameCanvas.transitionFlag ? (GameCanvas.keysPressed & 0x1010) != 0 : false);
                    setState(state, 1);
                    break actorLogic;
                }
                // Up or down held for three ticks also starts walking; a single press restarts
                // idle.
                if(isMoveYKey(true))
                {
                    if(++waitCount > 2)
                        setState(1, 1);
                    break actorLogic;
                }
                if(isMoveYKey(false))
                {
                    setState(state, 1);
                    break actorLogic;
                }
                // Attack puts the player in state 7 and turns slot 1 into the kind 6 swing at the
                // player's position and mirror. That effect then follows the same combo states.
                if(isActionPressed(false))
                {
                    setState(7, 1);
                    SceneManager.actors[1].x = SceneManager.actors[0].x;
                    SceneManager.actors[1].y = SceneManager.actors[0].y;
                    SceneManager.actors[1].setSprite(6, 7, false);
                    SceneManager.actors[1].setFacing(flags[0]);
                }
                break actorLogic;

            // Walking rebuilds the speed from keysHeld on every tick. Only the exact key codes
            // listed move the player, so a combination not listed leaves it still. Each direction
            // has two codes, for example 16 and 4112 for left.
            case 1:
                vy = 0;
                vx = 0;
                // diagonal moves use 70% of the speed on each axis
                switch(GameCanvas.keysHeld)
                {
                case 4:
                case 1028:
                    vy = -moveSpeed << 8;
                    break;

                case 16:
                case 4112:
                    vx = -moveSpeed << 8;
                    break;

                case 20:
                case 5140:
                    // With moveSpeed 4, each diagonal component is 4 * 7 / 10 = 2 pixels, stored
                    // as 512.
                    vy = -(moveSpeed * 7 / 10) << 8;
                    vx = -(moveSpeed * 7 / 10) << 8;
                    break;

                case 64:
                case 8256:
                    vx = moveSpeed << 8;
                    break;

                case 68:
                case 9284:
                    vy = -(moveSpeed * 7 / 10) << 8;
                    vx = moveSpeed * 7 / 10 << 8;
                    break;

                case 256:
                case 2304:
                    vy = moveSpeed << 8;
                    break;

                case 272:
                case 6416:
                    vy = moveSpeed * 7 / 10 << 8;
                    vx = -(moveSpeed * 7 / 10) << 8;
                    break;

                case 320:
                case 10560:
                    vy = moveSpeed * 7 / 10 << 8;
                    vx = moveSpeed * 7 / 10 << 8;
                    break;

                default:
                    break;
                }
                // flags[0] follows the horizontal direction; purely vertical movement keeps the
                // last facing.
                if(vx != 0)
                    flags[0] = vx <= 0;
                if(isActionPressed(false))
                {
                    setState(7, 1);
                    SceneManager.actors[1].x = SceneManager.actors[0].x;
                    SceneManager.actors[1].y = SceneManager.actors[0].y;
                    SceneManager.actors[1].setSprite(6, 7, false);
                    SceneManager.actors[1].setFacing(flags[0]);
                } else
                if(!isMoveXKey(true) && !isMoveYKey(true))
                {
                    setState(0, 1);
                }
                // In gates whose level is 1, the player cannot go below y 280, which is 71680 in
                // fixed point.
                if(GameCanvas.levelOfGate[GameCanvas.gateId] == 1 && y >> 8 > 280)
                    y = 71680;
                // Walking past x 650 in gate 19 at stage 20 sets chapterId to 20 and starts a
                // transition. Gate 37 at stage 25 starts one past x 800.
                if(GameCanvas.gateId == 19 && stage == 20 && x >> 8 > 650)
                {
                    GameCanvas.chapterId = 20;
                    GameCanvas.transitionFlag = true;
                }
                if(GameCanvas.gateId == 37 && stage == 25 && x >> 8 > 800)
                    GameCanvas.transitionFlag = true;
                break actorLogic;

            // States 2 and 6 return to idle when their animation ends, which also keeps the check
            // after this switch from firing.
            case 2:
            case 6:
                if(frameDone)
                    setState(0, 1);
                break;

            // States 3 to 5 do nothing here; the check after this switch moves them on when their
            // animation ends.
            case 3:
            case 4:
            case 5:
                break;

            case 7:
                // Pressing attack again more than one tick into a swing latches comboQueued, which
                // chains 7 to 8 and 8 to 9 when the animation ends.
                if(isActionPressed(false) && waitCount > 1)
                {
                    comboQueued = true;
                    waitCount = 0;
                }
                waitCount++;
                if(frameDone)
                {
                    if(comboQueued)
                    {
                        setState(8, 1);
                        comboQueued = false;
                    } else
                    {
                        setState(0, 1);
                    }
                }
                break actorLogic;

            case 8:
                if(isActionPressed(false) && waitCount > 1)
                {
                    comboQueued = true;
                    waitCount = 0;
                }
                waitCount++;
                if(frameDone)
                {
                    if(comboQueued)
                    {
                        setState(9, 1);
                        comboQueued = false;
                    } else
                    {
                        setState(0, 1);
                    }
                }
                break actorLogic;

            case 9:
                if(frameDone)
                    setState(0, 1);
                break actorLogic;

            // State 10 is reached from that check once a finished state finds health at or below
            // 0. Its own end shows the game-over screen.
            case 10:
                if(frameDone)
                    GameCanvas.showGameOver();
                break actorLogic;

            case 11:
                if(frameDone)
                    setState(0, 1);
                break actorLogic;

            case 12:
                // The skill waits for slot 1 to reach state 10; slot 1 is then switched to kind 5,
                // which runs updateSkillEffect().
                if(SceneManager.actors[1].state == 10)
                {
                    SceneManager.actors[1].setSprite(5, 0, false);
                    if(frameDone)
                        setState(0, 1);
                }
                break actorLogic;

            case 13:
                if(frameDone)
                    setState(0, 1);
                break actorLogic;

            case 14:
                if(frameDone)
                    setState(0, 1);
                break actorLogic;

            // Cutscene hold. Each stage value waits for a kill count, a camera stop or a dialog
            // mode. It then advances stage, wakes scripted monsters by setting their flags[3], or
            // starts a dialog.
            case 15:
                if(stage == 0)
                {
                    stage = 1;
                    GameCanvas.cameraSlot = 6;
                    break actorLogic;
                }
                if(stage == 2)
                {
                    // At stage 2 with two kills, the player waits 16 ticks, turns, and enables
                    // slots 8 and 9 for stage 3. With fewer kills it plays state 14 while slot 1
                    // shows effect state 16.
                    if(GameCanvas.killCount == 2)
                    {
                        stepCount++;
                        if(stepCount > 15)
                        {
                            stepCount = 0;
                            stage = 3;
                            setFacing(true);
                            SceneManager.actors[8].flags[3] = true;
                            SceneManager.actors[9].flags[3] = true;
                        }
                        break actorLogic;
                    }
                    setState(14, 1);
                    SceneManager.actors[1].setSprite(6, 16, false);
                    System.out.println("\u602a\u7269\u6570\u91cf =" + GameCanvas.enemyCount);
                    break actorLogic;
                }
                if(stage == 4)
                {
                    System.out.println("\u602a\u7269\u6570\u91cf =" + GameCanvas.enemyCount);
                    // Four kills start stage 5: slots 10 and 11 appear mirrored, and slots 12 to
                    // 18 are enabled.
                    if(GameCanvas.killCount == 4)
                    {
                        stage = 5;
                        setFacing(false);
                        setState(15, 1);
                        SceneManager.actors[10].flags[3] = true;
                        SceneManager.actors[11].flags[3] = true;
                        SceneManager.actors[10].setFacing(true);
                        SceneManager.actors[11].setFacing(true);
                        for(int i = 12; i < 19; i++)
                            SceneManager.actors[i].flags[3] = true;
                        break actorLogic;
                    }
                    setState(14, 1);
                    SceneManager.actors[1].setSprite(6, 16, false);
                    System.out.println("\u602a\u7269\u6570\u91cf =" + GameCanvas.enemyCount);
                    break actorLogic;
                }
                if(stage == 5)
                {
                    // Past 16 ticks, each tick checks the kills. Twelve start stage 6, which
                    // enables slots 18 to 27 and dialog 0. Otherwise the player is sent to the
                    // skill state 12.
                    stepCount++;
                    if(stepCount > 15)
                    {
                        if(GameCanvas.killCount == 12)
                        {
                            stage = 6;
                            setState(15, 1);
                            for(int i = 18; i < 28; i++)
                                SceneManager.actors[i].flags[3] = true;
                            GameCanvas.startDialog(0);
                        } else
                        {
                            setState(12, 1);
                        }
                    }
                    break actorLogic;
                }
                // Stages 6 to 9 move the camera through cameraSlot and start dialogs 1 and 3 once
                // the camera has stopped.
                if(stage == 6 && GameCanvas.sceneMode == 0)
                {
                    GameCanvas.cameraSlot = 18;
                    stage = 7;
                    break actorLogic;
                }
                if(stage == 7 && GameCanvas.sceneMode == 0 && !GameCanvas.cameraMoving)
                {
                    GameCanvas.startDialog(1);
                    break actorLogic;
                }
                if(stage == 8 && GameCanvas.sceneMode == 2)
                {
                    GameCanvas.cameraSlot = 0;
                    stage = 9;
                    break actorLogic;
                }
                if(stage == 9 && !GameCanvas.cameraMoving)
                {
                    GameCanvas.startDialog(3);
                    stage = 10;
                    break actorLogic;
                }
                if(stage == 11)
                {
                    setState(0, 1);
                    break actorLogic;
                }
                if(GameCanvas.gateId == 13 && stage == 17)
                {
                    SceneManager.actors[6].flags[3] = true;
                    SceneManager.actors[6].setFacing(true);
                    GameCanvas.startDialog(24);
                    break actorLogic;
                }
                if(stage == 18)
                {
                    setState(0, 1);
                    break actorLogic;
                }
                if(stage == 19)
                    setState(0, 1);
                break actorLogic;

            // Scripted walk. Each time the animation ends it replays until the player passes a set
            // x. The player then holds in state 15 while a dialog starts: dialog 6 for bossAwake
            // past 415, 13 at stage 12 past 850, or 28 for bossEnraged past 415.
            case 16:
                if(stage == 5)
                    setState(15, 1);
                if(frameDone)
                {
                    if(stage == 0)
                    {
                        if(SceneManager.actors[0].x >> 8 < 300)
                            setState(16, 1);
                        else
                            setState(15, 1);
                    }
                    if(bossAwake)
                    {
                        System.out.println("\u505a\u5230\u8fd9\u4e86");
                        if(SceneManager.actors[0].x >> 8 > 415)
                        {
                            System.out.println(stage);
                            setState(15, 1);
                            GameCanvas.startDialog(6);
                            stage = 11;
                        } else
                        {
                            setState(16, 1);
                        }
                    } else
                    if(stage == 12)
                    {
                        // At stage 12, slot 7 is enabled and the player is steered into the band
                        // between y 245 and 260, snapping to 255 (65280) once inside.
                        SceneManager.actors[7].flags[3] = true;
                        if(SceneManager.actors[0].y >> 8 <= 245)
                            vy = moveSpeed << 8;
                        else
                        if(SceneManager.actors[0].y >> 8 >= 260)
                            vy = -moveSpeed << 8;
                        if(SceneManager.actors[0].y >> 8 > 245 && SceneManager.actors[0].y >> 8 < 260)
                            y = 65280;
                        if(SceneManager.actors[0].x >> 8 > 850)
                        {
                            setState(15, 1);
                            GameCanvas.startDialog(13);
                            stage = 13;
                        }
                    } else
                    if(bossEnraged)
                    {
                        if(SceneManager.actors[0].x >> 8 > 415)
                        {
                            System.out.println(stage);
                            setState(15, 1);
                            GameCanvas.startDialog(28);
                            stage = 19;
                        } else
                        {
                            setState(16, 1);
                        }
                    }
                }
                break actorLogic;

            default:
                break actorLogic;
            }
            // a finished animation moves on to the next state, or to the death state without health
            if(frameDone)
            {
                // Only states 3, 4 and 5 reach this with frameDone still set: other branches leave
                // through actorLogic or reset frameDone via setState(). So 3 goes to 4, 4 to 5 and
                // 5 to 6, unless slot 2 health is gone, which picks state 10.
                if(GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 2] <= 0)
                {
                    setState(10, 1);
                    break;
                }
                setState(state + 1, 1);
            }
            break;

        // Kind 1 is a trigger whose state chooses its action. A trigger whose state is not 1, 2,
        // 3, 4, 5, 7 or 9 follows the player's position every tick.
        case 1:
            GameActor trigger = this;
            GameActor player = SceneManager.actors[0];
            if(trigger.state != 1 && trigger.state != 3 && trigger.state != 5 && trigger.state != 2 && trigger.state != 9 && trigger.state != 4 && trigger.state != 7)
            {
                trigger.x = player.x;
                trigger.y = player.y;
            }
            switch(trigger.state)
            {
            case 0:
                // Warp: the player's 16-pixel square must overlap the trigger's while the player
                // is idle or walking. params[1] to [3] then become the spawn mirror flag and the x
                // and y that load() uses for slot 0, and a map transition starts.
                if((player.x >> 8) + 16 > trigger.x >> 8 && player.x >> 8 < (trigger.x >> 8) + 16 && (player.y >> 8) + 16 > trigger.y >> 8 && player.y >> 8 < (trigger.y >> 8) + 16 && (player.state == 1 || player.state == 0))
                {
                    player.setState(0, 1);
                    GameCanvas.stageSpawn[0] = trigger.params[1];
                    GameCanvas.stageSpawn[1] = trigger.params[2];
                    GameCanvas.stageSpawn[2] = trigger.params[3];
                    GameCanvas.transitionFlag = true;
                }
                break;

            case 3:
                // Exit: fires only when no enemies remain and the player is within 16 pixels
                // horizontally and 150 vertically.
                if((player.x >> 8) + 16 > trigger.x >> 8 && player.x >> 8 < (trigger.x >> 8) + 16 && (player.y >> 8) + 150 > trigger.y >> 8 && player.y >> 8 < (trigger.y >> 8) + 150)
                    if(trigger.params[0] != 99 && GameCanvas.enemyCount == 0)
                    {
                        GameCanvas.arriveAtEntrance = true;
                        // chapterId packs the destination as params[0] plus 100 times the last
                        // digit of params[1]. params[0] 5 and params[1] 23 give 305, and load()
                        // then places the player at the entrance whose params[1] tens digit is 3.
                        GameCanvas.chapterId = trigger.params[0];
                        GameCanvas.chapterId += (trigger.params[1] % 10) * 100;
                        SceneManager.actors[2].flags[3] = false;
                        GameCanvas.transitionFlag = true;
                    }
                break;

            case 4:
                // Camera-lock pairs: the first trigger (params[1] 0) sets cameraSlot to the next
                // slot. The second (params[1] 1) waits 10 ticks once the camera has stopped, then
                // hands back and disables itself.
                if(trigger.params[1] == 0)
                {
                    // params[2] is set to 1 by the paired second trigger, which makes this one
                    // send the camera back to slot 0 once it stops.
                    if(trigger.params[2] == 1)
                    {
                        if(!GameCanvas.cameraMoving)
                            GameCanvas.cameraSlot = 0;
                        break;
                    }
                    // The first trigger fires once the player is to its right and not below it,
                    // while idle or walking; the player is stopped for the camera move.
                    if(player.x > trigger.x && player.y <= trigger.y && (SceneManager.actors[0].state == 0 || SceneManager.actors[0].state == 1))
                    {
                        SceneManager.actors[0].setState(0, 1);
                        GameCanvas.cameraSlot = trigger.index + 1;
                    }
                    break;
                }
                if(trigger.params[1] == 1)
                {
                    if(GameCanvas.cameraSlot == trigger.index)
                        if(!GameCanvas.cameraMoving)
                        {
                            trigger.waitCount++;
                            if(trigger.waitCount > 10)
                            {
                                GameCanvas.cameraSlot = trigger.index - 1;
                                // Marking the first trigger's params[2] lets it return the camera.
                                // Clearing this one's flags[3] stops it from running again.
                                SceneManager.actors[trigger.index - 1].params[2] = 1;
                                trigger.waitCount = 0;
                                trigger.flags[3] = false;
                            }
                        }
                }
                break;

            case 5:
                // Spawner: params[0] must be 0. The trigger fires when frameCounter modulo 30 + 3
                // * index equals 3 * index; for index 2 that is frame 6 of every 36. It then turns
                // itself into kind 9 in state 1 at the right camera edge, at a random y from 184
                // to 270.
                if(GameCanvas.frameCounter % (30 + trigger.index * 3) == trigger.index * 3 && trigger.params[0] == 0)
                {
                    trigger.setSprite(9, 1, false);
                    // Precedence shifts the whole sum, so x is (cameraX + screenWidth) << 8.
                    trigger.x = SceneManager.cameraX + GameCanvas.screenWidth << 8;
                    trigger.y = Math.abs(GameCanvas.random.nextInt() % 87) + 184 << 8;
                }
                break;

            case 6:
                // One-shot dialog start: clearing flags 2 and 3 stops the trigger from firing
                // again.
                if(player.x > trigger.x && player.y <= trigger.y)
                {
                    GameCanvas.startDialog(trigger.params[0]);
                    trigger.flags[2] = false;
                    trigger.flags[3] = false;
                    // Dialog 1 also clears params[0] of the next slot, which is the condition a
                    // spawner waits for.
                    if(trigger.params[0] == 1)
                        SceneManager.actors[trigger.index + 1].params[0] = 0;
                }
                break;

            case 99:
                // Scene trigger: once the player passes it while idle or walking, it stops the
                // player, sets the scene mode from params[0], starts dialog params[1] and disables
                // itself.
                if(player.x > trigger.x && player.y <= trigger.y && (SceneManager.actors[0].state == 0 || SceneManager.actors[0].state == 1))
                {
                    SceneManager.actors[0].setState(0, 1);
                    GameCanvas.setSceneMode(trigger.params[0], trigger.index);
                    GameCanvas.startDialog(trigger.params[1]);
                    trigger.flags[2] = false;
                    trigger.flags[3] = false;
                }
                break;
            }
            break;

        // Kind 4 is a pickup that blocks the player sideways. While their vertical extents overlap
        // and the player is not an idle kind 0, a player inside it is pushed back out. Any push
        // collects the pickup.
        case 4:
            GameActor item = this;
            boolean pushed = false;
            if(flags[3])
            {
                GameActor player1 = SceneManager.actors[0];
                if((player1.state != 0 || player1.kind != 0) && item.y + (item.bounds[1] << 8) <= player1.y + (player1.bounds[3] << 8) && item.y + (item.bounds[3] << 8) >= player1.y + (player1.bounds[1] << 8))
                {
                    if(item.x > player1.x)
                    {
                        // tx is the player x at which the player's right edge meets the pickup's
                        // left edge. A deeper overlap is reduced by 8 pixels (2048) plus the
                        // player's own vx, which cancels the inward step.
                        int tx = item.x + (item.bounds[0] - player1.getBounds()[2] << 8);
                        if(player1.x > tx)
                        {
                            if(player1.x - tx > 2048)
                                player1.x -= 2048 + player1.vx;
                            else
                                player1.x = tx;
                            // The wall check then snaps the player out of any tile the push moved
                            // it into.
                            player1.tileBlockedX(-1, false);
                            pushed = true;
                        }
                    } else
					{
                        int tx = item.x + (item.bounds[2] - player1.getBounds()[0] << 8);
                        if(player1.x < tx)
                        {
                            if(tx - player1.x > 2048)
                                player1.x += 2048 - player1.vx;
                            else
                                player1.x = tx;
                            player1.tileBlockedX(1, false);
                            pushed = true;
                        }
                    }
                }
            }
            if(!pushed)
                break;
            // State 0 restores 20 to slot 2, capped by slot 3. Any other state adds 30 to slot 4,
            // capped by slot 5. The pickup then becomes kind 1 in state 1, a trigger state with no
            // action.
            if(item.state == 0)
            {
                GameCanvas.messageTimer++;
                GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 2] += 20;
                if(GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 2] > GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 3])
                    GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 2] = GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 3];
            } else
			{
                GameCanvas.messageTimer++;
                GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 4] += 30;
                if(GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 4] > GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 5])
                    GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 4] = GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 5];
            }
            item.setSprite(1, 1, false);
            break;

        // Kind 5 runs the skill effect; kinds 2, 3 and 9 are monsters driven by think().
        case 5:
        case 9:
        case 2:
        case 3:
            switch(kind)
            {
            case 5:
                updateSkillEffect();
                break;

            case 9:
                think();
                break;

            default:
                think();
                break;
            }
            break;

        // Kind 6 is the player's attack or cutscene effect. When its animation ends, it reverts to
        // kind 1 state 10, releasing its image, and returns the player to kind 0 idle. States 7
        // and 8 first chain to 8 and 9 when attack was pressed again.
        case 6:
            GameActor effect = this;
            switch(effect.state)
            {
            case 15:
                if(effect.frameDone)
                {
                    effect.setSprite(1, 10, true);
                    SceneManager.actors[0].setSprite(0, 0, true);
                }
                break;

            case 14:
                if(effect.frameDone)
                {
                    effect.setSprite(1, 10, true);
                    SceneManager.actors[0].setSprite(0, 0, true);
                }
                break;

            case 13:
                if(effect.frameDone)
                {
                    effect.setSprite(1, 10, true);
                    SceneManager.actors[0].setSprite(0, 0, true);
                }
                break;

            case 7:
                if(isActionPressed(false))
                    if(effect.waitCount > 1)
                    {
                        effect.comboQueued = true;
                        effect.waitCount = 0;
                    }
                effect.waitCount++;
                if(effect.frameDone)
                {
                    if(effect.comboQueued)
                    {
                        effect.setState(8, 1);
                        effect.comboQueued = false;
                    } else
					{
                        effect.setSprite(1, 10, true);
                        SceneManager.actors[0].setSprite(0, 0, true);
                    }
                }
                break;

            case 8:
                if(isActionPressed(false))
                    if(effect.waitCount > 1)
                    {
                        effect.comboQueued = true;
                        effect.waitCount = 0;
                    }
                effect.waitCount++;
                if(effect.frameDone)
                {
                    if(effect.comboQueued)
                    {
                        effect.setState(9, 1);
                        effect.comboQueued = false;
                    } else
					{
                        effect.setSprite(1, 10, true);
                        SceneManager.actors[0].setSprite(0, 0, true);
                    }
                }
                break;

            case 9:
                if(effect.frameDone)
                {
                    effect.setSprite(1, 10, true);
                    SceneManager.actors[0].setSprite(0, 0, true);
                }
                break;

            case 16:
                // State 16 mirrors itself at stage 4. At stages 2 and 4 it returns the player to
                // state 15 rather than idle, so the cutscene keeps holding.
                if(stage == 4)
                    effect.setFacing(true);
                if(effect.frameDone)
                {
                    effect.setSprite(1, 10, true);
                    if(stage == 2)
                        SceneManager.actors[0].setSprite(0, 15, true);
                    else
                    if(stage == 4)
                        SceneManager.actors[0].setSprite(0, 15, true);
                    else
					if(!stageCleared)
                        SceneManager.actors[0].setSprite(0, 0, true);
                }
                break;
            default:
                break;
            }
            break;

        default:
            break;
        }
        return true;
    }

    /**
     * Attack is bits 0x4020 of the keys pressed this tick. All three key helpers report nothing
     * while a dialog or transition is running.
     */
    private static boolean isActionPressed(boolean flag)
    {
        if(GameCanvas.dialogActive || GameCanvas.transitionFlag)
            return false;
        int i = GameCanvas.keysPressed & 0x4020;
        if(i != 0)
            return true;
        else
            return false;
    }

    // left or right key
    private static boolean isMoveXKey(boolean held)
    {
        if(GameCanvas.dialogActive || GameCanvas.transitionFlag)
            return false;
        // held reads keysHeld, otherwise keysPressed. 0x3050 covers left (0x1010) and right
        // (0x2040).
        int i = (held ? GameCanvas.keysHeld : GameCanvas.keysPressed) & 0x3050;
        if(i != 0)
            return true;
        else
            return false;
    }

    // up or down key
    private static boolean isMoveYKey(boolean held)
    {
        if(GameCanvas.dialogActive || GameCanvas.transitionFlag)
            return false;
        // 0xd04 covers up (0x404) and down (0x900).
        int i = (held ? GameCanvas.keysHeld : GameCanvas.keysPressed) & 0xd04;
        if(i != 0)
            return true;
        else
            return false;
    }

    /**
     * Behaviour for kind 5: it appears at random screen positions between animations and counts
     * its appearances in appearCount.
     */
    private void updateSkillEffect()
    {
        switch(state)
        {
        default:
            break;

        // State 1 ends by jumping to a random on-screen point and playing state 3. After the ninth
        // jump the effect ends: the player returns to idle and slots 1 to 4 become kind 1 in state
        // 9. This actor then takes state 10, unless it is slot 2.
        case 1:
            if(frameDone)
            {
                setState(3, 1);
                // The shift applies to the whole sum, giving cameraX plus a random offset below
                // screenWidth, in fixed point.
                x = SceneManager.cameraX + GameCanvas.random.nextInt(GameCanvas.screenWidth) % GameCanvas.screenWidth << 8;
                y = SceneManager.cameraY + Math.abs(GameCanvas.random.nextInt(GameCanvas.screenHeight)) << 8;
                appearCount++;
                if(appearCount > 8)
                {
                    if(stageCleared)
                        SceneManager.actors[0].setState(0, 15);
                    else
                        SceneManager.actors[0].setState(0, 1);
                    for(int i = 0; i < 4; i++)
                        SceneManager.actors[i + 1].setSprite(1, 9, false);

                    appearCount = 0;
                    if(index == 2)
                        setSprite(1, 9, false);
                    else
                        setSprite(1, 10, false);
                    return;
                }
            }
            break;

        case 0:
            if(frameDone)
            {
                setState(3, 1);
                x = SceneManager.cameraX + GameCanvas.random.nextInt(GameCanvas.screenWidth) % GameCanvas.screenWidth << 8;
                // State 0 keeps to the upper half: a random value below screenHeight + 50, taken
                // modulo screenHeight and halved. The count restarts after the fourth jump.
                y = SceneManager.cameraY + GameCanvas.random.nextInt(GameCanvas.screenHeight + 50) % GameCanvas.screenHeight / 2 << 8;
                appearCount++;
                if(appearCount > 3)
                {
                    appearCount = 0;
                    return;
                }
            }
            break;

        // State 3 returns to state 1. Below slot 4, it also turns the next slot into kind 5 at a
        // random spot, so the effect hops across slots 1 to 4.
        case 3:
            if(frameDone)
            {
                setState(1, 1);
                if(index < 4)
                {
                    SceneManager.actors[index + 1].setSprite(5, 0, false);
                    SceneManager.actors[index + 1].x = SceneManager.cameraX + GameCanvas.random.nextInt(GameCanvas.screenWidth) % GameCanvas.screenWidth << 8;
                    SceneManager.actors[index + 1].y = SceneManager.cameraY + Math.abs(GameCanvas.random.nextInt(GameCanvas.screenHeight)) << 8;
                }
            }
            break;
        }
    }

    /**
     * Picks a destination near the player and starts walking. Mode 0 stands attackRange pixels
     * right of the player and mode 1 the same distance left. Any other mode, including the
     * negative rolls from think(), uses targetOffsetX and targetOffsetY from the player.
     */
    private void setTarget(int mode)
    {
        if(mode == 0)
            setPatrolPoint((SceneManager.actors[0].x >> 8) + attackRange, SceneManager.actors[0].y >> 8);
        else
        if(mode == 1)
            setPatrolPoint((SceneManager.actors[0].x >> 8) - attackRange, SceneManager.actors[0].y >> 8);
        else
            setPatrolPoint((SceneManager.actors[0].x >> 8) + targetOffsetX, (SceneManager.actors[0].y >> 8) + targetOffsetY);
        setState(1, 1);
    }

    /**
     * Monster logic for kinds 2, 3 and 9. Contact damage comes first, when this monster's attack
     * box overlaps the player's body with ground lines within 20 pixels. Tuning is then set per
     * kind, and the state machine walks, takes hits, or plays cutscene roles.
     */
    private void think()
    {
        GameActor player = SceneManager.actors[0];
        boolean touching = player.collidesWith(this);
        if(touching && (player.state == 0 || player.state <= 17) && isWithin(this, player, 20))
        {
            GameActor monster = SceneManager.actors[index];
            // The player is spared while its hitCooldown runs, and when it is kind 3 in attack
            // states 7 to 9.
            if(player.hitCooldown == 0 && (player.state != 7 && player.state != 9 && player.state != 8 || player.kind != 3))
            {
                // Damage is attack minus the player's slot 7 defence. At 0 or less it becomes 1 +
                // nextInt() % 3, which is -1 to 3, and anything below 1 is raised to 1. A weak
                // monster therefore deals 1 to 3.
                int attackPower = monster.stats[2] - GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 7];
                System.out.println("Allshuxing[2] = " + player.stats[2] + "," + GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 7]);
                if(attackPower <= 0)
                {
                    attackPower = 1 + GameCanvas.random.nextInt() % 3;
                    if(attackPower <= 0)
                        attackPower = 1;
                }
                // A kind 8 player loses no slot 2 health here; it only plays the hurt animation
                // and shows the number.
                if(player.kind == 8)
                {
                    player.hitCooldown = 4;
                    player.setSprite(8, 3, false);
                    player.addEffect(attackPower, (player.x >> 8) - 10, (player.y >> 8) - 48);
                    GameCanvas.resetFxFlags();
                } else
				{
                    GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 2] -= attackPower;
                    System.out.println("\u4E3B\u89D2\u6263" + attackPower);
                    // A surviving hit plays hurt state 2 with a 4-tick hitCooldown. A fatal hit
                    // plays state 3, whose end leads update() to the death state 10.
                    if(GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 2] > 0)
                    {
                        GameCanvas.resetFxFlags();
                        player.hitCooldown = 4;
                        player.setSprite(0, 2, false);
                        player.addEffect(attackPower, (player.x >> 8) - 10, (player.y >> 8) - 48);
                    } else
					{
                        player.setSprite(0, 3, false);
                    }
                }
            }
        }
        switch(kind)
        {
        default:
            break;

        case 2:
            moveSpeed = 4;
            attackRange = 50;
            aggroRange = 80;
            break;

        case 3:
            moveSpeed = 4;
            attackRange = 50;
            aggroRange = 80;
            break;

        case 9:
            moveSpeed = 4;
            attackRange = 50;
            aggroRange = 80;
            break;
        }
        switch(state)
        {
        default:
            break;

        // Idle. The story flags switch to the cutscene hold, state 8. After a stun, pauseTimer
        // counts down while the monster can still be struck. Otherwise, once the idle animation
        // ends without a strike, it rolls offsets of -49 to 49 and a direction of -4 to 4. It then
        // flanks the player if within aggroRange horizontally, or wanders to a nearby point.
        case 0:
            if(GameCanvas.gateId == 6 && stage == 10)
                bossAwake = true;
            if(GameCanvas.gateId == 19 && stage == 18)
                bossEnraged = true;
            if(stageCleared || bossAwake || stage == 12 || stage == 15 || bossEnraged)
                setState(8, 1);
            if(pauseTimer != 0)
            {
                pauseTimer--;
                tryAttack(player);
            } else
			if(!tryAttack(player) && frameDone)
            {
                targetOffsetX = GameCanvas.random.nextInt() % 50;
                targetOffsetY = GameCanvas.random.nextInt() % 50;
                moveDir = GameCanvas.random.nextInt() % 5;
                if(inRange(player, aggroRange))
                {
                    setTarget(moveDir);
                } else
				{
                    setPatrolPoint((x >> 8) + targetOffsetX, (y >> 8) + targetOffsetY);
                    setState(1, 1);
                    // A wandering monster faces by the sign of its offset: a negative offset
                    // clears the mirror.
                    if(targetOffsetX < 0)
                        setFacing(false);
                    else
                        setFacing(true);
                }
            }
            break;

        // Walking: a tick in which the monster is struck takes no step. Out of range, it walks to
        // the wander point and then idles. In range, it sets flags[0] while left of the player,
        // and on arrival moves 0 and 1 lead to state 3 and the others to idle.
        case 1:
            if(pauseTimer != 0)
            {
                pauseTimer--;
                tryAttack(player);
            } else
			if(!tryAttack(player))
            {
                if(!inRange(player, aggroRange))
                {
                    if(approachPatrol(moveSpeed, 0))
                        setState(0, 1);
                } else
				{
                    flags[0] = x - player.x < 0;
                    if(approachPatrol(moveSpeed, 0))
                        if(moveDir == 0 || moveDir == 1)
                            setState(3, 1);
                        else
                            setState(0, 1);
                }
            }
            break;

        // States 2 and 3 can still be struck, and they return to idle when their animation ends.
        case 2:
            tryAttack(player);
            if(frameDone)
                setState(0, 1);
            break;

        case 3:
            tryAttack(player);
            if(frameDone)
                setState(0, 1);
            break;

        // Cutscene hold. The stage value sends the monster to state 9 for its scripted approach,
        // back to idle, or, at stage 5, into the same target choice as idle. At stage 1 it waits
        // for the camera to stop and then points it at slot 6.
        case 8:
            tryAttack(player);
            if(!GameCanvas.cameraMoving && stage == 1)
            {
                GameCanvas.cameraSlot = 6;
                setState(9, 1);
            } else
			if(stage == 3)
                setState(9, 1);
            else
			if(stage == 5)
            {
                targetOffsetX = GameCanvas.random.nextInt() % 50;
                targetOffsetY = GameCanvas.random.nextInt() % 50;
                moveDir = GameCanvas.random.nextInt() % 5;
                if(inRange(player, aggroRange))
                {
                    setTarget(moveDir);
                } else
				{
                    setPatrolPoint((x >> 8) + targetOffsetX, (y >> 8) + targetOffsetY);
                    setState(1, 1);
                    if(targetOffsetX < 0)
                        setFacing(false);
                    else
                        setFacing(true);
                }
            } else
			if(stage == 11)
                setState(0, 1);
            else
			if(stage == 15)
                setState(9, 1);
            else
			if(stage == 19)
                setState(0, 1);
            break;

        // Scripted approach. State 9 replays on each animation end until slot 8 (stage 3) or slot
        // 6 (stage 1) is close to the player. The stage then advances and the monster holds in
        // state 8.
        case 9:
            if(stage == 2 || stage == 4)
                setState(8, 1);
            if(stage == 16)
            {
                setState(8, 1);
                GameCanvas.startDialog(19);
                SceneManager.actors[0].setFacing(true);
            }
            if(frameDone)
            {
                if(stage == 3)
                {
                    setFacing(true);
                    if(SceneManager.actors[8].x >> 8 > (SceneManager.actors[0].x >> 8) - 50)
                    {
                        stage = 4;
                        setState(8, 1);
                        System.out.println("\u5DE6\u8FB9\u602A\u7269\u5230\u8FBE\u4EBA\u7269\u524D\u9762\u4E86 \uFF01");
                    } else
					{
                        setState(9, 1);
                    }
                } else
				if(stage == 1)
                {
                    if(SceneManager.actors[6].x >> 8 < (SceneManager.actors[0].x >> 8) + 60)
                    {
                        stage = 2;
                        setState(8, 1);
                        GameCanvas.cameraSlot = 0;
                        System.out.println("\u53F3\u8FB9\u602A\u7269\u5230\u8FBE\u4EBA\u7269\u524D\u9762\u4E86 \uFF01");
                    } else
					{
                        setState(9, 1);
                    }
                } else
				if(stage == 15 && SceneManager.actors[8].x >> 8 > 800)
                {
                    stage = 16;
                    setState(8, 1);
                }
            }
            break;

        // Knocked into the air: landing is detected when y passes lockY, the ground line, and y
        // snaps to it. State 4 bounces into 5, and 5 lands into 6.
        case 4:
            if(y > lockY)
            {
                y = lockY;
                setState(5, 1);
            }
            tryAttack(player);
            break;

        case 5:
            if(y > lockY)
            {
                y = lockY;
                setState(6, 1);
            }
            tryAttack(player);
            break;

        // Down: when the animation ends, a dead monster is rewarded and removed from enemyCount.
        // nextInt(20) below 5 drops a pickup: 0, 2 or 4 (3 in 20) give kind 4 state 0, which
        // restores health, and 1 or 3 (2 in 20) give state 1. Otherwise the actor is disabled. A
        // living monster gets up into idle with lockY cleared.
        case 6:
            if(frameDone)
                if(stats[1] <= 0)
                    if(!stageCleared)
                    {
                        // A boss kill switches gameState to 13 and cancels any transition.
                        if(kind == 9)
                        {
                            GameCanvas.transitionFlag = false;
                            GameCanvas.gameState = 13;
                        }
                        GameCanvas.rewardKill();
                        GameCanvas.enemyCount--;
                        int i = GameCanvas.random.nextInt(20);
                        if(i < 5)
                        {
                            if(i % 2 == 0)
                                setSprite(4, 0, false);
                            else
                                setSprite(4, 1, false);
                            System.out.println("\u53D8\u836F");
                        } else
						{
                            flags[3] = false;
                        }
                        // Kills during the boss stages advance the story: gate 6 clears the stage
                        // and moves to 12, gate 19 moves to 20, and gate 37 moves to 25 once no
                        // enemies remain.
                        if(GameCanvas.gateId == 6 && stage == 11)
                        {
                            SceneManager.clearStage();
                            stage = 12;
                            SceneManager.actors[0].setFacing(false);
                        }
                        if(GameCanvas.gateId == 19 && stage == 19)
                        {
                            stage = 20;
                            SceneManager.actors[0].setFacing(false);
                        }
                        if(GameCanvas.gateId == 37 && GameCanvas.enemyCount == 0)
                        {
                            stage = 25;
                        }
                    } else
					{
                        // After stageCleared, kills still count but never drop a pickup.
                        GameCanvas.rewardKill();
                        GameCanvas.enemyCount--;
                        flags[3] = false;
                    }
                else
				{
                    setState(0, 1);
                    lockY = 0;
                }
            break;
        }
    }

    /**
     * Mirrors the actor. Velocity, acceleration and facing change sign and the boxes are
     * recomputed, so a moving actor keeps its speed in the new direction. Nothing happens when it
     * is already in that orientation.
     */
    public final void setFacing(boolean mirrored)
    {
        if(flags[0] == mirrored)
        {
            return;
        } else
        {
            flags[0] = mirrored;
            vx = -vx;
            ax = -ax;
            facing = -facing;
            computeBounds();
            return;
        }
    }

    /**
     * Enters newState at its first frame and recomputes the body box. State -1 hides the actor
     * with frame -1, which stops update() and animate(). With bit 1 of mode set, vx, vy, ax and ay
     * load from the four velocities the layer stores per state, mirrored by flags[0] and flags[1];
     * state 3 reads velocities[12] to [15].
     */
    final void setState(int newState, int mode)
    {
        frameDone = false;
        this.state = newState;
        if(this.state == -1)
        {
            frame = -1;
            frameStep = -1;
            computeBounds();
            return;
        }
        frameStep = 0;
        frameTick = 0;
        frame = sprite.frameAt(this.state, frameStep);
        frameChanged = false;
        computeBounds();
        if((mode & 1) > 0)
        {
            vx = sprite.velocities[this.state << 2];
            if(flags[0])
                vx = -vx;
            vy = sprite.velocities[(this.state << 2) + 1];
            if(flags[1])
                vy = -vy;
            ax = sprite.velocities[(this.state << 2) + 2];
            if(flags[0])
                ax = -ax;
            ay = sprite.velocities[(this.state << 2) + 3];
            if(flags[1])
                ay = -ay;
        }
    }

    /**
     * Each frame owns 8 bytes in sprite.boxes: body left, top, right and bottom, then the attack
     * box. Mirroring negates and swaps the horizontal sides, so left -10 and right 6 become left
     * -6 and right 10. The box stays all zero for a hidden frame or a layer without boxes.
     */
    private int[] computeBounds()
    {
        for(int i = 0; i < 4; i++)
            bounds[i] = 0;

        byte data[] = sprite.boxes;
        if(frame != -1 && data != null)
        {
            frame &= 0xff;
            bounds[1] = data[(frame << 3) + 1];
            bounds[3] = data[(frame << 3) + 3];
            if(flags[0])
            {
                bounds[0] = (byte)-data[(frame << 3) + 2];
                bounds[2] = (byte)-data[frame << 3];
            } else
            {
                bounds[0] = data[frame << 3];
                bounds[2] = data[(frame << 3) + 2];
            }
        }
        return bounds;
    }

    private int[] getBounds()
    {
        if(bounds == null)
            computeBounds();
        return bounds;
    }

    /**
     * Tests whether other's attack box overlaps this actor's body box, offset by the pixel
     * distance between their positions. The attack box comes from bytes 4 to 7 of other's frame
     * entry, mirrored as in computeBounds(). An attack box with equal left and right, such as all
     * zeros, never hits.
     */
    final boolean collidesWith(GameActor other)
    {
        byte data[] = other.sprite.boxes;
        for(int i = 0; i < 4; i++)
            other.attackBounds[i] = 0;

        if(other.frame != -1 && data != null)
        {
            other.attackBounds[1] = data[(other.frame << 3) + 4 + 1];
            other.attackBounds[3] = data[(other.frame << 3) + 4 + 3];
            if(other.flags[0])
            {
                other.attackBounds[0] = -data[(other.frame << 3) + 4 + 2];
                other.attackBounds[2] = -data[(other.frame << 3) + 4];
            } else
            {
                other.attackBounds[0] = data[(other.frame << 3) + 4];
                other.attackBounds[2] = data[(other.frame << 3) + 4 + 2];
            }
        }
        int otherBounds[] = other.attackBounds;
        if(otherBounds[0] == otherBounds[2])
            return false;
        int myBounds[] = getBounds();
        int dx = other.x - x >> 8;
        int dy = other.y - y >> 8;
        if(dx + otherBounds[0] > myBounds[2] || dy + otherBounds[1] > myBounds[3])
            return false;
        return dx + otherBounds[2] >= myBounds[0] && dy + otherBounds[3] >= myBounds[1];
    }

    /**
     * Applies incoming strikes to this actor and returns true when one landed. First, ghosts in
     * other's array within a 10 by 60 pixel box strike it. Then SceneManager.findTarget(this)
     * supplies the striker, which must be kind 0, 3, 5, 8 or below 0. hitCooldown must be 0, and
     * the ground lines must be within 20 pixels unless isStoryDone(); kind 5 never reaches beyond
     * 60.
     */
    private boolean tryAttack(GameActor other)
    {
        if(isWithin(this, other, 20))
        {
            int attackX = x >> 8;
            int attackY = (y >> 8) - 16;
            for(int i = 0; i < other.ghosts.length / 3; i++)
                if(other.ghosts[i] != 0)
                {
                    int ghostX = other.ghosts[i];
                    int ghostY = other.ghosts[i + other.ghosts.length / 3];
                    if(attackX + 10 > ghostX && attackX < ghostX + 10 && attackY + 60 > ghostY && attackY < ghostY + 60)
                    {
                        other.ghosts[i] = 0;
                        // Ghost damage is playerStats[5] plus a random amount below 20% of it,
                        // minus this actor's defence; with 50 that is 50 to 59 before defence. The
                        // hit type is the ghost's third value divided by 100.
                        hit(other, GameCanvas.playerStats[5] + Math.abs(GameCanvas.random.nextInt() % (GameCanvas.playerStats[5] * 20 / 100)) - stats[3], 1, other.ghosts[i + (other.ghosts.length / 3 << 1)] / 100);
                        break;
                    }
                }

        }
        GameActor target = SceneManager.findTarget(this);
        if(other.state < 0)
            return false;
        if(target == null)
            return false;
        if(target.kind > 0 && target.kind != 3 && target.kind != 8 && target.kind != 5)
            return false;
        if(hitCooldown != 0)
            return false;
        if(!isWithin(this, target, 20) && !GameCanvas.isStoryDone())
            return false;
        if(target.kind == 5 && !isWithin(this, target, 60))
            return false;
        // The spark variant and position are set before the damage, so draw() shows the spark from
        // the next draw.
        int id = Math.abs(GameCanvas.random.nextInt() % 3);
        this.effectPos[0] = id;
        this.effectPos[1] = x >> 8;
        this.effectPos[2] = y >> 8;
        this.effectPos[3] = 0;
        this.effectFrame = 0;
        this.effectShown = true;
        int dmg = 0;
        int knockUp = 0;
        // A striker in state 32 or 40 to 44, or an actor that is already airborne, knocks this
        // actor up.
        if(target.state == 32 || target.state == 40 || target.state == 41 || target.state == 42 || target.state == 43 || target.state == 44 || lockY != 0)
            knockUp = 1;
        // Only kinds 0, 3 and 5 deal slot 6 minus defence, and a kind 8 striker deals 0. A
        // negative result becomes a random 0 to 4.
        switch(target.kind)
        {
        case 0:
        case 3:
        case 5:
            dmg = GameCanvas.playerStats[GameCanvas.heroIndex * 9 + 6] - stats[3];
            break;
        }
        if(dmg < 0)
        {
            dmg = Math.abs(GameCanvas.random.nextInt() % 5);
        }
        hit(target, dmg, 0, knockUp);
        return true;
    }

    /**
     * Takes dmg from hit points. flag 0, a direct strike, sets a 2-tick hitCooldown. For kinds 2,
     * 3 and 9, type 1 or any hit while airborne launches the monster into state 4, facing the
     * attacker's mirror, and records lockY. Other hits stun it into state 2 with a 20-tick pause,
     * except for bosses and ghost hits.
     */
    private void hit(GameActor attacker, int dmg, int flag, int type)
    {
        stats[1] -= dmg;
        if(flag == 0)
            hitCooldown = 2;
        if(kind != 6 && kind != 7 && kind != 8)
            waitCount = 0;
        if(lockY != 0)
            type = 1;
        switch(kind)
        {
        default:
            break;

        case 2:
        case 3:
        case 9:
            if(type == 1)
            {
                setState(4, 1);
                setFacing(attacker.flags[0]);
                if(lockY == 0)
                    lockY = y;
                else
					GameCanvas.markHitFx();
                dmg <<= 1;
            } else
			{
                setState(2, 1);
                // markAttackFx fires only when this actor and the attacker have opposite mirror
                // flags.
                if(flags[0] == !attacker.flags[0])
                    GameCanvas.markAttackFx();
                if(flag == 0 && kind != 9)
                    pauseTimer = 20;
                else
					pauseTimer = 0;
            }
            // Hit points emptied while stunned go straight to state 6. An airborne monster reaches
            // state 6 by landing, and the check happens there.
            if(stats[1] <= 0 && state == 2)
            {
                setState(6, 1);
            }
            addEffect(dmg, (x >> 8) - 10, (y >> 8) - 48);
            break;
        }
    }

    /**
     * Horizontal distance only: true when the x positions are less than range pixels apart.
     */
    private boolean inRange(GameActor other, int range)
    {
        if(Math.abs(x - other.x) < range << 8)
            return true;
        else
            return false;
    }

    /**
     * Lane test: compares ground lines, using lockY for an airborne actor. A monster knocked 40
     * pixels up still counts as level with the player beside it.
     */
    private static boolean isWithin(GameActor a, GameActor b, int dist)
    {
        int aY = a.lockY == 0 ? a.y : a.lockY;
        int bY = b.lockY == 0 ? b.y : b.lockY;
        if(Math.abs(aY - bY) < dist << 8)
            return true;
        else
            return false;
    }

    /**
     * True when a point 16 pixels ahead of x in the given direction reaches the right end of the
     * scrollable area (maxCameraX plus the screen width) or the left camera limit.
     */
    private static boolean atScreenEdge(int x, boolean movingRight)
    {
        int sum = x + (movingRight ? 16 : -16);
        if(sum >= SceneManager.maxCameraX + GameCanvas.screenWidth && movingRight)
            return true;
        return sum <= SceneManager.minCameraX && !movingRight;
    }

    /**
     * Checks the column at the left (dir -1) or right (dir 1) body edge, one pixel further out
     * when probe is set, across the body's rows inset by one pixel at top and bottom. A type 3
     * tile snaps x so that edge sits against it, and the method returns true. Airborne actors only
     * collide at the screen edge, and isStoryDone() or kind 11 turns walls off.
     */
    private boolean tileBlockedX(int dir, boolean probe)
    {
        if(lockY != 0 && !atScreenEdge(x >> 8, !flags[0]))
            return false;
        if(GameCanvas.isStoryDone())
            return false;
        if(kind == 11)
            return false;
        int edgeX;
        if(dir == -1)
        {
            edgeX = (x >> 8) + bounds[0];
            if(probe)
                edgeX--;
        } else
        {
            edgeX = (x >> 8) + bounds[2];
            if(probe)
                edgeX++;
        }
        int col;
        if(edgeX < 0)
            col = -1;
        else
            col = edgeX / GameCanvas.tileWidth;
        int topRow = ((y >> 8) + bounds[1] + 1) / GameCanvas.tileHeight;
        int bottomRow = ((y >> 8) + bounds[3] - 1) / GameCanvas.tileHeight;
        byte tile = 0;
        for(int row = bottomRow; row >= topRow; row--)
        {
            tile = GameCanvas.getTileType(col, row);
            if(tile != 3)
                continue;
            // With 16-pixel tiles, a wall in column 5 puts the right edge at 5 * 16 - 1 = 79, so
            // with bounds[2] 10, x becomes 69. A left hit puts the left edge at the first pixel
            // after the wall column.
            if(dir != -1 && (dir != 0 || !flags[0]))
                x = col * GameCanvas.tileWidth - 1 - bounds[2] << 8;
            else
                x = (col + 1) * GameCanvas.tileWidth - bounds[0] << 8;
            probe = true;
            break;
        }
        // probe also marks that a wall was hit, so the tile gets recorded
        if(probe)
        {
            if(dir == -1)
                leftHit = tile;
            else
			if(dir == 1)
                rightHit = tile;
        }
        return tile == 3;
    }

    /**
     * Checks the row above (dir -1) or below (dir 1) the body, one pixel further with probe,
     * across the columns the body spans. Only type 3 blocks upward, while types 3 and 4 block
     * downward, so type 4 can be stood on and jumped through. A slope snap runs first and counts
     * as standing on tile 5. Airborne actors and kind 11 are never blocked.
     */
    private boolean tileBlockedY(int dir, boolean probe)
    {
        if(lockY != 0)
            return false;
        if(kind == 11)
            return false;
        int leftCol = ((x >> 8) + bounds[0]) / GameCanvas.tileWidth;
        int rightCol = ((x >> 8) + bounds[2]) / GameCanvas.tileWidth;
        int edgeY = y >> 8;
        if(dir < 0)
        {
            edgeY += bounds[1];
            if(probe)
                edgeY--;
        } else
		if(dir > 0)
        {
            edgeY += bounds[3];
            if(probe)
                edgeY++;
        }
        int row = edgeY / GameCanvas.tileHeight;
        byte tile = 0;
        // tiles 5 and 6 are slopes; the actor is snapped onto their surface
        if(vy >= 0 && (kind <= GameCanvas.playerCount || kind == 5 || kind == 7 || kind == 6 || kind == 17))
        {
            // Tile 5 rises to the right: upGap is the distance from the right body edge to its
            // tile's right side, so y rises as the actor moves right. Tile 6 falls to the right,
            // using the left edge's offset into its tile. lowerDue shifts the row lookup by one
            // pixel for one slope direction. The neighbour checks below keep the snap working
            // across tile borders.
            boolean lowerDue = flags[0];
            int upCol = ((x >> 8) + bounds[2]) / GameCanvas.tileWidth;
            int upGap = GameCanvas.tileWidth - 1 - ((x >> 8) + bounds[2]) % GameCanvas.tileWidth;
            int upRow = ((y >> 8) + (lowerDue ? 1 : 0)) / GameCanvas.tileHeight;
            int downCol = ((x >> 8) + bounds[0]) / GameCanvas.tileWidth;
            int downGap = ((x >> 8) + bounds[0]) % GameCanvas.tileWidth;
            int downRow = ((y >> 8) + (lowerDue ? 0 : 1)) / GameCanvas.tileHeight;
            boolean onSlope;
            if(GameCanvas.getTileType(upCol, upRow) == 5)
            {
                y = upRow * GameCanvas.tileHeight - 1 - bounds[3] + upGap << 8;
                onSlope = true;
            } else
			if(GameCanvas.getTileType(downCol, downRow) == 6)
            {
                if(!lowerDue)
                    y = downRow * GameCanvas.tileHeight - 1 - bounds[3] + downGap << 8;
                else
                    y = downRow * GameCanvas.tileHeight - bounds[3] + downGap << 8;
                onSlope = true;
            } else
			if(lowerDue)
            {
                if(GameCanvas.getTileType(upCol, upRow + 1) == 5)
                {
                    y = (upRow + 1) * GameCanvas.tileHeight - bounds[3] + upGap << 8;
                    onSlope = true;
                } else
				if(GameCanvas.getTileType(upCol + 1, upRow) == 5)
                {
                    y = (upRow + 1) * GameCanvas.tileHeight - 1 - bounds[3] << 8;
                    onSlope = true;
                } else
				if(GameCanvas.getTileType(downCol, downRow - 1) == 6)
                {
                    y = (downRow - 1) * GameCanvas.tileHeight - 1 - bounds[3] + downGap << 8;
                    onSlope = true;
                } else
                {
                    onSlope = false;
                }
            } else
			if(GameCanvas.getTileType(upCol, upRow - 1) == 5)
            {
                y = (upRow - 1) * GameCanvas.tileHeight - 1 - bounds[3] + upGap << 8;
                onSlope = true;
            } else
			if(GameCanvas.getTileType(downCol, downRow + 1) == 6)
            {
                y = (downRow + 1) * GameCanvas.tileHeight - bounds[3] + downGap << 8;
                onSlope = true;
            } else
			if(GameCanvas.getTileType(downCol - 1, downRow) == 6)
            {
                y = (downRow + 1) * GameCanvas.tileHeight - 1 - bounds[3] << 8;
                onSlope = true;
            } else
            {
                onSlope = false;
            }
            if(onSlope)
            {
                tile = 5;
                probe = true;
            }
        }
        // Kinds 4, 3 and 20 run the same slope snap, with lowerDue inverted and whatever their
        // vertical speed.
        if(this.kind == 4 || this.kind == 3 || this.kind == 20)
        {
            boolean lowerDue = !flags[0];
            int upCol = ((x >> 8) + bounds[2]) / GameCanvas.tileWidth;
            int upGap = GameCanvas.tileWidth - 1 - ((x >> 8) + bounds[2]) % GameCanvas.tileWidth;
            int upRow = ((y >> 8) + (lowerDue ? 1 : 0)) / GameCanvas.tileHeight;
            int downCol = ((x >> 8) + bounds[0]) / GameCanvas.tileWidth;
            int downGap = ((x >> 8) + bounds[0]) % GameCanvas.tileWidth;
            int downRow = ((y >> 8) + (lowerDue ? 0 : 1)) / GameCanvas.tileHeight;
            boolean onSlope;
            if(GameCanvas.getTileType(upCol, upRow) == 5)
            {
                y = upRow * GameCanvas.tileHeight - 1 - bounds[3] + upGap << 8;
                onSlope = true;
            } else
			if(GameCanvas.getTileType(downCol, downRow) == 6)
            {
                if(!lowerDue)
                    y = downRow * GameCanvas.tileHeight - 1 - bounds[3] + downGap << 8;
                else
                    y = downRow * GameCanvas.tileHeight - bounds[3] + downGap << 8;
                onSlope = true;
            } else
			if(lowerDue)
            {
                if(GameCanvas.getTileType(upCol, upRow + 1) == 5)
                {
                    y = (upRow + 1) * GameCanvas.tileHeight - bounds[3] + upGap << 8;
                    onSlope = true;
                } else
				if(GameCanvas.getTileType(upCol + 1, upRow) == 5)
                {
                    y = (upRow + 1) * GameCanvas.tileHeight - 1 - bounds[3] << 8;
                    onSlope = true;
                } else
				if(GameCanvas.getTileType(downCol, downRow - 1) == 6)
                {
                    y = (downRow - 1) * GameCanvas.tileHeight - 1 - bounds[3] + downGap << 8;
                    onSlope = true;
                } else
                {
                    onSlope = false;
                }
            } else
			if(GameCanvas.getTileType(upCol, upRow - 1) == 5)
            {
                y = (upRow - 1) * GameCanvas.tileHeight - 1 - bounds[3] + upGap << 8;
                onSlope = true;
            } else
			if(GameCanvas.getTileType(downCol, downRow + 1) == 6)
            {
                y = (downRow + 1) * GameCanvas.tileHeight - bounds[3] + downGap << 8;
                onSlope = true;
            } else
			if(GameCanvas.getTileType(downCol - 1, downRow) == 6)
            {
                y = (downRow + 1) * GameCanvas.tileHeight - 1 - bounds[3] << 8;
                onSlope = true;
            } else
            {
                onSlope = false;
            }
            if(onSlope)
            {
                tile = 5;
                probe = true;
            }
        }
        // Without a slope, the first blocking tile along the row snaps the actor. Below, the
        // bottom edge lands on the last pixel above that row; above, the top edge sits on the
        // first pixel below it.
        if(tile != 5)
        {
            for(int col = leftCol; col <= rightCol; col++)
            {
                tile = GameCanvas.getTileType(col, row);
                if(dir < 0 && tile != 3 || dir > 0 && (tile < 3 || tile > 4))
                    continue;
                if(dir == -1)
                    y = (row + 1) * GameCanvas.tileHeight - bounds[1] << 8;
                else
				if(dir == 1)
                    y = row * GameCanvas.tileHeight - 1 - bounds[3] << 8;
                probe = true;
                break;
            }
        }
        if(probe)
        {
            if(dir < 0)
                topTile = tile;
            else
			if(dir > 0)
                bottomTile = tile;
        }
        if(dir == -1)
        {
            if(tile == 3)
                return true;
            return false;
        }
        if(tile >= 3 && tile <= 4)
            return true;
        return false;
    }

    /**
     * Turns this slot into another kind. It records the kind in SceneManager.actorKinds,
     * optionally releases the old kind's shared image, loads the new kind's image, and resets the
     * layer. It then enters newState with its velocities, and facing is rebuilt from the current
     * mirror flag.
     */
    private void setSprite(int newKind, int newState, boolean releaseOld)
    {
        int oldKind = kind;
        kind = newKind;
        SceneManager.actorKinds[index] = kind;
        if(releaseOld && SceneManager.isSharedLayer(oldKind))
        {
            GameCanvas.releaseEffectImage(oldKind);
            // The image is cleared on the old layer, before sprite is switched.
            sprite.image = null;
        }
        sprite = SceneManager.layers[newKind];
        facing = flags[0] ? -44 : 44;
        GameCanvas.loadEffectImage(newKind);
        sprite.reset();
        setState(newState, 1);
    }

    /**
     * Stores a floating number in the first free slot of effects, where value 0 means free; with
     * all eight in use the number is dropped. hasEffects is set even then, and draw() clears it
     * when a pass finds none.
     */
    private void addEffect(int value, int ex, int ey)
    {
        hasEffects = true;
        int slot = 0;
        for(int n = 0; n < 8 && effects[n << 2] != 0; n++)
            slot++;

        if(slot >= 8)
            return;
        effects[slot << 2] = value;
        effects[(slot << 2) + 1] = ex;
        effects[(slot << 2) + 2] = ey;
        effects[(slot << 2) + 3] = 0;
    }

    /**
     * Clamps a destination before storing it. Negative x becomes 16, and y is kept within 204 to
     * 303. An x at or past the map width (mapColumns[0] * 16 pixels) becomes the width minus 20.
     * Bosses in gates 6 and 19 stop at x 700, and gates of level 1 keep y at 280 or less.
     */
    private void setPatrolPoint(int px, int py)
    {
        if(px < 0)
            px = 16;
        if(py <= 204)
            py = 204;
        if(py >= 303)
            py = 303;
        if(px >= GameCanvas.mapColumns[0] << 4)
            px = (GameCanvas.mapColumns[0] << 4) - 20;
        if((GameCanvas.gateId == 6 || GameCanvas.gateId == 19) && kind == 9 && px >= 700)
            px = 700;
        if(GameCanvas.levelOfGate[GameCanvas.gateId] == 1 && py >= 280)
            py = 280;
        targetX = px;
        targetY = py;
    }

    // steps toward the patrol point, at most 5 pixels per axis; true once it is reached
    private boolean approachPatrol(int speed, int mode)
    {
        // Arrival uses an uneven window on each axis, from 5 pixels before the target to 10 pixels
        // past it.
        if(x >> 8 >= targetX - 5 && x >> 8 <= targetX + 10 && y >> 8 >= targetY - 5 && y >> 8 <= targetY + 10)
            return true;
        int maxStep = 5;
        int curX = x >> 8;
        int curY = y >> 8;
        int distX = Math.abs(curX - targetX);
        int distY = Math.abs(curY - targetY);
        // Both axes finish together: frames is the longer distance over 5, and each step is that
        // axis's distance over frames, capped at 5. From 40 by 10 pixels away, x steps 40 / 8 = 5.
        // y is measured after the x step, so 35 and 10 give 7 frames and a y step of 1. Under 5
        // pixels frames is 0 and no step is taken, which only happens inside the arrival window.
        int frames = (distX >= distY ? distX : distY) / maxStep;
        int step = 0;
        if(frames != 0)
            step = distX / frames;
        if(step >= maxStep)
            stepX = curX >= targetX ? -maxStep : maxStep;
        else
            stepX = curX >= targetX ? -step : step;
        x += stepX << 8;

        curX = x >> 8;
        curY = y >> 8;
        distX = Math.abs(curX - targetX);
        distY = Math.abs(curY - targetY);
        frames = (distX >= distY ? distX : distY) / maxStep;
        step = 0;
        if(frames != 0)
            step = distY / frames;
        if(step >= maxStep)
            stepY = curY >= targetY ? -maxStep : maxStep;
        else
            stepY = curY >= targetY ? -step : step;
        y += stepY << 8;
        return false;
    }

}
