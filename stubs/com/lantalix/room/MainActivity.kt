/*
 * Stand-in for the game's screen (a Flutter activity, not part of this project). The widgets open
 * it; the tank widgets pass the tank to show as the extra "openTankIndex".
 */
package com.lantalix.room

import android.app.Activity

class MainActivity : Activity()
