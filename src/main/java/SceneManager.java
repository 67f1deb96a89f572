import javax.microedition.lcdui.Image;

/**
 * The level: the actors built from the script records, the animation layers they draw from, and
 * the camera. Actor positions are pixels shifted left by 8; the camera fields are whole pixels.
 */
public final class SceneManager {
    public static GameActor[] actors;
    public static MapLayer[] layers;
    // The kind each slot has now; setSprite() keeps it up to date.
    public static int[] actorKinds;
    // The top-left corner of the screen on the map.
    public static int cameraX, cameraY;
    // The camera's origin as the background and the score pop-ups read it.
    public static int scrollX, scrollY;
    // The range of cameraX; walkers stop at minCameraX and at maxCameraX plus the screen width.
    public static int minCameraX, maxCameraX;
    // Where the first record starts in the script bytes.
    public static int scriptOffset;

    // Pixels the camera moves a tick on its way to the slot it follows.
    private static final int CAMERA_STEP = 8;

    private static boolean active;
    private static int eventSlot = -1;
    private static long eventTime;

    /**
     * Builds one actor from each 19-byte record. Every slot exists before the first load(),
     * since an entrance moves slots 0 to 4 while it loads.
     */
    public void loadScript(byte[] data, int length) {
        int count = (length - scriptOffset) / 19;
        actors = new GameActor[count];
        actorKinds = new int[count];
        for (int i = 0; i < count; i++) {
            actors[i] = new GameActor();
        }
        GameCanvas.enemyCount = 0;
        for (int i = 0; i < count; i++) {
            actors[i].load(data, scriptOffset + i * 19);
            actorKinds[i] = actors[i].kind;
        }
    }

    // Gives each layer its image; the images are loaded just before.
    public void prepare() {
        for (int i = 0; i < layers.length; i++) {
            layers[i].reset();
        }
    }

    static Image layerImage(int id) {
        switch (id) {
            case 0:
                return GameCanvas.peopleImage;
            case 1:
                return GameCanvas.ceoImage;
            case 2:
                return GameCanvas.npc01Image;
            case 3:
                return GameCanvas.npc02Image;
            case 4:
                return GameCanvas.drugImage;
            case 5:
                return GameCanvas.bishaImage;
            case 6:
                return GameCanvas.daoguangImage;
            case 7:
                return GameCanvas.dongzhuoImage;
            case 8:
                return GameCanvas.diaochanImage;
            default:
                return GameCanvas.bossImage;
        }
    }

    // Level start: the camera stands on the player, within the map's width.
    public static void resetState() {
        minCameraX = 0;
        maxCameraX = GameCanvas.mapColumns[0] * GameCanvas.tileWidth - GameCanvas.screenWidth;
        eventSlot = -1;
        cameraX = scrollX = cameraTarget(actors[0]);
        active = true;
    }

    public static void setActive(boolean value) {
        active = value;
    }

    public void update() {
        if (!active) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i].update();
        }
        if (eventSlot >= 0 && System.currentTimeMillis() >= eventTime) {
            GameCanvas.cameraSlot = eventSlot;
            eventSlot = -1;
        }
        // GameCanvas.cameraSlot is the slot to follow; cameraMoving stays true until the camera is
        // there.
        int target = cameraTarget(actors[GameCanvas.cameraSlot]);
        if (target > cameraX + CAMERA_STEP) {
            cameraX += CAMERA_STEP;
        } else if (target < cameraX - CAMERA_STEP) {
            cameraX -= CAMERA_STEP;
        } else {
            cameraX = target;
        }
        GameCanvas.cameraMoving = cameraX != target;
        scrollX = cameraX;
    }

    // The cameraX that centres the actor, kept within minCameraX and maxCameraX.
    private static int cameraTarget(GameActor actor) {
        int x = (actor.x >> 8) - (GameCanvas.screenWidth >> 1);
        if (x > maxCameraX) {
            x = maxCameraX;
        }
        if (x < minCameraX) {
            x = minCameraX;
        }
        return x;
    }

    public void draw() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].flags[3]) {
                actors[i].draw(cameraX, cameraY);
            }
        }
    }

    // The first other active actor whose attack box hits the given one.
    public static GameActor findTarget(GameActor actor) {
        for (int i = 0; i < actors.length; i++) {
            GameActor other = actors[i];
            if (other != actor && other.flags[3] && actor.collidesWith(other)) {
                return other;
            }
        }
        return null;
    }

    // The boss is down: every enemy left leaves the level.
    public static void clearStage() {
        for (int i = 0; i < actors.length; i++) {
            if (GameCanvas.isMonster(actors[i])) {
                actors[i].flags[3] = false;
            }
        }
        GameCanvas.enemyCount = 0;
    }

    // The effect layers (5 skill, 6 slash) that the helper slots take on for a while.
    public static boolean isSharedLayer(int kind) {
        return kind == 5 || kind == 6;
    }

    public static void releaseAll() {
        for (int i = 0; i < layers.length; i++) {
            layers[i].image = null;
        }
    }

    // Once delay ms have passed, the camera follows the slot.
    public static void scheduleEvent(int slot, int delay) {
        eventSlot = slot;
        eventTime = System.currentTimeMillis() + delay;
    }
}
