/*
 * Lists five confirmation states, with UNKNOWN kept separate from NO_RESPONSE.
 */
package com.mivovik.enums;

public enum ConfirmationType {
	VALIDATED,
	DELETED,
	NO_RESPONSE,
	UNKNOWN,
	DECLARED
}
