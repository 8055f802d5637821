/*
 * Shows heap dump content as a JavaFX tree whose children are fetched page by page as the table
 * scrolls. When the item is expanded and not fully loaded, getChildren measures how far its last
 * child is from the bottom of the rows visible in LODTreeTableView (its first and max values). It
 * asks for that gap plus ten screens, capped by getMaxChildren. addChildren pulls that slice from
 * HeapDump and wraps each entry as a child, turning object IDs into Reference values. getName,
 * getType and getObjectValue derive and cache the name, type and value shown for each row.
 */
package com.ralnoro.jinwoo.heapdump;

import com.ralnoro.jinwoo.heapdump.ui.LODTreeTableView;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TreeItem;

public class PagingTreeItem extends TreeItem<Object> {
	LODTreeTableView<Object> treeTableView;
	/**
	 * Set once every child is in the list; from then on getChildren and addChildren stop fetching.
	 */
	private boolean childrenLoaded = false;
	/**
	 * -1 means the total has not been looked up; getMaxChildren fills and caches it.
	 */
	private int maxChildren = -1;
	private HeapDump heapDump;
	/**
	 * name, type and objectValue cache display values; null means not worked out yet, so a null
	 * result is recomputed on each call.
	 */
	private String name;
	private String type;
	private Object objectValue;
	/**
	 * In addChildren, a value equal to HeapDump.objectArrayDumpTag makes Long entries become
	 * Reference children.
	 */
	private int contentType = 0; // type of this node's content

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public PagingTreeItem(HeapDump hd, Object value, LODTreeTableView<Object> ttv) {
		super(value);
		heapDump = hd;
		treeTableView = ttv;
	}

	public PagingTreeItem(HeapDump heapDump, Object value, LODTreeTableView<Object> ttv,
			String name) {
		this(heapDump, value, ttv);
		this.name = name;
	}

	public void addMoreSiblingOLD(int delta) {
		// The parent must be a PagingTreeItem; it is read here, before the task runs.
		PagingTreeItem p = (PagingTreeItem) super.getParent();

		Task<Void> task = new Task<Void>() {
			@Override
			protected Void call() {
				// The tree is changed on the FX thread only.
				Platform.runLater(() -> p.addChildren(delta));
				return null;
			}
		};
		new Thread(task).start();
	}

	/**
	 * True only when the parent is a PagingTreeItem with children still to load and this item is
	 * the last one loaded so far, the point after which paging appends.
	 */
	public boolean isLastSibling() {
		TreeItem p = super.getParent();
		if (p == null) {
			return false;
		}

		if (p instanceof PagingTreeItem) {
			PagingTreeItem parent = (PagingTreeItem) p;
			if (parent.childrenLoaded) {
				return false;
			}

			ObservableList siblingList = parent.getChildren();

			int index = siblingList.indexOf(this);
			int numberOfSiblings = siblingList.size();
			if (index == numberOfSiblings - 1)
				return true;
		}
		return false;
	}

	public int needMoreSibling() {
		TreeItem p = super.getParent();
		if (p == null) {
			return 0;
		}

		if (p instanceof PagingTreeItem) {
			PagingTreeItem parent = (PagingTreeItem) p;
			if (parent.childrenLoaded) {
				return 0;
			}

			ObservableList siblingList = parent.getChildren();
			// The arithmetic below treats the parent's children as the rows right after it, so its
			// last child sits at parentIndex + numberOfSiblings.
			int parentIndex = treeTableView.getRow(parent);
			int index = siblingList.indexOf(this);
			int numberOfSiblings = siblingList.size();
			if (index == numberOfSiblings - 1) { // this is last sibling
				if (treeTableView.first == -1) {
					treeTableView.updateIndices();
				}
				int indexOfBottomEntry = treeTableView.first + treeTableView.max;
				int indexOfLastChild = parentIndex + numberOfSiblings;
				if (indexOfLastChild > indexOfBottomEntry) { // this last sibling is out of bound

					return 0;
				}
				// With first 100, max 30, the parent at row 90 and 20 children, the need is (130 -
				// 110) + 300 = 320, cut to the 180 left if the parent holds 200.
				int numberOfRowsNeeded = (indexOfBottomEntry - indexOfLastChild)
						+ treeTableView.max * 10;
				if (numberOfRowsNeeded > 0) {
					int left = parent.getMaxChildren() - numberOfSiblings;
					if (left > 0) {
						if (left <= numberOfRowsNeeded)
							numberOfRowsNeeded = left;

						return numberOfRowsNeeded;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Appends up to numberOfRowsNeeded children after those already present and returns the
	 * clamped request, not the count actually added, so a failed fetch still returns a positive
	 * number.
	 */
	public int addChildren(int numberOfRowsNeeded) {
		System.out.println("addChildren : " + numberOfRowsNeeded);
		if (numberOfRowsNeeded <= 0) {
			return 0;
		}

		if (childrenLoaded) {
			return 0;
		}
		int currentNumberOfChildren = super.getChildren().size();

		// Calling getMaxChildren first fills maxChildren before the field is read; with a total of
		// 100 and 90 present, a request for 50 is cut to 10.
		if (getMaxChildren() >= 0) {
			if (maxChildren == currentNumberOfChildren) {
				childrenLoaded = true;
				return 0;
			}

			if (numberOfRowsNeeded + currentNumberOfChildren > maxChildren) {
				numberOfRowsNeeded = maxChildren - currentNumberOfChildren;
			}
		}

		if (getValue() instanceof Reference) {
			Object content = null;

			try {
				// Only the slice starting at currentNumberOfChildren is fetched, so each page
				// continues where the last one ended.
				content = heapDump.getContentFromID(((Reference) getValue()).address,
						currentNumberOfChildren, numberOfRowsNeeded);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (content instanceof ArrayList) {
				int l = ((ArrayList) content).size();
				// For object arrays, Long entries are wrapped as Reference so each child can
				// itself be paged; other content is wrapped as it is.
				if (contentType == HeapDump.objectArrayDumpTag) {
					// content entries are object IDs
					if (l > 0 && ((ArrayList) content).get(0) instanceof Long) {
						List<PagingTreeItem> children = new ArrayList<PagingTreeItem>();
						for (int i = 0; i < l; i++) {
							children.add(new PagingTreeItem(heapDump, new Reference(
									(Long) ((ArrayList) content).get(i)), treeTableView));
						}
						super.getChildren().addAll(children);
						System.out.println("adding # children : " + l);

					}

				} else {
					if (l > 0) {

						List<PagingTreeItem> children = new ArrayList<PagingTreeItem>();
						for (int i = 0; i < l; i++) {
							children.add(new PagingTreeItem(heapDump, ((ArrayList) content)
									.get(i), treeTableView));
						}
						super.getChildren().addAll(children);
						System.out.println("adding # children : " + l);

					}
				}
				// Marks loading done once the list reaches the total, so later calls return at the
				// childrenLoaded check.
				if (maxChildren <= super.getChildren().size())
					childrenLoaded = true;
			}
		} else if (getValue() instanceof FieldDump) {
			// A field of type 2 with a non-zero Long value is treated as the ID of another object
			// whose entries are paged in; other fields get no children.
			if (((FieldDump) getValue()).fieldType == 2
					&& ((FieldDump) getValue()).value != null
					&& ((FieldDump) getValue()).value instanceof Long
					&& ((Long) ((FieldDump) getValue()).value).longValue() != 0L) {
				try {
					if (maxChildren < 0) { // content max children number not set yet
						maxChildren = heapDump
								.getContentNumberOfEntriesFromID((Long) ((FieldDump) getValue()).value);
					}
					Object content = heapDump.getContentFromID(
							((Long) ((FieldDump) getValue()).value).longValue(),
							currentNumberOfChildren, numberOfRowsNeeded);

					if (content instanceof ArrayList) {
						System.out.println("Adding # " + numberOfRowsNeeded);

						if (((ArrayList) content).get(0) instanceof FieldDump) {
							List<PagingTreeItem> children = new ArrayList<PagingTreeItem>();
							// content holds only the fetched slice, so child i is read at i -
							// currentNumberOfChildren, and i < maxChildren stops at the total.
							for (int i = currentNumberOfChildren; i < currentNumberOfChildren
									+ numberOfRowsNeeded && i < maxChildren; i++) {
								children.add(new PagingTreeItem(heapDump, ((ArrayList) content)
										.get(i - currentNumberOfChildren), treeTableView));
							}
							super.getChildren().addAll(children);
						} else if (((ArrayList) content).get(0) instanceof Long) {
							List<PagingTreeItem> children = new ArrayList<PagingTreeItem>();
							for (int i = currentNumberOfChildren; i < currentNumberOfChildren
									+ numberOfRowsNeeded && i < maxChildren; i++) {
								Long lo = (Long) ((ArrayList) content).get(i
										- currentNumberOfChildren);
								children.add(new PagingTreeItem(heapDump, new Reference(lo),
										treeTableView));
							}
							super.getChildren().addAll(children);
						} else
							System.out.println("Unsupported "
									+ ((ArrayList) content).get(0).getClass().getName());
						System.out.println(currentNumberOfChildren + "=>"
								+ super.getChildren().size());
						if (maxChildren <= super.getChildren().size())
							childrenLoaded = true;

					} else if (content.getClass().isArray()) {
						// Array content is added whole in one step, so loading is marked done
						// whatever count was requested.
						int lg = Array.getLength(content);
						System.out.println("FieldDump Array size=" + lg);
						if (lg > 0) {
							List<PagingTreeItem> children = new ArrayList<PagingTreeItem>();
							for (int i = 0; i < lg; i++) {
								children.add(new PagingTreeItem(heapDump, Array.get(content,
										i), treeTableView));
							}
							super.getChildren().addAll(children);
						}
						childrenLoaded = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return numberOfRowsNeeded;
	}

	/**
	 * Adds Integer children numbered from the current child count; they are built on a worker
	 * thread and added when the task succeeds. A negative maxChildren only prints a stack trace,
	 * and the loop then stops at once without adding anything.
	 */
	public void addChildrenTest(int n) {
		if (maxChildren < 0)
			try {
				throw new Exception("Negative max children");

			} catch (Exception e) {
				e.printStackTrace();
			}

		final Task<List<TreeItem<Object>>> task = new Task<List<TreeItem<Object>>>() {
			@Override
			protected List<TreeItem<Object>> call() {
				List<TreeItem<Object>> children = new ArrayList<TreeItem<Object>>();
				int nc = PagingTreeItem.super.getChildren().size();
				for (int i = 0; i < n; i++) {
					// With maxChildren 25, 20 present and n 10, five children are built and
					// childrenLoaded is set.
					if (nc + i >= maxChildren) {
						childrenLoaded = true;
						break;
					}
					children.add(new PagingTreeItem(heapDump, i + nc, treeTableView));
				}

				return children;
			}
		};

		task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

			@Override
			public void handle(final WorkerStateEvent t) {
				if (task.getValue().size() > 0)
					PagingTreeItem.super.getChildren().addAll(task.getValue());
			}
		});
		new Thread(task).start();
	}

	public boolean isLeaf() {
		throw new Error("Unresolved compilation problem: \n\tThe method getIDFromIndex(int) is undefined for the type HeapDump\n");
	}

	public ObservableList<TreeItem<Object>> getChildrenOLD() {
		throw new Error("Unresolved compilation problem: \n\tThe method getIDFromIndex(int) is undefined for the type HeapDump\n");
	}

	private void addMoreChildren(int startIndex, int amount) {

	}

	public static void main(String[] args) {

	}

	/**
	 * Elements get their parent's name plus their position, such as arr[3] for the fourth child of
	 * arr, with an empty prefix when the parent has no name; the parent must be a PagingTreeItem.
	 */
	public String getName() {
		if (name != null)
			return name;

		if (getValue() instanceof Number || getValue() instanceof Boolean
				|| getValue() instanceof Character) {
			TreeItem p = super.getParent();
			if (p != null && p.getChildren() != null) {
				int index = p.getChildren().indexOf(this);
				String pname = ((PagingTreeItem) p).getName();
				if (pname == null)
					pname = "";
				if (index >= 0)
					name = pname + "[" + index + "]";
			}
		} else if (getValue() instanceof FieldDump) {
			name = ((FieldDump) getValue()).getFieldName();

		} else if (getValue() instanceof Reference) {
			TreeItem p = super.getParent();
			if (p != null && p.getChildren() != null) {
				String parentType = ((PagingTreeItem) p).getType();
				// Only references under a parent whose type ends in [] get an indexed name; other
				// references keep null.
				if (parentType != null && parentType.endsWith("[]")) {
					int index = p.getChildren().indexOf(this);

					String pname = ((PagingTreeItem) p).getName();
					if (pname == null)
						pname = "";
					if (index >= 0)
						name = pname + "[" + index + "]";
				}
			}

		}

		return name;
	}

	public String getType() {
		if (type != null)
			return type;

		if (getValue() instanceof Number || getValue() instanceof Boolean
				|| getValue() instanceof Character) {
			// Integer gives integer and Boolean gives boolean.
			type = getValue().getClass().getSimpleName().toLowerCase();
		} else if (getValue() instanceof Reference) {
			// A zero address has no object to look up, so inside an array it takes the element
			// type by dropping [] from the parent's type, Foo[] giving Foo.
			if (((Reference) getValue()).address == 0) {
				TreeItem p = super.getParent();
				if (p != null && p.getChildren() != null) {
					String parentName = ((PagingTreeItem) p).getType();
					if (parentName != null && parentName.endsWith("[]")) {
						int index = p.getChildren().indexOf(this);

						if (index >= 0)
							type = parentName.substring(0, parentName.length() - 2);
					}
				}

			} else {
				try {
					type = heapDump.getObjectNameFromID(((Reference) getValue()).address);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} else if (getValue() instanceof FieldDump) {
			type = ((FieldDump) getValue()).getFieldType();

		}

		return type;
	}

	public Object getObjectValue() {
		if (objectValue != null)
			return objectValue;
		if (getValue() instanceof Number || getValue() instanceof Boolean
				|| getValue() instanceof Character) {
			objectValue = getValue();
		} else if (getValue() instanceof Reference) {
			// Shown as the hexadecimal address, 255 as 0xff.
			objectValue = "0x" + Long.toHexString(((Reference) getValue()).address);
		} else if (getValue() instanceof FieldDump) {
			try {
				objectValue = ((FieldDump) getValue()).getFieldValue();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			System.out.println("Unsupported object value : "
					+ getValue().getClass().getName());
		}

		return objectValue;
	}

	@Override
	public String toString() {
		// Also printed by getChildren's debug line.
		return getName() + "," + getObjectValue() + "," + getType();
	}

	@Override
	public ObservableList<TreeItem<Object>> getChildren() {

		// Do nothing if the children are not displayed yet

		if (!super.isExpanded()) {
			return super.getChildren();
		}

		// Do nothing if all children are loaded already
		if (childrenLoaded) {
			return super.getChildren();
		}
		// One of the obviously reasons is reaching the max limit for number of
		// children
		if (getMaxChildren() >= 0 && super.getChildren().size() == maxChildren) {
			childrenLoaded = true;
			return super.getChildren();
		}

		int currentNumberOfChildren = super.getChildren().size();
		// This item's row in the table; its children are taken to fill the rows right after it.
		int currentRowIndex = treeTableView.getRow(this);

		// first is -1 until the view has worked out its visible rows, so it is refreshed before
		// use.
		if (treeTableView.first == -1) {
			treeTableView.updateIndices();
		}
		int indexOfBottomEntry = treeTableView.first + treeTableView.max;
		int indexOfLastChild = currentRowIndex + currentNumberOfChildren;

		// Do nothing if the last child is already below the bottom line
		if (indexOfLastChild > indexOfBottomEntry) {
			return super.getChildren();
		}

		// With first 0, max 40, row 5 and no children this gives (40 - 5) + 400 = 435, cut below
		// to 100 if that is the total.
		int numberOfRowsNeeded = (indexOfBottomEntry - indexOfLastChild)
				+ treeTableView.max * 10;
		// Do nothing if the visible part of tree is not close to the end
		if (numberOfRowsNeeded <= 0) {
			return super.getChildren();
		}
		// Do nothing if the current number of children is still greater than the
		// visible part
		if (currentNumberOfChildren > indexOfBottomEntry - currentRowIndex) {
			return super.getChildren();
		}

		// The case where requested number exceed the remaining number of children
		if (getMaxChildren() >= 0) {
			int num = getMaxChildren() - currentNumberOfChildren - numberOfRowsNeeded;
			if (num < 0) {
				numberOfRowsNeeded = getMaxChildren() - currentNumberOfChildren;
			}
		}
		if (numberOfRowsNeeded <= 0)
			return super.getChildren();
		if (numberOfRowsNeeded > 1000)
			System.out.println("DEBUG");
		System.out.println("getChildren for " + this + " " + numberOfRowsNeeded); // DEBUG
		// first is saved before adding so that, if the top visible row moved, adjustScroll can
		// bring the old one back.
		int first = treeTableView.first;
		int n = addChildren(numberOfRowsNeeded);
		if (n > 0) {
			treeTableView.updateIndices();
			if (first != treeTableView.first)
				adjustScroll(first);
		}

		return super.getChildren();
	}

	/**
	 * layout runs a layout pass before scrolling, and refresh redraws the cells afterwards.
	 */
	public void adjustScroll(int firstIndex) {
		if (treeTableView == null)
			return;
		treeTableView.requestFocus();
		treeTableView.layout();
		treeTableView.scrollTo(firstIndex);
		treeTableView.scrollTo(firstIndex);
		treeTableView.refresh();
		System.out.println("Adjusted scrollTo " + firstIndex);

	}

	/**
	 * Looks up the total once and caches it: references and qualifying fields ask the heap dump,
	 * an ArrayList value uses its size, a JavaObject has one child and any other value none.
	 */
	public int getMaxChildren() {
		if (maxChildren >= 0)
			return maxChildren;
		if (getValue() instanceof Reference) {

			try {
				maxChildren = heapDump
						.getContentNumberOfEntriesFromID(((Reference) getValue()).address);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (getValue() instanceof FieldDump) {
			// A field that fails this test leaves maxChildren at -1, so the test is repeated on
			// each call.
			if (((FieldDump) getValue()).fieldType == 2
					&& ((FieldDump) getValue()).value != null
					&& ((FieldDump) getValue()).value instanceof Long
					&& ((Long) ((FieldDump) getValue()).value).longValue() != 0L) {
				try {
					maxChildren = heapDump
							.getContentNumberOfEntriesFromID((Long) ((FieldDump) getValue()).value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (getValue() instanceof ArrayList) {// arraylist content
			ArrayList content = ((ArrayList) getValue());
			maxChildren = content.size();
		} else if (getValue() instanceof JavaObject) {
			maxChildren = 1;
		} else {
			// Plain values such as numbers land here and get no children.
			maxChildren = 0;
			System.out.println("Unsupported object type "
					+ getValue().getClass().getName() + " for table object:"
					+ getValue());
		}

		return maxChildren;
	}

}
