package com.ralnoro.jinwoo.util;

import java.util.function.LongBinaryOperator;

/**
 * Sorts an int[] in place with a dual-pivot quicksort. The comparator gets two elements widened
 * to long: a negative result puts a before b.
 */
public class QuickSort {

	private static final int INSERTION_SORT_THRESHOLD = 17;

	/**
	 * An empty array gives right = -1, so the range is handled as a small one and nothing moves.
	 */
	public static void dpsort(int[] a, LongBinaryOperator cmp) {
		dpsort(a, 0, a.length - 1, cmp);
	}

	private static void dpsort(int[] a, int left, int right, LongBinaryOperator cmp) {
		// Ranges of 17 elements or fewer use insertion sort. The strict < keeps equal elements in
		// their order.
		if (right - left < INSERTION_SORT_THRESHOLD) {
			for (int i = left + 1; i <= right; i++) {
				int v = a[i];
				int j = i - 1;
				while (j >= left && cmp.applyAsLong(v, a[j]) < 0) {
					a[j + 1] = a[j];
					j--;
				}
				a[j + 1] = v;
			}
			return;
		}
		// Pivots from the thirds, so input that is already ordered still splits evenly.
		int third = (right - left) / 3;
		// For example, left 0 and right 20 give third 6, so the pivots come from indexes 6 and 14.
		swap(a, left, left + third);
		swap(a, right, right - third);
		// After this swap p is never after q.
		if (cmp.applyAsLong(a[right], a[left]) < 0) {
			swap(a, left, right);
		}
		int p = a[left];
		int q = a[right];
		// a[left+1..lt-1] < p, a[lt..k-1] between p and q, a[gt+1..right-1] > q
		int lt = left + 1;
		int gt = right - 1;
		int k = lt;
		while (k <= gt) {
			if (cmp.applyAsLong(a[k], p) < 0) {
				swap(a, k++, lt++);
			}
			else if (cmp.applyAsLong(q, a[k]) < 0) {
				// Skip from the right over elements that already belong after q.
				while (k < gt && cmp.applyAsLong(q, a[gt]) < 0) {
					gt--;
				}
				swap(a, k, gt--);
				if (cmp.applyAsLong(a[k], p) < 0) {
					swap(a, k, lt++);
				}
				k++;
			}
			else {
				k++;
			}
		}
		// Put the pivots in their final places, p at lt and q at gt.
		swap(a, left, --lt);
		swap(a, right, ++gt);
		dpsort(a, left, lt - 1, cmp);
		// When p equals q, everything between them equals p, so it is already sorted.
		if (cmp.applyAsLong(p, q) < 0) {
			dpsort(a, lt + 1, gt - 1, cmp);
		}
		dpsort(a, gt + 1, right, cmp);
	}

	private static void swap(int[] a, int i, int j) {
		int t = a[i];
		a[i] = a[j];
		a[j] = t;
	}
}
