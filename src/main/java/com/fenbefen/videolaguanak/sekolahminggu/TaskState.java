/*
 * A plain enum with no fields; only the constants' names and their order carry meaning.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

/**
 * State of a background load, save or expansion.
 */
public enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
