/*
 * Shows one node of a heap dump tree and loads its children lazily, in pages, from a HeapDump2
 * object. The node wraps a Reference, Index, FieldDump, int[], ArrayList, JavaObject or boxed
 * primitive value. The display getters (retain, type, size, value, name) look up their data on
 * first call and cache it in fields, using -1, 0 or null to mean not yet known. The overridden
 * getChildren loads the first page through addChildren and adds a null-valued placeholder whose
 * label counts the entries left. When the view asks for that placeholder's children, it removes
 * itself and asks its parent for the next page. needMoreSibling uses the view's first and max row
 * fields to size further requests.
 */
package com.ralnoro.jinwoo.heapdump;

import com.ralnoro.jinwoo.heapdump.ui.LODTreeTableView;
import com.ralnoro.jinwoo.util.QuickSort;
import javafx.scene.control.skin.TreeTableViewSkin;
import javafx.scene.control.skin.VirtualFlow;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TreeItem;

public class LoadOnDemandTreeItem extends TreeItem<Object> {

	/**
	 * Sorts items by descending retained size, with items whose retain is null placed first. For
	 * retains 10 and 30, compare(10-item, 30-item) returns 30.compareTo(10) = 1, so the 30-item
	 * comes first.
	 */
	static class RetainedSizeComparator implements Comparator<LoadOnDemandTreeItem> {
		@Override
		public int compare(LoadOnDemandTreeItem o1, LoadOnDemandTreeItem o2) {
			// Reverse order
			Long l2 = o2.getRetain();
			Long l1 = o1.getRetain();
			if (l1 == null && l2 == null) {
				return 0;
			}
			if (l1 == null) {
				return -1;
			}
			if (l2 == null) {
				return 1;
			}
			return l2.compareTo(l1);
		}
	}
	/**
	 * A single stateless instance, used by addChildren to sort Index content that is loaded whole.
	 */
	static RetainedSizeComparator retainedSizeComparator = new RetainedSizeComparator();
	/**
	 * Number of child rows that getChildren and the "more" placeholder ask addChildren for at a
	 * time.
	 */
	int pageSize = 200;
	LODTreeTableView<Object> treeTableView;
	/**
	 * Once true, addChildren returns 0 at once, getChildren returns the stored list, and isLeaf
	 * depends only on whether that list is empty.
	 */
	private boolean childrenLoaded=false;
	/**
	 * Filled lazily by getMaxChildren, isLeaf or addChildren. Paging caps requests at this count
	 * and compares the child count against it to decide when loading is finished.
	 */
	private int maxChildren=-1;  // -1 means unknown
	private HeapDump2 heapDump;
	private String name; 
	private String type;
	private long size=-1;
	private long retain=-1;
	private Object objectValue;
	private int contentType=0; // 0 means unknown
	private long index = -1;
	/**
	 * Object indices of the elements of an object array. This is fetched at most once per item and
	 * may be sorted by retained size before any child is built from it.
	 */
	private int ref[] = null;
	private int objectArrayIndex = -1;
	
	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
	/**
	 * A FieldDump with any field type other than 2 is marked loaded with zero children, so isLeaf
	 * and getChildren never query the dump for it. Reference fields (type 2) stay unloaded until
	 * expanded.
	 */
	public LoadOnDemandTreeItem(HeapDump2 hd, Object value, LODTreeTableView<Object> ttv) {
		super(value);
		this.heapDump=hd;
		this.treeTableView = ttv;
		if (value instanceof FieldDump) {
			if (((FieldDump)value).fieldType != 2) {
				childrenLoaded=true;
				maxChildren=0;   // No children
			}
		}
	}

	/**
	 * A preset name is returned by getName without any lookup.
	 */
	public LoadOnDemandTreeItem(HeapDump2 heapDump, Object value, LODTreeTableView<Object> ttv, String name) {
		this(heapDump, value, ttv);
		this.name = name;
	}
	/**
	 * A preset type short-circuits getType. The "N more" placeholder uses it, with a null value,
	 * to carry its label.
	 */
	public LoadOnDemandTreeItem(HeapDump2 heapDump, Object value, LODTreeTableView<Object> ttv, String name, String type) {
		this(heapDump, value, ttv);
		this.name = name;
		this.type = type;
	}
	/**
	 * Asks the parent for delta more children from a new thread rather than the calling one.
	 */
	public void addMoreSiblingOLD(int delta) {
		LoadOnDemandTreeItem p = (LoadOnDemandTreeItem) super.getParent();
		  Task<Void> task = new Task<Void>() {
		        @Override
		        protected Void call() {
		        	p.addChildren(delta);
		            return null;
		        }
		    };
		    new Thread(task).start();
	}
	/**
	 * True only when the parent is a LoadOnDemandTreeItem that is not yet fully loaded and this
	 * item is the last entry in the parent's child list. In every other case, including having no
	 * parent, the result is false.
	 */
	public boolean isLastSibling() {
		TreeItem p = (TreeItem) super.getParent();
		if (p==null) {
			return false;
		}
		if (p instanceof LoadOnDemandTreeItem) {
			LoadOnDemandTreeItem parent = (LoadOnDemandTreeItem)p;
			if (parent.childrenLoaded) {
				return false;
			}
			ObservableList<TreeItem<Object>> siblingList = parent.getChildren();
			int index=siblingList.indexOf(this);
			int numberOfSiblings=siblingList.size();
			if (index==numberOfSiblings-1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns how many more rows the parent should add when this item is its last loaded child, or
	 * 0 otherwise. The view rows are treated as parent row + child position. Example: first=100,
	 * max=30 gives bottom 130. A parent at row 90 with 20 children puts the last child at row 110.
	 * The need is 130-110 + 30*10 = 320, capped by what is left: with parent maxChildren 250, that
	 * is 250-20 = 230.
	 */
	public int needMoreSibling() {
		TreeItem p = (TreeItem) super.getParent();
		if (p==null) {
			return 0;
		}
		if (p instanceof LoadOnDemandTreeItem) {
			LoadOnDemandTreeItem parent = (LoadOnDemandTreeItem)p;
			if (parent.childrenLoaded) {
				return 0;
			}
			ObservableList<TreeItem<Object>> siblingList = parent.getChildren();
			int parentIndex = treeTableView.getRow(parent);
			int index=siblingList.indexOf(this);
			int numberOfSiblings=siblingList.size();
			if (index==numberOfSiblings-1) {
				// A first value of -1 is treated as not yet computed, so updateIndices runs before
				// first and max are read.
				if (treeTableView.first==-1) {
					treeTableView.updateIndices();
				}
				
				int indexOfBottomEntry=treeTableView.first+treeTableView.max;
				int indexOfLastChild = parentIndex + numberOfSiblings;
				// The last loaded child is already below the visible bottom, so nothing more is
				// needed yet.
				if (indexOfLastChild > indexOfBottomEntry) {
					return 0;
				}
				int numberOfRowsNeeded = indexOfBottomEntry - indexOfLastChild + treeTableView.max*10;
				if (numberOfRowsNeeded > 0) {
					int left = parent.getMaxChildren() - numberOfSiblings;
					if (left > 0) {
						if (left <= numberOfRowsNeeded) {
							numberOfRowsNeeded = left;
						}
						return numberOfRowsNeeded;
					}
				}
			}
		}
		return 0;
	}
	
	// Returns added.
	public int addChildren(final int numberOfRowsNeeded0) {
		if (numberOfRowsNeeded0 <= 0) {
			return 0;
		}
		if (childrenLoaded) {
			return 0;
		}
		int numberOfRowsNeeded=numberOfRowsNeeded0;
		int currentNumberOfChildren = super.getChildren().size();
		if (getMaxChildren() >= 0) {
			// The last child having a non-null value means it is a real entry rather than the
			// "more" placeholder. With the count equal to maxChildren, everything is present.
			if (super.getChildren().size() > 0 && super.getChildren().get(super.getChildren().size()-1).getValue()!=null && maxChildren==currentNumberOfChildren) {
				childrenLoaded=true;
				return 0;
			}
			// Caps the request to what is left. Example: maxChildren 250 with 200 present turns a
			// request of 201 into 50.
			if (numberOfRowsNeeded + currentNumberOfChildren> maxChildren) {
				numberOfRowsNeeded = maxChildren - currentNumberOfChildren;
			}
		}
		// Array content: load the reference index once.
		if ((getValue() instanceof Reference || getValue() instanceof Index || getValue() instanceof FieldDump) && getContentType() == HeapDump2.objectArrayDumpTag && getIndex() >= 0) {
			// Because ref is stored on the item, the heap lookup runs only on the first call.
			// After that, the dump's SORTED flag for this index is checked, and it is set once the
			// sort is done, so the sort is skipped whenever the flag is already set.
			if (ref==null) {
				try {
					ref = heapDump.getReferenceIndex((int)getIndex());
					if (ref.length > 1 && !heapDump.getFlag((int)getIndex(), HeapDump2.SORTED)) { // Sort only once.
						QuickSort.dpsort(ref, (a,b)->{
							// The comparator orders entries by descending retained size.
							return heapDump.retained[ (int)b] - heapDump.retained[ (int)a]; // reverse order
						});
						heapDump.setFlag((int)getIndex(), HeapDump2.SORTED);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		// Builds one page from ref. Each child is an Index holding the element's object index and
		// its array position from getObjectArrayIndexFromIndex. An element whose lookup throws is
		// skipped with a stack trace. Example: 200 present, 200 requested and ref.length 350 gives
		// l = 350, so 150 are added and 200 is returned.
		if (ref!=null && currentNumberOfChildren < ref.length) {
			List<LoadOnDemandTreeItem> children = new ArrayList<>();
			int l=currentNumberOfChildren+numberOfRowsNeeded;
			if (l>ref.length ) {
				l=ref.length ;
			}
			for (int i=currentNumberOfChildren; i<l; i++) {
				try {
					Index idx = new Index(ref[i], heapDump.getObjectArrayIndexFromIndex((int)getIndex(), ref[i]));
					children.add(new LoadOnDemandTreeItem(heapDump, idx, treeTableView));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.getChildren().addAll(children);
			return numberOfRowsNeeded;
		} else if (ref!=null && currentNumberOfChildren >=ref.length ) { // need to add empty items to show count and further scroll
			List<LoadOnDemandTreeItem> children = new ArrayList<>();
			int l=currentNumberOfChildren+numberOfRowsNeeded;
			if (l>getMaxChildren()) {
				l=getMaxChildren();
			}
			for (int i=currentNumberOfChildren; i<l; i++) {
				children.add(new LoadOnDemandTreeItem(heapDump, new Index(-1, -1), treeTableView));
			}
			super.getChildren().addAll(children);
			return numberOfRowsNeeded;
		} else if (getValue() instanceof Reference) {
			Object content=null;
			try {
				content = heapDump.getContentFromID(((Reference)getValue()).address, currentNumberOfChildren, numberOfRowsNeeded);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (content instanceof ArrayList) {
				int l = ((ArrayList)content).size();
				// For object arrays the page must hold Long addresses, each wrapped as a
				// Reference. A page whose first element is not a Long adds nothing.
				if (getContentType() == HeapDump2.objectArrayDumpTag) {
					if (l>0 && ((ArrayList)content).get(0) instanceof Long) {
						List<LoadOnDemandTreeItem> children = new ArrayList<>();
						for (int i=0; i<l; i++) {
							children.add(new LoadOnDemandTreeItem(heapDump, new Reference((long)((ArrayList)content).get(i)), treeTableView));
						}
						super.getChildren().addAll(children);
					}
				} else if (l > 0) {
					List<LoadOnDemandTreeItem> children = new ArrayList<>();
					for (int i=0; i<l; i++) {
						children.add(new LoadOnDemandTreeItem(heapDump, ((ArrayList)content).get(i), treeTableView));
					}
					// Sorted by descending retain within this page only. Earlier pages keep their
					// own order.
					children.sort(Comparator.comparing(t->((LoadOnDemandTreeItem)t).getRetain()).reversed());
					super.getChildren().addAll(children);
				}
				if (maxChildren <= super.getChildren().size()) {
					childrenLoaded = true;
				}
			}
		} else if (getValue() instanceof FieldDump) {
			// Only reference fields with a non-zero Long value are followed, and 0 is treated as a
			// null reference. The entry count is fetched once, before the first page.
			if (((FieldDump)getValue()).fieldType == 2 && ((FieldDump)getValue()).value!=null &&
					(((FieldDump)getValue()).value instanceof Long) && ((Long)((FieldDump)getValue()).value)!=0) {
				try {
					if (maxChildren<0) {
						maxChildren = heapDump.getContentNumberOfEntriesFromID((Long)((FieldDump)getValue()).value);
					}
					Object content = heapDump.getContentFromID(((Long)((FieldDump)getValue()).value).longValue(), currentNumberOfChildren, numberOfRowsNeeded);
					if (content instanceof ArrayList) {
						int size = ((ArrayList)content).size();
						// An empty page adds no children and ends the paging. Both branches build
						// the children the same way.
						if (size > 0 && ((ArrayList)content).get(0) instanceof FieldDump) {
							List<LoadOnDemandTreeItem> children = new ArrayList<>();
							// The loop stops at the page size or at maxChildren, whichever comes
							// first.
							for (int i=0; i<size && i<maxChildren; i++) {
								children.add(new LoadOnDemandTreeItem(heapDump, ((ArrayList)content).get(i), treeTableView));
							}
							super.getChildren().addAll(children);
						} else {
							List<LoadOnDemandTreeItem> children = new ArrayList<>();							
							for (int i=0; i<size && i<maxChildren; i++) {
								Object lo=((ArrayList)content).get(i);
								children.add(new LoadOnDemandTreeItem(heapDump, lo, treeTableView));
							}
							super.getChildren().addAll(children);
						}
						if (size == 0 || maxChildren <= super.getChildren().size()) {
							childrenLoaded = true;
						}
					} else if (content.getClass().isArray()) {
						final int lg = Array.getLength(content);
						System.out.println("FieldDump Array size="+lg);
						if (lg>0) {
							List<LoadOnDemandTreeItem> children = new ArrayList<>();
							for (int i=0; i<lg; i++) {
								children.add(new LoadOnDemandTreeItem(heapDump, Array.get(content, i), treeTableView));
							}
							super.getChildren().addAll(children);
						}
						childrenLoaded = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (getValue() instanceof Index) {
			// When ref loads, the array branch at the top of this method already handles an object
			// array with a known index. So this branch acts for object arrays only when ref is
			// still null, and it retries the lookup. Children here are Index items without an
			// array position, which getName assigns later.
			if (getContentType() == HeapDump2.objectArrayDumpTag) {
				if (ref==null) {
					try {
						ref = heapDump.getReferenceIndex((int)getIndex());
						if (ref.length > 1 && !heapDump.getFlag((int)getIndex(), HeapDump2.SORTED)) { // Sort only once.
							QuickSort.dpsort(ref, (a,b)->{
								return heapDump.retained[ (int)b] - heapDump.retained[ (int)a]; // reverse order
							});
							heapDump.setFlag((int)getIndex(), HeapDump2.SORTED);
						}						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (ref!=null &&  currentNumberOfChildren<ref.length) {
					List<LoadOnDemandTreeItem> children = new ArrayList<>();
					int l=currentNumberOfChildren+numberOfRowsNeeded;
					if (l>ref.length ) {
						l=ref.length ;
					}
					for (int i=currentNumberOfChildren; i<l; i++) {
						children.add(new LoadOnDemandTreeItem(heapDump, new Index(ref[i]), treeTableView));
					}
					super.getChildren().addAll(children);

					return numberOfRowsNeeded;
				}
			}
			else if (getContentType() == HeapDump2.primitiveArrayTag) {  // Object dump has its own implementation of paging
				Object content=null;
				try {
					content = heapDump.getContentFromIndex((int)getIndex(), currentNumberOfChildren, numberOfRowsNeeded);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Primitive array elements arrive in pages, and the item counts as loaded once the
				// child count reaches maxChildren.
				if (content instanceof ArrayList) {
					int l = ((ArrayList)content).size();
					if (l>0) {
						List<LoadOnDemandTreeItem> children = new ArrayList<>();
						for (int i=0; i<l; i++) {
							children.add(new LoadOnDemandTreeItem(heapDump, ((ArrayList)content).get(i), treeTableView));
						}
						super.getChildren().addAll(children);
					}
					if (maxChildren <= super.getChildren().size()) {
						childrenLoaded = true;
					}
				}
			} else {
				// Any other Index content is fetched whole in one call and sorted with
				// retainedSizeComparator, so the largest retained entries come first.
				Object content=null;
				try {
					content = heapDump.getContentFromIndex((int)getIndex());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (content instanceof ArrayList) {
					int l = ((ArrayList)content).size();
					if (l>0) {
						List<LoadOnDemandTreeItem> children = new ArrayList<>();
						for (int i=0; i<l; i++) {
							children.add(new LoadOnDemandTreeItem(heapDump, ((ArrayList)content).get(i), treeTableView));
						}
						Collections.sort(children, retainedSizeComparator);  // Descending order
						super.getChildren().addAll(children);
					}
					if (maxChildren <= super.getChildren().size()) {
						childrenLoaded = true;
					}
				}
			}
		} else if (getValue() instanceof int[]) {
			int l=currentNumberOfChildren+numberOfRowsNeeded;
			if (l>((int[])getValue()).length ) {
				l=((int[])getValue()).length ;
			}
			List<LoadOnDemandTreeItem> children = new ArrayList<>();
			for (int i=currentNumberOfChildren; i<l; i++) {
				children.add(new LoadOnDemandTreeItem(heapDump, new Index(((int[])getValue())[i]), treeTableView));
			}
			super.getChildren().addAll(children);
			if (super.getChildren().size() > 0 && super.getChildren().get(super.getChildren().size()-1).getValue()!=null && maxChildren<=super.getChildren().size()) {
				childrenLoaded=true;
			}
			return numberOfRowsNeeded;
		}  
		return numberOfRowsNeeded;
	}

	// Test Code
	public void addChildrenTestCode(final int n) {
		if (maxChildren<0) {
			try {
				throw new Exception("Negative max children");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Task<List<TreeItem<Object>>> task = new Task<List<TreeItem<Object>>>() {
			@Override
			protected List<TreeItem<Object>> call() {
				List<TreeItem<Object>> children = new ArrayList<>();
				int nc=LoadOnDemandTreeItem.super.getChildren().size();
				for (int i=0; i<n; i++) {
					if (nc + i >= maxChildren) {
						childrenLoaded=true;
						break;
					}
					children.add(new LoadOnDemandTreeItem(heapDump, (Integer) (i+nc), treeTableView));
				}
				return children;
			}
		};
		task.setOnSucceeded (new EventHandler<WorkerStateEvent>() {
			@Override
			public void handle(WorkerStateEvent t) {
				if (task.getValue().size()>0) {
					LoadOnDemandTreeItem.super.getChildren().addAll(task.getValue());
				}
			}
		});

		// start the task on a new thread 
		new Thread(task).start();
	}

	/**
	 * Returns the dump tag of the object behind this item. The lookup is by address for a
	 * Reference, by object index for an Index, and by the referenced address for a non-zero
	 * reference field. Only a positive result is cached, so after a failure or an unsupported
	 * value the lookup runs again on the next call.
	 */
	public int getContentType() {
		if (contentType > 0) {
			return contentType;
		}
		if (getValue()!=null) {
			if (getValue() instanceof Reference) {
				try {
					contentType = heapDump.getDumpTypeFromID(((Reference)getValue()).address);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (getValue() instanceof Index) {
				try {
					contentType = heapDump.getDumpTypeFromIndex((int) getIndex());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(getValue() instanceof FieldDump) {
				if (((FieldDump) getValue()).fieldType==2 && ((FieldDump) getValue()).value != null && 
					(((FieldDump) getValue()).value instanceof Long) && ((Long)((FieldDump) getValue()).value)!=0) {
					try {
						contentType = heapDump.getDumpTypeFromID((Long)((FieldDump) getValue()).value);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return contentType;
	}
	/**
	 * Resolves and caches the object index. An Index uses its stored value, while a Reference with
	 * a non-zero address and a non-zero reference field go through getObjectIndex. A negative
	 * result is not cached, so the lookup is retried later.
	 */
	public long getIndex() {
		if (index >= 0) {
			return index;
		}
		if (getValue() instanceof Index) {
			index = ((Index)getValue()).index;
		}
		if (getValue() != null && getValue() instanceof Reference) {
			if(((Reference)getValue()).address != 0) {
				try {
					index = heapDump.getObjectIndex(((Reference)getValue()).address);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (getValue() instanceof FieldDump) {
			if (((FieldDump)getValue()).fieldType == 2 && ((FieldDump)getValue()).value!=null &&
					(((FieldDump)getValue()).value instanceof Long) && ((Long)((FieldDump)getValue()).value)!=0) {
				try {
					index = heapDump.getObjectIndex((Long)((FieldDump)getValue()).value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return index;
	}

	/**
	 * Decides whether the row shows as expandable before any children are loaded. A null-valued
	 * placeholder is never a leaf. Several branches also fill maxChildren as a side effect.
	 */
	public boolean isLeaf() {
		if (childrenLoaded) {
			return super.getChildren().isEmpty();
		}
		if (getValue()==null) {
			return false;
		}
		if (getValue() instanceof Index) {
			// The -1 filler entries made by addChildren have no contents.
			if (((Index)getValue()).index == -1) {
				return true;
			}
			if (getContentType() == HeapDump2.primitiveArrayTag) {
				return false;
			}
			// A known index counts as non-leaf only if the dump has a reference index for it. If
			// the lookup throws, the item is reported as non-leaf.
			if (getIndex()>=0) {
				try {
					if (heapDump.getReferenceIndex((int)index)!=null) {
						return false;
					}
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		} else if (getValue() instanceof Reference) {
			// A zero address is a null reference and has no children.
			if (((Reference)getValue()).address == 0) {
				return true;
			}
			if (getIndex()>=0) {
				try {
					if (heapDump.getReferenceIndex((int)index)==null) {
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A non-null Reference that was not found to be a leaf above gets its length cached
			// here and is reported as non-leaf.
			if (maxChildren<0) {
				try {
					maxChildren = heapDump.getLength(((Reference)getValue()).address);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return false;
		} else if (getValue() instanceof FieldDump) {
			// Non-reference fields never reach this point, because the constructor marks them
			// loaded. A zero reference is a leaf.
			if (((Long)((FieldDump)getValue()).value)==0) {
				return true;
			}
			if (getContentType() == HeapDump2.primitiveArrayTag) {
				return false;
			}
			if (getIndex() >= 0 && ((FieldDump)getValue()).fieldType == 2 && ((FieldDump)getValue()).value!=null &&
					(((FieldDump)getValue()).value instanceof Long) && ((Long)((FieldDump)getValue()).value)!=0) {
				try {
					if (heapDump.getReferenceIndex((int)index)!=null) {
						return false;
					}
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		} else if (getValue() instanceof ArrayList) {
			// An ArrayList value caches its size as maxChildren but is reported as non-leaf
			// whatever that size is.
			if (maxChildren < 0) {
				ArrayList content = (ArrayList)getValue();
				try {
					maxChildren = content.size();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (maxChildren > 0) {
				return false;
			}
			return false;
		} else if (getValue() instanceof JavaObject){
			JavaObject jo = (JavaObject)getValue();
			// A JavaObject with only an index gets its address resolved and written back into that
			// same JavaObject. It is a leaf only when getLength at that address is not positive.
			if (jo.index >= 0 && jo.address==0) {
				try {
					jo.address = heapDump.getAddressFromIndex(jo.index);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (maxChildren< 0) {
				try {
					maxChildren = heapDump.getLength(jo.address);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (maxChildren > 0) {
				return false;
			}
			return true;
		} else if (getValue() instanceof int[]) {
			if (getMaxChildren()>0) {
				return false;
			} 
			return true;
		} else {
			maxChildren=0;  // Cache
			return true;
		}
		return false;
	}

	/**
	 * Another loader of the same children. For arrays it measures the visible area from the skin's
	 * VirtualFlow, which is taken from the skin's child at position 1, and it hands the row count
	 * to an AddChildrenTask on a new thread. Other Reference content is loaded whole.
	 */
	public ObservableList<TreeItem<Object>> getChildrenOLD() {
		if (!isExpanded()) {
			return super.getChildren();
		}
		if (childrenLoaded) {
			return super.getChildren();
		}
		if (maxChildren>=0 && super.getChildren().size() == maxChildren) {
			childrenLoaded=true;
			return super.getChildren();
		}

		if (getValue() instanceof Reference) {
			try {
				if (contentType == 0) {
					contentType = heapDump.getDumpTypeFromID(((Reference)getValue()).address);
				}
				if (contentType == HeapDump2.objectArrayDumpTag || contentType == HeapDump2.primitiveArrayTag ) {
					Platform.runLater(() -> {
						if (maxChildren < 0) {
							try {
								maxChildren = heapDump.getLength(((Reference)getValue()).address);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						final int currentNumberOfChildren = super.getChildren().size();
						final int currentRowIndex = treeTableView.getRow(this);
						final TreeTableViewSkin<?> tableSkin = (TreeTableViewSkin<?>) treeTableView.getSkin();
						final VirtualFlow<?> virtualFlow = (VirtualFlow<?>) tableSkin.getChildren().get(1);
						final int first = virtualFlow.getFirstVisibleCell().getIndex();
						final int last = virtualFlow.getLastVisibleCell().getIndex();
						final double cellHeight = virtualFlow.getCell(0).getHeight();
						final double tableHeight = virtualFlow.getHeight();
						System.out.println("tableHeight:"+tableHeight);
						int max=0;
						// A cell height of 0 falls back to 200 rows. Otherwise, for example, a
						// 600-pixel flow with 24-pixel cells gives max = 25.
						if (cellHeight==0) {
							max=200;
						} else { 
							max = (int)Math.round(tableHeight/cellHeight);
						}
						int numberofChildrenToButtom = last-currentRowIndex;
						// Rows needed = rows from this item down to the last visible row + one
						// screenful − existing children. Example: row 10, last 34, max 25 and 0
						// children give 24 + 25 = 49.
						int numberOfRowsNeeded = numberofChildrenToButtom + max - currentNumberOfChildren;
						System.out.println("Ref numberOfRowsNeeded:"+numberOfRowsNeeded + " maxView:"+max+ " first:"+first+" last:"+last+ " currentRowIndex:"+currentRowIndex+
								" currentNumberOfChildren:"+currentNumberOfChildren+" maxChildren:"+maxChildren+" numberofChildrenToButtom:"+numberofChildrenToButtom );
						if (numberOfRowsNeeded<=0) {
							return;
						}
						final int n = numberOfRowsNeeded;
						Task<Void> task = new AddChildrenTask(this, n);
						// start the task on a new thread 
						new Thread(task).start();
					});
				} else {
					Object content = heapDump.getContentFromID(((Reference)getValue()).address);
					if (content instanceof ArrayList) {
						int l = ((ArrayList)content).size();
						if (maxChildren<0) {
							maxChildren = l;
						}

						if (l>0  && ((ArrayList)content).get(0) instanceof FieldDump) {
							List<LoadOnDemandTreeItem> children = new ArrayList<>();
							for (int i=0; i<l; i++) {
								children.add(new LoadOnDemandTreeItem(heapDump, ((ArrayList)content).get(i), treeTableView));
							}
							super.getChildren().addAll(children);
						}
						childrenLoaded = true;   // Cache
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (getValue() instanceof FieldDump) {
			if (((FieldDump)getValue()).fieldType == 2 && ((FieldDump)getValue()).value != null &&
					(((FieldDump)getValue()).value instanceof Long) && ((Long)((FieldDump)getValue()).value)!=0) {
				try {
					Object content = heapDump.getContentFromID(((Long)((FieldDump)getValue()).value).longValue());
					if (content instanceof ArrayList) {
						if (maxChildren<0) {
							maxChildren = ((ArrayList)content).size();
						}
						final int currentNumberOfChildren = super.getChildren().size();
						final int currentRowIndex = treeTableView.getRow(this);
						final int numberOfRowsNeeded;
						// If this row is visible, the budget is the rows below it on screen. If it
						// is scrolled above the top, the hidden rows are added back. Example:
						// first 40, row 30, max 25 and 0 children give 25 + 10 = 35.
						if (treeTableView.first <= currentRowIndex) {
							numberOfRowsNeeded = treeTableView.max - currentRowIndex - currentNumberOfChildren;
						} else {
							final int hidden = treeTableView.first - currentRowIndex;
							numberOfRowsNeeded = treeTableView.max + hidden - currentNumberOfChildren;
						}
						if (numberOfRowsNeeded > 0) {
							addChildren(numberOfRowsNeeded);
						}
					} else if (content.getClass().isArray()) {
						int lg = Array.getLength(content);
						System.out.println("FieldDump Array size="+lg);
						if (lg>0) {
							List<LoadOnDemandTreeItem> children = new ArrayList<>();
							for (int i=0; i<lg; i++) {
								children.add(new LoadOnDemandTreeItem(heapDump, Array.get(content, i), treeTableView));
							}
							super.getChildren().addAll(children);
						}
						childrenLoaded = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (getValue() instanceof ArrayList) {
			ArrayList content = (ArrayList)getValue();
			Platform.runLater(() -> {
				if (maxChildren < 0) {
					try {
						maxChildren = content.size();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				// Compute correct view size
				final int currentNumberOfChildren = super.getChildren().size();
				final int currentRowIndex = treeTableView.getRow(this);
				final TreeTableViewSkin<?> tableSkin = (TreeTableViewSkin<?>) treeTableView.getSkin();
				final VirtualFlow<?> virtualFlow = (VirtualFlow<?>) tableSkin.getChildren().get(1);
				final int first = virtualFlow.getFirstVisibleCell().getIndex();
				final int last = virtualFlow.getLastVisibleCell().getIndex();
				final double cellHeight = virtualFlow.getCell(0).getHeight();
				final double tableHeight = virtualFlow.getHeight();
				int max=0;
				if (cellHeight == 0) {
					max=200;
				} else {
					max = (int)Math.round(tableHeight/cellHeight);
				}
				// The visible rows below this one: max 25, first 0 and row 10 give 25 − 11 = 14.
				// This is compared with the current child count before the list's Long entries are
				// added.
				int numberOfRowsNeeded = max  - (currentRowIndex-first+1);
				System.out.println("AL numberOfRowsNeeded:"+numberOfRowsNeeded + " maxView:"+max+ " first:"+first+" last:"+last+ " currentRowIndex:"+currentRowIndex+
						" currentNumberOfChildren:"+currentNumberOfChildren+" maxChildren:"+maxChildren);
				if (numberOfRowsNeeded > currentNumberOfChildren) {
					if (numberOfRowsNeeded > maxChildren) {
						numberOfRowsNeeded = maxChildren;
					}
					int amount = numberOfRowsNeeded - currentNumberOfChildren;

					int l = content.size();
					if (l>0 && content.get(0) instanceof Long) {
						List<LoadOnDemandTreeItem> children = new ArrayList<>();
						for (int i=0; i<l; i++) {
							children.add(new LoadOnDemandTreeItem(heapDump, new Reference((long)content.get(i)), treeTableView));
						}
						super.getChildren().addAll(children);
					}

					if (maxChildren <= super.getChildren().size()) {
						childrenLoaded = true;
					}
				}
			});
		} else if (getValue() instanceof JavaObject) {
			// A JavaObject gets exactly one child, a Reference to its address, which is resolved
			// from its index when that index is non-negative.
			JavaObject jo = (JavaObject)getValue();
			List<LoadOnDemandTreeItem> children = new ArrayList<>();
			if (jo.index >= 0) {
				try {
					long ad = heapDump.getAddressFromIndex(jo.index);
					children.add(new LoadOnDemandTreeItem(heapDump, new Reference(ad), treeTableView));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				children.add(new LoadOnDemandTreeItem(heapDump, new Reference(jo.address), treeTableView));
			}
			super.getChildren().addAll(children);
			childrenLoaded=true;
			maxChildren=1;
		} else {
			childrenLoaded=true;   // Cache
			maxChildren=0;
			System.out.println("Unsupported object type "+getValue().getClass().getName() + " for table object:"+getValue());
		}
		return super.getChildren();
	}

	private void addMoreChildren(int startIndex, int amount) {
	}

	public static void main(String[] args) {
	}

	/**
	 * Computes the name once and caches it. A name left null is retried on the next call.
	 */
	public String getName() {
		if (name != null) {
			return name;
		}
		// A primitive element is named after its parent plus its position in the parent's child
		// list, for example "values[3]".
		if (getValue() instanceof Number || getValue() instanceof Boolean || getValue() instanceof Character) {
			TreeItem p = (TreeItem) super.getParent();
			if (p != null && p.getChildren()!= null) {
				int index=p.getChildren().indexOf(this);
				String pname = ((LoadOnDemandTreeItem)p).getName();
				if (pname==null) {
					pname ="";
				}
				if (index >=0) {
					name = pname + "[" + index+"]";
				}
			}
		} else if (getValue() instanceof FieldDump) {
			name = ((FieldDump)getValue()).getFieldName();
		} else if (getValue() instanceof Reference) {
			TreeItem p = (TreeItem) super.getParent();
			if (p != null && p.getChildren()!= null) {
				String parentType = ((LoadOnDemandTreeItem)p).getType();
				// A Reference is named by position only when the parent's type ends in "[]";
				// otherwise its name stays null.
				if (parentType != null && parentType.endsWith("[]")) {
					int index=p.getChildren().indexOf(this);
					String pname = ((LoadOnDemandTreeItem)p).getName();
					if (pname==null) {
						pname ="";
					}
					if (index >=0) {
						name = pname + "[" + index+"]";
					}
				}
			}
		} else if (getValue() instanceof Index) {
			TreeItem p = (TreeItem) super.getParent();
			if (p != null && p.getChildren()!= null) {
				String parentType = ((LoadOnDemandTreeItem)p).getType();
				if (parentType != null && parentType.endsWith("[]")) {
					// An Index child keeps an array position. When none is stored, it takes the
					// smallest number that no sibling holds and stores it on the Index. Example:
					// siblings with 0, 1 and 3 give 2. This check is quadratic in the number of
					// siblings.
					int index=((Index)getValue()).arrayIndex;
					if (index < 0) {
						ObservableList<TreeItem<Object>> siblings = p.getChildren();
						int l=p.getChildren().size();
						int i=0;
						for (i=0; i<l; i++) {
							int j=0;
							for (j=0; j<l; j++) {
								LoadOnDemandTreeItem c = (LoadOnDemandTreeItem) p.getChildren().get(j);
								if (c !=this && c.getValue()!=null && i == ((Index)c.getValue()).arrayIndex) {
									break;
								}
							}
							if (j==l) {
								// its not used
								break;
							}
						}
						((Index)getValue()).arrayIndex = i;
						index = i;
					}
					
					String pname = ((LoadOnDemandTreeItem)p).getName();
					if (pname==null) {
						pname ="";
					}
					if (index >=0) {
						name = pname + "[" + index+"]";
					}
				}
			}
		} else if (getValue() instanceof Dummy) {
		}
		return name;
	}
	/**
	 * Returns the address of a Reference, or the stored Long of a reference field. Every other
	 * case gives 0, including a null value.
	 */
	public Long getID() {
		if (getValue()==null) {
			return 0l;
		}
		if (getValue() instanceof Reference) {
			return ((Reference)getValue()).address;
		} else if (getValue() instanceof FieldDump) {
			if (((FieldDump)getValue()).fieldType == 2 && ((FieldDump)getValue()).value!=null &&
					(((FieldDump)getValue()).value instanceof Long)) {
				return (Long)((FieldDump)getValue()).value;
			}
		}
		return 0l;
	}
	/**
	 * Looks up the retained size once and caches it. A null value returns null without caching. A
	 * failed lookup or an unknown type leaves -1, so the lookup runs again on the next call.
	 */
	public Long getRetain() {
		if (retain >= 0) {
			return retain;
		}
		if (getValue()==null) {
			return null;
		}
		if (getValue() instanceof Reference) {
			// Null references and -1 filler entries count as one id slot (heapDump.idSize).
			// Primitives and non-reference fields reuse getSize.
			if (((Reference)getValue()).address==0) {
				retain = heapDump.idSize;
			} else {
				try {
					long index=heapDump.getObjectIndex(((Reference)getValue()).address);
					if (index<0) {
						System.out.println("DEBUG -1 index");
					}
					retain = heapDump.getRetainSize((int)index);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (getValue() instanceof Number || getValue() instanceof Boolean || getValue() instanceof Character) {
			retain=getSize();
		} else if (getValue() instanceof FieldDump) {
			if (((FieldDump)getValue()).fieldType == 2 && ((FieldDump)getValue()).value!=null &&
					(((FieldDump)getValue()).value instanceof Long)) {
				if ((Long)((FieldDump)getValue()).value!=0) {
					try {
						long index = heapDump.getObjectIndex((Long)((FieldDump)getValue()).value);
						retain = heapDump.getRetainSize((int)index);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					retain=getSize();
				}
			} else {
				retain=getSize();
			}
		} else if (getValue() instanceof Index) {
			if (((Index)getValue()).index == -1) {
				retain = heapDump.idSize;
			} else {
				retain = heapDump.getRetainSize((int)getIndex());
			}
		} else {
			System.out.println("Unknown type for getRetain "+getValue());
		} 
		return retain;
	}
	/**
	 * The primitive sizes follow the Java widths.
	 */
	public Long getSize() {
		if (size >= 0) {
			return size;
		}
		if (getValue()==null) {
			return 0l;
		}
		if (getValue() instanceof Reference) {
			if (((Reference)getValue()).address == 0) {
				size = heapDump.idSize;
			} else {
				try {
					long index = heapDump.getObjectIndex(((Reference)getValue()).address);
					size = heapDump.getObjectSize((int)index);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (getValue() instanceof FieldDump) {
			size = ((FieldDump)getValue()).getFieldSize();
		} else if (getValue() instanceof Integer || getValue() instanceof Float) {
			size = 4;
		} else if (getValue() instanceof Double || getValue() instanceof Long) {
			size = 8;
		} else if (getValue() instanceof Boolean || getValue() instanceof Byte) {
			size = 1;
		} else if(getValue() instanceof Short || getValue() instanceof Character) {
			size = 2;
		} else if (getValue() instanceof Index) {
			if (((Index)getValue()).index == -1) {
				size = heapDump.idSize;
			} else {
				try {
					size = heapDump.getObjectSize((int)getIndex());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			System.out.println("Unsupported type for getSize():"+getValue());
		}
		return size;
	}

	/**
	 * Primitives use the lowercased class name, for example Integer gives "integer". A null
	 * reference or filler takes its parent's array type minus "[]", so "Foo[]" gives "Foo". When
	 * no type is found, the result stays null and the lookup runs again on the next call.
	 */
	public String getType() {
		if (type != null) {
			return type;
		}
		if (getValue() instanceof Number || getValue() instanceof Boolean || getValue() instanceof Character) {
			type = getValue().getClass().getSimpleName().toLowerCase();
		} else if (getValue() instanceof Reference) {
			if (((Reference)getValue()).address == 0) {// [item]
				TreeItem p = (TreeItem) super.getParent();
				if (p != null && p.getChildren()!= null) {
					String parentName = ((LoadOnDemandTreeItem)p).getType();
					if (parentName != null && parentName.endsWith("[]")) {
						int index=p.getChildren().indexOf(this);
						if (index >=0) {
							type = parentName.substring(0, parentName.length()-2);
						}
					}
				}
			} else {
				try {
					type = heapDump.getObjectNameFromID(((Reference)getValue()).address);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (getValue() instanceof FieldDump) {
			type = ((FieldDump)getValue()).getFieldType();
		} else if (getValue() instanceof Index) {
			if (((Index)getValue()).index == -1) {// [item]
				TreeItem p = (TreeItem) super.getParent();
				if (p != null && p.getChildren()!= null) {
					String parentName = ((LoadOnDemandTreeItem)p).getType();
					if (parentName != null && parentName.endsWith("[]")) {
						int index=p.getChildren().indexOf(this);
						if (index >=0) {
							type = parentName.substring(0, parentName.length()-2);
						}
					}
				}
			} else {
				try {
					type = heapDump.getObjectName((int) getIndex());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return type;
	}
	/**
	 * A null value returns null before the cache is consulted. References show their address in
	 * hex, for example "0x1a2b", except that a char[] whose content comes back as a String shows
	 * that text.
	 */
	public Object getObjectValue() {
		if (getValue()==null) {
			return null;
		}
		if (objectValue != null) {
			return objectValue;
		}
		if (getValue() instanceof Number || getValue() instanceof Boolean || getValue() instanceof Character) {
			objectValue=getValue();
		} else if (getValue() instanceof Reference) {
			objectValue="0x"+ Long.toHexString(((Reference)getValue()).address);
			String t = getType();
			if (t!= null && "char[]".equals(t)) {
				Object v=null;
				try {
					v = heapDump.getContent(((Reference)getValue()).address);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (v != null && v instanceof String) {
					objectValue = v;
				}
			}
		} else if (getValue() instanceof FieldDump) {
			try {
				objectValue=((FieldDump)getValue()).getFieldValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (getValue() instanceof Index) {
			// A negative index leaves the cache as it is, which is still null the first time.
			if (getIndex()<0) {
				System.out.println("Index object with -1 index "+getValue().toString()); // You clicked -1 index
				return objectValue;
			}
			objectValue = "0x" + Long.toHexString(heapDump.getAddressFromIndex((int) getIndex()));
		} else {
			System.out.println("Unsupported object value : "+getValue().getClass().getName());
		}
		return objectValue;
	}
	/**
	 * Joins the fields with commas, with retain first and name last, and skips null parts. For
	 * example retain 48, type "int[]", size 40, value 0x10 and name "arr" give
	 * "48,int[],40,0x10,arr". A null type is appended as "null".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (getRetain()!=null) {
			sb.append(getRetain());
			sb.append(',');
		}
		sb.append(getType());
		if (getSize()!=null) {
			sb.append(',');
			sb.append(getSize());
		}
		if (getObjectValue()!=null) {
			sb.append(',');
			sb.append(getObjectValue());
		}
		if (getName()!=null) {
			sb.append(',');
			sb.append(getName());
		}
		return sb.toString();
	}
	/**
	 * Pages children in as the tree reads them. A null value marks the "more" placeholder. Asking
	 * for its children returns an empty list and schedules, on the FX thread, its own removal and
	 * the loading of the parent's next page. When pageSize rows or fewer are left, they are all
	 * loaded; otherwise a new placeholder shows the remainder. Example with maxChildren 1000: 201
	 * rows plus "799 more", then 401 plus "599 more", then 601 plus "399 more", then 801, and the
	 * last 199 load directly.
	 */
	@Override public ObservableList<TreeItem<Object>> getChildren() {
		if (getValue()==null) {
			  Platform.runLater(() -> {
				  LoadOnDemandTreeItem parent = (LoadOnDemandTreeItem) super.getParent();
				  if (parent!=null) {
					  parent.getChildren().remove(this);
					  parent.addChildren(pageSize);
					  int more = parent.maxChildren - parent.getChildren().size();
					  if (more > 0) {
						  if (more <= pageSize) {
							  parent.addChildren(more);
							  if (super.getChildren().size()>0 && super.getChildren().get(super.getChildren().size()-1).getValue()!=null)
								  parent.childrenLoaded=true;
						  } else {
							  System.out.println("getvalue null, more getChildren:"+more);
							  parent.getChildren().add(new LoadOnDemandTreeItem(heapDump, null, treeTableView, null, Main.nf.format(more) + " more"));
						  }
					  }
				  }
			  });
			  return FXCollections.observableArrayList();
		}
		// A collapsed item returns what it already has without loading anything.
		if (!isExpanded()) {
			return super.getChildren();
		}
		if (childrenLoaded) {
			return super.getChildren();
		}
		// A real last child and a count equal to maxChildren mean that all entries are present.
		if (getMaxChildren()>=0 && super.getChildren().size() > 0 && super.getChildren().get(super.getChildren().size()-1).getValue()!=null && super.getChildren().size() == maxChildren) {
			childrenLoaded=true;
			return super.getChildren();
		}
		int currentNumberOfChildren = super.getChildren().size();
		// Only the first page is loaded here. Example: 0 children asks for 201 rows. Later pages
		// come through the placeholder branch above.
		if (currentNumberOfChildren < pageSize) {
			LoadOnDemandTreeItem.this.addChildren(pageSize-currentNumberOfChildren+1); // This could be big array.
			int more = maxChildren - super.getChildren().size();
			if (more > 0) {
				super.getChildren().add(new LoadOnDemandTreeItem(heapDump, null, treeTableView, null, Main.nf.format(more) + " more"));
			}
		}

		return super.getChildren();
	}

	/**
	 * Requests focus and runs a layout pass before scrolling to firstIndex, then refreshes the
	 * cells. It does nothing when no view is attached.
	 */
	public void adjustScroll(final int firstIndex) {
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
	 * Same per-type lookup as getMaxChildren, except that it has no special case for -1 indices
	 * and does not handle int[] values.
	 */
	public int getMaxChildrenOLD() {
		if (maxChildren>=0) {
			return maxChildren;
		}
		if (getValue() instanceof Index) {
			try {
				maxChildren = heapDump.getContentNumberOfEntriesFromIndex((int) getIndex());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (getValue() instanceof Reference) {
				try {
					maxChildren = heapDump.getContentNumberOfEntriesFromID(((Reference)getValue()).address);
				} catch (Exception e) {
					e.printStackTrace();
				}
		} else if (getValue() instanceof FieldDump) {
			if (((FieldDump)getValue()).fieldType == 2 && ((FieldDump)getValue()).value!=null &&
					(((FieldDump)getValue()).value instanceof Long) && ((Long)((FieldDump)getValue()).value)!=0) {
				try {
					maxChildren = heapDump.getContentNumberOfEntriesFromID((Long)((FieldDump)getValue()).value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (getValue() instanceof ArrayList) {
			ArrayList content = (ArrayList)getValue();
			maxChildren = content.size();
		} else if (getValue() instanceof JavaObject) {
			maxChildren=1;
		} else {
			maxChildren=0;
			System.out.println("Unsupported object type "+getValue().getClass().getName() + " for table object:"+getValue());
		}
		return maxChildren;
	}
	/**
	 * Works out and caches the number of entries this item can show. Index and Reference values
	 * ask the dump by object index or address, a non-zero reference field asks by its stored id,
	 * lists use their size, a JavaObject has exactly one entry, and an int[] uses its length. A
	 * failed lookup leaves -1, so it is retried. Unsupported types are cached as 0.
	 */
	public int getMaxChildren() {
		if (maxChildren>=0) {
			return maxChildren;
		}
		if (getValue() instanceof Index) {
			if (((Index)getValue()).index == -1) {
				maxChildren = 0;
			} else {
				try {
					maxChildren = heapDump.getContentNumberOfEntriesFromIndex((int) getIndex());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (getValue() instanceof Reference) {
			try {
				maxChildren = heapDump.getContentNumberOfEntriesFromID(((Reference)getValue()).address);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (getValue() instanceof FieldDump) {
			if (((FieldDump)getValue()).fieldType == 2 && ((FieldDump)getValue()).value!=null &&
					(((FieldDump)getValue()).value instanceof Long) && ((Long)((FieldDump)getValue()).value)!=0) {
				try {
					maxChildren = heapDump.getContentNumberOfEntriesFromID((Long)((FieldDump)getValue()).value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (getValue() instanceof ArrayList) {
			ArrayList content = (ArrayList)getValue();
			maxChildren = content.size();
		} else if (getValue() instanceof JavaObject) {
			maxChildren=1;
		} else if (getValue() instanceof int[]) {
			maxChildren=((int[])getValue()).length;
		} else {
			maxChildren=0;
			System.out.println("Unsupported object type "+getValue().getClass().getName() + " for table object:"+getValue());
		}
		return maxChildren;
	}
}
