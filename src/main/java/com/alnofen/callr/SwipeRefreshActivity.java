/*
 * Declares an empty class with no members, and it does not extend Activity.
 */
package com.alnofen.callr;

public class SwipeRefreshActivity{
}
