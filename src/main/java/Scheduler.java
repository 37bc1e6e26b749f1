/**
 * Keeps scenes in a tree of doubly linked sibling lists. first heads the top-level list, each
 * node's child heads its own list, and scene points back to the parent. The recursive walks visit
 * a node, then its whole child list, then its next sibling, so a parent is updated and painted
 * before its children. append and addChild attach at the end of a list by walking to its last
 * node. remove unlinks a node, then calls onStop on it and on every node below it.
 */
public final class Scheduler {
    
    BaseScene first;
    
    Scheduler() {
    }
    
    private void destroyAll(BaseScene node) {
        // Each walk follows next in a loop and recurses only into child, so recursion depth grows
        // with tree depth, not with list length.
        for (; node != null; node = node.next) {
            node.onStop();
            this.destroyAll(node.child);
        }
    }
    
    void updateAll(BaseScene node) {
        for (; node != null; node = node.next) {
            node.update();
            this.updateAll(node.child);
        }
    }
    
    void paintAll(BaseScene node) {
        for (; node != null; node = node.next) {
            node.paint();
            this.paintAll(node.child);
        }
    }
    
    void paintOverAll(BaseScene node) {
        for (; node != null; node = node.next) {
            node.paintOver();
            this.paintOverAll(node.child);
        }
    }
    
    /**
     * Only next and prev are set here; scene is left as it was, so top-level nodes have no parent
     * and remove never touches a parent's child pointer for them.
     */
    final void append(BaseScene scene) {
        if (this.first == null) {
            this.first = scene;
        } else {
            BaseScene last;
            for (last = this.first; last.next != null; last = last.next) {
            }
            last.next = scene;
            scene.prev = last;
        }
    }
    
    /**
     * scene is set in both branches so that remove can later repoint parent.child when this node
     * is the head of the list.
     */
    static void addChild(BaseScene child, BaseScene parent) {
        if (parent.child == null) {
            parent.child = child;
            child.scene = parent;
        } else {
            BaseScene last;
            for (last = parent.child; last.next != null; last = last.next) {
            }
            last.next = child;
            child.prev = last;
            child.scene = parent;
        }
    }
    
    final void remove(BaseScene node) {
        boolean noSiblings = true;
        
        if (node.next != null && node.prev != null) {
            node.prev.next = node.next;
            node.next.prev = node.prev;
            noSiblings = false;
        } else if (node.next != null) {
            node.next.prev = null;
            if (node.scene != null) {
                node.scene.child = node.next;
            }
            noSiblings = false;
        } else if (node.prev != null) {
            node.prev.next = null;
            noSiblings = false;
        }
        
        // parent.child is cleared only when the node had no siblings; the node leaves its
        // siblings behind, so destroyAll tears down the node and its children alone.
        if (noSiblings && node.scene != null) {
            node.scene.child = null;
        }
        // A top-level head is replaced by its next sibling, or by null when it was alone.
        if (this.first == node) {
            this.first = node.next;
        }
        node.next = node.prev = null;
        
        this.destroyAll(node);
    }
}
