/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.Mirodex.TDM;

public class Dummy {
}
