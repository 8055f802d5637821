/*
 * Wraps one owner.addChildren(n) call in a JavaFX Task with no result, so a tree item's child
 * loading runs wherever the task runs.
 */
package com.ralnoro.jinwoo.heapdump;

import javafx.concurrent.Task;

class AddChildrenTask extends Task<Void> {
    final LoadOnDemandTreeItem owner;
    private final int n;

    AddChildrenTask(LoadOnDemandTreeItem item, int n) {
        super();
        owner = item;
        this.n = n;
    }

    @Override
    protected Void call() {
        owner.addChildren(n);
        return null;
    }
}
