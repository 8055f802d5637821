package com.ralnoro.jinwoo.heapdump;

/**
 * Cell of the Retain column of the object tree, shown like the Size column.
 */
class MainClosure48 extends MainClosure46 {
	MainClosure48(Main main) {
		super(main);
	}
}
