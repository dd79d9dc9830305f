package com.mellador.example;

import android.app.Activity;

/**
 * The example game's entry activity (GAME_ENTRY). The SDK hooks it through its Application class;
 * the game itself does nothing more.
 */
public class GameActivity extends Activity {
}
