/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralnoro.jinwoo.heapdump;

public class Dummy {
}
