/*
 * Declares an empty class in the magic package with no members.
 */
package com.galvotix.blelight.magic;

public class XXX {
}
