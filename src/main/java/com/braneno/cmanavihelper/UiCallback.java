/*
 * Single-method callback interface whose onUpdate method receives a NavState.
 */
package com.braneno.cmanavihelper;

public interface UiCallback { void onUpdate(NavState s); }
