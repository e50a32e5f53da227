/*
 * Holds three ten-entry integer tables and a fixed UUID, parsed once when the class loads, which a
 * static getter hands out for Bluetooth serial links.
 */
package com.jalrivio.turasis;

import java.util.UUID;

public class Constants {
    static int[] freq = new int[]{11977, 12150, 11575, 12051, 12606, 11135, 11938, 0, 0, 0};
    static int[] polX = new int[]{1, 0, 0, 0, 1, 1, 1, 0, 0, 0};
    static int[] sr = new int[]{27500, 27500, 30000, 27500, 30000, 27500, 28000, 0, 0, 0};

    private static UUID BTMODULEUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static UUID getBTMODULEUUID(){
        return BTMODULEUUID;
    }

}
