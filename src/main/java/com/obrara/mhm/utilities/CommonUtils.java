/*
 * Chooses a higher image resolution from the size stored in MHPreferenceManager and an increase
 * level.
 */
package com.obrara.mhm.utilities;

import com.obrara.mhm.preference.MHPreferenceManager;

public class CommonUtils {
    public static int INCREASE_LEVEL_1 = 1;
    public static int INCREASE_LEVEL_2 = 2;

    private static int INCREASE_LOW_LEVEL_1 = 800;
    private static int INCREASE_MEDIUM_LEVEL_1 = 1024;
    private static int INCREASE_HIGH_LEVEL_1 = 1280;

    private static int INCREASE_LOW_LEVEL_2 = 1024;
    private static int INCREASE_MEDIUM_LEVEL_2 = 1280;
    private static int INCREASE_HIGH_LEVEL_2 = 1600;

    public static int increasedResolution(int increaseLevel) {
        int size = 0;
        // With a stored size of 800, level 1 gives 1024. With 1024, level 2 gives 1600. Any other
        // stored size, such as 1280, gives 800 or 1024, and any level other than INCREASE_LEVEL_1
        // behaves like level 2.
        switch (MHPreferenceManager.getInstance().getImageSize()) {
        case 800:
            size = (increaseLevel == INCREASE_LEVEL_1) ? INCREASE_MEDIUM_LEVEL_1 : INCREASE_MEDIUM_LEVEL_2;
            break;
        case 1024:
            size = (increaseLevel == INCREASE_LEVEL_1) ? INCREASE_HIGH_LEVEL_1 : INCREASE_HIGH_LEVEL_2;
            break;
        default:
            size = (increaseLevel == INCREASE_LEVEL_1) ? INCREASE_LOW_LEVEL_1 : INCREASE_LOW_LEVEL_2;
            break;
        }
        return size;
    }
}
