// Stand-in for the in-game overlay menu library. The project starts it and never talks to it
// again, so this only says that it was started.
package uk.lgl;

import android.content.Context;
import android.util.Log;

public class Main
{
    public static void StartWithoutPermission(Context context)
    {
        // Nothing is drawn here, unlike the library, whose menu is shown over the game.
        Log.i("Mod_Menu", "StartWithoutPermission: menu started for " + context.getPackageName());
    }
}
