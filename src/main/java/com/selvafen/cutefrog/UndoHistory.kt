/*
 * Tracks the current design state with limited undo and redo stacks. Every state going in or out
 * is deep-copied, so callers can change what they pass or receive without altering the stored
 * history.
 */
package com.selvafen.cutefrog

class UndoHistory(initial: DesignState) {
    private val undo = ArrayDeque<DesignState>()
    private val redo = ArrayDeque<DesignState>()
    var current = initial.deepCopy(); private set
    fun replaceWithoutHistory(state: DesignState) { current = state.deepCopy() }
    /**
     * Keeps at most 20 undo steps, dropping the oldest, and every new commit empties the redo
     * stack.
     */
    fun commit(next: DesignState) { undo.addLast(current.deepCopy()); while (undo.size > 20) undo.removeFirst(); redo.clear(); current = next.deepCopy() }
    fun canUndo() = undo.isNotEmpty(); fun canRedo() = redo.isNotEmpty()
    fun undo(): DesignState? { if (undo.isEmpty()) return null; redo.addLast(current.deepCopy()); current = undo.removeLast(); return current.deepCopy() }
    fun redo(): DesignState? { if (redo.isEmpty()) return null; undo.addLast(current.deepCopy()); current = redo.removeLast(); return current.deepCopy() }
}
