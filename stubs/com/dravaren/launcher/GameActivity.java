/*
 * Stand-in for the game's activity, which the game engine provides: the launcher only starts it,
 * by the name that the manifest's SPARK_GAME_ACTIVITY meta-data gives.
 */
package com.dravaren.launcher;

import android.app.Activity;

public class GameActivity extends Activity
{
}
