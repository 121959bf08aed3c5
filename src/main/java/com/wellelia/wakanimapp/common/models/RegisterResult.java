/*
 * Renaming a constant breaks the match with the server's value.
 */
package com.wellelia.wakanimapp.common.models;

/**
 * Outcome of a registration, sent by name in the JSON answer.
 */
public enum RegisterResult {
    OK,
    Fail,
    CreationFailed
}
