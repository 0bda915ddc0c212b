/*
 * A type with no fields or methods, so instances carry no data.
 */
package com.alnofen.callr.model;

public class Google {

}
