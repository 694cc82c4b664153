/*
 * Lists the two kinds of fake location source that can be chosen.
 */
package com.mivovik.location;

public enum FakeLocationType {
	JSONFile,Web
}
