/*
 * Names the four screens the TV app can navigate between.
 */
package com.ixsato.tv

enum class Route { PAIR, MANUAL, HOME, SETTINGS }
