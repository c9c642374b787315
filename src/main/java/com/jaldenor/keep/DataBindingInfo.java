/*
 * Declares an empty public class with no members or behavior.
 */
package com.jaldenor.keep;

public class DataBindingInfo {
}
