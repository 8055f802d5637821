package com.ralnoro.jinwoo.heapdump;

/**
 * Cell of the Retain column of the object tree, shown like the Size column.
 */
class RetainCell extends SizeCell {
}
