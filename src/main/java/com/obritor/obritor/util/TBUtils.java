package com.obritor.obritor.util;

import java.util.Locale;

public class TBUtils {

    /**
     * Social and PTV placements are told by their ad template's name: one that contains "social"
     * or "ptv", in any letter case (sas templates carry the "obritor_sas" prefix in front).
     */
    public static boolean isSocialOrPTVPlacement(String adTemplate) {
        if (adTemplate == null) {
            return false;
        }
        String template = adTemplate.toLowerCase(Locale.US);
        return template.contains("social") || template.contains("ptv");
    }
}
