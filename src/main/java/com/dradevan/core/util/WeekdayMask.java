/*
 * Packs a list of 0/1 weekday flags into a 7-bit int, first entry highest; values other than 1
 * count as clear, e.g. [1,0,0,0,0,0,1] gives 65.
 */
package com.dradevan.core.util;

import java.util.List;

public class WeekdayMask {
    public static int toBitmask(List weekdays){
        // list index 0 maps to bit 6, index 6 to bit 0
        int[] bit = new int[7];
        // Every element must be an Integer. More than seven entries overflow the array, and
        // missing entries leave their bits clear.
        for (int i = 0; i < weekdays.size() ; i++) {
            if((int)weekdays.get(i) == 1){
                bit[i] = 1;
            }else {
                bit[i] = 0;
            }
        }
        return bit[0]<<6
                |bit[1]<<5
                |bit[2]<<4
                |bit[3]<<3
                |bit[4]<<2
                |bit[5]<<1
                |bit[6]<<0;
    }
}
