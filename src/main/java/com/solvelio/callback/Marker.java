/*
 * Empty interface with no methods, so implementing it adds no behaviour.
 */
package com.solvelio.callback;

public interface Marker {
}
