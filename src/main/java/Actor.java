/*
 * Runs every object in a level: a keyboard-driven fighter (kind 262145), AI fighters (458754),
 * ropes (10), repeating hazards (6, 131079, 131080), switches, pickups, flyers, projectiles,
 * one-shot effects and trigger zones, each chosen by the integer kind. The constructor decodes a
 * per-kind init array into fields and params and registers the actor with GameCanvas; each tick
 * step dispatches on kind to an update routine, and draw dispatches again for rendering. Positions
 * use fixed point with 8 fractional bits, so one 16-pixel map cell spans 4096 units and cell
 * coordinates come from shifting right by 12. The player, the camera and the nearest enemy on each
 * side live in static fields, and combat and rope code on one actor often writes into another
 * actor's mode, flags and params. Map queries go through tileAt, where cell type 8 is solid and -1
 * is off-map.
 */
import javax.microedition.lcdui.Graphics;

final class Actor {
    // positions and velocities are fixed point with 8 fractional bits
    int posX;
    int posY;
    /**
     * Displacement added by applyVelocity from the current frame's tile data. It is subtracted
     * again before the next frame's offset is added, so the position carries at most one frame's
     * offset at a time.
     */
    int deltaX;
    int deltaY;
    /**
     * Pixel offsets added to (posX >> 8) and (posY >> 8) in drawSelf, drawChain and drawShadow; no
     * method in this class writes them.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Layer number: the constructor picks 1 or 2 from GameCanvas.scriptMode, many kind cases
     * override it, and a container that drops an item switches itself to 2.
     */
    int drawLayer;
    /**
     * Selects behaviour in the constructor, step, draw, activate and many guards. Bit 0x80000 is
     * set only in the zone kinds 524304 to 524306, whose bounds come from params rather than from
     * the sprite.
     */
    int kind;
    /**
     * Bit set read by both drawing and logic: bit 0 negates horizontal frame offsets and means
     * facing toward lower X, bit 1 negates vertical offsets, 0x2000000 lets animation frames move
     * the actor, 0x800000 hides it, 0x80000 marks the combat stance and 0x40000 a rope hold.
     */
    int flags;
    /**
     * Copied from init for some kinds; enemies spawned by updateSpawnerPhase get -2, and
     * updatePatrol skips clearing the top two flag bits for that value.
     */
    int groupId;
    /**
     * Written by updateVisibility and read through hasVisibilityFlag; bit 1 lets an enemy be
     * picked by updateTargets, and bit 4 is only ever present as part of the full value 15.
     */
    int visibilityFlags;
    /**
     * Stored in slot 0 by saveState; loadState does not read it back.
     */
    int serial;
    /**
     * Primary state number, interpreted separately by each kind's update routine.
     */
    int mode;
    /**
     * Secondary state: depending on kind and mode it holds a countdown, a follow-up animation id,
     * an angle sign or a zone's inside/outside bit.
     */
    int subMode;
    /**
     * Health for fighters and flyers; spawners, pickups and zones reuse it as a countdown.
     */
    int energy;
    BitmapFont sprite;
    /**
     * Animation index into the sprite tables. With frameTick negative, animId -1 makes drawSelf
     * and getBounds use the group given by frame instead.
     */
    int animId;
    int frame;
    /**
     * Ticks spent on the current frame. A negative value stops advanceFrame and makes drawSelf and
     * getBounds use the static image or group paths.
     */
    int frameTick;
    /**
     * Working box {x0, y0, x1, y1} in fixed point, filled by getBounds and also used as scratch
     * space by findGripSegment.
     */
    int[] bounds;
    /**
     * getBounds returns this copy (except for kind 10), so callers may widen or shift the result
     * without corrupting the cached box.
     */
    int[] boundsCopy;
    /**
     * Inputs to the last getBounds computation; when all five still match, the cached box is
     * reused for kinds that allow caching.
     */
    int cachedX;
    int cachedY;
    int cachedAnim;
    int cachedFrame;
    int cachedTick;
    /**
     * Per-kind slots whose meaning is fixed by the constructor case and the update routines of
     * that kind; saveState stores them after the twelve core fields.
     */
    int[] params;
    /**
     * Linked actor: rope and rider point at each other, a spawner at its living enemy, a
     * projectile at its shooter, and kind 131080 at the player while its phase 0 lasts.
     */
    Actor target;
    /**
     * updateVisibility adds its position to each actor's; box coordinates that land in 0..45056
     * (176 px) on both axes count as inside the view.
     */
    static Actor camera;
    /**
     * The actor that enemies, zones, hazards and the static targeting helpers test against; those
     * methods dereference it, so it must be set before they run.
     */
    static Actor player;
    /**
     * Nearest eligible enemy on the player's back side, recomputed by updateTargets on every
     * active tick and cleared by refreshNeighbors when a gap separates them.
     */
    static Actor rearTarget;
    static Actor frontTarget;
    /**
     * Toggled by toggleBoost. While true, hazards, flyers, projectiles, loops and most enemy AI
     * return early, and the player's power in params[5] drains by 2 per tick.
     */
    static boolean boosted = false;
    /**
     * Must be true, which a kind 15 pickup with subMode 2 arranges, before toggleBoost can switch
     * boosted on; switching it on consumes the flag.
     */
    static boolean chargeReady = false;
    /**
     * Set when a container opens or a flyer falls; updateMovement then runs updateTargetsFollow
     * once the player's current animation ends and clears it.
     */
    static boolean pendingRelease = false;
    /**
     * Keys recorded by queueCommand at the combo slot; slot 0 is inspected by updateDefense and
     * updateMovement to allow follow-up moves after a particular key.
     */
    static int[] inputHistory = new int[4];
    /**
     * Combo position: -1 means idle, otherwise slot + 1 after queueCommand. Values of 1 or more
     * make canAct false and stop enemies from starting attacks or dealing damage through
     * hitPlayer.
     */
    static int cmdIndex;
    /**
     * True when a queued command's next mode differs from the current attack state; decideAction
     * then writes 1 into inputHistory at cmdIndex.
     */
    static boolean cmdBlocked;
    /**
     * Skill bits: 2 the air follow-up, 4 and 8 the longer combos through pickBySkill, 0x10 and
     * 0x100 command 103, 0x20 the boost key, 0x40 the ledge counter, 0x80 the quick command 104.
     * Only bit 1 is set at start.
     */
    static int skillMask = 1;
    /**
     * Count of consecutive queued commands with key 5 (hitStreakB: key 6). At 5 or more either one
     * lets considerRetaliate trigger when GameCanvas.tapState is nonzero.
     */
    static int hitStreakA;
    static int hitStreakB;
    /**
     * Ticks before decideAction re-selects the attack state. queueCommand zeroes it and most
     * command starts reset it to 5.
     */
    static int cooldown;
    /**
     * Decremented once per tick in updateActive; enemies may not start or continue attacks while
     * it is positive, and every finished enemy attack sets it to 6.
     */
    static int attackPause;
    /**
     * GameCanvas.tick when a grab was caught or released; within 10 ticks of it, command 104 may
     * be issued.
     */
    static int lastCommandTick;
    /**
     * Sine values for 0..180 indexed by degree; must be filled before sinOf, cosOf or any rope
     * code runs. Callers multiply by a distance and shift the product right by 8.
     */
    static short[] sinTable = null;

    Actor() {
    }

    /**
     * Negative ids give null, which kinds such as 524306 use for "no sprite"; other ids index
     * GameCanvas.levelSprites without a range check.
     */
    static final BitmapFont spriteOf(int id) {
        if (id < 0) {
            return null;
        }
        return GameCanvas.levelSprites[id];
    }

    /**
     * Builds an actor from map or script data: pixel coordinates are shifted into fixed point,
     * four-slot box arrays are allocated, the kind's case copies init into fields and params, and
     * registerActor runs last so the registered object is complete. A kind 11 with init[0] above
     * 15 returns before registering; unknown kinds register with default fields.
     */
    Actor(int kind, int spriteIndex, int pixelX, int pixelY, int[] init) {
        posX = pixelX << 8;
        posY = pixelY << 8;
        // Layer 1 outside script mode (scriptMode 0), otherwise 2; many cases below override it.
        drawLayer = GameCanvas.scriptMode == 0 ? 1 : 2;
        this.kind = kind;
        sprite = spriteOf(spriteIndex);
        bounds = new int[4];
        boundsCopy = new int[4];
        switch (this.kind) {
            // Spawner: init[0] is the group and the rest become params, which activate and
            // updateSpawnerPhase later pass whole to the enemy constructor as its init array.
            // frameTick -1 keeps it from animating.
            case 5:
                groupId = init[0];
                params = new int[init.length - 1];
                for (int idx = 1; idx < init.length; idx++) {
                    params[idx - 1] = init[idx];
                }
                frameTick = -1;
                // A negative params[4] marks a counted spawner: its magnitude goes to subMode (the
                // script command run when the count ends), the slot is zeroed so spawned enemies
                // read a valid init[4], and mode 1 waits for activate to supply the count.
                if (params[4] < 0) {
                    subMode = -params[4];
                    params[4] = 0;
                    mode = 1;
                    flags |= 0xc0000000;
                    break;
                }
                mode = 0;
                break;
            // The three repeating hazard kinds share one init layout, decoded by loadParams.
            case 6:
            case 131079:
            case 131080:
                loadParams(init);
                break;
            // Switch: params[0] script command, params[1] variant, params[2] release delay. With
            // animId and frameTick both -1, drawSelf draws group frame, which is params[1] * 2 +
            // mode, so each variant has an up and a down graphic.
            case 9:
                params = new int[4];
                params[0] = init[0];
                params[1] = init[1];
                params[2] = init[2];
                mode = 0;
                subMode = -1;
                animId = -1;
                frame = (params[1] << 1) + mode;
                frameTick = -1;
                drawLayer = 1;
                break;
            // Rope: params[0] is the length in 8-pixel links, params[1] the grip link (7 by
            // default), params[2] angular speed and params[3] the start angle from init[1] in
            // fixed point. Bit 1 of init[2] sets 0x400000, the straight variant that is drawn
            // vertically, keeps 6 links in reserve and is not pumped by left/right input.
            case 10:
                params = new int[6];
                params[0] = init[0];
                params[1] = 7;
                params[2] = 0;
                params[3] = init[1] << 8;
                if ((init[2] & 1) != 0) {
                    flags |= 0x400000;
                }
                mode = 0;
                subMode = 1;
                frameTick = -1;
                break;
            // Decoration: init[0] picks the sprite, init[3] the animation and init[4] the frame;
            // bits 2 and 4 of init[5] set flag bits 1 and 2. A sprite index with no sprite leaves
            // the actor registered with a null sprite, which drawSelf skips.
            case 11:
                if (init[0] > 15) {
                    return;
                }
                sprite = spriteOf(init[0]);
                if (sprite == null) {
                    break;
                }
                setAnimation(init[3]);
                frame = init[4];
                if ((init[5] & 2) != 0) {
                    flags |= 1;
                }
                if ((init[5] & 4) != 0) {
                    flags |= 2;
                }
                drawLayer = 0;
                flags |= 0x20;
                break;
            // One-shot effect: init holds the animation, extra flag bits and the layer.
            // spawnEffect and others pass {anim, 1073741824, layer}, and 1073741824 is 0x40000000.
            // A null init leaves animation 0.
            case 12:
                mode = 0;
                subMode = 0;
                if (init != null) {
                    setAnimation(init[0]);
                    flags |= init[1];
                    drawLayer = init[2];
                }
                break;
            // Pickup: init[0] below 3 is an item type used both as subMode and animation. Values 3
            // and above make a container (mode 2, animation 3) whose subMode, init[0] - 3, says
            // what opening it releases; params keep the script command and argument.
            case 15:
                params = new int[2];
                params[0] = init[1];
                params[1] = init[2];
                subMode = init[0];
                if (subMode < 3) {
                    mode = 0;
                    setAnimation(subMode);
                } else {
                    mode = 2;
                    subMode -= 3;
                    setAnimation(3);
                }
                drawLayer = 1;
                break;
            // Marker drawn as a group. init[2] == 0 sets flags to 545259520, which is 0x20800000:
            // the hide bit 0x800000 plus 0x20000000, which freezes advanceFrame. activate later
            // clears or sets the hide bit.
            case 19:
                groupId = init[0];
                frameTick = -1;
                animId = -1;
                frame = init[1];
                if (init[2] == 0) {
                    flags = 545259520;
                }
                drawLayer = 1;
                break;
            // Flyer: two hits of energy and flag 0x40000000. params[3] keeps the home Y and
            // params[4] receives the home X when it first enters the view, which mode 1 flies back
            // to; init[0] == 1 starts facing lower X.
            case 196621:
                drawLayer = 1;
                energy = 2;
                flags = 1073741824;
                if (init[0] == 1) {
                    flags |= 1;
                }
                params = new int[5];
                params[3] = posY;
                params[1] = init[1] << 8;
                params[2] = init[2] << 8;
                mode = 0;
                break;
            // Projectile: a nonzero init[0] sets bit 0, which updateProjectile reads as travel
            // toward lower X.
            case 196622:
                drawLayer = 1;
                if (init[0] != 0) {
                    flags = 1;
                }
                flags |= 0x40000000;
                break;
            // Keyboard fighter. Slots: 0 carried Y, 1 and 2 last tick's position, 3 fall start, 4
            // fall speed, 5 power 0..100, 6 and 7 queued mode and animation, 8 attack state, 9 and
            // 10 damage behind and in front, 11 and 12 previous ranks, 13 and 14 rear and front
            // ranks. flags -1040187392 is 0xC2000000, which includes the motion bit 0x2000000.
            case 262145:
                params = new int[15];
                drawLayer = 2;
                flags = -1040187392;
                break;
            // AI fighter, built from map data or a spawner's params. params[3]/[4] are patrol
            // limits, [5]/[6] waits at each end, [7] the start mode init[4] >> 1, [8] the type 1 +
            // init[5] % 10, [12] retaliation chance, [13] attack share, [15] sight range, and
            // [16]/[17] the shares of the two movement rolls in updateCombat.
            case 458754:
                drawLayer = 1;
                params = new int[18];
                params[3] = init[0] << 8;
                params[4] = init[1] << 8;
                params[5] = init[2];
                params[6] = init[3];
                params[7] = init[4] >> 1;
                params[8] = 1 + init[5] % 10;
                params[12] = init[6];
                params[13] = init[7];
                params[16] = init[8] % 100;
                params[17] = init[8] / 100;
                // init[5] above 10 gives the short sight of 12800 (50 px), otherwise 38400 (150
                // px). Example: init[5] = 14 gives type 5 with 50 px sight, and init[5] = 4 gives
                // type 5 with 150 px.
                if (init[5] > 10) {
                    params[15] = 12800;
                } else {
                    params[15] = 38400;
                }
                // maxEnergy depends on params[8], so this must follow the type assignment above.
                energy = maxEnergy();
                // Limits given in descending order are swapped, so updatePatrol can treat
                // params[3] as the lower and params[4] as the higher X.
                if (params[3] > params[4]) {
                    int swap = params[3];
                    params[3] = params[4];
                    params[4] = swap;
                }
                // Only the motion bit 0x2000000 (33554432) is set before bit 1 of init[4] adds the
                // initial facing.
                flags = 33554432;
                if ((init[4] & 1) != 0) {
                    flags |= 1;
                }
                // Start mode 0 drops to the floor and starts patrolling from subMode 4. Otherwise
                // every free GameCanvas.doorObjs entry within 32 px horizontally and less than 200
                // px below whose findGripSegment accepts this enemy is linked to it, and the enemy
                // hangs in mode 11 with animation 56; the loop does not stop at the first match.
                if (params[7] == 0) {
                    snapToFloor();
                    setAnimation(0);
                    mode = 1;
                    subMode = 4;
                } else {
                    for (int idx = 0; idx < GameCanvas.doorCount; idx++) {
                        Actor other;
                        int found;
                        if ((other = GameCanvas.doorObjs[idx]).mode == 0
                                && Math.abs(posX - other.posX) < 8192
                                && posY - other.posY < 51200
                                && (found = other.findGripSegment(this)) >= 0) {
                            other.mode = 1;
                            other.target = this;
                            target = other;
                            other.params[1] = found;
                            mode = 11;
                            subMode = 0;
                            setAnimation(56);
                            target.resetTimers();
                        }
                    }
                }
                // Records the row the patrol belongs to; updatePatrol collapses the patrol to the
                // current X if the enemy is later found at another Y.
                params[11] = posY;
                break;
            // Trigger zone: params[0]/[1] are the right and bottom edges (position plus init
            // size), params[2] the script command or 600 for a damaging zone, params[3] its
            // argument, params[4] nonzero to remove after firing. A value of 2 becomes 1 plus flag
            // 0x100000, which keeps the zone idle unless hints are on.
            case 524304:
                params = new int[5];
                params[0] = posX + (init[0] << 8);
                params[1] = posY + (init[1] << 8);
                subMode = 0;
                params[2] = init[2];
                params[3] = init[3];
                params[4] = init[4];
                if (params[4] == 2) {
                    params[4] = 1;
                    flags |= 0x100000;
                }
                break;
            // Warp zone: params[0]/[1] far edges, params[2], [3] and [4] passed to setStartPoint,
            // params[5] the facing and removal rule read by updateWarpZone.
            case 524305:
                params = new int[6];
                params[0] = posX + (init[0] << 8);
                params[1] = posY + (init[1] << 8);
                subMode = 0;
                params[2] = init[2];
                params[3] = init[3];
                params[5] = init[4];
                params[4] = init[5];
                break;
            // Hint zone: params[2]/[3] keep the original position, where the hint sprite is drawn;
            // the zone itself moves by init[0]/[1] and spans init[2]/[3]. A negative init[4] means
            // no sprite, and params[4] is the alert id.
            case 524306:
                params = new int[5];
                params[2] = posX;
                params[3] = posY;
                posX += init[0] << 8;
                posY += init[1] << 8;
                params[0] = posX + (init[2] << 8);
                params[1] = posY + (init[3] << 8);
                subMode = 0;
                if (init[4] < 0) {
                    sprite = null;
                } else {
                    flags |= 0x20;
                    setAnimation(init[4]);
                }
                params[4] = init[5];
                break;
            default:
                break;
        }
        // Registration comes last so that the registered actor already holds its decoded state.
        GameCanvas.registerActor(this);
    }

    /**
     * Decodes a repeating hazard: params[0]..[3] are the durations of four phases, with [1] and
     * [3] taken from the frame counts of animations 4 * variant + 1 and + 3, params[4] the
     * variant, [5] a tick offset (also the count threshold in switchSequence), [6] the copy count
     * and [7] the copy spacing in fixed point. The sprite must be non-null here.
     */
    private void loadParams(int[] init) {
        params = new int[9];
        groupId = init[0];
        params[4] = init[1];
        mode = init[2];
        params[0] = init[3];
        params[2] = init[4];
        params[5] = init[5];
        params[6] = init[6];
        params[7] = init[7] << 8;
        params[1] = sprite.getTileCount(4 * params[4] + 1);
        params[3] = sprite.getTileCount(4 * params[4] + 3);
        // The starting phase seeds subMode for updateRandomLoop: phase 0 counts down params[0] and
        // phase 2 counts down params[2]; the play phases start at 0.
        switch (mode) {
            case 0:
                subMode = params[0];
                break;
            case 1:
                subMode = 0;
                break;
            case 2:
                subMode = params[2];
                break;
            case 3:
                subMode = 0;
                break;
            default:
                break;
        }
        flags = 32;
        setAnimation(4 * params[4] + mode);
    }

    /**
     * Lightweight kind 20 actor that is not passed to registerActor; the first argument is
     * ignored, and animation 0 starts at frame 0 with ticking enabled.
     */
    Actor(int unused, int spriteIndex, int pixelX, int pixelY, int layer) {
        posX = pixelX << 8;
        posY = pixelY << 8;
        drawLayer = layer;
        kind = 20;
        sprite = spriteOf(spriteIndex);
        animId = 0;
        frame = 0;
        frameTick = 0;
        flags = 32;
    }

    final void setAnimation(int animId) {
        // Out-of-range ids and sprites without tileCounts are ignored with no change. sprite must
        // be non-null here.
        if (animId >= 0 && sprite.tileCounts != null && animId < sprite.tileCounts.length) {
            // Only a change of id restarts the animation, so update routines can request the same
            // id every tick without resetting it. Zeroing deltaX/deltaY leaves the previous
            // animation's last offset in the position instead of undoing it.
            if (animId != this.animId) {
                this.animId = animId;
                frame = 0;
                frameTick = 0;
                deltaX = 0;
                deltaY = 0;
            }
            // With the motion bit, the first frame's offset is applied at once; for an unchanged
            // id this re-applies the current frame's offset, a no-op because applyVelocity first
            // subtracts it.
            if ((flags & 0x2000000) != 0) {
                applyVelocity();
            }
            return;
        }
    }

    /**
     * Replaces the previous frame's displacement with the current one. Tile data holds five ints
     * per frame starting at tileFirstIndex[animId]; fields 2 and 3 are pixel offsets, shifted into
     * fixed point and negated per mirror flag. Example: an offset of 3 px with bit 0 set gives
     * deltaX = -768.
     */
    final void applyVelocity() {
        posX -= deltaX;
        posY -= deltaY;
        int index = (sprite.tileFirstIndex[animId] + frame) * 5;
        deltaX = sprite.tileData[index + 2] << 8;
        if ((flags & 1) != 0) {
            deltaX = -deltaX;
        }
        deltaY = sprite.tileData[index + 3] << 8;
        if ((flags & 2) != 0) {
            deltaY = -deltaY;
        }
        posX += deltaX;
        posY += deltaY;
    }

    /**
     * True on the last frame when its duration is 0 (a held frame) or when frameTick is on that
     * frame's final tick; a last frame of duration 4 is done at frameTick 3.
     */
    final boolean isAnimDone() {
        if (frame != sprite.getTileCount(animId) - 1) {
            return false;
        }
        int duration;
        if ((duration = sprite.getTileDuration(animId, frame)) != 0 && frameTick != duration - 1) {
            return false;
        }
        return true;
    }

    /**
     * Restarts the frame count and sets mode 1; damagePlayer uses it to break out of mode 8 when
     * hit.
     */
    public final void resetFrame() {
        frame = 0;
        frameTick = 0;
        mode = 1;
    }

    /**
     * Picks one of three sprite calls the same way getBounds picks a box: a ticking tile animation
     * when frameTick >= 0, a static image when only animId is valid, or a group when both are
     * negative and frame is not.
     */
    private void drawSelf(Graphics graphics) {
        if (sprite == null) {
            return;
        }
        // Pixel position plus camera offset; the fixed 14-pixel vertical shift is repeated in
        // drawChain and drawShadow so all three line up.
        int screenX = 0 + (posX >> 8) + cameraX;
        int screenY = 14 + (posY >> 8) + cameraY;
        if (frameTick >= 0) {
            sprite.drawTile(graphics, animId, frame, screenX, screenY, flags, 0, 0);
        } else if (animId >= 0) {
            sprite.drawImage(graphics, animId, screenX, screenY, flags);
        } else if (frame >= 0) {
            sprite.drawGroup(graphics, frame, screenX, screenY, flags, 0, 0);
        }
        // energy bar above tougher enemies
        if (kind == 458754 && (params[8] >= 4 && params[8] != 6 || GameCanvas.timedMode) && animId != 98
                && animId != 97 && animId != 88 && animId != 89) {
            // The bar is centred over the box: (box[0] + box[2]) >> 9 is the mid X in pixels, and
            // 16 px left of it starts a 32-pixel bar 16 px above the box top, converted back
            // relative to the screen position. Example: box X 2560..7680 gives a mid of 20 px and
            // a bar starting 4 px right of the position.
            int[] box = getBounds();
            int barX = screenX - (posX >> 8) + (box[0] + box[2] >> 9) - 16;
            int barY = screenY - (posY >> 8) + (box[1] >> 8) - 16;
            graphics.setColor(0xff000000);
            graphics.drawRect(barX - 1, barY - 1, 33, 4);
            // Red below a third of maxEnergy, green above two thirds, yellow between. The fill
            // scales energy to 32 px: 50 of 70 gives 50 * 32 / 70 = 22 px.
            if (energy < maxEnergy() / 3) {
                graphics.setColor(0xffff0000);
            } else if (energy > 2 * maxEnergy() / 3) {
                graphics.setColor(0xff00ff00);
            } else {
                graphics.setColor(0xffffff00);
            }
            graphics.fillRect(barX, barY, energy * 32 / maxEnergy(), 3);
            // During animations 92, 93 and 94 two extra red marks are drawn 90 px above the
            // position.
            if (animId == 92 || animId == 93 || animId == 94) {
                int iconY = screenY - 90;
                graphics.setColor(0xff000000);
                graphics.drawRect(screenX, iconY, 4, 12);
                graphics.drawRect(screenX, iconY + 16, 4, 4);
                graphics.setColor(0xffff0000);
                graphics.fillRect(screenX + 1, iconY + 1, 3, 11);
                graphics.fillRect(screenX + 1, iconY + 17, 3, 3);
            }
        }
    }

    /**
     * Advances one tick unless the sprite is null, frameTick is negative, flag 0x20000000 is set
     * or the frame duration is 0. After duration ticks it moves to the next frame; at the end it
     * wraps to 0 and zeroes the deltas, so the last frame's offset stays in the position and each
     * loop moves the actor onward. Example: duration 3 shows a frame for frameTick 0, 1 and 2.
     */
    final void advanceFrame() {
        if (sprite == null) {
            return;
        }
        if (frameTick < 0) {
            return;
        }
        if ((flags & 0x20000000) != 0) {
            return;
        }
        int count;
        if ((count = sprite.getTileDuration(animId, frame)) == 0) {
            return;
        }
        frameTick++;
        if (count > frameTick) {
            return;
        }
        frameTick = 0;
        frame++;
        if (frame >= sprite.getTileCount(animId)) {
            frame = 0;
            deltaX = 0;
            deltaY = 0;
        }
        if ((flags & 0x2000000) != 0) {
            applyVelocity();
        }
    }

    /**
     * Returns the collision box in fixed point. The cached box is reused only when all five inputs
     * match and the kind is not 10, 196621, 458754, 5 or a zone; those are recomputed on every
     * call.
     */
    final int[] getBounds() {
        if (cachedX == posX && cachedY == posY && cachedAnim == animId && cachedFrame == frame
                && cachedTick == frameTick && kind != 10 && kind != 196621 && kind != 458754 && kind != 5
                && (kind & 0x80000) == 0) {
            System.arraycopy(bounds, 0, boundsCopy, 0, 4);
            return boundsCopy;
        }
        cachedX = posX;
        cachedY = posY;
        cachedAnim = animId;
        cachedFrame = frame;
        cachedTick = frameTick;
        // A rope's box hangs from its anchor over params[0] links of 2048 (8 px). A swinging rope
        // spans the same width centred on the anchor plus 1 unit each side; the straight rope is
        // 16 px wide and 8 px taller. This path returns bounds itself, not the copy.
        if (kind == 10) {
            int span = params[0] * 2048;
            bounds[1] = posY;
            bounds[3] = posY + span;
            if ((flags & 0x400000) == 0) {
                bounds[0] = posX - span / 2 - 1;
                bounds[2] = posX + span / 2 + 1;
            } else {
                bounds[0] = posX - 2048;
                bounds[2] = posX + 2048;
                bounds[3] += 2048;
            }
            return bounds;
        }
        // Zone kinds keep their far corner in params[0]/[1], so the box runs from the position to
        // that corner.
        if ((kind & 0x80000) != 0) {
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = params[0];
            bounds[3] = params[1];
        } else if (sprite != null) {
            if (frameTick >= 0) {
                sprite.computeTileBounds(bounds, animId, frame, posX, posY, flags, 0, 0);
            } else if (animId >= 0) {
                sprite.computeImageBounds(bounds, animId, posX, posY, flags);
            } else if (frame >= 0) {
                sprite.computeFrameBounds(bounds, frame, posX, posY, flags, 0, 0);
            }
            // Fighter boxes are moved 8 px down, matching the 8-pixel shift draw applies to kinds
            // 262145 and 458754.
            if (kind == 262145 || kind == 458754) {
                bounds[1] += 2048;
                bounds[3] += 2048;
            }
        }
        System.arraycopy(bounds, 0, boundsCopy, 0, 4);
        return boundsCopy;
    }

    /**
     * Inclusive test on {x0, y0, x1, y1} boxes: boxes that only share an edge still count as
     * overlapping.
     */
    static final boolean overlapsRect(int[] a, int[] b) {
        if (a[0] > b[2]) {
            return false;
        }
        if (a[2] < b[0]) {
            return false;
        }
        if (a[1] > b[3]) {
            return false;
        }
        if (a[3] < b[1]) {
            return false;
        }
        return true;
    }

    /**
     * Inclusive on all four edges, so a point on the border is inside.
     */
    static final boolean containsPoint(int x, int y, int[] box) {
        if (x < box[0]) {
            return false;
        }
        if (x > box[2]) {
            return false;
        }
        if (y < box[1]) {
            return false;
        }
        if (y > box[3]) {
            return false;
        }
        return true;
    }

    /**
     * visibilityFlags bit 1 means near enough to update and 15 means inside the view. The player
     * only ever ORs bit 1 here and is not reset.
     */
    final void updateVisibility() {
        if (kind == 262145) {
            visibilityFlags |= 1;
            return;
        }
        visibilityFlags = 0;
        // Kinds outside this list get only the proximity bit, from a window 48 px left to 224 px
        // right and 16 px above to 192 px below the view origin (-12288..57344 and -4096..49152).
        if (kind != 10 && kind != 6 && kind != 131080 && kind != 196621 && kind != 458754 && kind != 5
                && kind != 131079 && kind != 9 && kind != 11 && kind != 196622 && kind != 15
                && (kind & 0x80000) == 0) {
            int x = posX + camera.posX;
            int y = posY + camera.posY;
            if (x >= -12288 && x <= 57344 && y >= -4096 && y <= 49152) {
                visibilityFlags |= 1;
            }
        } else {
            // Listed kinds compare their box with the 176 × 176 px view (45056 units a side) and
            // take the full value 15 on overlap; failing that, bit 1 when within 176 px
            // horizontally and 88 px vertically of the player.
            int[] box = getBounds();
            // Repeating hazards draw params[6] copies spaced params[7] apart, so the box is
            // stretched toward the side the copies extend: 3 copies 4096 apart add 8192 to the
            // right edge, and a negative spacing extends the left edge instead.
            if (kind == 131079 || kind == 6 || kind == 131080) {
                if (params[7] > 0) {
                    box[2] += (params[6] - 1) * params[7];
                } else {
                    box[0] += (params[6] - 1) * params[7];
                }
            }
            box[0] += camera.posX - 45056;
            box[1] += camera.posY - 45056;
            box[2] += camera.posX;
            box[3] += camera.posY;
            if (box[0] < 0 && box[2] >= 0 && box[1] < 0 && box[3] >= 0) {
                visibilityFlags = 15;
                return;
            }
            if (Math.abs(player.posX - posX) < 45056 && Math.abs(player.posY - posY) < 22528) {
                visibilityFlags |= 1;
                return;
            }
        }
    }

    final boolean hasVisibilityFlag(int bit) {
        if ((visibilityFlags & bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Respawns the fighter at (x, y) with full energy and power, boost and charge cleared, walking
     * mode 1 and the requested facing, then drops it from 8 px higher onto the floor. params[0] is
     * zeroed first because snapToFloor does nothing while a carried Y is set; the saved position
     * and fall start are refreshed afterwards so the next tick's rollbacks and fall damage start
     * here.
     */
    final void reset(int x, int y, boolean left) {
        energy = 100;
        params[5] = 100;
        chargeReady = false;
        boosted = false;
        mode = 1;
        subMode = 0;
        flags = 33554432;
        if (left) {
            flags |= 1;
        }
        setAnimation(0);
        target = null;
        posX = x;
        posY = y - 2048;
        params[0] = 0;
        snapToFloor();
        params[1] = posX;
        params[2] = posY;
        params[3] = posY;
    }

    /**
     * Routes damage to the handler for the fighter kinds; other kinds ignore it. It returns true
     * on every path, which landFromFall's test relies on.
     */
    final boolean takeDamage(int amount) {
        switch (kind) {
            case 262145: {
                damagePlayer(amount);
                break;
            }
            case 458754:
                onDamaged(amount, false);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Mode 9 and animations 79, 76 and 81 take no damage. Otherwise energy drops; at zero the
     * fighter enters mode 9, else a hurt animation is chosen from two flags: without 0x40000 it is
     * 62, or 88 in stance (0x80000); with 0x40000 it is 60, or 61 in stance.
     */
    private boolean damagePlayer(int amount) {
        if (mode == 9) {
            return true;
        }
        if (animId != 79 && animId != 76 && animId != 81) {
            if (mode == 8) {
                resetFrame();
            }
            energy -= amount;
            GameCanvas.playMusic(-2);
            if (energy <= 0) {
                mode = 9;
            } else if ((flags & 0x40000) == 0) {
                if ((flags & 0x80000) == 0) {
                    setAnimation(62);
                } else {
                    setAnimation(88);
                }
            } else if ((flags & 0x80000) == 0) {
                setAnimation(60);
            } else {
                setAnimation(61);
            }
            return true;
        }
        return true;
    }

    /**
     * Puts this fighter into animation 87 and its current attack state with the queued command
     * cancelled, and sets other to animation 86. Nothing happens when other is in mode 4 or
     * animation 68, 90 or 97.
     */
    final void onHit(Actor other) {
        if (other.mode != 4 && other.animId != 68 && other.animId != 90 && other.animId != 97) {
            subMode = 87;
            mode = params[8];
            setAnimation(subMode);
            params[6] = -1;
            other.setAnimation(86);
            GameCanvas.playMusic(-2);
            return;
        }
    }

    /**
     * Applies a hit to an AI fighter already above zero energy. Type 8 ignores ordinary damage:
     * 900 finishes it at once, and 1000 makes it try to reappear on the player's other side unless
     * it is in mode 14, 4 or 12, where it enters mode 5.
     */
    final void onDamaged(int amount, boolean forward) {
        if (energy <= 0) {
            return;
        }
        GameCanvas.playMusic(-2);
        if (params[8] == 8) {
            if (amount == 900) {
                energy = 0;
                mode = 5;
                return;
            }
            if (amount == 1000) {
                if (mode != 14 && mode != 4 && mode != 12) {
                    // Mirrors the enemy through the player's X: player at 40960 and enemy at 32768
                    // gives 2 * 40960 - 32768 = 49152. If that spot is blocked the enemy is left
                    // on the player's X instead.
                    int savedX = posX;
                    posX = 2 * player.posX - posX;
                    if (canMoveTo(true)) {
                        flags ^= 1;
                        GameCanvas.playMusic(-2);
                        int[] effect = {3, 1073741824, 1};
                        new Actor(12, 14, savedX >> 8, (posY >> 8) + 8, effect);
                        effect[0] = 2;
                        new Actor(12, 14, posX >> 8, (posY >> 8) + 8, effect);
                        return;
                    }
                    posX = player.posX;
                    return;
                }
                mode = 5;
            }
            return;
        }
        // Other types lose the damage; while boosted any hit forces animation 88, mode 6 and zero
        // energy.
        energy -= amount;
        if (boosted) {
            setAnimation(88);
            mode = 6;
            energy = 0;
            return;
        }
        // In mode 6 only energy changes. Reaching zero on a rope (target kind 10) frees the rope
        // and starts a fall in mode 7 with params[0] as the fall start; otherwise mode 5. A
        // survivor on a rope plays 61; elsewhere it plays 82 when the player is in 81, else 89 for
        // a forward hit with three floor cells behind it, else 88.
        if (mode != 6) {
            if (energy <= 0) {
                if (target != null && target.kind == 10) {
                    target.target = null;
                    target.mode = 0;
                    target = null;
                    mode = 7;
                    params[0] = posY;
                    flags |= 0xc0000000;
                    return;
                }
                mode = 5;
                flags |= 0xc0000000;
                return;
            }
            if (mode == 11) {
                setAnimation(61);
                return;
            }
            if (player.animId == 81) {
                setAnimation(82);
            } else {
                if (!hasFloorRun(3, false)) {
                    forward = false;
                }
                setAnimation(forward ? 89 : 88);
            }
            // Restarting at frame 0 matters when the same hurt animation is already playing,
            // because setAnimation keeps the current frame for an unchanged id.
            frame = 0;
            frameTick = 0;
        }
    }

    /**
     * Rolls the fighter back to last tick's position (params[1]/[2]) when either cell at its feet
     * is blocked; skipped in modes 0 and 7 and during a rope hold.
     */
    private void snapToGround() {
        if (mode == 0) {
            return;
        }
        if (mode == 7) {
            return;
        }
        if ((flags & 0x40000) != 0) {
            return;
        }
        // Adding half a cell (2048) before shifting selects the column right of the nearest cell
        // edge, so tx - 1 and tx are the two columns the 32-pixel-wide body covers.
        int tx = posX + 2048 >> 12;
        int ty = posY >> 12;
        if (isBlocked(tileAt(tx, ty)) || isBlocked(tileAt(tx - 1, ty))) {
            posX = params[1];
            posY = params[2];
        }
    }

    /**
     * Per-tick dispatcher. Kinds 262145 and 458754 store their end-of-tick position in
     * params[1]/[2], which the rollbacks in snapToGround, snapToGroundBelow, fallOrReset and
     * clampCamera restore on the next tick.
     */
    final void step() {
        switch (kind) {
            case 5:
                updateSpawnerPhase();
                return;
            case 6:
            case 131079:
            case 131080:
                updateLooping();
                return;
            case 9:
                updateSwitch();
                return;
            case 10:
                updateRopeSwing();
                return;
            case 12:
                updateIdle();
                return;
            case 15:
                updatePickup();
                break;
            case 196621:
                updateFlyer();
                return;
            case 196622:
                updateProjectile();
                return;
            // The ground check runs on both sides of updateActive, so a position produced inside
            // it is validated before it is saved as the rollback point.
            case 262145:
                snapToGround();
                updateActive();
                snapToGround();
                params[1] = posX;
                params[2] = posY;
                return;
            case 458754:
                updateMain();
                clampCamera();
                params[1] = posX;
                params[2] = posY;
                return;
            case 524304:
                updateProximity();
                return;
            case 524305:
                updateWarpZone();
                return;
            case 524306:
                updateHintZone();
                return;
            default:
                break;
        }
    }

    /**
     * Effect lifecycle: play once (mode 0), then mode 1 hands the actor to GameCanvas.unregisterActor
     * every tick.
     */
    private void updateIdle() {
        switch (mode) {
            case 0:
                if (isAnimDone()) {
                    mode = 1;
                    return;
                }
                break;
            case 1:
                GameCanvas.unregisterActor(this);
                return;
            // Mode 2 restarts the one-shot play from mode 0.
            case 2:
                mode = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Switching boost off is allowed at any time; switching it on requires chargeReady, which is
     * then consumed. Either change calls GameCanvas.playMusic(-2).
     */
    private void toggleBoost() {
        if (boosted || params[5] >= 0 && chargeReady) {
            GameCanvas.playMusic(-2);
            if (!boosted) {
                params[5] -= 0;
                chargeReady = false;
            }
            boosted = !boosted;
        }
    }

    /**
     * Per-tick routine of the keyboard fighter: clamps to the free-camera window, refreshes
     * targets, drains or refills power, finishes animation 80, handles the boost key and death,
     * then either runs the stance through updateMovement or dispatches the non-combat mode.
     */
    private void updateActive() {
        // With a free camera, posX + GameCanvas.targetX and posY + GameCanvas.targetY are held
        // between 8192 and 36864, that is 32 to 144 px.
        if (GameCanvas.cameraFree) {
            if (posX < 8192 - GameCanvas.targetX) {
                posX = 8192 - GameCanvas.targetX;
            }
            if (posX > 36864 - GameCanvas.targetX) {
                posX = 36864 - GameCanvas.targetX;
            }
            if (posY < 8192 - GameCanvas.targetY) {
                posY = 8192 - GameCanvas.targetY;
            }
            if (posY > 36864 - GameCanvas.targetY) {
                posY = 36864 - GameCanvas.targetY;
            }
        }
        if (attackPause > 0) {
            attackPause--;
        }
        updateTargets();
        GameCanvas.repaintPending = true;
        flags |= 0xc0000000;
        // Power drains by 2 per tick while boosted and switches boost off at zero; otherwise it
        // refills by 1 every second tick up to 100, so an empty bar refills in 200 ticks.
        if (boosted) {
            if (params[5] >= 2) {
                params[5] -= 2;
            } else {
                params[5] = 0;
            }
            if (params[5] <= 0) {
                toggleBoost();
            }
        } else if (GameCanvas.tick % 2 == 0) {
            params[5]++;
            if (params[5] > 100) {
                params[5] = 100;
            }
        }
        // Animation 80 is set by an enemy's attack 79 in performAttack. While it plays,
        // fallOrReset keeps the fighter out of walls; when it ends the facing flips, and zero
        // energy turns into mode 9 at frame 5 of animation 36.
        if (animId == 80) {
            if (!isAnimDone()) {
                fallOrReset();
                if (animId != 80) {
                    snapToFloor();
                }
                return;
            }
            player.flags ^= 1;
            if (energy <= 0) {
                mode = 9;
                setAnimation(36);
                frame = 5;
            }
        }
        // Hurt animations 62, 88, 60 and 61 must finish before any control runs.
        if (animId != 62 && animId != 88 && animId != 60 && animId != 61 || isAnimDone()) {
            if (mode != 9 && mode != 7) {
                // Energy at zero or a position three or more rows below the map's last row sets
                // death mode 9.
                if (energy > 0 && (posY >> 12) - 3 < GameCanvas.mapHeight) {
                    if (animId != 79 && animId != 76 && animId != 81 && (GameCanvas.newKeys & 0x80000) != 0
                            && (skillMask & 0x20) != 0) {
                        toggleBoost();
                    }
                } else {
                    energy = 0;
                    setAnimation(36);
                    mode = 9;
                }
            }
            // In stance the mode switch is bypassed and updateMovement handles everything. Head
            // room is not required in mode 40 or in the 0x20000 state, which updateWalk sets when
            // head room is missing.
            if (mode != 9 && (flags & 0x80000) != 0) {
                boolean headRoom = true;
                if (mode == 40 || (flags & 0x20000) != 0) {
                    headRoom = false;
                }
                if (!canMoveTo(headRoom)) {
                    posX = params[1];
                    posY = params[2];
                }
                updateMovement();
                // Animation 107 snaps X to the nearest multiple of 4096, a cell edge.
                if (animId == 107) {
                    posX = posX + 2048 >> 12 << 12;
                }
                return;
            }
            // Non-combat state machine: mode 0 waits for the one-shot animation set by
            // setModeAndNext and then switches to subMode.
            switch (mode) {
                case 0:
                    if (isAnimDone()) {
                        mode = subMode;
                        return;
                    }
                    break;
                case 1:
                    updateWalk();
                    return;
                case 2:
                    updateRun();
                    return;
                case 3:
                    updateCharge();
                    return;
                case 4:
                    updateJump();
                    return;
                case 5:
                    updateFall();
                    return;
                case 6:
                    updateSlide();
                    return;
                case 7:
                    updateFreeFall();
                    return;
                case 8:
                    updateLedgeAction();
                    return;
                case 9:
                    updateDying();
                    return;
                case 10:
                    updateLedgeHang();
                    return;
                case 11:
                    updateHunt();
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Plays animId once as a transition: mode 0 in updateActive waits for it to end and then
     * enters nextSub.
     */
    private void setModeAndNext(int animId, int nextSub) {
        setAnimation(animId);
        mode = 0;
        subMode = nextSub;
    }

    /**
     * Rolls back when either column under the feet lacks solid ground; skipped during a rope hold
     * or with flag 0x100000. updateMovement uses it after the moving attacks 71, 102 and 77.
     */
    private void snapToGroundBelow() {
        if ((flags & 0x40000) != 0) {
            return;
        }
        if ((flags & 0x100000) != 0) {
            return;
        }
        int tx = posX + 2048 >> 12;
        int ty = posY >> 12;
        if (!isSolid(tileAt(tx, ty + 1)) || !isSolid(tileAt(tx - 1, ty + 1))) {
            posX = params[1];
            posY = params[2];
        }
    }

    /**
     * Places the actor on the floor under it unless params[0] holds a carried Y. The first loop
     * walks down until either column is solid or the map bottom; the second walks up while solid,
     * ending on the lowest free row, and posY is that row plus 15 px. Example: free rows 3 and 4
     * over solid row 5, starting at row 3, end at ty 4 and posY 16384 + 3840 = 20224.
     */
    private void snapToFloor() {
        if (params[0] != 0) {
            return;
        }
        int tx = posX + 2048 >> 12;
        int ty = posY >> 12;
        // drop down to the first solid tile, then climb back above it
        do {
            int left = tileAt(tx - 1, ty);
            int right = tileAt(tx, ty);
            if (isSolid(left) || isSolid(right)) {
                break;
            }
            ty++;
        } while (ty < GameCanvas.mapHeight - 1);
        int left;
        int right;
        do {
            left = tileAt(tx - 1, ty);
            right = tileAt(tx, ty);
        } while ((isSolid(left) || isSolid(right)) && --ty > 0);
        posY = (ty << 12) + 3840;
    }

    /**
     * When the body (with head room except in mode 40) overlaps a blocked cell, restores last
     * tick's position, chooses a recovery animation (18 in mode 40, 107 normally, 56 during a rope
     * hold), enters stance mode 27 and cancels the queued command.
     */
    private void fallOrReset() {
        if (!canMoveTo(mode != 40)) {
            posX = params[1];
            posY = params[2];
            if (mode == 40) {
                subMode = 18;
                setAnimation(subMode);
            } else if ((flags & 0x40000) == 0) {
                subMode = 107;
            } else {
                subMode = 56;
            }
            setAnimation(subMode);
            mode = 27;
            params[6] = -1;
            params[7] = -1;
        }
    }

    /**
     * Directional movement inside the stance, skipped during a rope hold, in mode 45 and during
     * 103, 79 and 77. Back input picks 10 after 8, 68 with a near front enemy and five floor cells
     * behind, or 67 on carried ground or three floor cells behind; forward picks 66, or 8 from 66
     * or 8; releasing during 8 gives 10. It returns true when it consumed the input.
     */
    private boolean tryAttackMove() {
        if ((flags & 0x40000) == 0 && mode != 45 && animId != 103 && animId != 79 && animId != 77) {
            int next = -1;
            if (isBackHeld()) {
                if (rearTarget == null || rearTarget.mode == 4 || rearTarget.mode == 5 || params[13] != 1) {
                    if (animId == 8) {
                        next = 10;
                    } else if (params[14] == 1 && hasFloorRun(5, false)) {
                        next = 68;
                    } else if (params[0] == posY || hasFloorRun(3, false)) {
                        next = 67;
                    }
                }
            } else if (isForwardHeld()) {
                if (frontTarget == null || frontTarget.mode == 4 || frontTarget.mode == 5 || params[14] != 1) {
                    if (animId != 66 && animId != 8) {
                        next = 66;
                    } else {
                        next = 8;
                    }
                }
            } else if (animId == 8) {
                next = 10;
                setAnimation(107);
            }
            int tx;
            // Animation 8 running out of floor ahead (and not carried) ends at a cell edge with
            // 10.
            if (animId == 8 && params[0] != posY
                    && !isSolid(tileAt((tx = posX + 2048 >> 12) + ((flags & 1) == 0 ? 1 : -2), (posY >> 12) + 1))) {
                next = 10;
                setAnimation(107);
                posX = tx << 12;
            }
            if (next != -1) {
                fallOrReset();
                if (animId == 107 || isAnimDone()) {
                    // A backward 67 with a flyer that is visible, behind the fighter and within 64
                    // px horizontally and 48 px vertically queues command 74 instead.
                    if (next == 67) {
                        for (int idx = 0; idx < GameCanvas.activeCount; idx++) {
                            Actor other;
                            if ((other = GameCanvas.activeObjs[idx]).kind == 196621 && other.hasVisibilityFlag(4)
                                    && !isFacingTowards(other) && Math.abs(posX - other.posX) < 16384
                                    && Math.abs(posY - other.posY) < 12288) {
                                queueCommand(27, 74, 0, 4);
                                return true;
                            }
                        }
                    }
                    // Repeating 67, or choosing it in mode 27, turns it into 66 with the facing
                    // flipped.
                    if (next == 67 && (animId == next || mode == 27)) {
                        next = 66;
                        flags ^= 1;
                    }
                    if (params[0] != posY) {
                        snapToFloor();
                    }
                    subMode = next;
                    setAnimation(subMode);
                }
                // An accepted move resets the combo and cancels any queued command, even while the
                // chosen animation still waits for the current one to end.
                cmdIndex = -1;
                cmdBlocked = false;
                params[6] = -1;
                params[7] = -1;
                return true;
            }
            // A finished movement animation returns to 107 on the floor.
            if (isAnimDone() && (animId == 66 || animId == 67 || animId == 68 || animId == 8)) {
                snapToFloor();
                subMode = 107;
                setAnimation(subMode);
            }
            return false;
        }
        return false;
    }

    /**
     * Sets how much damage animation anim deals behind (params[9]) and in front (params[10]);
     * negative amounts also knock down in applyHit and 1000 is a special amount handled there.
     * Each side's amount is zeroed unless that side's rank is 1, within 50 px.
     */
    private void updateAttackPlan(int anim) {
        params[9] = 0;
        params[10] = 0;
        switch (anim) {
            case 69:
                params[10] = 10;
                break;
            case 70:
                params[10] = 14;
                break;
            case 71:
                params[10] = 14;
                break;
            case 72:
                params[10] = 28;
                break;
            case 73:
                params[9] = 10;
                break;
            case 74:
                params[9] = -4;
                break;
            case 75:
                params[10] = -6;
                break;
            case 76:
                params[10] = 1000;
                break;
            case 78:
                params[9] = -10;
                params[10] = -10;
                break;
            case 81:
                params[10] = 1;
                break;
            case 102:
                params[10] = 1;
                break;
            case 104:
                params[10] = -14;
                break;
            default:
                break;
        }
        if (params[13] != 1) {
            params[9] = 0;
        }
        if (params[14] != 1) {
            params[10] = 0;
        }
    }

    /**
     * False while a combo is in progress (cmdIndex >= 1) or during animations 73, 75, 77, 78, 79,
     * 81, 102 and 104.
     */
    private boolean canAct(int animId) {
        if (cmdIndex >= 1) {
            return false;
        }
        if (animId != 77 && animId != 73 && animId != 78 && animId != 79 && animId != 102 && animId != 75
                && animId != 81 && animId != 104) {
            return true;
        }
        return false;
    }

    /**
     * Bit 0 set means facing toward lower X; an actor at exactly the same X is never in front.
     */
    final boolean isFacingTowards(Actor other) {
        if ((flags & 1) != 0) {
            if (other.posX < posX) {
                return true;
            }
        } else if (other.posX > posX) {
            return true;
        }
        return false;
    }

    final void turnToward(Actor other) {
        if (!isFacingTowards(other)) {
            flags ^= 1;
        }
    }

    /**
     * Lets an enemy interrupt the player's attack: by its params[12] percent chance when canAct
     * allows, or when either key streak has reached 5 and tapState is nonzero. It only happens if
     * the enemy faces the player; enemies in 92 to 94 are skipped.
     */
    private void considerRetaliate(Actor other) {
        if (other.animId != 92 && other.animId != 93 && other.animId != 94) {
            boolean want = false;
            if (canAct(animId) && chance(other.params[12])) {
                want = true;
            }
            if ((hitStreakA >= 5 || hitStreakB >= 5) && GameCanvas.tapState != 0) {
                want = true;
            }
            if (want && other.isFacingTowards(this)) {
                onHit(other);
            }
            return;
        }
    }

    /**
     * Skipped while boosted. A nonzero amount implies that side's rank is 1, so its target is
     * non-null and gets a chance to retaliate before decideAction applies the damage.
     */
    private void updateAttackPlan() {
        if (boosted) {
            return;
        }
        updateAttackPlan(animId);
        if (params[9] != 0) {
            considerRetaliate(rearTarget);
        }
        if (params[10] != 0) {
            considerRetaliate(frontTarget);
        }
    }

    /**
     * Applies one side's damage. Targets in modes 5, 6 or 10 or at a rank other than 1 are
     * skipped, and mode 14 ignores 70. Animations 81 and 102 against the front enemy instead stun
     * it in mode 14 for 70 ticks with at least 1 energy.
     */
    private void applyHit(Actor other, int slot, int damage, boolean forward) {
        if (damage == 0) {
            return;
        }
        if (other == null) {
            return;
        }
        if (other.mode != 5 && other.mode != 10 && other.mode != 6) {
            if (other.mode == 14 && animId == 70) {
                return;
            }
            if (slot != 1) {
                return;
            }
            if (other == frontTarget && (animId == 81 || animId == 102)) {
                other.mode = 14;
                if (other.energy <= 0) {
                    other.energy = 1;
                }
                other.params[10] = 70;
                return;
            }
            int hitScale = 0;
            // An enemy on a rope (mode 11) takes a knock-down amount as plain damage.
            if (other.mode == 11 && damage < 0) {
                damage = -damage;
                forward = false;
            }
            // Amount 1000 adds half the victim's energy to power, capped at 100, and is passed on
            // unchanged; other amounts skip enemies in mode 4 or animations 68, 90 and 97.
            if (damage == 1000) {
                params[5] += other.energy >> 1;
                if (params[5] > 100) {
                    params[5] = 100;
                }
                other.onDamaged(damage, forward);
            } else if (other.mode != 4 && other.animId != 68 && other.animId != 90 && other.animId != 97) {
                // negative damage also knocks the target down
                if (damage < 0) {
                    damage = -damage;
                    other.mode = 6;
                    flags |= 0xc0000000;
                    // Knock-down time: 70 ticks normally, 21 for animations 74 and 75 or during a
                    // rope hold, 35 for 59; 74 and 75 also turn the victim toward the attacker.
                    if (animId != 74 && animId != 75 && (flags & 0x40000) == 0) {
                        other.setTimer(70);
                    } else {
                        other.setTimer(21);
                    }
                    if (animId == 59) {
                        other.setTimer(35);
                    }
                    if (animId == 75 || animId == 74) {
                        other.turnToward(this);
                    }
                }
                // Damage is capped at remaining energy, so power gains half the real loss: 30
                // against 12 energy adds 6. Type 5 takes zero unless stunned in mode 14 or hit by
                // 79.
                if (damage > other.energy) {
                    damage = other.energy;
                }
                params[5] += damage >> 1;
                if (params[5] > 100) {
                    params[5] = 100;
                }
                if (other.params[8] == 5 && other.mode != 14 && animId != 79) {
                    damage = 0;
                }
                other.onDamaged(damage, forward);
            }
            // Animation 72 sets the victim's timer to 21 after any hit it lands.
            if (animId == 72) {
                other.setTimer(21);
            }
            return;
        }
    }

    /**
     * Computes both sides' damage for the current animation and applies it; 71 and 104 count as
     * forward hits. When a hit connected, animations 78, 81, 102 and 104 each pass their own value
     * to GameCanvas.addBonus.
     */
    private void applyCombatResult() {
        params[9] = 0;
        params[10] = 0;
        boolean forward = false;
        updateAttackPlan(animId);
        if (animId == 71 || animId == 104) {
            forward = true;
        }
        applyHit(rearTarget, params[13], params[9], forward);
        applyHit(frontTarget, params[14], params[10], forward);
        if (params[13] == 1 && params[9] != 0 || params[14] == 1 && params[10] != 0) {
            switch (animId) {
                case 78:
                    GameCanvas.addBonus(89);
                    return;
                case 81:
                    GameCanvas.addBonus(88);
                    break;
                case 102:
                    GameCanvas.addBonus(91);
                    return;
                case 104:
                    GameCanvas.addBonus(95);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Stores the next mode and animation in params[6]/[7], started later by decideAction. While
     * boosted only commands 66 to 69, 71, 72, 74 and 75 are accepted. Slot -1 ends the combo;
     * otherwise cmdIndex becomes slot + 1, the key is recorded at slot, the next slot is cleared,
     * and cmdBlocked is set when the next mode differs from the attack state. Key 5 grows
     * hitStreakA, key 6 hitStreakB, and each resets the other.
     */
    private void queueCommand(int nextMode, int cmd, int slot, int key) {
        if (boosted && cmd != 69 && cmd != 72 && cmd != 74 && cmd != 75 && cmd != 66 && cmd != 67 && cmd != 68
                && cmd != 71) {
            return;
        }
        params[6] = nextMode;
        params[7] = cmd;
        cooldown = 0;
        if (slot == -1) {
            cmdIndex = -1;
            cmdBlocked = false;
        } else {
            cmdIndex = slot + 1;
            inputHistory[slot] = key;
            inputHistory[cmdIndex] = 0;
            cmdBlocked = nextMode != params[8];
        }
        if (key == 5) {
            hitStreakA++;
        } else {
            hitStreakA = 0;
        }
        if (key == 6) {
            hitStreakB++;
            return;
        }
        hitStreakB = 0;
    }

    /**
     * Held-key masks: 0x1010 moves toward lower X and 0x2040 toward higher X; "back" is the mask
     * opposite the facing bit.
     */
    private boolean isBackHeld() {
        if ((flags & 1) == 0) {
            if ((GameCanvas.prevKeys & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.prevKeys & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Forward-held test, the mirror of isBackHeld.
     */
    private boolean isForwardHeld() {
        if ((flags & 1) != 0) {
            if ((GameCanvas.prevKeys & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.prevKeys & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Same as isBackHeld but for keys newly pressed this tick.
     */
    private boolean isBackPressed() {
        if ((flags & 1) == 0) {
            if ((GameCanvas.newKeys & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.newKeys & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    private boolean isForwardPressed() {
        if ((flags & 1) != 0) {
            if ((GameCanvas.newKeys & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.newKeys & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Mask 0x4020 is the attack key set.
     */
    private boolean isAttackPressed() {
        if ((GameCanvas.newKeys & 0x4020) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Single-bit keys 2 and 8 point toward lower and higher X; updatePlayerControl uses the same
     * keys to leave a rope in that direction.
     */
    private boolean isForwardDiagonalPressed() {
        if ((flags & 1) != 0) {
            if ((GameCanvas.newKeys & 2) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.newKeys & 8) != 0) {
            return true;
        }
        return false;
    }

    private boolean isBackDiagonalPressed() {
        if ((flags & 1) != 0) {
            if ((GameCanvas.newKeys & 8) != 0) {
                return true;
            }
            return false;
        }
        if ((GameCanvas.newKeys & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Gate for reading new input: never during 77; during 104 only within 10 ticks of
     * lastCommandTick; always when params[6] is 66; not while another command is queued; otherwise
     * during 107 and 65 or in the last five frames, e.g. from frame 7 of a 12-frame animation.
     */
    private boolean canIssueCommand() {
        if (animId == 77) {
            return false;
        }
        if (animId == 104) {
            if (GameCanvas.tick - lastCommandTick < 10) {
                return true;
            }
            return false;
        }
        if (params[6] == 66) {
            return true;
        }
        if (params[6] != -1) {
            return false;
        }
        if (animId != 107 && animId != 65) {
            if (frame + 5 >= sprite.getTileCount(animId)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Input for attack state 27, chosen when no enemy is within 50 px ahead. Attack alternates
     * commands 69 and 71 between modes 27 and 28; a diagonal toward a side with no enemy in range
     * (rank 3) leaves the stance and tries a ledge move, turning first for the back diagonal.
     */
    private void updateSpecial() {
        switch (mode) {
            case 27:
                if (isAttackPressed()) {
                    queueCommand(28, 69, 0, 5);
                }
                break;
            case 28:
                if (isAttackPressed()) {
                    queueCommand(27, 71, 1, 5);
                }
                break;
            default:
                break;
        }
        if (isForwardDiagonalPressed() && params[14] == 3) {
            leaveCombatStance();
            chooseLedgeAction();
            return;
        }
        if (isBackDiagonalPressed() && params[13] == 3) {
            flags ^= 1;
            leaveCombatStance();
            chooseLedgeAction();
        }
    }

    /**
     * Reacts to a downed neighbour in mode 4 that is not type 8 or in animation 90: with attack
     * pressed, the fighter enters mode 45 with subMode 76 and sets the enemy's timer to 30. For
     * the rear case the targets and ranks are swapped and facing flips, so later code always works
     * on frontTarget.
     */
    private boolean tryCounter() {
        refreshNeighbors();
        if (frontTarget != null && frontTarget.params[8] != 8 && frontTarget.mode == 4 && frontTarget.animId != 90
                && params[14] != 3 && isAttackPressed()) {
            subMode = 76;
            mode = 45;
            frontTarget.params[10] = 30;
            params[6] = -1;
            params[7] = -1;
            return true;
        }
        if (rearTarget != null && rearTarget.params[8] != 8 && params[14] != 1 && rearTarget.mode == 4
                && rearTarget.animId != 90 && params[13] != 3 && isAttackPressed()) {
            params[13] = params[14];
            params[14] = 1;
            Actor swap = rearTarget;
            rearTarget = frontTarget;
            frontTarget = swap;
            frontTarget.params[10] = 30;
            flags ^= 1;
            subMode = 76;
            mode = 45;
            return true;
        }
        return false;
    }

    /**
     * Returns a when the skill bit is owned, else b; combos use it to continue into extended
     * modes.
     */
    private int pickBySkill(int a, int b, int bit) {
        if ((skillMask & bit) == 0) {
            return b;
        }
        return a;
    }

    /**
     * Input for attack state 31, an enemy within 50 px ahead. Priority: finishing a stunned front
     * enemy, follow-ups after the diagonal moves, back and back-diagonal commands, then the combos
     * keyed by mode; when the front enemy is in 92 to 94 or the mode is 38 or 39, the alternate
     * chain 31, 38, 39 applies.
     */
    private void updateDefense() {
        if (frontTarget != null && params[14] == 1 && frontTarget.mode == 14) {
            if ((skillMask & 0x10) != 0 && isAttackPressed()) {
                queueCommand(31, 103, 0, 5);
                GameCanvas.addBonus(92);
                return;
            }
            if (isForwardHeld()) {
                queueCommand(31, 75, 0, 6);
                return;
            }
        }
        // A front enemy in 74 blocks all further input here.
        if (frontTarget != null && frontTarget.animId == 74) {
            return;
        }
        // cooldown above zero with inputHistory[0] 9 or 10 means the previous command was the
        // back-diagonal (key 9) or forward-diagonal (key 10) move.
        if (cooldown > 0 && (inputHistory[0] == 10 || inputHistory[0] == 9)) {
            if ((skillMask & 0x100) != 0 && isAttackPressed()) {
                queueCommand(31, 103, 1, 5);
                GameCanvas.addBonus(96);
                return;
            }
            if (isForwardHeld()) {
                queueCommand(31, 75, 1, 6);
                return;
            }
        }
        // Attack or forward pressed while the front enemy faces away skips the chains and queues
        // command 75 at the end.
        if (!isAttackPressed() && !isForwardHeld() || frontTarget.isFacingTowards(this)) {
            if (rearTarget != null && params[13] == 1) {
                if (isBackPressed()) {
                    queueCommand(31, 74, 0, 4);
                    return;
                }
                if (isBackDiagonalPressed()) {
                    queueCommand(32, 277, 0, 9);
                }
            }
            // Combo chains: in mode 32 attack queues 72 into mode 33 (with skill 4) or 31, then in
            // 33 attack queues 79; in 34 attack queues 72 into 37 (with skill 8) or 31, then
            // forward in 37 queues 102. With no mode match, attack starts 69, forward 71 and the
            // forward diagonal 77.
            if (frontTarget.animId != 92 && frontTarget.animId != 93 && frontTarget.animId != 94 && mode != 38
                    && mode != 39) {
                switch (mode) {
                    case 32:
                        if (isAttackPressed()) {
                            queueCommand(pickBySkill(33, 31, 4), 72, 1, 5);
                            return;
                        }
                        if (isForwardPressed()) {
                            queueCommand(31, 71, 1, 6);
                            return;
                        }
                        break;
                    case 33:
                        if (isAttackPressed()) {
                            queueCommand(31, 79, 2, 5);
                            return;
                        }
                        break;
                    case 34:
                        if (isAttackPressed()) {
                            queueCommand(pickBySkill(37, 31, 8), 72, 1, 5);
                            return;
                        }
                        if (isForwardPressed()) {
                            queueCommand(31, 70, 1, 6);
                            return;
                        }
                        break;
                    case 37:
                        if (isForwardPressed()) {
                            queueCommand(31, 102, 2, 6);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                if (isAttackPressed()) {
                    queueCommand(32, 69, 0, 5);
                    return;
                }
                if (isForwardHeld()) {
                    queueCommand(34, 71, 0, 6);
                    return;
                }
                if (isForwardDiagonalPressed()) {
                    queueCommand(32, 77, 0, 10);
                }
                return;
            }
            // Alternate chain against a front enemy in 92 to 94: attack from 31 queues 70 toward
            // mode 38 and forward queues 71 toward 39, finished by 75 or 81.
            switch (mode) {
                case 31:
                    if (isAttackPressed()) {
                        queueCommand(38, 70, 0, 5);
                        return;
                    }
                    if (isForwardPressed()) {
                        queueCommand(39, 71, 0, 6);
                    }
                    return;
                case 38:
                    if (isForwardPressed()) {
                        queueCommand(31, 75, 1, 6);
                    }
                    return;
                case 39:
                    if (isAttackPressed()) {
                        queueCommand(31, 81, 1, 5);
                    }
                    return;
                default:
                    return;
            }
        }
        queueCommand(31, 75, 0, 5);
    }

    /**
     * Input for attack state 41, an enemy near behind with none near ahead: attack gives 73
     * (started as a turned 69) when the front is empty or 69 otherwise, while back, forward and
     * the back diagonal queue 74, 66 and 277.
     */
    private void updateAirDefense() {
        if (isAttackPressed()) {
            if (params[14] == 3) {
                queueCommand(31, 73, 0, 5);
                return;
            }
            queueCommand(41, 69, 0, 5);
            return;
        }
        if (isBackPressed()) {
            queueCommand(41, 74, 0, 4);
            return;
        }
        if (isForwardHeld()) {
            queueCommand(41, 66, 0, 6);
            return;
        }
        if (isBackDiagonalPressed()) {
            queueCommand(31, 277, 0, 9);
        }
    }

    /**
     * Ranks the rear and front targets by horizontal distance: 1 under 50 px (12800), 2 under 90
     * px, 3 beyond or absent. A target is dropped when any cell in the row under the span between
     * them is not type 8, so enemies across a gap are ignored.
     */
    private void refreshNeighbors() {
        params[13] = 3;
        params[14] = 3;
        if (rearTarget != null) {
            int from = rearTarget.posX >> 12;
            int to = posX >> 12;
            int ty = posY >> 12;
            if (from > to) {
                int swap = from;
                from = to;
                to = swap;
            }
            for (int x = from; x < to; x++) {
                if (tileAt(x, ty + 1) != 8) {
                    rearTarget = null;
                }
            }
        }
        if (rearTarget != null) {
            int distance;
            if ((distance = Math.abs(rearTarget.posX - player.posX) >> 8) < 50) {
                params[13] = 1;
            } else if (distance < 90) {
                params[13] = 2;
            }
        }
        if (frontTarget != null) {
            int from = frontTarget.posX >> 12;
            int to = posX >> 12;
            int ty = posY >> 12;
            if (from > to) {
                int swap = from;
                from = to;
                to = swap;
            }
            for (int x = from; x < to; x++) {
                if (tileAt(x, ty + 1) != 8) {
                    frontTarget = null;
                }
            }
        }
        if (frontTarget != null) {
            int distance;
            if ((distance = Math.abs(frontTarget.posX - player.posX) >> 8) < 50) {
                params[14] = 1;
                return;
            }
            if (distance < 90) {
                params[14] = 2;
            }
        }
    }

    /**
     * Enemies in mode 4 count as absent (rank 3), and a rank change cancels the queued command.
     * params[8] becomes 31 when the front is near, 41 when only the rear is near, and 27
     * otherwise.
     */
    private void selectAttackState() {
        if (rearTarget != null && rearTarget.mode == 4) {
            params[13] = 3;
        }
        if (frontTarget != null && frontTarget.mode == 4) {
            params[14] = 3;
        }
        if (params[11] != params[13] || params[12] != params[14]) {
            params[6] = -1;
            params[7] = -1;
        }
        params[11] = params[13];
        params[12] = params[14];
        switch (params[13]) {
            case 1:
                switch (params[14]) {
                    case 1:
                        params[8] = 31;
                        break;
                    case 2:
                    case 3:
                        params[8] = 41;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (params[14]) {
                    case 1:
                        params[8] = 31;
                        break;
                    case 2:
                    case 3:
                        params[8] = 27;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (params[14]) {
                    case 1:
                        params[8] = 31;
                        return;
                    case 2:
                    case 3:
                        params[8] = 27;
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * True during 107 or when a finished animation is 65, 66, 67 or 77. Any other finished
     * animation snaps to the floor and switches to 65, so readiness follows once 65 ends.
     */
    private boolean isReadyToCommand() {
        if (animId == 107) {
            return true;
        }
        if (isAnimDone()) {
            snapToFloor();
            if (animId == 65 || animId == 67 || animId == 66 || animId == 77) {
                return true;
            }
            setAnimation(65);
        }
        return false;
    }

    /**
     * Stance core: handles the caught state (mode 46), counters, wall checks for moving attacks,
     * the mode 45 counter, the grab keys, attack state selection, damage on each attack's hit
     * frame, starting queued commands when ready, and finally reading new input for the current
     * state.
     */
    private void decideAction() {
        // Mode 46, set when an enemy's attack meets the grab pose in performAttack, plays 86 and
        // then returns to mode 27 in 85, recording the tick for the 104 window.
        if (mode == 46) {
            subMode = 86;
            setAnimation(subMode);
            params[6] = -1;
            params[7] = -1;
            if (isAnimDone()) {
                mode = 27;
                setAnimation(85);
                lastCommandTick = GameCanvas.tick;
            }
            return;
        }
        // Counter checks run first, so a stunned neighbour takes priority over other input.
        if (mode != 45 && animId != 103 && animId != 79 && animId != 77) {
            tryCounter();
        }
        // Moving attacks get the wall rollback every tick.
        if (animId == 77 || animId == 70 || animId == 71 || animId == 69 || animId == 87 || animId == 86
                || animId == 74 || animId == 79 || animId == 67 || animId == 66 || animId == 104) {
            fallOrReset();
        }
        // Mode 45 closes on the stunned front enemy: over 50 px away it plays 66, under 16 px 67,
        // otherwise 76; when 76 ends the fighter returns to stance with 10 extra power and the
        // enemy goes to mode 10.
        if (mode == 45 && frontTarget != null && frontTarget.mode == 4) {
            if (Math.abs(posX - frontTarget.posX) > 12800) {
                setAnimation(66);
                return;
            }
            if (Math.abs(posX - frontTarget.posX) < 4096) {
                setAnimation(67);
                return;
            }
            setAnimation(76);
            if (isAnimDone()) {
                subMode = 107;
                mode = 31;
                params[6] = -1;
                setAnimation(subMode);
                params[5] += 10;
                if (params[5] > 100) {
                    params[5] = 100;
                }
                frontTarget.mode = 10;
            }
            return;
        }
        // Keys 0x404 keep animation 85 while held and start it from a ready state when newly
        // pressed, resetting both streaks.
        if (animId == 85 && (GameCanvas.prevKeys & 0x404) != 0) {
            params[6] = -1;
            subMode = 85;
            setAnimation(subMode);
            hitStreakA = 0;
            hitStreakB = 0;
            return;
        }
        if (isReadyToCommand() && (GameCanvas.newKeys & 0x404) != 0) {
            params[6] = -1;
            subMode = 85;
            setAnimation(subMode);
            hitStreakA = 0;
            hitStreakB = 0;
            return;
        }
        // A 67 move with an enemy in range behind and none near in front turns around to 107.
        if (subMode == 67 && params[13] != 3 && params[14] != 1) {
            flags ^= 1;
            params[6] = -1;
            subMode = 107;
            setAnimation(subMode);
            return;
        }
        selectAttackState();
        // damage is applied on a specific frame of each attack
        if (frameTick == 0) {
            // Only the first tick of the hit frame counts: 76 at frame 0, 78 at frame 4 after
            // turning both neighbours toward the fighter, 81 at 5, 104 at 4, 102 at 6, any other
            // animation at 2. Animation 76 skips the retaliation chance.
            if (animId == 76) {
                if (frame == 0) {
                    applyCombatResult();
                }
            } else if (animId == 78) {
                if (frame == 4) {
                    if (rearTarget != null) {
                        rearTarget.turnToward(this);
                    }
                    if (frontTarget != null) {
                        frontTarget.turnToward(this);
                    }
                    updateAttackPlan();
                    applyCombatResult();
                }
            } else if (animId == 81) {
                if (frame == 5) {
                    updateAttackPlan();
                    applyCombatResult();
                }
            } else if (animId == 104) {
                if (frame == 4) {
                    updateAttackPlan();
                    applyCombatResult();
                }
            } else if (animId == 102) {
                if (frame == 6) {
                    updateAttackPlan();
                    applyCombatResult();
                }
            } else if (frame == 2) {
                updateAttackPlan();
                applyCombatResult();
            }
        }
        // When ready with nothing queued the fighter returns to 107 and, after the cooldown, to
        // the attack state with the combo reset, blocked only when an enemy is in near range. A
        // queued command becomes the new mode and animation.
        if (isReadyToCommand()) {
            if (params[6] == -1) {
                subMode = 107;
                if (cooldown <= 0) {
                    mode = params[8];
                    if (params[13] != 1 && params[14] != 1) {
                        cmdIndex = -1;
                        cmdBlocked = false;
                    } else {
                        cmdIndex = 0;
                        cmdBlocked = true;
                    }
                    cooldown = 5;
                } else {
                    cooldown--;
                }
            } else {
                mode = params[6];
                subMode = params[7];
                cooldown = 5;
                // Command 103: a type 8 front enemy is forced to mode 2 and hit through onHit. Any
                // other front enemy enters mode 16 with a 3-tick timer while
                // GameCanvas.speedFactor becomes 2 and focusActor points at it, and the fighter
                // moves 32 px to its far side, facing it.
                if (subMode == 103) {
                    if (frontTarget.params[8] == 8) {
                        frontTarget.mode = 2;
                        frontTarget.subMode = 0;
                        frontTarget.params[10] = 1;
                        frontTarget.flags &= 0x3fffffff;
                        onHit(frontTarget);
                    } else {
                        GameCanvas.speedFactor = 2;
                        GameCanvas.focusActor = frontTarget;
                        if (GameCanvas.bannerState != 2) {
                            GameCanvas.bannerState = 1;
                        }
                        frontTarget.mode = 16;
                        frontTarget.params[10] = 3;
                        int savedX = frontTarget.posX;
                        if ((flags & 1) != 0) {
                            posX = frontTarget.posX + 8192;
                            frontTarget.flags &= ~1;
                        } else {
                            posX = frontTarget.posX - 8192;
                            frontTarget.flags |= 1;
                        }
                        // canMoveTo is called on the enemy only to test its cell; frontTarget.posX
                        // is restored on failure.
                        if (!frontTarget.canMoveTo(true)) {
                            if (posX < frontTarget.posX) {
                                posX = savedX + 8192;
                            } else {
                                posX = savedX - 8192;
                            }
                            frontTarget.posX = savedX;
                        }
                    }
                }
                // Command 79 moves the front enemy 56 px (14336) to the fighter's facing side,
                // gives it the fighter's facing, puts it in mode 12 and zeroes its energy unless
                // it is type 8. If its cell is blocked, the fighter moves instead and the enemy
                // keeps its X.
                if (subMode == 79) {
                    GameCanvas.speedFactor = 2;
                    GameCanvas.focusActor = frontTarget;
                    if (GameCanvas.bannerState != 2) {
                        GameCanvas.bannerState = 1;
                    }
                    frontTarget.mode = 12;
                    if (frontTarget.params[8] != 8) {
                        frontTarget.energy = 0;
                    }
                    int savedX = frontTarget.posX;
                    if ((flags & 1) != 0) {
                        frontTarget.posX = posX - 14336;
                        frontTarget.flags |= 1;
                    } else {
                        frontTarget.posX = posX + 14336;
                        frontTarget.flags &= ~1;
                    }
                    if (!frontTarget.canMoveTo(true)) {
                        if (posX < frontTarget.posX) {
                            posX = savedX - 14336;
                        } else {
                            posX = savedX + 14336;
                        }
                        frontTarget.posX = savedX;
                    }
                }
                params[6] = -1;
                params[7] = -1;
            }
            // After 77 the fighter turns around and re-ranks; a rear enemy not facing it, not in
            // mode 14 and not of type 1, 2 or 6 is put into combat subMode 12 and the combo
            // resets.
            if (animId == 77) {
                flags ^= 1;
                subMode = 107;
                refreshNeighbors();
                selectAttackState();
                cooldown = 5;
                if (rearTarget != null && !rearTarget.isFacingTowards(this) && rearTarget.mode != 14
                        && rearTarget.params[8] != 1 && rearTarget.params[8] != 2 && rearTarget.params[8] != 6) {
                    cooldown = 0;
                    cmdIndex = -1;
                    cmdBlocked = false;
                    rearTarget.mode = 3;
                    rearTarget.subMode = 12;
                }
            }
            // Commands 73 and 277 are turned variants of 69 and 77: facing inverts and the base
            // animation plays.
            if (subMode == 73) {
                flags ^= 1;
                subMode = 69;
            }
            if (subMode == 277) {
                flags ^= 1;
                subMode = 77;
            }
            setAnimation(subMode);
            if (subMode == 79) {
                GameCanvas.addBonus(90);
            }
        }
        // Input is read only when canIssueCommand allows; during a blocked combo the current slot
        // is marked with 1.
        if (!canIssueCommand()) {
            return;
        }
        if (cmdBlocked && cmdIndex >= 0) {
            inputHistory[cmdIndex] = 1;
        }
        // Attack within 10 ticks of lastCommandTick with skill 0x80 queues 104 in the current mode
        // and zeroes lastCommandTick.
        if (GameCanvas.tick - lastCommandTick < 10 && isAttackPressed() && (skillMask & 0x80) != 0) {
            queueCommand(mode, 104, 0, 5);
            lastCommandTick = 0;
            return;
        }
        switch (params[8]) {
            case 27:
                updateSpecial();
                return;
            case 31:
                updateDefense();
                return;
            case 41:
                updateAirDefense();
                break;
            default:
                break;
        }
    }

    /**
     * Stance during a rope hold: attack plays 59, and 59, 55 and 61 settle to 56 when they end.
     */
    private void updateRetreat() {
        if (isAnimDone() && (animId == 59 || animId == 55 || animId == 61)) {
            setAnimation(56);
        }
        if (isAttackPressed()) {
            setAnimation(59);
        }
    }

    /**
     * Enters stance mode 27 only if the body fits with head room: clears 0x20000, sets 0x80000,
     * resets the combo and opens with 63 when the near front enemy faces away, else 69. Setting
     * params[11]/[12] to -1 makes selectAttackState see a rank change and cancel the queued
     * command.
     */
    private void enterCombatStance() {
        if (!canMoveTo(true)) {
            return;
        }
        refreshNeighbors();
        flags &= ~0x20000;
        flags |= 0x80000;
        cmdIndex = -1;
        mode = 27;
        if (params[14] == 1 && !frontTarget.isFacingTowards(this)) {
            subMode = 63;
        } else {
            subMode = 69;
        }
        params[7] = subMode;
        params[6] = -1;
        params[11] = -1;
        params[12] = -1;
        setAnimation(subMode);
    }

    /**
     * Clears the stance flag and combo state; mode and animation are left to the caller.
     */
    final void leaveCombatStance() {
        flags &= ~0x80000;
        cmdIndex = -1;
        cmdBlocked = false;
        inputHistory[0] = 0;
        inputHistory[1] = 0;
        inputHistory[2] = 0;
    }

    /**
     * Per-tick stance driver: leaving the stance by key bit 1 (from a rope hold, 18 or 107),
     * losing the floor, the crouched mode 40 sequence, then tryAttackMove or decideAction and
     * updateRetreat, and finally the wall rollback.
     */
    private void updateMovement() {
        // After pendingRelease, the stance may end once the current animation completes, if
        // updateTargetsFollow finds nothing left nearby.
        if (pendingRelease && isAnimDone()) {
            pendingRelease = false;
            updateTargetsFollow();
            if ((flags & 0x80000) == 0) {
                return;
            }
        }
        if ((flags & 0x40000) != 0 && (GameCanvas.newKeys & 1) != 0) {
            leaveCombatStance();
            setModeAndNext(47, 1);
            return;
        }
        // From 18, down keys try tryStepUp and key bit 1 stands into the 0x20000 state with
        // animation 17.
        if (animId == 18) {
            if ((GameCanvas.newKeys & 0x900) != 0 && tryStepUp()) {
                leaveCombatStance();
                return;
            }
            if ((GameCanvas.newKeys & 1) != 0) {
                leaveCombatStance();
                flags |= 0x20000;
                mode = 1;
                setAnimation(17);
                return;
            }
        }
        if (animId == 107 && (GameCanvas.newKeys & 1) != 0) {
            leaveCombatStance();
            setModeAndNext(63, 1);
            return;
        }
        int tx = posX + 2048 >> 12;
        int ty = posY >> 12;
        // Mode 47 plays 66 to its end and then resumes stance mode 27.
        if (mode == 47) {
            setAnimation(66);
            if (!isAnimDone()) {
                return;
            }
            mode = 27;
            subMode = 107;
        }
        boolean inAttackAnim = false;
        if (animId == 71 || animId == 102 || animId == 77) {
            inAttackAnim = true;
        }
        // Without floor under both columns (not carried, not during a rope hold or the moving
        // attacks) the stance ends: a one-sided landing in checkLanding that chose mode 2 goes to
        // 47, anything else to walking mode 1.
        if (!inAttackAnim && (animId != 77 || isAnimDone())
                && (!isSolid(tileAt(tx, ty + 1)) || !isSolid(tileAt(tx - 1, ty + 1))) && (flags & 0x40000) == 0
                && params[0] != posY) {
            if (checkLanding(true) && mode == 2) {
                mode = 47;
                cmdIndex = -1;
                return;
            }
            mode = 1;
            leaveCombatStance();
            return;
        }
        // The turned attack 73 flips facing when it ends.
        if (animId == 73 && isAnimDone()) {
            flags ^= 1;
        }
        refreshNeighbors();
        // Down keys in 107 queue mode 40 with animation 14.
        if (animId == 107 && (GameCanvas.newKeys & 0x900) != 0 && mode != 40 && (flags & 0x40000) == 0) {
            setAnimation(107);
            queueCommand(40, 14, 0, 8);
        }
        // In mode 40 the combo resets when the cooldown ends. After each animation the next is
        // chosen: 14 leads to 18; back turns with 20, forward steps with 22, up keys rise with 16
        // when there is room, and attack returns to the attack state with 78 when the previous key
        // was 8 and skill 2 is owned.
        if (mode == 40) {
            if (cooldown <= 0) {
                cmdIndex = -1;
                cmdBlocked = false;
            } else {
                cooldown--;
            }
            if (isAnimDone()) {
                switch (subMode) {
                    case 14:
                        subMode = 18;
                        break;
                    case 16:
                        mode = params[8];
                        subMode = 16;
                        params[6] = -1;
                        params[7] = -1;
                        break;
                    default:
                        subMode = 18;
                        break;
                }
                if (isBackHeld()) {
                    subMode = 20;
                    flags ^= 1;
                } else if (isForwardHeld()) {
                    subMode = 22;
                } else if ((GameCanvas.newKeys & 0x404) != 0) {
                    if (canMoveTo(true)) {
                        subMode = 16;
                    }
                } else if (isAttackPressed() && canMoveTo(true)) {
                    mode = params[8];
                    if (cooldown > 0 && inputHistory[0] == 8 && (skillMask & 2) != 0) {
                        queueCommand(-1, -1, 1, 5);
                        subMode = 78;
                    } else {
                        subMode = 16;
                    }
                    params[6] = -1;
                    params[7] = -1;
                }
            }
            // Holding forward from frame 1 of 22 continues with 23.
            if (isForwardHeld() && animId == 22 && frame >= 1) {
                subMode = 23;
            }
            setAnimation(subMode);
        }
        if (mode != 40 && !tryAttackMove()) {
            if ((flags & 0x40000) != 0) {
                updateRetreat();
            } else {
                decideAction();
            }
        }
        // Each stance tick ends with the wall rollback, plus a floor rollback after the moving
        // attacks.
        fallOrReset();
        if (inAttackAnim) {
            snapToGroundBelow();
        }
    }

    /**
     * Walking mode 1 off the rope: snaps X to a cell edge, falls when there is no floor, and maps
     * keys to the stance, ledge moves, crouching, turning and running; in the 0x20000 state the
     * keys instead get up, step with a ledge move, turn, try tryStepUp or enter mode 4.
     */
    private void updateWalk() {
        if ((flags & 0x40000) != 0) {
            return;
        }
        // Rounds X to the nearest multiple of 4096: 11000 becomes 12288 and 10000 becomes 8192.
        posX = posX + 2048 & ~0xfff;
        if (checkLanding(true)) {
            return;
        }
        // Key masks: 0x4021 enters the stance, 0x404 is up and 0x900 down; 0x1010 and 0x2040 held
        // move toward lower and higher X. forward and backward are the up or diagonal keys matched
        // against the facing.
        int jumpKey = (GameCanvas.newKeys & 0x4021) != 0 ? 1 : 0;
        int upKey = (GameCanvas.newKeys & 0x404) != 0 ? 1 : 0;
        int downKey = (GameCanvas.newKeys & 0x900) != 0 ? 1 : 0;
        int leftHeld = (GameCanvas.prevKeys & 0x1010) != 0 ? 1 : 0;
        int rightHeld = (GameCanvas.prevKeys & 0x2040) != 0 ? 1 : 0;
        boolean forward = matchesInputFlags(GameCanvas.newKeys, flags);
        boolean backward = matchesInputFlags(GameCanvas.newKeys, flags ^ 1);
        target = null;
        // Missing head room forces the 0x20000 state.
        if ((flags & 0x20000) == 0 && !canMoveTo(true)) {
            flags |= 0x20000;
        }
        if ((flags & 0x20000) == 0) {
            // A visible enemy on either side selects idle pose 2 instead of 0.
            if (rearTarget != null && rearTarget.hasVisibilityFlag(4)
                    || frontTarget != null && frontTarget.hasVisibilityFlag(4)) {
                setAnimation(2);
            } else {
                setAnimation(0);
            }
            if (jumpKey != 0) {
                enterCombatStance();
                return;
            }
            if (forward) {
                chooseLedgeAction();
                return;
            }
            if (backward) {
                flags ^= 1;
                chooseLedgeAction();
                return;
            }
            if (downKey != 0) {
                flags |= 0x20000;
                setModeAndNext(13, 1);
                return;
            }
            // Holding a direction while facing away plays turn animation 3 first; facing it starts
            // mode 2.
            if (rightHeld != 0) {
                if ((flags & 1) != 0) {
                    flags &= ~1;
                    setModeAndNext(3, 1);
                    return;
                }
                mode = 2;
                subMode = 0;
                return;
            }
            if (leftHeld != 0) {
                if ((flags & 1) == 0) {
                    flags |= 1;
                    setModeAndNext(3, 1);
                    return;
                }
                mode = 2;
                subMode = 0;
                return;
            }
        } else {
            setAnimation(17);
            if (jumpKey != 0) {
                enterCombatStance();
                return;
            }
            // Getting up with 15 needs head room, and so do forward and backward ledge moves from
            // this state.
            if (upKey != 0) {
                if (canMoveTo(true)) {
                    flags &= ~0x20000;
                    setModeAndNext(15, 1);
                    return;
                }
            } else if (forward) {
                if (canMoveTo(true)) {
                    flags &= ~0x20000;
                    chooseLedgeAction();
                    return;
                }
            } else if (backward) {
                if (canMoveTo(true)) {
                    flags ^= 1;
                    flags &= ~0x20000;
                    chooseLedgeAction();
                    return;
                }
            } else {
                if (downKey != 0) {
                    tryStepUp();
                    return;
                }
                if (rightHeld != 0) {
                    if ((flags & 1) != 0) {
                        flags &= ~1;
                        setModeAndNext(19, 1);
                        return;
                    }
                    mode = 4;
                    return;
                }
                if (leftHeld != 0) {
                    if ((flags & 1) == 0) {
                        flags |= 1;
                        setModeAndNext(19, 1);
                        return;
                    }
                    mode = 4;
                }
            }
        }
    }

    /**
     * Tries the facing side and then the other side (flipping facing) for an edge where the cell
     * below is blocked and the column beyond is free; params[0] must be zero.
     */
    private boolean tryStepUp() {
        if (params[0] != 0) {
            return false;
        }
        int tx = posX + 2048 >> 12;
        int ty = posY >> 12;
        if (tryStepUpAt(tx, tx + ((flags & 1) != 0 ? 0 : -1), tx + ((flags & 1) != 0 ? 1 : -2), ty)) {
            return true;
        }
        if (tryStepUpAt(tx, tx + ((flags & 1) != 0 ? -1 : 0), tx + ((flags & 1) != 0 ? -2 : 1), ty)) {
            flags ^= 1;
            return true;
        }
        return false;
    }

    /**
     * Needs a blocked cell under edgeX and no blocked cell in wallX over the six rows from ty - 1
     * to ty + 4; on success snaps X and plays 45 into the hang mode 10.
     */
    private boolean tryStepUpAt(int tx, int edgeX, int wallX, int ty) {
        if (!isBlocked(tileAt(edgeX, ty + 1))) {
            return false;
        }
        for (int dy = -1; dy <= 4; dy++) {
            if (isBlocked(tileAt(wallX, ty + dy))) {
                return false;
            }
        }
        posX = tx << 12;
        setModeAndNext(45, 10);
        flags &= ~0x20000;
        return true;
    }

    /**
     * Heights 1 to 3 map to animations 37 to 39, then walking mode 1.
     */
    private int beginClimb(int height) {
        setModeAndNext(37 + height - 1, 1);
        return height;
    }

    /**
     * Heights 4 and 5 map to animations 40 and 41, then hang mode 10, clearing the 0x20000 state.
     */
    private int beginHighClimb(int height) {
        setModeAndNext(40 + height - 4, 10);
        flags &= ~0x20000;
        return height;
    }

    /**
     * Scans the column ahead for blocked cells in the three rows from the feet up; on a hit, snaps
     * X and either stops (mode 1) or, when posY equals the params[3] recorded last tick, plays 11.
     * Returns 6 on a hit and 0 otherwise.
     */
    private int checkWall() {
        int tx;
        // The body covers columns tx - 1 and tx, so the column ahead is tx + 1 facing higher X or
        // tx - 2 facing lower X.
        int aheadX = (tx = posX + 2048 >> 12) + ((flags & 1) == 0 ? 1 : -2);
        int ty = posY >> 12;
        int hit = 0;
        for (int dy = 0; dy < 3; dy++) {
            if (isBlocked(tileAt(aheadX, ty - dy))) {
                hit |= 1 << dy;
            }
        }
        if (hit == 0) {
            return 0;
        }
        posX = tx << 12;
        if (posY != params[3]) {
            mode = 1;
        } else {
            setModeAndNext(11, 1);
        }
        return 6;
    }

    /**
     * Mode 2: plays 5; from frame 2 with forward held it hands over to mode 3, and on release
     * returns to mode 1 once the animation ends. Walls and missing floor are checked first, edge
     * reactions only when the animation has ended.
     */
    private void updateRun() {
        if ((GameCanvas.newKeys & 0x4021) != 0) {
            enterCombatStance();
            return;
        }
        setAnimation(5);
        if (checkWall() != 0) {
            return;
        }
        if (checkLanding(isAnimDone())) {
            return;
        }
        if (isForwardHeld()) {
            if (frame >= 2) {
                mode = 3;
                subMode = 0;
                updateCharge();
                return;
            }
        } else if (isAnimDone()) {
            mode = 1;
        }
    }

    /**
     * Mode 3: plays 7. Up or the facing diagonal starts mode 8 unless 0x100000 is set; a gap ahead
     * or releasing forward stops at a cell edge with 9.
     */
    private void updateCharge() {
        if ((GameCanvas.newKeys & 0x4021) != 0) {
            enterCombatStance();
            return;
        }
        setAnimation(7);
        if (checkWall() != 0) {
            return;
        }
        if (checkLanding(isAnimDone())) {
            return;
        }
        if (matchesInputFlags(GameCanvas.newKeys, flags) && (flags & 0x100000) == 0) {
            mode = 8;
            subMode = 0;
            return;
        }
        int tx = posX + 2048 >> 12;
        if (params[0] == 0 && !isSolid(tileAt(tx + ((flags & 1) == 0 ? 1 : -2), (posY >> 12) + 1))) {
            posX = tx << 12;
            setModeAndNext(9, 1);
            return;
        }
        if (!isForwardHeld()) {
            posX = tx << 12;
            setModeAndNext(9, 1);
        }
    }

    /**
     * Stops a move against a wall: a blocked cell ahead at feet or one row higher snaps X and
     * plays 24.
     */
    private boolean checkCeilingHit() {
        int tx;
        int aheadX = (tx = posX + 2048 >> 12) + ((flags & 1) == 0 ? 1 : -2);
        int ty = posY >> 12;
        if (!isBlocked(tileAt(aheadX, ty)) && !isBlocked(tileAt(aheadX, ty - 1))) {
            return false;
        }
        posX = tx << 12;
        setModeAndNext(24, 1);
        return true;
    }

    /**
     * Mode 4: plays 21; from frame 1 with forward held it continues in mode 5, and on release
     * returns to mode 1 when the animation ends.
     */
    private void updateJump() {
        setAnimation(21);
        if (checkCeilingHit()) {
            return;
        }
        if (checkLanding(isAnimDone())) {
            return;
        }
        if (isForwardHeld()) {
            if (frame >= 1) {
                mode = 5;
                return;
            }
        } else if (isAnimDone()) {
            mode = 1;
        }
    }

    /**
     * Mode 5: plays 23 and returns to mode 1 at its end unless a wall or missing floor intervenes.
     */
    private void updateFall() {
        setAnimation(23);
        if (checkCeilingHit()) {
            return;
        }
        if (checkLanding(isAnimDone())) {
            return;
        }
        if (isAnimDone()) {
            mode = 1;
        }
    }

    /**
     * Also records the fall start in params[3]. Returns true when the mode changed: a fall, or
     * with allowEdge a ledge-edge reaction.
     */
    private boolean checkLanding(boolean allowEdge) {
        params[3] = posY;
        if (params[0] != 0) {
            return false;
        }
        int tx = posX + 2048 >> 12;
        int ty;
        // From three rows below the map's last row on, nothing is done here.
        if ((ty = posY >> 12) - 3 >= GameCanvas.mapHeight) {
            return false;
        }
        boolean rightSolid = isSolid(tileAt(tx, ty + 1));
        boolean leftSolid = isSolid(tileAt(tx - 1, ty + 1));
        // Both columns solid: re-seat 15 px into the current row.
        if (rightSolid && leftSolid) {
            posY = (ty << 12) + 3840;
            return false;
        }
        // No floor at all: free fall from this height with zero speed.
        if (!rightSolid && !leftSolid) {
            params[4] = 0;
            mode = 7;
            flags &= ~0x20000;
            updateFreeFall();
            return true;
        }
        if (!allowEdge) {
            return false;
        }
        // One column solid: floor on the facing side gives mode 2, floor only behind gives mode 6,
        // which slides off the edge.
        if (leftSolid == ((flags & 1) != 0)) {
            posX = tx << 12;
            posY = (ty << 12) + 3840;
            mode = 2;
            subMode = 0;
        } else {
            posX = tx << 12;
            posY = (ty << 12) + 3840;
            mode = 6;
            subMode = 0;
            updateSlide();
        }
        return true;
    }

    /**
     * Mode 6: plays 30, then falls freely from the current height.
     */
    private void updateSlide() {
        setAnimation(30);
        if (isAnimDone()) {
            params[3] = posY;
            params[4] = 0;
            mode = 7;
            flags &= ~0x20000;
        }
    }

    /**
     * Uses the fall height in cells from params[3]: more than 10, or zero energy, kills with a
     * wide dust pair; 6 to 10 cells cost (cells - 5) * 16 energy, so 7 cells cost 32; 2 to 5 cells
     * spawn dust and call playMusic(-2); shorter falls land with 34, or enter the 0x20000 state
     * without head room.
     */
    private void landFromFall() {
        int fallTiles;
        if ((fallTiles = posY - params[3] >> 12) <= 10 && energy != 0) {
            if (fallTiles > 5) {
                if (takeDamage((fallTiles - 5) * 16)) {
                    spawnEffect(0, (posX >> 8) - 8, (posX >> 8) + 8, (posY >> 8) + 8 + 2);
                    setModeAndNext(35, 1);
                    return;
                }
            } else {
                if (fallTiles > 1) {
                    spawnEffect(1, (posX >> 8) - 8, (posX >> 8) + 8, (posY >> 8) + 8 + 2);
                    setModeAndNext(35, 1);
                    GameCanvas.playMusic(-2);
                    return;
                }
                if (!canMoveTo(true)) {
                    flags |= 0x20000;
                    mode = 1;
                    return;
                }
                setModeAndNext(34, 1);
            }
            return;
        }
        spawnEffect(0, (posX >> 8) - 12, (posX >> 8) + 12, (posY >> 8) + 8 + 2);
        energy = 0;
        setAnimation(36);
        mode = 9;
    }

    /**
     * Spawns a pair of effect actors from sprite 14 at leftX and rightX on layer 2; the shared
     * array is reused, so the second one also gets flag bit 0.
     */
    private static void spawnEffect(int anim, int leftX, int rightX, int y) {
        int[] effect = {anim, 1073741824, 2};
        new Actor(12, 14, leftX, y, effect);
        effect[1] |= 1;
        new Actor(12, 14, rightX, y, effect);
    }

    /**
     * Mode 7: the step grows by 512 per tick to a maximum of 3072 plus 256, giving 1, 3, 5, 7, 9,
     * 11 and then 13 px per tick. A carried fighter lands at once.
     */
    private void updateFreeFall() {
        if (params[0] != 0) {
            landFromFall();
            return;
        }
        if (animId != 36) {
            setAnimation(32);
        }
        int speed = params[4];
        posY += speed + 256;
        int nextSpeed;
        if ((nextSpeed = speed + 512) > 3072) {
            nextSpeed = 3072;
        }
        params[4] = nextSpeed;
        int tx = posX + 2048 >> 12;
        int ty;
        if ((ty = posY >> 12) - 3 >= GameCanvas.mapHeight) {
            energy = 0;
            setAnimation(36);
            mode = 9;
            return;
        }
        // Both columns solid in the row the feet enter: land on the floor and resolve the fall.
        boolean leftSolid = isSolid(tileAt(tx - 1, ty));
        boolean rightSolid = isSolid(tileAt(tx, ty));
        if (leftSolid && rightSolid) {
            snapToFloor();
            landFromFall();
            return;
        }
        // A fighter with no energy touching any floor enters mode 9.
        if (energy <= 0 && (leftSolid || rightSolid)) {
            mode = 9;
            return;
        }
        // One solid column pushes X a cell away from it.
        if (leftSolid) {
            tx++;
            posX = tx << 12;
        }
        if (rightSolid) {
            tx--;
            posX = tx << 12;
        }
        // Ledges are grabbed only during the first 96 px (24576) of a fall.
        if (posY - params[3] > 24576) {
            return;
        }
        // Tries three columns on the facing side for a ledge two rows up; offset moves X so the
        // grab lines up with it, and the fighter hangs in mode 10 with 42.
        int offset = 999;
        if ((flags & 1) != 0) {
            if (isLedgeSafe(tx - 1, tx - 0, ty - 2, ty - 3)) {
                offset = 1;
            } else if (isLedgeSafe(tx - 2, tx - 1, ty - 2, ty - 3)) {
                offset = 0;
            } else if (isLedgeSafe(tx - 3, tx - 2, ty - 2, ty - 3)) {
                offset = -1;
            }
        } else if (isLedgeSafe(tx + 0, tx - 1, ty - 2, ty - 3)) {
            offset = -1;
        } else if (isLedgeSafe(tx + 1, tx + 0, ty - 2, ty - 3)) {
            offset = 0;
        } else if (isLedgeSafe(tx + 2, tx + 1, ty - 2, ty - 3)) {
            offset = 1;
        }
        if (offset != 999) {
            posX = tx + offset << 12;
            posY = (ty + 1 << 12) + 3840;
            flags &= ~0x20000;
            mode = 10;
            setAnimation(42);
        }
    }

    /**
     * Scans six rows of the column ahead and the two body columns for a step: height h means row h
     * - 1 blocked with rows h and h + 1 free. Example: ahead rows 0 and 1 blocked and 2 and 3 free
     * give mask 3, and (3 & 0xE) == 2 gives height 2. Heights 4 and 5 may also be found one column
     * nearer.
     */
    private int chooseLedgeAction() {
        int tx;
        int aheadX = (tx = posX + 2048 >> 12) + ((flags & 1) == 0 ? 1 : -2);
        int frontX = tx + ((flags & 1) == 0 ? 0 : -1);
        int backX = tx + ((flags & 1) == 0 ? -1 : 0);
        int ty = posY >> 12;
        int aheadMask = 0;
        int frontMask = 0;
        int backMask = 0;
        for (int dy = 0; dy < 6; dy++) {
            if (isBlocked(tileAt(aheadX, ty - dy))) {
                aheadMask |= 1 << dy;
            }
            if (isBlocked(tileAt(frontX, ty - dy))) {
                frontMask |= 1 << dy;
            }
            if (isBlocked(tileAt(backX, ty - dy))) {
                backMask |= 1 << dy;
            }
        }
        int height;
        if ((aheadMask & 0x70) == 16 && (frontMask & 0x70) == 0) {
            height = 5;
        } else if ((frontMask & 0x70) == 16 && (backMask & 0x70) == 0) {
            height = -5;
        } else if ((aheadMask & 0x38) == 8 && (frontMask & 0x38) == 0) {
            height = 4;
        } else if ((frontMask & 0x38) == 8 && (backMask & 0x38) == 0) {
            height = -4;
        } else if ((aheadMask & 0x1c) == 4 && (frontMask & 0x1c) == 0) {
            height = 3;
        } else if ((aheadMask & 0xe) == 2 && (frontMask & 0xe) == 0) {
            height = 2;
        } else {
            // No step: a clear path ahead starts mode 8 and returns 0, anything else is a wall
            // (animation 11, returns 6).
            if ((aheadMask & 7) != 1 || (frontMask & 7) != 0) {
                if ((aheadMask & 7) == 0 && (frontMask & 7) == 0) {
                    mode = 8;
                    subMode = 1;
                    return 0;
                }
                setModeAndNext(11, 1);
                return 6;
            }
            height = 1;
        }
        // A step found in the body column moves X back one cell so the climb starts from the
        // column behind it.
        if (height < 0) {
            if ((flags & 1) == 0) {
                tx--;
            } else {
                tx++;
            }
            height = -height;
        }
        posX = tx << 12;
        posY = (ty << 12) + 3840;
        if (height < 4) {
            return beginClimb(height);
        }
        return beginHighClimb(height);
    }

    /**
     * One tick of mode 8's airborne move with the given animation. It first looks for a ledge
     * within three columns two rows up (for 26 and 27 also three rows up or a one-row step) and
     * hangs or climbs onto it; otherwise a wall ahead stops in mode 1, ground lands with 34, and
     * in the air the move continues with 28 or the counter animation 46.
     */
    private void updateLedge(int anim) {
        setAnimation(anim);
        snapToGround();
        int tx;
        int aheadX = (tx = posX + 2048 >> 12) + ((flags & 1) == 0 ? 1 : -2);
        int ty = posY >> 12;
        int offset = 999;
        int rise = 2;
        if ((flags & 1) != 0) {
            if (isLedgeSafe(tx, tx + 1, ty - 2, ty - 3)) {
                offset = 2;
            } else if (isLedgeSafe(tx - 1, tx, ty - 2, ty - 3)) {
                offset = 1;
            } else if (isLedgeSafe(tx - 2, tx - 1, ty - 2, ty - 3)) {
                offset = 0;
            } else if (anim == 27 || anim == 26) {
                if (isLedgeSafe(tx, tx + 1, ty - 3, ty - 4)) {
                    offset = 2;
                    rise = 1;
                } else if (isLedgeSafe(tx - 1, tx, ty - 3, ty - 4)) {
                    offset = 1;
                    rise = 1;
                } else if (isLedgeSafe(tx - 2, tx - 1, ty - 3, ty - 4)) {
                    offset = 0;
                    rise = 1;
                } else if (isLedgeClear(tx, tx + 1, ty - 1, ty - 2)) {
                    offset = 2;
                    rise = 0;
                } else if (isLedgeClear(tx - 1, tx, ty - 1, ty - 2)) {
                    offset = 1;
                    rise = 0;
                } else if (isLedgeClear(tx - 2, tx - 1, ty - 1, ty - 2)) {
                    offset = 0;
                    rise = 0;
                }
            }
        } else if (isLedgeSafe(tx - 1, tx - 2, ty - 2, ty - 3)) {
            offset = -2;
        } else if (isLedgeSafe(tx, tx - 1, ty - 2, ty - 3)) {
            offset = -1;
        } else if (isLedgeSafe(tx + 1, tx, ty - 2, ty - 3)) {
            offset = 0;
        } else if (anim == 27 || anim == 26) {
            if (isLedgeSafe(tx - 1, tx - 2, ty - 3, ty - 4)) {
                offset = -2;
                rise = 1;
            } else if (isLedgeSafe(tx, tx - 1, ty - 3, ty - 4)) {
                offset = -1;
                rise = 1;
            } else if (isLedgeSafe(tx + 1, tx, ty - 3, ty - 4)) {
                offset = 0;
                rise = 1;
            } else if (isLedgeClear(tx - 1, tx - 2, ty - 1, ty - 2)) {
                offset = -2;
                rise = 0;
            } else if (isLedgeClear(tx, tx - 1, ty - 1, ty - 2)) {
                offset = -1;
                rise = 0;
            } else if (isLedgeClear(tx + 1, tx, ty - 1, ty - 2)) {
                offset = 0;
                rise = 0;
            }
        }
        if (offset != 999) {
            posX = tx + offset << 12;
            // rise 2 hangs with the feet 1 px above the row edge two below the checked row; rise 0
            // is a one-row step handled as a climb.
            posY = (ty + rise << 12) - 256;
            flags &= ~0x20000;
            if (rise == 0) {
                beginClimb(1);
                return;
            }
            mode = 10;
            setAnimation(42);
            return;
        }
        // In the air the animation decides: 27 and 26 continue as 28, or as the counter 46 when
        // isCounterReady holds, and 28 and 109 end in mode 1.
        boolean aheadBlocked = isBlocked(tileAt(aheadX, ty));
        boolean aheadHeadBlocked = isBlocked(tileAt(aheadX, ty - 1));
        if (!aheadBlocked && !aheadHeadBlocked) {
            boolean rightSolid = isSolid(tileAt(tx, ty));
            boolean leftSolid = isSolid(tileAt(tx - 1, ty));
            if (!rightSolid && !leftSolid) {
                if (anim != 28 && anim != 109) {
                    if (isAnimDone()) {
                        if (isCounterReady()) {
                            subMode = 5;
                            return;
                        }
                        subMode = 2;
                    }
                } else {
                    if (isAnimDone()) {
                        mode = 1;
                        return;
                    }
                    if (isCounterReady()) {
                        subMode = 5;
                        updateLedgeAction();
                        return;
                    }
                }
                return;
            }
            posX = tx << 12;
            posY = (ty << 12) - 256;
            setModeAndNext(34, 1);
            return;
        }
        posX = tx << 12;
        mode = 1;
    }

    /**
     * True for up keys 0x404 or for the diagonal key toward the facing: 8 facing higher X, 2
     * facing lower X.
     */
    private static boolean matchesInputFlags(int keys, int facingFlags) {
        if ((keys & 0x404) == 0 && ((keys & 8) == 0 || (facingFlags & 1) != 0)
                && ((keys & 2) == 0 || (facingFlags & 1) == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Needs up or the facing diagonal held, at least 10 power, and cell type 6 at the position.
     */
    private boolean isCounterReady() {
        if (matchesInputFlags(GameCanvas.prevKeys, flags) && params[5] >= 10
                && 6 == tileAt(posX >> 12, posY >> 12)) {
            return true;
        }
        return false;
    }

    /**
     * If either body column has a blocked cell two rows up with free space one row up, lowers posY
     * to 1 px above the next row edge so the ledge check lines up.
     */
    private void adjustLedge() {
        int tx = posX + 2048 >> 12;
        int ty = posY >> 12;
        if (isBlocked(tileAt(tx, ty - 2)) && !isBlocked(tileAt(tx, ty - 1))
                || isBlocked(tileAt(tx - 1, ty - 2)) && !isBlocked(tileAt(tx - 1, ty - 1))) {
            posY = (ty + 1 << 12) - 256;
        }
    }

    /**
     * Mode 8: subMode 0 plays 27 and 1 plays 26 (both realign first), 2 plays 28, 5 plays 46 while
     * the counter holds and costs 10 power every tick, otherwise 7 plays 109; subMode 6 plays 83
     * and then 84 and continues as 2.
     */
    private void updateLedgeAction() {
        switch (subMode) {
            case 0:
                adjustLedge();
                updateLedge(27);
                return;
            case 1:
                adjustLedge();
                updateLedge(26);
                return;
            case 2:
                updateLedge(28);
                return;
            case 5:
                if (isCounterReady()) {
                    params[5] -= 10;
                    updateLedge(46);
                    return;
                }
                subMode = 7;
                updateLedgeAction();
                return;
            case 6:
                setAnimation(83);
                if (isAnimDone()) {
                    setAnimation(84);
                    subMode = 2;
                    return;
                }
                break;
            case 7:
                updateLedge(109);
                break;
            default:
                break;
        }
    }

    /**
     * Mode 9: releases a held rope, then keeps the fighter falling without edge reactions until it
     * lands, showing animation 36.
     */
    private void updateDying() {
        if ((flags & 0x40000) != 0) {
            target.mode = 0;
            mode = 1;
            params[0] = 0;
            flags &= ~0x40000;
        }
        if (checkLanding(false)) {
            return;
        }
        setAnimation(36);
    }

    /**
     * Probes 32 px toward higher X and 64 px up for head room to decide the 0x20000 state,
     * restores the position the probe moved, and plays 44 into mode 1.
     */
    private void climbOntoLedge() {
        posX += 8192;
        posY -= 16384;
        if (!canMoveTo(true)) {
            flags |= 0x20000;
        }
        posX -= 8192;
        posY += 16384;
        setModeAndNext(44, 1);
    }

    /**
     * Mode 10: up, forward or the facing diagonal climbs. Down drops into mode 1, or into mode 11
     * when a free rope is faced within 32 px horizontally and the fighter is between 16 and 48 px
     * below its anchor.
     */
    private void updateLedgeHang() {
        setAnimation(42);
        posX = posX + 2048 & ~0xfff;
        if ((GameCanvas.newKeys & 0x404) == 0 && !isForwardDiagonalPressed() && !isForwardPressed()) {
            if ((GameCanvas.newKeys & 0x900) != 0) {
                for (int idx = 0; idx < GameCanvas.doorCount; idx++) {
                    Actor other;
                    if ((other = GameCanvas.doorObjs[idx]).mode == 0 && isFacingTowards(other)
                            && Math.abs(posX - other.posX) < 8192 && posY - other.posY > 4096
                            && posY - other.posY < 12288) {
                        mode = 11;
                        return;
                    }
                }
                mode = 1;
            }
            return;
        }
        climbOntoLedge();
    }

    /**
     * Mode 11: plays 54, then grabs any free rope within 32 px horizontally and 64 px vertically,
     * starting at link 0 when within 48 px of the anchor or link 2 below; rope and fighter are
     * linked both ways, the rope hold flag 0x40000 is set and the rope's pump timers reset.
     */
    final void updateHunt() {
        setAnimation(54);
        if (isAnimDone()) {
            mode = 1;
            for (int idx = 0; idx < GameCanvas.doorCount; idx++) {
                Actor other;
                if ((other = GameCanvas.doorObjs[idx]).mode == 0 && Math.abs(posX - other.posX) < 8192
                        && Math.abs(posY - other.posY) < 16384) {
                    if (posY - other.posY <= 12288) {
                        other.params[1] = 0;
                    } else {
                        other.params[1] = 2;
                    }
                    other.mode = 1;
                    other.target = this;
                    target = other;
                    mode = 1;
                    setAnimation(47);
                    target.resetTimers();
                    flags |= 0x40000;
                }
            }
        }
    }

    /**
     * Mode 2, after activate: whenever the current enemy is gone, one is taken from energy and
     * another enemy spawns 8 px up in patrol subMode 5 with a 10-tick wait. With a count of 3,
     * enemies spawn at 2, 1 and 0, and at -1 script command subMode runs and the spawner returns
     * to mode 1.
     */
    private void updateSpawnerPhase() {
        if (mode == 2 && target == null) {
            energy--;
            if (energy < 0) {
                GameCanvas.runScriptCommand(subMode, 0);
                mode = 1;
                return;
            }
            if (chance(50)) {
                params[4] = 0;
            } else {
                params[4] = 1;
            }
            // params[4] doubles as the new enemy's init[4], so 0 or 1 sets its facing while its
            // start mode stays 0.
            target = new Actor(458754, 0, posX >> 8, (posY >> 8) - 8, params);
            target.flags |= 0xc0000000;
            target.groupId = -2;
            target.mode = 1;
            target.subMode = 5;
            target.params[10] = 10;
            int[] effect = {2, 1073741824, 1};
            new Actor(12, 14, posX >> 8, posY >> 8, effect);
        }
    }

    /**
     * Runs the phase timer (timed when params[0] and params[2] are both non-negative,
     * countdown-driven otherwise), then the kind's collision. Kind 131079 calls playMusic(-2) on
     * frame 0 of phase 1, and kind 131080 calls it and setShake(8) on entering phase 0.
     */
    private void updateLooping() {
        int previousMode = mode;
        if (params[0] >= 0 && params[2] >= 0) {
            updateTimedLoop();
        } else {
            updateRandomLoop();
        }
        if (kind == 131079 && mode == 1 && frame == 0) {
            GameCanvas.playMusic(-2);
        }
        updateTrigger();
        if (kind == 131080 && mode == 0 && previousMode != 0) {
            GameCanvas.playMusic(-2);
            GameCanvas.setShake(8);
        }
    }

    /**
     * Four phases: 0 waits subMode ticks, 1 plays its animation once, 2 waits params[2] ticks, 3
     * plays once and reloads params[0]. A countdown that is 0 or negative does not expire, so that
     * phase holds until switchSequence changes it.
     */
    private void updateRandomLoop() {
        if (boosted) {
            return;
        }
        switch (mode) {
            case 0:
                if (subMode > 0) {
                    subMode--;
                    if (subMode == 0) {
                        mode = 1;
                    }
                }
                break;
            case 1:
                if (isAnimDone()) {
                    mode = 2;
                    subMode = params[2];
                }
                break;
            case 2:
                if (subMode > 0) {
                    subMode--;
                    if (subMode == 0) {
                        mode = 3;
                    }
                }
                break;
            case 3:
                if (isAnimDone()) {
                    mode = 0;
                    subMode = params[0];
                }
                break;
            default:
                break;
        }
        // Each phase has its own animation, 4 * variant + phase.
        setAnimation((params[4] << 2) + mode);
    }

    private void updateTimedLoop() {
        // Timed mode ignores subMode and derives the phase from GameCanvas.tick every call.
        int length0 = params[0];
        int length1 = params[1];
        int length2 = params[2];
        int length3 = params[3];
        int cycleLength = length0 + length1 + length2 + length3;
        // params[5] offsets this object's phase against the global tick. Example: lengths 10, 4,
        // 20, 4 (sum 38) and cycleTick = 12 give mode 1 with frame 2.
        int cycleTick = (GameCanvas.tick + params[5]) % cycleLength;
        int phaseTick = 0;
        if (cycleTick < length0) {
            mode = 0;
        } else if (cycleTick < length0 + length1) {
            mode = 1;
            phaseTick = cycleTick - length0;
        } else if (cycleTick < length0 + length1 + length2) {
            mode = 2;
        } else {
            mode = 3;
            phaseTick = cycleTick - (length0 + length1 + length2);
        }
        // The frame is forced to the tick within phases 1 and 3 and to 0 in the waiting phases,
        // which is why loadParams sizes phases 1 and 3 from their frame counts.
        setAnimation((params[4] << 2) + mode);
        frame = phaseTick;
    }

    /**
     * Collision for the repeating hazards, tested against the player and every enemy with nonzero
     * visibility.
     */
    private void updateTrigger() {
        switch (kind) {
            // Kind 6 hurts through pushFrom, only in phase 0, over the box stretched across all
            // copies.
            case 6:
                if (mode == 0) {
                    int[] box = getBounds();
                    if (params[7] > 0) {
                        box[2] += (params[6] - 1) * params[7];
                    } else {
                        box[0] += (params[6] - 1) * params[7];
                    }
                    pushFrom(box, player);
                    for (int idx = 0; idx < GameCanvas.enemyCount; idx++) {
                        if (GameCanvas.enemyObjs[idx].visibilityFlags != 0) {
                            pushFrom(box, GameCanvas.enemyObjs[idx]);
                        }
                    }
                }
                break;
            case 131079: {
                // Kind 131079 carries fighters only in phase 0, the first half of phase 1 and the
                // second half of phase 3.
                if (mode != 0 && (mode != 1 || frame > params[1] >> 1) && (mode != 3 || frame < params[3] >> 1)) {
                    break;
                }
                int[] box = getBounds();
                if (params[7] > 0) {
                    box[2] += (params[6] - 1) * params[7];
                } else {
                    box[0] += (params[6] - 1) * params[7];
                }
                // The box is widened 8 px each side, 24 px more where solid ground continues
                // beyond it, and its top is rounded to the nearest 8-pixel line minus 1 px.
                box[0] -= 2048;
                box[2] += 2048;
                int ty = box[1] + 2048 >> 12;
                if (isSolid(tileAt(box[0] >> 12, ty))) {
                    box[0] -= 6144;
                }
                if (isSolid(tileAt(box[2] >> 12, ty))) {
                    box[2] += 6144;
                }
                box[1] = (box[1] + 2048 & ~0x7ff) - 256;
                placeAbove(box, player);
                for (int idx = 0; idx < GameCanvas.enemyCount; idx++) {
                    if (GameCanvas.enemyObjs[idx].visibilityFlags != 0) {
                        placeAbove(box, GameCanvas.enemyObjs[idx]);
                    }
                }
                break;
            }
            // Kind 131080 uses a box narrowed by 4 px each side.
            case 131080: {
                int[] box = getBounds();
                if (params[7] > 0) {
                    box[2] += (params[6] - 1) * params[7];
                } else {
                    box[0] += (params[6] - 1) * params[7];
                }
                box[0] += 1024;
                box[2] -= 1024;
                // Entering phase 0 spawns dust once; target marks that the dust was spawned until
                // the phase changes.
                if (mode == 0) {
                    if (target == null) {
                        spawnEffect(0, (posX >> 8) - 8, (posX >> 8) + 40, box[3] >> 8);
                        target = player;
                    }
                } else {
                    target = null;
                }
                clampToTarget(box, player);
                for (int idx = 0; idx < GameCanvas.enemyCount; idx++) {
                    if (GameCanvas.enemyObjs[idx].visibilityFlags != 0) {
                        clampToTarget(box, GameCanvas.enemyObjs[idx]);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Lifts a fighter standing in the box onto its top and records that Y in params[0], which
     * snapToFloor and checkLanding treat as carried. A player hanging in mode 10 who touches it
     * climbs instead; a fighter whose last Y was more than 12 px below the top, or a player in
     * mode 0, is left alone.
     */
    private void placeAbove(int[] box, Actor other) {
        if (other == player && other.mode == 10 && overlapsRect(box, other.getBounds())) {
            other.climbOntoLedge();
            return;
        }
        if (other.posX >= box[0] && other.posX <= box[2] && other.posY >= box[1] && other.posY <= box[3]) {
            if (other.params[2] > box[1] + 3072) {
                return;
            }
            if (other == player && other.mode == 0) {
                return;
            }
            other.posY = box[1];
            other.params[0] = other.posY;
        }
    }

    private void pushFrom(int[] box, Actor other) {
        if (other.energy <= 0) {
            return;
        }
        int[] otherBox;
        (otherBox = other.getBounds())[0] = other.posX - 3072;
        // The body box used for damage is 24 px each side of the centre, 4 px shorter at the top,
        // at most 8 px below the feet minus 2 px, and shifted 8 px toward the facing during a rope
        // hold.
        otherBox[2] = other.posX + 3072;
        otherBox[1] += 1024;
        if (other.posY + 2048 < otherBox[3]) {
            otherBox[3] = other.posY + 2048;
        }
        otherBox[3] -= 512;
        if ((other.flags & 0x40000) != 0) {
            if ((other.flags & 1) != 0) {
                otherBox[0] += 2048;
                otherBox[2] += 2048;
            } else {
                otherBox[0] -= 2048;
                otherBox[2] -= 2048;
            }
        }
        // The player takes 40, or 1000 in timed mode; other fighters take 900, which onDamaged
        // turns into an instant finish for type 8 and otherwise exceeds every maxEnergy value.
        if (overlapsRect(box, otherBox)) {
            if (other == player) {
                other.takeDamage(GameCanvas.timedMode ? 1000 : 40);
                return;
            }
            other.takeDamage(900);
        }
    }

    /**
     * In phase 3, unless boosted, an overlapping living fighter takes 1000. Otherwise it is pushed
     * 16 px clear of the box, toward the side it came from according to last tick's X in
     * params[1], or the nearer half when it has not moved.
     */
    private void clampToTarget(int[] box, Actor other) {
        if (other.energy <= 0) {
            return;
        }
        int[] otherBox;
        (otherBox = other.getBounds())[0] = other.posX - 2048;
        otherBox[2] = other.posX + 2048;
        if (overlapsRect(box, otherBox)) {
            if (mode == 3 && !boosted) {
                other.takeDamage(1000);
                return;
            }
            int middle = box[0] + box[2] >> 1;
            if (other.params[1] > other.posX) {
                middle = box[0];
            }
            if (other.params[1] < other.posX) {
                middle = box[2];
            }
            if (other.posX > middle) {
                if (other.posX < box[2] + 4096) {
                    other.posX = box[2] + 4096;
                    return;
                }
            } else if (other.posX > box[0] - 4096) {
                other.posX = box[0] - 4096;
            }
        }
    }

    /**
     * Event handler for hazards whose phases wait on -1 or -2. Events 0 and 1 open or close:
     * result 2 starts phase 1 from 0 or reverses phase 3, result 1 starts phase 3 from 2 or
     * reverses phase 1. Events 2 and 3 count up and down in params[8], firing event 0 when the
     * count reaches params[5] and event 1 when it returns to 0.
     */
    private void switchSequence(int event) {
        int nextSeq = 0;
        switch (event) {
            case 0:
                if (params[0] == -2) {
                    nextSeq = 2;
                    break;
                }
                if (params[2] == -2) {
                    nextSeq = 1;
                    break;
                }
                if (mode == 0 && params[0] == -1) {
                    nextSeq = 2;
                    break;
                }
                if (mode == 2 && params[2] == -1) {
                    nextSeq = 1;
                }
                break;
            case 1:
                if (params[0] == -2) {
                    nextSeq = 1;
                    break;
                }
                if (params[2] == -2) {
                    nextSeq = 2;
                }
                break;
            case 2:
                // Example: with params[5] = 3, the third event 2 fires event 0, and three events 3
                // bring the count back to 0 and fire event 1.
                params[8]++;
                if (params[8] == params[5]) {
                    switchSequence(0);
                }
                break;
            case 3:
                params[8]--;
                if (params[8] == 0) {
                    switchSequence(1);
                }
                break;
            default:
                break;
        }
        switch (nextSeq) {
            case 1:
                switch (mode) {
                    case 1: {
                        subMode = 0;
                        mode = 3;
                        int oldFrame = frame;
                        int oldLast = sprite.getTileCount(animId) - 1;
                        setAnimation(params[4] * 4 + mode);
                        int newLast = sprite.getTileCount(animId) - 1;
                        // A one-frame phase has oldLast = 0; jumping to the other end avoids
                        // dividing by zero.
                        if (oldLast == 0) {
                            frame = newLast;
                            break;
                        }
                        // Reversing mid-phase keeps the visual position by mapping progress
                        // backwards. Example: oldLast 7, oldFrame 2, newLast 5 gives 5 * 5 / 7 = 3.
                        frame = newLast * (oldLast - oldFrame) / oldLast;
                        break;
                    }
                    case 2:
                        subMode = 0;
                        mode = 3;
                        setAnimation(params[4] * 4 + mode);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (mode) {
                    case 0:
                        subMode = 0;
                        mode = 1;
                        setAnimation(params[4] * 4 + mode);
                        return;
                    case 3: {
                        subMode = 0;
                        mode = 1;
                        int oldFrame = frame;
                        int oldLast = sprite.getTileCount(animId) - 1;
                        setAnimation(params[4] * 4 + mode);
                        int newLast = sprite.getTileCount(animId) - 1;
                        if (oldLast == 0) {
                            frame = newLast;
                            return;
                        }
                        frame = newLast * (oldLast - oldFrame) / oldLast;
                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // rope swing: params[2] is angular speed, params[3] the angle (both 8 fractional bits)
    private void updateRopeSwing() {
        int speed = params[2];
        int angle = params[3];
        // Step: angle += 2 * speed and speed -= 2 * cosOf(angle >> 8); a change of the angle's
        // sign removes an eighth of the speed. Skipped at rest and while boosted, unless the
        // player rides.
        if ((!boosted || mode == 1 && target == player) && (speed != 0 || angle != 0)) {
            angle += speed << 1;
            speed -= cosOf(angle >> 8) << 1;
            int prevSign = subMode;
            subMode = angle > 0 ? 1 : -1;
            if (prevSign != subMode) {
                speed -= speed >> 3;
            }
        }
        // While ridden, the rider's control code edits params[2]/[3] directly, so the locals are
        // written back before it runs and reloaded after; the rider is then moved to the grip
        // point.
        if (mode == 1) {
            if (target == player) {
                params[2] = speed;
                params[3] = angle;
                player.updatePlayerControl();
                speed = params[2];
                angle = params[3];
            } else if (!boosted) {
                params[2] = speed;
                params[3] = angle;
                updateMountedControl();
                speed = params[2];
                angle = params[3];
            }
            if (mode == 1) {
                placeNear(target);
            }
        }
        int found;
        // A player in mode 7 or 8 grabs a free rope (mode 0) only if not already riding one (no
        // 0x40000) and findGripSegment finds a segment.
        if ((player.mode == 8 || player.mode == 7) && player.target != this && (player.flags & 0x40000) == 0
                && mode == 0 && (found = findGripSegment(player)) >= 0) {
            // Grabbing calls GameCanvas.setInputLock(4) and stores the grip link from
            // findGripSegment.
            GameCanvas.setInputLock(4);
            params[1] = found;
            mode = 1;
            target = player;
            player.target = this;
            // A swinging rope gets a push of 512 angle and 1280 speed in the grabbing player's
            // facing direction.
            if ((flags & 0x400000) == 0) {
                if ((player.flags & 1) != 0) {
                    angle -= 512;
                    speed -= 1280;
                } else {
                    angle += 512;
                    speed += 1280;
                }
                params[2] = speed;
                params[3] = angle;
            }
            placeNear(player);
            // The player holds the rope (0x40000), leaves the stance and idles in mode 1 with 47.
            player.flags |= 0x40000;
            player.leaveCombatStance();
            player.mode = 1;
            player.setAnimation(47);
        }
        // The angle is clamped to ±20480 (±80 after >> 8) with speed stopped there; when both
        // values fall in 0..127 the rope comes to rest.
        if (angle < -20480) {
            angle = -20480;
            speed = 0;
        }
        if (angle > 20480) {
            angle = 20480;
            speed = 0;
        }
        if ((angle & ~0x7f) == 0 && (speed & ~0x7f) == 0) {
            speed = 0;
            angle = 0;
        }
        params[2] = speed;
        params[3] = angle;
    }

    /**
     * Moves other to link params[1] along the rope direction, 8 px per link, and 40 px lower; for
     * the player that Y is also stored as carried, so floor snapping is skipped.
     */
    private void placeNear(Actor other) {
        int dist = params[1] * 2048;
        int angle = params[3] >> 8;
        int dx = dist * cosOf(angle) >> 8;
        int dy = dist * sinOf(angle) >> 8;
        other.posX = posX + dx;
        other.posY = posY + dy + 10240;
        if (other == player) {
            other.params[0] = other.posY;
        }
    }

    /**
     * Detaches rider and rope, clears the carried Y, and starts the airborne mode 8 at once.
     */
    private void jumpOffRope() {
        target.mode = 0;
        target.target = null;
        params[0] = 0;
        mode = 8;
        subMode = 0;
        flags &= ~0x40000;
        leaveCombatStance();
        updateLedgeAction();
    }

    /**
     * Rope input: diagonal keys jump off in that direction; holding a direction pumps a swinging
     * rope or turns on the straight one; up climbs two links or, at the top, steps onto a nearby
     * ledge; down descends two links or lets go at the bottom; attack enters the stance on the
     * rope. tapState 4 or 6 only flips facing.
     */
    private void updatePlayerControl() {
        Actor mount = target;
        if (GameCanvas.tapState != 4 && GameCanvas.tapState != 6) {
            if ((GameCanvas.newKeys & 2) != 0) {
                flags |= 1;
                jumpOffRope();
            } else if ((GameCanvas.newKeys & 8) != 0) {
                flags &= ~1;
                jumpOffRope();
            } else if ((GameCanvas.prevKeys & 0x2040) != 0) {
                if ((mount.flags & 0x400000) != 0) {
                    if ((GameCanvas.newKeys & 0x2040) != 0) {
                        flags ^= 1;
                    }
                } else {
                    // Pumping toward higher X works only at an angle of 0 or below: at rest it
                    // kicks to -1280, otherwise gains 256 of angle and (20480 + angle) / 80 of
                    // speed; when the speed already runs the other way it damps an eighth of the
                    // angle. Example: angle -5120, speed 100 gives -4864 and 100 + 15616 / 80 =
                    // 295.
                    int speed = mount.params[2];
                    int angle;
                    if ((angle = mount.params[3]) <= 0) {
                        if (speed >= 0) {
                            if (angle > -1280) {
                                angle = -1280;
                            } else {
                                angle += 256;
                            }
                            speed += (20480 + angle) / 80;
                        } else if (angle < -1280) {
                            angle -= angle >> 3;
                        }
                        mount.params[2] = speed;
                        mount.params[3] = angle;
                    }
                    if ((flags & 0x80000) != 0) {
                        setAnimation((flags & 1) == 0 ? 57 : 58);
                    } else {
                        setAnimation((flags & 1) == 0 ? 50 : 51);
                    }
                    frame = 0;
                    frameTick = 0;
                }
            } else if ((GameCanvas.prevKeys & 0x1010) != 0) {
                if ((mount.flags & 0x400000) != 0) {
                    if ((GameCanvas.newKeys & 0x1010) != 0) {
                        flags ^= 1;
                    }
                } else {
                    int speed = mount.params[2];
                    int angle;
                    if ((angle = mount.params[3]) >= 0) {
                        if (speed <= 0) {
                            if (angle < 1280) {
                                angle = 1280;
                            } else {
                                angle -= 256;
                            }
                            speed -= (20480 - angle) / 80;
                        } else if (angle > 1280) {
                            angle -= angle >> 3;
                        }
                        mount.params[2] = speed;
                        mount.params[3] = angle;
                    }
                    if ((flags & 0x80000) != 0) {
                        setAnimation((flags & 1) != 0 ? 57 : 58);
                    } else {
                        setAnimation((flags & 1) != 0 ? 50 : 51);
                    }
                    frame = 0;
                    frameTick = 0;
                }
            } else if ((GameCanvas.prevKeys & 0x404) != 0) {
                int speed = mount.params[2];
                int angle = mount.params[3];
                if (speed == 0 && angle == 0) {
                    if (animId != 47 && animId != 56 && (animId != 48 || frame != 0)) {
                        if (animId != 48 && isAnimDone()) {
                            if ((flags & 0x80000) != 0) {
                                setAnimation(56);
                            } else {
                                setAnimation(47);
                            }
                        }
                    } else {
                        leaveCombatStance();
                        if (mount.params[1] - 2 >= 0) {
                            mount.params[1] -= 2;
                            setAnimation(48);
                        } else {
                            // From the top link it looks for a clear ledge two or one rows up
                            // beside the anchor, facing side first, and climbs with 52 or 53 after
                            // releasing the rope.
                            int tx = mount.posX >> 12;
                            int ty = mount.posY >> 12;
                            int dir = 0;
                            if ((flags & 1) != 0) {
                                if (isLedgeClear(tx, tx + 1, ty - 2, ty - 3)) {
                                    dir = -2;
                                } else if (isLedgeClear(tx, tx + 1, ty - 1, ty - 2)) {
                                    dir = -1;
                                } else if (isLedgeClear(tx, tx - 1, ty - 2, ty - 3)) {
                                    dir = 2;
                                } else if (isLedgeClear(tx, tx - 1, ty - 1, ty - 2)) {
                                    dir = 1;
                                }
                            } else if (isLedgeClear(tx, tx - 1, ty - 2, ty - 3)) {
                                dir = 2;
                            } else if (isLedgeClear(tx, tx - 1, ty - 1, ty - 2)) {
                                dir = 1;
                            } else if (isLedgeClear(tx, tx + 1, ty - 2, ty - 3)) {
                                dir = -2;
                            } else if (isLedgeClear(tx, tx + 1, ty - 1, ty - 2)) {
                                dir = -1;
                            }
                            if (dir != 0) {
                                mount.mode = 0;
                                mount.target = null;
                                params[0] = 0;
                                flags &= ~0x40000;
                                if (dir > 0) {
                                    flags &= ~1;
                                } else {
                                    flags |= 1;
                                    dir = -dir;
                                }
                                setModeAndNext(dir == 2 ? 52 : 53, 1);
                            } else {
                                setAnimation(47);
                            }
                        }
                    }
                } else {
                    // While swinging, up or down shrinks angle and speed by span / (span + 2): at
                    // link 6, angle 4000 becomes 3000.
                    int span = mount.params[1];
                    mount.params[3] = span * angle / (span + 2);
                    mount.params[2] = span * speed / (span + 2);
                }
            } else if ((GameCanvas.prevKeys & 0x900) != 0) {
                int speed = mount.params[2];
                int angle = mount.params[3];
                if (speed == 0 && angle == 0) {
                    // The lowest grip allowed is params[0] − 4 (− 6 for hanging ropes), matching
                    // findGripSegment.
                    int span = (mount.flags & 0x400000) != 0 ? 6 : 4;
                    if (mount.params[1] + 2 <= mount.params[0] - span) {
                        mount.params[1] += 2;
                        setAnimation(49);
                        leaveCombatStance();
                    } else if ((GameCanvas.newKeys & 0x900) == 0 && (mount.flags & 0x400000) == 0) {
                        setAnimation(47);
                    } else {
                        mount.mode = 0;
                        mode = 1;
                        params[0] = 0;
                        flags &= ~0x40000;
                        leaveCombatStance();
                        GameCanvas.newKeys = 0;
                    }
                } else {
                    int span = mount.params[1];
                    mount.params[3] = span * angle / (span + 2);
                    mount.params[2] = span * speed / (span + 2);
                }
            } else if ((GameCanvas.newKeys & 0x4021) != 0) {
                if (animId == 47) {
                    flags |= 0x80000;
                    cmdIndex = -1;
                    subMode = 55;
                    params[7] = 56;
                    params[6] = -1;
                    params[11] = -1;
                    params[12] = -1;
                    setAnimation(subMode);
                }
            } else if (animId != 47 && animId != 56 && (isAnimDone() || frame == 0)) {
                if ((flags & 0x80000) != 0) {
                    setAnimation(56);
                } else {
                    setAnimation(47);
                }
            }
        } else {
            flags ^= 1;
        }
        // tapState returns to 0 unless bit 0 is set.
        if ((GameCanvas.tapState & 1) == 0) {
            GameCanvas.tapState = 0;
        }
    }

    /**
     * A ledge at (x0, y0): that cell solid, the cell above it (y1) free, and both cells in column
     * x1 free.
     */
    static final boolean isLedgeClear(int x0, int x1, int y0, int y1) {
        if (isSolid(tileAt(x0, y0)) && !isSolid(tileAt(x0, y1)) && !isSolid(tileAt(x1, y0))
                && !isSolid(tileAt(x1, y1))) {
            return true;
        }
        return false;
    }

    /**
     * Also needs the three cells below (x1, y0) free, so the body has room to hang there.
     */
    static final boolean isLedgeSafe(int x0, int x1, int y0, int y1) {
        if (isLedgeClear(x0, x1, y0, y1) && !isSolid(tileAt(x1, y0 + 1)) && !isSolid(tileAt(x1, y0 + 2))
                && !isSolid(tileAt(x1, y0 + 3))) {
            return true;
        }
        return false;
    }

    /**
     * Clears the pump state that updateMountedControl keeps in params[4] and params[5].
     */
    final void resetTimers() {
        params[4] = 0;
        params[5] = 0;
    }

    /**
     * Enemy rider on a swinging rope: only in hanging subModes 2 and 4, it pumps in the direction
     * in params[5], reversing whenever the speed changes sign against last tick's speed in
     * params[4], faces the player and plays 57 or 58.
     */
    private void updateMountedControl() {
        if (target.subMode != 2 && target.subMode != 4) {
            return;
        }
        int speed = params[2];
        int angle = params[3];
        if (speed == 0 && angle == 0) {
            params[5] = 1;
        }
        if (params[4] < 0 && speed > 0) {
            params[5] = -1;
        }
        if (params[4] > 0 && speed < 0) {
            params[5] = 1;
        }
        params[4] = speed;
        if (player.posX < target.posX) {
            target.flags |= 1;
        } else {
            target.flags &= ~1;
        }
        if (params[5] == -1) {
            if (angle <= 0) {
                if (speed >= 0) {
                    if (angle > -1280) {
                        angle = -1280;
                    } else {
                        angle += 256;
                    }
                    speed += (20480 + angle) / 80;
                } else if (angle < -1280) {
                    angle -= angle >> 3;
                }
            }
            target.setAnimation((target.flags & 1) == 0 ? 57 : 58);
            target.frame = 0;
            target.frameTick = 0;
            params[2] = speed;
            params[3] = angle;
        }
        if (params[5] == 1) {
            if (angle >= 0) {
                if (speed <= 0) {
                    if (angle < 1280) {
                        angle = 1280;
                    } else {
                        angle -= 256;
                    }
                    speed -= (20480 - angle) / 80;
                } else if (angle > 1280) {
                    angle -= angle >> 3;
                }
            }
            target.setAnimation((target.flags & 1) != 0 ? 57 : 58);
            target.frame = 0;
            target.frameTick = 0;
            params[2] = speed;
            params[3] = angle;
        }
    }

    /**
     * Returns the even link index where other can grab, or -1. other must be level with or below
     * the anchor, within the rope length horizontally and length + 64 px below, and a 24-pixel
     * reach box on its facing side must overlap the swung part. The link counts from 24 px below
     * the anchor, 8 px per link, leaves 4 links (6 straight) below and rounds down to even.
     */
    private int findGripSegment(Actor other) {
        if (other.posY < posY) {
            return -1;
        }
        int length = 2048 * params[0];
        if (other.posX > posX + length) {
            return -1;
        }
        if (other.posX < posX - length) {
            return -1;
        }
        if (other.posY > posY + length + 16384) {
            return -1;
        }
        int[] box = other.getBounds();
        if ((other.flags & 1) != 0) {
            box[0] = other.posX - 6144;
            box[2] = other.posX;
        } else {
            box[0] = other.posX;
            box[2] = other.posX + 6144;
        }
        int reach = 2048 * params[1];
        int angle = params[3] >> 8;
        int dx = reach * cosOf(angle) >> 8;
        int dy = reach * sinOf(angle) >> 8;
        if (dx > 0) {
            bounds[0] = posX - 1024;
            bounds[2] = posX + dx + 1024;
        } else {
            bounds[0] = posX + dx - 1024;
            bounds[2] = posX + 1024;
        }
        bounds[1] = posY;
        bounds[3] = posY + dy + length - reach;
        if (!overlapsRect(box, bounds)) {
            return -1;
        }
        int segment;
        // Example: 56 px below the anchor with length 16 gives (14336 - 6144) / 2048 = 4, under
        // the cap of 12, and 4 stays 4 after rounding.
        if ((segment = (other.posY - posY - 6144) / 2048) < 0) {
            segment = 0;
        }
        int reserve = (flags & 0x400000) != 0 ? 6 : 4;
        if (segment > params[0] - reserve) {
            segment = params[0] - reserve;
        }
        if (segment < 0) {
            return -1;
        }
        return segment & 0xfffe;
    }

    /**
     * The straight rope draws params[0] links every 8 px, every fifth with group 9, then an end
     * piece, stopping below screen Y 190. A swinging rope draws params[1] links along the angle,
     * then the rest straight down from the grip.
     */
    private void drawChain(Graphics graphics) {
        int screenX = 0 + (posX >> 8) + cameraX;
        int screenY = 14 + (posY >> 8) + cameraY;
        if ((flags & 0x400000) != 0) {
            int links = params[0];
            for (int link = 1; link <= links; link++) {
                if (screenY > 190) {
                    return;
                }
                if (screenY > -4082) {
                    sprite.drawGroup(graphics, link % 5 == 0 ? 9 : 4, screenX, screenY, 0, 0, 0);
                }
                screenY += 8;
            }
            sprite.drawGroup(graphics, 10, screenX, screenY, 0, 0, 0);
            return;
        }
        int angle = params[3];
        int stepX = 2048 * cosOf(angle >> 8) >> 8;
        int stepY = 2048 * sinOf(angle >> 8) >> 8;
        // Picks one of nine groups in 22.5° steps (5760) from -90° to +90°, rounded: angle 0 gives
        // 25920 / 5760 = 4, the same group as a straight link.
        int linkFrame = (angle + 23040 + 2880) / 5760;
        int swingLinks = params[1];
        int totalLinks = params[0];
        int x = screenX << 8;
        int y = screenY << 8;
        // With no horizontal step only one angled link is drawn.
        if (stepX == 0) {
            swingLinks = 1;
        }
        for (int link = 1; link <= swingLinks; link++) {
            sprite.drawGroup(graphics, linkFrame, x >> 8, y >> 8, 0, 0, 0);
            x += stepX;
            y += stepY;
        }
        int endX = x >> 8;
        int endY = y >> 8;
        for (int link = swingLinks + 1; link <= totalLinks; link++) {
            sprite.drawGroup(graphics, 4, endX, endY, 0, 0, 0);
            endY += 8;
        }
    }

    /**
     * A zone turns on when the player's box overlaps it with its bottom at or below the zone top,
     * and only turns off once the box is over 16 px outside on some side; a dead player switches
     * it off. Zone 600 tests a body 16 px each side of centre, trimmed 4 px top and bottom.
     */
    private void updateZoneContact() {
        if (player.energy <= 0) {
            subMode = 0;
            return;
        }
        int[] box = player.getBounds();
        if (kind == 524304 && params[2] == 600) {
            box[0] = player.posX - 2048;
            box[2] = player.posX + 2048;
            box[1] += 1024;
            box[3] -= 1024;
        }
        int right = params[0];
        int bottom = params[1];
        if (subMode != 0) {
            if (box[0] > right + 4096 || box[2] < posX - 4096 || box[1] > bottom + 4096 || box[3] < posY - 4096) {
                subMode = 0;
                return;
            }
        } else if (box[0] <= right && box[2] >= posX && box[1] <= bottom) {
            if (box[3] < posY) {
                return;
            }
            subMode = 1;
        }
    }

    /**
     * Zone 600 hurts the player by 1 every tick inside and, outside a rope hold, pushes 4 px away
     * from the zone centre, sets the rollback to the zone corner and starts a fall. Other zones
     * act on entry: energy is a skip count (type 255 sets 30 skips while an enemy is within 96 px
     * of the player), then the script runs.
     */
    private void updateProximity() {
        if (!GameCanvas.hintsOn && (flags & 0x100000) != 0) {
            return;
        }
        int previous = subMode;
        updateZoneContact();
        if (params[2] == 600) {
            if (subMode == 1) {
                player.takeDamage(1);
                if ((player.flags & 0x40000) == 0) {
                    int middle = (params[0] + posX) / 2;
                    if (player.posX < middle) {
                        player.posX -= 1024;
                    } else {
                        player.posX += 1024;
                    }
                    player.params[1] = posX;
                    player.params[2] = posY;
                    if (player.mode != 7) {
                        player.params[4] = 0;
                        player.mode = 7;
                        return;
                    }
                }
            }
        } else {
            // While boosted, non-damaging zones stay off.
            if (boosted) {
                subMode = 0;
                return;
            }
            if (previous == 0 && subMode == 1) {
                if (params[2] == 255 && (rearTarget != null && Math.abs(rearTarget.posX - player.posX) < 24576
                        || frontTarget != null && Math.abs(frontTarget.posX - player.posX) < 24576)) {
                    energy = 30;
                }
                if (energy > 0) {
                    energy--;
                    subMode = 0;
                    return;
                }
                if (params[2] != 0) {
                    // Type 254 anchors the free camera on the zone before running its
                    // script.
                    if (params[2] == 254) {
                        GameCanvas.freeCamX = posX;
                        GameCanvas.freeCamY = posY;
                    }
                    GameCanvas.runScriptCommand(params[2], params[3]);
                }
                // A non-zero params[4] hands the zone to unregisterActor after it fires once.
                if (params[4] != 0) {
                    GameCanvas.unregisterActor(this);
                }
            }
        }
    }

    /**
     * On entry, unless the player is falling freely, calls setStartPoint with params[2..4] and a
     * facing from params[5]: 0 and 1 keep the player's, 2 and 3 face lower X, 4 and 5 higher X.
     * Any nonzero params[5] unregisters the zone first.
     */
    private void updateWarpZone() {
        if (player.mode == 7) {
            return;
        }
        int previous = subMode;
        updateZoneContact();
        if (previous == 0 && subMode == 1) {
            boolean faceLeft = false;
            switch (params[5]) {
                case 0:
                case 1:
                    faceLeft = (player.flags & 1) != 0;
                    break;
                case 2:
                case 3:
                    faceLeft = true;
                    break;
                case 4:
                case 5:
                    faceLeft = false;
                    break;
                default:
                    break;
            }
            if (params[5] != 0) {
                GameCanvas.unregisterActor(this);
            }
            GameCanvas.setStartPoint(params[2], params[3], faceLeft, params[4]);
        }
    }

    /**
     * With hints on, entering restarts the hint animation and shows alert params[4]; leaving
     * clears it again.
     */
    private void updateHintZone() {
        if (!GameCanvas.hintsOn) {
            return;
        }
        int previous = subMode;
        updateZoneContact();
        if (previous == 0 && subMode == 1) {
            frame = 0;
            frameTick = 0;
            if (params[4] >= 0) {
                GameCanvas.setAlertId(params[4]);
                return;
            }
        } else if (previous == 1 && subMode == 0 && params[4] >= 0) {
            GameCanvas.clearAlert();
        }
    }

    /**
     * Pressed while the player or any enemy position lies in the box, extended 8 px left. The
     * first press runs the script with argument 0 (2 for variant 2); after release a
     * params[2]-tick countdown runs it with 1 (3) and rearms. With params[2] = 5 the second call
     * comes five ticks after release.
     */
    private void updateSwitch() {
        if (boosted) {
            return;
        }
        int[] box = getBounds();
        box[0] -= 2048;
        boolean pressed = false;
        if (containsPoint(player.posX, player.posY, box)) {
            pressed = true;
        }
        for (int idx = 0; idx < GameCanvas.enemyCount && !pressed; idx++) {
            Actor other;
            if (containsPoint((other = GameCanvas.enemyObjs[idx]).posX, other.posY, box)) {
                pressed = true;
            }
        }
        if (pressed) {
            if (mode == 0) {
                mode = 1;
                subMode = -1;
                GameCanvas.runScriptCommand(params[0], params[1] == 2 ? 2 : 0);
                GameCanvas.playMusic(-2);
            } else {
                subMode = -1;
            }
        } else if (mode == 1 && subMode < 0) {
            subMode = params[2];
        }
        if (mode == 1 && subMode >= 0) {
            if (subMode == 0) {
                mode = 0;
                GameCanvas.runScriptCommand(params[0], params[1] == 2 ? 3 : 1);
            }
            subMode--;
        }
        // The group shows variant * 2 + mode, the up or down graphic.
        frame = (params[1] << 1) + mode;
    }

    /**
     * Mode 0: touching the player grants the item (0 refills energy and power and clears both
     * penalties, 2 refills power and sets chargeReady), spawns an effect and removes the pickup; a
     * type 2 pickup with zero energy instead hides for 100 ticks in mode 1. Mode 2 is a container,
     * mode 3 an opened one waiting 10 ticks to go.
     */
    private void updatePickup() {
        switch (mode) {
            case 0:
                if (overlapsRect(player.getBounds(), getBounds())) {
                    GameCanvas.playMusic(-2);
                    if (subMode == 0) {
                        player.energy = 100;
                        player.params[5] = 100;
                        GameCanvas.lifePenalty = 0;
                        GameCanvas.powerPenalty = 0;
                    } else if (subMode == 2) {
                        player.params[5] = 100;
                        chargeReady = true;
                        GameCanvas.powerPenalty = 0;
                    }
                    int[] effect = {3, 1073741824, 2};
                    new Actor(12, 15, player.posX >> 8, player.posY >> 8, effect);
                    // Flags 0x40800000 hide the reusable pickup, and 0xbf7fffff clears those bits
                    // again when mode 1 ends.
                    if (energy == 0 && subMode == 2) {
                        energy = 100;
                        flags |= 0x40800000;
                        mode = 1;
                        return;
                    }
                    GameCanvas.unregisterActor(this);
                    return;
                }
                break;
            case 1:
                energy--;
                if (energy <= 0) {
                    energy = 0;
                    flags &= 0xbf7fffff;
                    mode = 0;
                    return;
                }
                break;
            case 2:
                // A container opens on the player's 69 or 59 while facing and touching it: subMode
                // 1 runs a script, other values drop an item that stays in mode 1 for 10 ticks
                // before it can be taken.
                if (player.animId != 69 && player.animId != 59 || !player.isFacingTowards(this)
                        || !overlapsRect(player.getBounds(), getBounds())) {
                    break;
                }
                if (subMode == 1) {
                    GameCanvas.runScriptCommand(params[0], params[1]);
                } else {
                    drawLayer = 2;
                    int[] drop = {subMode, params[0], params[1]};
                    Actor item;
                    (item = new Actor(15, 16, posX >> 8, posY >> 8, drop)).energy = 10;
                    item.mode = 1;
                    item.visibilityFlags = 1;
                }
                pendingRelease = true;
                setAnimation(4);
                energy = 10;
                flags |= 0x40000000;
                mode = 3;
                return;
            case 3:
                energy--;
                if (energy <= 0) {
                    GameCanvas.unregisterActor(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the 2×2 cells at the feet and, with headRoom, the third row up for head room.
     * Off-map cells (−1) count as blocked.
     */
    private boolean canMoveTo(boolean headRoom) {
        int tx = posX + 2048 >> 12;
        int ty = posY >> 12;
        if (!isBlocked(tileAt(tx, ty)) && !isBlocked(tileAt(tx, ty - 1)) && !isBlocked(tileAt(tx - 1, ty))
                && !isBlocked(tileAt(tx - 1, ty - 1))) {
            if (headRoom && (isBlocked(tileAt(tx, ty - 2)) || isBlocked(tileAt(tx - 1, ty - 2)))) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Edge check for enemies, skipped in the rope mode 11.
     */
    private void tryFall() {
        if (mode == 11) {
            return;
        }
        checkEdgeFall();
    }

    /**
     * Enemy version of the bounds step: keeps visible enemies inside the free-camera window, where
     * posX + targetX stays within 16..160 px, and when the body is in a wall restores last tick's
     * position and recovers according to its mode.
     */
    private void clampCamera() {
        if (GameCanvas.cameraFree && hasVisibilityFlag(4)) {
            if (posX < 4096 - GameCanvas.targetX) {
                posX = 4096 - GameCanvas.targetX;
            }
            if (posX > 40960 - GameCanvas.targetX) {
                posX = 40960 - GameCanvas.targetX;
            }
            if (posY < 8192 - GameCanvas.targetY) {
                posY = 8192 - GameCanvas.targetY;
            }
            if (posY > 36864 - GameCanvas.targetY) {
                posY = 36864 - GameCanvas.targetY;
            }
        }
        if (mode == 11) {
            return;
        }
        // Recovery: a falling enemy resumes combat; most modes reset to combat subMode 0; enemies
        // in 6, 16, 4, 5 and 12 lie down in mode 4 (5 with 97 if dead), or mode 10 with 98 when
        // still embedded (not type 8), with a 14-tick timer.
        if (!canMoveTo(true)) {
            posX = params[1];
            posY = params[2];
            if (mode == 7) {
                mode = 3;
                subMode = 0;
                return;
            }
            int tx = posX + 2048 >> 12;
            int ty = posY >> 12;
            if (mode != 6 && mode != 16 && mode != 4 && mode != 5 && mode != 12) {
                mode = 3;
                subMode = 0;
                params[10] = 1;
                flags &= ~0x800000;
            } else {
                if (energy > 0) {
                    mode = 4;
                    setAnimation(96);
                } else {
                    mode = 5;
                    setAnimation(97);
                }
                flags |= 0xc0000000;
                if (isBlocked(tileAt(tx, ty)) || isBlocked(tileAt(tx - 1, ty))) {
                    if (params[8] != 8) {
                        mode = 10;
                        setAnimation(98);
                    }
                    return;
                }
                snapToFloor();
                setTimer(14);
            }
            if (energy <= 0) {
                mode = 10;
                snapToFloor();
            }
        }
    }

    /**
     * If either cell under the feet is open, starts a mode 7 fall, shifting 16 px toward the open
     * side when only one is; params[0] records the start Y for the fall test in updateMain.
     * Skipped while boosted or in mode 11.
     */
    private boolean checkEdgeFall() {
        if (boosted) {
            return false;
        }
        if (mode != 11) {
            int tx = posX + 2048 >> 12;
            int ty = posY >> 12;
            boolean rightBlocked = isBlocked(tileAt(tx, ty + 1));
            boolean leftBlocked = isBlocked(tileAt(tx - 1, ty + 1));
            params[0] = posY;
            if (rightBlocked & !leftBlocked) {
                posX -= 4096;
                mode = 7;
                flags |= 0xc0000000;
                return true;
            }
            if (!rightBlocked & leftBlocked) {
                posX += 4096;
                mode = 7;
                flags |= 0xc0000000;
                return true;
            }
            if (!rightBlocked & !leftBlocked) {
                mode = 7;
                flags |= 0xc0000000;
                return true;
            }
        }
        return false;
    }

    /**
     * Unregisters a defeated enemy: ends any slow-down focused on it, increments bonusA, spawns an
     * optional effect, completes the level for type 8 outside timed mode, lets the stance end,
     * releases its rope and spawner link, and turns off the free camera when no visible type 4, 5
     * or 7 remains.
     */
    private void removeEnemy(int effectAnim) {
        if (GameCanvas.focusActor == this) {
            GameCanvas.speedFactor = 1;
            GameCanvas.focusActor = null;
            if (GameCanvas.bannerState != 0) {
                GameCanvas.bannerState = 3;
            }
        }
        GameCanvas.unregisterActor(this);
        GameCanvas.bonusA++;
        GameCanvas.playMusic(-2);
        if (effectAnim >= 0) {
            int[] effect = {effectAnim, 1073741824, 1};
            new Actor(12, 14, posX >> 8, (posY >> 8) + 8, effect);
        }
        if (params[8] == 8 && !GameCanvas.timedMode) {
            GameCanvas.completeLevel(0);
        }
        updateTargetsFollow();
        if (target != null && target.kind == 10) {
            target.mode = 0;
            target.target = null;
            target = null;
        }
        for (int idx = 0; idx < GameCanvas.activeCount; idx++) {
            if (GameCanvas.activeObjs[idx].kind == 5 && GameCanvas.activeObjs[idx].target == this) {
                GameCanvas.activeObjs[idx].target = null;
            }
        }
        if (params[8] == 7 || params[8] == 4 || params[8] == 5) {
            for (int idx = 0; idx < GameCanvas.enemyCount; idx++) {
                if ((GameCanvas.enemyObjs[idx].params[8] == 7 || GameCanvas.enemyObjs[idx].params[8] == 4
                        || GameCanvas.enemyObjs[idx].params[8] == 5)
                        && GameCanvas.enemyObjs[idx].hasVisibilityFlag(4)) {
                    return;
                }
            }
            GameCanvas.cameraFree = false;
        }
    }

    /**
     * Per-tick enemy routine: mode 0 is dormant and 17 a delay after jumping across the player;
     * modes 4 to 16 are hit, fall and death states handled inline; modes 1, 2, 3 and 11 run after
     * the contact rules with the player.
     */
    private void updateMain() {
        if (mode == 0) {
            return;
        }
        if (mode == 17) {
            params[10]--;
            if (params[10] <= 0) {
                flags &= ~0x800000;
                flags ^= 1;
                int[] effect = {2, 1073741824, 1};
                new Actor(12, 14, posX >> 8, (posY >> 8) + 8, effect);
                mode = 3;
                subMode = 0;
            }
            return;
        }
        if (animId == 0 || animId == 107) {
            snapToFloor();
        }
        // From three rows below the map's last row the enemy is removed.
        if ((posY >> 12) - 3 >= GameCanvas.mapHeight) {
            removeEnemy(-1);
            return;
        }
        // Types 4, 7 and 8 regain 2 energy per tick while alive, up to maxEnergy.
        if ((params[8] == 4 || params[8] == 8 || params[8] == 7) && energy > 0) {
            energy += 2;
            if (energy > maxEnergy()) {
                energy = maxEnergy();
            }
        }
        // An acting enemy with no energy is knocked down for 7 ticks in mode 4, after which it
        // enters mode 10.
        if ((mode == 1 || mode == 2 || mode == 3 || mode == 11) && energy <= 0) {
            mode = 4;
            setAnimation(96);
            flags |= 0xc0000000;
            setTimer(7);
        }
        switch (mode) {
            // Mode 4, down: falls or stays on the floor, and when the timer ends revives into
            // approach or goes to mode 10.
            case 4:
                flags |= 0xc0000000;
                if (boosted) {
                    setAnimation(96);
                    return;
                }
                if (checkEdgeFall()) {
                    posY += 2048;
                } else {
                    snapToFloor();
                }
                if (energy <= 0) {
                    params[10] = 0;
                }
                params[10]--;
                setAnimation(96);
                if (params[10] <= 0) {
                    if (energy <= 0) {
                        mode = 10;
                    } else {
                        mode = 2;
                        subMode = 0;
                        params[10] = 1;
                        flags &= 0x3fffffff;
                    }
                }
                tryFall();
                clampCamera();
                return;
            // Mode 5 plays 97 and is removed with effect 4 at its end.
            case 5:
                setAnimation(97);
                if (isAnimDone()) {
                    removeEnemy(4);
                    return;
                }
                clampCamera();
                return;
            // Mode 6, knocked back with 90: from frame 3 it knocks over other enemies it overlaps
            // (30 damage, 0 for type 5), giving them its own facing, then lies down or enters mode
            // 10 at zero energy.
            case 6:
                setAnimation(90);
                flags |= 0xc0000000;
                if (frame > 2) {
                    int[] box = getBounds();
                    for (int idx = 0; idx < GameCanvas.enemyCount; idx++) {
                        Actor other;
                        if ((other = GameCanvas.enemyObjs[idx]).mode != 6 && other.mode != 12 && other.mode != 4
                                && overlapsRect(box, other.getBounds())) {
                            other.onDamaged(other.params[8] == 5 ? 0 : 30, false);
                            other.mode = 6;
                            if (((flags ^ other.flags) & 1) != 0) {
                                other.flags ^= 1;
                            }
                            other.setTimer(7);
                        }
                    }
                }
                if (isAnimDone()) {
                    if (energy <= 0) {
                        mode = 10;
                        setAnimation(98);
                    } else {
                        mode = 4;
                        setAnimation(96);
                    }
                }
                tryFall();
                clampCamera();
                return;
            // Mode 7 falls 8 px per tick; at the map's last row it is removed.
            case 7:
                if (animId != 90 && animId != 96 && animId != 80) {
                    setAnimation(32);
                }
                flags |= 0xc0000000;
                if (boosted) {
                    return;
                }
                posY += 2048;
                if (posY >> 12 >= GameCanvas.mapHeight) {
                    removeEnemy(-1);
                    return;
                }
                if (isSolid(tileAt(posX >> 12, (posY >> 12) + 1))) {
                    // A fall of over 80 px from the start Y in params[0] knocks the enemy down for
                    // good. params[0] is cleared first, or snapToFloor would take him as carried.
                    int fallStart = params[0];
                    params[0] = 0;
                    snapToFloor();
                    if (posY - fallStart > 20480) {
                        mode = 4;
                        setAnimation(96);
                        flags |= 0xc0000000;
                        energy = 0;
                    } else {
                        mode = 2;
                        subMode = 0;
                    }
                    params[10] = 7;
                    return;
                }
                clampCamera();
                return;
            // Mode 8, held by the player's counter: when the player's 83 reaches frame 2 the enemy
            // faces away from the player's facing and enters mode 16.
            case 8:
                if (player.animId == 83) {
                    if (player.frame >= 2) {
                        flags &= ~1;
                        flags |= ~player.flags & 1;
                        mode = 16;
                        params[10] = 0;
                        return;
                    }
                } else {
                    mode = 2;
                    subMode = 0;
                }
                return;
            // Mode 10 falls if needed, then plays out 98 and is removed.
            case 10:
                if (checkEdgeFall()) {
                    posY += 2048;
                    setAnimation(98);
                    return;
                }
                snapToFloor();
                if (isAnimDone()) {
                    removeEnemy(4);
                }
                return;
            // Mode 12, set by command 79: from frame 22 it hits enemies it overlaps and turns each
            // to face against it; when 80 ends it lies down facing the other way for 35 ticks, the
            // slow-down ends and a player in stance returns to 107.
            case 12:
                setAnimation(80);
                flags |= 0xc0000000;
                if (frame > 21) {
                    int[] box = getBounds();
                    for (int idx = 0; idx < GameCanvas.enemyCount; idx++) {
                        Actor other;
                        if ((other = GameCanvas.enemyObjs[idx]).mode != 6 && other.mode != 12 && other.mode != 4
                                && overlapsRect(box, other.getBounds())) {
                            other.onDamaged(other.params[8] == 5 ? 0 : 30, false);
                            other.mode = 6;
                            if (((flags ^ other.flags) & 1) == 0) {
                                other.flags ^= 1;
                            }
                            other.setTimer(7);
                        }
                    }
                }
                if (isAnimDone()) {
                    mode = 4;
                    setAnimation(96);
                    flags |= 0xc0000000;
                    flags ^= 1;
                    setTimer(35);
                    GameCanvas.speedFactor = 1;
                    GameCanvas.focusActor = null;
                    if (GameCanvas.bannerState != 0) {
                        GameCanvas.bannerState = 3;
                    }
                }
                clampCamera();
                if (mode != 12) {
                    GameCanvas.speedFactor = 1;
                    GameCanvas.focusActor = null;
                    if (GameCanvas.bannerState != 0) {
                        GameCanvas.bannerState = 3;
                    }
                    if ((player.flags & 0x80000) != 0) {
                        player.mode = 27;
                        player.subMode = 107;
                        player.setAnimation(107);
                    }
                }
                return;
            // Mode 14 is a stun with 95 for params[10] ticks, then revival into approach or mode
            // 10.
            case 14:
                setAnimation(95);
                params[10]--;
                flags |= 0xc0000000;
                if (params[10] < 0) {
                    if (energy <= 0) {
                        mode = 10;
                    } else {
                        mode = 2;
                        subMode = 0;
                        params[10] = 1;
                        flags &= 0x3fffffff;
                    }
                }
                tryFall();
                clampCamera();
                break;
            // Mode 16 waits params[10] ticks with 95, then plays 90 with zero energy and is
            // removed at its end.
            case 16:
                flags |= 0xc0000000;
                params[10]--;
                if (params[10] >= 0) {
                    setAnimation(95);
                    return;
                }
                setAnimation(90);
                energy = 0;
                if (isAnimDone()) {
                    GameCanvas.speedFactor = 1;
                    GameCanvas.focusActor = null;
                    if (GameCanvas.bannerState != 0) {
                        GameCanvas.bannerState = 3;
                    }
                    removeEnemy(4);
                }
                return;
            default:
                break;
        }
        if (checkEdgeFall()) {
            return;
        }
        // Hurt animations end into combat subMode 0 (8 for type 6), or into 56 on a rope.
        if (animId == 88 || animId == 89 || animId == 61 || animId == 86 || animId == 82) {
            if (!isAnimDone()) {
                tryFall();
                clampCamera();
                return;
            }
            if (mode != 11) {
                mode = 3;
                if (params[8] == 6) {
                    subMode = 8;
                } else {
                    subMode = 0;
                }
                setAnimation(107);
                if (params[10] < 0) {
                    params[10] = 1;
                }
            } else {
                setAnimation(56);
            }
            tryFall();
            clampCamera();
        }
        if (boosted) {
            return;
        }
        int playerAnim = player.animId;
        int relation;
        // Contact applies when getRelation is nonzero or the player holds a rope: boxes must
        // overlap during a rope hold, otherwise the two must be within 40 px vertically and 32 px
        // horizontally.
        if ((relation = getRelation()) != 0 || (player.flags & 0x40000) != 0) {
            int[] playerBox = player.getBounds();
            getBounds();
            boolean touching;
            if ((player.flags & 0x40000) != 0) {
                touching = overlapsRect(bounds, playerBox);
            } else {
                touching = Math.abs(player.posY - posY) < 10240 && Math.abs(posX - player.posX) < 8192;
            }
            if (touching) {
                // The player's 46 with skill 0x40 seizes any enemy but type 8: both enter mode 8
                // and the player plays 83 via subMode 6.
                if (playerAnim == 46 && (skillMask & 0x40) != 0 && params[8] != 8) {
                    mode = 8;
                    player.mode = 8;
                    player.subMode = 6;
                    player.updateLedgeAction();
                    GameCanvas.addBonus(94);
                    clampCamera();
                    return;
                }
                // A player arriving in 28, 32 or 30, or in 5 or 7 from more than 24 px higher,
                // knocks the enemy back for 7 ticks unless it is in 32 or on a rope.
                if ((playerAnim == 28 && player.posY - player.params[0] > 6144 && !isFacingTowards(player)
                        || playerAnim == 32 || playerAnim == 30
                        || (playerAnim == 5 || playerAnim == 7) && posY - player.posY > 6144) && animId != 32
                        && mode != 11) {
                    mode = 6;
                    setTimer(7);
                    turnToward(player);
                    clampCamera();
                    return;
                }
                // During a rope hold the player's 59 kick deals a 30-point knock-down on its first
                // tick (60 off the rope when the swing speed exceeds 1000), a fast swing alone
                // deals 5, and the enemy's own 59 hurts the player for 30.
                if ((player.flags & 0x40000) != 0) {
                    int damage = 0;
                    if (player.animId == 59 && player.isFacingTowards(this)) {
                        if (player.frame == 1 && player.frameTick == 0) {
                            damage = -30;
                        }
                        if (mode != 11 && Math.abs(player.target.params[2]) > 1000) {
                            damage = 2 * damage;
                        }
                    } else if (Math.abs(player.target.params[2]) > 1000 && mode != 11) {
                        damage = -5;
                    }
                    if (damage != 0) {
                        player.applyHit(this, 1, damage, false);
                        if (mode != 11) {
                            turnToward(player);
                        }
                    }
                    if (animId == 59 && frame == 1 && frameTick == 0) {
                        player.takeDamage(30);
                    }
                } else if (relation == 1) {
                    int savedX = player.posX;
                    int push = 8192;
                    int minX = 8192 - GameCanvas.targetX - 22528;
                    int maxX = 36864 - GameCanvas.targetX + 22528;
                    if (posX - 8192 < minX || posX + 8192 > maxX) {
                        push = 0;
                    }
                    if (player.posX < posX) {
                        push = -push;
                    }
                    player.posX = posX + push;
                    int tx = player.posX + 2048 >> 12;
                    int ty = player.posY >> 12;
                    if (!isSolid(tileAt(tx - 1, ty + 1)) || !isSolid(tileAt(tx, ty + 1))) {
                        player.posX += push >> 1;
                        player.leaveCombatStance();
                        player.setModeAndNext(32, 1);
                    }
                    if (!player.canMoveTo(true)) {
                        player.posX = savedX;
                    }
                } else if (relation == 2) {
                    int savedX = posX;
                    int push = 8192;
                    if (player.posX > posX) {
                        push = -8192;
                    }
                    posX = player.posX + push;
                    if (!canMoveTo(true)) {
                        posX = savedX;
                    }
                }
                // Contact sets 0x100000 on the player, which disables snapToGroundBelow and the
                // charge's mode 8.
                player.flags |= 0x100000;
            }
        }
        switch (mode) {
            case 1:
                updatePatrol();
                break;
            case 2:
                updateApproach();
                break;
            case 3:
                updateCombat();
                break;
            case 11:
                updateHanging();
                break;
            default:
                break;
        }
        // Animation 107 also checks the floor edge, so a standing enemy falls from a ledge.
        if (animId == 107) {
            tryFall();
        }
        clampCamera();
    }

    /**
     * True within range horizontally and 40 px vertically on the facing side; the same X counts as
     * in front.
     */
    private boolean isInFront(Actor other, int range) {
        if (Math.abs(posX - other.posX) > range) {
            return false;
        }
        if (Math.abs(posY - other.posY) > 10240) {
            return false;
        }
        if ((flags & 1) == 0) {
            if (other.posX < posX) {
                return false;
            }
        } else if (other.posX > posX) {
            return false;
        }
        return true;
    }

    /**
     * Uses GameCanvas.hero rather than the static player field.
     */
    private boolean heroInRange(int range) {
        return isInFront(GameCanvas.hero, range);
    }

    /**
     * Enemy on a rope: 55 then idle 57; each idle check attacks with 59 when the target is within
     * 50 px ahead on a 75% roll, otherwise after a 14-tick wait.
     */
    private void updateHanging() {
        switch (subMode) {
            case 0:
                setAnimation(55);
                if (isAnimDone()) {
                    subMode = 2;
                    setAnimation(57);
                    return;
                }
                break;
            case 2:
                if (heroInRange(12800) && chance(75)) {
                    subMode = 3;
                    return;
                }
                subMode = 4;
                params[10] = 14;
                return;
            case 3:
                if (animId == 61 && !isAnimDone()) {
                    return;
                }
                setAnimation(59);
                if (isAnimDone()) {
                    setAnimation(57);
                    subMode = 2;
                }
                break;
            case 4:
                params[10]--;
                if (params[10] < 0) {
                    subMode = 3;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Within params[9] the enemy enters combat: type 6 starts its ranged cycle (subMode 8) with a
     * 7-tick wait, others subMode 0 with a one-tick timer.
     */
    private boolean checkEngage() {
        if (heroInRange(params[9])) {
            if (params[8] == 6) {
                mode = 3;
                subMode = 8;
                setTimer(7);
                params[14] = 3;
            } else {
                mode = 3;
                subMode = 0;
                params[10] = 1;
            }
            return true;
        }
        return false;
    }

    /**
     * Walks between params[3] and params[4] with turn animation 3 at each end, waiting params[5]
     * or params[6] ticks there (a negative wait holds). subMode 4 resumes from the current
     * position, 5 waits params[10] first, and seeing the target within params[15] ends the patrol.
     */
    private void updatePatrol() {
        if (groupId != -2) {
            flags &= 0x3fffffff;
        }
        params[9] = params[15];
        if (checkEngage()) {
            return;
        }
        switch (subMode) {
            case 0:
                setAnimation(0);
                flags &= ~1;
                if (params[10] < 0) {
                    return;
                }
                params[10]--;
                if (params[10] > 0) {
                    return;
                }
                flags |= 1;
                subMode = 3;
                setAnimation(3);
                return;
            case 1:
                setAnimation(0);
                flags |= 1;
                if (params[10] < 0) {
                    return;
                }
                params[10]--;
                if (params[10] > 0) {
                    return;
                }
                flags &= ~1;
                subMode = 2;
                setAnimation(3);
                return;
            case 2:
                if (animId == 3 && !isAnimDone()) {
                    return;
                }
                if (posX >= params[4]) {
                    subMode = 0;
                    params[10] = params[6];
                    return;
                }
                flags &= ~1;
                setAnimation(5);
                return;
            case 3:
                if (animId == 3 && !isAnimDone()) {
                    return;
                }
                if (posX <= params[3]) {
                    subMode = 1;
                    params[10] = params[5];
                    return;
                }
                flags |= 1;
                setAnimation(5);
                return;
            case 4:
                // Off the recorded patrol row the patrol collapses to the current X with endless
                // waits.
                if (params[11] != posY) {
                    params[3] = posX;
                    params[4] = posX;
                    params[5] = -1;
                    params[6] = -1;
                }
                if ((flags & 1) == 0) {
                    if (posX < params[4]) {
                        subMode = 2;
                        return;
                    }
                    subMode = 0;
                    params[10] = params[6];
                    return;
                }
                if (posX > params[3]) {
                    subMode = 3;
                    return;
                }
                subMode = 1;
                params[10] = params[5];
                break;
            case 5:
                params[10]--;
                if (params[10] <= 0) {
                    subMode = 4;
                    params[10] = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chases with doubled sight: subMode 0 pauses params[10] ticks facing the player, 2 closes in
     * with 66 while floor allows and engages within 50 px, and 3 gives up to patrol after a
     * 14-tick wait once the target leaves range.
     */
    private void updateApproach() {
        params[9] = params[15] << 1;
        switch (subMode) {
            case 0:
                setAnimation(107);
                turnToward(player);
                params[10]--;
                if (params[10] <= 0) {
                    if (!heroInRange(params[9])) {
                        mode = 1;
                        subMode = 4;
                        return;
                    }
                    subMode = 2;
                    return;
                }
                break;
            case 2:
                if (heroInRange(12800)) {
                    mode = 3;
                    subMode = 0;
                    params[10] = 1;
                    return;
                }
                if (!heroInRange(params[9])) {
                    subMode = 3;
                    setTimer(14);
                    return;
                }
                if (hasFloorRun(3, true)) {
                    setAnimation(66);
                    return;
                }
                if (!checkEngage()) {
                    subMode = 0;
                    setTimer(7);
                    return;
                }
                break;
            case 3:
                params[10]--;
                if (params[10] > 0) {
                    setAnimation(107);
                }
                if (params[10] <= 0 && !heroInRange(params[9])) {
                    mode = 1;
                    subMode = 4;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Deals damage unless a combo is running, the player is in 85 facing the attacker, or the two
     * are over 50 px apart.
     */
    private void hitPlayer(int damage) {
        if (cmdIndex >= 1) {
            return;
        }
        if ((player.animId != 85 || !player.isFacingTowards(this)) && Math.abs(player.posX - posX) <= 12800) {
            player.takeDamage(damage);
        }
    }

    /**
     * Plays an attack and resolves it on the first tick of hitFrame. Only the current rear or
     * front target may attack, and type 6 switches to its ranged cycle. Attack 91 first plays a
     * wind-up by type: 92 for 1, 93 for 2, 94 otherwise.
     */
    private void performAttack(int anim, int hitFrame, int damage) {
        if (this != rearTarget && this != frontTarget) {
            subMode = 4;
            return;
        }
        if (player.energy <= 0) {
            return;
        }
        if (attackPause > 0) {
            return;
        }
        if (params[8] == 6) {
            subMode = 8;
            setTimer(7);
            return;
        }
        if (animId != anim && anim == 91) {
            if (!heroInRange(12800)) {
                subMode = 4;
                return;
            }
            if (params[8] == 1) {
                setAnimation(92);
            } else if (params[8] == 2) {
                setAnimation(93);
            } else {
                setAnimation(94);
            }
            if (!isAnimDone()) {
                return;
            }
        }
        setAnimation(anim);
        // A player in 85 or 86 facing the enemy catches the blow: the player enters mode 46 and
        // the enemy recoils with subMode 7. Attack 79 deals 20, moves the player 56 px to the
        // enemy's facing side and plays 80 on it; other attacks go through hitPlayer.
        if (frame == hitFrame && frameTick == 0 && Math.abs(player.posX - posX) <= 12800) {
            if (player.isFacingTowards(this) && player.isGrabAnim()) {
                player.mode = 46;
                player.params[6] = -1;
                subMode = 7;
                lastCommandTick = GameCanvas.tick;
                GameCanvas.playMusic(-2);
            } else if (anim == 79) {
                player.takeDamage(20);
                int savedX = player.posX;
                if ((flags & 1) != 0) {
                    player.posX = posX - 14336;
                    player.flags |= 1;
                } else {
                    player.posX = posX + 14336;
                    player.flags &= ~1;
                }
                if (!player.canMoveTo(true)) {
                    if (posX < player.posX) {
                        posX = savedX - 14336;
                    } else {
                        posX = savedX + 14336;
                    }
                    player.posX = savedX;
                }
                player.setAnimation(80);
            } else {
                hitPlayer(damage);
            }
        }
        // Attacks chain 14, then 15, then 16 when within 64 px; anything else returns to subMode
        // 4, and each finished attack sets the shared pause to 6.
        if (isAnimDone()) {
            if (subMode == 14) {
                subMode = 15;
            } else if (subMode == 15 && Math.abs(posX - player.posX) < 16384) {
                subMode = 16;
            } else {
                subMode = 4;
            }
            attackPause = 6;
        }
    }

    final void setTimer(int ticks) {
        params[10] = ticks;
    }

    /**
     * Chooses the attack subMode unless a combo runs or an attack is already chosen. Type 8 rolls:
     * below 20 with seven floor cells ahead gives 13, below 40 (including low rolls without floor)
     * 16, below 60 17, below 80 14, else 2; other types use 2.
     */
    final void startAttack() {
        if (cmdIndex >= 1) {
            return;
        }
        if (subMode != 2 && subMode != 13 && subMode != 14) {
            mode = 3;
            if (params[8] == 8) {
                int roll;
                if ((roll = randomPercent()) < 20 && hasFloorRun(7, true)) {
                    subMode = 13;
                } else if (roll < 40) {
                    subMode = 16;
                } else if (roll < 60) {
                    subMode = 17;
                } else if (roll < 80) {
                    subMode = 14;
                } else {
                    subMode = 2;
                }
            } else {
                subMode = 2;
            }
            setTimer(7);
        }
    }

    /**
     * True when other is winding up an attack (combat subMode 2); null counts as false.
     */
    private boolean isWindingUp(Actor other) {
        if (other == null) {
            return false;
        }
        if (other.mode == 3 && other.subMode == 2) {
            return true;
        }
        return false;
    }

    private void updateCombat() {
        params[9] = params[15] << 1;
        // Crowding check: when the player has an enemy on one side only and this one is within 32
        // px of it at the same height, it reappears mirrored through the player and waits hidden
        // (0x800000) for 7 ticks in mode 17.
        if (subMode == 0) {
            Actor partner = null;
            if (rearTarget == null && frontTarget != null && frontTarget != this && player.params[14] == 1) {
                partner = frontTarget;
            }
            if (frontTarget == null && rearTarget != null && rearTarget != this && player.params[13] == 1) {
                partner = rearTarget;
            }
            // jump over to the player's other side when crowding a partner
            if (partner != null && Math.abs(posY - partner.posY) < 512 && Math.abs(posX - partner.posX) < 8192) {
                int savedX = posX;
                posX = 2 * player.posX - posX;
                if (canMoveTo(true)) {
                    GameCanvas.playMusic(-2);
                    int[] effect = {3, 1073741824, 1};
                    new Actor(12, 14, savedX >> 8, (posY >> 8) + 8, effect);
                    flags |= 0x800000;
                    mode = 17;
                    setTimer(7);
                    setAnimation(107);
                    return;
                }
                posX = savedX;
            }
        }
        switch (subMode) {
            case 0:
                params[10]--;
                if (params[10] > 0) {
                    setAnimation(107);
                }
                if (player.animId != 77) {
                    turnToward(player);
                    if (!heroInRange(25600)) {
                        mode = 2;
                        subMode = 0;
                        setTimer(14);
                    }
                }
                // When the timer ends, a percent roll decides: below params[13] attack (unless
                // paused or a neighbour is winding up), the next params[17] play 67, the next
                // params[16] play 66, otherwise wait 7 more ticks. With shares 30, 20 and 10: 0–29
                // attack, 30–49 67, 50–59 66, 60–99 wait.
                if (params[10] <= 0) {
                    int roll = randomPercent();
                    int distance = Math.abs(player.posX - posX);
                    if (roll < params[13]) {
                        if (attackPause <= 0 && !isWindingUp(rearTarget) && !isWindingUp(frontTarget)) {
                            startAttack();
                            return;
                        }
                        break;
                    }
                    if (roll < params[13] + params[17]) {
                        if (distance < 24576 && hasFloorRun(4, false) && (isAnimDone() || animId == 107)) {
                            setAnimation(67);
                            return;
                        }
                        break;
                    }
                    if (roll < params[13] + params[17] + params[16]) {
                        if (distance > 12288 && hasFloorRun(4, true) && (isAnimDone() || animId == 107)) {
                            setAnimation(66);
                            return;
                        }
                        break;
                    }
                    setTimer(7);
                    return;
                }
                break;
            case 2:
                performAttack(91, 0, 30);
                return;
            case 4:
                if (heroInRange(12800)) {
                    setAnimation(107);
                    subMode = 0;
                    setTimer(7);
                    return;
                }
                mode = 2;
                subMode = 2;
                return;
            case 6:
                setAnimation(68);
                if (isAnimDone()) {
                    subMode = 0;
                    setTimer(7);
                    return;
                }
                break;
            case 7:
                setAnimation(87);
                if (isAnimDone()) {
                    subMode = 0;
                    setTimer(7);
                }
                break;
            // Type 6 cycle: after its wait it fires while shots remain in params[14] and the
            // target is 32 px or more away and visible, switches to close combat under 32 px, or
            // waits 20 ticks and reloads 3 shots.
            case 8: {
                setAnimation(107);
                if (params[10] > 0) {
                    params[10]--;
                    setAnimation(107);
                    return;
                }
                int distance = Math.abs(player.posX - posX);
                if (params[14] > 0 && distance >= 8192 && hasVisibilityFlag(4)) {
                    subMode = 9;
                    return;
                }
                if (distance < 8192) {
                    subMode = 0;
                    params[10] = 1;
                    return;
                }
                params[10] = 20;
                params[14] = 3;
                return;
            }
            // Frame 6 spawns a projectile 16 px ahead with this enemy as its shooter; the end of
            // the animation costs one shot and starts a 21-tick pause.
            case 9:
                setAnimation(99);
                if (frame == 6) {
                    int[] shot = {flags & 1};
                    int shotX = posX >> 8;
                    if ((flags & 1) == 0) {
                        shotX += 16;
                    } else {
                        shotX -= 16;
                    }
                    new Actor(196622, 0, shotX, posY >> 8, shot).target = this;
                }
                if (isAnimDone()) {
                    subMode = 11;
                    setTimer(21);
                    params[14]--;
                    return;
                }
                break;
            case 11:
                setAnimation(100);
                params[10]--;
                if (params[10] <= 0) {
                    subMode = 8;
                    return;
                }
                break;
            case 12:
                setAnimation(74);
                if (frame == 2 && frameTick == 0) {
                    hitPlayer(40);
                }
                if (isAnimDone()) {
                    subMode = 4;
                    attackPause = 6;
                    return;
                }
                break;
            case 13:
                setAnimation(77);
                if (isAnimDone()) {
                    setAnimation(107);
                    turnToward(player);
                    subMode = 4;
                    attackPause = 6;
                    return;
                }
                break;
            case 14:
                performAttack(69, 0, 30);
                return;
            case 15:
                performAttack(70, 2, 30);
                return;
            case 16:
                performAttack(79, 0, 20);
                return;
            case 17:
                performAttack(78, 2, 30);
                return;
            default:
                break;
        }
    }

    /**
     * Script hook. A spawner without a live enemy spawns a flyer (params[4] of 4 or more, variant
     * params[4] - 4) or an enemy in mode 0, or in mode 1 starts counting value spawns; repeating
     * hazards take value as a switchSequence event; kind 19 hides on 0 and shows otherwise.
     */
    final void activate(int value) {
        switch (kind) {
            case 5:
                if (target == null) {
                    GameCanvas.playMusic(-2);
                    if (mode == 0) {
                        if (params[4] >= 4) {
                            int[] init = {params[4] - 4, posX >> 8, posX >> 8};
                            target = new Actor(196621, 17, posX >> 8, posY >> 8, init);
                            int[] effect = {5, 1073741824, 1};
                            new Actor(12, 14, posX >> 8, posY >> 8, effect);
                        } else {
                            target = new Actor(458754, 0, posX >> 8, (posY >> 8) - 8, params);
                            int[] effect = {2, 1073741824, 1};
                            new Actor(12, 14, posX >> 8, posY >> 8, effect);
                        }
                    }
                    if (mode == 1) {
                        mode = 2;
                        energy = value;
                        return;
                    }
                }
                break;
            case 6:
            case 131079:
            case 131080:
                switchSequence(value);
                return;
            case 19:
                if (value == 0) {
                    flags |= 0x800000;
                    return;
                }
                flags &= ~0x800000;
                break;
            default:
                break;
        }
    }

    /**
     * Finds the floor for the shadow: kind 20, uncarried actors and rope holders scan down from
     * one row above the feet until a solid cell (giving up off-map), while carried actors use the
     * row under their own. Frame 1 is used when the floor is 14 px or more below.
     */
    private void drawShadow(Graphics graphics) {
        if ((flags & 0x800000) != 0) {
            return;
        }
        int groundY;
        if (kind == 20 || params[0] == 0 || (flags & 0x40000) != 0) {
            int tx = posX + 2048 >> 12;
            int ty = (posY >> 12) - 1;
            while (true) {
                int right;
                if ((right = tileAt(tx, ty)) == -1) {
                    return;
                }
                if (!isSolid(right)) {
                    int left;
                    if ((left = tileAt(tx - 1, ty)) == -1) {
                        return;
                    }
                    if (!isSolid(left)) {
                        ty++;
                        continue;
                    }
                }
                groundY = (ty << 12) + 2048;
                break;
            }
        } else {
            groundY = (posY & ~0xfff) + 4096 + 2048;
        }
        int shadowFrame = groundY - posY >= 3584 ? 1 : 0;
        int screenX = 0 + (posX >> 8) + cameraX;
        int screenY = 14 + (groundY >> 8) + cameraY;
        GameCanvas.levelSprites[12].drawGroup(graphics, shadowFrame, screenX, screenY - 2, 0, 0, 0);
    }

    /**
     * Kind-specific drawing; hidden actors (0x800000) draw nothing. Repeating hazards draw
     * params[6] copies, kind 19 falls into 20 when hints are on, fighters draw 8 px lower with a
     * palette, and zones draw nothing except a 524306 hint sprite at its stored position.
     */
    final void draw(Graphics graphics) {
        if ((flags & 0x800000) != 0) {
            return;
        }
        switch (kind) {
            case 6:
            case 131079:
            case 131080: {
                int savedX = posX;
                for (int idx = 0; idx < params[6]; idx++) {
                    drawSelf(graphics);
                    posX += params[7];
                }
                posX = savedX;
                return;
            }
            case 10:
                drawChain(graphics);
                return;
            // Kind 11 with sprite 15 in animation 2 is not drawn while an enemy on either side is
            // within 96 px of the player.
            case 11:
                if (sprite == null || sprite != GameCanvas.levelSprites[15] || animId != 2
                        || (rearTarget == null || Math.abs(rearTarget.posX - player.posX) >= 24576)
                                && (frontTarget == null || Math.abs(frontTarget.posX - player.posX) >= 24576)) {
                    break;
                }
                return;
            case 19:
                if (!GameCanvas.hintsOn) {
                    return;
                }
            case 20:
                // The shadow is placed from the position after this frame's offset, so position
                // and deltas are saved and restored around applyVelocity.
                if ((flags & 0x4000000) != 0 && GameCanvas.shadowMode >= 0) {
                    int savedX = posX;
                    int savedY = posY;
                    int savedDeltaX = deltaX;
                    int savedDeltaY = deltaY;
                    applyVelocity();
                    drawShadow(graphics);
                    posX = savedX;
                    posY = savedY;
                    deltaX = savedDeltaX;
                    deltaY = savedDeltaY;
                }
                // subMode selects the palette, reset to 0 after drawing.
                sprite.setPalette(subMode);
                drawSelf(graphics);
                sprite.setPalette(0);
                return;
            case 196622:
                sprite.setPalette(6);
                drawSelf(graphics);
                sprite.setPalette(0);
                return;
            case 262145:
                drawShadow(graphics);
                posY += 2048;
                sprite.setPalette(0);
                drawSelf(graphics);
                posY -= 2048;
                return;
            // An AI fighter's palette is its type in params[8].
            case 458754:
                drawShadow(graphics);
                sprite.setPalette(params[8]);
                posY += 2048;
                drawSelf(graphics);
                posY -= 2048;
                sprite.setPalette(0);
                return;
            case 524306:
                if (!GameCanvas.hintsOn) {
                    return;
                }
                if (subMode == 1 && sprite != null) {
                    int savedX = posX;
                    posX = params[2];
                    int savedY = posY;
                    posY = params[3];
                    drawSelf(graphics);
                    posX = savedX;
                    posY = savedY;
                }
            case 524304:
            case 524305:
                return;
            default:
                break;
        }
        drawSelf(graphics);
    }

    private static int tileAt(int x, int y) {
        return GameCanvas.getCellType(x, y);
    }

    /**
     * Only cell type 8 is solid; off-map cells (-1) are not solid but isBlocked counts them as
     * blocked.
     */
    private static final boolean isSolid(int tile) {
        if (tile == 8) {
            return true;
        }
        return false;
    }

    private static final boolean isBlocked(int tile) {
        if (tile == 8) {
            return true;
        }
        if (tile == -1) {
            return true;
        }
        return false;
    }

    /**
     * Reduces degrees to 0..359 and reads 181..359 from index 360 - a, so the table only needs
     * 0..180; 270 reads index 90 and -30 reads index 30.
     */
    static final int sinOf(int angle) {
        int a;
        if ((a = angle % 360) < 0) {
            a += 360;
        }
        if (a <= 180) {
            return sinTable[a];
        }
        return sinTable[360 - a];
    }

    /**
     * cosOf(a) = sinOf(90 - a), so cosOf(0) reads index 90.
     */
    static final int cosOf(int angle) {
        return sinOf(90 - angle);
    }

    /**
     * Layout: [0] serial, [1..11] position, deltas, flags, mode, subMode, energy and animation
     * state, then every params slot.
     */
    final int[] saveState() {
        int extra = 0;
        if (params != null) {
            extra = params.length;
        }
        int[] state;
        (state = new int[12 + extra])[0] = serial;
        state[1] = posX;
        state[2] = posY;
        state[3] = deltaX;
        state[4] = deltaY;
        state[5] = flags;
        state[6] = mode;
        state[7] = subMode;
        state[8] = energy;
        state[9] = animId;
        state[10] = frame;
        state[11] = frameTick;
        for (int idx = 0; idx < extra; idx++) {
            state[12 + idx] = params[idx];
        }
        return state;
    }

    final void loadState(int[] state) {
        posX = state[1];
        posY = state[2];
        deltaX = state[3];
        deltaY = state[4];
        flags = state[5];
        mode = state[6];
        subMode = state[7];
        energy = state[8];
        animId = state[9];
        frame = state[10];
        frameTick = state[11];
        // Params are restored by position, so state.length - 12 must not exceed params.length;
        // serial is not restored.
        int extra = state.length - 12;
        for (int idx = 0; idx < extra; idx++) {
            params[idx] = state[12 + idx];
        }
    }

    /**
     * Picks the nearest eligible enemy on each side of the player: not hidden, visible or flagged
     * 0x40000000, alive, within 16 px vertically and not on a rope. An enemy at the player's X
     * goes to the front side, and one in 92 to 94 keeps its slot against nearer enemies.
     */
    static final void updateTargets() {
        rearTarget = null;
        frontTarget = null;
        for (int idx = 0; idx < GameCanvas.enemyCount; idx++) {
            Actor other;
            if (((other = GameCanvas.enemyObjs[idx]).flags & 0x800000) == 0
                    && ((other.flags & 0x40000000) != 0 || other.hasVisibilityFlag(1)) && other.energy > 0
                    && Math.abs(player.posY - other.posY) <= 4096 && other.mode != 11) {
                if (player.posX > other.posX) {
                    if (rearTarget == null || rearTarget.posX < other.posX && rearTarget.animId != 92
                            && rearTarget.animId != 93 && rearTarget.animId != 94) {
                        rearTarget = other;
                    }
                } else if (frontTarget == null || frontTarget.posX > other.posX && frontTarget.animId != 92
                        && frontTarget.animId != 93 && frontTarget.animId != 94) {
                    frontTarget = other;
                }
            }
        }
        // After this swap the names are relative to facing: frontTarget is the nearest enemy in
        // front of the player and rearTarget the nearest behind. Everything that reads
        // params[13]/[14] relies on that.
        if ((player.flags & 1) != 0) {
            Actor swap = rearTarget;
            rearTarget = frontTarget;
            frontTarget = swap;
        }
    }

    /**
     * Ends the stance once nothing is left to fight. It returns early in timed mode, if any enemy
     * is within 24 px vertically and 180 px horizontally, if a visible unopened pickup remains, or
     * if a flyer is in mode 2 or 6; otherwise the player leaves the stance into 63, into 17 from
     * mode 40, or into 47 on a rope.
     */
    static final void updateTargetsFollow() {
        if (GameCanvas.timedMode) {
            return;
        }
        for (int idx = 0; idx < GameCanvas.enemyCount; idx++) {
            Actor other = GameCanvas.enemyObjs[idx];
            if (Math.abs(player.posY - other.posY) <= 6144 && Math.abs(player.posX - other.posX) <= 46080) {
                return;
            }
        }
        for (int idx = 0; idx < GameCanvas.activeCount; idx++) {
            Actor other;
            if ((other = GameCanvas.activeObjs[idx]).kind == 15 && other.mode != 3 && other.hasVisibilityFlag(4)) {
                return;
            }
        }
        for (int idx = 0; idx < GameCanvas.activeCount; idx++) {
            Actor other;
            if ((other = GameCanvas.activeObjs[idx]).kind == 196621 && (other.mode == 2 || other.mode == 6)) {
                return;
            }
        }
        if ((player.flags & 0x80000) != 0) {
            player.leaveCombatStance();
            if ((player.flags & 0x40000) == 0) {
                if (player.mode == 40) {
                    player.flags |= 0x20000;
                    player.setAnimation(17);
                    player.mode = 1;
                    return;
                }
                player.setModeAndNext(63, 1);
                return;
            }
            player.setAnimation(47);
            player.mode = 1;
        }
    }

    /**
     * Flyer: once the subMode invulnerability count has run out, a player attack animation facing
     * it (or 74 facing away) costs one energy and causes a recoil in mode 6 or a fall in mode 4 at
     * zero.
     */
    final void updateFlyer() {
        if (boosted) {
            return;
        }
        int[] box = player.getBounds();
        getBounds();
        if (subMode > 0) {
            subMode--;
        }
        if (subMode <= 0 && overlapsRect(bounds, box) && player.isAttackAnim()
                && (player.isFacingTowards(this) ^ player.animId == 74)) {
            int[] effect = {0, 1073741824, 1};
            new Actor(12, 17, posX >> 8, posY >> 8, effect);
            GameCanvas.playMusic(-2);
            energy--;
            if (energy > 0) {
                mode = 6;
                subMode = 7;
            } else {
                mode = 4;
            }
        }
        box[0] += 2048;
        box[2] -= 2048;
        box[1] += 2048;
        box[3] -= 2048;
        // Mode 0 waits until visible; 2 homes to 16 px above the player at 4 px per tick, hitting
        // for 20 on contact; 1 returns home at 3 px per tick; 4 drifts back and down until
        // blocked, 5 plays out and is removed, and 6 recoils away from the player.
        switch (mode) {
            case 0:
                setAnimation(1);
                if (hasVisibilityFlag(4)) {
                    params[4] = posX;
                    mode = 2;
                    return;
                }
                break;
            case 1: {
                int stepX = 768;
                int stepY = 768;
                if (Math.abs(params[4] - posX) < 1024 && Math.abs(params[3] - posY) < 1024) {
                    posX = params[4];
                    posY = params[3];
                    mode = 0;
                }
                if (params[4] < posX) {
                    stepX = -768;
                }
                if (params[3] < posY) {
                    stepY = -768;
                }
                if (stepX < 0) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
                posX += stepX;
                posY += stepY;
                return;
            }
            case 2: {
                if (overlapsRect(bounds, box)) {
                    player.takeDamage(20);
                    mode = 1;
                    return;
                }
                setAnimation(1);
                int stepX = 1024;
                int stepY = 1024;
                int targetY = player.posY - 4096;
                if (player.posX < posX) {
                    stepX = -1024;
                }
                if (targetY < posY) {
                    stepY = -1024;
                }
                if (stepX < 0) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
                posX += stepX;
                posY += stepY;
                // Beyond 176 px horizontally or 204 px vertically from its target point the flyer
                // goes home.
                if (Math.abs(posX - player.posX) <= 45056 && Math.abs(posY - targetY) <= 52224) {
                    break;
                }
                mode = 1;
                return;
            }
            case 4:
                setAnimation(2);
                if (isBlocked(tileAt(posX >> 12, posY >> 12))) {
                    mode = 5;
                } else {
                    if ((flags & 1) == 0) {
                        posX -= 256;
                    } else {
                        posX += 256;
                    }
                    posY += 2048;
                }
                // A falling flyer sets pendingRelease so the player's stance may end.
                pendingRelease = true;
                return;
            case 5:
                setAnimation(2);
                if (isAnimDone()) {
                    GameCanvas.unregisterActor(this);
                }
                break;
            case 6: {
                int stepX = 1792;
                setAnimation(1);
                if (subMode <= 0) {
                    mode = 0;
                }
                if (player.posX > posX) {
                    stepX = -1792;
                }
                posX += stepX;
                posY -= 768;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Player attacks facing it reflect a travelling projectile (mode 2, reversed), and 85 or 86
     * catches it (mode 1). Mode 0 hits the player for 50, and modes 0 and 2 hit visible enemies
     * for 1000 (in mode 0 all except the shooter). It flies 9 px per tick and ends 200 px from the
     * player.
     */
    final void updateProjectile() {
        if (boosted) {
            return;
        }
        int[] box = player.getBounds();
        getBounds();
        box[0] += 2048;
        box[2] -= 2048;
        box[1] += 2048;
        box[3] -= 2048;
        if (overlapsRect(bounds, box) && player.isFacingTowards(this)) {
            if (player.isAttackAnim() && mode == 0) {
                flags ^= 1;
                mode = 2;
            } else if (player.isGrabAnim()) {
                mode = 1;
            }
        }
        switch (mode) {
            case 0: {
                if (overlapsRect(bounds, box)) {
                    player.takeDamage(50);
                    mode = 1;
                    return;
                }
            }
            // Mode 0 continues into this shared flight code after its player check.
            case 2:
                for (int idx = 0; idx < GameCanvas.enemyCount; idx++) {
                    if (GameCanvas.enemyObjs[idx].hasVisibilityFlag(1)
                            && (GameCanvas.enemyObjs[idx] != target || mode != 0)) {
                        int[] otherBox = GameCanvas.enemyObjs[idx].getBounds();
                        otherBox[0] += 2048;
                        otherBox[2] -= 2048;
                        otherBox[1] += 2048;
                        otherBox[3] -= 2048;
                        if (overlapsRect(bounds, otherBox)) {
                            GameCanvas.enemyObjs[idx].takeDamage(1000);
                            mode = 1;
                            break;
                        }
                    }
                }
                if (hasVisibilityFlag(4) && !GameCanvas.isMusicPlaying()) {
                    GameCanvas.playMusic(-2);
                }
                setAnimation(101);
                if ((flags & 1) == 0) {
                    posX += 2304;
                } else {
                    posX -= 2304;
                }
                if (Math.abs(posX - player.posX) > 51200) {
                    mode = 1;
                    return;
                }
                break;
            // Mode 1 finishes the animation, leaves an effect 32 px up and unregisters.
            case 1:
                setAnimation(101);
                if (isAnimDone()) {
                    int[] effect = {1, flags & 1 | 0x40000000, 1};
                    new Actor(12, 14, posX >> 8, (posY >> 8) - 8 - 24, effect);
                    GameCanvas.unregisterActor(this);
                }
                break;
            default:
                break;
        }
    }

    final boolean isAttackAnim() {
        if (animId != 69 && animId != 74 && animId != 70 && animId != 71 && animId != 73 && animId != 78
                && animId != 72 && animId != 59) {
            return false;
        }
        return true;
    }

    final boolean isGrabAnim() {
        if (animId != 85 && animId != 86) {
            return false;
        }
        return true;
    }

    /**
     * How an enemy body meets the player: 0 for no contact (far apart during a rope hold, the
     * enemy in 74, 95 or 77, or the player in listed moves), 2 when the enemy gives way (player in
     * 44, 85 or 86, or in 74 against the front side), 1 when the player is pushed.
     */
    final int getRelation() {
        if ((player.flags & 0x40000) != 0) {
            if (Math.abs(posX - player.posX) > 8192) {
                return 0;
            }
            if (Math.abs(posY - player.posY) > 8192) {
                return 0;
            }
        }
        if (animId != 74 && animId != 95 && animId != 77) {
            int playerAnim;
            if ((playerAnim = player.animId) != 44 && playerAnim != 85 && playerAnim != 86) {
                if (player.mode != 45 && playerAnim != 77 && playerAnim != 83 && playerAnim != 84 && playerAnim != 52
                        && playerAnim != 53 && playerAnim != 54 && playerAnim != 48 && playerAnim != 49
                        && playerAnim != 42 && playerAnim != 44 && playerAnim != 78 && playerAnim != 36
                        && playerAnim != 102 && playerAnim != 45) {
                    if (playerAnim != 70 && playerAnim != 69 && playerAnim != 75 && playerAnim != 79
                            && playerAnim != 103) {
                        if (playerAnim == 74) {
                            if (this == rearTarget) {
                                return 0;
                            }
                            return 2;
                        }
                        return 1;
                    }
                    return 0;
                }
                return 0;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Checks tiles columns starting at this actor's own column and stepping backward from its
     * facing (forward when forward is set). Each needs floor under it and three free rows above.
     */
    final boolean hasFloorRun(int tiles, boolean forward) {
        int tx = posX >> 12;
        int dir = 1;
        if ((flags & 1) == 0) {
            dir = -1;
        }
        int ty = (posY >> 12) + 1;
        if (forward) {
            dir = -dir;
        }
        for (int idx = 0; idx < tiles; idx++) {
            if (!isSolid(tileAt(tx, ty))) {
                return false;
            }
            if (isBlocked(tileAt(tx, ty - 1))) {
                return false;
            }
            if (isBlocked(tileAt(tx, ty - 2))) {
                return false;
            }
            if (isBlocked(tileAt(tx, ty - 3))) {
                return false;
            }
            tx += dir;
        }
        return true;
    }

    /**
     * Type 1 has 40, type 2 70, type 8 200, every other type 100.
     */
    private int maxEnergy() {
        switch (params[8]) {
            case 1:
                return 40;
            case 2:
                return 70;
            case 8:
                return 200;
            default:
                return 100;
        }
    }

    /**
     * Percent roll in 0..99 from GameCanvas.random.
     */
    static final int randomPercent() {
        return Math.abs(GameCanvas.random.nextInt()) % 100;
    }

    /**
     * True with pct percent probability; a pct of 0 or less never passes.
     */
    static final boolean chance(int pct) {
        if (randomPercent() < pct) {
            return true;
        }
        return false;
    }
}
