/*
 * Shows a tree table whose right-click context menu passes the selected row, cast to
 * LoadOnDemandTreeItem, to the Main instance for a parents search or a path-to-root search.
 * updateIndices measures the table's own viewport: it reads the skin's VirtualFlow, records the
 * first and last visible row indices and how many rows fit in the visible height, and leaves them
 * in public fields for other code to read. The menu exists only when the Main constructor is used.
 */
package com.ralnoro.jinwoo.heapdump.ui;

import com.ralnoro.jinwoo.heapdump.LoadOnDemandTreeItem;
import com.ralnoro.jinwoo.heapdump.Main;
import javafx.scene.control.skin.TreeTableViewSkin;
import javafx.scene.control.skin.VirtualFlow;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

public class LODTreeTableView <S> extends TreeTableView<S> {

    /**
     * Leaves main null and adds no context menu, so the menu actions cannot be reached.
     */
    public LODTreeTableView(){
    }
    public LODTreeTableView(Main main){
        this.main = main;
        addContextMenu();
    }

    public static void main(String [] arg){
    }

    public void addContextMenu() {
        final ContextMenu cm = new ContextMenu();
        MenuItem menuParents = new MenuItem("Find Parents");
        cm.getItems().add(menuParents);
        menuParents.setOnAction((event) -> {
            listParents();
        });

        MenuItem menuPath2Root = new MenuItem("Find Object Path to Root");
        cm.getItems().add(menuPath2Root);
        menuPath2Root.setOnAction((event) -> {
            listPath2Root();
        });

        // Only the secondary button opens the menu, placed at the click's screen coordinates; the
        // same ContextMenu object is reused for every click.
        addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent t) {
                if (t.getButton() == MouseButton.SECONDARY) {
                    cm.show(LODTreeTableView.this, t.getScreenX(), t.getScreenY());
                }
            }
        });
    }

    /**
     * Row indices and row capacity from the last complete updateIndices run; they stay -1 until a
     * run succeeds, and an early return keeps the previous values.
     */
    public int first = -1;
    public int last = -1;
    public int max = -1;
    TreeTableViewSkin tableSkin = null;
    public VirtualFlow virtualFlow = null;
    IndexedCell firstVisibleCell;
    IndexedCell lastVisibleCell;
    IndexedCell firstCell;
    double cellHeight, tableHeight;
    private Main main;

    private void listParents() {
        main.listParents((LoadOnDemandTreeItem)getSelectionModel().getSelectedItem());
    }

    private void listPath2Root() {
        main.listPath2Root((LoadOnDemandTreeItem)getSelectionModel().getSelectedItem());
    }

    /**
     * Queues updateIndices on the JavaFX application thread, so callers on other threads can
     * request it.
     */
    public void updateIndicesTest(){
        Platform.runLater(() -> updateIndices());
    }

    public void updateIndices(){
        System.out.println("!!updating view indices");
        tableSkin = (TreeTableViewSkin)getSkin();
        // Takes the skin's second child as the VirtualFlow; a skin with a different child order
        // fails this cast.
        virtualFlow = (VirtualFlow)tableSkin.getChildren().get(1);
        if(virtualFlow == null) return;
        firstVisibleCell = virtualFlow.getFirstVisibleCell();
        lastVisibleCell = virtualFlow.getLastVisibleCell();
        if(firstVisibleCell == null || lastVisibleCell == null) return;

        first = firstVisibleCell.getIndex();
        last = lastVisibleCell.getIndex();

        firstCell = virtualFlow.getCell(0);
        if(firstCell == null) return;
        cellHeight = firstCell.getHeight();
        tableHeight = virtualFlow.getHeight();
        // A zero row height would make the quotient infinite, so 200 is used instead; otherwise,
        // for example, a height of 400 with 24-pixel rows gives 16.67, which rounds to 17 rows.
        if(cellHeight == 0){
            max = 200;
        } else {
            max = (int)Math.round(tableHeight/cellHeight);
        }
        System.out.println("first:"+first+" last:"+last+" max:"+max);
    }
}
