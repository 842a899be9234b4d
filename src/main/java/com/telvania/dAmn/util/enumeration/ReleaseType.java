/*
 * Release stages, declared in order from alpha through beta to release.
 */
package com.telvania.dAmn.util.enumeration;

public enum ReleaseType {
	ALPHA,
	BETA,
	RELEASE,
}
