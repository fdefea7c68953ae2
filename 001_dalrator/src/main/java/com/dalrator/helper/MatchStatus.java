/*
 * Outcome of a known-hosts lookup: host and key match, host only, or no line.
 */
package com.dalrator.helper;

public enum MatchStatus {
    MATCH_SUCCESS,MATCH_PARTIAL,MATCH_FAILURE;
}
