// Stand-in for the geocoding server behind Android's Geocoder, which can't be had here: a
// Robolectric shadow of android.location.Geocoder, named in robolectric.properties, that answers
// the two synchronous look-ups from a small table of places.
package com.jalrelor.qiblamap.stubs;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    private static final float RADIUS_METRES = 50000;
    // locality, admin area, country name, latitude, longitude
    private static final String[][] PLACES = {
            {"Mecca", "Makkah Province", "Saudi Arabia", "21.3891", "39.8579"},
            {"Sydney", "New South Wales", "Australia", "-33.8688", "151.2093"},
            {"London", "England", "United Kingdom", "51.5074", "-0.1278"},
            {"Jakarta", "Jakarta", "Indonesia", "-6.2088", "106.8456"},
            {"New York", "New York", "United States", "40.7128", "-74.0060"},
            {"Cairo", "Cairo Governorate", "Egypt", "30.0444", "31.2357"},
    };

    /* The places whose locality, admin area or country contain every word typed */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        // A null locationName throws NullPointerException here; Android's Geocoder throws
        // IllegalArgumentException.
        String[] words = locationName.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
        for (String[] place : PLACES) {
            String text = (place[0] + " " + place[1] + " " + place[2]).toLowerCase(Locale.ROOT);
            boolean matches = !words[0].isEmpty();
            for (String word : words) {
                matches &= text.contains(word);
            }
            if (matches && found.size() < maxResults) {
                found.add(address(place));
            }
        }
        return found;
    }

    /* The nearest place within RADIUS_METRES, else none */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Out-of-range coordinates are not rejected here, while Android's Geocoder throws
        // IllegalArgumentException for latitude beyond ±90 or longitude beyond ±180; at most one
        // address is returned, however large maxResults is.
        List<Address> found = new ArrayList<>();
        float[] distance = new float[1];
        float nearest = RADIUS_METRES;
        for (String[] place : PLACES) {
            Address address = address(place);
            Location.distanceBetween(latitude, longitude,
                    address.getLatitude(), address.getLongitude(), distance);
            if (distance[0] < nearest && maxResults > 0) {
                nearest = distance[0];
                found.clear();
                found.add(address);
            }
        }
        return found;
    }

    private static Address address(String[] place) {
        Address address = new Address(Locale.getDefault());
        address.setLocality(place[0]);
        address.setAdminArea(place[1]);
        address.setCountryName(place[2]);
        address.setLatitude(Double.parseDouble(place[3]));
        address.setLongitude(Double.parseDouble(place[4]));
        return address;
    }
}
