/*
 * One registered tank widget per tank type; each draws the tank that its number names.
 */
package com.lantalix.room

class FishTankWidgetProvider0 : FishTankWidgetProvider(0)

class FishTankWidgetProvider1 : FishTankWidgetProvider(1)

class FishTankWidgetProvider2 : FishTankWidgetProvider(2)
