/*
 * Wraps one heap-dump value (a Reference, Index, FieldDump, ArrayList, JavaObject or boxed
 * primitive) as a row of an LODTreeTableView and derives its name, type, size, retained size,
 * display value, content type, index and child count from the HeapDump on first request, caching
 * each result in a field. Children are created only once the item is expanded, in pages of
 * pageSize, and a null-valued item with a fixed "N more" name stands in for the rest; asking that
 * placeholder for its children makes the parent load another page. needMoreSibling and
 * isLastSibling compare a parent's child count with the view's first and max rows to decide how
 * many more rows the parent should add. Child lists are built on background Task threads and
 * attached on the FX application thread through setOnSucceeded or Platform.runLater.
 */
package com.ralnoro.jinwoo.heapdump;

import com.ralnoro.jinwoo.heapdump.ui.LODTreeTableView;
import javafx.scene.control.skin.TreeTableViewSkin;
import javafx.scene.control.skin.VirtualFlow;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TreeItem;

/**
 * The kind of the wrapped value picks the HeapDump lookup each getter uses. A result is stored in
 * the fields below once it is valid, so later cell rendering reuses it, while a failed lookup
 * leaves the marker value and is retried on the next call.
 */
public class LoadDetailedOnDemandTreeItem extends TreeItem<Object> {

    /**
     * Batch size for the first page that getChildren requests and for each page a placeholder asks
     * its parent for.
     */
    int pageSize=3;
    /**
     * Supplies row positions (getRow, first, max) for the paging arithmetic and is the target of
     * adjustScroll, which returns at once when this is null.
     */
    LODTreeTableView<Object> treeTableView=null;
    /**
     * Once true, getChildren returns the current list without loading, isLeaf only checks whether
     * that list is empty, and the children's isLastSibling and needMoreSibling report no need for
     * more rows.
     */
    private boolean childrenLoaded=false;
    /**
     * -1 means the child count is not known yet; getMaxChildren and isLeaf fill it lazily, and 0
     * marks an item with no children.
     */
    private int maxChildren=-1;
    private HeapDump heapDump;
    private String name;
    private String type;
    /**
     * -1 means not computed; getSize and getRetain leave -1 when the dump lookup throws, so the
     * next call tries again.
     */
    private long size=-1;
    private long retain=-1;
    private Object objectValue;
    /**
     * 0 means the type has not been looked up; getContentType caches any positive result.
     */
    private int contentType=0; 
    /**
     * -1 means the object's position in the dump is unknown; getIndex resolves it from the wrapped
     * value.
     */
    private long index=-1;
    
    
    /**
     * A positive value set here makes getContentType return it without asking the heap dump.
     */
    public void setContentType(int contentType) {
        this.contentType = contentType;
    }
    
    /**
     * A FieldDump whose fieldType is not 2 starts as loaded with zero children, so isLeaf reports
     * a leaf and getChildren never queries the dump for it.
     */
    public LoadDetailedOnDemandTreeItem(HeapDump hd, Object value,LODTreeTableView<Object> ttv) {
            super(value);
            heapDump=hd;
            this.treeTableView=ttv;
            if(value != null && value instanceof FieldDump && ((FieldDump)value).fieldType!=2){
                // only object fields are expandable
                childrenLoaded=true;
                this.maxChildren=0;
            } 
    }
    
    /**
     * The fixed name is returned by getName before any lookup; getChildren builds its "N more"
     * placeholders with a null value through this constructor.
     */
    public LoadDetailedOnDemandTreeItem(HeapDump heapDump, Object value,LODTreeTableView<Object> ttv,String fixedName) {
        // fixed name for some place holder
        this(heapDump,value,ttv);
        this.name=fixedName;
    }
    
    /**
     * Runs the parent's addChildren with the given count on a new background thread, casting the
     * parent without a type check.
     */
    public void addMoreSiblingOLD(int delta) {
        LoadDetailedOnDemandTreeItem p=(LoadDetailedOnDemandTreeItem)super.getParent();
        Task<Void> task = new Task<Void>() {
            @Override protected Void call() {
                p.addChildren(delta);
                return null;
            }
          };
          (new Thread(task)).start();        
    }

    /**
     * True only when the parent is a LoadDetailedOnDemandTreeItem that is still loading and this
     * item sits at the end of its child list, e.g. index 4 of 5 children.
     */
    public boolean isLastSibling() {
        TreeItem p=super.getParent();
        if(p==null) return false;
        if(p instanceof LoadDetailedOnDemandTreeItem){
            LoadDetailedOnDemandTreeItem parent = (LoadDetailedOnDemandTreeItem)p;
            if(parent.childrenLoaded) return false;
            ObservableList siblingList = parent.getChildren();
            int index = siblingList.indexOf(this);
            int numberOfSiblings=siblingList.size();
            if(index==(numberOfSiblings-1)) return true;                
        }
        return false;
    }

    
    /**
     * Returns how many rows the parent should still add, and only the last child of a parent that
     * is still loading can get a non-zero answer. Example: parent row 10 with 5 children puts the
     * last child at row 15; with first 0 and max 20 the bottom row is 20, so the need is
     * (20-15)+20*10 = 205, capped by the parent's remaining children, e.g. 50-5 = 45.
     */
    public int needMoreSibling() {
        TreeItem p=super.getParent();
        if(p==null) return 0;
        if(p instanceof LoadDetailedOnDemandTreeItem){
            LoadDetailedOnDemandTreeItem parent = (LoadDetailedOnDemandTreeItem)p;
            if(parent.childrenLoaded) return 0;           
            ObservableList siblingList = parent.getChildren();
            int parentIndex=treeTableView.getRow(parent);
            int index = siblingList.indexOf(this);
            int numberOfSiblings=siblingList.size();
            if(index==(numberOfSiblings-1)) {
                // there are no more siblings, we need to check whether last node is visible and how many rows are needed
                if(treeTableView.first==-1) treeTableView.updateIndices();
                int indexOfBottomEntry=treeTableView.first+treeTableView.max;
                // Counts one row per sibling below the parent, so rows of expanded siblings are
                // not included.
                int indexOfLastChild=parentIndex+numberOfSiblings;
                // The last child lies below the viewport, so scrolling has not reached the end and
                // nothing is added yet.
                if(indexOfLastChild>indexOfBottomEntry) return 0;
                // - need to add more children                            
                int numberOfRowsNeeded= (indexOfBottomEntry-indexOfLastChild)+treeTableView.max*10;
                if(numberOfRowsNeeded>0) {
                    // reduce the number of rows needed if the parent does'nt have that many children
                    int left=parent.getMaxChildren()-numberOfSiblings;
                    if(left>0){
                        if(left<=numberOfRowsNeeded) numberOfRowsNeeded=left;
                    } else {
                        return 0;
                    }
                    // - return numberOfRowsNeeded
                    return numberOfRowsNeeded;
                }
            } 
        }
        return 0;
    }
    
    public int addChildren(int delta) {
        throw new Error("Unresolved compilation problems: \n\tThe method sort(int[], LongBinaryOperator) in the type QuickSort is not applicable for the arguments (int[], long[])\n\tThe method sort(int[], LongBinaryOperator) in the type QuickSort is not applicable for the arguments (int[], long[])\n");
    }

    /**
     * Builds up to n children on a background thread, each wrapping its Integer position as the
     * value, and attaches them on the FX thread. Example: 3 existing children, maxChildren 5 and n
     * 4 give positions 3 and 4, then the limit sets childrenLoaded and stops the loop.
     */
    public void addChildrenTest(int n){
        // A negative limit only prints a stack trace; the loop still runs, and its first check
        // (count >= -1) marks the item loaded without adding anything.
        if(maxChildren<0) {
            try {
                throw new Exception("Negative max children");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Task<List<TreeItem<Object>>> task = new Task<List<TreeItem<Object>>>() {
            @Override protected List<TreeItem<Object>> call(){
                // decide how much graph needs to be added, max is the actual length
                List<TreeItem<Object>> children=new ArrayList<TreeItem<Object>>();
                int i=0;
                // The existing count is read once when the task starts, and new positions continue
                // from it.
                int nc=LoadDetailedOnDemandTreeItem.super.getChildren().size();
                while(i<n) {
                    if(nc+i>=maxChildren) {
                        LoadDetailedOnDemandTreeItem.this.childrenLoaded=true;
                        break;
                    }
                    children.add(new LoadDetailedOnDemandTreeItem(heapDump,nc+i,LoadDetailedOnDemandTreeItem.this.treeTableView));
                    i++;
                }
                return children;
            }
        };
        // non related to thread, on FX app thread
        task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent t) {
                // An empty result is skipped, which avoids a change notification on the tree.
                if(task.getValue().size()>0)
                    LoadDetailedOnDemandTreeItem.super.getChildren().addAll(task.getValue());
            }
        });
        Thread th = new Thread(task);
        th.start();
    }
    
    /**
     * A positive cached or preset value is returned at once. Otherwise the dump type is looked up
     * by the Reference address, by the resolved index of an Index, or by the non-zero Long held in
     * a field of type 2. Any other value, or a failed lookup, returns 0, and the lookup is tried
     * again on the next call.
     */
    public int getContentType(){
        if(contentType>0) return contentType;
        if(getValue()!=null) {
            if(getValue() instanceof Reference) {
                try {
                    this.contentType=heapDump.getDumpTypeFromID(((Reference)getValue()).address);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(getValue() instanceof Index) {
                try {
                    this.contentType=heapDump.getDumpTypeFromIndex((int)getIndex());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(getValue() instanceof FieldDump && ((FieldDump)getValue()).fieldType==2 && ((FieldDump)getValue()).value!=null && 
                    ((FieldDump)getValue()).value instanceof Long && ((Long)((FieldDump)getValue()).value)!=0L) {
                // field
                try {
                    this.contentType=heapDump.getDumpTypeFromID((Long)((FieldDump)getValue()).value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return this.contentType;
    }
    
    /**
     * An Index gives its position directly, while a non-zero Reference address or the non-zero
     * Long of a field of type 2 is converted with getObjectIndex. A null address, or a lookup that
     * throws, keeps -1, and a later call tries again.
     */
    public long getIndex(){
        if(this.index>=0) return index;
        if(getValue() instanceof Index) {
            index=((Index)getValue()).index;
        }
        if(getValue()!=null && getValue() instanceof Reference && ((Reference)getValue()).address!=0L) {
            try {
                index=heapDump.getObjectIndex(((Reference)getValue()).address);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(getValue() instanceof FieldDump && ((FieldDump)getValue()).fieldType==2 && ((FieldDump)getValue()).value!=null && 
                ((FieldDump)getValue()).value instanceof Long && ((Long)((FieldDump)getValue()).value)!=0L) {
            try {
                index=heapDump.getObjectIndex(((Long)((FieldDump)getValue()).value));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return index;
    }
    
    @Override
    public boolean isLeaf() {
        // After loading, the item is a leaf only if it ended up with no children.
        if (childrenLoaded) {
            return super.getChildren().isEmpty();
        }
        // A null-valued placeholder is never a leaf, so the tree shows it as expandable and its
        // getChildren call can load the next page.
        if(super.getValue()==null) return false;
        // An Index has children only when the dump returns a reference entry for its position; a
        // lookup that throws leaves it expandable.
        if (getValue() instanceof Index) {
            if(getIndex()>=0) {
                try {
                    if(heapDump.getReferenceIndex((int)index)!=null) return false;
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        } else if (getValue() instanceof Reference) {
            // A zero address is a null reference and has nothing to expand.
            if(((Reference)getValue()).address==0) return true;
            if(getIndex()>=0) {
                try {
                    if(heapDump.getReferenceIndex((int)index)==null) return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reading the length here lets paging know the child limit before the first expansion.
            if(this.maxChildren<0) {
                try {
                    this.maxChildren=heapDump.getLength(((Reference) getValue()).address);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return false;
        } else if (getValue() instanceof FieldDump) {
            // A field holding 0 refers to nothing and is a leaf; fields of other types were
            // already marked loaded by the constructor.
            if ( ((Long) ((FieldDump) getValue()).value)==0L) return true;
            if(getIndex()>=0) {
                if (((FieldDump) getValue()).fieldType == 2 && ((FieldDump) getValue()).value != null
                        && ((FieldDump) getValue()).value instanceof Long && ((Long) ((FieldDump) getValue()).value) != 0) {
                    try {
                        if(heapDump.getReferenceIndex((int)index)!=null) return false;
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            return false;
        } else if (getValue() instanceof ArrayList) {
            if (this.maxChildren < 0) {
                ArrayList content = (ArrayList) getValue();
                try {
                    maxChildren = content.size();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if(maxChildren<=0) return true;
            return false;
        } else if (getValue() instanceof JavaObject) {
            JavaObject jo=(JavaObject) getValue();
            // An address of 0 with a valid index is resolved first and written back into the
            // JavaObject value itself, so getLength receives a real address.
            if(jo.index>=0 && jo.address==0) {
                try {
                    jo.address=heapDump.getAddressFromIndex(jo.index);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            if(maxChildren<0) {
                try {
                    maxChildren=heapDump.getLength(jo.address);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } 
            if(maxChildren<=0) return true;
            return false;
        }
        // Any other value, such as the Integer positions that addChildrenTest wraps, is a leaf
        // with a fixed child count of 0.
        this.maxChildren=0;
        return true;
    }

    /**
     * Loads children by value kind, and only for an expanded item that is not yet fully loaded.
     * Array references page through AddDetailedChildrenTask, other references and non-zero type-2
     * fields add their content entries, lists of Long ids become Reference children, and a
     * JavaObject gets a single Reference child.
     */
    public ObservableList<TreeItem<Object>> getChildrenOLD() {
        if (!isExpanded()) {
            return super.getChildren();
        }
        if (childrenLoaded) {
            return super.getChildren();
        }
        // A count equal to the known maximum means nothing is left to load.
        if(maxChildren>= 0 && super.getChildren().size()==maxChildren) {
            // fully populated, need to return 
            childrenLoaded = true;
            return super.getChildren();
        }
        if (getValue() instanceof Reference) {
            try {
                if(contentType==0) contentType=heapDump.getDumpTypeFromID(((Reference) getValue()).address);
                // Arrays can be long, so the count of rows to add is worked out later on the FX
                // thread from the measured viewport instead of loading every element.
                if(contentType == HeapDump.objectArrayDumpTag || contentType == HeapDump.primitiveArrayTag) {
                    Platform.runLater(() -> {
                        if(maxChildren<0) {
                            // need to get array maxChildren
                            try {
                                maxChildren=heapDump.getLength(((Reference) getValue()).address);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        int currentNumberOfChildren = super.getChildren().size();
                        int currentRowIndex=treeTableView.getRow(this);
                        TreeTableViewSkin tableSkin=(TreeTableViewSkin)treeTableView.getSkin();
                        // Takes the skin's second child as the VirtualFlow, which holds the
                        // visible cells.
                        VirtualFlow virtualFlow=(VirtualFlow)tableSkin.getChildren().get(1);
                        int first=virtualFlow.getFirstVisibleCell().getIndex();
                        int last = virtualFlow.getLastVisibleCell().getIndex();
                        double cellHeight=virtualFlow.getCell(0).getHeight();
                        double tableHeight=virtualFlow.getHeight();
                        System.out.println("tableHeight:"+tableHeight);
                        int max=0;
                        // With a cell height of 0 (not laid out yet), 200 rows are assumed to fit.
                        if(cellHeight==0.0) max=200;
                        else max = (int)Math.round(tableHeight / cellHeight);
                        int numberofChildrenToButtom=last-currentRowIndex;
                        // Example: a height of 400 with cells of 20 gives max 20; last 30 and row
                        // 12 give 18 rows to the bottom, so with 10 children already present
                        // 20+18-10 = 28 rows are requested.
                        int numberOfRowsNeeded= max+numberofChildrenToButtom-currentNumberOfChildren;
                     
                        System.out.println("Ref numberOfRowsNeeded:"+numberOfRowsNeeded+" maxView:"+max
                                +" first:"+first+" last:"+last+" currentRowIndex:"+currentRowIndex+" currentNumberOfChildren:"+currentNumberOfChildren
                                +" maxChildren:"+this.maxChildren+" numberofChildrenToButtom:"+numberofChildrenToButtom);
                        if(numberOfRowsNeeded<=0) return;
                        int n=numberOfRowsNeeded;
                        Task<Void> task = new AddDetailedChildrenTask(this, n);
                          (new Thread(task)).start();
                        });
                    
                    
                } else {
                    // Non-array content whose first entry is a FieldDump becomes one child per
                    // entry at once. The item is marked loaded even when the list is empty or
                    // holds other entries.
                    Object content = heapDump.getContentFromID(((Reference) getValue()).address);
                    if(content instanceof ArrayList) {
                        int l = ((ArrayList) content).size();
                        if(this.maxChildren<0) this.maxChildren=l;
                        if (l > 0) {
                            if(((ArrayList) content).get(0) instanceof FieldDump) {
                                List<LoadDetailedOnDemandTreeItem> children = new ArrayList<LoadDetailedOnDemandTreeItem>();
                                for (int i = 0; i < l; i++) {
                                    children.add(new LoadDetailedOnDemandTreeItem(heapDump,((ArrayList) content).get(i),treeTableView));
                                }
                                if(children.size()>0) super.getChildren().addAll(children);
                            }                
                        
                        }
                        childrenLoaded=true;
                    } 
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (getValue() instanceof FieldDump) {
            if(((FieldDump)getValue()).fieldType==2 && ((FieldDump)getValue()).value!=null && 
                    ((FieldDump)getValue()).value instanceof Long && ((Long)((FieldDump)getValue()).value)!=0) {
                try {
                    Object content= heapDump.getContentFromID(((Long) ((FieldDump) getValue()).value).longValue());
                    if(content instanceof ArrayList) {
                        if(this.maxChildren<0) this.maxChildren=((ArrayList) content).size();
                        int currentNumberOfChildren = super.getChildren().size();
                        int currentRowIndex=treeTableView.getRow(this);
                        int numberOfRowsNeeded=0;
                        // When the item is on screen, the rows still visible below it are filled,
                        // e.g. max 20, row 10, no children gives 10. When it has scrolled above
                        // the top, the hidden rows are added, e.g. first 15 and row 10 give 5, so
                        // 25 minus the current children are requested.
                        if(treeTableView.first<=currentRowIndex) {
                            numberOfRowsNeeded=treeTableView.max-currentRowIndex-currentNumberOfChildren;
                        } else {
                            int hidden=treeTableView.first-currentRowIndex;
                            numberOfRowsNeeded=treeTableView.max+hidden-currentNumberOfChildren;
                        }
                        if(numberOfRowsNeeded>0) {
                            addChildren(numberOfRowsNeeded);
                        }
                    } else if(content.getClass().isArray()) {
                        int lg = Array.getLength(content);
                        System.out.println("FieldDump Array size="+lg);
                        if (lg > 0) {
                            List<LoadDetailedOnDemandTreeItem> children = new ArrayList<LoadDetailedOnDemandTreeItem>();
                            for (int i = 0; i < lg; i++) {
                                children.add(new LoadDetailedOnDemandTreeItem(heapDump,Array.get(content,i),treeTableView));
                            }
                            if(children.size()>0)
                                super.getChildren().addAll(children);
                        }
                        childrenLoaded=true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (getValue() instanceof ArrayList) {
            ArrayList content = (ArrayList) getValue();
            Platform.runLater(() -> {
                if (this.maxChildren < 0) {
                    try {
                        maxChildren = content.size();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                int currentNumberOfChildren = super.getChildren().size();
                int currentRowIndex=treeTableView.getRow(this);
                TreeTableViewSkin tableSkin=(TreeTableViewSkin)treeTableView.getSkin();
                VirtualFlow virtualFlow=(VirtualFlow)tableSkin.getChildren().get(1);
                int first=virtualFlow.getFirstVisibleCell().getIndex();
                int last = virtualFlow.getLastVisibleCell().getIndex();
                double cellHeight=virtualFlow.getCell(0).getHeight();
                double tableHeight=virtualFlow.getHeight();
                int max=0;
                if(cellHeight==0.0) max=200;
                else max = (int)Math.round(tableHeight / cellHeight);
                // Rows still on screen below this item, e.g. max 20, first 0 and row 4 give 15.
                int numberOfRowsNeeded=max-(currentRowIndex-first+1);
                System.out.println("AL numberOfRowsNeeded:"+numberOfRowsNeeded+" maxView:"+max
                        +" first:"+first+" last:"+last+" currentRowIndex:"+currentRowIndex+" currentNumberOfChildren:"+currentNumberOfChildren
                        +" maxChildren:"+this.maxChildren);                                                                                                                                                                                        
                // Nothing is added when the current children already fill those rows.
                if(numberOfRowsNeeded<=currentNumberOfChildren) return;
                if(numberOfRowsNeeded>maxChildren) numberOfRowsNeeded=maxChildren;
                int amount=numberOfRowsNeeded-currentNumberOfChildren;
            int l = content.size();
            if (l > 0) {
                // A list whose first entry is a Long is treated as object ids, and each id becomes
                // a Reference child.
                if( content.get(0) instanceof Long) {
                    List<LoadDetailedOnDemandTreeItem> children=new ArrayList<LoadDetailedOnDemandTreeItem>();
                    for(int i=0;i<l;i++){
                        children.add(new LoadDetailedOnDemandTreeItem(heapDump,new Reference(((Long)content.get(i)).longValue()),treeTableView));
                    }
                    if(children.size()>0)
                        super.getChildren().addAll(children);
                } 
            }
            // The item is marked complete once its child count reaches the maximum.
            if(maxChildren<=super.getChildren().size()) childrenLoaded=true;
        });
        } else if (getValue() instanceof JavaObject) {
                JavaObject jo=(JavaObject) getValue();
                    List<LoadDetailedOnDemandTreeItem> children=new ArrayList<LoadDetailedOnDemandTreeItem>();
                    // A valid index takes priority and is converted to an address; otherwise the
                    // address stored in the JavaObject is used.
                    if(jo.index>=0) {
                        try {
                            long ad = heapDump.getAddressFromIndex(jo.index);
                            children.add(new LoadDetailedOnDemandTreeItem(heapDump,new Reference(ad),treeTableView));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                    children.add(new LoadDetailedOnDemandTreeItem(heapDump,new Reference(jo.address),treeTableView));
                    }
                    super.getChildren().addAll(children);
                    childrenLoaded=true;
                    this.maxChildren=1;
        } else {
            // An unsupported value is closed with no children so later calls return early instead
            // of retrying.
            childrenLoaded=true;
            this.maxChildren=0;
            System.out.println("Unsupported object type " + getValue().getClass().getName()+" for table object:"+getValue());
        }
        return super.getChildren();
    }

    private void addMoreChildren(int i, int diff) {
            
        
    }

    public static void main(String []args) {
    }

    /**
     * Returns the fixed name, or builds one from the value. A primitive, or a Reference or Index
     * under a parent whose type ends in "[]", becomes parentName[position], e.g. "arr[2]", and a
     * field uses its field name. With no parent, or before the item is in the parent's list, it
     * returns null and caches nothing, so a later call can still build the name.
     */
    public String getName() {
        if(name!=null) return name;
        if(getValue() instanceof Number || getValue() instanceof Boolean || getValue() instanceof Character) {
            TreeItem p=super.getParent(); 
            if(p==null || p.getChildren()==null) return name;
            int index=p.getChildren().indexOf(this);
            String pname = ((LoadDetailedOnDemandTreeItem)p).getName();
            if(pname==null) pname="";
            if(index>=0) name=pname+"["+index+"]";
        } else if(getValue() instanceof FieldDump){
            name=((FieldDump)getValue()).getFieldName();
        } else if(getValue() instanceof Reference || getValue() instanceof Index) {
            TreeItem p=super.getParent(); 
            if(p==null || p.getChildren()==null) return name;
            String parentType=((LoadDetailedOnDemandTreeItem)p).getType();
            if(parentType!=null && parentType.endsWith("[]")) {
                int index=p.getChildren().indexOf(this);
                String pname = ((LoadDetailedOnDemandTreeItem)p).getName();
                if(pname==null) pname="";
                if(index>=0) name=pname+"["+index+"]";
            }
        }
        return name;
    }
    
    /**
     * The object id of the row: the Reference address, the Long of a field of type 2, or 0 for
     * anything else, including null.
     */
    public Long getID() {
        if(getValue()==null) return 0L;
        if (getValue() instanceof Reference){
            return ((Reference)getValue()).address;
        }
        if(getValue() instanceof FieldDump && ((FieldDump)getValue()).fieldType==2 && ((FieldDump)getValue()).value!=null && 
                ((FieldDump)getValue()).value instanceof Long){
            return ((Long)((FieldDump)getValue()).value);
        }
        return 0L;
    }
    
    /**
     * A null reference counts as one id (idSize), a primitive or a non-object field retains its
     * own size, and an object reference or a non-zero field of type 2 takes the retained size at
     * its object index. An unknown kind prints a message and returns -1, which is not cached, so
     * the next call checks again.
     */
    public Long getRetain(){
        if(retain>=0) return retain;
        if(getValue()==null) return 0L;
        if(getValue() instanceof Reference){
            if(((Reference)getValue()).address==0L) {
                retain=heapDump.br.idSize;
            } else {
                try {
                    long index=heapDump.getObjectIndex(((Reference)getValue()).address);
                    if(index<0) System.out.println("DEBUG -1 index");
                    retain=heapDump.getRetainSize((int)index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if( getValue() instanceof Number || getValue() instanceof Boolean || getValue() instanceof Character) {
            retain=getSize();
        } else if(getValue() instanceof FieldDump){
            if(((FieldDump)getValue()).fieldType==2 && ((FieldDump)getValue()).value!=null && 
                    ((FieldDump)getValue()).value instanceof Long) {
                if(((Long)((FieldDump)getValue()).value)!=0L) {
                    try {
                        long index=heapDump.getObjectIndex(((Long)((FieldDump)getValue()).value));
                        retain=heapDump.getRetainSize((int)index);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else retain=getSize();
            } else retain=getSize();
        } else if(getValue() instanceof Index){
            retain=heapDump.getRetainSize((int)getIndex());
        } else {
            System.out.println("Unknown type for getRetain "+getValue());
        }
        return retain;
    }
    
    /**
     * Objects take their size from the dump and fields report their own field size. Boxed
     * primitives use fixed byte counts: Integer and Float 4, Double and Long 8, Short 2, Byte,
     * Boolean and Character 1. An unsupported value, or a lookup that throws, returns -1.
     */
    public Long getSize() {
        if(size>=0) return size;
        if(getValue()==null) return 0L;
        if (getValue() instanceof Reference){
            if(((Reference)getValue()).address==0L) {
                size=heapDump.br.idSize;
            } else {
                try {
                    long index=heapDump.getObjectIndex(((Reference)getValue()).address);
                    size=heapDump.getSize((int)index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if(getValue() instanceof FieldDump){
            size=((FieldDump)getValue()).getFieldSize();
        } else if(getValue() instanceof Integer) {
            size=4;
        } else if(getValue() instanceof Float) {
            size=4;
        } else if(getValue() instanceof Double) {
            size=8;
        } else if(getValue() instanceof Long) {
            size=8;
        } else if(getValue() instanceof Character) {
            size=1;
        } else if(getValue() instanceof Boolean) {
            size=1;
        } else if(getValue() instanceof Byte) {
            size=1;
        } else if(getValue() instanceof Short) {
            size=2;
        } else if(getValue() instanceof Index) {
            try {
                size=heapDump.getSize((int)getIndex());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println("Unsupported type for getSize():"+getValue());
        }
        return size;
    }
    
    /**
     * A boxed primitive's type is its lowercase simple class name, e.g. Integer gives "integer". A
     * null reference inside an array takes the parent's type without the trailing "[]", e.g.
     * "java.lang.String[]" gives "java.lang.String". Any other reference uses the dump's class
     * name for its address.
     */
    public String getType(){
        if(type!=null) return type;
        if(getValue() instanceof Number || getValue() instanceof Boolean || getValue() instanceof Character) {
                type=getValue().getClass().getSimpleName().toLowerCase();
         } else if(getValue() instanceof Reference){
                if(((Reference)getValue()).address==0L) {
                    TreeItem p=super.getParent(); 
                    // With no parent yet, this returns without caching, so the type can be filled
                    // once the item is attached.
                    if(p==null || p.getChildren()==null) return type;
                    String parentName=((LoadDetailedOnDemandTreeItem)p).getType();
                    if(parentName!=null && parentName.endsWith("[]")) {
                        int index=p.getChildren().indexOf(this);
                        if(index>=0)
                         type=parentName.substring(0, parentName.length()-2);
                    }
                } else {
                    try {
                        type=heapDump.getObjectNameFromID(((Reference)getValue()).address);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (getValue() instanceof FieldDump) {
                type=((FieldDump)getValue()).getFieldType();
            } else if(getValue() instanceof Index){
                // this is Java object, index...
                try {
                    type=heapDump.getObjectName(getIndex());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println("Unsupported type for getType():"+getValue()); 
            }
        return type;
    }

    public Object getObjectValue(){
        if(getValue()==null) return null;
        if(objectValue!=null) return objectValue;
        // Primitives show themselves and fields show their field value. References and Index items
        // show their address in hex, e.g. 4096 gives "0x1000", and a char[] is shown as its String
        // content when the dump returns one.
        if( getValue() instanceof Number || getValue() instanceof Boolean || getValue() instanceof Character) {
            objectValue=getValue();
         } else if(getValue() instanceof Reference){
                objectValue="0x"+Long.toHexString(((Reference)getValue()).address);
                String t=getType();
                if(t!=null && "char[]".equals(t)){
                    // special case, need to return String instead
                    Object v=null;
                    try {
                        v=heapDump.getContent(((Reference)getValue()).address);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(v!=null && v instanceof String) objectValue=v;
                }
            } else if (getValue() instanceof FieldDump) {
                try {
                    objectValue=((FieldDump)getValue()).getFieldValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(getValue() instanceof Index){
                // this is Java object, index...
                objectValue="0x"+Long.toHexString(heapDump.getAddressFromIndex((int)getIndex()));
            } else {
                System.out.println("Unsupported object value : "+getValue().getClass().getName()); 
            }
        return objectValue;
    }

    @Override
    public String toString() {
        // Joins name, value and type with commas, which can trigger all three lazy lookups.
        return getName()+","+getObjectValue()+","+getType();
    }
    
    
    
    @Override
    public ObservableList<TreeItem<Object>> getChildren() {
        
        // A null value marks the "N more" placeholder. Expanding it schedules, on the FX thread,
        // its removal and a new page request from the parent, then either finishes the remainder
        // (pageSize or fewer) or adds a fresh placeholder. Example: max 20 and 10 present after
        // the page gives a new "10 more". The empty list returned here keeps the placeholder
        // itself childless.
        if(super.getValue()==null) {
            // just remove itself and add more
            Platform.runLater(() -> {
                LoadDetailedOnDemandTreeItem parent=(LoadDetailedOnDemandTreeItem)super.getParent();
                if(parent!=null) {
                    parent.getChildren().remove(this);
                    parent.addChildren(pageSize);
                    // does parent still need more?
                    int more=parent.maxChildren-parent.getChildren().size();
                    if(more>0) {
                        if(more<=pageSize) {
                            parent.addChildren(more);
                            parent.childrenLoaded=true;
                        } else {
                            parent.getChildren().add(new LoadDetailedOnDemandTreeItem(heapDump,null,treeTableView,more+" more"));
                        }
                    }
                }
            });
            return FXCollections.observableArrayList();
        }
        // A collapsed item returns its current list, so loading starts only when the row is
        // expanded.
        if (!isExpanded()) {
            return super.getChildren();
        }
        if (childrenLoaded) {
            return super.getChildren();
        }
        // getMaxChildren runs first, so the count is computed lazily before it is compared.
        if(getMaxChildren()>= 0 && super.getChildren().size()==maxChildren) {
            // fully populated, need to return 
            childrenLoaded = true;
            return super.getChildren();
        }
        int currentNumberOfChildren = super.getChildren().size();
        // The first page is requested only while fewer than pageSize children exist, e.g. 0
        // present with pageSize 3 asks for 4.
        if(currentNumberOfChildren<pageSize) {
            addChildren(pageSize-currentNumberOfChildren+1);
            // now check if more rows need to be added
            int more=maxChildren-super.getChildren().size();
            // Example: max 5 with 4 present leaves 1, which is at most pageSize and is loaded
            // directly; max 100 with 4 present adds a "96 more" placeholder instead.
            if(more>0) {
                if(more<=pageSize) {
                    // The flag is set before the background task starts, so getChildren calls made
                    // meanwhile return the existing list rather than requesting the same rows
                    // again.
                    childrenLoaded=true;
                    addChildrenTest(more); 
                } else {
                    // there are more, need to put place holder
                    super.getChildren().add(new LoadDetailedOnDemandTreeItem(heapDump,null,treeTableView,more+" more"));
                }
            }
        } 
            
        return super.getChildren();
    }
    
    /**
     * Focuses the view and lays it out so cell positions are current, scrolls to the row twice,
     * then refreshes so the cells redraw their contents.
     */
    public void adjustScroll(int firstIndex) {
        if(this.treeTableView==null) return;
        this.treeTableView.requestFocus();
        this.treeTableView.layout();
        this.treeTableView.scrollTo(firstIndex);
        this.treeTableView.scrollTo(firstIndex);
        this.treeTableView.refresh(); 
        System.out.println("Adjusted scrollTo "+firstIndex);
    }
    
    /**
     * Computes the child count with the same branches and caching as getMaxChildren.
     */
    public int getMaxChildrenOLD() {
        if(maxChildren>=0) return maxChildren;
        if(getValue() instanceof Index) {
            try {
                this.maxChildren=heapDump.getContentNumberOfEntriesFromIndex((int)getIndex());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(getValue() instanceof Reference) {
            try {
                this.maxChildren=heapDump.getContentNumberOfEntriesFromID(((Reference) getValue()).address);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (getValue() instanceof FieldDump) {
            if(((FieldDump)getValue()).fieldType==2 && ((FieldDump)getValue()).value!=null && 
                    ((FieldDump)getValue()).value instanceof Long && ((Long)((FieldDump)getValue()).value)!=0L) {
                try {
                    this.maxChildren=heapDump.getContentNumberOfEntriesFromID((Long)((FieldDump)getValue()).value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if(getValue() instanceof ArrayList) {
            ArrayList content = (ArrayList) getValue();
            // ArrayList which will store java object ID, when expanded will have java object with children 
            maxChildren=content.size();
        } else if(getValue() instanceof JavaObject) {
            this.maxChildren=1;
        } else {
            this.maxChildren=0;
            System.out.println("Unsupported object type "+getValue().getClass().getName() + " for table object:"+getValue());
        }
        return this.maxChildren;
    }
    /**
     * The child count per kind: entry counts from the dump for an Index, a Reference, or the id in
     * a non-zero field of type 2, the size of a list, 1 for a JavaObject (its single Reference
     * child) and 0 for anything else. A lookup that throws leaves -1, so the count is asked for
     * again later.
     */
    public int getMaxChildren() {
        if(maxChildren>=0) return maxChildren;
        if(getValue() instanceof Index) {
            try {
                this.maxChildren=heapDump.getContentNumberOfEntriesFromIndex((int)getIndex());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(getValue() instanceof Reference) {
            try {
                this.maxChildren=heapDump.getContentNumberOfEntriesFromID(((Reference) getValue()).address);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (getValue() instanceof FieldDump) {
            if(((FieldDump)getValue()).fieldType==2 && ((FieldDump)getValue()).value!=null && 
                    ((FieldDump)getValue()).value instanceof Long && ((Long)((FieldDump)getValue()).value)!=0L) {
                try {
                    this.maxChildren=heapDump.getContentNumberOfEntriesFromID((Long)((FieldDump)getValue()).value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if(getValue() instanceof ArrayList) {
            ArrayList content = (ArrayList) getValue();
            // ArrayList which will store java object ID, when expanded will have java object with children 
            maxChildren=content.size();
        } else if(getValue() instanceof JavaObject) {
            this.maxChildren=1;
        } else {
            this.maxChildren=0;
            System.out.println("Unsupported object type "+getValue().getClass().getName() + " for table object:"+getValue());
        }
        return this.maxChildren;
    }
    
}
