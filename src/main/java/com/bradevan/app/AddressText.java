package com.bradevan.app;

import java.util.ArrayList;
import java.util.List;

/** Chooses the one address line shown for a coordinate from the geocoder's candidates. */
final class AddressText {
    private AddressText() {}

    static final class Candidate {
        final String line;
        final String countryCode;
        final String countryName;
        final String adminArea;
        final String subAdminArea;
        final String locality;
        final String subLocality;

        Candidate(String line, String countryCode, String countryName, String adminArea,
                String subAdminArea, String locality, String subLocality) {
            this.line = line;
            this.countryCode = countryCode;
            this.countryName = countryName;
            this.adminArea = adminArea;
            this.subAdminArea = subAdminArea;
            this.locality = locality;
            this.subLocality = subLocality;
        }

        /**
         * The geocoder's own line, else the parts from country down to neighbourhood, each once;
         * the country code stands in for a missing country name.
         */
        String text() {
            if (line != null && !line.trim().isEmpty()) return line.trim();
            List<String> parts = new ArrayList<>();
            for (String part : new String[] {blank(countryName) ? countryCode : countryName,
                    adminArea, subAdminArea, locality, subLocality}) {
                if (!blank(part) && !parts.contains(part.trim())) parts.add(part.trim());
            }
            return String.join(" ", parts);
        }
    }

    /** The first candidate, in the geocoder's order, that gives any text; "" when none does. */
    static String pick(List<Candidate> candidates) {
        if (candidates == null) return "";
        for (Candidate candidate : candidates) {
            String text = candidate == null ? "" : candidate.text();
            if (!text.isEmpty()) return text;
        }
        return "";
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
