/*
 * A Serializable type with no fields, so instances carry no data.
 */
package com.alnofen.callr.model;

import java.io.Serializable;

public class VacationMode implements Serializable {

}
