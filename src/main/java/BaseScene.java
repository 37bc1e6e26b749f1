/**
 * A node of the scene tree that Scheduler walks each tick. scene is the parent node, which
 * receives the node's messages through handleEvent.
 */
abstract class BaseScene {

    /**
     * Links Scheduler follows through the tree; BattleScreen checks scene for null before sending
     * it a message.
     */
    BaseScene next;
    BaseScene prev;
    BaseScene child;
    BaseScene scene;

    /** Logic, once per tick. */
    void update() {
    }

    /** First draw pass. */
    void paint() {
    }

    /** Second draw pass, after the sprites. */
    void paintOver() {
    }

    /** Teardown, when the node leaves the tree. */
    void onStop() {
    }

    /** A message from a child node. */
    void handleEvent(int type, int value) {
    }
}
