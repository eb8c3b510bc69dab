/*
 * Declares an empty abstract class with no members; only subclasses can instantiate it.
 */
package com.ralvetix.FLM;

public abstract class UnusedStubH {}
