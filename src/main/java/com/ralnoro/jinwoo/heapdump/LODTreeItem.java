/*
 * JavaFX tree item that loads its children lazily, a slice at a time, from a HeapDump. It loads
 * only enough to fill the visible rows of its LODTreeTableView, plus a margin. The overridden
 * getChildren compares the view's first visible row and row count with this item's row and child
 * count, then calls addChildren for the missing rows. addChildren reads the next slice of an array
 * or object's entries by heap id and wraps each entry in a new LODTreeItem. The table columns come
 * from getName, getType and getObjectValue, each of which derives its value from the item's value
 * kind and its parent, then caches it.
 */
package com.ralnoro.jinwoo.heapdump;

import com.ralnoro.jinwoo.heapdump.ui.LODTreeTableView;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TreeItem;

public class LODTreeItem extends TreeItem<Object> {

	/**
	 * The view supplies the visible window (first, max) and row positions, and it is shared with
	 * every child created here.
	 */
	LODTreeTableView<Object> treeTableView;
	
	/**
	 * Collapsed or fully loaded items return their children untouched. Otherwise the method works
	 * out how many rows the window still needs below this item, loads them, and refreshes the
	 * view's indices.
	 */
	@Override
	public ObservableList<TreeItem<Object>> getChildren() {
		if (!this.isExpanded()) {
			return super.getChildren();
		} 
		
		if (childrenLoaded) {
			return super.getChildren();
		}
		
		// Once the count equals the total number of entries, the item is marked loaded, so later
		// calls skip all the window arithmetic.
		if (getMaxChildren() >= 0 && super.getChildren().size() == maxChildren) {
			childrenLoaded = true;
			return super.getChildren();
		}
		
		int currentNumberOfChildren = super.getChildren().size();
		
		int currentRowIndex = treeTableView.getRow(this);
		
		// A first value of -1 means the view has not measured its visible rows yet.
		if (treeTableView.first == -1) {
			treeTableView.updateIndices();
		}
		
		// index of the bottom entry
		int indexOfBottomEntry = treeTableView.first + treeTableView.max; 
		
		// index of the last added child
		int indexOfLastChild = currentRowIndex + currentNumberOfChildren;
		
		if (indexOfLastChild > indexOfBottomEntry) {
			return super.getChildren();
		}
		
		// The gap to the bottom of the window plus ten screens of margin. For example, first=100
		// and max=20 give a bottom of 120; with row 50 and 30 children the last child is at 80, so
		// 120-80+200=240 rows are requested.
		int numberOfRowsNeeded = indexOfBottomEntry - indexOfLastChild + treeTableView.max * 10;
		
		if (numberOfRowsNeeded <= 0) {
			return super.getChildren();
		}
		
		// Nothing is loaded while the loaded children still reach past the rows shown below this
		// item.
		if (currentNumberOfChildren > indexOfBottomEntry - currentRowIndex) {
			return super.getChildren();
		}
		
		// The request is clamped to the entries left. Continuing the example with 100 entries,
		// 100-30-240 is negative, so 70 rows are requested.
		if (getMaxChildren() >= 0) {
			int num = getMaxChildren() - currentNumberOfChildren - numberOfRowsNeeded;
			if (num < 0) {
				numberOfRowsNeeded = getMaxChildren() - currentNumberOfChildren;
			} 
		}
		
		if (numberOfRowsNeeded <= 0) {
			return super.getChildren();
		}
		
		if (numberOfRowsNeeded > 1000) {
			System.out.println("DEBUG");
		}
		
		System.out.println("getChildren for "+this+" "+numberOfRowsNeeded);
		
		// The first visible row is saved because adding rows can shift the view's first visible
		// index; if it changed, the scroll position is restored to it.
		int first = treeTableView.first;

		int n = addChildren(numberOfRowsNeeded);
		if (n>0) {
			
			// update forced
			treeTableView.updateIndices();
					
			if (first != treeTableView.first) {
				adjustScroll(first);
			} 
		}

		return super.getChildren();
	}

	/**
	 * Lays the view out before scrolling, so the scroll target accounts for the rows just added,
	 * then refreshes the cells.
	 */
	public void adjustScroll(int firstIndex) {
		if (treeTableView==null) {
			return;
		}
		treeTableView.requestFocus();
		treeTableView.layout();
		
		treeTableView.scrollTo(firstIndex);
		treeTableView.scrollTo(firstIndex);
		
		treeTableView.refresh();

		
		System.out.println("Adjusted scrollTo "+firstIndex);
	}

	/**
	 * childrenLoaded stops all further loading. maxChildren stays -1 until getMaxChildren or
	 * addChildren has found the entry count.
	 */
	private boolean childrenLoaded = false;
	private int maxChildren = -1;
	
	private HeapDump heapDump;
	private String name;
	private String type;
	private Object objectValue;
	/**
	 * Compared with HeapDump.objectArrayDumpTag in addChildren to decide whether loaded Long
	 * values become Reference children.
	 */
	private int contentType = 0;

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
	 
	public LODTreeItem(HeapDump heapDump, Object value, LODTreeTableView<Object> ttv) {
		super(value);
		
		this.heapDump = heapDump;
		this.treeTableView = ttv;
	}
	public LODTreeItem(HeapDump heapDump, Object value, LODTreeTableView<Object> ttv, String typeName) {
		this(heapDump, value, ttv);
		this.name = typeName;
	}

	/**
	 * Loads n more children into the parent on a new background thread.
	 */
	public void addMoreSiblingOLD(final int n) {
		LODTreeItem p = (LODTreeItem) super.getParent();
		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() {
				p.addChildren(n);
				return null;
			}
		};
		
		new Thread(task).start();
	}

	/**
	 * True only for the last child of an LODTreeItem parent that is not yet fully loaded. Reading
	 * the parent's children goes through the overridden getChildren, which may itself load more
	 * rows.
	 */
	public boolean isLastSibling() {
		TreeItem p = super.getParent();
		if (p == null) {
			return false;
		}
		
		if (p instanceof LODTreeItem) {
			LODTreeItem parent = (LODTreeItem) p;
			if (parent.childrenLoaded) {
				return false;
			}
			ObservableList siblingList = parent.getChildren();
			int index = siblingList.indexOf(this);
			int numberOfSiblings = siblingList.size();
			if (index == numberOfSiblings - 1) {
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * 
	 * @return number of siblings needed
	 */
	public int needMoreSibling() {
		// Applies getChildren's window arithmetic from the parent's row. A non-zero answer is
		// possible only for the parent's last child, and it is capped by the parent's remaining
		// entries.
		TreeItem p = super.getParent();
		if (p == null) {
			return 0;
		}
		
		if (p instanceof LODTreeItem) {
			LODTreeItem parent = (LODTreeItem) p;
			if (parent.childrenLoaded) {
				return 0;
			}
			ObservableList siblingList = parent.getChildren();

			int parentIndex = treeTableView.getRow(parent);

			int index = siblingList.indexOf(this);
			int numberOfSiblings = siblingList.size();
			if (index == numberOfSiblings - 1) {
				if (treeTableView.first == -1) {
					treeTableView.updateIndices();
				}
				// index of the bottom entry
				int indexOfBottomEntry = treeTableView.first + treeTableView.max; 
				
				// index of the last added child
				int indexOfLastChild = parentIndex + numberOfSiblings;
				

				if (indexOfLastChild > indexOfBottomEntry) {
					return 0;
				}
				
				// The window gap plus ten screens, limited to the parent's maxChildren minus its
				// loaded count. For example, 240 needed with 70 entries left returns 70.
				int numberOfRowsNeeded = indexOfBottomEntry - indexOfLastChild + treeTableView.max * 10;
				if (numberOfRowsNeeded>0) {
					int left = parent.getMaxChildren() - numberOfSiblings;
					if (left>0) {
						return left <= numberOfRowsNeeded ? left : numberOfRowsNeeded;
					}
				}
			} 
		}
		
		return 0;
	}
	
	/**
	 * Loads at most numberOfRowsNeeded children, starting after those already present, and returns
	 * the clamped request rather than the count actually added. getChildren refreshes the view
	 * whenever that result is positive.
	 */
	public int addChildren(int numberOfRowsNeeded) {
			
			System.out.println("addChildren : "+numberOfRowsNeeded);
			if (numberOfRowsNeeded <= 0) {
				return 0;
			}
			
			if (childrenLoaded) {
				return 0;
			}
			
			int currentNumberOfChildren = super.getChildren().size();
			// With a known total, a full item is marked loaded, and the request is trimmed so it
			// cannot run past the last entry.
			if (getMaxChildren() >= 0) {
				if (maxChildren == currentNumberOfChildren) {
					childrenLoaded = true;
					return 0;
				} else {
					if (numberOfRowsNeeded + currentNumberOfChildren > maxChildren) {
						numberOfRowsNeeded = maxChildren - currentNumberOfChildren;
					}
				}
			}

			// A Reference item fetches its entries by its own address; the slice starts at the
			// current child count.
			if (this.getValue () instanceof Reference) {
				Object content=null;
				try{
					content = heapDump.getContentFromID(((Reference)this.getValue ()).address, currentNumberOfChildren, numberOfRowsNeeded);
				}catch (Exception e) {
					e.printStackTrace();
				}
				if ((content instanceof ArrayList)) {
					int l=((ArrayList)content).size();
						// Object array content wraps each Long as a Reference; other types add the raw
						// values as children.
						if(this.contentType == HeapDump.objectArrayDumpTag){
							if (l>0 && ((ArrayList)content).get(0) instanceof Long) {
								List<LODTreeItem> children = new ArrayList<LODTreeItem>();
								for (int i=0;i<l;i++) {
									children.add(new LODTreeItem(heapDump, new Reference(((long)(Long)((ArrayList)content).get(i))), treeTableView));
								}
								super.getChildren().addAll(children);
								System.out.println("adding # children : "+l);
							}
						}else if (l>0) {
							List<LODTreeItem> children = new ArrayList<LODTreeItem>();
									for (int i=0;i<l;i++) {
										children.add(new LODTreeItem(heapDump, ((ArrayList)content).get(i), treeTableView));
									}
									super.getChildren().addAll(children);
									System.out.println("adding # children : "+l);
								}
								// After each slice the loaded count is checked against the total;
								// while maxChildren is -1 this check passes at once.
								if (maxChildren <= super.getChildren().size()) {
									childrenLoaded = true;
								}
							}
			} else if (this.getValue () instanceof FieldDump) {
				// Field type 2 marks an object field. Only a non-zero Long id is followed; any
				// other field gets no children.
				if (((FieldDump)getValue()).fieldType == 2 /* Object */) {
					if (((FieldDump)getValue()).value!=null && (((FieldDump)getValue()).value instanceof Long)) {
						if (((long) (Long)((FieldDump)getValue()).value)!=0) {
							try{
								// The total is fetched here when getMaxChildren has not yet set
								// it, so the loop bounds below can use it.
								if (maxChildren<0) {
									maxChildren = heapDump.getContentNumberOfEntriesFromID(((long) (Long)((FieldDump)getValue()).value));
								}
								Object content = heapDump.getContentFromID(((long) (Long)((FieldDump)getValue()).value), currentNumberOfChildren, numberOfRowsNeeded);
								if ((content instanceof ArrayList)) {
									System.out.println("Adding # "+numberOfRowsNeeded);
									if (((ArrayList)content).get(0) instanceof FieldDump) {
										List<LODTreeItem> children = new ArrayList<LODTreeItem>();
										// i counts absolute child positions while the slice is
										// indexed from zero, hence i - currentNumberOfChildren.
										// The i<maxChildren bound stops at the last entry even if
										// the slice is longer.
										for (int i=currentNumberOfChildren; i < currentNumberOfChildren +numberOfRowsNeeded && i<maxChildren;i++) {
											children.add(new LODTreeItem(heapDump, ((ArrayList)content).get(i - currentNumberOfChildren), treeTableView));
										}
										super.getChildren().addAll(children);
									} else 	if (((ArrayList)content).get(0) instanceof Long) {
										List<LODTreeItem> children = new ArrayList<LODTreeItem>();
										for (int i=currentNumberOfChildren; i < currentNumberOfChildren +numberOfRowsNeeded && i<maxChildren;i++) {
											Long lo = (Long) ((ArrayList)content).get(i - currentNumberOfChildren);
											children.add(new LODTreeItem(heapDump, new Reference(lo), treeTableView));
										}
										super.getChildren().addAll(children);
									} else {
										System.out.println("Unsupported "+((ArrayList)content).get(0).getClass().getName());
									}
									System.out.println(""+currentNumberOfChildren+"=>"+super.getChildren().size());
									if (maxChildren <= super.getChildren().size()) {
										childrenLoaded = true;
									};
								} else if (content.getClass().isArray()) {
									// A primitive array arrives whole in one call, so every
									// element is added as a child and the item is then marked
									// loaded.
									int l=Array.getLength(content);
									System.out.println("FieldDump Array size="+l);
									if (l>0) {
										List<LODTreeItem> children = new ArrayList<LODTreeItem>();
										for (int i=0;i<l;i++) {
											children.add(new LODTreeItem(heapDump, Array.get(content, i), treeTableView));
										}
										super.getChildren().addAll(children);
									}
									childrenLoaded = true;
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
				  }
				} 
			}
		return numberOfRowsNeeded;
	}
		
	private void addMoreChildren(int startIndex, int amount) {
		
	}
	
	/**
	 * Builds placeholder children whose values are Integer positions nc, nc+1 and so on, on a
	 * background Task, stopping once maxChildren is reached. The setOnSucceeded handler runs on
	 * the JavaFX application thread, and that is where the children are attached.
	 */
	public void addChildrenTest(final int n) {
		final LODTreeItem lodTreeItem = this;
		
		if (maxChildren < 0) {
			try {
			throw new Exception("Negative max children");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Task<List<TreeItem<Object>>> task = new Task<List<TreeItem<Object>>>() {
			@Override
			protected List<TreeItem<Object>> call() {
				List<TreeItem<Object>> children = new ArrayList<TreeItem<Object>>();
				
		        int nc = LODTreeItem.super.getChildren().size();
		        
				for (int i=0;i<n;i++) {
					if (!(nc + i < lodTreeItem.maxChildren)) {
						lodTreeItem.childrenLoaded = true;
						break;
					}
					children.add(new LODTreeItem(heapDump, i+nc, treeTableView));		      
				}
				return children;
			}
		};
		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

			@Override
			public void handle(WorkerStateEvent t) {
				if (task.getValue().size()>0) {
					LODTreeItem.super.getChildren().addAll(task.getValue());
				}

			}
			
		});
		
		new Thread(task).start();
	}
	
	public boolean isLeaf() { // overriding
		throw new Error("Unresolved compilation problem: \n" + 
				"\tThe method getIDFromIndex(int) is undefined for the type HeapDump\n");
	}
	
	public ObservableList<TreeItem<Object>> getChildrenOLD() {
		throw new Error("Unresolved compilation problem: \n" + 
				"\tThe method getIDFromIndex(int) is undefined for the type HeapDump\n");
	}
	
	public static void main(String[] args) {

	}
	
	
	/**
	 * The result is cached once computed. Primitive values and References under an array-typed
	 * parent are named after the parent plus their position, for example "arr[3]". A FieldDump
	 * takes its field name; anything else keeps the name passed to the constructor.
	 */
	public String getName() {
		if (this.name!=null) {
			return name;
		}
		if ((getValue() instanceof Number) || (getValue() instanceof Boolean) || (getValue() instanceof Character)){
			TreeItem p = super.getParent();
			if (p==null || p.getChildren() == null) {
				return this.name;
			}
			int index = p.getChildren().indexOf(this);
			String pname = ((LODTreeItem)p).getName();
			if (pname == null) {
				pname="";
			}
			if (index >= 0) {
				this.name = pname+"["+index+"]";
			}
		} else if ((getValue() instanceof FieldDump)) {
			this.name = ((FieldDump)getValue()).getFieldName ();
		} else if ((getValue() instanceof Reference)) {
			TreeItem p = super.getParent();
			if (p==null || p.getChildren() == null) {
				return this.name;
			}

			String parentType = ((LODTreeItem)p).getType();
			if (parentType != null && parentType.endsWith("[]")) {
				int index = p.getChildren().indexOf(this);
				String pname = ((LODTreeItem)p).getName();
				if (pname == null) {
					pname="";
				}
				if (index >= 0) {
					this.name = pname+"["+index+"]";
				}
			}
		} 
	
		return this.name;
	}
	
	/**
	 * The result is cached once computed. Primitives use their boxed class name in lower case, for
	 * example Integer gives "integer". A null Reference takes its parent's array type without
	 * "[]", for example "Foo[]" gives "Foo". Other References are looked up by address in the heap
	 * dump.
	 */
	public String getType() {
		if (type != null) {
			return type;
		}
		if ((getValue() instanceof Number) || (getValue() instanceof Boolean) || (getValue() instanceof Character)) {
			this.type = getValue().getClass().getSimpleName().toLowerCase();
		} else if ((getValue() instanceof Reference)) {
			if (((Reference)getValue()).address == 0) {
				TreeItem p = super.getParent();
				if (p==null || p.getChildren() == null) {
					return this.type;
				}
				
				String parentName = ((LODTreeItem)p).getType();
				if (parentName != null && parentName.endsWith("[]")) {
					int index = p.getChildren().indexOf(this);
					if (index >= 0) {
						this.type = parentName.substring(0, parentName.length()-2);
					}
				}
			} else {
				try {
					this.type = heapDump.getObjectNameFromID(((Reference)getValue()).address);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if ((getValue() instanceof FieldDump)) {
			this.type = ((FieldDump)getValue()).getFieldType();
		}			

		return this.type;
	}
	
	
	/**
	 * References are shown in hex, for example address 4096 gives "0x1000". A FieldDump supplies
	 * its own value. Any other kind stays null, and since null is never cached it is recomputed on
	 * every call.
	 */
	public Object getObjectValue() {
		if (objectValue != null) {
			return objectValue;
		}
		if ((getValue() instanceof Number) || (getValue() instanceof Boolean) || (getValue() instanceof Character)) {
			this.objectValue = getValue(); 
		} else if ((getValue() instanceof Reference)) {
			this.objectValue = "0x"+Long.toHexString(((Reference)getValue()).address);
		} else if ((getValue() instanceof FieldDump)) {
			try {
				this.objectValue = ((FieldDump)getValue()).getFieldValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("Unsupported object value : "+getValue().getClass().getName());
		}
		
		return this.objectValue;
	}
	
	@Override
	public String toString() {
			
		return getName()+","+getObjectValue()+","+getType();
	}
	
	/**
	 * A non-negative count is cached; if a lookup fails, maxChildren stays -1 and is retried on
	 * the next call. References and non-null object fields ask the heap dump for their entry
	 * count. A list answers with its size, a JavaObject counts as a single child, and anything
	 * else has none.
	 */
	public int getMaxChildren() {
		if (maxChildren >= 0) {
			return maxChildren;
		}
		
		if ((getValue() instanceof Reference)) {
			try{
				maxChildren = heapDump.getContentNumberOfEntriesFromID(((Reference)getValue()).address);
			}catch (Exception e) {
				e.printStackTrace();
			}
		} else if ((getValue() instanceof FieldDump)) {
			if (((FieldDump)getValue()).fieldType == 2 /* Object */) {
				if (((FieldDump)getValue()).value!=null && (((FieldDump)getValue()).value instanceof Long)) {
					if (((long) (Long)((FieldDump)getValue()).value)!=0) {
						try{
							maxChildren = heapDump.getContentNumberOfEntriesFromID(((long) (Long)((FieldDump)getValue()).value));
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else if ((getValue() instanceof ArrayList)) {
			ArrayList content = (ArrayList) getValue();
			maxChildren = content.size();
		} else if ((getValue() instanceof JavaObject)) {
			maxChildren = 1;
		} else {
			maxChildren = 0;
			System.out.println("Unsupported object type "+getValue().getClass().getName()+" for table object:"+getValue());
		}
		
		return maxChildren;
  }
		
}
