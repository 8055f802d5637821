/*
 * Wraps one owner.addChildren(n) call in a JavaFX Task with no result, so the detailed tree item's
 * child loading runs wherever the task runs.
 */
package com.ralnoro.jinwoo.heapdump;

import javafx.concurrent.Task;

class AddDetailedChildrenTask extends Task<Void> {
    final LoadDetailedOnDemandTreeItem owner;
    private final int n;

    AddDetailedChildrenTask(LoadDetailedOnDemandTreeItem item, int n) {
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
